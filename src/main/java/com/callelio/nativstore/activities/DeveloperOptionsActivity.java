/*
 * Hosts a stack of developer preference pages, with DeveloperOptionsFragment as the root and one
 * subpage pushed per request. showPreferenceFragment maps a preference XML resource id to a
 * fragment. showFragment then adds it over the content view, hides the current page and records
 * the new one through setCurrentPage. The activity closes at once when
 * SettingsManager.isUmodeEnabled is off, and the up button acts as back, so pages pop off the back
 * stack.
 */
package com.callelio.nativstore.activities;

import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;

import com.callelio.nativstore.Main;
import com.callelio.nativstore.R;
import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.devoptions.prefs.AiFragment;
import com.callelio.nativstore.devoptions.prefs.ApiFragment;
import com.callelio.nativstore.devoptions.prefs.CoreFragment;
import com.callelio.nativstore.devoptions.prefs.DeveloperBaseFragment;
import com.callelio.nativstore.devoptions.prefs.DeveloperOptionsFragment;
import com.callelio.nativstore.devoptions.prefs.DisplayFragment;
import com.callelio.nativstore.devoptions.prefs.DownloadInstallFragment;
import com.callelio.nativstore.devoptions.prefs.MainSyncFragment;
import com.callelio.nativstore.devoptions.prefs.NetworkFragment;
import com.callelio.nativstore.devoptions.prefs.OtaFragment;
import com.callelio.nativstore.devoptions.prefs.UpdatesPreferenceFragment;
import com.callelio.nativstore.util.GeneralUtils;

import java.util.Locale;

public class DeveloperOptionsActivity extends BasePreferenceActivity implements Preference.OnPreferenceClickListener {

    private static final String TAG = "DeveloperOptionsActivity";
    /**
     * Built at construction from the application context, before onCreate runs; repository is
     * public, so code holding the activity can reach it.
     */
    private StoreDatabase dbHelper = new StoreDatabase(Main.getAppContext());
    public SettingsManager repository = new SettingsManager(dbHelper);


    /**
     * setCustomAnimations takes enter, exit, pop-enter and pop-exit. In left-to-right locales a
     * new page slides in from the right while the old one slides left, and back reverses this.
     * Right-to-left locales mirror all four.
     */
    private void showFragment(DeveloperBaseFragment fragment, String title) {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        if (GeneralUtils.isRtlLocale(Locale.getDefault())) {
            trans.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
        } else {
            trans.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        }
        // Adding rather than replacing keeps the previous page alive but hidden, so popping the
        // back stack shows it again in its old state.
        trans.add(android.R.id.content, fragment, fragment.getClass().getName());
        trans.addToBackStack(null);
        // currentPage must still refer to the old page here; setCurrentPage runs only after the
        // commit, so the right fragment is hidden.
        trans.hide(currentPage);
        trans.commit();
        setCurrentPage(fragment);
        // Skipped when there is no action bar, so the title is then left unchanged.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    /**
     * Does nothing until onCreate has set a current page, and ignores a type with no matching
     * case. Each subpage is built with a fresh empty Bundle and this activity.
     */
    public final void showPreferenceFragment(int type, String title) {
        if (currentPage == null)
            return;


        switch (type) {
            case R.xml.pref_do_ota:
                showFragment(OtaFragment.newInstance(new Bundle(), this), title);
                break;
            case R.xml.pref_do_updates:
                showFragment(UpdatesPreferenceFragment.newInstance(new Bundle(), this), title);
                break;
            case R.xml.pref_do_op:
                showFragment(MainSyncFragment.newInstance(new Bundle(), this), title);
                break;
            case R.xml.pref_do_network:
                showFragment(NetworkFragment.newInstance(new Bundle(), this), title);
                break;
            case R.xml.pref_do_core:
                showFragment(CoreFragment.newInstance(new Bundle(), this), title);
                break;
            case R.xml.pref_do_download:
                showFragment(DownloadInstallFragment.newInstance(new Bundle(), this), title);
                break;
            case R.xml.pref_do_api:
                showFragment(ApiFragment.newInstance(new Bundle(), this), title);
                break;
            case R.xml.pref_do_ai:
                showFragment(AiFragment.newInstance(new Bundle(), this), title);
                break;
            case R.xml.pref_do_display:
                showFragment(DisplayFragment.newInstance(new Bundle(), this), title);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Returns before any fragment is created, so a closing activity never attaches the root
        // page.
        if (!SettingsManager.isUmodeEnabled()) {
            finish();
            return;
        }

        DeveloperOptionsFragment f;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        fragmentManager = getSupportFragmentManager();
        f = DeveloperOptionsFragment.newInstance(new Bundle(), this);
        // Uses replace with no back stack entry, so the root page is the bottom of the stack and
        // back from it leaves the activity.
        fragmentManager.beginTransaction().replace(android.R.id.content, f).commit();
        setCurrentPage(f);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Acts like back; the event is consumed here, so super does not go back a second time.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only logs the key; returning false leaves the click unconsumed, so default handling of the
     * preference still runs.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        Log.d(TAG, "onPreferenceClick: preference: " + preference.getKey());
        switch (preference.getKey()) {

        }
        return false;
    }
}
