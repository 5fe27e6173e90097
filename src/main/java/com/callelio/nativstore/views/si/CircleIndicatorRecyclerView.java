package com.callelio.nativstore.views.si;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The page indicator under the screenshots list. The details page only hides it.
 */
public class CircleIndicatorRecyclerView extends View {
    public CircleIndicatorRecyclerView(Context context) {
        super(context);
    }

    public CircleIndicatorRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
