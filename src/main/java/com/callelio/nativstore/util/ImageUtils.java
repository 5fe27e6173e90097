/*
 * Sizes image grids to the screen width and wraps Glide loads so that bitmaps are drawn with
 * rounded corners.
 */
package com.callelio.nativstore.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.callelio.nativstore.Main;

public final class ImageUtils {

    public static int getColumnCount() {
        WindowManager wm = (WindowManager) Main.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);

        // Converts the width to dp and fits as many 180 dp items as possible. For example, 1080 px
        // at density 3 gives 360 dp and 2 columns, while anything up to 180 dp gives a single
        // column.
        float widthDpi = outMetrics.widthPixels / outMetrics.density;
        int itemWidth = 180; //in dp
        return widthDpi > itemWidth? (int) (widthDpi / itemWidth) : 1;
    }

    public static BitmapImageViewTarget getRoundedBitmapTarget(final Context context, final ImageView view, final float imageRadius) {
        // The returned target turns each loaded bitmap into a RoundedBitmapDrawable with the given
        // radius before placing it in the view.
        return new BitmapImageViewTarget(view) {
            @Override
            protected final void setResource(Bitmap resource) {
                RoundedBitmapDrawable imageDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                float radius = imageRadius;
                // apply the corner radius only when it changed
                if (imageDrawable.getCornerRadius() != radius) {
                    imageDrawable.setCornerRadius(radius);
                }
                view.setImageDrawable(imageDrawable);
            }
        };
    }
}
