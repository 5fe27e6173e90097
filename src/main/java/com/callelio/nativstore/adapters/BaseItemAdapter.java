/*
 * Base RecyclerView adapter over a list of ListItemBase items, where each holder is bound to the
 * item at its position. Subclasses must override getItemViewType and createItemHolder, which throw
 * here; onCreateViewHolder and onBindViewHolder only forward to those hooks. ItemClickListener
 * turns a click on a row into an event on the shared EventBus, chosen by the row's item type.
 */
package com.callelio.nativstore.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.callelio.nativstore.bus.EventBus;
import com.callelio.nativstore.bus.events.ItemSelectedEvent;
import com.callelio.nativstore.bus.events.SystemMessageEvent;
import com.callelio.nativstore.model.ListRow;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.viewholders.BaseViewHolder;

import java.util.List;

public abstract class BaseItemAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference, not copied, so getItemCount and binding always read the caller's current
     * list contents.
     */
    protected List<ListItemBase> items;

    public static final class ItemClickListener implements View.OnClickListener {
        private final ListRow item;

        public ItemClickListener(ListRow listRow) {
            this.item = listRow;
        }

        @Override
        public final void onClick(View view) {
            // Every type except TYPE_SYSTEM_MESSAGES posts an ItemSelectedEvent carrying the row;
            // system messages post a SystemMessageEvent instead.
            switch (this.item.getViewType()) {
                case TYPE_TOP:
                case TYPE_MOST_RATED:
                case TYPE_HIGH_RATED:
                case TYPE_MOST_DOWNLOADED:
                case TYPE_SUGGEST:
                case TYPE_NEW:
                case TYPE_SUBCATEGORY:
                case TYPE_DOWNLOADS:
                case TYPE_WAIT_INSTALL:
                case TYPE_DOWNLOAD_FAILED:
                    EventBus.getInstance().post(new ItemSelectedEvent(this.item));
                    return;
                case TYPE_SYSTEM_MESSAGES:
                    EventBus.getInstance().post(new SystemMessageEvent(this.item));
                    return;
                default:
                    return;
            }
        }
    }

    public enum ItemType {
        TYPE_TOP,
        TYPE_NEW,
        TYPE_MOST_DOWNLOADED,
        TYPE_MOST_RATED,
        TYPE_HIGH_RATED,
        TYPE_SUBCATEGORY,
        TYPE_SUGGEST,
        TYPE_DOWNLOADS,
        TYPE_DOWNLOAD_FAILED,
        TYPE_WAIT_INSTALL,
        TYPE_SYSTEM_MESSAGES;
    }

    public BaseItemAdapter(List<ListItemBase> list) {
        this.items = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds as long as holders are created only through createItemHolder, which
        // returns BaseViewHolder.
        bindViewHolder((BaseViewHolder) viewHolder, i);
    }

    public void bindViewHolder(BaseViewHolder baseViewHolder, int i) {
        baseViewHolder.bind(this.items.get(i));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    // Subclasses supply the view types and holders.
    @Override
    public int getItemViewType(int i) {
        throw new IllegalStateException("22587");
    }

    public BaseViewHolder createItemHolder(ViewGroup viewGroup, int i) {
        throw new IllegalStateException("22586");
    }
}
