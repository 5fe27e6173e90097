/*
 * Read-only accessors for three string fields, each as text or UTF-8 bytes, with a has method per
 * field for presence.
 */
package com.callelio.nativstore.billing;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.ByteString;

public abstract interface LabeledUrlsOrBuilder extends MessageOrBuilder {
    public abstract String getLabel();

    public abstract ByteString getLabelBytes();

    public abstract String getUrl1();

    public abstract ByteString getUrl1Bytes();

    public abstract String getUrl2();

    public abstract ByteString getUrl2Bytes();

    /**
     * Presence check, because getLabel alone cannot tell an unset field from an empty one.
     */
    public abstract boolean hasLabel();

    public abstract boolean hasUrl1();

    public abstract boolean hasUrl2();
}
