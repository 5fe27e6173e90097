/*
 * Read-only view of a pair of string fields, each as text or UTF-8 bytes, with a presence check
 * per field.
 */
package com.callelio.nativstore.billing;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.ByteString;

public abstract interface NameValueOrBuilder
        extends MessageOrBuilder {
    public abstract String getName();

    public abstract ByteString getNameBytes();

    public abstract String getValue();

    public abstract ByteString getValueBytes();

    public abstract boolean hasName();

    public abstract boolean hasValue();
}
