package com.callelio.nativstore.billing;

import com.google.b.aj;
import com.google.protobuf.ByteString;

public abstract interface InputErrorOrBuilder
        extends aj {
    public abstract String getErrorMessage();

    public abstract ByteString getErrorMessageBytes();

    /**
     * getInputField() is a plain int code rather than an enum type; check hasInputField() first.
     */
    public abstract int getInputField();

    public abstract boolean hasErrorMessage();

    public abstract boolean hasInputField();
}
