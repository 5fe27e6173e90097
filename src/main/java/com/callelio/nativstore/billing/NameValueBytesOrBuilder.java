package com.callelio.nativstore.billing;

import com.google.b.aj;
import com.google.protobuf.ByteString;

/**
 * Name and value come only as ByteString, with no String getter, so callers decode the bytes
 * themselves.
 */
public abstract interface NameValueBytesOrBuilder
        extends aj {
    public abstract ByteString getName();

    public abstract ByteString getValue();

    public abstract boolean hasName();

    public abstract boolean hasValue();
}
