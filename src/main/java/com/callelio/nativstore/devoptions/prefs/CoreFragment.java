/*
 * Offers three interval lists, in minutes, for alarm, main and apps, plus two switches. Each apply
 * method builds its ordered option map and writes it into its list. It then clamps the stored
 * value into the first-to-last range and saves any clamped value through SettingsPrefs too. The
 * main value, as read before clamping, becomes the lower bound for the apps list, so apps
 * intervals shorter than it are hidden. All three lists go through bindListPreference, so any
 * change stores the value and reruns refreshEntries, and an alarm change also reschedules the
 * alarm.
 */
package com.callelio.nativstore.devoptions.prefs;

import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.util.Log;

import com.callelio.nativstore.AlarmScheduler;
import com.callelio.nativstore.R;
import com.callelio.nativstore.activities.DeveloperOptionsActivity;
import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.preference.NativSwitchPreference;
import com.callelio.nativstore.util.SettingsPrefs;

import java.util.LinkedHashMap;

public class CoreFragment extends DeveloperBaseFragment {
    private static final String TAG = "CoreFragment";
    private ListPreference alarmOptionPreference;
    /**
     * Replaced on each refresh by the map built below, so each of these three fields holds the
     * list last shown.
     */
    LinkedHashMap<String, Integer> alarmOptions = new LinkedHashMap<>();
    private NativSwitchPreference mainAlwaysPreference;
    LinkedHashMap<String, Integer> appsOptions = new LinkedHashMap<>();
    private ListPreference appsOptionPreference;
    private ListPreference mainOptionPreference;
    LinkedHashMap<String, Integer> mainOptions = new LinkedHashMap<>();
    private NativSwitchPreference appsAlwaysPreference;

    /**
     * setDeveloperActivity fills both the base and developer host fields before the fragment is
     * returned.
     */
    public static CoreFragment newInstance(Bundle bundle, DeveloperOptionsActivity preferenceActivity) {
        CoreFragment fragment = new CoreFragment();
        fragment.setArguments(bundle);
        fragment.setDeveloperActivity(preferenceActivity);
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String str) {
        super.onCreatePreferences(bundle, str);
        setPreferencesFromResource(R.xml.pref_do_core, str);
        alarmOptionPreference = (ListPreference) findPreference("pref_alarm_option");
        mainAlwaysPreference = (NativSwitchPreference) findPreference("pref_main_always");
        mainOptionPreference = (ListPreference) findPreference("pref_main_option");
        appsAlwaysPreference = (NativSwitchPreference) findPreference("pref_apps_always");
        appsOptionPreference = (ListPreference) findPreference("pref_apps_option");
        // Only the alarm list needs an extra action; main and apps pass null and rely on the
        // shared store-and-refresh step.
        bindListPreference(alarmOptionPreference, (preference, newValue) -> onAlarmOptionChanged(preference, newValue));
        bindListPreference(mainOptionPreference, null);
        bindListPreference(appsOptionPreference, null);
        refreshEntries();
    }

    @Override
    public String getTitle() {
        return "Core";
    }

    @Override
    public void refreshEntries() {
        applyAlarmOption();
        // Main must be applied first, because its value sets the shortest interval offered for
        // apps.
        applyAppsOption(applyMainOption());
    }

