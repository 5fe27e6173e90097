/*
 * Builds the choice lists for the update settings screen and keeps each stored choice inside the
 * list it is offered in. The lists form a chain. The two search interval lists are built and
 * clamped first, their values then set the shortest download interval offered, and the clamped
 * download value then sets the longest notification interval offered. The download count and
 * battery lists are fixed. Interval values are minutes with hour labels, kept ascending in
 * LinkedHashMaps so the first and last entries are the clamping bounds. onCreatePreferences looks
 * up every list preference and then calls refreshEntries, which runs the chain in that order.
 */
package com.callelio.nativstore.devoptions.prefs;

import android.os.Bundle;
import android.support.v7.preference.ListPreference;

import com.callelio.nativstore.R;
import com.callelio.nativstore.activities.DeveloperOptionsActivity;
import com.callelio.nativstore.preference.NativSwitchPreference;
import com.callelio.nativstore.util.SettingsPrefs;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class UpdatesPreferenceFragment extends DeveloperBaseFragment {
    private static final String TAG = "UpdatesPreferenceFragment";
    /**
     * Each map links a display label to the value stored for it. Insertion order is display order,
     * and the interval maps are filled ascending, so index 0 holds the smallest value and the last
     * index the largest.
     */
    LinkedHashMap<String, Integer> standardSearchIntervals = new LinkedHashMap<>();
    LinkedHashMap<String, Integer> huSearchIntervals = new LinkedHashMap<>();
    LinkedHashMap<String, Integer> downloadIntervals = new LinkedHashMap<>();
    LinkedHashMap<String, Integer> notificationIntervals = new LinkedHashMap<>();
    LinkedHashMap<String, Integer> downloadCountOptions = new LinkedHashMap<>();
    LinkedHashMap<String, Integer> batteryPercentOptions = new LinkedHashMap<>();
    private NativSwitchPreference searchAlwaysPref;
    /**
     * These list preferences stay null until onCreatePreferences looks them up, so the init
     * methods and refreshEntries must not run before it.
     */
    private ListPreference searchOptionPref;
    private ListPreference searchHuOptionPref;
    private ListPreference downloadOptionPref;
    private ListPreference downloadCountOptionPref;
    private ListPreference downloadBatteryOptionPref;
    private ListPreference notificationOptionPref;

    /**
     * Factory that attaches the arguments and passes the owning activity to setDeveloperActivity
     * before the fragment is returned.
     */
    public static UpdatesPreferenceFragment newInstance(
            Bundle bundle, DeveloperOptionsActivity parent) {
        UpdatesPreferenceFragment fragment = new UpdatesPreferenceFragment();
        fragment.setArguments(bundle);
        fragment.setDeveloperActivity(parent);
        return fragment;
    }

    /**
     * Fills both search lists and clamps each stored search value into its list, writing any
     * clamped value to both SettingsPrefs and the preference. It returns the standard value at
     * index 0 and the Hu value at index 1, both as read before clamping, so a stored 720 comes
     * back as 720 even when a smaller bound is written.
     */
    private int[] initSearchOptions() {
        int[] options = new int[2];
        standardSearchIntervals = buildSearchIntervals(false);
        huSearchIntervals = buildSearchIntervals(true);

        int length = standardSearchIntervals.size();
        String[] entryKeys = new String[length];
        Integer[] entryValues = new Integer[length];
        // keySet and values of a LinkedHashMap iterate in the same insertion order, so
        // entryKeys[i] is always the label for entryValues[i].
        System.arraycopy(standardSearchIntervals.keySet().toArray(), 0, entryKeys, 0, length);
        System.arraycopy(standardSearchIntervals.values().toArray(), 0, entryValues, 0, length);
        setEntries(entryKeys, entryValues, searchOptionPref);

        // The stored value must be a numeric string; Integer.parseInt throws NumberFormatException
        // on null or non-numeric text.
        int searchOpt = Integer.parseInt(searchOptionPref.getValue());
        options[0] = searchOpt;

        // Clamp the stored value into the range of offered entries
        if (searchOpt > entryValues[length - 1]) {
            // The final false selects the standard search setting, and the Hu block below passes
            // true. For example, with the list running 240 to 600, a stored 720 is rewritten as
            // 600 and a stored 120 as 240.
            SettingsPrefs.setUpdatesSearchOption(getContext(), entryValues[length - 1], false);
            searchOptionPref.setValue(String.valueOf(entryValues[length - 1]));
        } else if (searchOpt < entryValues[0]) {
            SettingsPrefs.setUpdatesSearchOption(getContext(), entryValues[0], false);
            searchOptionPref.setValue(String.valueOf(entryValues[0]));
        }

        // Same steps for the Hu list. It never holds 240 or 300, so its lower bound is at least
        // 360, and a stored 300 is raised to that bound.
        length = huSearchIntervals.size();
        entryKeys = new String[length];
        entryValues = new Integer[length];
        System.arraycopy(huSearchIntervals.keySet().toArray(), 0, entryKeys, 0, length);
        System.arraycopy(huSearchIntervals.values().toArray(), 0, entryValues, 0, length);
        setEntries(entryKeys, entryValues, searchHuOptionPref);

        int searchHuOpt = Integer.parseInt(searchHuOptionPref.getValue());
        options[1] = searchHuOpt;

        if (searchHuOpt > entryValues[length - 1]) {
            SettingsPrefs.setUpdatesSearchOption(getContext(), entryValues[length - 1], true);
            searchHuOptionPref.setValue(String.valueOf(entryValues[length - 1]));
        } else if (searchHuOpt < entryValues[0]) {
            SettingsPrefs.setUpdatesSearchOption(getContext(), entryValues[0], true);
            searchHuOptionPref.setValue(String.valueOf(entryValues[0]));
        }

        return options;
    }

    /**
     * Offers download intervals no shorter than the search values, then clamps the stored choice.
     * It returns the clamped value, which then filters the notification list.
     */
    private int initDownloadOption(int searchHuOption, int searchOption) {
        // Unlike the search values, downloadOpt is reassigned after clamping, so the caller gets
        // the value actually stored. Since the list starts at 660, a returned value is at least
        // 660.
        downloadIntervals = buildDownloadIntervals(searchHuOption, searchOption);

        int length = downloadIntervals.size();
        String[] entryKeys = new String[length];
        Integer[] entryValues = new Integer[length];
        System.arraycopy(downloadIntervals.keySet().toArray(), 0, entryKeys, 0, length);
        System.arraycopy(downloadIntervals.values().toArray(), 0, entryValues, 0, length);
        setEntries(entryKeys, entryValues, downloadOptionPref);

        int downloadOpt = Integer.parseInt(downloadOptionPref.getValue());
        // For example, if the filtered list starts at 720 and the stored value is 660, 720 is
        // written back and returned.
        if (downloadOpt > entryValues[length - 1]) {
            SettingsPrefs.setUpdatesDownloadOption(getContext(), entryValues[length - 1]);
            downloadOptionPref.setValue(String.valueOf(entryValues[length - 1]));
            downloadOpt = entryValues[length - 1];
        } else if (downloadOpt < entryValues[0]) {
            SettingsPrefs.setUpdatesDownloadOption(getContext(), entryValues[0]);
            downloadOptionPref.setValue(String.valueOf(entryValues[0]));
            downloadOpt = entryValues[0];
        }

        return downloadOpt;
    }

    /**
     * Returns 660 to 3000 minutes in one-hour steps, dropping each entry below the value
     * maxPositive yields for the two search options. When that value is 0, the full list is
     * returned unfiltered.
     */
    private static LinkedHashMap<String, Integer> buildDownloadIntervals(
            int searchHuOption, int searchOption) {
        LinkedHashMap<String, Integer> downloadIntervals = new LinkedHashMap<>();
        downloadIntervals.put("11 Hours", 660);
        downloadIntervals.put("12 Hours", 720);
        downloadIntervals.put("13 Hours", 780);
        downloadIntervals.put("14 Hours", 840);
        downloadIntervals.put("15 Hours", 900);
        downloadIntervals.put("16 Hours", 960);
        downloadIntervals.put("17 Hours", 1020);
        downloadIntervals.put("18 Hours", 1080);
        downloadIntervals.put("19 Hours", 1140);
        downloadIntervals.put("20 Hours", 1200);
        downloadIntervals.put("21 Hours", 1260);
        downloadIntervals.put("22 Hours", 1320);
        downloadIntervals.put("23 Hours", 1380);
        downloadIntervals.put("24 Hours", 1440);
        downloadIntervals.put("25 Hours", 1500);
        downloadIntervals.put("26 Hours", 1560);
        downloadIntervals.put("27 Hours", 1620);
        downloadIntervals.put("28 Hours", 1680);
        downloadIntervals.put("29 Hours", 1740);
        downloadIntervals.put("30 Hours", 1800);
        downloadIntervals.put("31 Hours", 1860);
        downloadIntervals.put("32 Hours", 1920);
        downloadIntervals.put("33 Hours", 1980);
        downloadIntervals.put("34 Hours", 2040);
        downloadIntervals.put("35 Hours", 2100);
        downloadIntervals.put("36 Hours", 2160);
        downloadIntervals.put("37 Hours", 2220);
        downloadIntervals.put("38 Hours", 2280);
        downloadIntervals.put("39 Hours", 2340);
        downloadIntervals.put("40 Hours", 2400);
        downloadIntervals.put("41 Hours", 2460);
        downloadIntervals.put("42 Hours", 2520);
        downloadIntervals.put("43 Hours", 2580);
        downloadIntervals.put("44 Hours", 2640);
        downloadIntervals.put("45 Hours", 2700);
        downloadIntervals.put("46 Hours", 2760);
        downloadIntervals.put("47 Hours", 2820);
        downloadIntervals.put("48 Hours", 2880);
        downloadIntervals.put("49 Hours", 2940);
        downloadIntervals.put("50 Hours", 3000);

        int maxNumber = maxPositive(new int[]{0, 0, searchHuOption, searchOption, 0});
        if (maxNumber == 0) {
            return downloadIntervals;
        }

        // Only intervals not shorter than the search intervals are offered
        LinkedHashMap<String, Integer> result = new LinkedHashMap<>();
        // Iterating in insertion order keeps the result ascending. For example, if maxNumber is
        // 720, the 660 entry is dropped and 720 ("12 Hours") through 3000 remain.
        Iterator<String> keyIter = downloadIntervals.keySet().iterator();

        while (keyIter.hasNext()) {
            String key = keyIter.next();
            if (downloadIntervals.get(key) >= maxNumber) {
                result.put(key, downloadIntervals.get(key));
            }
        }

        return result;
    }

    /**
     * Builds the notification list from the clamped download value and clamps the stored
     * notification choice into it, writing the bound to SettingsPrefs and the preference. It
     * returns the value as read before clamping; refreshEntries does not use the result.
     */
    private int initNotificationOption(int downloadOpt) {
        notificationIntervals = buildNotificationIntervals(downloadOpt);

        int length = notificationIntervals.size();
        String[] entryKeys = new String[length];
        Integer[] entryValues = new Integer[length];
        System.arraycopy(notificationIntervals.keySet().toArray(), 0, entryKeys, 0, length);
        System.arraycopy(notificationIntervals.values().toArray(), 0, entryValues, 0, length);
        setEntries(entryKeys, entryValues, notificationOptionPref);

        int notificationOpt = Integer.parseInt(notificationOptionPref.getValue());
        // With a download value of 720 the list is 480 to 660, so a stored 900 becomes 660 and a
        // stored 300 becomes 480.
        if (notificationOpt > entryValues[length - 1]) {
            SettingsPrefs.setUpdatesNotificationOption(getContext(), entryValues[length - 1]);
            notificationOptionPref.setValue(String.valueOf(entryValues[length - 1]));
        } else if (notificationOpt < entryValues[0]) {
            SettingsPrefs.setUpdatesNotificationOption(getContext(), entryValues[0]);
            notificationOptionPref.setValue(String.valueOf(entryValues[0]));
        }

        return notificationOpt;
    }

    /**
     * Returns 480 to 2640 minutes in one-hour steps, keeping only entries strictly below
     * downloadOpt, or the whole list when downloadOpt is 0. A download value from
     * initDownloadOption is at least 660, so 480, 540 and 600 stay in that case.
     */
    private static LinkedHashMap<String, Integer> buildNotificationIntervals(int downloadOpt) {
        LinkedHashMap<String, Integer> notificationIntervals = new LinkedHashMap<>();
        notificationIntervals.put("8 Hours", 480);
        notificationIntervals.put("9 Hours", 540);
        notificationIntervals.put("10 Hours", 600);
        notificationIntervals.put("11 Hours", 660);
        notificationIntervals.put("12 Hours", 720);
        notificationIntervals.put("13 Hours", 780);
        notificationIntervals.put("14 Hours", 840);
        notificationIntervals.put("15 Hours", 900);
        notificationIntervals.put("16 Hours", 960);
        notificationIntervals.put("17 Hours", 1020);
        notificationIntervals.put("18 Hours", 1080);
        notificationIntervals.put("19 Hours", 1140);
        notificationIntervals.put("20 Hours", 1200);
        notificationIntervals.put("21 Hours", 1260);
        notificationIntervals.put("22 Hours", 1320);
        notificationIntervals.put("23 Hours", 1380);
        notificationIntervals.put("24 Hours", 1440);
        notificationIntervals.put("25 Hours", 1500);
        notificationIntervals.put("26 Hours", 1560);
        notificationIntervals.put("27 Hours", 1620);
        notificationIntervals.put("28 Hours", 1680);
        notificationIntervals.put("29 Hours", 1740);
        notificationIntervals.put("30 Hours", 1800);
        notificationIntervals.put("31 Hours", 1860);
        notificationIntervals.put("32 Hours", 1920);
        notificationIntervals.put("33 Hours", 1980);
        notificationIntervals.put("34 Hours", 2040);
        notificationIntervals.put("35 Hours", 2100);
        notificationIntervals.put("36 Hours", 2160);
        notificationIntervals.put("37 Hours", 2220);
        notificationIntervals.put("38 Hours", 2280);
        notificationIntervals.put("39 Hours", 2340);
        notificationIntervals.put("40 Hours", 2400);
        notificationIntervals.put("41 Hours", 2460);
        notificationIntervals.put("42 Hours", 2520);
        notificationIntervals.put("43 Hours", 2580);
        notificationIntervals.put("44 Hours", 2640);

        if (downloadOpt == 0) {
            return notificationIntervals;
        }

        // Only intervals shorter than the download interval are offered
        LinkedHashMap<String, Integer> result = new LinkedHashMap<>();
        Iterator<String> keyIter = notificationIntervals.keySet().iterator();

        while (keyIter.hasNext()) {
            String key = keyIter.next();
            // The comparison is strict: with downloadOpt 720, 660 is kept and 720 is dropped.
            if (notificationIntervals.get(key) < downloadOpt) {
                result.put(key, notificationIntervals.get(key));
            }
        }

        return result;
    }

    /**
     * Builds the standard list (240 to 660) or the Hu list (360 to 1200), then trims it against a
     * cap taken from minPositive or maxPositive. A fixed fallback replaces that cap when the
     * result is not positive.
     */
    private static LinkedHashMap<String, Integer> buildSearchIntervals(boolean isHuRestricted) {
        LinkedHashMap<String, Integer> originalIntervals = new LinkedHashMap();
        if (!isHuRestricted) {
            originalIntervals.put("4 Hours", 240);
            originalIntervals.put("5 Hours", 300);
        }

        originalIntervals.put("6 Hours", 360);
        originalIntervals.put("7 Hours", 420);
        originalIntervals.put("8 Hours", 480);
        originalIntervals.put("9 Hours", 540);
        originalIntervals.put("10 Hours", 600);
        originalIntervals.put("11 Hours", 660);
        if (isHuRestricted) {
            originalIntervals.put("12 Hours", 720);
            originalIntervals.put("13 Hours", 780);
            originalIntervals.put("14 Hours", 840);
            originalIntervals.put("15 Hours", 900);
            originalIntervals.put("16 Hours", 960);
            originalIntervals.put("17 Hours", 1020);
            originalIntervals.put("18 Hours", 1080);
            originalIntervals.put("19 Hours", 1140);
            originalIntervals.put("20 Hours", 1200);
        }

        LinkedHashMap<String, Integer> result = new LinkedHashMap();
        int maxNumber;
        Iterator<String> keyIter;
        String key;
        if (!isHuRestricted) {
            // The standard list keeps values below maxNumber and at least 240. Because entries
            // ascend, the loop stops at the first value reaching the cap. With the fallback 660
            // the result is 240 to 600, so 660 itself is left out.
            maxNumber = minPositive(new int[]{0, 0});
            if (maxNumber <= 0) {
                maxNumber = 660;
            }

            keyIter = originalIntervals.keySet().iterator();

            while (keyIter.hasNext()) {
                key = keyIter.next();
                if (originalIntervals.get(key) < maxNumber) {
                    if (originalIntervals.get(key) >= 240) {
                        result.put(key, originalIntervals.get(key));
                    }
                } else {
                    break;
                }
            }
        } else {
            // The Hu list keeps values from maxNumber up to 1200. With the fallback 360, every
            // entry from 360 to 1200 is kept.
            maxNumber = maxPositive(new int[]{0, 0});
            if (maxNumber <= 0) {
                maxNumber = 360;
            }

            keyIter = originalIntervals.keySet().iterator();

            while (keyIter.hasNext()) {
                key = keyIter.next();
                if (originalIntervals.get(key) <= 1200) {
                    if (originalIntervals.get(key) >= maxNumber) {
                        result.put(key, originalIntervals.get(key));
                    }
                } else {
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public final String getTitle() {
        return "\u05e2\u05d3\u05db\u05e0\u05d9\u05dd\u05df";
    }

    /**
     * Rebuilds every list in dependency order: search first, then download from the search values,
     * then notification from the returned download value.
     */
    @Override
    public final void refreshEntries() {
        int[] searchOptions = initSearchOptions();
        int searchOption = searchOptions[0];
        int searchHuOption = searchOptions[1];

        // The count (2 to 10) and battery (10% to 85%) maps are refilled on each call. put with an
        // existing key only replaces the value, so repeated refreshes keep the same size and
        // order.
        for (int i = 2; i <= 10; ++i) {
            downloadCountOptions.put(String.valueOf(i), i);
        }

        for (int i = 10; i <= 85; ++i) {
            batteryPercentOptions.put(String.valueOf(i) + "%", i);
        }

        // Must follow initSearchOptions, whose values it filters by, and must precede
        // initNotificationOption, which needs the returned download value.
        int downloadOpt = initDownloadOption(searchHuOption, searchOption);
        initNotificationOption(downloadOpt);
        setEntriesFromMap(downloadCountOptions, downloadCountOptionPref);
        setEntriesFromMap(batteryPercentOptions, downloadBatteryOptionPref);
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        // The keys below must match this XML. findPreference returns null for an unknown key, and
        // the later calls on that field then fail.
        this.setPreferencesFromResource(R.xml.pref_do_updates, rootKey);

        this.searchAlwaysPref = (NativSwitchPreference) this.findPreference("pref_updates_search_always");
        this.searchOptionPref = (ListPreference) this.findPreference("pref_updates_search_option");
        this.searchHuOptionPref = (ListPreference) this.findPreference("pref_updates_search_hu_option");
        this.downloadOptionPref = (ListPreference) this.findPreference("pref_updates_download_option");
        this.downloadCountOptionPref = (ListPreference) this.findPreference("pref_updates_download_count_option");
        this.downloadBatteryOptionPref = (ListPreference) this.findPreference("pref_updates_download_battery_option");
        this.notificationOptionPref = (ListPreference) this.findPreference("pref_updates_notification_option");

        // Each list is bound before refreshEntries fills its entries.
        bindListPreference(this.searchOptionPref, null);
        bindListPreference(this.searchHuOptionPref, null);
        bindListPreference(this.downloadOptionPref, null);
        bindListPreference(this.downloadCountOptionPref, null);
        bindListPreference(this.downloadBatteryOptionPref, null);
        bindListPreference(this.notificationOptionPref, null);

        // Runs last so every preference field is set when the init methods read and write them.
        this.refreshEntries();
    }
}
