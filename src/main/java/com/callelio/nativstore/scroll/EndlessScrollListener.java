/*
 * Scroll listener for a NestedScrollView that asks a subclass to load more items near the end of a
 * list. It checks the scroll position against the last child view, then reads item counts from the
 * LinearLayoutManager given at construction. Subclasses supply onLoadMore and isLoading.
 */
package com.callelio.nativstore.scroll;

import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;

public abstract class EndlessScrollListener implements NestedScrollView.OnScrollChangeListener {
    private static String TAG = ScrollListenerBase.class.getSimpleName();
    private LinearLayoutManager layoutManager;
    int visibleItemCount;
    int totalItemCount;
    int firstVisibleItem;
    int previousTotal = 0;
    int visibleThreshold = 6;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    // Requests more items once the content is scrolled down to its bottom edge.
    @Override
    public final void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Does nothing when the scroll view has no children.
        if (v.getChildAt(v.getChildCount() - 1) != null) {
            // Example: with the last child 2000 px tall and the view 800 px tall, only downward
            // scrolls with scrollY of 1200 or more pass.
            if (scrollY >= (v.getChildAt(v.getChildCount() - 1).getMeasuredHeight() - v.getMeasuredHeight()) && scrollY > oldScrollY) {
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                // While a load runs, the grown item count is recorded in previousTotal.
                if (isLoading() && totalItemCount > previousTotal)
                    previousTotal = totalItemCount;
                // Example: with 30 items, 10 visible and the first at position 15, 20 ≤ 15 + 6, so
                // onLoadMore runs. isLoading must turn true during a load, or each further
                // downward scroll at the bottom calls onLoadMore again.
                if (!isLoading() && totalItemCount - visibleItemCount
                        <= (firstVisibleItem + visibleThreshold))
                    onLoadMore();
            }
        }
    }

    public abstract void onLoadMore();

    public abstract boolean isLoading();
}
