/*
 * Builds the main-sync developer page from pref_do_op and fills its error list with label-to-code
 * pairs 0 through 5. Unlike the other pages, the table is built in refreshEntries, which
 * onCreatePreferences calls after the lookup, so any later refreshEntries call rebuilds the same
 * entries.
 */
package com.callelio.nativstore.devoptions.prefs;

import android.os.Bundle;
import android.support.v7.preference.ListPreference;

import com.callelio.nativstore.R;
import com.callelio.nativstore.activities.DeveloperOptionsActivity;

import java.util.LinkedHashMap;

public class MainSyncFragment extends DeveloperBaseFragment {
    private ListPreference syncErrorPref;
    private static final String TAG = "MainSyncFragment";

    public static MainSyncFragment newInstance(Bundle arguments, DeveloperOptionsActivity activity) {
        MainSyncFragment fragment = new MainSyncFragment();
        fragment.setArguments(arguments);
        fragment.setDeveloperActivity(activity);

        return fragment;
    }

    @Override
    public final String getTitle() {
        return "סנכרון ראשי";
    }

    @Override
    public final void refreshEntries() {
        // Insertion order, with default code 0 first, is the order passed to setEntriesFromMap.
        LinkedHashMap<String, Integer> syncErrors = new LinkedHashMap<>();

        syncErrors.put("ברירת מחדל", 0);
        syncErrors.put("מכשיר לא רשום", 1);
        syncErrors.put("תשובה ריקה מהשרת", 2);
        syncErrors.put("שגיאה בניתוח מידע מהשרת", 3);
        syncErrors.put("אין חיבור לרשת", 4);
        syncErrors.put("שגיאת רשת", 5);

        this.setEntriesFromMap(syncErrors, this.syncErrorPref);
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        this.setPreferencesFromResource(R.xml.pref_do_op, rootKey);

        // Must be assigned before refreshEntries runs, since that method hands this field to
        // setEntriesFromMap.
        this.syncErrorPref = (ListPreference) this.findPreference("pref_op_error");

        this.refreshEntries();
    }
}
