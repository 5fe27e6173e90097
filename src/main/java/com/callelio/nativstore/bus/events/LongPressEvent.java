package com.callelio.nativstore.bus.events;

/**
 * The top-apps header was long-pressed (developer mode only).
 */
public final class LongPressEvent {
}
