/*
 * Wraps another pager adapter and hands each pager call straight to it, returning its result
 * unchanged, so the wrapper and the delegate agree on count, saved state and which view belongs to
 * which page. Subclasses pass the adapter to wrap through the protected constructor. They may
 * override the non-final calls (item position, item creation and removal, primary item, title and
 * page width) to change those. Count, state saving, the update brackets, view matching and
 * observer registration stay fixed to the delegate.
 */
package com.callelio.nativstore.adapters.pager;

import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter that forwards every call to a wrapped adapter.
 */
public class DelegatingPagerAdapter extends PagerAdapter {

    /**
     * Set once by the constructor; every forwarded call goes here, so it must not be null.
     */
    public final PagerAdapter delegate;

    protected DelegatingPagerAdapter(PagerAdapter delegate) {
        this.delegate = delegate;
    }

    @Override
    public int getItemPosition(final Object object) {
        return delegate.getItemPosition(object);
    }

    @Override
    public final Parcelable saveState() {
        return delegate.saveState();
    }

    @Override
    public Object instantiateItem(final ViewGroup container,
                                  final int position) {
        return delegate.instantiateItem(container, position);
    }

    /**
     * Observers the pager registers end up on the delegate, so they hear the delegate's change
     * notifications.
     */
    @Override
    public final void registerDataSetObserver(final DataSetObserver observer) {
        delegate.registerDataSetObserver(observer);
    }

    @Override
    public final void restoreState(final Parcelable state,
                                   final ClassLoader loader) {
        delegate.restoreState(state, loader);
    }

    @Override
    public final void startUpdate(final ViewGroup container) {
        delegate.startUpdate(container);
    }

    @Override
    public void destroyItem(final ViewGroup container,
                            final int position, final Object comp) {
        delegate.destroyItem(container, position, comp);
    }

    @Override
    public final boolean isViewFromObject(final View arg0, final Object arg1) {
        return delegate.isViewFromObject(arg0, arg1);
    }

    @Override
    public final int getCount() {
        return delegate.getCount();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return delegate.getPageTitle(position);
    }

    @Override
    public final void unregisterDataSetObserver(final DataSetObserver observer) {
        delegate.unregisterDataSetObserver(observer);
    }

    @Override
    public final void finishUpdate(final ViewGroup container) {
        delegate.finishUpdate(container);
    }

    @Override
    public void setPrimaryItem(final ViewGroup container,
                               final int position, final Object object) {
        delegate.setPrimaryItem(container, position, object);
    }

    @Override
    public float getPageWidth(int position) {
        return delegate.getPageWidth(position);
    }
}
