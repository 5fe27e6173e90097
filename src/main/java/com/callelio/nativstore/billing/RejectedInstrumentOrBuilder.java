/*
 * Read-only view of five nested message fields, two string fields and one int field, shared by a
 * message and its builder. Nested fields also have OrBuilder views, strings have UTF-8 bytes
 * forms, and each of the eight fields has a has method.
 */
package com.callelio.nativstore.billing;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.ByteString;

public abstract interface RejectedInstrumentOrBuilder
        extends MessageOrBuilder {
    /**
     * Unset nested fields return their default instance, not null, so check the matching has
     * method before treating one as present.
     */
    public abstract PostalAddress getBillingAddress();

    public abstract PostalAddressOrBuilder getBillingAddressOrBuilder();

    public abstract BillingAddressSpec getBillingAddressSpec();

    public abstract BillingAddressSpecOrBuilder getBillingAddressSpecOrBuilder();

    public abstract CarrierBilling getCarrierBilling();

    public abstract CarrierBillingOrBuilder getCarrierBillingOrBuilder();

    public abstract CarrierBillingStatus getCarrierBillingStatus();

    public abstract CarrierBillingStatusOrBuilder getCarrierBillingStatusOrBuilder();

    public abstract CreditCard getCreditCard();

    public abstract CreditCardOrBuilder getCreditCardOrBuilder();

    public abstract String getDisplayTitle();

    public abstract ByteString getDisplayTitleBytes();

    /**
     * Reads the field default when unset.
     */
    public abstract int getInstrumentFamily();

    public abstract String getInstrumentId();

    public abstract ByteString getInstrumentIdBytes();

    public abstract boolean hasBillingAddress();

    public abstract boolean hasBillingAddressSpec();

    public abstract boolean hasCarrierBilling();

    public abstract boolean hasCarrierBillingStatus();

    public abstract boolean hasCreditCard();

    public abstract boolean hasDisplayTitle();

    public abstract boolean hasInstrumentFamily();

    public abstract boolean hasInstrumentId();
}
