/*
 * Mixed list adapter that shows rows for several item classes in one RecyclerView. getItemViewType
 * maps each item's class to a layout resource and uses that id as the view type. createItemHolder
 * inflates the same id and picks the matching holder, so the two methods must change together.
 * getSpanSize gives each item its own span through getSpanIndex.
 */
package com.callelio.nativstore.adapters.list;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callelio.nativstore.R;
import com.callelio.nativstore.adapters.BaseItemAdapter;
import com.callelio.nativstore.adapters.SpannableRecyclerAdapter;
import com.callelio.nativstore.item.AppItem;
import com.callelio.nativstore.item.CategoryItem;
import com.callelio.nativstore.item.HeaderItem;
import com.callelio.nativstore.item.LinkItem;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.item.LoadingItem;
import com.callelio.nativstore.item.TopAppsItem;
import com.callelio.nativstore.model.app.AppDetailsCompact;
import com.callelio.nativstore.model.app.AppDetailsLegacy;
import com.callelio.nativstore.model.update.UpdateSummary;
import com.callelio.nativstore.viewholders.BaseViewHolder;
import com.callelio.nativstore.viewholders.DescriptionViewHolder;
import com.callelio.nativstore.viewholders.ad.AdImageViewHolder;
import com.callelio.nativstore.viewholders.ad.AdWebViewHolder;
import com.callelio.nativstore.appitem.AppItemViewHolder;
import com.callelio.nativstore.appitem.AppViewHolder;
import com.callelio.nativstore.appitem.HeaderViewHolder;
import com.callelio.nativstore.appitem.LinkViewHolder;
import com.callelio.nativstore.appitem.LoadingViewHolder;
import com.callelio.nativstore.appitem.TopAppsViewHolder;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends BaseItemAdapter implements SpannableRecyclerAdapter {
    private static final String TAG = "AppListAdapter";

    public AppListAdapter(List<ListItemBase> list) {
        super(list);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemHolder(viewGroup, i);
    }

    public final List<String> getAppIds() {
        List<String> arrayList = new ArrayList<>();
        for (ListItemBase listItemBase : this.items) {
            // One entry per item, with an empty string for anything that is not an AppItem, so
            // indexes line up with adapter positions; items [header, app p, app q] give ["", p,
            // q].
            arrayList.add(listItemBase instanceof AppItem ? ((AppItem) listItemBase).packageName : "");
        }
        return arrayList;
    }

    @Override
    public int getItemViewType(int i) {
        // Checks run in this order and the first matching instanceof wins, which matters if one
        // item class extends another.
        ListItemBase listItemBase = this.items.get(i);
        if (listItemBase instanceof AppItem) {
            return R.layout.layout_row_app_item;
        }
        if (listItemBase instanceof HeaderItem) {
            return R.layout.layout_row_text;
        }
        if (listItemBase instanceof AppDetailsLegacy) {
            return R.layout.layout_row_html_ad;
        }
        if (listItemBase instanceof AppDetailsCompact) {
            return R.layout.layout_row_image_ad;
        }
        if (listItemBase instanceof CategoryItem) {
            return R.layout.layout_header;
        }
        if (listItemBase instanceof LinkItem) {
            return R.layout.layout_message;
        }
        if (listItemBase instanceof TopAppsItem) {
            return R.layout.layout_top_apps;
        }
        if (listItemBase instanceof LoadingItem) {
            return R.layout.top_app_item;
        }
        if (listItemBase instanceof UpdateSummary) {
            return R.layout.layout_app_loading;
        }
        // Any other class, or a null item, fails fast with the position and class name in the
        // message.
        throw new IllegalStateException("unknown item at position " + i + " " + (listItemBase != null ? listItemBase.getClass().getName() : "null"));
    }

    @Override
    public BaseViewHolder createItemHolder(ViewGroup viewGroup, int i) {
        BaseViewHolder baseViewHolder;
        // The view type is itself a layout id, so it is inflated before the branch below picks the
        // holder.
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(i, viewGroup, false);
        if (i == R.layout.layout_row_app_item) {
            baseViewHolder = new AppItemViewHolder(inflate, i);
        } else if (i == R.layout.layout_row_text) {
            baseViewHolder = new DescriptionViewHolder(inflate, i);
        } else if (i == R.layout.layout_row_html_ad) {
            baseViewHolder = new AdWebViewHolder(inflate, i);
        } else if (i == R.layout.layout_row_image_ad) {
            baseViewHolder = new AdImageViewHolder(inflate, i);
        } else if (i == R.layout.layout_header) {
            baseViewHolder = new HeaderViewHolder(inflate, i);
        } else if (i == R.layout.layout_message) {
            baseViewHolder = new LinkViewHolder(inflate, i);
        } else if (i == R.layout.layout_top_apps) {
            baseViewHolder = new TopAppsViewHolder(inflate, i);
        } else if (i == R.layout.top_app_item) {
            // Holder width is two sevenths of the parent's measured width with integer division: a
            // 720-pixel parent gives 720 / 7 = 102, times 2 = 204; an unmeasured parent gives 0.
            baseViewHolder = new AppViewHolder(inflate, i, (viewGroup.getMeasuredWidth() / 7) * 2);
        } else if (i == R.layout.layout_app_loading) {
            baseViewHolder = new LoadingViewHolder(inflate, i);
        } else {
            throw new IllegalStateException("unknown viewtype");
        }
        return baseViewHolder;
    }

    @Override
    public int getSpanSize(int i) {
        // Positions outside the list, such as -1 or items.size(), get a span of 1 instead of
        // throwing; others take the item's getSpanIndex value.
        return (i >= this.items.size() || i < 0) ? 1 : this.items.get(i).getSpanIndex();
    }
}
