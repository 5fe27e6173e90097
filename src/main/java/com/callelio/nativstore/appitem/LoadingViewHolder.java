/*
 * Holds a static loading row. bindViews caches the container and text view, and bind ignores its
 * item, so the row always shows what its layout defines.
 */
package com.callelio.nativstore.appitem;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callelio.nativstore.R;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.viewholders.BaseViewHolder;

public final class LoadingViewHolder extends BaseViewHolder {

    private RelativeLayout container;
    private TextView loadingText;

    public LoadingViewHolder(View itemView, int viewType) {
        super(itemView, viewType);
    }

    @Override
    protected void bindViews(View itemView) {
        // Cached from the base constructor; bind leaves both views as the layout sets them.
        container = itemView.findViewById(R.id.container);
        loadingText = itemView.findViewById(R.id.tv_loading);
    }

    @Override
    public void bind(ListItemBase baseItem) {

    }
}
