/*
 * Inflates the display developer screen into the developer preferences file and looks up its three
 * switches. The switches get no listeners here, so they store their values through the default
 * preference handling. refreshEntries is empty because this screen has no list whose entries are
 * built in code.
 */
package com.callelio.nativstore.devoptions.prefs;

import android.os.Bundle;

import com.callelio.nativstore.R;
import com.callelio.nativstore.activities.DeveloperOptionsActivity;
import com.callelio.nativstore.preference.NativSwitchPreference;

public class DisplayFragment extends DeveloperBaseFragment {
    private static final String TAG = "DisplayFragment";
    private NativSwitchPreference categoriesPreference;
    private NativSwitchPreference newAppsPreference;
    private NativSwitchPreference topAppsPreference;

    public static DisplayFragment newInstance(Bundle bundle, DeveloperOptionsActivity preferenceActivity) {
        DisplayFragment fragment = new DisplayFragment();
        fragment.setArguments(bundle);
        fragment.setDeveloperActivity(preferenceActivity);
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String str) {
        super.onCreatePreferences(bundle, str);
        setPreferencesFromResource(R.xml.pref_do_display, str);
        topAppsPreference = (NativSwitchPreference) findPreference("topapps_disabled");
        categoriesPreference = (NativSwitchPreference) findPreference("categories_disabled");
        newAppsPreference = (NativSwitchPreference) findPreference("newapps_disabled");
    }

    @Override
    public String getTitle() {
        return "תצוגה";
    }

    @Override
    public void refreshEntries() {
    }
}
