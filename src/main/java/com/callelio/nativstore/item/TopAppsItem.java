/*
 * Row for a top-apps section, exposed as a TYPE_TOP ListRow that is always at position 0. The
 * caller supplies its item list and limit. Its tags are read from the default shared preferences
 * on every getTags call, which is why it keeps a Context. View type 1 gives span count 2, and the
 * base getSpanIndex returns spanIndex.
 */
package com.callelio.nativstore.item;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.callelio.nativstore.adapters.BaseItemAdapter;
import com.callelio.nativstore.model.ListRow;

import java.util.Arrays;
import java.util.List;

public class TopAppsItem extends ListItemBase implements ListRow {
    public String title;
    public int sectionIndex;
    public boolean enabled;

    private static final String LOG_TAG = "TopAppsItem";
    private Context context;

    public List<ListItemBase> items;
    public int limit;

    public TopAppsItem(Context context, String title, int limit, List<ListItemBase> items, int sectionIndex) {
        super(1);
        this.context = context;
        // The caller's list is kept by reference, so later changes to that list show up here.
        this.items = items;
        this.title = title;
        this.limit = limit;
        this.sectionIndex = sectionIndex;

    }

    @Override
    public BaseItemAdapter.ItemType getViewType() {
        return BaseItemAdapter.ItemType.TYPE_TOP;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public List<String> getTags() {
        // Reads preferences on every call rather than caching, so a changed "top" value shows up
        // on the next call.
        final SharedPreferences appsPinPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String savedTags = appsPinPrefs.getString("top", "");
        // Splits the comma-separated value, so "a,b" gives [a, b]. Arrays.asList returns a
        // fixed-size list, so callers cannot add to it or remove from it.
        return Arrays.asList(savedTags.split(","));
    }

    @Override
    public int getPosition() {
        return 0;
    }
}
