package com.callelio.nativstore.views;

import android.graphics.drawable.Drawable;

/**
 * Draws the given drawable as a line under every category row, the last one included.
 */
public class CategoryDividerDecoration extends ItemDividerDecoration {

    public CategoryDividerDecoration(Drawable divider) {
        super(divider);
    }

    @Override
    protected boolean hasDivider(int position, int itemCount) {
        return true;
    }
}
