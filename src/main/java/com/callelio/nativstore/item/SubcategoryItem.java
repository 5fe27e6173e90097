/*
 * Subcategory row exposed through ListRow. Its view type is always TYPE_SUBCATEGORY and its label
 * serves as the title. It keeps the base getSpanIndex, returning the spanIndex field.
 */
package com.callelio.nativstore.item;

import com.callelio.nativstore.adapters.BaseItemAdapter;
import com.callelio.nativstore.model.AppInfo;
import com.callelio.nativstore.model.ListRow;

import java.util.List;

public final class SubcategoryItem extends ListItemBase implements ListRow {
    public String label;
    public int position;
    public AppInfo.CardStyle cardStyle;
    public String subtitle;

    public SubcategoryItem() {
        super(2);
    }

    @Override
    public BaseItemAdapter.ItemType getViewType() {
        return BaseItemAdapter.ItemType.TYPE_SUBCATEGORY;
    }

    @Override
    public String getTitle() {
        return label;
    }

    @Override
    public List<String> getTags() {
        // Callers must handle null here, because this row keeps no tags.
        return null;
    }

    @Override
    public int getPosition() {
        return position;
    }
}
