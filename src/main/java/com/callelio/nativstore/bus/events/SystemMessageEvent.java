package com.callelio.nativstore.bus.events;

import com.callelio.nativstore.model.ListRow;

/**
 * The system messages header was tapped: open the list of system messages.
 */
public final class SystemMessageEvent {
    public final ListRow item;

    public SystemMessageEvent(ListRow item) {
        this.item = item;
    }
}
