/*
 * Binds a Section into a category row. bind sets only the title and a glyph icon. The icon is a
 * TextView whose typeface FontLoader picks from cardStyle, whose text is the HTML-parsed subtitle,
 * and whose color is the primary color. The header, arrow, subcategory RecyclerView, its container
 * and the no-items text are looked up in bindViews and left public. bind does not touch them, so
 * anything that expands the row or fills subcategories works on these fields directly.
 */
package com.callelio.nativstore.appitem;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callelio.nativstore.R;
import com.callelio.nativstore.fonts.FontLoader;
import com.callelio.nativstore.fragments2.CategoriesFragment;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.item.Section;
import com.callelio.nativstore.viewholders.BaseViewHolder;

public final class CategoryViewHolder extends BaseViewHolder {
    public RelativeLayout container, header;
    public TextView title;
    public TextView icon;
    public ImageView arrow;
    /**
     * Container and list for the section's subcategories; bind does not fill or show them.
     */
    public RelativeLayout subcategoriesContainer;
    public RecyclerView subcategories;
    public TextView noItems;
    private CategoriesFragment listener;

    public CategoryViewHolder(View itemView, int viewType, CategoriesFragment listener) {
        super(itemView, viewType);
        this.listener = listener;
    }

    @Override
    public final void bindViews(View itemView) {
        this.container = itemView.findViewById(R.id.category_container);
        this.header = itemView.findViewById(R.id.category_header);
        this.title = itemView.findViewById(R.id.category_title);
        this.icon = itemView.findViewById(R.id.category_icon);
        this.arrow = itemView.findViewById(R.id.arrow);
        this.subcategoriesContainer = itemView.findViewById(R.id.subcategories_container);
        this.subcategories = itemView.findViewById(R.id.subcategories);
        this.noItems = itemView.findViewById(R.id.no_items);
    }

    @Override
    public final void bind(ListItemBase baseItem) {
        Section section = (Section) baseItem;
        Context context = this.title.getContext();
        this.title.setText(section.title);
        // The typeface is picked by cardStyle, so the glyph drawn for subtitle depends on that
        // style's font.
        Typeface typeface = FontLoader.loadTypeface(context.getApplicationContext(), FontLoader.fontPath(section.cardStyle));
        this.icon.setTypeface(typeface);
        // Character references in subtitle become the single characters they name in the loaded
        // font.
        this.icon.setText(Html.fromHtml(section.subtitle));
        this.icon.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }
}
