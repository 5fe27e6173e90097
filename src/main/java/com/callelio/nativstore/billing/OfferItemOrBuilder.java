/*
 * Read-only view of two nested message fields and two string fields, each with a presence check;
 * the nested fields also have OrBuilder views.
 */
package com.callelio.nativstore.billing;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.ByteString;

public abstract interface OfferItemOrBuilder
        extends MessageOrBuilder {
    /**
     * When unset, returns the default Money instance rather than null.
     */
    public abstract Money getAmount();

    public abstract MoneyOrBuilder getAmountOrBuilder();

    public abstract String getDescription();

    public abstract ByteString getDescriptionBytes();

    public abstract String getName();

    public abstract ByteString getNameBytes();

    public abstract Offer getOffer();

    public abstract OfferOrBuilder getOfferOrBuilder();

    public abstract boolean hasAmount();

    public abstract boolean hasDescription();

    public abstract boolean hasName();

    public abstract boolean hasOffer();
}
