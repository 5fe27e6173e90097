package com.callelio.nativstore.fragments;

import android.support.v4.app.f;

/**
 * Base of AppFragment and its subclasses; it adds nothing beyond TAG.
 */
public abstract class BaseSupportFragment extends f {
	private static final String TAG = "b";
}
