/*
 * Caches a screenshot image view and its frame layout. bind ignores its item and leaves both
 * untouched, so they are public for code that holds the holder to fill.
 */
package com.callelio.nativstore.viewholders;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.callelio.nativstore.R;
import com.callelio.nativstore.item.ListItemBase;

public final class ScreenshotViewHolder extends BaseViewHolder {

    public FrameLayout mediaLayout;
    public ImageView screenshot;

    public ScreenshotViewHolder(View itemView, int viewType) {
        super(itemView, viewType);
    }

    @Override
    protected void bindViews(View view) {
        // Both are looked up once from the base constructor.
        screenshot = view.findViewById(R.id.screenshot_image_item);
        mediaLayout = view.findViewById(R.id.media_layout);
    }

    @Override
    public void bind(ListItemBase item) {

    }
}
