/*
 * Placeholder row carrying an app's basic fields. getSpanIndex returns a fixed 2, the same as the
 * span count that view type 1 gives.
 */
package com.callelio.nativstore.item;

public final class LoadingItem extends ListItemBase {
    public String packageName;
    public String title;
    public long downloads;
    public String icon;

    public LoadingItem() {
        super(1);
    }

    @Override
    public int getSpanIndex() {
        return 2;
    }

}
