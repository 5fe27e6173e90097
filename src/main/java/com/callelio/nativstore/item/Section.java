/*
 * Groups nested list items under a title, subtitle and card style. It keeps the base getSpanIndex,
 * so it returns spanIndex, not spanCount.
 */
package com.callelio.nativstore.item;

import com.callelio.nativstore.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

public final class Section extends ListItemBase {
    public int sectionId;
    public String title;
    public AppInfo.CardStyle cardStyle;
    public String subtitle;
    /**
     * Starts empty, so callers can add items without a null check.
     */
    public List<ListItemBase> items = new ArrayList<>();

    public Section() {
        super(2);
    }
}
