/*
 * Base for list row holders: the constructor stores the view type and immediately calls bindViews,
 * before any subclass constructor body runs; bind fills views per item.
 */
package com.callelio.nativstore.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.callelio.nativstore.item.ListItemBase;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public int viewType;

    public BaseViewHolder(View view, int viewType) {
        super(view);
        this.viewType = viewType;
        // Subclass fields assigned in their own constructors are not set yet at this call.
        bindViews(view);
    }

    protected abstract void bindViews(View view);

    public abstract void bind(ListItemBase item);
}
