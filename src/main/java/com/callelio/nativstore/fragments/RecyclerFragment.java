/*
 * Base for pages built around one RecyclerView: it inflates the shared layout, finds the list once
 * the view exists, lets the subclass configure it before adding a zero-offset item decoration, and
 * drops the reference when the view is destroyed. setAdapter is the guarded way to attach data.
 * accumulateOffset helps subclasses find where a child sits inside a scrolling ancestor.
 */
package com.callelio.nativstore.fragments;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.callelio.nativstore.R;
import com.callelio.nativstore.util.ImageUtils;

public abstract class RecyclerFragment extends AppFragment {
	private static final String TAG = RecyclerFragment.class.getSimpleName();
	protected RecyclerView recyclerView;
	protected int spacing;
	private int dividerPadding;

	public abstract void configureRecyclerView(RecyclerView recyclerView);

	@Override
	public final View onCreateView(LayoutInflater inflater,
								   ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(
				R.layout.recycler_fragment, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 5 dp in pixels, truncated by the int cast; at density 2.0 it is 10.
		dividerPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
				getActivity().getResources().getDisplayMetrics());
	}

	/**
	 * Does nothing until the view has been found, or after onDestroyView() has cleared recyclerView.
	 */
	public final void setAdapter(RecyclerView.Adapter adapter) {
		if (recyclerView != null) {
			recyclerView.setAdapter(adapter);
		}
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		this.recyclerView = v.findViewById(R.id.recycler);
		this.spacing = ImageUtils.getColumnCount();

		// Runs before the decoration below is added, so the subclass sets the layout manager
		// first.
		configureRecyclerView(recyclerView);

		// No extra spacing around the items
		recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				outRect.set(0, 0, 0, 0);
			}
		});
	}

	@Override
	public void onDestroyView() {
		// Cleared before super.onDestroyView(), so a later setAdapter call does nothing.
		recyclerView = null;
		super.onDestroyView();
	}

	// Sums the child's position within each parent until the root view is reached.
	protected static void accumulateOffset(ViewGroup root, ViewParent parent, View child, Point offset) {
		// root must be an ancestor and parent the child's parent; a child at top 20 inside a view
		// at top 100 under root adds 120 to offset.y.
		while (true) {
			offset.x += child.getLeft();
			offset.y += child.getTop();
			if (parent.equals(root)) {
				break;
			}
			child = (View) parent;
			parent = parent.getParent();
		}
	}
}
