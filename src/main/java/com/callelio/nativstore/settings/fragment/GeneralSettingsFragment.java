/*
 * Inflates the general settings screen from XML. It builds no list in code, so refreshEntries is
 * empty and the title is an empty string. Its click handler returns false, which marks a click as
 * not handled and leaves the default preference handling in place.
 */
package com.callelio.nativstore.settings.fragment;

import android.os.Bundle;
import android.support.v7.preference.Preference;

import com.callelio.nativstore.R;
import com.callelio.nativstore.activities.SettingsActivity;

public final class GeneralSettingsFragment extends SettingsBaseFragment implements Preference.OnPreferenceClickListener {

    public static GeneralSettingsFragment newInstance(Bundle bundle, SettingsActivity settingsActivity) {
        GeneralSettingsFragment generalSettingsFragment = new GeneralSettingsFragment();
        generalSettingsFragment.setArguments(bundle);
        generalSettingsFragment.setSettingsActivity(settingsActivity);
        return generalSettingsFragment;
    }

    @Override
    public final void onCreatePreferences(Bundle bundle, String str) {
        super.onCreatePreferences(bundle, str);
        setPreferencesFromResource(R.xml.pref_settings, str);
    }

    @Override
    public final String getTitle() {
        return "";
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        return false;
    }

    @Override
    public final void refreshEntries() {
    }
}
