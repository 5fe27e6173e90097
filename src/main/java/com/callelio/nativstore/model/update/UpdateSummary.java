package com.callelio.nativstore.model.update;

import com.callelio.nativstore.item.ListItemBase;

/**
 * The "loading" row of a list (layout_app_loading).
 */
public class UpdateSummary extends ListItemBase {

    public UpdateSummary() {
        super(2);
    }
}
