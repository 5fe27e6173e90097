/*
 * Robolectric drives DeveloperOptionsActivity and its preference pages as a user would, through
 * four static helpers that every test shares. setUmode writes the "umode" prop before an activity
 * is built, and that prop decides at setup whether the activity stays open. top flushes pending
 * fragment transactions and returns the page on top, so each navigation step is checked against
 * what is actually shown, while click and up act on that page. Two tests reach the developer pages
 * from MainActivity, which first needs StoreService's binder registered for bindService.
 */
package com.callelio.nativstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.View;

import com.callelio.nativstore.activities.AdvancedDevops;
import com.callelio.nativstore.activities.DeveloperOptionsActivity;
import com.callelio.nativstore.bus.EventBus;
import com.callelio.nativstore.bus.events.LongPressEvent;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.devoptions.prefs.AiFragment;
import com.callelio.nativstore.devoptions.prefs.ApiFragment;
import com.callelio.nativstore.devoptions.prefs.CoreFragment;
import com.callelio.nativstore.devoptions.prefs.DeveloperOptionsFragment;
import com.callelio.nativstore.devoptions.prefs.DisplayFragment;
import com.callelio.nativstore.devoptions.prefs.DownloadInstallFragment;
import com.callelio.nativstore.devoptions.prefs.MainSyncFragment;
import com.callelio.nativstore.devoptions.prefs.NetworkFragment;
import com.callelio.nativstore.devoptions.prefs.OtaFragment;
import com.callelio.nativstore.devoptions.prefs.UpdatesPreferenceFragment;
import com.callelio.nativstore.services.StoreService;
import com.callelio.nativstore.util.SettingsPrefs;
import com.callelio.nativstore.util.log.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

