package com.callelio.nativstore.lists;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.fragments2.AppListFragment;
import com.callelio.nativstore.fragments2.CategoriesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.store.StoreServer;

/**
 * The Categories tab lists the stand-in's top-level categories; a tapped category opens its
 * subcategories, and a tapped subcategory opens the list of its apps.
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
        } finally {
            ListScreens.stop(server);
        }
    }
}
