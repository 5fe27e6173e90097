/*
 * Builds the download-and-install developer page. It inflates pref_do_download, binds the page to
 * a named shared-preferences file, and fills five list preferences with label-to-code tables for
 * pin errors, pig errors, download status, install status and a download delay. Each table is a
 * LinkedHashMap, so its entries reach setEntriesFromMap in the order they were put. The
 * install-status list is filled only when GeneralUtils.canInstallPackages approves the activity;
 * otherwise it is hidden. refreshEntries does nothing, so the lists are built only in
 * onCreatePreferences.
 */
package com.callelio.nativstore.devoptions.prefs;

import android.os.Bundle;
import android.support.v7.preference.ListPreference;

import com.callelio.nativstore.R;
import com.callelio.nativstore.activities.DeveloperOptionsActivity;
import com.callelio.nativstore.util.GeneralUtils;

import java.util.LinkedHashMap;

public class DownloadInstallFragment extends DeveloperBaseFragment {
    /**
     * These list preferences are looked up by key in onCreatePreferences and stay null until then.
     */
    private ListPreference pinErrorPref;
    private ListPreference pigErrorPref;
    private ListPreference downloadDelayPref;
    private ListPreference downloadStatusPref;
    private ListPreference installStatusPref;
    private static final String TAG = "DownloadInstallFragment";

    /**
     * The activity passed here is also the one canInstallPackages checks when the page is built.
     */
    public static DownloadInstallFragment newInstance(Bundle arguments, DeveloperOptionsActivity activity) {
        DownloadInstallFragment fragment = new DownloadInstallFragment();
        fragment.setArguments(arguments);
        fragment.setDeveloperActivity(activity);

        return fragment;
    }

    @Override
    public final String getTitle() {
        return "הורדה והתקנה";
    }

