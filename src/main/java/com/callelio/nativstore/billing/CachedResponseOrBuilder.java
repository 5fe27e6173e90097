/*
 * Read-only view, shared by a message and its builder, of two strings, two longs and one nested
 * message, each with a has check for presence.
 */
package com.callelio.nativstore.billing;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.ByteString;

public abstract interface CachedResponseOrBuilder
        extends MessageOrBuilder {
    public abstract String getEtag();

    public abstract ByteString getEtagBytes();

    public abstract ResponseEnvelope getResponse();

    /**
     * On a builder, this view may be the live nested builder rather than a built copy.
     */
    public abstract ResponseOrBuilder getResponseOrBuilder();

    public abstract long getSoftTtl();

    public abstract long getTtl();

    public abstract String getUrl();

    public abstract ByteString getUrlBytes();

    public abstract boolean hasEtag();

    public abstract boolean hasResponse();

    public abstract boolean hasSoftTtl();

    public abstract boolean hasTtl();

    public abstract boolean hasUrl();
}
