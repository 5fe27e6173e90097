/*
 * Shows the network-services developer menu, whose four entries each open another preference page
 * through DeveloperOptionsActivity, titled with the entry's own title. onCreatePreferences
 * registers the fragment as the listener for the four keys. onPreferenceClick then maps the
 * clicked key to a page resource, using 0 as the no-match marker.
 */
package com.callelio.nativstore.devoptions.prefs;

import android.os.Bundle;
import android.support.v7.preference.Preference;

import com.callelio.nativstore.R;
import com.callelio.nativstore.activities.DeveloperOptionsActivity;

public final class NetworkFragment extends DeveloperBaseFragment implements Preference.OnPreferenceClickListener {
    public static NetworkFragment newInstance(Bundle arguments, DeveloperOptionsActivity activity) {
        NetworkFragment fragment = new NetworkFragment();
        fragment.setArguments(arguments);
        fragment.setDeveloperActivity(activity);

        return fragment;
    }

    @Override
    public final String getTitle() {
        return "שירותי רשת";
    }

    @Override
    public final void refreshEntries() {
        // nothing to do here
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        this.setPreferencesFromResource(R.xml.pref_do_network, rootKey);

        // Each key must be present in pref_do_network, because the lookup result is used without a
        // null check.
        Preference pref = this.findPreference("pref_op");
        pref.setOnPreferenceClickListener(this);

        pref =        this.findPreference("pref_api");
        pref.setOnPreferenceClickListener(this);

        pref =   this.findPreference("pref_app_page");
        pref.setOnPreferenceClickListener(this);

        pref =    this.findPreference("pref_download");
        pref.setOnPreferenceClickListener(this);
    }

    @Override
    public final boolean onPreferenceClick(Preference pref) {
        // The value stays 0 only when the key matches no case, and the check below turns that into
        // an unhandled click.
        int page = 0;

        switch (pref.getKey()) {
            case "pref_op":
                page = R.xml.pref_do_op;
                break;
            case "pref_api":
                page = R.xml.pref_do_api;
                break;
            case "pref_app_page":
                page = R.xml.pref_do_ai;
                break;
            case "pref_download":
                page = R.xml.pref_do_download;
                break;
            default:
                break;
        }

        // For example, pref_api sets page to pref_do_api, so the activity shows that page and the
        // click counts as handled.
        if (page != 0) {
            developerActivity.showPreferenceFragment(page, pref.getTitle().toString());
            return true;
        }

        return false;
    }
}
