package com.callelio.nativstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.fragments.AppFragment;
import com.callelio.nativstore.details.DetailsStandIns;
import com.callelio.nativstore.fragments2.AppInfoFragment;
import com.callelio.nativstore.lists.ListScreens;
import com.callelio.nativstore.services.StoreService;
import com.callelio.nativstore.updates.DownloadStandIns;
import com.callelio.nativstore.views.pager.PagerSlidingTabStrip;
import com.callelio.nativstore.views.pager.TabsViewPager;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import stubs.play.PlayServer;
import stubs.store.StoreServer;

/**
 * The program starts: the launcher activity, started with the application class Main, shows the
 * main tabs. Home and Updates always; Categories when the "categories" setting allows it, New
 * when the "new" list is not empty; in reverse order in a right-to-left locale. A notification's
 * launch extra opens the Updates tab. The pager holds one page of each tab it has made, also
 * after the activity is made again.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Locale defaultLocale = Locale.getDefault();
    // The started activity, ended after each test so it leaves the app's event bus.
    private static ActivityController<MainActivity> started;
    // The stand-ins of a start on the shipped catalog, stopped after the test.
    private StoreServer store;
    private PlayServer play;

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
        started.destroy();
        started = null;
        if (store != null) {
            store.stop();
            play.stop();
        }
    }

    private static List<String> startAndReadTabs(String categories, String newApps) {
        return readTabs(start(categories, newApps, new Intent()));
    }

    private static MainActivity start(String categories, String newApps, Intent launch) {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Main);
        HashMap<String, String> props = new HashMap<>();
        props.put("categories", categories);
        new StoreDatabase(Main.getDatabase()).saveProps(props);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("new", newApps).commit();

        // The host's part: Android creates StoreService and hands its binder to bindService.
        StoreService service = Robolectric.setupService(StoreService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), StoreService.class), service.onBind(null));
        if (started != null) {
            started.destroy();
        }
        started = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = started.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // The start as the README gives it (StartMain): the store and Play stand-ins on
    // stubs/data/catalog.json, and only the settings that point the app at them.
    private MainActivity startOnCatalog() throws Exception {
        File catalog = new File("stubs/data/catalog.json");
        store = ListScreens.server(catalog);
        play = new PlayServer(catalog, 0).start();
        StoreDatabase database = new StoreDatabase(Main.getDatabase());
        HashMap<String, String> props = new HashMap<>();
        props.put("play_url", play.getBaseUrl());
        database.saveProps(props);
        ListScreens.startService(database);
        started = Robolectric.buildActivity(MainActivity.class).setup();
        return started.get();
    }

    private static List<String> readTabs(MainActivity activity) {
        PagerSlidingTabStrip strip = findStrip(activity.getWindow().getDecorView());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip.tabsContainer.getChildCount(); i++) {
            RelativeLayout tab = (RelativeLayout) strip.tabsContainer.getChildAt(i);
            titles.add(((TextView) tab.getChildAt(0)).getText().toString());
        }
        return titles;
    }

    // The tab pages that the activity holds, by class name, sorted.
    private static List<String> pages(MainActivity activity) {
        List<String> pages = new ArrayList<>();
        for (Fragment tabs : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment page : tabs.getChildFragmentManager().getFragments()) {
                if (page instanceof AppFragment) {
                    pages.add(page.getClass().getSimpleName());
                }
            }
        }
        Collections.sort(pages);
        return pages;
    }

    private static PagerSlidingTabStrip findStrip(View view) {
        return find(view, PagerSlidingTabStrip.class);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void showsEveryAllowedTab() {
        assertEquals("[Home, Categories, New, Updates]",
                startAndReadTabs("1", "com.example.a,com.example.b").toString());
    }

    // Made again after a configuration change, the activity shows its tabs anew.
    @Test
    public void recreatedActivityShowsItsTabs() {
        start("1", "", new Intent());
        started.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Home, Categories, Updates]", readTabs(started.get()).toString());
        assertEquals("[CategoriesFragment, HomeFragment]", pages(started.get()).toString());
    }

    @Test
    public void rightToLeftShowsAllowedTabsReversed() {
        Locale.setDefault(new Locale("iw"));
        int before = screens().size();
        MainActivity activity = start("0", "", new Intent());
        assertEquals("[Updates, Home]", readTabs(activity).toString());
        assertEquals("[HomeFragment, UpdatesFragment]", pages(activity).toString());
        // Both the pager (it selects Home, the last page) and Home itself report the page: one event.
        assertEquals("[Home]", screens().subList(before, screens().size()).toString());
    }

    // On the start's 360 dp phone (StartMain), with real text widths, no tab label is cut.
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everyTabLabelShowsWhole() {
        assertLabelsWhole(start("1", "com.example.a,com.example.b", new Intent()));
    }

    @Test
    @Config(qualifiers = "iw-w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everyTabLabelShowsWholeRightToLeft() {
        Locale.setDefault(new Locale("iw"));
        assertLabelsWhole(start("1", "com.example.a,com.example.b", new Intent()));
    }

    private static void assertLabelsWhole(MainActivity activity) {
        PagerSlidingTabStrip strip = findStrip(activity.getWindow().getDecorView());
        assertEquals(4, strip.tabsContainer.getChildCount());
        for (int i = 0; i < strip.tabsContainer.getChildCount(); i++) {
            TextView title = (TextView) ((RelativeLayout) strip.tabsContainer.getChildAt(i)).getChildAt(0);
            assertEquals(title.getText() + " cut", 0, title.getLayout().getEllipsisCount(0));
        }
    }

    // The catalog's settings are a full store's: a Play app's page shows its creator and installs it.
    @Test
    public void startedDetailsShowCreatorAndInstallAPlayApp() throws Exception {
        DownloadStandIns.hostReady();
        AppInfoFragment alarm = DetailsStandIns.open(startOnCatalog(), "com.example.alarm");
        DetailsStandIns.waitFor(() -> DetailsStandIns.text(alarm, R.id.app_creator).equals("By Clock Works"));
        View install = alarm.getView().findViewById(R.id.install);
        assertTrue(install.isEnabled() && install.isShown());
        install.performClick();
        StoreDatabase database = new StoreDatabase(Main.getDatabase());
        DetailsStandIns.waitFor(() -> database.isInstalled("com.example.alarm"));
        assertEquals("3.0", database.getInstalledRecord("com.example.alarm").versionName);
    }

    // Showing the tabs, then a details page, sends one screen event each, named by the page's title.
    @Test
    public void tabsAndDetailsPageSendOneScreenEventEach() throws Exception {
        int before = screens().size();
        DetailsStandIns.open(startOnCatalog(), "com.example.chess");
        assertEquals("[Home, App details]", screens().subList(before, screens().size()).toString());
    }

    // The screen names that reached the analytics stand-in.
    private static List<String> screens() {
        List<String> names = new ArrayList<>();
        for (FirebaseAnalytics.LoggedEvent event
                : FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getEvents()) {
            if (event.name.equals("screen_view")) {
                names.add(event.params.getString("screen_name"));
            }
        }
        return names;
    }

    @Test
    public void notificationExtraOpensUpdatesTab() {
        // As services/NativNotificationService and the notifications send them.
        String[][] extras = {{"downloads", "1"}, {"wait_install", ""}, {"failedApps", ""}};
        for (String[] extra : extras) {
            MainActivity activity = start("1", "", new Intent().putExtra(extra[0], extra[1]));
            TabsViewPager pager = find(activity.getWindow().getDecorView(), TabsViewPager.class);
            assertEquals("Updates", pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
            assertEquals("[CategoriesFragment, UpdatesFragment]", pages(activity).toString());
        }
    }
}
