/*
 * Robolectric test that reaches SettingsActivity through MainActivity's menu, with StoreService's
 * binder registered for bindService as the host would. The page helper takes the preference
 * fragment from android.R.id.content, so each check reads the page actually shown. The switch is
 * toggled by clicking its row in the laid-out list, and a second SettingsActivity, built from the
 * same intent after the first is destroyed, shows whether the value was stored.
 */
package com.callelio.nativstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;

import com.callelio.nativstore.activities.SettingsActivity;

import com.callelio.nativstore.services.StoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The Settings screen: the start's menu opens it, and a switch the user changes is kept when the
 * screen opens again, in the preferences file its reader (DownloadThread) uses.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * The settings page is expected as the fragment placed in the activity's content view; a
     * different fragment there makes the cast throw.
     */
    private static PreferenceFragmentCompat page(SettingsActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void menuOpensSettingsAndChangedSwitchIsKeptAndRead() {
        // The host's part: Android creates StoreService and hands its binder to bindService.
        StoreService service = Robolectric.setupService(StoreService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), StoreService.class), service.onBind(null));
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = started.get();
        // Idling lets MainActivity finish its start work so its menu holds the settings item.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.menu_item_settings);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());

        ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class, opened).setup();
        PreferenceFragmentCompat page = page(first.get());
        SwitchPreferenceCompat policy = (SwitchPreferenceCompat) page.findPreference("pref_install_policy");
        // The install-policy switch starts checked.
        assertTrue(policy.isChecked());

        RecyclerView list = page.getListView();
        // The list must be measured and laid out at 480 x 800 before it has view holders; the
        // first row is taken to be the policy switch, and clicking it turns the switch off.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The first screen is fully ended before the second is built, so the second reads only
        // what was stored.
        first.pause().stop().destroy();

        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        assertFalse(((SwitchPreferenceCompat) page(reopened).findPreference("pref_install_policy")).isChecked());
        // "com.callelio.nativstore_preferences" follows the package_preferences name Android uses
        // for default shared preferences; the default true here means a false result can only come
        // from the stored value.
        assertFalse(reopened.getSharedPreferences("com.callelio.nativstore_preferences", 0)
                .getBoolean("pref_install_policy", true));
        started.destroy();
    }
}
