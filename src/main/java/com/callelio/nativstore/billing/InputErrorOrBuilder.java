/*
 * Read-only view of one string field, as text or UTF-8 bytes, and one int field, each with a
 * presence check.
 */
package com.callelio.nativstore.billing;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.ByteString;

public abstract interface InputErrorOrBuilder
        extends MessageOrBuilder {
    public abstract String getErrorMessage();

    public abstract ByteString getErrorMessageBytes();

    public abstract int getInputField();

    public abstract boolean hasErrorMessage();

    public abstract boolean hasInputField();
}
