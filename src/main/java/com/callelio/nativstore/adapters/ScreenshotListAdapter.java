/*
 * Shows a row of screenshot thumbnails for one app and opens the full-size viewer on tap. The
 * constructor turns every relative path into a full URL once. onBindViewHolder builds the
 * thumbnail URL for its position and loads it through Glide into a rounded target. A tap starts
 * ScreenshotsActivity with the whole fullUrls list and the tapped index.
 */
package com.callelio.nativstore.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.callelio.nativstore.R;
import com.callelio.nativstore.activities.ScreenshotsActivity;
import com.callelio.nativstore.model.AppDetails;
import com.callelio.nativstore.util.GeneralUtils;
import com.callelio.nativstore.util.ImageUtils;
import com.callelio.nativstore.viewholders.ScreenshotViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ScreenshotListAdapter extends RecyclerView.Adapter {
    protected String appId;
    protected AppDetails.AppBanner endpoint;
    protected ArrayList<String> fullUrls;
    protected final RequestManager glide;
    protected Context context;
    protected List<String> urls;

    public ScreenshotListAdapter(Context context, AppDetails.AppBanner appBannet, List<String> list, String str) {
        this.context = context;
        // Glide is bound to the application context, so loads are not tied to the lifecycle of the
        // hosting activity.
        this.glide = Glide.with(context.getApplicationContext());
        this.urls = list;
        this.appId = str;
        this.endpoint = appBannet;
        this.fullUrls = new ArrayList<>();
        for (String str2 : this.urls) {
            // Scheme, imageUrl and path are joined, then passed through String.format with appId,
            // so a %s in the joined string becomes the app id; the scheme is https: when
            // endpoint.visible is set, otherwise http:.
            this.fullUrls.add(String.format(new StringBuilder((this.endpoint.visible ? "https:" : "http:") + endpoint.imageUrl).append(str2).toString(), appId));
        }
    }

    private void openScreenshot(int i, View view) {
        Intent intent = new Intent(context, ScreenshotsActivity.class);
        // Sending the full list lets the viewer start at position and still page to the other
        // screenshots.
        intent.putStringArrayListExtra("url", fullUrls);
        intent.putExtra("position", i);
        context.startActivity(intent);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createScreenshotHolder(viewGroup, i);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ScreenshotViewHolder screenshotViewHolder = (ScreenshotViewHolder) viewHolder;
        String str = urls.get(i);
        // Thumbnails use the same image root as the full-size list: scheme plus imageUrl.
        String prefixA = GeneralUtils.getUrlPrefix(endpoint);

        String format = String.format(prefixA + str, appId);
        // An empty URL shows the bundled small screenshot drawable instead of starting a load.
        if (TextUtils.isEmpty(format)) {
            screenshotViewHolder.screenshot.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.screenshot_small));
        } else {
            this.glide.load(format).asBitmap().placeholder(ContextCompat.getDrawable(context, R.drawable.screenshot_small)).centerCrop().into(ImageUtils.getRoundedBitmapTarget(context, screenshotViewHolder.screenshot, context.getResources().getDimension(R.dimen.app_item_screenshot_radius)));
        }
        View.OnClickListener listener = view -> openScreenshot(i, view);
        screenshotViewHolder.mediaLayout.setOnClickListener(listener);

    }

    @Override
    public final int getItemCount() {
        return urls.size();
    }

    public ScreenshotViewHolder createScreenshotHolder(ViewGroup viewGroup, int i) {
        return new ScreenshotViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_row_item_screenshot_tumbnail, viewGroup, false), i);
    }
}
