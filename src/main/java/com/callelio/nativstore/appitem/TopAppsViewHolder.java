/*
 * Binds a TopAppsItem into a row made of a title, a clickable header and a list of the item's
 * apps, shown either in a horizontal pager or in a grid RecyclerView. bindViews must run before
 * bind, because bind only uses the views it looks up. bind picks the layout from the static
 * useGridLayout flag and hides the other view. It then wires the header for enabled items,
 * including a long press that posts a LongPressEvent when SettingsManager reports umode on. In the
 * grid, each cell asks the adapter for its span size during layout.
 */
package com.callelio.nativstore.appitem;

import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callelio.nativstore.Main;
import com.callelio.nativstore.R;
import com.callelio.nativstore.adapters.BaseItemAdapter;
import com.callelio.nativstore.adapters.SpannableRecyclerAdapter;
import com.callelio.nativstore.adapters.list.TopAppAdapter;
import com.callelio.nativstore.adapters.pager.TopAppsPagerAdapter;
import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.bus.EventBus;
import com.callelio.nativstore.bus.events.LongPressEvent;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.item.TopAppsItem;
import com.callelio.nativstore.viewholders.BaseViewHolder;
import com.callelio.nativstore.views.pager.RTLViewPager;

public class TopAppsViewHolder extends BaseViewHolder implements View.OnClickListener {

    private static final String TAG = "TopAppsViewHolder";
    /**
     * Static, so one setting applies to every instance: true shows the grid RecyclerView, false
     * shows the pager.
     */
    private static boolean useGridLayout = true;

    private RelativeLayout headerContainer;

    private TextView titleView;
    private TextView loadMoreView;
    private RecyclerView recyclerView;
    private RTLViewPager topAppsPager;

    private int position;
    /**
     * Feeds only the derived counts set in the constructor; the grid built in bind uses its own
     * count of 4 spans.
     */
    private int spanCount = 3;

    private int offset;
    private int spanRatio;
    private int totalCount;
    private int doubleSpanCount;



    public TopAppsViewHolder(View v, int position) {
        super(v, position);
        // With spanCount 3, doubleSpanCount becomes 6 and spanRatio becomes 6 / 3 = 2.
        doubleSpanCount = 2 * spanCount;
        spanRatio = doubleSpanCount / spanCount;
        offset = 0;
        totalCount = 0;
        // The position argument goes to the superclass only; this class's own position field
        // starts at 0 either way.
        this.position = 0;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void bindViews(View view) {
        this.headerContainer = (RelativeLayout) view.findViewById(R.id.header_container);
        this.titleView = (TextView) view.findViewById(R.id.title);
        this.loadMoreView = (TextView) view.findViewById(R.id.load_more);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        this.topAppsPager = (RTLViewPager) view.findViewById(R.id.pager_topapps);
    }

    @Override
    public void bind(ListItemBase item) {
        // The item must be a TopAppsItem; any other ListItemBase fails this cast with a
        // ClassCastException.
        TopAppsItem topApps = (TopAppsItem) item;


        this.titleView.setText(topApps.title);

        // Overwrites any value left from an earlier bind when the holder is recycled.
        this.totalCount = topApps.limit;

        if(!useGridLayout) {
            TopAppsPagerAdapter adapter = new TopAppsPagerAdapter(
                    topAppsPager.getContext(), topApps.items);


            topAppsPager.setAdapter(adapter);
            // Pages sit 50 pixels apart, and up to 10 pages on each side of the current one stay
            // attached instead of being recreated while swiping.
            topAppsPager.setPageMargin(50);
            topAppsPager.setOffscreenPageLimit(10);
            topAppsPager.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else
        {
            topAppsPager.setVisibility(View.GONE);
            // A new 4-span layout manager is built on every bind, so no span state carries over
            // from an earlier item.
            GridLayoutManager layoutManager = new GridLayoutManager(recyclerView.getContext(),
                    4);


            // Span sizes come from the adapter, clamped to 1..span count
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Checked on each call because the adapter is read from the RecyclerView at
                    // layout time, not captured when the lookup is created; any adapter that is
                    // not a SpannableRecyclerAdapter makes layout throw.
                    if (!(recyclerView.getAdapter() instanceof SpannableRecyclerAdapter)) {
                        throw new IllegalStateException("RecyclerView adapter must implement SpannableRecyclerAdapter");
                    }
                    RecyclerView view = recyclerView;
                    if (!(view.getAdapter() instanceof SpannableRecyclerAdapter)
                            || !(view.getLayoutManager() instanceof GridLayoutManager)) {
                        throw new IllegalArgumentException("The recyclerView must have a GridLayoutManager and the adapter must be an instance of SpannableRecyclerAdapter.");
                    }
                    int spanSize = ((SpannableRecyclerAdapter) view.getAdapter()).getSpanSize(position);
                    // With the 4-span grid, a requested size of 6 gives 4, a size of 2 stays 2,
                    // and 0 or -1 gives 1.
                    if (spanSize >= ((GridLayoutManager) view.getLayoutManager()).getSpanCount()) {
                        return ((GridLayoutManager) view.getLayoutManager()).getSpanCount();
                    }
                    return spanSize <= 0 ? 1 : spanSize;
                }
            });

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(
                    new TopAppAdapter(
                            topApps.items
                    )
            );
            recyclerView.setVisibility(View.VISIBLE);
        }

        // Only enabled items get a clickable header and a visible load-more link. Disabled items
        // hide the link and drop the header listeners a recycled holder may still carry.
        if(topApps.enabled) {
            // The listener receives the whole TopAppsItem, so a tap anywhere in the header is
            // handled for this item.
            this.headerContainer.setOnClickListener(new BaseItemAdapter.ItemClickListener(topApps));

            // For each enabled item bound, a StoreDatabase and a SettingsManager are built over
            // the app database before the static umode flag is read; the new SettingsManager
            // object is not kept.
            SQLiteDatabase db = Main.getDatabase();
            StoreDatabase database = new StoreDatabase(db);
            new SettingsManager(database);

            if(SettingsManager.isUmodeEnabled()) {
                headerContainer.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        EventBus.getInstance().post(new LongPressEvent());
                        // Returning true consumes the long press, so the header's click listener
                        // does not also fire for it.
                        return true;
                    }
                });
            }

            this.loadMoreView.setVisibility(View.VISIBLE);
        }
        else
        {
            this.headerContainer.setOnClickListener(null);
            this.headerContainer.setOnLongClickListener(null);
            this.loadMoreView.setVisibility(View.GONE);
        }
    }




}
