/*
 * Read-only view of two string fields, as text or UTF-8 bytes, and one long field, each with a
 * presence check.
 */
package com.callelio.nativstore.billing;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.ByteString;

public abstract interface MoneyOrBuilder
        extends MessageOrBuilder {
    public abstract String getCurrencyCode();

    public abstract ByteString getCurrencyCodeBytes();

    public abstract String getFormattedAmount();

    public abstract ByteString getFormattedAmountBytes();

    /**
     * Reads the field default when unset; hasMicros tells that case apart from a set value.
     */
    public abstract long getMicros();

    public abstract boolean hasCurrencyCode();

    public abstract boolean hasFormattedAmount();

    public abstract boolean hasMicros();
}
