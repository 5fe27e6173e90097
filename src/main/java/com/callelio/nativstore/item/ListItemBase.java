/*
 * Base of every list item. The view type passed in sets spanCount to twice its value, so 1 gives 2
 * and 2 gives 4.
 */
package com.callelio.nativstore.item;

public abstract class ListItemBase {
    public int viewType;
    public int spanCount;
    public int spanIndex;

    public ListItemBase(int viewType) {
        this.viewType = viewType;
        this.spanCount = this.viewType * 2;
    }

    /**
     * Returns spanIndex, which is 0 unless assigned. Most subclasses return spanCount instead.
     */
    public int getSpanIndex() {
        return spanIndex;
    }
}