/**
 * Developer options: closed without umode; with umode each page opens from its item, stored
 * intervals are clamped into the page's range and read back by SettingsPrefs, a new alarm interval
 * reschedules the sync alarm that runs StoreService's sync, and Up leaves one page. The debug page
 * lists the log, and an entry logged while it is open shows even when it opened on an empty log.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperOptionsTest {

    /**
     * Saves a one-entry props map holding only "umode"; call it before buildActivity, since
     * finishesWithoutUmode shows "0" finishes the activity during setup while "1" keeps it open.
     */
    private static void setUmode(String value) {
        HashMap<String, String> props = new HashMap<>();
        props.put("umode", value);
        new StoreDatabase(RuntimeEnvironment.getApplication()).saveProps(props);
    }

    /**
     * Without executePendingTransactions, a page added by the last click or removed by Up would
     * not yet be in getFragments; the last fragment in that list is taken as the shown page, and
     * an empty list makes get(-1) throw.
     */
    private static Fragment top(DeveloperOptionsActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    /**
     * Calls the item's click listener directly, so no list layout is needed; a key missing from
     * the top page, or an item with no listener, ends in a NullPointerException.
     */
    private static void click(DeveloperOptionsActivity activity, String key) {
        Preference item = ((PreferenceFragmentCompat) top(activity)).findPreference(key);
        item.getOnPreferenceClickListener().onPreferenceClick(item);
    }

    /**
     * Android reports the action bar's Up arrow as a menu item with id android.R.id.home.
     */
    private static void up(DeveloperOptionsActivity activity) {
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    }

    @Test
    public void finishesWithoutUmode() {
        setUmode("0");
        // setup() runs create, start and resume, so isFinishing reflects what onCreate decided
        // from the prop.
        DeveloperOptionsActivity activity = Robolectric.buildActivity(DeveloperOptionsActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void coreIntervalsAreClampedReadAndRescheduled() throws Exception {
        setUmode("1");
        Context context = RuntimeEnvironment.getApplication();
        // Both intervals are stored as 1000 minutes, above the range the core page accepts, in the
        // devops preferences file.
        context.getSharedPreferences("com_callelio_nativstore_devops", 0).edit()
                .putString("pref_alarm_option", "1000").putString("pref_apps_option", "1000").commit();
        DeveloperOptionsActivity activity = Robolectric.buildActivity(DeveloperOptionsActivity.class).setup().get();
        assertFalse(activity.isFinishing());

        // The reads come after the core page has opened, where the stored values are clamped.
        click(activity, "pref_core");
        CoreFragment core = (CoreFragment) top(activity);
        // 1000 stored minutes come back as 720, the top of the range: 720 * 60000 = 43,200,000 ms.
        // The main interval was never written and reads 360 minutes.
        assertEquals(720 * 60000L, SettingsPrefs.getAlarmInterval(context, true));
        assertEquals(720 * 60000L, SettingsPrefs.getAppsInterval(context, true));
        assertEquals(360 * 60000L, SettingsPrefs.getMainInterval(context, true));

        ListPreference alarm = (ListPreference) core.findPreference("pref_alarm_option");
        // callChangeListener only runs the page's change listener and does not persist the value,
        // so the 60 minutes read back and the 3,600,000 ms alarm interval are both that listener's
        // work.
        alarm.callChangeListener("60");
        assertEquals(60 * 60000L, SettingsPrefs.getAlarmInterval(context, true));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertEquals(60 * 60000L, alarms.peekNextScheduledAlarm().interval);

        // The alarm runs StoreService's sync.
        alarms.peekNextScheduledAlarm().operation.send();
        // send() only queues the PendingIntent; idling the main looper lets the service start be
        // recorded before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StoreService.ACTION_SYNC_PACKAGES, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void menuOpensPagesUpLeavesOneAndFullApiFollowsApi() {
        setUmode("1");
        // The host's part: Android creates StoreService and hands its binder to bindService.
        StoreService service = Robolectric.setupService(StoreService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), StoreService.class), service.onBind(null));
        // The controller is kept so MainActivity can be destroyed at the end of the test.
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        // Idling lets MainActivity finish its start work so the options menu holds the debug item.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.menu_item_debug);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(DeveloperOptionsActivity.class.getName(), opened.getComponent().getClassName());

        // Built from the exact intent MainActivity started, so any extras it carries reach the
        // developer options.
        DeveloperOptionsActivity activity = Robolectric.buildActivity(DeveloperOptionsActivity.class, opened).setup().get();
        // Each row pairs a preference key on the root page with the fragment class its click must
        // show.
        Object[][] pages = {{"pref_core", CoreFragment.class}, {"pref_display", DisplayFragment.class},
                {"pref_updates", UpdatesPreferenceFragment.class}, {"pref_ota", OtaFragment.class},
                {"pref_network", NetworkFragment.class}, {"pref_op", MainSyncFragment.class},
                {"pref_app_page", AiFragment.class}, {"pref_download", DownloadInstallFragment.class}};
        // Every page except NetworkFragment is left with Up, so the next key is clicked on the
        // root; NetworkFragment is left on top because pref_api lives on that page, which makes it
        // the last row.
        for (Object[] page : pages) {
            click(activity, (String) page[0]);
            assertEquals(page[1], top(activity).getClass());
            if (page[1] != NetworkFragment.class) {
                up(activity);
            }
        }
        assertTrue(top(activity) instanceof NetworkFragment);
        click(activity, "pref_api");
        ApiFragment api = (ApiFragment) top(activity);
        SwitchPreferenceCompat full = (SwitchPreferenceCompat) api.findPreference("full_api_disabled");
        // The full-API switch starts disabled and is enabled only by the change listener of
        // "api_disabled" receiving true.
        assertFalse(full.isEnabled());
        api.findPreference("api_disabled").callChangeListener(true);
        assertTrue(full.isEnabled());

        // Up removes exactly one page: from the API page back to a visible network page, then to
        // the root, without finishing the activity.
        up(activity);
        assertTrue(top(activity) instanceof NetworkFragment);
        assertTrue(top(activity).isVisible());
        up(activity);
        assertTrue(top(activity) instanceof DeveloperOptionsFragment);
        assertFalse(activity.isFinishing());

        // Unlike the other items, pref_advanced starts a separate activity instead of adding a
        // page.
        click(activity, "pref_advanced");
        assertEquals(AdvancedDevops.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        mainController.destroy();
    }

    @Test
    public void debugPageOpenedOnAnEmptyLogShowsANewEntry() throws Exception {
        // No umode is set here, so the debug page is reached through MainActivity rather than
        // through the developer options.
        StoreService service = Robolectric.setupService(StoreService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), StoreService.class), service.onBind(null));
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        // The start's sync has ended, so nothing else logs meanwhile. The log is a static that
        // earlier tests may have filled.
        service.startSync().get();
        // Logger keeps its entries in a private static list, reached by reflection and emptied so
        // the page opens on an empty log.
        Field entries = Logger.class.getDeclaredField("entries");
        entries.setAccessible(true);
        ((List<?>) entries.get(null)).clear();
        // Posting LongPressEvent is what opens the debug page; idling delivers it, and the page is
        // then read from MainActivity's main container.
        EventBus.getInstance().post(new LongPressEvent());
        shadowOf(Looper.getMainLooper()).idle();
        View page = mainController.get().getSupportFragmentManager().findFragmentById(R.id.main_container).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_empty_msg).getVisibility());

        // The entry is logged only after the page is showing, so the list must update live: after
        // idling, the recycler is visible and the empty message is gone.
        Logger.log("test", "first entry");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.recycler).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.tv_empty_msg).getVisibility());
        mainController.destroy();
    }
}
