package com.callelio.nativstore.billing;

import com.google.b.aj;

public abstract interface AndroidDeviceInfoOrBuilder
        extends aj {
    /**
     * getAndroidId() is a long and getVersion() an int; keep both widths when copying them out.
     */
    public abstract long getAndroidId();

    public abstract boolean getBundled();

    public abstract int getVersion();

    public abstract boolean hasAndroidId();

    public abstract boolean hasBundled();

    public abstract boolean hasVersion();
}
