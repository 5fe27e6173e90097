/*
 * Read-only view of two raw bytes fields with no String form, each with a presence check.
 */
package com.callelio.nativstore.billing;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.ByteString;

public abstract interface NameValueBytesOrBuilder
        extends MessageOrBuilder {
    public abstract ByteString getName();

    public abstract ByteString getValue();

    public abstract boolean hasName();

    public abstract boolean hasValue();
}
