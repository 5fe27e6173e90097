package com.callelio.nativstore.model.item.ad;

import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.util.UpdateSections;

/**
 * An ad row as stored in the ads table: banner is the image (or, for an HTML ad, the page) URL,
 * url the link it opens, external whether the link leaves the app.
 */
public abstract class AdItem extends ListItemBase {
    public String name;
    public UpdateSections.Section location;
    public String banner;
    public String url;
    public boolean external;

    public AdItem() {
        super(2);
    }
}
