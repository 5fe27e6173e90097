package com.callelio.nativstore.model.record;

public final class InstallRecord {
    public final String packageName;
    public long downloadCount;
    public int categoryId;
    public String name;
    public int versionCode;
    public String iconUrl;
    public float stars;
    public long timestamp;
    public final boolean isNativ;
    public int ratingCount;
    public boolean uei;

    /**
     * packageName and isNativ are fixed at construction.
     */
    public InstallRecord(String packageName, boolean isNativ) {
        this.packageName = packageName;
        this.isNativ = isNativ;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof InstallRecord))
            return false;
        InstallRecord other = (InstallRecord) obj;

        // packageName must be non-null. stars uses exact float ==. name, iconUrl, timestamp
        // and isNativ are not compared.
        return packageName.equals(other.packageName) &&
                downloadCount == other.downloadCount &&
                categoryId == other.categoryId &&
                versionCode == other.versionCode &&
                stars == other.stars &&
                ratingCount == other.ratingCount &&
                uei == other.uei;
    }
}
