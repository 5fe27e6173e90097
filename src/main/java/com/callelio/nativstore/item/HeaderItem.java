/*
 * Header row with a title and text styling values. View type 2 makes getSpanIndex return span
 * count 4.
 */
package com.callelio.nativstore.item;

public final class HeaderItem extends ListItemBase {
    public String title;
    public int textColorRes;
    public int textSize;

    public HeaderItem() {
        super(2);
    }

    @Override
    public int getSpanIndex() {
        return spanCount;
    }
}
