/*
 * Shows the OTA developer page by inflating pref_do_ota. It registers no listeners and
 * refreshEntries does nothing, so the page's content comes from the XML and the base fragment.
 */
package com.callelio.nativstore.devoptions.prefs;

import android.os.Bundle;

import com.callelio.nativstore.R;
import com.callelio.nativstore.activities.DeveloperOptionsActivity;

public final class OtaFragment extends DeveloperBaseFragment {
    public static OtaFragment newInstance(Bundle arguments, DeveloperOptionsActivity activity) {
        OtaFragment fragment = new OtaFragment();
        fragment.setArguments(arguments);
        fragment.setDeveloperActivity(activity);

        return fragment;
    }

    @Override
    public final String getTitle() {
        return "OTA";
    }

    @Override
    public final void refreshEntries() {
        // nothing to do here
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        // rootKey is passed through so the inflated tree can start at a nested screen if one is
        // requested.
        this.setPreferencesFromResource(R.xml.pref_do_ota, rootKey);
    }
}
