/*
 * Shows the Logger's entries as ErrorItem rows in a RecyclerView, with two buttons that switch
 * timestamp and tag display for every row. onViewCreated copies Logger.getEntries into items,
 * builds the LogAdapter over that same list and only then registers as a Logger listener. After
 * that, new entries arrive through onItemAdded, which posts addEntry to the UI thread, and
 * onResume reloads the list when its size no longer matches the log. The many package, download
 * and install callbacks pass package names on to selectPackage or selectPackages, and a few of
 * them post that work to the UI thread first.
 */
package com.callelio.nativstore.fragments2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.adapters.list.LogAdapter;
import com.callelio.nativstore.fragments.AppFragment;
import com.callelio.nativstore.http.LoginResult;
import com.callelio.nativstore.loading.circularprogressbar.CircularProgressBar;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.model.AppDetails.AppSummary;
import com.callelio.nativstore.item.ErrorItem;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.threads.GetUpdates;
import com.callelio.nativstore.threads.state.AppInfoResult;
import com.callelio.nativstore.threads.state.GopResult;
import com.callelio.nativstore.util.log.LogEntry;
import com.callelio.nativstore.util.log.LogListener;
import com.callelio.nativstore.util.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DebugFragment extends AppFragment implements LogListener {

    public static final String TAG = DebugFragment.class.getSimpleName();

    private LinearLayout buttonsContainer;
    private TextView showTagButton;
    private CircularProgressBar progressBar;
    private TextView emptyMessage;
    private TextView showTimestampButton;

    /**
     * Stays null until onViewCreated builds the view, and addEntry, onResume and both button
     * handlers check it before touching the list.
     */
    LogAdapter adapter;
    /**
     * The same list instance is handed to LogAdapter, so each change here must be followed by a
     * notify call on the adapter.
     */
    List<ListItemBase> items = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * These defaults show the tag and hide the timestamp; toItem copies both flags into every new
     * row.
     */
    boolean showTag = true;
    boolean showTimestamp = false;

    /**
     * When the list is empty, the toggle buttons are hidden along with the list, because there are
     * no rows for them to change.
     */
    private void updateEmptyState() {
        if (this.items.size() > 0) {
            this.emptyMessage.setVisibility(View.GONE);
            this.recyclerView.setVisibility(View.VISIBLE);
            this.buttonsContainer.setVisibility(View.VISIBLE);
        } else {
            this.buttonsContainer.setVisibility(View.GONE);
            this.recyclerView.setVisibility(View.GONE);
            this.emptyMessage.setText("לא נמצאו פריטים.");
            this.emptyMessage.setVisibility(View.VISIBLE);
        }
    }

    private void showDebugTitle() {
        mainActivity.setTitle("Debug");
    }

    /**
     * Use this factory to build the fragment, since it attaches the activity that later methods
     * reach through mainActivity.
     */
    public static DebugFragment create(MainActivity mainActivity) {
        DebugFragment mainFragment = new DebugFragment();
        mainFragment.attachActivity(mainActivity);
        return mainFragment;
    }

    private ErrorItem toItem(LogEntry entry) {
        ErrorItem item = new ErrorItem();
        item.timestamp = entry.timestamp;
        item.code = entry.code;
        item.message = entry.message;
        item.details = entry.details;
        item.error = entry.error;
        // The timestamp flag is stored in retryable and the tag flag in dismissed, and the button
        // handlers rewrite the same two fields.
        item.retryable = showTimestamp;
        item.dismissed = showTag;
        return item;
    }

    /**
     * Joins the three arrays in a fixed order and keeps duplicates. For example, gp ["a"], updated
     * ["b","c"] and removed [] select "a", "b" and "c" in that order.
     */
    private void handleUpdates(GetUpdates.UpdateResult updateResult) {
        List<String> result = new ArrayList<>();
        if (updateResult.gpUpdatePackages.length > 0) {
            result.addAll(Arrays.asList(updateResult.gpUpdatePackages));
        }
        if (updateResult.updatedPackages.length > 0) {
            result.addAll(Arrays.asList(updateResult.updatedPackages));
        }
        if (updateResult.removedPackages.length > 0) {
            result.addAll(Arrays.asList(updateResult.removedPackages));
        }
        if (result.size() > 0) {
            for (String packageName : result) {
                selectPackage(packageName);
            }
        }
    }

    /**
     * Does nothing until onViewCreated has created the adapter. It must run on the UI thread,
     * which is why onItemAdded posts it. Only the new last row is notified, at index size - 1, and
     * the first row replaces the empty message with the list.
     */
    private void addEntry(final LogEntry entry) {
        if (adapter != null) {
            items.add(toItem(entry));
            recyclerView.getAdapter().notifyItemInserted(items.size() - 1);
            updateEmptyState();
        }
    }

    /**
     * Replaces the rows with a fresh snapshot of the log but notifies nothing, so the caller must
     * refresh the adapter (onResume does) or attach it afterwards (onViewCreated does).
     */
    private void loadEntries() {
        items.clear();
        List<LogEntry> entries = Logger.getEntries();
        if (!entries.isEmpty()) {
            for (LogEntry entry : entries) {
                items.add(toItem(entry));
            }
        }
    }

    /**
     * The list is raw, so each element is cast to String, and an element of any other type throws
     * ClassCastException.
     */
    private void processNames(List list) {
        for (Object packageName : list) {
            selectPackage((String) packageName);
        }
    }

    @Override
    public void onDataChanged() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dev_fragment, container, false);
        progressBar = view.findViewById(R.id.progress_bar);
        emptyMessage = view.findViewById(R.id.tv_empty_msg);
        buttonsContainer = view.findViewById(R.id.buttons_container);
        showTimestampButton = view.findViewById(R.id.show_timestamp);
        showTagButton = view.findViewById(R.id.show_tag);
        recyclerView = view.findViewById(R.id.recycler);
        return view;
    }

    @Override
    public void onProgressUpdated(int status, int errorCode) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each click flips the flag, writes it into every row and redraws the whole list, since
        // any row may change. The cast to ErrorItem holds because toItem creates every row this
        // class adds.
        showTimestampButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (adapter != null) {
                    showTimestamp = !showTimestamp;
                    for (ListItemBase item : items) {
                        ((ErrorItem) item).retryable = showTimestamp;
                    }
                    adapter.notifyDataSetChanged();
                    if (showTimestamp) {
                        DebugFragment.this.showTimestampButton.setText("הסתר תאריך");
                    } else {
                        DebugFragment.this.showTimestampButton.setText("הצג תאריך");
                    }
                }
            }
        });
        this.showTagButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (adapter != null) {
                    showTag = !showTag;
                    for (ListItemBase item : items) {
                        ((ErrorItem) item).dismissed = showTag;
                    }
                    adapter.notifyDataSetChanged();
                    if (showTag) {
                        DebugFragment.this.showTagButton.setText("הסתר תג");
                    } else {
                        DebugFragment.this.showTagButton.setText("הצג תג");
                    }
                }
            }
        });
        // The fields outlive the view, so a rebuilt view gets labels that match the flags already
        // set.
        if (showTimestamp) {
            showTimestampButton.setText("הסתר תאריך");
        } else {
            showTimestampButton.setText("הצג תאריך");
        }
        if (showTag) {
            showTagButton.setText("הסתר תג");
        } else {
            showTagButton.setText("הצג תג");
        }
        // The snapshot is taken before the adapter is created, so the adapter starts out holding
        // the full list.
        loadEntries();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(mainActivity, DividerItemDecoration.VERTICAL);
        Drawable drawable = getResources().getDrawable(R.drawable.category_divider);
        // Without the divider, view setup stops here with an exception, before the adapter is
        // attached or the listener registered.
        if (drawable == null) {
            throw new IllegalArgumentException("Drawable cannot be null.");
        }
        itemDecoration.setDrawable(drawable);
        recyclerView.addItemDecoration(itemDecoration);
        adapter = new LogAdapter(items);
        recyclerView.setAdapter(adapter);
        // The progress bar is hidden only after the list and its adapter are in place.
        progressBar.setVisibility(View.GONE);
        updateEmptyState();
        // Registration comes last, so any onItemAdded that follows finds the adapter ready for
        // addEntry.
        Logger.addListener(this);
    }

    @Override
    public void onTaskCompleted(GetUpdates.UpdateResult result) {
        // The names are handled on the UI thread, where the selection changes.
        mainActivity.runOnUiThread(() -> handleUpdates(result));
    }

    @Override
    public void onTaskCompleted(AppInfoResult result) {
        // Unlike the update result, this name is handled on the thread that delivered the
        // callback.
        selectPackage(result.app.packageName);
    }

    @Override
    public void onAppStateChanged(GopResult result, boolean b) {
        super.onAppStateChanged(result, b);
    }

    @Override
    public void onAppStateChanged(DownloadKey key, boolean b) {
        // This callback and the package callbacks below forward only the name to selectPackage, on
        // the calling thread.
        selectPackage(key.packageName);
    }

    @Override
    public void onInstallFailed(DownloadKey key) {
        selectPackage(key.packageName);
    }

    @Override
    public void onInstallStart(DownloadKey key) {
        selectPackage(key.packageName);
    }

    @Override
    public void onDownloadCompleted(DownloadKey key, boolean b) {
        selectPackage(key.packageName);
    }

    @Override
    public void onAppDetailsLoaded(LoginResult appInfo, boolean b, AppSummary summary) {
        super.onAppDetailsLoaded(appInfo, b, summary);
    }

    @Override
    public void onPackageError(String packageName) {
        selectPackage(packageName);
    }

    @Override
    public void onDownloadProgress(String packageName, long totalSize, long downloaded) {
        // Only the name is used; the size and progress values are ignored.
        selectPackage(packageName);
    }

    @Override
    public void onPackageStarted(String packageName) {
        selectPackage(packageName);
    }

    @Override
    public void onPackageStatusChanged(String packageName, boolean b) {
        selectPackage(packageName);
    }

    @Override
    public void onPackagesLoaded(List<String> names, boolean b) {
        // The title is changed on the UI thread, where loadAsync delivers this callback.
        mainActivity.runOnUiThread(() -> showDebugTitle());
        // Only the title is posted to the UI thread; the names are passed to selectPackages on the
        // thread that delivered them.
        selectPackages(names);
    }

    @Override
    public void onSyncStarted() {
    }

    @Override
    public void onSyncProgress(int progress, int total) {
    }

    @Override
    public void onSyncFinished() {
    }

    @Override
    public void onSyncCancelled() {
    }

    @Override
    public void onDownloadStart(String packageName) {
        selectPackage(packageName);
    }

    @Override
    public void onDownloadRemoved(String packageName) {
        selectPackage(packageName);
    }

    @Override
    public void onInstallCompleted(String packageName) {
        selectPackage(packageName);
    }

    @Override
    public String getTitle(Context context) {
        // Title and subtitle are fixed and match the text set by showDebugTitle.
        return "Debug";
    }

    @Override
    public String getSubtitle(Context context) {
        return "Debug";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload when the log changed while the fragment was in the background
        if (adapter != null && items.size() != Logger.getEntries().size()) {
            loadEntries();
            adapter.notifyDataSetChanged();
            updateEmptyState();
        }
    }

    @Override
    public void onDestroy() {
        // Listeners are cleared when the fragment is destroyed, not when its view is. Between
        // those two points, onItemAdded finds a null view and returns early.
        Logger.clearListeners();
        super.onDestroy();
    }

    @Override
    public void onPackagesLoaded(List<String> names) {
        // An empty list posts nothing to the UI thread, where the selection changes.
        if (names.size() > 0) {
            mainActivity.runOnUiThread(() -> processNames(names));
        }
    }

    @Override
    public void onPackagesRemoved(List<String> names) {
        // The removed names are handed over unchanged, on the calling thread.
        selectPackages(names);
    }

    @Override
    public void onItemAdded(LogEntry entry) {
        // While the view is null, the entry is not posted; it is picked up later by loadEntries.
        if (getView() == null) {
            return;
        }
        mainActivity.runOnUiThread(() -> {
            addEntry(entry);
        });
    }

}
