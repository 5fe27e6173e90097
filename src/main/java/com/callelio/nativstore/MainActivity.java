package com.callelio.nativstore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.callelio.nativstore.adapters.BaseItemAdapter;
import com.callelio.nativstore.analytics.AnalyticsTracker;
import com.callelio.nativstore.bus.EventBus;
import com.callelio.nativstore.bus.Subscribe;
import com.callelio.nativstore.bus.events.AppClickEvent;
import com.callelio.nativstore.bus.events.CallEvent;
import com.callelio.nativstore.bus.events.CancelDownloadEvent;
import com.callelio.nativstore.bus.events.DeleteDownloadEvent;
import com.callelio.nativstore.bus.events.DownloadEvent;
import com.callelio.nativstore.bus.events.InstallDownloadedEvent;
import com.callelio.nativstore.bus.events.ItemSelectedEvent;
import com.callelio.nativstore.bus.events.LongPressEvent;
import com.callelio.nativstore.bus.events.ResumeDownloadEvent;
import com.callelio.nativstore.bus.events.SystemMessageEvent;
import com.callelio.nativstore.bus.events.UpdateRequestEvent;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.fragments.AppFragment;
import com.callelio.nativstore.fragments2.AppInfoFragment;
import com.callelio.nativstore.fragments2.AppListFragment;
import com.callelio.nativstore.fragments2.CategoryFragment;
import com.callelio.nativstore.fragments2.DebugFragment;
import com.callelio.nativstore.fragments2.SearchFragment;
import com.callelio.nativstore.fragments2.TabsFragment;
import com.callelio.nativstore.fragments2.UpdatesFragment;
import com.callelio.nativstore.model.ListRow;
import com.callelio.nativstore.model.record.InstallRecord;
import com.callelio.nativstore.model.record.RecordBase;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.model.record.key.StatusKey;
import com.callelio.nativstore.services.StoreService;
import com.callelio.nativstore.services.StoreServiceListener;
import com.callelio.nativstore.util.AppStatus;
import com.callelio.nativstore.util.UpdateSections;
import com.callelio.nativstore.activities.OtaActivity;
import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.util.ClockUtils;
import com.callelio.nativstore.util.SyncUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity. It holds the store database the fragments read, the bound StoreService,
 * the navigation helper and the download controller; it shows the tabs (TabsFragment) and pushes
 * the other pages over them, and it acts on the events the lists post on the EventBus.
 */
public class MainActivity extends AppCompatActivity {

    public StoreDatabase database;
    public StoreService storeService;
    public Navigator navigator;
    public DownloadController downloadController;
    // Set by the first tab page once it has made itself the current fragment.
    public boolean initialized = false;

