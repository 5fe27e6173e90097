/*
 * Identity key for an app. equals matches packageName and versionCode, and hashCode uses
 * packageName alone, so equal keys always share a hash.
 */
package com.callelio.nativstore.model.record.key;

public class AppKey {
    public final String packageName;
    public int versionCode;
    public String versionName;
    public String installerPackage;
    public String channel;
    public String source;

    public AppKey(String packageName) {
        this.packageName = packageName;
    }

    public boolean equals(Object obj) {
        AppKey other = (AppKey) obj;
        // packageName must be non-null. versionName, installerPackage, channel and source are
        // ignored.
        return packageName.equals(other.packageName) && versionCode == other.versionCode;
    }

    public int hashCode() {
        return packageName.hashCode();
    }
}
