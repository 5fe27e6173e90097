/*
 * Read-only view of two string fields, each as text or UTF-8 bytes, with a has method per field.
 */
package com.callelio.nativstore.billing;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.ByteString;

public abstract interface PasswordPromptOrBuilder
        extends MessageOrBuilder {
    public abstract String getForgotPasswordUrl();

    public abstract ByteString getForgotPasswordUrlBytes();

    public abstract String getPrompt();

    public abstract ByteString getPromptBytes();

    /**
     * Distinguishes an unset field from an empty one.
     */
    public abstract boolean hasForgotPasswordUrl();

    public abstract boolean hasPrompt();
}
