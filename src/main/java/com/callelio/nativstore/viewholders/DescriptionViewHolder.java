/*
 * Binds a HeaderItem's title into an expandable text block. The inner text view is always
 * centered, and it takes the item's size and color only when those are set. The inner text and
 * toggle views are looked up inside the controller. The title goes through the controller's
 * setText, not straight into the inner view.
 */
package com.callelio.nativstore.viewholders;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callelio.nativstore.R;
import com.callelio.nativstore.item.HeaderItem;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.views.expandable_layout.ExpandableTextViewLL;

public final class DescriptionViewHolder extends BaseViewHolder {

    private RelativeLayout container;
    private ExpandableTextViewLL descriptionController;
    private TextView expandableText;
    private TextView expandCollapse;

    public DescriptionViewHolder(View itemView, int viewType) {
        super(itemView, viewType);
    }

    @Override
    protected void bindViews(View itemView) {
        container = itemView.findViewById(R.id.container);
        descriptionController = itemView.findViewById(R.id.description_controller);
        // Searched within the controller, not the whole item view, so ids elsewhere in the row
        // cannot be picked up.
        expandableText = descriptionController.findViewById(R.id.expandable_text);
        expandCollapse = descriptionController.findViewById(R.id.expand_collapse);
    }

    @Override
    public void bind(ListItemBase item) {
        final HeaderItem headerItem = (HeaderItem) item;
        Context context = container.getContext();
        // textSize is in sp; zero or negative keeps the current size.
        if (headerItem.textSize > 0) {
            expandableText.setTextSize(TypedValue.COMPLEX_UNIT_SP, headerItem.textSize);
        }
        // textColorRes is a color resource id; zero leaves the text color unchanged.
        if (headerItem.textColorRes != 0) {
            // The single-argument getColor resolves the color without a theme.
            expandableText.setTextColor(context.getResources().getColor(headerItem.textColorRes));
        }
        // Centered on every bind, so recycled rows never keep another gravity.
        expandableText.setGravity(Gravity.CENTER);
        // Set through the controller rather than on expandableText directly.
        descriptionController.setText(headerItem.title);
    }
}
