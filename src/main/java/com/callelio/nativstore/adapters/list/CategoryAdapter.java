/*
 * Expandable category list where each Section row can open to show its subcategories in a nested
 * CategoryAdapter, with at most one row open at a time. A header click calls setExpanded, which
 * updates expandedPosition, animates the arrow and asks RecyclerView to rebind the old and new
 * rows. bindViewHolder then shows or hides the subcategory area from that field. When scrollView
 * is set, opening a row also scrolls up so the row's top comes into view.
 */
package com.callelio.nativstore.adapters.list;

import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.callelio.nativstore.R;
import com.callelio.nativstore.adapters.BaseItemAdapter;
import com.callelio.nativstore.adapters.SpannableRecyclerAdapter;
import com.callelio.nativstore.fragments2.CategoriesFragment;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.item.Section;
import com.callelio.nativstore.item.SubcategoryItem;
import com.callelio.nativstore.viewholders.BaseViewHolder;
import com.callelio.nativstore.appitem.CategoryItemViewHolder;
import com.callelio.nativstore.appitem.CategoryViewHolder;

import java.util.List;

public class CategoryAdapter extends BaseItemAdapter implements SpannableRecyclerAdapter {
    private static final String TAG = "CategoryAdapter";
    private static final boolean isKitKatOrLater;
    /**
     * Position of the open row, or -1 when none is open; within this class only setExpanded writes
     * it.
     */
    public int expandedPosition = -1;
    private Animation slideDownAnimation;
    private Animation slideUpAnimation;
    /**
     * Last position bound as open, kept so setExpanded can rebind it and let it close when another
     * row opens.
     */
    private int previousExpandedPosition = -1;
    private  CategoriesFragment screen;
    /**
     * May stay null, in which case opening a row skips the scroll-into-view step.
     */
    public  NestedScrollView scrollView;

