/*
 * Read-only accessors for two string fields, each readable as text or as UTF-8 bytes, with a has
 * method per field.
 */
package com.callelio.nativstore.billing;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.ByteString;

public abstract interface CirclesPersonOrBuilder
        extends MessageOrBuilder {
    public abstract String getDisplayName();

    /**
     * Same value as getDisplayName, encoded as UTF-8.
     */
    public abstract ByteString getDisplayNameBytes();

    public abstract String getProfileImageUrl();

    public abstract ByteString getProfileImageUrlBytes();

    public abstract boolean hasDisplayName();

    public abstract boolean hasProfileImageUrl();
}
