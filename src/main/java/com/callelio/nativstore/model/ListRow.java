/*
 * Contract for a row that reports its adapter view type, title, tags and position.
 */
package com.callelio.nativstore.model;

import com.callelio.nativstore.adapters.BaseItemAdapter;

import java.util.List;

public interface ListRow {
    BaseItemAdapter.ItemType getViewType();
    String getTitle();
    List<String> getTags();
    int getPosition();
}
