/*
 * Fixes the list of every subclass to a vertical LinearLayoutManager; configureRecyclerView is
 * final so subclasses cannot change it.
 */
package com.callelio.nativstore.fragments;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class LinearRecyclerFragment extends RecyclerFragment {

	@Override
	public final void configureRecyclerView(RecyclerView recyclerView) {
		recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
	}
}
