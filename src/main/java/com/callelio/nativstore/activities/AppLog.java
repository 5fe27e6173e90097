package com.callelio.nativstore.activities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The in-app log kept by the application class (Main.addLogEntry): a buffer of entries that is
 * saved to the app's storage after each entry.
 */
public final class AppLog {

    public static final class LogBuffer implements Serializable {
        public List<LogEntry> entries = new ArrayList<>();

        public static final class LogEntry implements Serializable {
            public int level;
            public String title;
            public String message;
            public LogSource source;
            public long timestamp;
        }

        public static final class LogLevel {
            public static final int WARNING = 5;
        }

        public enum LogSource {
        }
    }
}
