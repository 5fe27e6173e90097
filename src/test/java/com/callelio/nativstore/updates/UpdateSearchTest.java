/*
 * Installs three packages in the shadow package manager, starts the store and Play servers on the
 * shared catalog and lets DownloadStandIns bind StoreService, whose start-up work fills the
 * updates table. The tests read that table directly, run Update all through the download
 * controller or the Updates tab's menu, and tap row buttons in MainActivity's lists found through
 * ListScreens, polling until the downloads finish. Chess at catalog 12 and checkers at 3 are newer
 * than the installed 10 and 1; sudoku's installed 40 matches the catalog, so it never becomes an
 * update.
 */
package com.callelio.nativstore.updates;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callelio.nativstore.Main;
import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.fragments2.HomeFragment;
import com.callelio.nativstore.fragments2.InstalledAppsFragment;
import com.callelio.nativstore.fragments2.UpdatesFragment;
import com.callelio.nativstore.lists.ListScreens;
import com.callelio.nativstore.model.record.key.StatusKey;
import com.callelio.nativstore.util.UpdateSections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import stubs.play.PlayServer;
import stubs.store.StoreServer;

/**
 * The update search at start: the installed packages go to the store stand-in, and the packages
 * whose catalog version is newer become the rows of the updates table that the Updates tab shows.
 * Update all then downloads and installs each of them, and the installed apps screen shows their
 * new versions; a row's Update button updates its app alone. On the Updates tab the updates pass
 * through its sections, and each notification opens its own section.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateSearchTest {
    private StoreServer store;
    private PlayServer play;
    private StoreDatabase database;

    /**
     * Registers an enabled package whose version name is "v" plus the code, for example v10; an
     * update replaces it with the catalog's name, such as 1.2.
     */
    private static void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.versionName = "v" + versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Before
    public void setUp() throws Exception {
        // catalog: chess 12, checkers 3, sudoku 40
        install("com.example.chess", 10);
        install("com.example.checkers", 1);
        install("com.example.sudoku", 40);
        // The shared data file is read in place, not copied, so no test here writes to it.
        File catalog = new File("stubs/data/catalog.json");
        store = ListScreens.server(catalog);
        play = new PlayServer(catalog, 0).start();

        database = new StoreDatabase(Main.getDatabase());
        HashMap<String, String> props = new HashMap<>();
        // Saved together with the Play props by DownloadStandIns.start.
        props.put("installs", "2");
        DownloadStandIns.start(database, play, props);
    }

    @After
    public void tearDown() {
        ListScreens.stop(store);
        play.stop();
    }

    /**
     * Finds the row by its text among ListScreens.rows and clicks its action button; the row must
     * be laid out, since findViewHolderForAdapterPosition returns only attached holders, and a
     * missing text gives index -1.
     */
    private static void tapActionButton(RecyclerView list, String name) {
        int row = ListScreens.rows(list).indexOf(name);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.action_button).performClick();
    }

    @Test
    public void newerCatalogVersionsBecomeUpdates() {
        // Sorted through a TreeSet, so the map's order does not matter; sudoku is absent because
        // its versions are equal.
        assertEquals("[com.example.checkers, com.example.chess]",
                new TreeSet<>(database.getFreeUpdatesMap(SettingsManager.getPlayLoginSettings()).keySet()).toString());
        // The chess update row carries the catalog's version code 12.
        assertEquals(12, database.getUpdateRecord("com.example.chess").code);
    }

    @Test
    public void updateAllDownloadsAndInstallsBoth() throws Exception {
        Main.getDownloadController().updateAll(UpdateSections.Triggers.UpdateTrigger.UPDATE_ALL_BUTTON, true);

        // Up to 400 rounds of a looper idle plus 50 ms, about 20 seconds, until both installed
        // records show the catalog codes; no failure on timeout, the assertions below report it.
        for (int i = 0; i < 400 && (database.getInstalledRecord("com.example.checkers").versionCode != 3
                || database.getInstalledRecord("com.example.chess").versionCode != 12); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertEquals(12, database.getInstalledRecord("com.example.chess").versionCode);
        assertEquals(3, database.getInstalledRecord("com.example.checkers").versionCode);
        // Both updates are installed, so no free update is left.
        assertEquals(0, database.getFreeUpdatesMap(SettingsManager.getPlayLoginSettings()).size());

        // The installed apps screen shows the versions the updates brought.
        MainActivity activity = ListScreens.start();
        // Opens the installed apps screen from the Home fragment's menu and waits up to 15 seconds
        // for two rows.
        ListScreens.waitFor(15000, () -> ListScreens.find(activity, HomeFragment.class) != null);
        ListScreens.find(activity, HomeFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_installed_apps));
        ListScreens.waitFor(15000, () -> ListScreens.count(ListScreens.find(activity, InstalledAppsFragment.class)) == 2);
        RecyclerView list = ListScreens.list(ListScreens.find(activity, InstalledAppsFragment.class));
        TreeSet<String> labels = new TreeSet<>();
        for (int i = 0; i < 2; i++) {
            // The version label is the last child of each row's label container; the labels are
            // sorted because row order is not fixed.
            ViewGroup texts = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.label_container);
            labels.add(((TextView) texts.getChildAt(texts.getChildCount() - 1)).getText().toString());
        }
        assertEquals("[Version 0.3, Version 1.2]", labels.toString());
    }

    @Test
    public void updateButtonOfARowInstallsItsNewVersion() throws Exception {
        MainActivity activity = ListScreens.start();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
        // Page 3 of the pager is the Updates tab; the wait ends when its list has a row.
        ListScreens.waitFor(15000, () -> ListScreens.count(ListScreens.find(activity, UpdatesFragment.class)) > 0);
        // Only the Chess Master row is tapped, so checkers stays at 1 while chess reaches 12 with
        // the catalog's version name.
        tapActionButton(ListScreens.list(ListScreens.find(activity, UpdatesFragment.class)), "Chess Master");
        ListScreens.waitFor(30000, () -> database.getInstalledRecord("com.example.chess").versionCode == 12);
        assertEquals("1.2", database.getInstalledRecord("com.example.chess").versionName);
        assertEquals(1, database.getInstalledRecord("com.example.checkers").versionCode);
    }

    @Test
    public void updatesPassThroughTheSectionsOfTheUpdatesTab() throws Exception {
        // Written to the app's default preferences file before the activity starts, so the tab
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.callelio.nativstore_preferences", 0).edit()
                .putBoolean("pref_install_policy", false).commit();
        MainActivity activity = ListScreens.start();
        // a swipe to the last page, the Updates tab
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
        ListScreens.waitFor(15000, () -> ListScreens.count(ListScreens.find(activity, UpdatesFragment.class)) > 0);
        UpdatesFragment tab = ListScreens.find(activity, UpdatesFragment.class);
        RecyclerView list = ListScreens.list(tab);
        // Both update titles are listed; the TreeSet ignores their order.
        assertEquals("[Checkers, Chess Master]", new TreeSet<>(ListScreens.rows(list)).toString());

        // Update all with automatic install off: the first download waits for Install while the
        // second is queued; the stand-in breaks the second one off.
        List<StatusKey> updates = database.getUpdates(SettingsManager.getPlayLoginSettings());
        // Which app comes first is taken from the database, not fixed here; the second one's
        // package is the one whose next file request breaks off.
        String first = updates.get(0).message;
        String second = updates.get(1).message;
        play.delivery().failDownloads(updates.get(1).packageName, 1);
        tab.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_update_all));
        // The wait, at most 30 seconds, ends only when the rows match this exact sequence, section
        // texts included.
        ListScreens.waitFor(30000, () -> ListScreens.rows(list).equals(
                Arrays.asList("Waiting install", first, "Failed", second, "Updates", "")));

        // The notifications now shown, of the updates, the finished and the failed download,
        // each open their own section.
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications 401, 402 and 403 pair by index with these keys; for example, sending 402's
        // content intent must start an activity whose extras hold wait_install alone.
        String[] extras = {"updates", "wait_install", "failedApps"};
        for (int i = 0; i < 3; i++) {
            shadowOf(manager).getNotification(401 + i).contentIntent.send();
            assertEquals(extras[i], String.join(",", shadowOf(app).getNextStartedActivity().getExtras().keySet()));
        }

        // Retry completes the failed one (nothing else is queued, so it is installed at once).
        tapActionButton(list, second);
        // The fail counter is spent, so the retried download completes and its record is deleted;
        // with nothing else queued, its row leaves the Failed section.
        ListScreens.waitFor(30000, () -> database.getDownloadRecord(updates.get(1).packageName) == null
                && ListScreens.rows(list).equals(Arrays.asList("Waiting install", first, "Updates", "")));

        // Install installs the waiting one, and its row leaves the tab.
        tapActionButton(list, first);
        // The wait ends when the waiting app's record is gone and its title no longer appears
        // among the rows.
        ListScreens.waitFor(30000, () -> database.getDownloadRecord(updates.get(0).packageName) == null
                && !ListScreens.rows(list).contains(first));
        // Both packages end at the catalog's version codes.
        assertEquals(3, database.getInstalledRecord("com.example.checkers").versionCode);
        assertEquals(12, database.getInstalledRecord("com.example.chess").versionCode);
    }
}
