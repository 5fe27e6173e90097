package com.callelio.nativstore.bus.events;

import com.callelio.nativstore.model.ListRow;

/**
 * A section header (or subcategory) was tapped: open the "more" list for it.
 */
public final class ItemSelectedEvent {
    public final ListRow item;

    public ItemSelectedEvent(ListRow item) {
        this.item = item;
    }
}