    static {
        isKitKatOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public CategoryAdapter(List<ListItemBase> list, CategoriesFragment categoriesFragment) {
        super(list);
        this.screen = categoriesFragment;
        this.slideUpAnimation = AnimationUtils.loadAnimation(categoriesFragment.getContext(), R.anim.slide_up);
        this.slideDownAnimation = AnimationUtils.loadAnimation(categoriesFragment.getContext(), R.anim.slide_down);
        this.slideUpAnimation.setDuration(300);
        this.slideDownAnimation.setDuration(300);
    }

    private void onThumbClick(int i, boolean z, CategoryViewHolder categoryViewHolder, View view) {
        setExpanded(i, z, categoryViewHolder);
    }

    // Adds up the view's position relative to the given ancestor.
    private static void accumulateOffset(ViewGroup viewGroup, ViewParent viewParent, View view, Point point) {
        // Adds view's left and top within its parent, then climbs one parent at a time until the
        // parent is viewGroup, giving view's offset inside viewGroup; viewGroup must be an
        // ancestor of view, since each parent is cast to ViewGroup on the way up.
        ViewGroup viewGroup2 = (ViewGroup) viewParent;
        point.x += view.getLeft();
        point.y += view.getTop();
        if (!viewGroup2.equals(viewGroup)) {
            accumulateOffset(viewGroup, viewGroup2.getParent(), viewGroup2, point);
        }
    }

    private void scrollToItem(CategoryViewHolder categoryViewHolder) {
        Point point;
        int scrollY = this.scrollView.getScrollY();
        View view = categoryViewHolder.container;
        Point point2 = new Point();
        accumulateOffset(this.scrollView, view.getParent(), view, point2);
        // Leaves 12 pixels above the row when the offset allows it: an offset of 400 becomes 388,
        // while 8 stays 8.
        if (point2.y >= 12) {
            point2.y -= 12;
            point = point2;
        } else {
            point = point2;
        }
        // Scrolls only upward, when the row's top is above the visible area; with a target of 388,
        // scrollY 500 animates to 388 over 500 ms and scrollY 300 does nothing.
        if (scrollY > point.y) {
            ObjectAnimator ofInt = ObjectAnimator.ofInt(this.scrollView, "scrollY", new int[]{point.y});
            ofInt.setDuration(500);
            ofInt.start();
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemHolder(viewGroup, i);
    }

    public final void setExpanded(int i, boolean z, CategoryViewHolder categoryViewHolder) {
        // Clicking an open row closes it (-1, arrow back by 180 degrees); clicking a closed one
        // makes it the only open row.
        this.expandedPosition = z ? -1 : i;
        if (z) {
            ViewPropertyAnimator rotationBy = categoryViewHolder.arrow.animate();
            rotationBy.rotationBy(-180.0f).setDuration(300).start();
        } else {
            ViewPropertyAnimator rotationBy2 = categoryViewHolder.arrow.animate();
            rotationBy2.rotationBy(180.0f).setDuration(300).start();
        }
        // Rebinding the previous open row lets bindViewHolder close it: with row 2 open, tapping
        // row 5 sets 5 and rebinds rows 2 and 5, and row 2 no longer matches.
        if (this.previousExpandedPosition >= 0) {
            notifyItemChanged(this.previousExpandedPosition);
        }
        notifyItemChanged(i);
    }

    @Override
    public final void bindViewHolder(BaseViewHolder baseViewHolder, int i) {
        super.bindViewHolder(baseViewHolder, i);
        if (baseViewHolder instanceof CategoryViewHolder) {
            final CategoryViewHolder categoryViewHolder = (CategoryViewHolder) baseViewHolder;
            boolean z = i == this.expandedPosition;
            if (z) {
                this.previousExpandedPosition = i;
                // The open position must hold a Section, or this cast fails.
                Section section = (Section) this.items.get(i);
                // An empty section shows the no-items view instead of an empty nested list.
                if (section.items.isEmpty()) {
                    categoryViewHolder.subcategories.setVisibility(View.GONE);
                    categoryViewHolder.noItems.setVisibility(View.VISIBLE);
                } else {
                    categoryViewHolder.noItems.setVisibility(View.GONE);
                    // The nested adapter and vertical layout manager are set once
                    // per holder and section, again when a recycled holder shows another section.
                    if (categoryViewHolder.subcategories.getAdapter() == null
                            || ((CategoryAdapter) categoryViewHolder.subcategories.getAdapter()).items != section.items) {
                        categoryViewHolder.subcategories.setAdapter(new CategoryAdapter(section.items,screen));
                        categoryViewHolder.subcategories.setLayoutManager(new LinearLayoutManager(categoryViewHolder.container.getContext(), LinearLayoutManager.VERTICAL, false));
                    }
                    categoryViewHolder.subcategories.setVisibility(View.VISIBLE);
                }
                // Rotation is set absolutely here, so after a rebind the arrow rests at 180 or 0
                // whatever the click animation did.
                categoryViewHolder.arrow.setRotation(180.0f);
                categoryViewHolder.subcategoriesContainer.setVisibility(View.VISIBLE);
                categoryViewHolder.subcategoriesContainer.startAnimation(this.slideDownAnimation);
                if (this.scrollView != null) {
                    NestedScrollView nestedScrollView = this.scrollView;
                    // Posted so the scroll runs after the current binding pass rather than during
                    // it.
                    Runnable runnable = () -> scrollToItem(categoryViewHolder);
                    nestedScrollView.post(runnable);
                }
            } else {
                categoryViewHolder.arrow.setRotation(0.0f);
                categoryViewHolder.subcategories.setVisibility(View.GONE);
                categoryViewHolder.noItems.setVisibility(View.GONE);
                categoryViewHolder.subcategoriesContainer.setVisibility(View.GONE);
                categoryViewHolder.subcategoriesContainer.startAnimation(this.slideUpAnimation);
            }
            // The listener keeps i and the state z from this bind; setExpanded rebinds the row,
            // which installs a fresh listener with the new state.
            View.OnClickListener headerClickListener = view -> onThumbClick(i, z, categoryViewHolder, view);
            categoryViewHolder.header.setOnClickListener(headerClickListener);
        }
    }

    @Override
    public final int getItemViewType(int i) {
        ListItemBase listItemBase = this.items.get(i);
        if (listItemBase instanceof Section) {
            return R.layout.row_category_item;
        }
        if (listItemBase instanceof SubcategoryItem) {
            return R.layout.row_subcategory_item;
        }
        throw new IllegalStateException("unknown viewtype");
    }

    @Override
    public final BaseViewHolder createItemHolder(ViewGroup viewGroup, int i) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(i, viewGroup, false);
        if (i == R.layout.row_category_item) {
            return new CategoryViewHolder(inflate, i, screen);
        }
        if (i == R.layout.row_subcategory_item) {
            return new CategoryItemViewHolder(inflate, i, screen);
        }
        throw new IllegalStateException("unknown viewholder");
    }

    @Override
    public int getSpanSize(int i) {
        // Same span rule as the other list adapters: 1 outside the list, otherwise the item's
        // getSpanIndex.
        return (i >= this.items.size() || i < 0) ? 1 : this.items.get(i).getSpanIndex();
    }
}
