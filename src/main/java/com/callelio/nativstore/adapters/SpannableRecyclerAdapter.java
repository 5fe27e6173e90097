/*
 * Reports how many spans the item at a given position takes.
 */
package com.callelio.nativstore.adapters;

public interface SpannableRecyclerAdapter {
    int getSpanSize(int i);
}
