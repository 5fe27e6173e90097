/*
 * Key for an available update. equals compares packageName, versionCode and dismissed, and ignores
 * newVersionCode and the other fields. hashCode stays AppKey's packageName hash.
 */
package com.callelio.nativstore.model.record.key;

public final class UpdateKey extends AppKey {
    public int newVersionCode;
    public String changelogUrl;
    public long availableAt;
    public boolean mandatory;
    public boolean dismissed;
    public String label;
    public String iconUri;
    public String signature;

    public UpdateKey(String packageName) {
        super(packageName);
    }

    public final boolean equals(Object obj) {
        UpdateKey other = (UpdateKey) obj;
        return packageName.equals(other.packageName) && versionCode == other.versionCode && dismissed == other.dismissed;
    }
}
