/*
 * Read-only accessors, shared by a protobuf message and its builder, for a long, a boolean and an
 * int field, each with a presence check.
 */
package com.callelio.nativstore.billing;

import com.google.protobuf.MessageOrBuilder;

public abstract interface AndroidDeviceInfoOrBuilder
        extends MessageOrBuilder {
    public abstract long getAndroidId();

    public abstract boolean getBundled();

    public abstract int getVersion();

    public abstract boolean hasAndroidId();

    public abstract boolean hasBundled();

    public abstract boolean hasVersion();
}
