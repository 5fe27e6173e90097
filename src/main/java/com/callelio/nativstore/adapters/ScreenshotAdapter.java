/*
 * Screenshot list adapter that keeps all URL building, loading and click handling from its parent
 * and only swaps the inflated row layout for the app-info thumbnail layout.
 */
package com.callelio.nativstore.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.callelio.nativstore.R;
import com.callelio.nativstore.model.AppDetails;
import com.callelio.nativstore.viewholders.ScreenshotViewHolder;

import java.util.List;

public final class ScreenshotAdapter extends ScreenshotListAdapter {
    public ScreenshotAdapter(Context context, AppDetails.AppBanner appBannet, List<String> list, String str) {
        super(context, appBannet, list, str);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createScreenshotHolder(viewGroup, i);
    }

    @Override
    public final ScreenshotViewHolder createScreenshotHolder(ViewGroup viewGroup, int i) {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        return new ScreenshotViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_app_info_screenshot_tumbnail, viewGroup, false), i);
    }
}
