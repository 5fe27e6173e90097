/*
 * Mutable record of one app's store and install data, identified by packageName and the final
 * isNativ flag. One constructor sets just those two and leaves the rest at defaults. The copy
 * constructor carries every field from another record, and DetailedRecord calls it to build on a
 * base record.
 */
package com.callelio.nativstore.model.record;

import java.util.ArrayList;
import java.util.List;

public class RecordBase {
    public String packageName;

    /**
     * Final, so each constructor must assign it, and it cannot change after construction.
     */
    public final boolean isNativ;
    public long lastSeen;
    public int attempts = 0;
    public String channel;
    public int categoryId;
    public String name;
    /**
     * Neither constructor creates a Stats, so it is null on a fresh record until assigned.
     */
    public Stats stats;
    public long installedAt;
    public float ratio;
    public String deepLink;
    public int flags;
    public boolean enabled;
    public int priority;
    public String region;
    public String locale = "";
    public String source;
    public String referrer;
    public long expiresAt;
    public boolean sponsored;
    public List<String> tags = new ArrayList<>();
    public long timestamp;
    public int versionCode;
    public String versionName;
    public String iconUrl;
    public float stars;
    public int ratingCount;
    public long downloadCount;
    public boolean uei;
    public String descriptionp;
    public String md5;
    public long size;
    public List<String> screenshots = new ArrayList<>();
    public String description;
    public String whatsNew;
    public String uploadDate;
    public int status;

    /**
     * Every other field keeps its initializer or Java default, such as attempts 0, empty tags and
     * screenshots lists, and null stats.
     */
    public RecordBase(String packageName, boolean isNativ) {
        this.packageName = packageName;
        this.isNativ = isNativ;
    }

    /**
     * Every field is copied, so any new field must be added here or copies lose it. tags,
     * screenshots and stats are assigned by reference, so both records share the same lists and Stats object.
     */
    public RecordBase(RecordBase other) {
        packageName = other.packageName;
        isNativ = other.isNativ;
        attempts = other.attempts;
        lastSeen = other.lastSeen;
        channel = other.channel;
        priority = other.priority;
        stats = other.stats;
        categoryId = other.categoryId;
        installedAt = other.installedAt;
        ratio = other.ratio;
        deepLink = other.deepLink;
        flags = other.flags;
        enabled = other.enabled;
        // Replaces the empty list from the field initializer, which runs before this body, with
        // the source record's own list.
        tags = other.tags;
        expiresAt = other.expiresAt;
        region = other.region;
        locale = other.locale;
        source = other.source;
        referrer = other.referrer;
        sponsored = other.sponsored;
        name = other.name;
        timestamp = other.timestamp;
        versionCode = other.versionCode;
        versionName = other.versionName;
        iconUrl = other.iconUrl;
        stars = other.stars;
        ratingCount = other.ratingCount;
        downloadCount = other.downloadCount;
        uei = other.uei;
        descriptionp = other.descriptionp;
        md5 = other.md5;
        size = other.size;
        screenshots = other.screenshots;
        description = other.description;
        whatsNew = other.whatsNew;
        uploadDate = other.uploadDate;
        status = other.status;
    }

    /**
     * ratings always starts as five int slots set to zero. myRate starts at 0.
     */
    public static final class Stats {
        public int myRate;
        public int[] ratings = new int[5];
    }
}
