/*
 * Checks the Updates tab against rows written straight into the database. In setUp a StoreService
 * finishes its start-up sync and is registered as the bind target. Then three download rows
 * (progress 0, 700 and 501) and two update rows are written. Each test opens MainActivity with the
 * "updates" extra and finds the nested UpdatesFragment. It then drives StoreService or
 * InstallResultReceiver as the download and install code would, and compares the flattened display
 * list. The activity kept in started must be destroyed after each test.
 */
package com.callelio.nativstore.fragments2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.callelio.nativstore.Main;
import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.installer.InstallResultReceiver;
import com.callelio.nativstore.item.AppItem;
import com.callelio.nativstore.item.CategoryItem;
import com.callelio.nativstore.item.HeaderItem;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.model.record.key.StatusKey;
import com.callelio.nativstore.services.StoreService;
import com.callelio.nativstore.util.GeneralUtils;
import com.callelio.nativstore.util.UpdateSections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Updates tab shows its sections from the database: Downloads, Waiting install and Failed,
 * then Updates; a finished download moves its row from Downloads to Waiting install, also when its
 * install starts at once; downloads that end together leave the sections of the database; the
 * menu's delete-all empties the Failed section, and brings back the updates of its apps; a status
 * update of a listed update keeps one row of it; a download that starts after the list was
 * reloaded empty shows in a Downloads section.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTabTest {
    /**
     * Wraps the same Main.getDatabase() the app reads, so rows written here are the ones the tab
     * loads.
     */
    private StoreDatabase database;
    // The started activity, ended after each test so it leaves the app's event bus.
    private ActivityController<MainActivity> started;

    @Before
    public void rows() throws Exception {
        // StoreService after its start-up sync (no store server here), bound as the host would.
        StoreService service = Robolectric.buildService(StoreService.class).create().get();
        // get() blocks until the sync has ended, so it can't run alongside the rows written below.
        service.startSync().get();
        Application app = RuntimeEnvironment.getApplication();
        // MainActivity's bindService then gets this service's binder instead of creating another
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StoreService.class),
                service.onBind(null));

        database = new StoreDatabase(Main.getDatabase());
        // The first test's assertion fixes the mapping: progress 0 shows under Downloads, 700
        // under Waiting install and 501 under Failed.
        download("com.example.a", "App A", 0);
        download("com.example.b", "App B", 700);
        download("com.example.c", "App C", 501);
        update("com.example.d", "App D");
        update("com.example.e", "App E");
    }

    private void download(String pkg, String name, int status) {
        DownloadKey d = new DownloadKey(pkg);
        d.title = name;
        // Version 2 is the one getApkFile is asked for in finishedDownloadMovesToWaitingInstall.
        d.versionCode = 2;
        d.progress = status;
        d.buttonType = UpdateSections.Triggers.UpdateTrigger.DOWNLOAD_BUTTON;
        database.insertDownload(d);
    }

    private void update(String pkg, String name) {
        StatusKey u = new StatusKey(pkg);
        u.message = name;
        u.versionCode = 1;
        u.code = 2;
        u.isFree = true;
        database.insertUpdate(u);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of idling the main looper plus a 20 ms sleep, about 6 s. When the
        // condition never holds it returns quietly, and the assertion after it is what fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle, so work posted by the pass that met the condition also runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static UpdatesFragment find(FragmentManager manager) {
        // Searches depth-first through each fragment's child manager as well, because the tab can
        // sit under a child manager rather than the activity's.
        for (Fragment f : manager.getFragments()) {
            if (f instanceof UpdatesFragment) {
                return (UpdatesFragment) f;
            }
            UpdatesFragment child = find(f.getChildFragmentManager());
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    private static List<String> rows(UpdatesFragment fragment) {
        List<String> rows = new ArrayList<>();
        for (ListItemBase item : fragment.displayList) {
            // Sections print as "# title" and headers as "- title". Anything else is cast to
            // AppItem, so an item of another type throws ClassCastException.
            rows.add(item instanceof CategoryItem ? "# " + ((CategoryItem) item).title
                    : item instanceof HeaderItem ? "- " + ((HeaderItem) item).title : ((AppItem) item).title);
        }
        return rows;
    }

    @After
    public void endActivity() {
        // Every test sets started through openUpdatesTab, so it is never null here.
        started.destroy();
    }

    private UpdatesFragment openUpdatesTab() throws InterruptedException {
        // A notification's extra opens the Updates tab.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("updates", "");
        started = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = started.get();
        // A one-element array lets the lambda store the fragment it found.
        UpdatesFragment[] fragment = new UpdatesFragment[1];
        // The tab counts as open only once it has a view and its recycler has an adapter; before
        // that displayList may not be filled.
        waitFor(() -> (fragment[0] = find(activity.getSupportFragmentManager())) != null
                && fragment[0].getView() != null
                && ((RecyclerView) fragment[0].getView().findViewById(R.id.recycler)).getAdapter() != null);
        return fragment[0];
    }

    @Test
    public void sectionsComeFromTheDownloadAndUpdateRows() throws Exception {
        UpdatesFragment fragment = openUpdatesTab();

        assertEquals("[# Downloads, App A, # Waiting install, App B, # Failed, App C, # Updates, App D, App E]",
                rows(fragment).toString());
    }

    @Test
    public void deleteAllFailedEmptiesTheFailedSection() throws Exception {
        UpdatesFragment fragment = openUpdatesTab();

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_clear_failed));
        waitFor(() -> !rows(fragment).contains("# Failed"));

        assertEquals("[# Downloads, App A, # Waiting install, App B, # Updates, App D, App E]",
                rows(fragment).toString());
        // The count is 0 although App A and App B still show.
        assertEquals(0, database.countActiveDownloads());
    }

    @Test
    public void deleteAllFailedOfTheLastSectionBringsTheirUpdatesBack() throws Exception {
        // Only C's failed download remains, and C also gets an update row. After the clear, the
        // list is plain C, D and E, with no section headers at all.
        database.removeDownload("com.example.a");
        database.removeDownload("com.example.b");
        update("com.example.c", "App C");
        UpdatesFragment fragment = openUpdatesTab();

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_clear_failed));
        waitFor(() -> !rows(fragment).contains("# Failed"));

        assertEquals("[App C, App D, App E]", rows(fragment).toString());
    }

    @Test
    public void statusUpdateOfAListedUpdateKeepsOneRow() throws Exception {
        UpdatesFragment fragment = openUpdatesTab();

        // D has an update row but no download row. The cancel must leave its single row as it is,
        // not add a second one.
        Main.getDownloadController().getService().onDownloadCanceled(new DownloadKey("com.example.d"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[# Downloads, App A, # Waiting install, App B, # Failed, App C, # Updates, App D, App E]",
                rows(fragment).toString());
    }

    @Test
    public void downloadAfterAnEmptyReloadShowsItsSection() throws Exception {
        UpdatesFragment fragment = openUpdatesTab();
        for (String pkg : new String[]{"com.example.a", "com.example.b", "com.example.c"}) {
            database.removeDownload(pkg);
        }
        database.deleteUpdate("com.example.d");
        database.deleteUpdate("com.example.e");
        // Reloads with every row gone, and waits until displayList is empty.
        fragment.onDataChanged();
        waitFor(() -> rows(fragment).isEmpty());

        download("com.example.f", "App F", 0);
        // The download starts after the empty reload. The expected list also shows the Updates
        // section with its empty-list header, and a visible recycler.
        Main.getDownloadController().getService().onPurchaseStart(database.getDownloadRecord("com.example.f"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[# Downloads, App F, # Updates, - " + fragment.getString(R.string.no_items_updates) + "]",
                rows(fragment).toString());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.recycler).getVisibility());
    }

    @Test
    public void finishedDownloadMovesToWaitingInstall() throws Exception {
        UpdatesFragment fragment = openUpdatesTab();

        // As the download thread does with automatic install on: the download is done, and its
        // file is installed at once, before the tab hears of it.
        DownloadKey done = database.getDownloadRecord("com.example.a");
        done.progress = 700;
        database.updateDownload(done);
        // The file for version 2 must exist, matching the download helper's versionCode, before
        // install is called.
        GeneralUtils.getApkFile("com.example.a", 2).createNewFile();
        StoreService service = Main.getDownloadController().getService();
        // Completion and install both happen before the main looper runs anything, as the comment
        // above says.
        service.notifyRequestCompleted(done, true);
        service.install(done);
        // Runs only the next queued main-looper task, not all of them.
        shadowOf(Looper.getMainLooper()).runOneTask();

        assertEquals("[# Waiting install, App A, App B, # Failed, App C, # Updates, App D, App E]",
                rows(fragment).toString());
    }

    @Test
    public void downloadsThatEndTogetherLeaveTheSectionsOfTheDatabase() throws Exception {
        // F is written before the tab opens, so it starts under Downloads next to A.
        download("com.example.f", "App F", 0);
        UpdatesFragment fragment = openUpdatesTab();
        StoreService service = Main.getDownloadController().getService();

        // A's download ends, F's breaks off and B's install succeeds, with the package broadcast
        // that follows, all before the tab hears of any of them.
        DownloadKey a = database.getDownloadRecord("com.example.a");
        a.progress = 700;
        database.updateDownload(a);
        service.notifyRequestCompleted(a, true);
        DownloadKey f = database.getDownloadRecord("com.example.f");
        f.progress = 503;
        database.updateDownload(f);
        service.notifyRequestCompleted(f, false);
        new InstallResultReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent().putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.b"));
        // The package-added intent for B follows the install result, as the system broadcast
        // would.
        service.onStartCommand(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.b")), 0, 1);
        // Waits for both the empty Downloads section and B's removal; the other changes are
        // checked by the assertion.
        waitFor(() -> !rows(fragment).contains("# Downloads") && !rows(fragment).contains("App B"));

        // F, whose download broke off with progress 503, lands under Failed ahead of the older C.
        assertEquals("[# Waiting install, App A, # Failed, App F, App C, # Updates, App D, App E]",
                rows(fragment).toString());
    }
}
