/*
 * Shows the top-level developer options menu and routes each entry. Five keys open another
 * preference page inside DeveloperOptionsActivity, titled with the clicked entry's own title, and
 * one starts the AdvancedDevops activity. newInstance must be used so the fragment holds the
 * activity reference before onCreatePreferences registers the fragment itself as the click
 * listener for all six entries.
 */
package com.callelio.nativstore.devoptions.prefs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;

import com.callelio.nativstore.R;
import com.callelio.nativstore.activities.AdvancedDevops;
import com.callelio.nativstore.activities.DeveloperOptionsActivity;

public final class DeveloperOptionsFragment extends DeveloperBaseFragment implements Preference.OnPreferenceClickListener {
    /**
     * Sets the arguments and the owning activity together, because every click handler below calls
     * into developerActivity.
     */
    public static DeveloperOptionsFragment newInstance(Bundle arguments, DeveloperOptionsActivity activity) {
        DeveloperOptionsFragment fragment = new DeveloperOptionsFragment();
        fragment.setArguments(arguments);
        fragment.setDeveloperActivity(activity);
        return fragment;
    }

    @Override
    public final String getTitle() {
        return "אפשרויות למפתחים";
    }

    @Override
    public final void refreshEntries() {
        // nothing to do here
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        this.setPreferencesFromResource(R.xml.pref_developer_options, rootKey);

        // Each key must exist in pref_developer_options, since the findPreference result is used
        // without a null check. All six listeners are this fragment, so onPreferenceClick tells
        // them apart by key.
        Preference pref = this.findPreference("pref_core");
        pref.setOnPreferenceClickListener(this);

        pref =       this.findPreference("pref_display");
        pref.setOnPreferenceClickListener(this);

        pref =        this.findPreference("pref_updates");
        pref.setOnPreferenceClickListener(this);

        pref =        this.findPreference("pref_network");
        pref.setOnPreferenceClickListener(this);

        pref =      this.findPreference("pref_ota");
        pref.setOnPreferenceClickListener(this);

        pref =       this.findPreference("pref_advanced");
        pref.setOnPreferenceClickListener(this);
    }

    @Override
    public final boolean onPreferenceClick(Preference pref) {
        // Returning true marks the click as handled; a key not listed falls through to default and
        // returns false.
        switch (pref.getKey()) {
            case "pref_core":
                developerActivity.showPreferenceFragment(R.xml.pref_do_core, pref.getTitle().toString());

                return true;
            case "pref_display":
                developerActivity.showPreferenceFragment(R.xml.pref_do_display, pref.getTitle().toString());

                return true;
            case "pref_updates":
                developerActivity.showPreferenceFragment(R.xml.pref_do_updates, pref.getTitle().toString());

                return true;
            case "pref_network":
                developerActivity.showPreferenceFragment(R.xml.pref_do_network, pref.getTitle().toString());

                return true;
            case "pref_ota":
                developerActivity.showPreferenceFragment(R.xml.pref_do_ota, pref.getTitle().toString());

                return true;
            case "pref_advanced":
                // Uses the activity's application context. FLAG_ACTIVITY_NEW_TASK is combined with
                // CLEAR_TOP, which finishes the activities above an AdvancedDevops instance
                // already running in the task and brings that instance to the front.
                Intent intent = new Intent(developerActivity.getApplicationContext(), AdvancedDevops.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);

                return true;
            default:
                return false;
        }
    }
}
