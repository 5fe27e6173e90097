/*
 * Binds a CategoryItem as a section header. Every item shows its title. Only a selected item also
 * shows the load-more label and makes the header container tappable through
 * BaseItemAdapter.ItemClickListener.
 */
package com.callelio.nativstore.appitem;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callelio.nativstore.R;
import com.callelio.nativstore.adapters.BaseItemAdapter;
import com.callelio.nativstore.item.CategoryItem;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.viewholders.BaseViewHolder;

public final class HeaderViewHolder extends BaseViewHolder {

    /**
     * The outer layout is public, unlike the other views, so code outside the holder can reach it.
     */
    public RelativeLayout headerLayout;
    private RelativeLayout headerContainer;
    private TextView title;
    private TextView loadMore;

    public HeaderViewHolder(View itemView, int viewType) {
        super(itemView, viewType);
    }

    @Override
    public final void bindViews(View itemView) {
        this.headerLayout = itemView.findViewById(R.id.header_layout);
        this.headerContainer = itemView.findViewById(R.id.header_container);
        this.title = itemView.findViewById(R.id.title);
        this.loadMore = itemView.findViewById(R.id.load_more);
    }

    @Override
    public final void bind(ListItemBase baseItem) {
        CategoryItem categoryItem = (CategoryItem) baseItem;
        this.title.setText(categoryItem.title);
        // Only selected items get a header click listener and a visible load-more label; for other
        // items load-more is hidden and the container's listener is removed.
        if (categoryItem.selected) {
            // A new listener wrapping this item is set on each selected bind, so recycled headers
            // click through to the current item.
            this.headerContainer.setOnClickListener(new BaseItemAdapter.ItemClickListener(categoryItem));
            this.loadMore.setVisibility(View.VISIBLE);
            return;
        }
        // Cleared explicitly because holders are recycled: otherwise a header that once showed a
        // selected item would stay clickable.
        this.headerContainer.setOnClickListener(null);
        this.loadMore.setVisibility(View.GONE);
    }
}