    private TabsFragment tabsFragment;
    private AppFragment currentFragment;
    private boolean serviceBound = false;
    private final List<StoreServiceListener> serviceListeners = new ArrayList<>();

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            storeService = ((StoreService.StoreBinder) service).getService();
            serviceBound = true;
            for (StoreServiceListener listener : serviceListeners) {
                storeService.registerListener(listener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            storeService = null;
            serviceBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages get this activity only from their newInstance, so none is restored from a saved
        // state (after a configuration change or process death): the tabs below are made anew.
        super.onCreate(null);
        setContentView(R.layout.activity_main);

        database = new StoreDatabase(Main.getDatabase());
        navigator = new Navigator(this);
        downloadController = Main.getDownloadController();
        new AnalyticsTracker(this);

        EventBus.getInstance().register(this);
        bindService(new Intent(this, StoreService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        tabsFragment = TabsFragment.newInstance(this, getIntent().getExtras());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, tabsFragment)
                .commit();
        openOtaIfOffered();
    }

    // The settings offer a newer version of the store itself: the self-update screen opens, unless
    // the user chose "later" on it within the last day (pref_ota_rml; it then comes back here with
    // the FOTA extra).
    private void openOtaIfOffered() {
        new SettingsManager(database);
        long later = android.preference.PreferenceManager.getDefaultSharedPreferences(this).getLong("pref_ota_rml", 0);
        int ownVersion;
        try {
            ownVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return;
        }
        if (SettingsManager.getInt("version_code") > ownVersion
                && !android.text.TextUtils.isEmpty(SettingsManager.getString("url"))
                && !getIntent().getBooleanExtra("com.callelio.nativstore.FOTA", false)
                && ClockUtils.now().getTime() - later >= SyncUtils.ONE_DAY) {
            startActivity(new Intent(this, OtaActivity.class));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Back on the tabs, onTabsCreated reads the new extras.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            openUpdatesFromExtras();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(this);
        if (serviceBound) {
            for (StoreServiceListener listener : serviceListeners) {
                storeService.unregisterListener(listener);
            }
            unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onDestroy();
    }

    // A page that is told what StoreService does, from now on (AppFragment.attachActivity).
    public void addServiceListener(StoreServiceListener listener) {
        serviceListeners.add(listener);
        if (storeService != null) {
            storeService.registerListener(listener);
        }
    }

    public void removeServiceListener(StoreServiceListener listener) {
        serviceListeners.remove(listener);
        if (storeService != null) {
            storeService.unregisterListener(listener);
        }
    }

    // The tab pager is ready: act on the launch extras.
    public void onTabsCreated() {
        openUpdatesFromExtras();
    }

    // Notifications open the app with "updates", "wait_install", "failedApps" or "installed":
    // each opens the Updates tab, at the section it names.
    private void openUpdatesFromExtras() {
        Intent intent = getIntent();
        if (intent.hasExtra("updates")) {
            tabsFragment.showUpdatesSection(UpdatesFragment.Section.UPDATES, intent.getStringExtra("updates"));
        } else if (intent.hasExtra("wait_install")) {
            tabsFragment.showUpdatesSection(UpdatesFragment.Section.WAIT_INSTALL, intent.getStringExtra("wait_install"));
        } else if (intent.hasExtra("failedApps")) {
            tabsFragment.showUpdatesSection(UpdatesFragment.Section.FAILED, intent.getStringExtra("failedApps"));
        } else if (intent.hasExtra("installed")) {
            tabsFragment.showUpdatesSection(0, intent.getStringExtra("installed"));
        } else if (intent.hasExtra("downloads")) {
            // A push that syncs packages (NativNotificationService) opens the Downloads section.
            tabsFragment.showUpdatesSection(UpdatesFragment.Section.ONGOING, intent.getStringExtra("downloads"));
        }
    }

    // The search box, first in every page's menu: a query opens the search page, or searches
    // again on the search page shown.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, R.id.menu_item_search, 1, R.string.search);
        final SearchView searchView = new SearchView(this);
        item.setActionView(searchView);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                openSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    public void openSearch(String query) {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (shown instanceof SearchFragment) {
            ((SearchFragment) shown).setQuery(query);
        } else {
            pushFragment(SearchFragment.newInstance(new Bundle(), this, query));
        }
    }

    // The page shown (the visible tab page or a details page) owns the title. Analytics gets a
    // screen, under the page's title, when another page is shown: in a right-to-left locale both
    // the pager and Home report Home at the start.
    public void setCurrentFragment(AppFragment fragment, boolean fromPager, boolean addToBackStack) {
        if (fragment != currentFragment) {
            AnalyticsTracker.logScreen(this, fragment.getTitle(this), fragment.getClass().getSimpleName());
        }
        currentFragment = fragment;
        supportInvalidateOptionsMenu();
    }

    // Shows a page over the tabs; back returns to the tabs.
    public void pushFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    public void drawDebugFragment(AppFragment fragment) {
        fragment.attachActivity(this);
        pushFragment(fragment);
    }

    // The "more" list of a section header.
    public void drawMoreItems(ItemSelectedEvent event) {
        ListRow row = event.item;
        if (row.getViewType() == BaseItemAdapter.ItemType.TYPE_SUBCATEGORY) {
            pushFragment(AppListFragment.newInstance(new Bundle(), this, row.getTitle(), row.getViewType(), row.getPosition()));
        } else {
            pushFragment(AppListFragment.newInstance(new Bundle(), this, row.getTitle(), row.getViewType(), row.getTags()));
        }
    }

    public void startUpdateAll(UpdateSections.Triggers.UpdateTrigger trigger, boolean checkedOnly) {
        downloadController.updateAll(trigger, checkedOnly);
    }

    public void startDownload(InstallRecord record, UpdateSections.Triggers.UpdateTrigger trigger) {
        DownloadKey download = new DownloadKey(record.packageName);
        download.versionCode = record.versionCode;
        download.title = record.name;
        download.buttonType = trigger;
        downloadController.queue(download);
    }

    // The download from the app details page, at the version its details record names.
    public void startDownload(RecordBase details, UpdateSections.Triggers.UpdateTrigger trigger) {
        DownloadKey download = new DownloadKey(details.packageName);
        download.versionCode = details.versionCode;
        download.versionName = details.versionName;
        download.title = details.name;
        download.buttonType = trigger;
        downloadController.queue(download);
    }

    // The update of an installed app, at the version its update record offers.
    public void startDownload(String packageName, UpdateSections.Triggers.UpdateTrigger trigger) {
        StatusKey update = database.getUpdateRecord(packageName);
        if (update == null) {
            return;
        }
        DownloadKey download = new DownloadKey(packageName);
        download.versionCode = update.code;
        download.versionName = update.updateVersionName;
        download.title = update.message;
        download.buttonType = trigger;
        downloadController.queue(download);
    }

    public void retryDownload(DownloadKey download) {
        downloadController.retry(download);
    }

    public void deleteDownload(String packageName, int versionCode) {
        storeService.cancelDownload(packageName);
    }

    // Deletes every download that waits for install; the Updates tab drops the section.
    public void clearWaitInstall() {
        List<String> packages = new ArrayList<>();
        for (DownloadKey download : database.getCompletedDownloadRecords()) {
            database.removeDownload(download.packageName);
            AppStatus.deleteFiles(download.packageName, download.versionCode);
            packages.add(download.packageName);
        }
        for (StoreServiceListener listener : serviceListeners) {
            if (listener instanceof UpdatesFragment) {
                ((UpdatesFragment) listener).onWaitInstallChanged(packages);
            }
        }
    }

    // Deletes every failed download; the Updates tab drops the section.
    public void clearFailedDownloads() {
        List<String> packages = new ArrayList<>();
        for (DownloadKey download : database.getDownloadStates()) {
            if (download.progress >= 300 && download.progress != 700) {
                database.removeDownload(download.packageName);
                AppStatus.deleteFiles(download.packageName, download.versionCode);
                packages.add(download.packageName);
            }
        }
        for (StoreServiceListener listener : serviceListeners) {
            if (listener instanceof UpdatesFragment) {
                ((UpdatesFragment) listener).onFailedChanged(packages);
            }
        }
    }

    @Subscribe
    public void onAppClick(AppClickEvent event) {
        AppInfoFragment fragment = AppInfoFragment.newInstance(new Bundle(), event.packageName, this);
        setCurrentFragment(fragment, false, true);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (event.iconView != null && event.nameView != null) {
            ViewCompat.setTransitionName(event.iconView, event.packageName + ".icon");
            ViewCompat.setTransitionName(event.nameView, event.packageName + ".name");
            transaction.addSharedElement(event.iconView, event.packageName + ".icon");
            transaction.addSharedElement(event.nameView, event.packageName + ".name");
        }
        transaction.replace(R.id.main_container, fragment).addToBackStack(null).commit();
    }

    @Subscribe
    public void onItemSelected(ItemSelectedEvent event) {
        drawMoreItems(event);
    }

    @Subscribe
    public void onSystemMessages(SystemMessageEvent event) {
        pushFragment(CategoryFragment.newInstance(new Bundle(), this));
    }

    @Subscribe
    public void onLongPress(LongPressEvent event) {
        drawDebugFragment(DebugFragment.create(this));
    }

    @Subscribe
    public void onCall(CallEvent event) {
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(event.url)));
    }

    @Subscribe
    public void onDownload(DownloadEvent event) {
        startDownload(event.record, UpdateSections.Triggers.UpdateTrigger.DOWNLOAD_BUTTON);
    }

    @Subscribe
    public void onUpdateRequest(UpdateRequestEvent event) {
        startDownload(event.packageName, event.trigger);
    }

    @Subscribe
    public void onResumeDownload(ResumeDownloadEvent event) {
        retryDownload(database.getDownloadRecord(event.packageName));
    }

    @Subscribe
    public void onDeleteDownload(DeleteDownloadEvent event) {
        deleteDownload(event.packageName, event.versionCode);
    }

    @Subscribe
    public void onCancelDownload(CancelDownloadEvent event) {
        storeService.cancelDownload(event.packageName);
    }

    @Subscribe
    public void onInstallDownloaded(InstallDownloadedEvent event) {
        storeService.install(event.download);
    }
}
