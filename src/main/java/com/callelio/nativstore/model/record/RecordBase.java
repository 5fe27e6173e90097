package com.callelio.nativstore.model.record;

import java.util.ArrayList;
import java.util.List;

public class RecordBase {
    public String packageName;

    public final boolean autoUpdate;
    public long lastSeen;
    public int attempts = 0;
    public String channel;
    public int category;
    public String label;
    public Rating rating;
    public long installedAt;
    public float ratio;
    public String deepLink;
    public int flags;
    public boolean enabled;
    public int priority;
    public String region;
    /**
     * Defaults to an empty string rather than null.
     */
    public String locale = "";
    public String source;
    public String referrer;
    public long expiresAt;
    public boolean sponsored;
    public List<String> tags = new ArrayList<>();

    public RecordBase(String packageName, boolean autoUpdate) {
        this.packageName = packageName;
        this.autoUpdate = autoUpdate;
    }

    /**
     * Every field is copied, so any new field must be added here or copies lose it. tags and
     * rating are assigned by reference, so both records share the same list and Rating object.
     */
    public RecordBase(RecordBase other) {
        packageName = other.packageName;
        autoUpdate = other.autoUpdate;
        attempts = other.attempts;
        lastSeen = other.lastSeen;
        channel = other.channel;
        priority = other.priority;
        rating = other.rating;
        category = other.category;
        installedAt = other.installedAt;
        ratio = other.ratio;
        deepLink = other.deepLink;
        flags = other.flags;
        enabled = other.enabled;
        tags = other.tags;
        expiresAt = other.expiresAt;
        region = other.region;
        locale = other.locale;
        source = other.source;
        referrer = other.referrer;
        sponsored = other.sponsored;
        label = other.label;
    }

    public static final class Rating {
        public float average;
        /**
         * Always allocated with five entries.
         */
        public int[] starCounts = new int[5];
    }
}
