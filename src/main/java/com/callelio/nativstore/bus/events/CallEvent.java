package com.callelio.nativstore.bus.events;

/**
 * A tel: link was tapped; url holds the whole link.
 */
public final class CallEvent {
    public final String url;

    public CallEvent(String url) {
        this.url = url;
    }
}
