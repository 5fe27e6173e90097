package com.callelio.nativstore.util.log;

/**
 * Told of each entry the Logger adds, on the thread that logged it.
 */
public interface LogListener {
    void onItemAdded(LogEntry entry);
}