    @Override
    public final void refreshEntries() {

    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        setPreferencesFromResource(R.xml.pref_do_download, rootKey);

        // Preference values on this page are read from and written to the shared preferences named
        // here, rather than the manager's default file.
        getPreferenceManager().setSharedPreferencesName("com_callelio_nativstore_devops");

        // The casts need each key to exist in the XML as a ListPreference. A missing key yields
        // null, which the later calls dereference.
        this.pinErrorPref = (ListPreference)this.findPreference("pref_pin_error");
        this.pigErrorPref = (ListPreference)this.findPreference("pref_pig_error");
        this.downloadDelayPref = (ListPreference)this.findPreference("pref_download_delay");
        this.downloadStatusPref = (ListPreference)this.findPreference("pref_download_status");
        this.installStatusPref = (ListPreference)this.findPreference("pref_install_status");

        // Labels are the map keys, so each must be unique within a table: putting an existing
        // label again replaces its code but keeps its first position. The default label with code
        // 0 heads the table.
        LinkedHashMap<String, Integer> pinErrors = new LinkedHashMap<>();

        pinErrors.put("ברירת מחדל", 0);
        pinErrors.put("מכשיר לא רשום", 1);
        pinErrors.put("תשובה ריקה מהשרת", 2);
        pinErrors.put("שגיאה בניתוח מידע מהשרת", 3);
        pinErrors.put("אין חיבור לרשת", 4);
        pinErrors.put("שגיאת רשת", 5);
        pinErrors.put("היישום לא נמצא", 6);

        // The same helper fills each list from its table and its preference.
        this.setEntriesFromMap(pinErrors, this.pinErrorPref);

        LinkedHashMap<String, Integer> pigErrors = new LinkedHashMap<>();

        pigErrors.put("ברירת מחדל", 0);
        // After the 0 default, the codes in this table run from 305 to 312.
        pigErrors.put("מצב עוקף", 305);
        pigErrors.put("היישום אינו קיים בשרת", 306);
        pigErrors.put("שגיאת אבטחה", 307);
        pigErrors.put("לא נמצא", 308);
        pigErrors.put("I/O Error", 309);
        pigErrors.put("היישום אינו חינמי", 310);
        pigErrors.put("Login failed", 311);
        pigErrors.put("Invalid login", 312);

        this.setEntriesFromMap(pigErrors, this.pigErrorPref);

        // Thirteen entries, 3 through 15 seconds, with no default entry. The number in each label
        // equals its value; for example, the 10-second label maps to 10.
        LinkedHashMap<String, Integer> downloadDelay = new LinkedHashMap<>();

        downloadDelay.put("3 שניות", 3);
        downloadDelay.put("4 שניות", 4);
        downloadDelay.put("5 שניות", 5);
        downloadDelay.put("6 שניות", 6);
        downloadDelay.put("7 שניות", 7);
        downloadDelay.put("8 שניות", 8);
        downloadDelay.put("9 שניות", 9);
        downloadDelay.put("10 שניות", 10);
        downloadDelay.put("11 שניות", 11);
        downloadDelay.put("12 שניות", 12);
        downloadDelay.put("13 שניות", 13);
        downloadDelay.put("14 שניות", 14);
        downloadDelay.put("15 שניות", 15);

        this.setEntriesFromMap(downloadDelay, this.downloadDelayPref);

        // The Invalid login label reuses code 312 from the pig table. The remaining codes fall in
        // the groups 351 to 362, 400 to 401 and 501 to 506.
        LinkedHashMap<String, Integer> downloadStatus = new LinkedHashMap<>();

        downloadStatus.put("ברירת מחדל", 0);
        downloadStatus.put("Invalid login", 312);
        downloadStatus.put("יישום בתשלום", 351);
        downloadStatus.put("היישום אינו נתמך באיזור מגורך", 352);
        downloadStatus.put("היישום לא נמצא", 353);
        downloadStatus.put("הרכישה נכשלה", 354);
        downloadStatus.put("שגיאת אבטחה (רכישה)", 355);
        downloadStatus.put("I/O Error (purchase)", 356);
        downloadStatus.put("הקובץ לא נמצא (רכישה)", 357);
        downloadStatus.put("Login failed", 358);
        downloadStatus.put("מסירה נכשלה", 359);
        downloadStatus.put("שגיאת אבטחה (מסירה)", 360);
        downloadStatus.put("I/O Error (delivery)", 361);
        downloadStatus.put("הקובץ לא נמצא (מסירה)", 362);
        downloadStatus.put("יישום OBB לא נתמך", 400);
        downloadStatus.put("אין מספיק מקום במכשיר", 401);
        downloadStatus.put("I/O Read error (download)", 501);
        downloadStatus.put("I/O Write error (download)", 502);
        downloadStatus.put("שגיאת רשת", 503);
        downloadStatus.put("הקובץ לא נמצא (הורדה)", 504);
        downloadStatus.put("שגיאה בקובץ היעד", 505);
        downloadStatus.put("ההורדה נכשלה", 506);

        this.setEntriesFromMap(downloadStatus, this.downloadStatusPref);

        // This is the only list that depends on a runtime check against the activity.
        if (GeneralUtils.canInstallPackages(this.developerActivity)) {
            LinkedHashMap<String, Integer> installStatus = new LinkedHashMap<>();

            installStatus.put("ברירת מחדל", 0);
            installStatus.put("INSTALL_FAILED", 701);
            installStatus.put("ALREADY_INSTALLED", 702);
            installStatus.put("APK_ARCHIVE_INVALID", 703);
            installStatus.put("FAILED_NOT_ENOUGH_SPACE", 704);
            installStatus.put("PKG_ALREADY_INSTALLED", 705);
            installStatus.put("SIGNATURE_MISMATCH", 706);
            installStatus.put("UNSUPPORTED_LIB", 707);
            installStatus.put("COULD_NOT_REPLACE_INSTALLED", 708);
            installStatus.put("DEVICE_SDK_OLD", 709);
            installStatus.put("DEVICE_SDK_NEW", 710);
            installStatus.put("CPU_ABI_ERROR", 711);
            installStatus.put("UNAVAILABLE_FEATURES", 712);
            installStatus.put("VERIFICATION_TIMEOUT", 713);
            installStatus.put("VERIFICATION_FAILED", 714);
            installStatus.put("PKG_DOWNGRADE_ERROR", 715);
            installStatus.put("UNEXPECTED_ERROR", 716);
            installStatus.put("NO_SIGNATURE", 717);
            installStatus.put("SIGNATURE_INCONSISTENCY", 718);
            installStatus.put("INSTALL_RESTRICTED", 719);
            installStatus.put("SYSTEM_ABI_ERROR", 720);

            this.setEntriesFromMap(installStatus, this.installStatusPref);
        } else {
            // hide the install status preference; setVisible notifies its listener only when the
            // visibility changes.
            this.installStatusPref.setVisible(false);
        }
    }
}
