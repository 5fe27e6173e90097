/*
 * Abstract support Fragment base that AppFragment extends; it holds only a private tag.
 */
package com.callelio.nativstore.fragments;

import android.support.v4.app.Fragment;

public abstract class BaseSupportFragment extends Fragment {
	private static final String TAG = BaseSupportFragment.class.getSimpleName();
}
