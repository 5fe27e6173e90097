package com.callelio.nativstore.util.log;

/**
 * One line of the in-app log that the debug screen lists.
 */
public class LogEntry {
    public long timestamp;
    /** android.util.Log level (Log.DEBUG .. Log.ERROR). */
    public int code;
    /** The tag. */
    public String message;
    /** The text. */
    public String details;
    public Throwable error;
}
