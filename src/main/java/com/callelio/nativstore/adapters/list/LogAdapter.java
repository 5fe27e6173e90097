/*
 * Log adapter that adds ErrorItem rows, drawn with the log_row layout and LogViewHolder, and hands
 * every other item class to AppListAdapter's type and holder mapping.
 */
package com.callelio.nativstore.adapters.list;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callelio.nativstore.R;
import com.callelio.nativstore.adapters.SpannableRecyclerAdapter;
import com.callelio.nativstore.item.ErrorItem;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.viewholders.BaseViewHolder;
import com.callelio.nativstore.appitem.LogViewHolder;

import java.util.List;

public class LogAdapter extends AppListAdapter implements SpannableRecyclerAdapter {
    private static final String TAG = "LogAdapter";

    public LogAdapter(List<ListItemBase> list) {
        super(list);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemHolder(viewGroup, i);
    }

    @Override
    public final void bindViewHolder(BaseViewHolder baseViewHolder, int i) {
        baseViewHolder.bind(items.get(i));
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final int getItemViewType(int i) {
        // ErrorItem is checked first; any other class falls back to AppListAdapter, which throws
        // for classes it does not map.
        return this.items.get(i) instanceof ErrorItem ? R.layout.log_row : super.getItemViewType(i);
    }

    @Override
    public final BaseViewHolder createItemHolder(ViewGroup viewGroup, int i) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(i, viewGroup, false);
        // For types other than log_row the parent inflates its own view, so the one inflated here
        // is used only for log rows.
        return i == R.layout.log_row ? new LogViewHolder(inflate, i) : super.createItemHolder(viewGroup, i);
    }

    @Override
    public int getSpanSize(int i) {
        return (i >= this.items.size() || i < 0) ? 1 : this.items.get(i).getSpanIndex();
    }
}
