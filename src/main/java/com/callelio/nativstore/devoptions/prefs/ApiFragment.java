/*
 * Builds the API developer screen from two switches, two list preferences and two text fields, all
 * kept in the developer preferences file. The second switch can only be used while the first is
 * on. It starts disabled when the first is off, and the listener bound to the first switch toggles
 * its enabled state on each change. refreshEntries then fills the stage and error-code lists from
 * ordered label-to-code maps, with code 0 first.
 */
package com.callelio.nativstore.devoptions.prefs;

import android.os.Bundle;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;

import com.callelio.nativstore.R;
import com.callelio.nativstore.activities.DeveloperOptionsActivity;
import com.callelio.nativstore.preference.NativSwitchPreference;

import java.util.LinkedHashMap;

public class ApiFragment extends DeveloperBaseFragment {
    private static final String TAG = "ApiFragment";
    private EditTextPreference customLoginPreference;
    private EditTextPreference customPasswordPreference;
    private ListPreference errorCodePreference;
    private NativSwitchPreference apiDisabledPreference;
    private NativSwitchPreference fullApiDisabledPreference;
    private ListPreference stageErrorPreference;

    public static ApiFragment newInstance(Bundle bundle, DeveloperOptionsActivity preferenceActivity) {
        ApiFragment fragment = new ApiFragment();
        fragment.setArguments(bundle);
        fragment.setDeveloperActivity(preferenceActivity);
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String str) {
        super.onCreatePreferences(bundle, str);
        setPreferencesFromResource(R.xml.pref_do_api, str);
        apiDisabledPreference = (NativSwitchPreference) findPreference("api_disabled");
        fullApiDisabledPreference = (NativSwitchPreference) findPreference("full_api_disabled");
        stageErrorPreference = (ListPreference) findPreference("pref_stage_error");
        errorCodePreference = (ListPreference) findPreference("pref_error_code");
        customLoginPreference = (EditTextPreference) findPreference("pref_custom_login");
        customPasswordPreference = (EditTextPreference) findPreference("pref_custom_pw");
        // Sets the starting enabled state from the stored value, because the listener bound below
        // only reacts to later changes.
        if (!apiDisabledPreference.isChecked()) {
            fullApiDisabledPreference.setEnabled(false);
        }
        bindSwitchListener(apiDisabledPreference, fullApiDisabledPreference);
        // Passing null gives this switch the same checked handling, with no dependent preference
        // to enable or disable.
        bindSwitchListener(fullApiDisabledPreference, null);
        refreshEntries();
    }

    @Override
    public String getTitle() {
        return "Api";
    }

    @Override
    public void refreshEntries() {
        // Entries keep this insertion order, and codes 0 to 5 are stored as strings such as "3".
        LinkedHashMap<String, Integer> linkedHashMap = new LinkedHashMap<>();
        linkedHashMap.put("ברירת מחדל", 0);
        linkedHashMap.put("AC2DM", 1);
        linkedHashMap.put("GSF Register", 2);
        linkedHashMap.put("Token", 3);
        linkedHashMap.put("DFE", 4);
        linkedHashMap.put("Toc", 5);
        setEntriesFromMap(linkedHashMap, stageErrorPreference);
        // These codes 0 to 8 are separate from the stage codes above, because each list is stored
        // under its own key.
        LinkedHashMap<String, Integer> linkedHashMap2 = new LinkedHashMap<>();
        linkedHashMap2.put("ברירת מחדל", 0);
        linkedHashMap2.put("אין חיבור לרשת", 1);
        linkedHashMap2.put("פרטי הכניסה אינם נכונים", 2);
        linkedHashMap2.put("שגיאת אבטחה", 3);
        linkedHashMap2.put("GooglePlay Error", 4);
        linkedHashMap2.put("I/O Error", 5);
        linkedHashMap2.put("שגיאת רשת", 6);
        linkedHashMap2.put("Server error", 7);
        linkedHashMap2.put("Missing values", 8);
        setEntriesFromMap(linkedHashMap2, errorCodePreference);
    }
}
