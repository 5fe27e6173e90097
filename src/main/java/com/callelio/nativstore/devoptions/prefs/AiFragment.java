/*
 * Builds a developer screen with two list preferences, stored in the developer preferences file,
 * whose options are filled in code instead of from the XML. onCreatePreferences inflates the
 * screen, looks up both lists, then calls refreshEntries. refreshEntries builds an ordered
 * label-to-code map for each list and hands it to setEntriesFromMap.
 */
package com.callelio.nativstore.devoptions.prefs;

import android.os.Bundle;
import android.support.v7.preference.ListPreference;

import com.callelio.nativstore.R;
import com.callelio.nativstore.activities.DeveloperOptionsActivity;

import java.util.LinkedHashMap;

public final class AiFragment extends DeveloperBaseFragment {
    private ListPreference ainErrorPreference;
    private ListPreference aigErrorPreference;

    public static AiFragment newInstance(Bundle bundle, DeveloperOptionsActivity preferenceActivity) {
        AiFragment aiFragment = new AiFragment();
        aiFragment.setArguments(bundle);
        aiFragment.setDeveloperActivity(preferenceActivity);
        return aiFragment;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String str) {
        super.onCreatePreferences(bundle, str);
        setPreferencesFromResource(R.xml.pref_do_ai, str);
        ainErrorPreference = (ListPreference) findPreference("pref_ain_error");
        aigErrorPreference = (ListPreference) findPreference("pref_aig_error");
        // Runs after both lookups above, because refreshEntries writes entries into these fields
        // and would hit null without them.
        refreshEntries();
    }

    @Override
    public String getTitle() {
        return "דף יישום";
    }

    @Override
    public void refreshEntries() {
        // Labels appear in insertion order, with code 0 listed first, and each code is stored as
        // its decimal string, so 6 becomes "6". A repeated label would replace the earlier entry,
        // so every label here must be distinct.
        LinkedHashMap<String, Integer> linkedHashMap = new LinkedHashMap<>();
        linkedHashMap.put("ברירת מחדל", 0);
        linkedHashMap.put("מכשיר לא רשום", 1);
        linkedHashMap.put("תשובה ריקה מהשרת", 2);
        linkedHashMap.put("שגיאה בניתוח מידע מהשרת", 3);
        linkedHashMap.put("אין חיבור לרשת", 4);
        linkedHashMap.put("שגיאת רשת", 5);
        linkedHashMap.put("היישום לא נמצא", 6);
        setEntriesFromMap(linkedHashMap, ainErrorPreference);
        LinkedHashMap<String, Integer> linkedHashMap2 = new LinkedHashMap<>();
        linkedHashMap2.put("ברירת מחדל", 0);
        linkedHashMap2.put("אין חיבור לרשת", 1);
        linkedHashMap2.put("היישום לא נמצא", 2);
        linkedHashMap2.put("Invalid login", 3);
        linkedHashMap2.put("מצב עוקף", 4);
        linkedHashMap2.put("Api login failed", 5);
        linkedHashMap2.put("שגיאת אבטחה", 6);
        linkedHashMap2.put("I/O Error", 7);
        setEntriesFromMap(linkedHashMap2, aigErrorPreference);
    }
}
