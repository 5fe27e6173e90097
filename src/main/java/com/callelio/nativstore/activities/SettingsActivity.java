/*
 * Shows the general settings page as the activity's only preference fragment and mirrors the
 * window for right-to-left locales. The up button closes the activity.
 */
package com.callelio.nativstore.activities;

import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.view.MenuItem;
import android.view.View;

import com.callelio.nativstore.Main;
import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.settings.fragment.GeneralSettingsFragment;
import com.callelio.nativstore.util.GeneralUtils;

import java.util.Locale;

public class SettingsActivity extends BasePreferenceActivity implements Preference.OnPreferenceClickListener {
    private static final String TAG = "SettingsActivity";
    private StoreDatabase dbHelper = new StoreDatabase(Main.getAppContext());
    private SettingsManager repository = new SettingsManager(dbHelper);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Forces RTL on API 17 and above whenever the locale is right-to-left, without checking
        // the current direction.
        if (GeneralUtils.isRtlLocale(Locale.getDefault()) && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fragmentManager = getSupportFragmentManager();
        GeneralSettingsFragment fragment = GeneralSettingsFragment.newInstance(new Bundle(), this);
        // Uses replace with no back stack entry, so this page is the only one and back leaves the
        // activity.
        fragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit();
        setCurrentPage(fragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // finish() does not consume the event; the item still goes on to super's handling.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns false, so the click is not consumed here and default preference handling still runs.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }
}
