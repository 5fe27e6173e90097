package com.callelio.nativstore.preference;

import android.content.Context;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.util.AttributeSet;

/**
 * The switch preference of the settings and developer-options screens. It keeps the behaviour of
 * the support-library switch; the XML files name it by this class.
 */
public class NativSwitchPreference extends SwitchPreferenceCompat {

    public NativSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