    private int applyAlarmOption() {
        alarmOptions = buildAlarmOptions();
        int size = alarmOptions.size();
        String[] strArr = new String[size];
        Integer[] numArr = new Integer[size];
        // keySet and values of a LinkedHashMap iterate in the same insertion order, so strArr[k]
        // labels numArr[k].
        System.arraycopy(alarmOptions.keySet().toArray(), 0, strArr, 0, size);
        System.arraycopy(alarmOptions.values().toArray(), 0, numArr, 0, size);
        setEntries(strArr, numArr, alarmOptionPreference);
        // The stored value must be a numeric string; a missing or non-numeric value makes parseInt
        // throw.
        int parseInt = Integer.parseInt(alarmOptionPreference.getValue());
        int i = size - 1;
        // Clamping relies on the map being in ascending order, so numArr[0] is the lowest and the
        // last element the highest. For example, a stored 900 is above 720 and becomes 720, and a
        // stored 1 is below 3 and becomes 3.
        if (parseInt > numArr[i]) {
            SettingsPrefs.setAlarmOption(getContext(), numArr[i]);
            alarmOptionPreference.setValue(String.valueOf(numArr[i]));
        } else if (parseInt < numArr[0]) {
            SettingsPrefs.setAlarmOption(getContext(), numArr[0]);
            alarmOptionPreference.setValue(String.valueOf(numArr[0]));
        }
        // Returns the value read before clamping, not the clamped one.
        return parseInt;
    }

    private int applyMainOption() {
        mainOptions = buildMainOptions();
        int size = mainOptions.size();
        String[] strArr = new String[size];
        Integer[] numArr = new Integer[size];
        System.arraycopy(mainOptions.keySet().toArray(), 0, strArr, 0, size);
        System.arraycopy(mainOptions.values().toArray(), 0, numArr, 0, size);
        setEntries(strArr, numArr, mainOptionPreference);
        int parseInt = Integer.parseInt(mainOptionPreference.getValue());
        int i = size - 1;
        if (parseInt > numArr[i]) {
            SettingsPrefs.setMainOption(getContext(), numArr[i]);
            mainOptionPreference.setValue(String.valueOf(numArr[i]));
        } else if (parseInt < numArr[0]) {
            SettingsPrefs.setMainOption(getContext(), numArr[0]);
            mainOptionPreference.setValue(String.valueOf(numArr[0]));
        }
        // refreshEntries hands this pre-clamp value to applyAppsOption, so a main value of 180
        // limits apps to entries of 180 and above.
        return parseInt;
    }

    /**
     * i is the main interval. buildAppsOptions drops apps entries shorter than i before the clamp
     * runs, so a stored apps value below the new lowest entry is raised to it. With i = 300, a
     * stored 120 becomes 300.
     */
    private int applyAppsOption(int i) {
        appsOptions = buildAppsOptions(i);
        int size = appsOptions.size();
        String[] strArr = new String[size];
        Integer[] numArr = new Integer[size];
        System.arraycopy(appsOptions.keySet().toArray(), 0, strArr, 0, size);
        System.arraycopy(appsOptions.values().toArray(), 0, numArr, 0, size);
        setEntries(strArr, numArr, appsOptionPreference);
        int parseInt = Integer.parseInt(appsOptionPreference.getValue());
        int i2 = size - 1;
        if (parseInt > numArr[i2]) {
            SettingsPrefs.setAppsOption(getContext(), numArr[i2]);
            appsOptionPreference.setValue(String.valueOf(numArr[i2]));
        } else if (parseInt < numArr[0]) {
            SettingsPrefs.setAppsOption(getContext(), numArr[0]);
            appsOptionPreference.setValue(String.valueOf(numArr[0]));
        }
        return parseInt;
    }

    private boolean onAlarmOptionChanged(Preference preference, Object newValue) {
        // Reschedules using the current mode flag. It runs after onListPreferenceChanged has
        // stored the new value and refreshed the lists.
        new AlarmScheduler(getContext()).schedule(SettingsManager.isUmodeEnabled());
        // onListPreferenceChanged ignores this result and returns true on its own.
        return false;
    }

