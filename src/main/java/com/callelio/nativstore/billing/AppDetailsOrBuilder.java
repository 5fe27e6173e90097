/*
 * Read-only accessors, common to a protobuf message and its builder, for one string and two long
 * fields; each get has a matching has method that reports whether the field was set.
 */
package com.callelio.nativstore.billing;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.ByteString;

public abstract interface AppDetailsOrBuilder
        extends MessageOrBuilder {
    public abstract String getCertificateHash();

    public abstract ByteString getCertificateHashBytes();

    public abstract long getPostDeliveryRefundWindowMsec();

    public abstract long getRefundTimeoutTimestampMsec();

    public abstract boolean hasCertificateHash();

    public abstract boolean hasPostDeliveryRefundWindowMsec();

    public abstract boolean hasRefundTimeoutTimestampMsec();
}
