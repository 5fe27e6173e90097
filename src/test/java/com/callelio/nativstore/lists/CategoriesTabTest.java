package com.callelio.nativstore.lists;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.adapters.list.CategoryAdapter;
import com.callelio.nativstore.fragments2.AppListFragment;
import com.callelio.nativstore.fragments2.CategoriesFragment;
import com.callelio.nativstore.fragments2.NewAppsFragment;
import com.callelio.nativstore.services.StoreService;
import com.callelio.nativstore.viewholders.BaseViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.Arrays;

import stubs.store.StoreServer;

/**
 * The Categories tab lists the stand-in's top-level categories; a tapped category opens its
 * subcategories (also in a recycled row), and a tapped subcategory opens the list of its apps. On
 * a first start, the tab fills once the start's sync ends, and the New tab that the sync brings
 * shows its apps.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTabTest {

    @Test
    public void categoryOpensItsApps() throws Exception {
        StoreServer server = ListScreens.standIn();
        try {
            MainActivity activity = ListScreens.start();
            CategoriesFragment categories = ListScreens.find(activity, CategoriesFragment.class);
            ListScreens.waitFor(() -> ListScreens.count(categories) == 2);
            RecyclerView list = ListScreens.list(categories);
            assertEquals("Games", ((TextView) list.findViewHolderForAdapterPosition(0)
                    .itemView.findViewById(R.id.category_title)).getText().toString());

            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.category_header).performClick();
            ListScreens.waitFor(() -> {
                RecyclerView sub = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.subcategories);
                return sub.getAdapter() != null && sub.findViewHolderForAdapterPosition(0) != null;
            });
            RecyclerView sub = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.subcategories);
            assertEquals("Board", ((TextView) sub.findViewHolderForAdapterPosition(0)
                    .itemView.findViewById(R.id.category_title)).getText().toString());
            sub.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.category_container).performClick();

            ListScreens.waitFor(() -> ListScreens.count(ListScreens.find(activity, AppListFragment.class)) == 2);
            assertEquals(Arrays.asList("Checkers", "Chess Master"),
                    ListScreens.rows(ListScreens.list(ListScreens.find(activity, AppListFragment.class))));

            // A row holder that showed Games open, recycled for Tools open, lists Tools' subcategories.
            CategoryAdapter adapter = (CategoryAdapter) list.getAdapter();
            BaseViewHolder row = (BaseViewHolder) adapter.createViewHolder(list, R.layout.row_category_item);
            adapter.expandedPosition = 0;
            adapter.bindViewHolder(row, 0);
            adapter.expandedPosition = 1;
            adapter.bindViewHolder(row, 1);
            RecyclerView.Adapter nested = ((RecyclerView) row.itemView.findViewById(R.id.subcategories)).getAdapter();
            RecyclerView.ViewHolder first = nested.createViewHolder(list, nested.getItemViewType(0));
            nested.bindViewHolder(first, 0);
            assertEquals("Clocks", ((TextView) first.itemView.findViewById(R.id.category_title)).getText().toString());
        } finally {
            ListScreens.stop(server);
        }
    }

    @Test
    public void firstStartFillsOnceTheSyncEnds() throws Exception {
        StoreServer server = ListScreens.server(new File("stubs/data/catalog.json"));
        try {
            // As on a device, the activity makes its pages before the service it binds is created
            // and starts its sync; the database is empty until then.
            ServiceController<StoreService> service = Robolectric.buildService(StoreService.class);
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, StoreService.class), service.get().onBind(null));
            MainActivity activity = ListScreens.start();
            CategoriesFragment categories = ListScreens.find(activity, CategoriesFragment.class);
            View empty = categories.getView().findViewById(R.id.tv_empty_msg);
            ListScreens.waitFor(() -> empty.getVisibility() == View.VISIBLE);

            service.create();
            ListScreens.waitFor(() -> ListScreens.count(categories) == 2);
            assertEquals(View.GONE, categories.getView().findViewById(R.id.tv_empty_msg).getVisibility());

            // The sync brought the "new" list, so the New tab comes, with its apps.
            ViewPager pager = activity.findViewById(R.id.pager);
            ListScreens.waitFor(() -> pager.getAdapter().getCount() == 4);
            assertEquals("New", pager.getAdapter().getPageTitle(2).toString());
            pager.setCurrentItem(2);
            ListScreens.waitFor(() -> ListScreens.count(ListScreens.find(activity, NewAppsFragment.class)) == 2);
        } finally {
            ListScreens.stop(server);
        }
    }
}
