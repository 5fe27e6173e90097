/*
 * Abstract RecyclerView scroll listener that adds only a log tag.
 */
package com.callelio.nativstore.scroll;

import android.support.v7.widget.RecyclerView;

public abstract class ScrollListenerBase extends RecyclerView.OnScrollListener {
    private static String TAG = "ScrollListenerBase";
}
