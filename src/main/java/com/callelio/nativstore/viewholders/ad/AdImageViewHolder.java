/*
 * Shows an AppDetailsCompact as a banner ad. A banner URL ending in ".gif" loads as a GIF. Any
 * other loads as a bitmap with rounded corners of radius 4. Each bind logs a view event through
 * AnalyticsTracker, and a tap opens the item's url and logs a click.
 */
package com.callelio.nativstore.viewholders.ad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.callelio.nativstore.R;
import com.callelio.nativstore.analytics.AnalyticsTracker;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.model.app.AppDetailsCompact;
import com.callelio.nativstore.util.ImageUtils;
import com.callelio.nativstore.viewholders.BaseViewHolder;

public final class AdImageViewHolder extends BaseViewHolder {

    private RelativeLayout container;
    private ImageView image;

    public AdImageViewHolder(View view, int i) {
        super(view, i);
    }

    @Override
    public final void bindViews(View view) {
        this.container = view.findViewById(R.id.ad_container);
        this.image = view.findViewById(R.id.ad_iv);
    }

    @Override
    public final void bind(ListItemBase listItemBase) {
        // Expects an AppDetailsCompact; banner must be non-null for the endsWith check.
        final AppDetailsCompact compact = (AppDetailsCompact) listItemBase;
        final Context context = this.container.getContext();
        // The suffix check is case-sensitive, so ".GIF" takes the bitmap path.
        boolean endsWith = compact.banner.endsWith(".gif");
        // A tracker is built per bind and passed to the click handler, while the logging calls
        // themselves are static.
        final AnalyticsTracker sharedTracker = new AnalyticsTracker(context);

        if (endsWith) {
            Glide.with(context).load(compact.banner).asGif().centerCrop().dontAnimate().into(this.image);
        } else {
            Glide.with(context).load(compact.banner).asBitmap().centerCrop().dontAnimate().into(ImageUtils.getRoundedBitmapTarget(context, this.image, 4.0f));
        }
        // Logged on every bind, so a recycled row scrolled back into view logs again.
        AnalyticsTracker.logViewItem(compact.name, compact.location.code);
        this.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The handler captures this bind's item and context, so a recycled row opens the
                // current ad.
                openAdLink(compact, context, sharedTracker, view);
            }
        });
    }

    /**
     * Opens linkUrl with ACTION_VIEW; the click is logged even when no installed app can open it.
     */
    private static void openAdLink(AppDetailsCompact compact, Context context, AnalyticsTracker tracker, View view) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(compact.url));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed app handles the link (empty, malformed or unknown scheme).
        }
        AnalyticsTracker.logAdClick(compact.name, compact.location.code);
    }
}