    private static LinkedHashMap<String, Integer> buildAlarmOptions() {
        LinkedHashMap<String, Integer> linkedHashMap = new LinkedHashMap<>();
        linkedHashMap.put("3 Minutes (NOT recommended)", 3);
        linkedHashMap.put("15 Minutes (NOT recommended)", 15);
        linkedHashMap.put("Half Hour", 30);
        linkedHashMap.put("1 Hour", 60);
        linkedHashMap.put("2 Hours", 120);
        linkedHashMap.put("3 Hours", 180);
        linkedHashMap.put("4 Hours", 240);
        linkedHashMap.put("5 Hours", 300);
        linkedHashMap.put("6 Hours", 360);
        linkedHashMap.put("7 Hours", 420);
        linkedHashMap.put("8 Hours", 480);
        linkedHashMap.put("9 Hours", 540);
        linkedHashMap.put("10 Hours", 600);
        linkedHashMap.put("11 Hours", 660);
        linkedHashMap.put("12 Hours", 720);
        // minPositive returns the smallest positive element, or 0 when there is none. A result of
        // 0 keeps the full list; any other value drops entries above it.
        int minPositive = minPositive(new int[]{0, 0, 0, 0, 0, 0});
        Log.d(TAG, "lowestValue " + String.valueOf(minPositive));
        if (minPositive == 0) {
            return linkedHashMap;
        }
        LinkedHashMap<String, Integer> linkedHashMap2 = new LinkedHashMap<>();
        for (String str : linkedHashMap.keySet()) {
            // Keeps entries at or below the cap in their original order, so a cap of 60 would
            // leave 3, 15, 30 and 60.
            if (linkedHashMap.get(str) <= minPositive) {
                linkedHashMap2.put(str, linkedHashMap.get(str));
            }
        }
        return linkedHashMap2;
    }

    private static LinkedHashMap<String, Integer> buildMainOptions() {
        LinkedHashMap<String, Integer> linkedHashMap = new LinkedHashMap<>();
        linkedHashMap.put("Half Hour (NOT recommended)", 30);
        linkedHashMap.put("1 Hour (NOT recommended)", 60);
        linkedHashMap.put("2 Hours", 120);
        linkedHashMap.put("3 Hours", 180);
        linkedHashMap.put("4 Hours", 240);
        linkedHashMap.put("5 Hours", 300);
        linkedHashMap.put("6 Hours", 360);
        int minPositive = minPositive(new int[]{0, 0, 0, 0});
        Log.d(TAG, "lowestValue " + String.valueOf(minPositive));
        if (minPositive == 0) {
            return linkedHashMap;
        }
        LinkedHashMap<String, Integer> linkedHashMap2 = new LinkedHashMap<>();
        for (String str : linkedHashMap.keySet()) {
            // Uses the same cap rule as the alarm list, so a cap of 120 would leave 30, 60 and
            // 120.
            if (linkedHashMap.get(str) <= minPositive) {
                linkedHashMap2.put(str, linkedHashMap.get(str));
            }
        }
        return linkedHashMap2;
    }

    private static LinkedHashMap<String, Integer> buildAppsOptions(int i) {
        LinkedHashMap<String, Integer> linkedHashMap = new LinkedHashMap<>();
        linkedHashMap.put("2 Hours", 120);
        linkedHashMap.put("3 Hours", 180);
        linkedHashMap.put("4 Hours", 240);
        linkedHashMap.put("5 Hours", 300);
        linkedHashMap.put("6 Hours", 360);
        linkedHashMap.put("7 Hours", 420);
        linkedHashMap.put("8 Hours", 480);
        linkedHashMap.put("9 Hours", 540);
        linkedHashMap.put("10 Hours", 600);
        linkedHashMap.put("11 Hours", 660);
        linkedHashMap.put("12 Hours", 720);
        // 0 means there is no lower bound, so all eleven entries are returned.
        if (i == 0) {
            return linkedHashMap;
        }
        LinkedHashMap<String, Integer> linkedHashMap2 = new LinkedHashMap<>();
        for (String str : linkedHashMap.keySet()) {
            // Keeps entries at or above the main interval, so i = 180 makes the list start at 3
            // Hours.
            if (linkedHashMap.get(str) >= i) {
                linkedHashMap2.put(str, linkedHashMap.get(str));
            }
        }
        return linkedHashMap2;
    }
}
