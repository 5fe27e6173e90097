/*
 * Link row with a title, subtitle, url and selection flag. View type 2 makes getSpanIndex return
 * span count 4.
 */
package com.callelio.nativstore.item;

import android.support.v4.widget.NestedScrollView;

public final class LinkItem extends ListItemBase {
    public String title;
    public String subtitle;
    public String url;
    /**
     * Holds a live view, so the item keeps that NestedScrollView reachable for as long as the item
     * itself is referenced.
     */
    public NestedScrollView scrollView;
    public boolean selected = false;

    public LinkItem() {
        super(2);
    }


    /**
     * url and scrollView stay null with this constructor.
     */
    public LinkItem(String title, String subtitle) {
        super(2);
        this.title = title;
        this.subtitle = subtitle;
    }

    @Override
    public int getSpanIndex() {
        return spanCount;
    }
}
