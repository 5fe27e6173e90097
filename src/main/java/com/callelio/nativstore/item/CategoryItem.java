/*
 * Category row that is both a list item and a ListRow, so the adapter reads its view type from
 * whatever type the caller supplies. View type 2 gives a span count of 4, and getSpanIndex returns
 * that count.
 */
package com.callelio.nativstore.item;

import com.callelio.nativstore.adapters.BaseItemAdapter;
import com.callelio.nativstore.model.ListRow;

import java.util.List;

public final class CategoryItem extends ListItemBase implements ListRow {
    public String title;
    public BaseItemAdapter.ItemType type;
    public List<String> tags;
    /**
     * No constructor sets position, so getPosition returns 0 until the field is assigned.
     */
    public int position;
    public boolean selected;

    /**
     * Leaves title, type and tags null, so getViewType, getTitle and getTags return null until the
     * fields are set.
     */
    public CategoryItem() {
        super(2);
    }

    public CategoryItem(String title, BaseItemAdapter.ItemType type, boolean selected) {
        super(2);
        this.title = title;
        this.type = type;
        this.selected = selected;
    }

    /**
     * The tags list is kept by reference, not copied.
     */
    public CategoryItem(String title, BaseItemAdapter.ItemType type, List<String> tags, boolean selected) {
        super(2);
        this.title = title;
        this.type = type;
        this.tags = tags;
        this.selected = selected;
    }

    @Override
    public BaseItemAdapter.ItemType getViewType() {
        return type;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public List<String> getTags() {
        return tags;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public int getSpanIndex() {
        return spanCount;
    }

}
