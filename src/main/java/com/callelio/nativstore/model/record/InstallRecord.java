package com.callelio.nativstore.model.record;

public final class InstallRecord {
    public final String packageName;
    public long size;
    public int status;
    public String version;
    public int versionCode;
    public String url;
    public float progress;
    public long lastUpdated;
    public final boolean autoUpdate;
    public int retryCount;
    public boolean paused;

    /**
     * packageName and autoUpdate are fixed at construction.
     */
    public InstallRecord(String packageName, boolean autoUpdate) {
        this.packageName = packageName;
        this.autoUpdate = autoUpdate;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof InstallRecord))
            return false;
        InstallRecord other = (InstallRecord) obj;

        // packageName must be non-null. progress uses exact float ==. version, url, lastUpdated
        // and autoUpdate are not compared.
        return packageName.equals(other.packageName) &&
                size == other.size &&
                status == other.status &&
                versionCode == other.versionCode &&
                progress == other.progress &&
                retryCount == other.retryCount &&
                paused == other.paused;
    }
}
