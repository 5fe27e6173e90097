package com.callelio.nativstore.billing;

import com.google.b.aj;

/**
 * Wraps a single int code; check hasBackend() before trusting getBackend().
 */
public abstract interface BackendOrBuilder
        extends aj {
    public abstract int getBackend();

    public abstract boolean hasBackend();
}
