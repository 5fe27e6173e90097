package com.callelio.nativstore.util.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-app log: each call goes to logcat and into a bounded buffer that the debug screen lists,
 * and registered listeners are told of every new entry.
 */
public class Logger {
    private static final int MAX_ENTRIES = 500;
    private static final List<LogEntry> entries = new ArrayList<LogEntry>();
    private static final List<LogListener> listeners = new ArrayList<LogListener>();

    public static void log(String tag, String message) {
        Log.i(tag, message);
        add(Log.INFO, tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
        add(Log.INFO, tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
        add(Log.DEBUG, tag, message);
    }

    private static void add(int level, String tag, String message) {
        LogEntry entry = new LogEntry();
        entry.timestamp = System.currentTimeMillis();
        entry.code = level;
        entry.message = tag;
        entry.details = message;
        List<LogListener> current;
        synchronized (entries) {
            entries.add(entry);
            if (entries.size() > MAX_ENTRIES) {
                entries.remove(0);
            }
            current = new ArrayList<LogListener>(listeners);
        }
        for (LogListener listener : current) {
            listener.onItemAdded(entry);
        }
    }

    public static List<LogEntry> getEntries() {
        synchronized (entries) {
            return new ArrayList<LogEntry>(entries);
        }
    }

    public static void addListener(LogListener listener) {
        synchronized (entries) {
            listeners.add(listener);
        }
    }

    public static void clearListeners() {
        synchronized (entries) {
            listeners.clear();
        }
    }
}
