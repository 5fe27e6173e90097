/*
 * An EventBus event asking to cancel packageName's download.
 */
package com.callelio.nativstore.bus.events;

public final class CancelDownloadEvent {
    public final String packageName;

    public CancelDownloadEvent(String packageName) {
        this.packageName = packageName;
    }
}
