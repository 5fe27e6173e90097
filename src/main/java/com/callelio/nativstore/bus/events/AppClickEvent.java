package com.callelio.nativstore.bus.events;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * An app was tapped: open its details page, sharing its icon and name views for the transition.
 */
public final class AppClickEvent {
    public final String packageName;
    public final String title;
    public final String iconUrl;
    public final ImageView iconView;
    public final TextView nameView;

    public AppClickEvent(String packageName, String title, String iconUrl, ImageView iconView, TextView nameView) {
        this.packageName = packageName;
        this.title = title;
        this.iconUrl = iconUrl;
        this.iconView = iconView;
        this.nameView = nameView;
    }
}
