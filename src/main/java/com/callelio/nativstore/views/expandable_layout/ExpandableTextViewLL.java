package com.callelio.nativstore.views.expandable_layout;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.callelio.nativstore.R;

/**
 * A LinearLayout holding a text (child id expandable_text) that shows at most a few lines until
 * its toggle (child id expand_collapse) is tapped. Collapsing scrolls the given scroll view back
 * to the text's top when that top is above the visible part.
 */
public class ExpandableTextViewLL extends LinearLayout implements View.OnClickListener {
    private static final int MAX_COLLAPSED_LINES = 6;

    private TextView textView;
    private TextView toggleView;
    private boolean collapsed = true;
    private NestedScrollView nestedScrollView;
    private ScrollView scrollView;

    public ExpandableTextViewLL(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public ExpandableTextViewLL(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        textView = findViewById(R.id.expandable_text);
        toggleView = findViewById(R.id.expand_collapse);
        toggleView.setOnClickListener(this);
    }

    public void setNestedScrollView(NestedScrollView nestedScrollView) {
        this.nestedScrollView = nestedScrollView;
    }

    public void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void setText(CharSequence text) {
        setText(text, TextView.BufferType.NORMAL);
    }

    public void setText(CharSequence text, TextView.BufferType type) {
        collapsed = true;
        textView.setText(text, type);
        textView.setMaxLines(Integer.MAX_VALUE);
        textView.post(this::updateToggle);
    }

    private void updateToggle() {
        int lines = textView.getLineCount();
        if (lines <= MAX_COLLAPSED_LINES) {
            toggleView.setText("");
            toggleView.setVisibility(View.INVISIBLE);
            return;
        }
        toggleView.setVisibility(View.VISIBLE);
        textView.setMaxLines(collapsed ? MAX_COLLAPSED_LINES : Integer.MAX_VALUE);
        toggleView.setText(collapsed ? "▼" : "▲");
    }

    @Override
    public void onClick(View view) {
        collapsed = !collapsed;
        updateToggle();
        if (collapsed) {
            int top = getTop();
            if (nestedScrollView != null && nestedScrollView.getScrollY() > top) {
                nestedScrollView.smoothScrollTo(0, top);
            } else if (scrollView != null && scrollView.getScrollY() > top) {
                scrollView.smoothScrollTo(0, top);
            }
        }
    }
}
