/*
 * Status key carrying update-check data for an app. Its equals is stricter than AppKey's: besides
 * packageName and versionCode it also needs equal code and reason. hashCode stays AppKey's
 * packageName hash, which equal keys still share.
 */
package com.callelio.nativstore.model.record.key;

import android.util.Log;

public final class StatusKey extends AppKey {
    public String endpoint;
    public long expiresAt;
    public String message;
    public int code;
    public String token;
    public String region;
    public int attempts;
    public long lastChecked;
    public boolean silent;
    public String reason;
    public String updateVersionName;
    public String md5;
    public long fileSize;
    public String signature;
    public String price;
    public int offerType;
    public boolean isFree;
    public String updated;

    public StatusKey(String packageName) {
        super(packageName);
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof StatusKey)) {
            // An argument that is not a StatusKey, null included, logs a debug line and gives
            // false.
            Log.d(getClass().getSimpleName(), "equals" + "/" + ("type mismatch"));
            return false;
        }
        StatusKey other = (StatusKey) obj;
        // Logs whether each compared field matches, so every equals call writes a debug line.
        Log.d(getClass().getSimpleName(), "packageName=" + packageName.equals(other.packageName) +
                ", versionCode=" + (versionCode == other.versionCode) +
                ", updateVersionCode=" + (code == other.code) +
                ", url=" + (reason == null && other.reason == null || (reason != null && reason.equals(other.reason))));
        // packageName must be non-null. reason matches when both are null or both are equal, so
        // null against "x" gives false.
        return packageName.equals(other.packageName) && versionCode == other.versionCode && code == other.code &&
                (reason == null && other.reason == null || (reason != null && reason.equals(other.reason)));
    }
}
