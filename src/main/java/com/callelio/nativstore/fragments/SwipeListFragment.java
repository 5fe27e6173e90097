/*
 * List page with pull-to-refresh, a progress bar and an empty message around the shared recycler.
 * Once views and arguments are set it calls the subclass's loadData; a refresh resets page to 0
 * and loads again. Swipe starts disabled, so a refresh only fires after a subclass enables it.
 */
package com.callelio.nativstore.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callelio.nativstore.R;
import com.callelio.nativstore.adapters.BaseItemAdapter;
import com.callelio.nativstore.item.ListItemBase;

import java.util.ArrayList;
import java.util.List;

public abstract class SwipeListFragment extends LinearRecyclerFragment {
	private static final String TAG = SwipeListFragment.class.getSimpleName();
	protected List<ListItemBase> items = new ArrayList<>();

	protected SwipeRefreshLayout refreshLayout;

	protected ProgressBar progressBar;

	protected TextView emptyView;

	/**
	 * Zero-based here: resetPage sets it to 0 before loading.
	 */
	protected int page;

	protected int pageSize;


	protected Bundle arguments;


	public int selectedIndex, position, total;

	protected BaseItemAdapter adapter;

	protected abstract void loadData();




	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes onCreateOptionsMenu get called for this page and its subclasses.
		setHasOptionsMenu(true);
	}

	private void resetPage() {
		// A refresh always restarts from the first page.
		page = 0;
		loadData();
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		this.refreshLayout = getView().findViewById(R.id.swipe_container);
		this.progressBar = getView().findViewById(R.id.progress_bar);
		this.emptyView = getView().findViewById(R.id.tv_empty_msg);

		// After recreation, the saved state replaces the fragment arguments as the source of arguments.
		if (savedInstanceState != null) {
			arguments = savedInstanceState;
		} else {
			arguments = getArguments();
		}

		refreshLayout.setOnRefreshListener(this::resetPage);

		refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent,
				R.color.colorPrimary, R.color.colorAccent);


		refreshLayout.setEnabled(false);


		// Called last, so loadData can read arguments and the found views.
		this.loadData();


	}

	@Override
	public void onDestroyView() {
		// Drops the adapter reference when onDestroyView() runs; items is kept.
		adapter = null;
		super.onDestroyView();

	}


}
