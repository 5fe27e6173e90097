package com.callelio.nativstore.item;

public final class LoadingItem extends ListItemBase {
    public String message;
    public String tag;
    public long startedAt;
    public String icon;

    public LoadingItem() {
        super(1);
    }

    @Override
    public int getSpanIndex() {
        // A fixed 2, which equals spanCount for viewType 1.
        return 2;
    }

}
