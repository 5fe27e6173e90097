/*
 * Binds a SubcategoryItem into a category tile: a label, an icon drawn as text, and a click
 * handler. The icon view is a TextView. Its typeface comes from FontLoader using the item's
 * cardStyle, and its text is the HTML-parsed subtitle, so the glyph shown depends on both values.
 * Taps are handled by a BaseItemAdapter.ItemClickListener wrapping the bound item.
 */
package com.callelio.nativstore.appitem;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callelio.nativstore.R;
import com.callelio.nativstore.adapters.BaseItemAdapter;
import com.callelio.nativstore.fonts.FontLoader;
import com.callelio.nativstore.fragments2.CategoriesFragment;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.item.SubcategoryItem;
import com.callelio.nativstore.viewholders.BaseViewHolder;

public final class CategoryItemViewHolder extends BaseViewHolder {

    private RelativeLayout container;
    private TextView title;
    private TextView icon;
    private CategoriesFragment listener;

    public CategoryItemViewHolder(View itemView, int viewType, CategoriesFragment listener) {
        super(itemView, viewType);
        this.listener = listener;
    }

    @Override
    public final void bindViews(View itemView) {
        this.container = itemView.findViewById(R.id.category_container);
        this.title = itemView.findViewById(R.id.category_title);
        this.icon = itemView.findViewById(R.id.category_icon);
    }

    @Override
    public final void bind(ListItemBase baseItem) {
        SubcategoryItem subcategoryItem = (SubcategoryItem) baseItem;
        Context context = this.title.getContext();
        this.title.setText(subcategoryItem.label);
        // The font path is chosen per cardStyle, so items with different styles can render the
        // same subtitle as different glyphs.
        Typeface typeface = FontLoader.loadTypeface(context.getApplicationContext(), FontLoader.fontPath(subcategoryItem.cardStyle));
        this.icon.setTypeface(typeface);
        // Parsing as HTML turns character references in subtitle into the single characters they
        // name.
        this.icon.setText(Html.fromHtml(subcategoryItem.subtitle));
        // Icons use the secondary text color here, unlike the primary color in the section header
        // holder.
        this.icon.setTextColor(ContextCompat.getColor(context, R.color.color_text_secondary));
        // A new listener per bind keeps recycled tiles pointing at the item they currently show.
        this.container.setOnClickListener(new BaseItemAdapter.ItemClickListener(subcategoryItem));
    }
}
