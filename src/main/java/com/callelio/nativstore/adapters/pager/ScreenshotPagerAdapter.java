/*
 * Shows one screenshot per page from a list of image URLs, loading each into a freshly inflated
 * view that is added to the pager's container and removed again when the page is destroyed.
 */
package com.callelio.nativstore.adapters.pager;

import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.callelio.nativstore.R;

import java.util.ArrayList;

/**
 * Pager adapter showing full-size screenshots.
 */
public final class ScreenshotPagerAdapter extends PagerAdapter {

    /**
     * Held as given, not copied; its size is the page count and each entry is a URL, with an empty
     * or null entry showing a placeholder drawable.
     */
    private ArrayList<String> screenshots;

    /**
     * Instantiates a new screenshot pager adapter.
     */
    public ScreenshotPagerAdapter(final ArrayList<String> bElements) {
        this.screenshots = bElements;
    }

    @Override
    public final Object instantiateItem(final ViewGroup container,
                                        final int position) {
        // Inflated with no parent, so the layout's root layout attributes are dropped and addView
        // below gives it default ones.
        final View view = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_row_item_screenshot_hd, null);
        if (!TextUtils.isEmpty(screenshots.get(position))) {
            // Loaded with the application context so the request follows the app's lifetime rather
            // than the screen's.
            Glide.with(container.getContext().getApplicationContext())
                    .load(screenshots.get(position))
                    .into((ImageView) view.findViewById(R.id.screenshot_hd));
        } else {
            ((ImageView) view.findViewById(R.id.screenshot_hd)).setImageDrawable(ContextCompat.getDrawable(container.getContext(), R.drawable.screenshot_large));
        }
        container.addView(view);
        return view;
    }

    @Override
    public final void destroyItem(final ViewGroup container,
                                  final int position, final Object comp) {
        container.removeView((View) comp);
    }

    @Override
    public final boolean isViewFromObject(final View arg0, final Object arg1) {
        return arg0.equals(arg1);
    }

    @Override
    public final int getCount() {
        return screenshots.size();
    }
}
