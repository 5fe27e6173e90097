/*
 * Read-only accessors for two string fields, as text or UTF-8 bytes, each with a presence check.
 */
package com.callelio.nativstore.billing;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.ByteString;

public abstract interface CheckoutNotificationOrBuilder
        extends MessageOrBuilder {
    public abstract String getCheckoutOrderId();

    public abstract ByteString getCheckoutOrderIdBytes();

    public abstract String getInAppNotificationId();

    public abstract ByteString getInAppNotificationIdBytes();

    /**
     * Tells an unset field from one set to its default, which the getter alone cannot do.
     */
    public abstract boolean hasCheckoutOrderId();

    public abstract boolean hasInAppNotificationId();
}
