/*
 * Shows each top app as a page with its name and icon, built from a list of loading items. Tapping
 * a page posts an app click event on the shared event bus carrying the package name, title, icon
 * and the two views, whose transition names come from the package name.
 */
package com.callelio.nativstore.adapters.pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.callelio.nativstore.R;
import com.callelio.nativstore.bus.EventBus;
import com.callelio.nativstore.bus.events.AppClickEvent;
import com.callelio.nativstore.imaging.transform.ImageTransformation;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.item.LoadingItem;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Pager adapter showing the top apps.
 */
public final class TopAppsPagerAdapter extends PagerAdapter {

    private final LayoutInflater inflater;
    protected SparseArray<WeakReference<ListItemBase>> viewRefs = new SparseArray<WeakReference<ListItemBase>>();
    /**
     * Held as given; every entry must be a LoadingItem, since instantiateItem casts it.
     */
    final List<ListItemBase> items;

    /**
     * Creates an adapter for the given items.
     */
    public TopAppsPagerAdapter(Context context,
                               List<ListItemBase> items) {
        this.items = items;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final Object instantiateItem(final ViewGroup container,
                                        final int position) {
        // Inflated against the container to keep its layout parameters, but not attached; addView
        // below attaches it.
        View view = inflater.inflate(R.layout.top_app_item,
                container, false);
        View appItemContainer = view.findViewById(R.id.app_item_container);
        final TextView titleView = (TextView) view
                .findViewById(R.id.app_name);
        final ImageView iconView = (ImageView) view
                .findViewById(R.id.iv_icon);

        final LoadingItem topApp = (LoadingItem) items.get(position);
        titleView.setText(topApp.title);
        // The icon is decoded as a bitmap and passed through ImageTransformation before display.
        Glide
                .with(iconView.getContext().getApplicationContext())
                .load(topApp.icon).asBitmap().transform(new BitmapTransformation[]{new ImageTransformation(iconView.getContext())}).into(iconView);
        // Transition names come from packageName. For example, "x" gives "x.icon" and "x.name",
        // so they are unique only if packageName is.
        ViewCompat.setTransitionName(iconView,
                topApp.packageName + ".icon");
        ViewCompat.setTransitionName(titleView,
                topApp.packageName + ".name");
        // The listener captures this page's item and views, so each page posts its own app.
        appItemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getInstance().post(
                        new AppClickEvent(topApp.packageName,
                                topApp.title, topApp.icon,
                                iconView, titleView));
            }
        });
        // Page 0 gets id 1, page 1 gets id 2, and so on.
        view.setId(position + 1);
        // The tag holds the title view, so code holding the page view can reach it without another
        // lookup.
        view.setTag(titleView);
        // Padding is in raw pixels, not density-independent units.
        view.setPadding(10, 10, 10, 10);
        container.addView(view);
        return view;
    }

    @Override
    public final void destroyItem(final ViewGroup container,
                                  final int position, final Object comp) {
        // Removes the view that instantiateItem added and returned as the page key.
        container.removeView((View) comp);
    }

    @Override
    public final boolean isViewFromObject(final View arg0, final Object arg1) {
        // Pages are matched by identity, since instantiateItem returns the view itself.
        return arg1 == arg0;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        return null;
    }

}
