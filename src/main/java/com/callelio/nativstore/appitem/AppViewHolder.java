/*
 * Renders one app tile from a LoadingItem: name, formatted download count, a rounded icon loaded
 * through Glide, and a click handler. The base constructor calls bindViews to cache the child
 * views, and bind fills them on each (re)use. The icon and name views get transition names derived
 * from the package name. A tap posts an AppClickEvent on the shared EventBus carrying the item's
 * package, title and icon, along with those same two named views.
 */
package com.callelio.nativstore.appitem;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.callelio.nativstore.R;
import com.callelio.nativstore.bus.EventBus;
import com.callelio.nativstore.bus.events.AppClickEvent;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.item.LoadingItem;
import com.callelio.nativstore.util.ImageUtils;
import com.callelio.nativstore.viewholders.BaseViewHolder;

import java.text.NumberFormat;
import java.util.Random;

public final class AppViewHolder extends BaseViewHolder {

    /**
     * Written into the container's layout width on every bind; layout-param widths are in pixels.
     */
    private int itemWidth;
    private RelativeLayout container;
    private ImageView icon;
    private TextView name;
    private TextView downloadsCount;

    /**
     * bindViews runs inside super(...), before itemWidth is assigned, so bindViews must not read
     * it.
     */
    public AppViewHolder(View itemView, int viewType, int itemWidth) {
        super(itemView, viewType);
        this.itemWidth = itemWidth;
    }

    @Override
    public final void bindViews(View itemView) {
        this.container = itemView.findViewById(R.id.app_item_container);
        this.name = itemView.findViewById(R.id.app_name);
        this.icon = itemView.findViewById(R.id.iv_icon);
        this.downloadsCount = itemView.findViewById(R.id.downloads_count);
    }

    @Override
    public final void bind(ListItemBase baseItem) {
        final Context context = this.icon.getContext().getApplicationContext();
        // Expects a LoadingItem. packageName is the id used in transition names and in the click
        // event.
        final LoadingItem topApp = (LoadingItem) baseItem;
        // Mutates the container's existing layout params in place rather than setting a new params
        // object.
        this.container.getLayoutParams().width = this.itemWidth;
        this.name.setText(topApp.title);
        // Uses the default locale's grouping, e.g. 1234567 becomes "1,234,567" in an English
        // locale before it is inserted into the format string.
        this.downloadsCount.setText(context.getString(R.string.app_item_download_count, NumberFormat.getNumberInstance().format(topApp.downloads)));
        Glide.with(context).load(topApp.icon).asBitmap().centerCrop().dontAnimate().into(ImageUtils.getRoundedBitmapTarget(context, this.icon, context.getResources().getDimension(R.dimen.app_item_icon_radius)));
        // Random suffix keeps transition names unique across lists
        int random = new Random().nextInt(500) + 1;
        // nextInt(500) + 1 yields 1 to 500; with package "a.b" and 42 the names are "a.b.icon42"
        // and "a.b.name42", so both views share one number.
        ViewCompat.setTransitionName(this.icon, topApp.packageName + ".icon" + random);
        ViewCompat.setTransitionName(this.name, topApp.packageName + ".name" + random);
        // The listener is replaced on every bind so a recycled holder reports the item it
        // currently shows.
        this.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                EventBus.getInstance().post(new AppClickEvent(topApp.packageName, topApp.title, topApp.icon, icon, name));
            }
        });
    }
}
