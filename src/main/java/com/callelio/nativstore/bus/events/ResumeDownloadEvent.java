/*
 * An EventBus event asking to resume packageName's download.
 */
package com.callelio.nativstore.bus.events;

public final class ResumeDownloadEvent {
    public final String packageName;

    public ResumeDownloadEvent(String packageName) {
        this.packageName = packageName;
    }
}
