/*
 * Holds one app's data for a list row; the banner, featured, grid and list app items reuse it
 * unchanged. The constructor passes view type 2, so the span count is 4. getSpanIndex is final and
 * returns that count, so no subclass can change it.
 */
package com.callelio.nativstore.item;

public class AppItem extends ListItemBase {
    public String packageName;
    public String title;
    public String iconUrl;
    public float rating;
    public long downloads;
    public String category;
    public int position;
    public boolean featured;
    public boolean sponsored;
    public boolean installed;
    public int installedVersion = -1;
    public boolean updatable;

    public AppItem() {
        super(2);
    }

    @Override
    public final int getSpanIndex() {
        return spanCount;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof AppItem))
            return false;

        AppItem other = (AppItem) object;
        // A null packageName, title or iconUrl on this object gives false. category, updatable and
        // the base fields are not compared, and rating uses exact float ==. The check is
        // instanceof AppItem, so a GridAppItem can equal a ListAppItem that holds the same values.
        return packageName != null && packageName.equals(other.packageName) &&
                title != null && title.equals(other.title) &&
                iconUrl != null && iconUrl.equals(other.iconUrl) &&
                rating == other.rating &&
                downloads == other.downloads &&
                position == other.position &&
                featured == other.featured &&
                sponsored == other.sponsored &&
                installed == other.installed &&
                installedVersion == other.installedVersion;
    }
}
