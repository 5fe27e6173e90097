/*
 * Opens a developer screen with an up button and mirrors the window for right-to-left locales. It
 * closes itself when the mode checked through SettingsManager.isUmodeEnabled is off.
 */
package com.callelio.nativstore.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.callelio.nativstore.Main;
import com.callelio.nativstore.R;
import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.util.GeneralUtils;

import java.util.Locale;

public class AdvancedDevops extends BaseActivity {
    private static final String TAG = "AdvancedDevops";
    private StoreDatabase dbHelper;
    private SettingsManager repository;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adv_devops);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Switches to RTL only when the locale is right-to-left, the API level is above Jelly
        // Bean, where layout direction can be set, and the decor view is currently left-to-right.
        if (GeneralUtils.isRtlLocale(Locale.getDefault()) && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && getWindow().getDecorView().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR)
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        dbHelper = new StoreDatabase(Main.getAppContext());
        repository = new SettingsManager(dbHelper);

        // finish() only schedules closing; onCreate still returns normally, and the layout set
        // above stays until the activity is torn down.
        if (!SettingsManager.isUmodeEnabled()) {
            finish();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The up button is handled as back and consumed, so super does not act on it as well.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
