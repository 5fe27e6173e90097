/*
 * Adapter for a strip of top-app tiles in which every item must be a LoadingItem. Each item is
 * shown with the top_app_item layout in an AppViewHolder whose width lets as many tiles fit as the
 * parent allows.
 */
package com.callelio.nativstore.adapters.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callelio.nativstore.R;
import com.callelio.nativstore.adapters.BaseItemAdapter;
import com.callelio.nativstore.adapters.SpannableRecyclerAdapter;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.item.LoadingItem;
import com.callelio.nativstore.viewholders.BaseViewHolder;
import com.callelio.nativstore.appitem.AppViewHolder;

import java.util.List;

public class TopAppAdapter extends BaseItemAdapter implements SpannableRecyclerAdapter {
    private static final String TAG = "TopAppAdapter";

    public TopAppAdapter(List<ListItemBase> list) {
        super(list);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemHolder(viewGroup, i);
    }

    @Override
    public final int getItemViewType(int i) {
        // Any other item class throws, so the list must hold only LoadingItem entries.
        if (this.items.get(i) instanceof LoadingItem) {
            return R.layout.top_app_item;
        }
        throw new IllegalStateException("unknown item");
    }

    @Override
    public final BaseViewHolder createItemHolder(ViewGroup viewGroup, int i) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(i, viewGroup, false);
        Context context = viewGroup.getContext();
        if (i == R.layout.top_app_item) {
            // For a 1000-pixel parent and a 120-pixel minimum width, n is 8, the width splits into
            // 17 parts of 58 pixels and each tile gets 116; an unmeasured parent gives 0.
            int dimensionPixelSize = context.getResources().getDimensionPixelSize(R.dimen.top_app_item_min_width);
            // The width is split into 2n+1 equal parts (n = items of minimum width that fit); each item gets two.
            return new AppViewHolder(inflate, i, (viewGroup.getMeasuredWidth() / ((viewGroup.getMeasuredWidth() / dimensionPixelSize) * 2 + 1)) * 2);
        } else {
            throw new IllegalStateException("unknown holder");
        }
    }

    @Override
    public int getSpanSize(int i) {
        // Positions outside the list get 1, others their item's getSpanIndex.
        return (i >= this.items.size() || i < 0) ? 1 : this.items.get(i).getSpanIndex();
    }
}
