/*
 * Checks the installed apps screen on Robolectric against packages placed in the shadow package
 * manager. install registers a package together with a launcher activity, and startOnHome binds a
 * StoreService and starts MainActivity at Home. Each test then opens the screen from Home's menu
 * and polls the database and the list through ListScreens.waitFor. Intents that reach StoreService
 * are handed to it by hand through onStartCommand or startSync, so startOnHome has to run before
 * any of these calls.
 */
package com.callelio.nativstore.lists;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.fragments2.HomeFragment;
import com.callelio.nativstore.fragments2.InstalledAppsFragment;
import com.callelio.nativstore.services.StoreService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.store.StoreServer;

/**
 * The installed apps screen, opened from a store page's menu, lists the device's launchable
 * packages (the installed table that the installed-apps sync fills); when a package is removed
 * from the device its row goes, and one that is added gets its row, also on a screen opened empty.
 */
@RunWith(RobolectricTestRunner.class)
public class InstalledAppsScreenTest {
    private StoreServer server;
    /**
     * Set by startOnHome and used directly by the tests, so it is null until startOnHome has run.
     */
    private StoreService service;

    @Before
    public void startServer() throws Exception {
        server = ListScreens.server(new File("stubs/data/catalog.json"));
    }

    @After
    public void stopServer() {
        ListScreens.stop(server);
    }

    /**
     * Adds the package as enabled, with versionCode 3 and versionName "1.3", under the given
     * label, then adds a launcher resolve info so that a MAIN/LAUNCHER query restricted to the
     * package finds an activity named pkg + ".Main".
     */
    private static void install(String pkg, String label) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = 3;
        info.versionName = "1.3";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = true;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
    }

    // StoreService bound as the host would, then the app started and showing Home.
    private MainActivity startOnHome() {
        Application app = RuntimeEnvironment.getApplication();
        // setupService creates the service, and the next call makes any bindService to this
        // component receive its binder, so the activity shares this instance with the test.
        service = Robolectric.setupService(StoreService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, StoreService.class), service.onBind(null));
        MainActivity activity = ListScreens.start();
        // find searches the activity's fragments and every nested child manager, so Home is found
        // even when it sits inside a container fragment.
        ListScreens.waitFor(() -> ListScreens.find(activity, HomeFragment.class) != null);
        return activity;
    }

    /**
     * Sorting makes the comparison independent of the order the screen shows, so "Paint Box"
     * always comes before "Quick Notes".
     */
    private static List<String> sortedRows(InstalledAppsFragment page) {
        List<String> rows = new ArrayList<>(ListScreens.rows(ListScreens.list(page)));
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void listsInstalledAppsAndDropsARemovedOne() {
        install("com.example.notes", "Quick Notes");
        install("org.example.paint", "Paint Box");
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = startOnHome();
        HomeFragment home = ListScreens.find(activity, HomeFragment.class);
        // The start's sync has filled the installed table (the screen reads it once when opened).
        ListScreens.waitFor(() -> activity.database.isInstalled("com.example.notes")
                && activity.database.isInstalled("org.example.paint"));

        // The menu item is passed straight to Home's handler with the installed-apps id, so no
        // real menu has to be inflated.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_installed_apps));
        // count returns 0 while the view or adapter is still missing, so the condition stays false
        // until both rows are bound.
        ListScreens.waitFor(() -> ListScreens.find(activity, InstalledAppsFragment.class) != null
                && ListScreens.count(ListScreens.find(activity, InstalledAppsFragment.class)) == 2);
        InstalledAppsFragment page = ListScreens.find(activity, InstalledAppsFragment.class);
        assertEquals(Arrays.asList("Paint Box", "Quick Notes"), sortedRows(page));

        // The package leaves the device: the system's broadcast reaches StoreService.
        shadowOf(app.getPackageManager()).deletePackage("org.example.paint");
        // The broadcast carries the package in a "package:" URI.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.paint")));
        // Waits until at least one service start has been recorded.
        ListScreens.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        // Discards recorded starts, such as one made for a sync, until the removal intent appears.
        while (!Intent.ACTION_PACKAGE_REMOVED.equals(started.getAction())) {
            started = shadowOf(app).getNextStartedService();
        }
        // The removal intent is delivered to the bound instance with start id 2, so the change
        // shows on the page that is already open.
        service.onStartCommand(started, 0, 2);
        ListScreens.waitFor(() -> ListScreens.count(page) == 1);
        assertEquals(Collections.singletonList("Quick Notes"), ListScreens.rows(ListScreens.list(page)));

        // A package that comes to the device gets its row in the installed table.
        install("org.example.chat", "Chat");
        // The added intent skips the broadcast and goes to the service directly, with start id 3.
        service.onStartCommand(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.chat")), 0, 3);
        // Only the installed table is checked here, not the open page.
        ListScreens.waitFor(() -> activity.database.isInstalled("org.example.chat"));
    }

    @Test
    public void emptyListShowsAnAppInstalledLater() throws Exception {
        MainActivity activity = startOnHome();
        ListScreens.find(activity, HomeFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_installed_apps));
        // Waits for the empty message to show, which confirms the page opened with no rows.
        ListScreens.waitFor(() -> ListScreens.find(activity, InstalledAppsFragment.class) != null
                && ListScreens.find(activity, InstalledAppsFragment.class).getView().findViewById(R.id.tv_empty_msg)
                .getVisibility() == View.VISIBLE);
        InstalledAppsFragment page = ListScreens.find(activity, InstalledAppsFragment.class);

        // An app comes to the device and a sync finds it: the empty screen shows it.
        install("com.example.notes", "Quick Notes");
        // get() blocks until the sync has finished, and only then does the poll for the new row
        // begin.
        service.startSync().get();
        ListScreens.waitFor(() -> ListScreens.count(page) == 1);
        assertEquals(Collections.singletonList("Quick Notes"), ListScreens.rows(ListScreens.list(page)));
    }
}
