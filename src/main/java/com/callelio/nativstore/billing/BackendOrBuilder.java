/*
 * Read-only view of a single int field and whether it has been set.
 */
package com.callelio.nativstore.billing;

import com.google.protobuf.MessageOrBuilder;

public abstract interface BackendOrBuilder
        extends MessageOrBuilder {
    public abstract int getBackend();

    public abstract boolean hasBackend();
}
