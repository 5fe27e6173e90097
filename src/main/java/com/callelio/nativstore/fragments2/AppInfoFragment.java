package com.callelio.nativstore.fragments2;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.callelio.nativstore.MainActivity;
import com.callelio.nativstore.R;
import com.callelio.nativstore.adapters.BaseItemAdapter;
import com.callelio.nativstore.adapters.ScreenshotAdapter;
import com.callelio.nativstore.adapters.list.AppListAdapter;
import com.callelio.nativstore.analytics.AnalyticsTracker;
import com.callelio.nativstore.http.LoginResult;
import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.fragments2.DebugFragment;
import com.callelio.nativstore.fonts.FontLoader;
import com.callelio.nativstore.fragments.AppFragment;
import com.callelio.nativstore.appitem.AppItemViewHolder;
import com.callelio.nativstore.imaging.transform.ImageTransformation;
import com.callelio.nativstore.loading.circularprogressbar.CircularProgressBar;
import com.callelio.nativstore.model.AppDetails.AppSummary;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.item.CategoryItem;
import com.callelio.nativstore.model.app.AppDetailsCompact;
import com.callelio.nativstore.model.record.DetailedRecord;
import com.callelio.nativstore.model.record.InstallRecord;
import com.callelio.nativstore.model.record.RecordBase;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.model.record.key.StatusKey;
import com.callelio.nativstore.model.record.key.UpdateKey;
import com.callelio.nativstore.services.StoreService;
import com.callelio.nativstore.threads.ApiLoginTask;
import com.callelio.nativstore.threads.AppInfoLoader;
import com.callelio.nativstore.threads.GetUpdates;
import com.callelio.nativstore.threads.InstalledAppsSync;
import com.callelio.nativstore.threads.RateAppRequest;
import com.callelio.nativstore.threads.ReportCountTask;
import com.callelio.nativstore.threads.SuggestionTask;
import com.callelio.nativstore.threads.state.AppInfoResult;
import com.callelio.nativstore.threads.state.GopResult;
import com.callelio.nativstore.util.AppStatus;
import com.callelio.nativstore.util.GeneralUtils;
import com.callelio.nativstore.util.ImageUtils;
import com.callelio.nativstore.util.SyncUtils;
import com.callelio.nativstore.util.UpdateSections;
import com.callelio.nativstore.util.UpdateSections.Triggers.UpdateTrigger;
import com.callelio.nativstore.scroll.TaskCallback;
import com.callelio.nativstore.util.log.Logger;
import com.callelio.nativstore.views.ItemDividerDecoration;
import com.callelio.nativstore.views.expandable_layout.ExpandableTextViewLL;
import com.callelio.nativstore.views.pb.RoundCornerProgressBar;
import com.callelio.nativstore.views.si.CircleIndicatorRecyclerView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * populateRatings registers this class on ratingBar, so onRatingChanged shows the send and cancel
 * buttons only while the bar differs from the stored rating.
 */
public class AppInfoFragment extends AppFragment implements RatingBar.OnRatingBarChangeListener {

    public static final String TAG = "AppInfoFragment";
    /**
     * Static, so every instance shares one value. requestAppInfo sets it when a login, an info
     * load or an installed-apps sync is busy. The next of onAppDetailsLoaded, onDownloadCompleted,
     * onPackageStatusChanged or handleInfoResult that sees it clears it and reruns checkAppInfo,
     * and onDestroy also clears it.
     */
    private static boolean needsInfoRefresh;

    /*
    * Views
    * */
    private TextView nameText;
    private ImageView iconView;
    private LinearLayout buttonsContainer;
    /**
     * Serves every primary action: Install, Download, a price, Update, Open, Retry or Delete. The
     * update*Buttons methods give each one its own text, color and listener.
     */
    private TextView installButton;
    /**
     * The secondary action beside installButton: Open, Uninstall, Enable, Disable or Delete,
     * depending on which record is present and its state.
     */
    private TextView openButton;
    private LinearLayout progressContainer;
    private TextView progressLabel;
    /**
     * Shows download and install progress. Its background is a LayerDrawable whose stop_btn layer
     * showStopButton and hideStopButton fade in and out, and the bar itself takes the stop click.
     */
    private ProgressBar downloadProgress;
    /**
     * The full-page spinner for the first info request. moveSelfRatingToRatings also uses its
     * index inside ratingLayout to place selfRating right after it.
     */
    private View loadingView;
    private ProgressBar loadingProgress;
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private TextView errorSubtext;
    private TextView retryErrorButton;
    private LinearLayout starsTopContainer;
    private TextView starsTopText;
    private TextView ratingCountTopText;
    private LinearLayout downloadCountContainer;
    private TextView downloadCountText;
    private LinearLayout shareButton;
    /**
     * The inline banner for availability and error text. messageButtons holds its retry and cancel
     * buttons, which only the inline no-network case shows.
     */
    private LinearLayout messageContainer;
    private TextView messageTitle;
    private TextView messageBody;
    private LinearLayout messageButtons;
    private TextView messageCancelButton;
    private TextView messageRetryButton;
    private ScrollView scrollContainer;
    private RelativeLayout appInfoLayout;
    private LinearLayout aboutContainer;
    private TextView versionText;
    private TextView shortDescriptionText;
    private LinearLayout descriptionContainer;
    /**
     * The expandable wrapper for the description. descriptionText and descriptionExpandButton are
     * looked up inside it, because recentChangesController uses the same child ids.
     */
    private ExpandableTextViewLL descriptionController;
    private TextView descriptionText;
    private TextView descriptionExpandButton;
    private RelativeLayout screenshotsContainer;
    private RecyclerView screenshotsList;
    private CircleIndicatorRecyclerView screenshotIndicator;
    private LinearLayout recentChangesContainer;
    private ExpandableTextViewLL recentChangesController;
    private TextView recentChangesText;
    private TextView recentChangesExpandButton;
    private LinearLayout ratingLayout;
    private TextView rateThisAppText;
    private LinearLayout selfRating;
    private RatingBar ratingBar;
    CircularProgressBar ratingProgressBar;
    private TextView rateButton;
    private TextView cancelRateButton;
    private LinearLayout globalRating;
    private RelativeLayout ratingBubbleContainer;
    private TextView starsBottomText;
    private TextView ratingCountBottomText;
    private LinearLayout ratingLinesContainer;
    /**
     * Five bars, refilled in onCreateView. populateRatings gives bar i the count in
     * stats.ratings[i], out of a maximum of ratingCount.
     */
    private List<RoundCornerProgressBar> ratingLineBars = new ArrayList<>();
    private LinearLayout extraInfoContainer;
    private TextView creatorText;
    private TextView uploadDateText;
    private TextView sizeText;
    private TextView categoryText;
    private RecyclerView suggestedAppsList;

    /*
    * Ads
    * */
    private View topAdView;
    /**
     * topAdView and bottomAdView stay null until showAds inflates them, and requestAds loads ads
     * only while both are still null.
     */
    private RelativeLayout topAdContainer;
    private ImageView topAdImage;
    private View bottomAdView;
    private RelativeLayout bottomAdContainer;
    private ImageView bottomAdImage;

    /*
    * Animations
    * */
    private Animation slideDownAnimation;
    /**
     * onCreate loads both animations and gives each a 300 ms duration. slideIn plays
     * slideDownAnimation when a section turns visible.
     */
    private Animation slideUpAnimation;

    /**
     * The list entry for the package, read in loadAppItem. It supplies the header values,
     * categoryId, and the isNativ and versionCode that checkAppInfo compares with the record.
     */
    InstallRecord appItem;
    /**
     * The full record that populateAppInfo draws. loadAppItem sets it from appItem, and
     * onTaskCompleted replaces it with the app of each result for this package. Most methods
     * dereference it without a null check, so it must be loaded before they run.
     */
    RecordBase appDetails;
    /**
     * Each of these three fields is null when the repository has no such entry. refreshAppState
     * rewrites all three together on the executor, and isInstalled, hasUpdate and isDownloading
     * only test them for null.
     */
    private UpdateKey installedApp;
    private StatusKey updateApp;
    private DownloadKey downloadApp;

    /**
     * newInstance sets this on the instance itself rather than reading it from the arguments
     * bundle. Every callback compares its own package with it.
     */
    private String packageName;
    /**
     * The category name from the database. It is looked up in showAppItem and again whenever the
     * category row is drawn, and it is passed to the navigator on click.
     */
    private String category;
    /**
     * onCreateView applies this and titleTransitionName to the icon and title views on Lollipop
     * and later, but only when they are not null.
     */
    private String iconTransitionName;
    private String titleTransitionName;
    /**
     * The last AppInfoResult for this package; onResume replays it through handleInfoResult.
     */
    private AppInfoResult lastInfoResult;
    /**
     * The rows given to AppListAdapter, with a CategoryItem header before each group of suggested
     * apps. Updates replace one entry at its position and then notify the adapter at that same
     * position, so the size only changes when showSuggestions rebuilds the list.
     */
    private List<ListItemBase> appItems = new ArrayList<>();
    /**
     * Packages from the first SuggestionTask result. While it is empty, loadSuggestions runs
     * SuggestionTask; once it is filled, later loads query the database through
     * loadSuggestionLists using this list.
     */
    private List<String> suggestedPackages = new ArrayList<>();
    private List<Object> pendingObjects = new ArrayList<>();
    /**
     * This and googlePlayExitCode are copied from each result for this package and stay 0 until
     * one arrives. In the shown checks, a Google Play code of 3 counts as an invalid login, 4
     * blocks installing a non-native record, and any nonzero code makes showInfoError show the
     * Google Play message.
     */
    private int nativExitCode = 0;
    private int googlePlayExitCode = 0;
    /**
     * The debug-only log. Each call appends one line with its own color span.
     */
    private Spannable logText = new SpannableString("");
    /**
     * True from the moment an info request is sent until onAppInfoResult arrives for any package.
     * While it stays true, onPageShown and onListsRefreshed rerun checkAppInfo once
     * InstalledAppsSync is idle.
     */
    private boolean pendingInfoUpdate = false;
    /**
     * Set while loadAds runs and cleared by showAds, so populateAppInfo can call requestAds on
     * every redraw without starting a second load.
     */
    private boolean adRequested = false;
    /**
     * Set while a suggestion load runs; loadSuggestions starts nothing while it is true.
     */
    private boolean suggestLoading = false;

    /**
     * The package and trigger are captured when the listener is made, so a click uses them even
     * after the fields change.
     */
    private View.OnClickListener createUpdateListener(String pkg, UpdateTrigger origin) {
        return view -> onUpdateClick(pkg, origin, view);
    }

    /**
     * Used by updateUpdateButtons; it captures the installed record's package and label at bind
     * time.
     */
    private View.OnClickListener createLaunchListener(String pkg, String launchActivity) {
        return view -> onLaunchClick(pkg, launchActivity, view);
    }

    /**
     * attachActivity sets mainActivity on the new instance, which onCreate then needs to load its
     * animations.
     */
    public static AppInfoFragment newInstance(Bundle bundle, String packageName, MainActivity mainActivity) {
        AppInfoFragment fragment = new AppInfoFragment();
        fragment.setArguments(bundle);
        fragment.attachActivity(mainActivity);
        fragment.packageName = packageName;
        return fragment;
    }

    /**
     * Removes and reinserts at the same index so the later rows keep their positions, then
     * notifies only that row. It is posted through runOnPage, so it runs on the UI thread.
     */
    private void replaceItem(int position, ListItemBase item) {
        appItems.remove(position);
        appItems.add(position, item);
        suggestedAppsList.getAdapter().notifyItemChanged(position);
    }

    /**
     * The banner is hidden when the record is native, or when its status is at least 2 and the
     * Google Play code is 0. Otherwise showGooglePlayError runs again: a non-native record with
     * status 1 and code 0 passes 0, which hits the default case and changes nothing. The delete
     * itself is requested either way.
     */
    private void onDeleteDownloadClick(DownloadKey download, View view) {
        if (appDetails.status >= 2 && googlePlayExitCode == 0 || appDetails.isNativ) {
            messageContainer.setVisibility(View.GONE);
        } else {
            showGooglePlayError(googlePlayExitCode);
        }
        GeneralUtils.vibrate(view.getContext());
        mainActivity.deleteDownload(download.packageName, download.versionCode);
    }

    /**
     * Runs on the executor. The state is reread first, so the check uses the repository rather
     * than what the buttons last showed. A download starts only when none is active and no update
     * is pending.
     */
    private void startDownloadIfIdle(RecordBase details) {
        refreshAppState();
        if (!isDownloading() && !hasUpdate()) {
            runOnPage(() -> startDownload(details));
            return;
        }
        Log.d(TAG, "Illegal download app");
    }

    /**
     * Submitted to the executor because startDownloadIfIdle reads the database.
     */
    private void onDownloadClick(RecordBase details, View view) {
        executor.submit(() -> startDownloadIfIdle(details));
    }

    /**
     * Also enables the button, since an earlier layout on the same view may have disabled it.
     */
    private void bindDownloadButton(RecordBase details, TextView button) {
        button.setOnClickListener(view -> onDownloadClick(details, view));
        button.setEnabled(true);
    }

    /**
     * Picks one of four layouts in order: an active download comes before a pending update, which
     * comes before an installed copy. Only when all three records are null does it draw the
     * not-installed Install or Download button, using the caller's canInstall as enabled.
     */
    private void updateButtons(RecordBase details, boolean enabled) {
        if (downloadApp != null) {
            updateDownloadButtons();
            return;
        }
        if (updateApp != null) {
            updateUpdateButtons(enabled);
            return;
        }
        if (installedApp != null) {
            updateInstalledButtons();
            return;
        }
        installButton.setTextColor(ContextCompat.getColorStateList(mainActivity.getApplicationContext(),
                R.color.app_btn_blue_tc_selector));
        if (GeneralUtils.canInstallPackages(getContext())) {
            installButton.setText(R.string.install);
        } else {
            installButton.setText(R.string.download);
        }
        openButton.setVisibility(View.INVISIBLE);
        // A non-native DetailedRecord that is not free and not in status 3 shows its price in
        // place of the Install text.
        if (!details.isNativ && details instanceof DetailedRecord && details.status != 3) {
            DetailedRecord record = (DetailedRecord) details;
            if (!record.isFree) {
                installButton.setText(record.price);
            }
        }
        // With enabled true, native records and free non-native DetailedRecords get the download
        // listener. A non-native record that is not a DetailedRecord, or that has status 3, is
        // disabled with its listener removed; a priced one is only disabled. For example, a free
        // non-native record in status 4 becomes a working Install button.
        if (enabled) {
            if (!details.isNativ) {
                if (!(details instanceof DetailedRecord) || details.status == 3) {
                    installButton.setOnClickListener(null);
                    installButton.setEnabled(false);
                } else if (!((DetailedRecord) details).isFree) {
                    installButton.setEnabled(false);
                } else {
                    bindDownloadButton(details, installButton);
                }
            } else {
                bindDownloadButton(details, installButton);
            }
        } else {
            installButton.setOnClickListener(null);
            installButton.setEnabled(false);
        }
        // Shows the button row and hides the progress row, which a download layout may have left
        // visible.
        installButton.setVisibility(View.VISIBLE);
        buttonsContainer.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.GONE);
    }

    /**
     * Opens the ad URL with ACTION_VIEW. The click is logged to analytics whether or not an
     * activity handled the intent.
     */
    private void onAdClick(AppDetailsCompact ad, Context context, View view) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(ad.url));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed app handles the link (empty, malformed or unknown scheme).
        }
        AnalyticsTracker.logAdClick(ad.name, ad.location.code);
    }

    /**
     * A banner URL ending in ".gif" loads as an animated GIF. The test is case-sensitive, so
     * ".GIF" takes the bitmap path, which rounds the corners with a radius of 4.0. The view is
     * logged here at bind time and the click in onAdClick.
     */
    private void bindAd(ListItemBase item, RelativeLayout container, ImageView image) {
        AppDetailsCompact ad = (AppDetailsCompact) item;
        Context context = container.getContext();
        if (ad.banner.endsWith(".gif")) {
            Glide.with(context).load(ad.banner).asGif().centerCrop().dontAnimate().into(image);
        } else {
            Glide.with(context).load(ad.banner).asBitmap().centerCrop().dontAnimate().into(ImageUtils.getRoundedBitmapTarget(context, image, 4.0F));
        }
        AnalyticsTracker.logViewItem(ad.name, ad.location.code);
        container.setOnClickListener(view -> onAdClick(ad, context, view));
    }

    /**
     * Each ad is optional, and a null entry skips its slot. The top ad goes first inside
     * aboutContainer with a 16-pixel bottom margin. The bottom ad is added to appInfoLayout below
     * extraInfoContainer through RelativeLayout.BELOW, with a 16-pixel top margin.
     */
    private void showAds(ListItemBase topAd, ListItemBase bottomAd) {
        if (topAd != null) {
            topAdView = LayoutInflater.from(mainActivity).inflate(R.layout.layout_row_image_ad, null, false);
            topAdContainer = (RelativeLayout) topAdView.findViewById(R.id.ad_container);
            topAdImage = (ImageView) topAdView.findViewById(R.id.ad_iv);
            bindAd(topAd, topAdContainer, topAdImage);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = 16;
            topAdContainer.setLayoutParams(params);
            aboutContainer.addView(topAdContainer, 0);
        }
        if (bottomAd != null) {
            bottomAdView = LayoutInflater.from(mainActivity).inflate(R.layout.layout_row_image_ad, null, false);
            bottomAdContainer = (RelativeLayout) bottomAdView.findViewById(R.id.ad_container);
            bottomAdImage = (ImageView) bottomAdView.findViewById(R.id.ad_iv);
            bindAd(bottomAd, bottomAdContainer, bottomAdImage);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = 16;
            params.addRule(RelativeLayout.BELOW, extraInfoContainer.getId());
            bottomAdContainer.setLayoutParams(params);
            appInfoLayout.addView(bottomAdContainer);
        }
        // Cleared once both slots are handled. If at least one ad was found, requestAds still
        // skips later calls because that ad view is now non-null.
        adRequested = false;
    }

    /**
     * Uses the green color resource.
     */
    private void log(CharSequence message) {
        log(message, getResources().getColor(R.color.green));
    }

    // Debug builds only: keeps a colored in-memory log and forwards it to the logger
    private void log(CharSequence message, int color) {
        if (!debugMode) {
            return;
        }
        Log.d(TAG, message.toString());
        // start is the old length, and end adds the message plus its newline. With 10 characters
        // already logged and the message "abc", the spans cover 10 to 14, which is "abc\n".
        int start = logText.length();
        int end = message.length() + start + 1;
        // A new builder is made on each call; appending the old Spannable carries its earlier
        // spans across.
        logText = new SpannableStringBuilder().append(logText).append(message).append("\n");
        logText.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        logText.setSpan(new RelativeSizeSpan(1.0F), start, end, 0);
        // StyleSpan(0) is Typeface.NORMAL, and the RelativeSizeSpan of 1.0 keeps the text size.
        logText.setSpan(new StyleSpan(0), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Logger.log(TAG, message.toString());
    }

    /**
     * When GeneralUtils.canInstallPackages is true, a confirmation dialog comes first, and its
     * positive button hides openButton before asking storeService to uninstall. Otherwise the
     * uninstall is requested at once with no dialog.
     */
    private void onUninstallClick(String pkg, View view) {
        GeneralUtils.vibrate(view.getContext());
        if (GeneralUtils.canInstallPackages(view.getContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle("Uninstall");
            builder.setMessage("Are you sure you want to uninstall " + appDetails.name + "?");
            builder.setIcon(iconView.getDrawable());
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.uninstall, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    openButton.setVisibility(View.INVISIBLE);
                    mainActivity.storeService.uninstall(pkg);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
            return;
        }
        mainActivity.storeService.uninstall(pkg);
    }

    /**
     * Runs off the UI thread, since startUpdateIfIdle reads the repository before deciding.
     */
    private void onUpdateClick(String pkg, UpdateTrigger origin, View view) {
        executor.submit(() -> startUpdateIfIdle(pkg, origin));
    }

    /**
     * Launches through the application context rather than the view's context.
     */
    private void onLaunchClick(String pkg, String launchActivity, View view) {
        GeneralUtils.vibrate(view.getContext());
        GeneralUtils.launchApp(pkg, launchActivity, mainActivity.getApplicationContext());
    }

    /**
     * Runs on the UI thread after onPackagesLoaded has already swapped the items in appItems, so
     * it only notifies each stored position. When appItems is empty, the suggestions list is
     * hidden instead.
     */
    private void refreshSuggestionPositions(Map<String, List<Integer>> positions) {
        if (getView() == null) {
            return;
        }
        if (!appItems.isEmpty()) {
            for (List<Integer> itemPositions : positions.values()) {
                for (Integer position : itemPositions) {
                    int index = position;
                    suggestedAppsList.getAdapter().notifyItemChanged(index);
                }
            }
            return;
        }
        suggestedAppsList.setVisibility(View.GONE);
    }

    /**
     * Only ever shows the banner and never hides it. When canInstall is false, the banner appears
     * for anything except an installed app with no update and no download. Status 2 and 3 get
     * fixed texts; any other status is explained as incompatible, then invalid login, then the
     * nativ-mode text, checked in that order. When canInstall is true, only a priced non-native
     * DetailedRecord in status 4 gets a message: the not-free text without buttons.
     */
    private void showAvailabilityMessage(boolean canInstall, boolean compatible, boolean invalidLogin) {
        if (!canInstall) {
            if (isDownloading() || hasUpdate() || !isInstalled()) {
                boolean handled = true;
                switch (appDetails.status) {
                    case 2:
                        messageBody.setText(R.string.app_info_error_incompatible);
                        break;
                    case 3:
                        messageBody.setText(R.string.app_info_not_on_store);
                        break;
                    default:
                        handled = false;
                        break;
                }
                // Example: status 4 with a valid login but mode 1 makes canInstall false in
                // populateAppInfo. compatible is true and invalidLogin false, so an app that is
                // not installed ends here with app_info_error_nativ_mode.
                if (!handled) {
                    if (!compatible) {
                        messageBody.setText(R.string.app_info_error_incompatible);
                    } else if (invalidLogin) {
                        messageBody.setText(R.string.app_info_error_invalid_login);
                    } else {
                        messageBody.setText(R.string.app_info_error_nativ_mode);
                    }
                }
                messageContainer.setVisibility(View.VISIBLE);
                return;
            }
        } else if (!appDetails.isNativ) {
            if (appDetails instanceof DetailedRecord && appDetails.status == 4
                    && !((DetailedRecord) appDetails).isFree) {
                messageButtons.setVisibility(View.GONE);
                messageBody.setText(R.string.app_info_not_free);
                messageContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The posted step of refreshIfStateChanged; it redraws the whole page.
     */
    private void refreshInfoOnUi() {
        populateAppInfo();
    }

    /**
     * Sets the activity title to the app_name string resource, not to the shown package's name.
     */
    private void restoreTitle() {
        mainActivity.setTitle(getString(R.string.app_name));
    }

    /**
     * Runs on the executor. If a download record exists and its progress code is above 100, that
     * same record is retried. If there is no download record, a new download starts. A download
     * record at 100 or below leads to neither. For example, progress 306 is retried through
     * mainActivity.retryDownload.
     */
    private void retryDownload() {
        refreshAppState();
        if (isDownloading()) {
            if (downloadApp.progress > 100) {
                runOnPage(() -> resumeDownloadOnUi());
                return;
            }
        } else {
            runOnPage(() -> startDownloadOnUi());
        }
    }

    /**
     * An app with a pending update restarts by package name with the update trigger; otherwise the
     * full record is sent with the download trigger.
     */
    private void startDownloadOnUi() {
        GeneralUtils.vibrate(mainActivity.getApplicationContext());
        if (hasUpdate()) {
            mainActivity.startDownload(updateApp.packageName, UpdateTrigger.UPDATE_BUTTON);
        } else {
            mainActivity.startDownload(appDetails, UpdateTrigger.DOWNLOAD_BUTTON);
        }
        // The waiting layout is drawn only after the executor rereads the repository and finds the
        // new download.
        scheduleWaitingRefresh();
    }

    /**
     * Retries the existing download record rather than starting a new one, then schedules the
     * waiting layout.
     */
    private void resumeDownloadOnUi() {
        GeneralUtils.vibrate(mainActivity.getApplicationContext());
        mainActivity.retryDownload(downloadApp);
        scheduleWaitingRefresh();
    }

    /**
     * Rereads the state on the executor, then redraws the whole page on the UI thread.
     */
    private void refreshStateAndInfo() {
        refreshAppState();
        runOnPage(() -> showInfoAfterRefresh());
    }

    private void showInfoAfterRefresh() {
        populateAppInfo();
    }

    private void refreshDownloadWaiting() {
        refreshAppState();
        runOnPage(() -> showDownloadWaiting());
    }

    /**
     * With a download record, shows an indeterminate bar with the waiting label in place of the
     * buttons. Without one, showStopButton makes the stop layer visible, its listener is removed
     * at once, and a debug line is logged.
     */
    private void showDownloadWaiting() {
        if (isDownloading()) {
            showStopButton().setMax(0);
            downloadProgress.setProgress(0);
            downloadProgress.setIndeterminate(true);
            progressLabel.setText(R.string.app_item_state_download_wait);
            buttonsContainer.setVisibility(View.INVISIBLE);
            progressContainer.setVisibility(View.VISIBLE);
            return;
        }
        showStopButton().setOnClickListener(null);
        log("DownloadApp called but app is not in downloads", -14575885);
    }

    /**
     * Runs on the executor. Either ad may be null when the database has none for that section, and
     * showAds then skips that slot.
     */
    private void loadAds() {
        ListItemBase topAd = mainActivity.database.getRandomAd(UpdateSections.Section.ABOVE_ABOUT);
        ListItemBase bottomAd = mainActivity.database.getRandomAd(UpdateSections.Section.ABOVE_SUGGEST);
        runOnPage(() -> showAds(topAd, bottomAd));
    }

    /**
     * Runs on the executor. appDetails is looked up from appItem, so the list item must be read
     * first; both fields are set before showAppItem runs on the UI thread.
     */
    private void loadAppItem() {
        appItem = mainActivity.database.getAppByPackage(packageName, GeneralUtils.getUrlPrefix(cacheInfo));
        appDetails = mainActivity.database.getRecord(appItem);
        runOnPage(() -> showAppItem());
    }

    /**
     * Fills the header from the list item before the full record is checked. The star value drops
     * trailing zeros and a bare point, so 4.0 shows as "4", 10.0 as "10", and 3.5 stays "3.5".
     */
    private void showAppItem() {
        setAppName(appItem.name);
        Glide.with(mainActivity.getApplicationContext()).load(appItem.iconUrl).asBitmap().centerCrop().dontAnimate()
                .into(ImageUtils.getRoundedBitmapTarget(mainActivity.getApplicationContext(), iconView,
                        getResources().getDimension(R.dimen.app_item_icon_radius)));
        if (debugMode) {
            starsTopContainer.setOnClickListener(view -> onDebugClick(view));
        } else {
            starsTopContainer.setClickable(false);
            starsTopContainer.setFocusable(false);
        }
        downloadCountContainer.setClickable(false);
        downloadCountContainer.setFocusable(false);
        starsTopText.setText(getString(R.string.app_info_rating_sum,
                new Object[]{Float.toString(appItem.stars).replaceAll("\\.?0*$", "")}));
        ratingCountTopText.setText(getString(R.string.app_item_rating_count,
                new Object[]{NumberFormat.getNumberInstance().format(appItem.ratingCount)}));
        downloadCountText.setText(NumberFormat.getNumberInstance().format(appItem.downloadCount));
        if (!shareButton.hasOnClickListeners()) {
            shareButton.setOnClickListener(view -> onShareClick(view));
        }
        category = mainActivity.database.getCategoryName(appItem.categoryId);
        // A debug log of the API login state: no session yet, logged in, needing reauthentication,
        // or failed with the stored error code and stage.
        log(new StringBuilder("--ViewCreated, Api ")
                .append(mainActivity.storeService.apiSession == null ? "was not yet loaded"
                : StoreService.isLoggedIn(SettingsManager.getInstance())
                ? "was loaded successfully"
                : StoreService.needsReauth(SettingsManager.getPlayLoginSettings()) ? "has invalid email"
                : "was failed during login, errorCode="
                + ApiLoginTask.describeError(SettingsManager.getString("api_code"))
                + ", errorStage="
                + ApiLoginTask.describeStage(SettingsManager.getString("api_stage"))).toString());
        // Rereads the installed, update and download records before checkAppInfo compares their
        // version codes with the record.
        executor.submit(() -> refreshStateAndCheck());
    }

    /**
     * Posts UI work from the executor to the UI thread. It does nothing there once the page's view
     * has gone (Back while the work ran), since the views and the fragment's context are gone too.
     */
    private void runOnPage(Runnable work) {
        mainActivity.runOnUiThread(() -> {
            if (getView() != null) {
                work.run();
            }
        });
    }

    /**
     * Split in two because each half needs its own thread: refreshAppState runs on the executor
     * and checkAppInfo on the UI thread.
     */
    private void refreshStateAndCheck() {
        refreshAppState();
        runOnPage(() -> checkAppInfo());
    }

    /**
     * Draws every section from appDetails and works out canInstall. The mode setting counts as
     * nativ mode above 0, and as store mode only when it is 2 and the login is valid. Example: a
     * non-native record in status 4, mode 2, no reauth needed and Google Play code 0 gives
     * storeMode and compatible true, so canInstall = (false || true) && (false || 0 != 4) = true;
     * the same record in mode 1 gives false.
     */
    private void populateAppInfo() {
        boolean detailed = this.appDetails instanceof DetailedRecord;
        int mode = SettingsManager.getInstance().mode;
        boolean nativMode = mode > 0;
        // An invalid login is either a Play login that needs reauthentication or, for a non-native
        // record, a Google Play code of 3.
        boolean invalidLogin = StoreService.needsReauth(SettingsManager.getPlayLoginSettings())
                || !this.appDetails.isNativ && googlePlayExitCode == 3;
        boolean storeMode = !invalidLogin && mode == 2;
        boolean compatible = this.appDetails.status != 2;
        boolean canInstall = (this.appDetails.isNativ || this.appDetails.status != 3 && storeMode && compatible)
                && (this.appDetails.isNativ || googlePlayExitCode != 4);
        setAppName(this.appDetails.name);
        // The header may already hold the rounded icon that showAppItem loaded from the list item,
        // and that icon is kept.
        if (iconView.getDrawable() == null) {
            Glide.with(mainActivity.getApplicationContext()).load(this.appDetails.iconUrl).dontAnimate()
                    .transform(new ImageTransformation(mainActivity.getApplicationContext()))
                    .into(iconView);
        }
        updateButtons(this.appDetails, canInstall);
        loadingView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        // The literal string "null" counts as missing, the same as an empty value.
        boolean hasVersion = !TextUtils.isEmpty(this.appDetails.versionName) && !this.appDetails.versionName.equals("null");
        boolean hasRecentChanges = !TextUtils.isEmpty(this.appDetails.whatsNew)
                && !this.appDetails.whatsNew.equals("null");
        boolean hasDescription = !TextUtils.isEmpty(this.appDetails.description);
        // The short description and creator rows exist only for a DetailedRecord in nativ mode.
        boolean hasShortDescription = detailed && nativMode
                && !TextUtils.isEmpty(((DetailedRecord) this.appDetails).descriptionShort);
        Object[] versionArgs;
        if (hasVersion) {
            versionArgs = new Object[]{this.appDetails.versionName};
        } else {
            versionArgs = new Object[]{getString(R.string.unavailable)};
        }
        versionText.setText(getString(R.string.app_info_version, versionArgs));
        if (hasDescription) {
            setDescription(this.appDetails.description);
            descriptionContainer.setVisibility(View.VISIBLE);
        } else {
            descriptionContainer.setVisibility(View.GONE);
        }
        descriptionText.setVisibility(View.VISIBLE);
        if (detailed && nativMode) {
            DetailedRecord record = (DetailedRecord) this.appDetails;
            if (hasShortDescription) {
                shortDescriptionText.setText(Html.fromHtml(record.descriptionShort), TextView.BufferType.SPANNABLE);
                // Text containing Hebrew is right-aligned and any other text left-aligned. Gravity
                // is written only when it changes.
                int gravity = GeneralUtils.containsHebrew(record.descriptionShort) ? Gravity.RIGHT : Gravity.LEFT;
                if (shortDescriptionText.getGravity() != gravity) {
                    shortDescriptionText.setGravity(gravity);
                }
                shortDescriptionText.setVisibility(View.VISIBLE);
            } else {
                shortDescriptionText.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(record.creator)) {
                creatorText.setText(getString(R.string.app_info_creator, new Object[]{record.creator}));
                creatorText.setVisibility(View.VISIBLE);
            } else {
                creatorText.setVisibility(View.GONE);
            }
        } else {
            shortDescriptionText.setVisibility(View.GONE);
            creatorText.setVisibility(View.GONE);
        }
        // Passing false lets populateRatings move selfRating between the about and ratings
        // sections.
        populateRatings(false);
        populateRecentChanges();
        // showScreenshots builds its adapter only once, so a later record with other screenshots
        // keeps the first list.
        if (!this.appDetails.screenshots.isEmpty()) {
            showScreenshots(this.appDetails.screenshots);
        } else {
            screenshotsContainer.setVisibility(View.GONE);
        }
        Object[] dateArgs;
        if (!TextUtils.isEmpty(this.appDetails.uploadDate)) {
            dateArgs = new Object[]{this.appDetails.uploadDate};
        } else {
            dateArgs = new Object[]{getString(R.string.unavailable)};
        }
        uploadDateText.setText(getString(R.string.app_info_upload_date, dateArgs));
        // The about section is hidden only when version, recent changes, description and short
        // description are all missing. slideIn animates it only the first time it appears.
        if (!hasVersion && !hasRecentChanges && !hasDescription && !hasShortDescription) {
            aboutContainer.setVisibility(View.GONE);
        } else {
            slideIn(aboutContainer);
        }
        Object[] sizeArgs;
        // A size of 0 or less reads as unavailable; any other size goes through
        // Formatter.formatShortFileSize.
        if (this.appDetails.size > 0L) {
            sizeArgs = new Object[]{Formatter.formatShortFileSize(mainActivity, this.appDetails.size)};
        } else {
            sizeArgs = new Object[]{getString(R.string.unavailable)};
        }
        sizeText.setText(getString(R.string.app_info_size, sizeArgs));
        // The category row is shown only in a full store, and the name is looked up again each
        // time it is drawn.
        if (dao.store.isFullStore()) {
            category = mainActivity.database.getCategoryName(appItem.categoryId);
            categoryText.setText(getString(R.string.app_info_category, new Object[]{category}));
            categoryText.setOnClickListener(view -> onCategoryClick(view));
            categoryText.setVisibility(View.VISIBLE);
        } else {
            categoryText.setVisibility(View.GONE);
        }
        extraInfoContainer.setVisibility(View.VISIBLE);
        // showAvailabilityMessage reuses canInstall, compatible and invalidLogin from above. Ads
        // and suggestions are requested on every call, and their own flags keep each to one load
        // at a time.
        showAvailabilityMessage(canInstall, compatible, invalidLogin);
        requestAds();
        loadSuggestions(false);
    }

    /**
     * With a pending update, the recent changes move just below the short description and the
     * description moves below the screenshots; without one, the order is reversed. The section is
     * hidden when whatsNew is empty or the string "null".
     */
    private void populateRecentChanges() {
        if (appDetails != null && !TextUtils.isEmpty(appDetails.whatsNew)
                && !appDetails.whatsNew.equals("null")) {
            if (hasUpdate()) {
                moveRecentChangesUp();
            } else {
                moveRecentChangesDown();
            }
            recentChangesController.setScrollView(scrollContainer);
            Spanned spanned = Html.fromHtml(appDetails.whatsNew);
            recentChangesController.setText(spanned);
            if (GeneralUtils.containsHebrew(appDetails.whatsNew)) {
                recentChangesText.setGravity(Gravity.RIGHT);
            } else {
                recentChangesText.setGravity(Gravity.LEFT);
            }
            recentChangesContainer.setVisibility(View.VISIBLE);
        } else {
            recentChangesContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws only the availability message and the buttons, after refreshAppState has run on the
     * executor. For example, a native record with status 2 is installable in populateAppInfo but
     * not here, because compatible is false.
     */
    private void refreshButtons() {
        boolean invalidEmail = StoreService.needsReauth(SettingsManager.getPlayLoginSettings());
        boolean invalidLogin = invalidEmail || !appDetails.isNativ && googlePlayExitCode == 3;
        // currentSnapshot.installs takes the place of the mode setting used in populateAppInfo;
        // only 2 counts as store mode.
        boolean storeMode = !invalidLogin && currentSnapshot.installs == 2;
        boolean compatible = appDetails.status != 2;
        // The same test as in populateAppInfo, except that here compatible also gates native
        // records and the mode is read from currentSnapshot.
        boolean canInstall = (appDetails.isNativ || appDetails.status != 3 && storeMode) && compatible
                && (appDetails.isNativ || googlePlayExitCode != 4);
        showAvailabilityMessage(canInstall, compatible, invalidLogin);
        updateButtons(appDetails, canInstall);
    }

    /**
     * Returns true when it has taken over the page, and the caller then stops. Codes 1 and 6 show
     * the error screen at once. Codes 2 to 5 apply only once the result is finished, and any other
     * nonzero code on a finished result returns true with no view changed. Otherwise it returns
     * false, after showing the Google Play message for a non-native record whose status is below 2
     * or whose Google Play code is nonzero.
     */
    private boolean showInfoError() {
        int exitCode = this.nativExitCode;
        if (exitCode == 1) {
            loadingView.setVisibility(View.GONE);
            errorImage.setImageDrawable(ContextCompat.getDrawable(mainActivity.getApplicationContext(),
                    R.drawable.ic_error_screen));
            errorText.setText(R.string.error);
            errorSubtext.setText(R.string.unregistered_imei_title);
            retryErrorButton.setOnClickListener(view -> onRetryClick(view));
            errorLayout.setVisibility(View.VISIBLE);
            return true;
        }
        if (exitCode == 6) {
            loadingView.setVisibility(View.GONE);
            errorImage.setImageDrawable(ContextCompat.getDrawable(mainActivity.getApplicationContext(),
                    R.drawable.ic_error_screen));
            errorText.setText(R.string.error);
            errorSubtext.setText(R.string.app_info_not_found);
            retryErrorButton.setOnClickListener(view -> onRetryClick(view));
            errorLayout.setVisibility(View.VISIBLE);
            return true;
        }
        // lastInfoResult is not null here, because handleInfoResult checks it before calling.
        if (lastInfoResult.finished && this.nativExitCode != 0) {
            switch (this.nativExitCode) {
                case 2:
                case 3:
                    loadingView.setVisibility(View.GONE);
                    errorImage.setImageDrawable(ContextCompat.getDrawable(mainActivity.getApplicationContext(),
                            R.drawable.ic_error_screen));
                    errorText.setText(R.string.error);
                    errorSubtext.setText(R.string.app_info_response_error);
                    retryErrorButton.setOnClickListener(view -> onRetryClick(view));
                    errorLayout.setVisibility(View.VISIBLE);
                    return true;
                case 4:
                    // false gives the full-page no-network screen rather than the inline banner.
                    showNoNetwork(false);
                    return true;
                case 5:
                    loadingView.setVisibility(View.GONE);
                    errorImage.setImageDrawable(ContextCompat.getDrawable(mainActivity.getApplicationContext(),
                            R.drawable.ic_error_screen));
                    errorText.setText(R.string.error);
                    errorSubtext.setText(R.string.app_info_io);
                    retryErrorButton.setOnClickListener(view -> onRetryClick(view));
                    errorLayout.setVisibility(View.VISIBLE);
                    return true;
                default:
                    return true;
            }
        }
        if ((appDetails.status < 2 || googlePlayExitCode != 0) && !appDetails.isNativ) {
            showGooglePlayError(googlePlayExitCode);
        }
        return false;
    }

    /**
     * Draws the layout for the status code stored in downloadApp.progress. A value with no case,
     * such as 50, reaches the default and throws IllegalStateException, so every code that can be
     * stored needs a case here.
     */
    private void updateDownloadButtons() {
        // Returns before touching downloadApp while the record is not loaded yet.
        if (appDetails == null) {
            return;
        }
        int status = this.downloadApp.progress;
        switch (status) {
            // For code 0 the label keeps whatever text it showed last; only the bar and the stop
            // layer change.
            case 0:
                showStopButton().setIndeterminate(true);
                buttonsContainer.setVisibility(View.INVISIBLE);
                progressContainer.setVisibility(View.VISIBLE);
                return;
            case 200:
                showStopButton().setIndeterminate(true);
                progressLabel.setText(R.string.connecting);
                buttonsContainer.setVisibility(View.INVISIBLE);
                progressContainer.setVisibility(View.VISIBLE);
                return;
            // Unlike 200, only installButton is hidden here; buttonsContainer keeps its
            // visibility.
            case 201:
                progressLabel.setText(R.string.download_start);
                showStopButton().setIndeterminate(true);
                progressContainer.setVisibility(View.VISIBLE);
                installButton.setVisibility(View.GONE);
                return;
            case 507:
                // Cancel requested: the stop layer is hidden while the download stops.
                hideStopButton().setIndeterminate(true);
                progressLabel.setText(R.string.noti_cancel_download_massage);
                buttonsContainer.setVisibility(View.INVISIBLE);
                progressContainer.setVisibility(View.VISIBLE);
                return;
            // The stop layer is hidden for 202 and 600, the installing states, so the bar takes no
            // click.
            case 202:
            case 600:
                hideStopButton().setIndeterminate(true);
                progressLabel.setText(R.string.installing);
                buttonsContainer.setVisibility(View.INVISIBLE);
                progressContainer.setVisibility(View.VISIBLE);
                return;
            case 700: {
                // Downloaded, waiting for install
                progressContainer.setVisibility(View.GONE);
                installButton.setText(R.string.install);
                installButton.setTextColor(ContextCompat.getColorStateList(mainActivity.getApplicationContext(),
                        R.color.app_btn_red_tc_selector));
                // The record is captured at bind time, so the click installs that exact record.
                DownloadKey download = this.downloadApp;
                installButton.setOnClickListener(view -> onInstallClick(download, view));
                installButton.setVisibility(View.VISIBLE);
                openButton.setText(R.string.delete);
                openButton.setTextColor(ContextCompat.getColorStateList(mainActivity.getApplicationContext(),
                        R.color.app_btn_blue_tc_selector));
                DownloadKey downloadToDelete = this.downloadApp;
                openButton.setOnClickListener(view -> onDeleteDownloadClick(downloadToDelete, view));
                openButton.setVisibility(View.VISIBLE);
                buttonsContainer.setVisibility(View.VISIBLE);
                return;
            }
            case 701:
            case 702:
            case 703:
            case 704:
            case 705:
            case 706:
            case 707:
            case 708:
            case 709:
            case 710:
            case 711:
            case 712:
            case 713:
            case 714:
            case 715:
            case 716:
            case 717:
            case 718:
            case 719:
            case 720:
            case 721:
            case 722:
            case 723:
            case 724: {
                // Install failures
                messageButtons.setVisibility(View.GONE);
                // Debug builds show AppStatus's text for the exact code; other builds show the
                // generic install-failure text.
                if (debugMode) {
                    messageBody.setText(AppStatus.getErrorMessage(mainActivity, this.downloadApp.progress, true));
                } else {
                    messageBody.setText(R.string.install_failed);
                }
                messageContainer.setVisibility(View.VISIBLE);
                progressContainer.setVisibility(View.GONE);
                installButton.setText(R.string.delete);
                installButton.setTextColor(ContextCompat.getColorStateList(mainActivity.getApplicationContext(),
                        R.color.app_btn_blue_tc_selector));
                installButton.setVisibility(View.VISIBLE);
                DownloadKey download = this.downloadApp;
                installButton.setOnClickListener(view -> onDeleteDownloadClick(download, view));
                buttonsContainer.setVisibility(View.VISIBLE);
                return;
            }
            case 306:
            case 310:
            case 312:
            case 350:
            case 351:
            case 352:
            case 353:
            case 400: {
                // Failures that can only be cleared by deleting the download
                messageButtons.setVisibility(View.GONE);
                // AppStatus's text is used in every build, with debugMode passed through. Delete
                // is the only action offered.
                messageBody.setText(AppStatus.getErrorMessage(mainActivity, this.downloadApp.progress, debugMode));
                messageContainer.setVisibility(View.VISIBLE);
                progressContainer.setVisibility(View.GONE);
                installButton.setText(R.string.delete);
                installButton.setTextColor(ContextCompat.getColorStateList(mainActivity.getApplicationContext(),
                        R.color.app_btn_blue_tc_selector));
                installButton.setVisibility(View.VISIBLE);
                DownloadKey download = this.downloadApp;
                installButton.setOnClickListener(view -> onDeleteDownloadClick(download, view));
                buttonsContainer.setVisibility(View.VISIBLE);
                return;
            }
            case 300:
            case 301:
            case 302:
            case 303:
            case 304:
            case 305:
            case 307:
            case 308:
            case 309:
            case 311:
            case 354:
            case 355:
            case 356:
            case 357:
            case 358:
            case 359:
            case 360:
            case 361:
            case 362:
            case 401:
            case 501:
            case 502:
            case 503:
            case 504:
            case 506:
            case 601: {
                // Download failures that can be retried
                messageButtons.setVisibility(View.GONE);
                if (debugMode) {
                    messageBody.setText(AppStatus.getErrorMessage(mainActivity, this.downloadApp.progress, true));
                } else {
                    messageBody.setText(R.string.download_failed);
                }
                messageContainer.setVisibility(View.VISIBLE);
                progressContainer.setVisibility(View.GONE);
                installButton.setText(R.string.retry);
                installButton.setTextColor(ContextCompat.getColorStateList(mainActivity.getApplicationContext(),
                        R.color.app_btn_blue_tc_selector));
                // Retry calls onRetryDownloadClick, which submits retryDownload to the executor;
                // openButton offers Delete beside it.
                installButton.setOnClickListener(view -> onRetryDownloadClick(view));
                installButton.setVisibility(View.VISIBLE);
                openButton.setText(R.string.delete);
                openButton.setTextColor(ContextCompat.getColorStateList(mainActivity.getApplicationContext(),
                        R.color.app_btn_blue_tc_selector));
                DownloadKey download = this.downloadApp;
                openButton.setOnClickListener(view -> onDeleteDownloadClick(download, view));
                openButton.setVisibility(View.VISIBLE);
                buttonsContainer.setVisibility(View.VISIBLE);
                return;
            }
            default:
                throw new IllegalStateException("unknown status " + this.downloadApp.progress);
        }
    }

    /**
     * installButton reads Open in every case. A system app (by AppStatus.isSystemApp on
     * newVersionCode) that is not dismissed shows a disabled Enable and hides installButton, and a
     * dismissed one shows a disabled Disable. Any other app shows Uninstall, enabled only when
     * GeneralUtils.canUninstall is true.
     */
    private void updateInstalledButtons() {
        installButton.setText(getString(R.string.open));
        installButton.setTextColor(ContextCompat.getColorStateList(mainActivity.getApplicationContext(),
                R.color.app_btn_blue_tc_selector));
        boolean canUninstall = GeneralUtils.canUninstall();
        boolean showOpen;
        if (AppStatus.isSystemApp(installedApp.newVersionCode)) {
            if (!installedApp.dismissed) {
                openButton.setText(R.string.enable);
                openButton.setTextColor(ContextCompat.getColorStateList(mainActivity.getApplicationContext(),
                        R.color.app_btn_red_tc_selector));
                showOpen = false;
            } else {
                openButton.setText(R.string.disable);
                openButton.setTextColor(ContextCompat.getColorStateList(mainActivity.getApplicationContext(),
                        R.color.app_btn_blue_tc_selector));
                showOpen = true;
            }
            openButton.setOnClickListener(null);
            openButton.setEnabled(false);
        } else {
            openButton.setText(R.string.uninstall);
            openButton.setTextColor(ContextCompat.getColorStateList(mainActivity.getApplicationContext(),
                    R.color.app_btn_blue_tc_selector));
            if (canUninstall) {
                String pkg = this.packageName;
                openButton.setOnClickListener(view -> onUninstallClick(pkg, view));
                openButton.setEnabled(true);
            } else {
                openButton.setOnClickListener(null);
                openButton.setEnabled(false);
            }
            showOpen = true;
        }
        // When shown, Open works only for a record marked mandatory; otherwise it stays visible
        // but disabled.
        if (showOpen) {
            if (installedApp.mandatory) {
                installButton.setOnClickListener(view -> onOpenClick(view));
                installButton.setEnabled(true);
            } else {
                installButton.setOnClickListener(null);
                installButton.setEnabled(false);
            }
            installButton.setVisibility(View.VISIBLE);
        } else {
            installButton.setOnClickListener(null);
            installButton.setVisibility(View.GONE);
        }
        openButton.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.GONE);
        buttonsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Starts at most one ad load: none while a load is running, and none once an ad view exists.
     */
    private void requestAds() {
        if (!adRequested && topAdView == null && bottomAdView == null) {
            adRequested = true;
            executor.submit(() -> loadAds());
        }
    }

    /**
     * Each view is removed before its new index is read, so the indexes already reflect the
     * removal.
     */
    private void moveRecentChangesUp() {
        aboutContainer.removeViewAt(aboutContainer.indexOfChild(recentChangesContainer));
        aboutContainer.addView(recentChangesContainer, aboutContainer.indexOfChild(shortDescriptionText) + 1);
        aboutContainer.removeViewAt(aboutContainer.indexOfChild(descriptionContainer));
        aboutContainer.addView(descriptionContainer, aboutContainer.indexOfChild(screenshotsContainer) + 1);
    }

    /**
     * The reverse of moveRecentChangesUp: the recent changes follow the screenshots and the
     * description follows the short description.
     */
    private void moveRecentChangesDown() {
        aboutContainer.removeViewAt(aboutContainer.indexOfChild(recentChangesContainer));
        aboutContainer.addView(recentChangesContainer, aboutContainer.indexOfChild(screenshotsContainer) + 1);
        aboutContainer.removeViewAt(aboutContainer.indexOfChild(descriptionContainer));
        aboutContainer.addView(descriptionContainer, aboutContainer.indexOfChild(shortDescriptionText) + 1);
    }

    /**
     * Runs only when the user has no rating of their own and selfRating still sits inside
     * ratingLayout, which the findViewById lookup tests. It then places selfRating after the short
     * description and moves the description below the screenshots.
     */
    private void moveSelfRatingToAbout() {
        if ((appDetails.stats == null || appDetails.stats.myRate == 0) && ratingLayout.findViewById(R.id.self_rating) != null) {
            ratingLayout.removeViewAt(ratingLayout.indexOfChild(selfRating));
            aboutContainer.addView(selfRating, aboutContainer.indexOfChild(shortDescriptionText) + 1);
            aboutContainer.removeViewAt(aboutContainer.indexOfChild(descriptionContainer));
            aboutContainer.addView(descriptionContainer, aboutContainer.indexOfChild(screenshotsContainer) + 1);
        }
    }

    /**
     * Runs only when selfRating sits inside aboutContainer. If loadingView is not a child of
     * ratingLayout, indexOfChild gives -1 and selfRating goes to index 0.
     */
    private void moveSelfRatingToRatings() {
        if (aboutContainer.findViewById(R.id.self_rating) != null) {
            aboutContainer.removeViewAt(aboutContainer.indexOfChild(selfRating));
            ratingLayout.addView(selfRating, ratingLayout.indexOfChild(loadingView) + 1);
            aboutContainer.removeViewAt(aboutContainer.indexOfChild(descriptionContainer));
            aboutContainer.addView(descriptionContainer, aboutContainer.indexOfChild(shortDescriptionText) + 1);
        }
    }

    /**
     * Fades the stop layer to 0 and removes the bar's listener, returning the bar for chaining.
     * The SDK test comes first, so getAlpha, which Drawable gained in API 19, is called only on
     * KitKat and later; older devices always have the alpha set.
     */
    private ProgressBar hideStopButton() {
        GradientDrawable drawable = (GradientDrawable) ((LayerDrawable) downloadProgress.getBackground())
                .findDrawableByLayerId(R.id.stop_btn);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || drawable.getAlpha() == 255) {
            drawable.setAlpha(0);
        }
        downloadProgress.setOnClickListener(null);
        return downloadProgress;
    }

    /**
     * Fades the stop layer to 255 and sets the stop listener, returning the bar so callers can
     * chain progress settings.
     */
    private ProgressBar showStopButton() {
        GradientDrawable drawable = (GradientDrawable) ((LayerDrawable) downloadProgress.getBackground())
                .findDrawableByLayerId(R.id.stop_btn);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || drawable.getAlpha() == 0) {
            drawable.setAlpha(255);
        }
        downloadProgress.setOnClickListener(view -> onStopDownloadClick(view));
        return downloadProgress;
    }

    /**
     * Reloads the three nullable state fields from the repository; isInstalled, hasUpdate and
     * isDownloading are plain null checks on them. Every caller in this class runs this inside an
     * executor task and posts the UI work afterwards with runOnPage.
     */
    private void refreshAppState() {
        if (mainActivity.database.isInstalled(packageName)) {
            installedApp = mainActivity.database.getInstalledRecord(packageName);
        } else {
            installedApp = null;
        }
        if (mainActivity.database.hasUpdate(packageName)) {
            updateApp = mainActivity.database.getUpdateRecord(packageName);
        } else {
            updateApp = null;
        }
        if (mainActivity.database.hasDownload(packageName)) {
            downloadApp = mainActivity.database.getDownloadRecord(packageName);
        } else {
            downloadApp = null;
        }
        Log.d(TAG, "refreshAppState installed-" + isInstalled() + ", update-" + hasUpdate() + ", download-" + isDownloading());
    }

    /**
     * After a start or a retry, rereads the repository on the executor, so the waiting layout
     * appears only once the download record exists.
     */
    private void scheduleWaitingRefresh() {
        executor.submit(() -> refreshDownloadWaiting());
    }

    /**
     * Handles three cases. A result for this page's package shows an error or refreshes the page.
     * Otherwise, a pending shared request reruns checkAppInfo. Otherwise, only the suggestion rows
     * for that package are redrawn. onResume calls it with lastInfoResult's package, so the stored
     * result is replayed on each resume.
     */
    private void handleInfoResult(String resultPackage) {
        AppInfoResult result = this.lastInfoResult;
        if (result != null && packageName.equals(resultPackage)) {
            log("onGetInfoCompleted/nativExitCode=" + this.lastInfoResult.nativExitCode + ", gpExitCode="
                    + this.lastInfoResult.googlePlayExitCode + ", app-status="
                    + AppStatus.statusName(this.lastInfoResult.app.status));
            // When an error screen is shown, the stored record is not redrawn.
            if (showInfoError()) {
                return;
            }
            // refreshStateAndInfo calls refreshAppState first and then populateAppInfo on the UI
            // thread.
            executor.submit(() -> refreshStateAndInfo());
            return;
        }
        if (needsInfoRefresh) {
            needsInfoRefresh = false;
            checkAppInfo();
            return;
        }
        if (suggestedAppsList.getAdapter() != null) {
            for (Integer position : getRecyclerPositionsForApp(suggestedAppsList, resultPackage)) {
                int index = position;
                suggestedAppsList.getAdapter().notifyItemChanged(index);
            }
        }
    }

    /**
     * These three checks are current only as of the last refreshAppState, or of onInstallFailed's
     * direct assignment to downloadApp.
     */
    private boolean isDownloading() {
        return downloadApp != null;
    }

    private boolean hasUpdate() {
        return updateApp != null;
    }

    private boolean isInstalled() {
        return installedApp != null;
    }

    /**
     * A full redraw rather than refreshButtons, because being installed also decides whether
     * selfRating shows.
     */
    private void refreshAfterInstall() {
        refreshAppState();
        runOnPage(() -> showInfoIfAttached());
    }

    private void showInfoIfAttached() {
        if (getView() == null) {
            return;
        }
        populateAppInfo();
    }

    /**
     * This method and the next three do the same steps, each for its own callback: reread the
     * state on the executor, then redraw only the buttons and the message.
     */
    private void refreshAfterDownloadsRemoved() {
        refreshAppState();
        runOnPage(() -> refreshButtons());
    }

    private void refreshAfterInstallFinished() {
        refreshAppState();
        runOnPage(() -> refreshButtons());
    }

    private void refreshAfterDownloadStopped() {
        refreshAppState();
        runOnPage(() -> refreshButtons());
    }

    private void refreshAfterDownloadStatus() {
        refreshAppState();
        runOnPage(() -> refreshButtons());
    }

    /**
     * Animates only on the change to visible, so repeated redraws do not replay the slide.
     */
    private void slideIn(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            view.startAnimation(slideDownAnimation);
        }
    }

    /**
     * Switches this page to the preparing layout only when the clicked record's package matches
     * downloadApp's; the install is requested either way. downloadApp is dereferenced here, so it
     * must not be null at click time.
     */
    private void onInstallClick(DownloadKey download, View view) {
        selectPackage(download.packageName);
        GeneralUtils.vibrate(view.getContext());
        if (download.packageName.equals(downloadApp.packageName)) {
            if (buttonsContainer.getVisibility() == View.VISIBLE) {
                buttonsContainer.setVisibility(View.INVISIBLE);
            }
            if (progressContainer.getVisibility() != View.VISIBLE) {
                progressContainer.setVisibility(View.VISIBLE);
            }
            hideStopButton().setVisibility(View.VISIBLE);
            downloadProgress.setIndeterminate(true);
            progressLabel.setText(R.string.preparing_file);
        }
        mainActivity.storeService.install(download);
    }

    /**
     * The same steps as the no-update path of startDownloadOnUi.
     */
    private void startDownload(RecordBase details) {
        GeneralUtils.vibrate(mainActivity.getApplicationContext());
        mainActivity.startDownload(details, UpdateTrigger.DOWNLOAD_BUTTON);
        scheduleWaitingRefresh();
    }

    /**
     * Runs on the executor. It merges the updated, Google Play update and removed packages in that
     * order, and posts one UI update only when any exist. A package found in two arrays appears
     * twice, and its rows are reloaded twice.
     */
    private void collectUpdatedPackages(GetUpdates.UpdateResult result) {
        List<String> packages = new ArrayList<>();
        if (result.updatedPackages.length > 0) {
            packages.addAll(Arrays.asList(result.updatedPackages));
        }
        if (result.gpUpdatePackages.length > 0) {
            packages.addAll(Arrays.asList(result.gpUpdatePackages));
        }
        if (result.removedPackages.length > 0) {
            packages.addAll(Arrays.asList(result.removedPackages));
        }
        if (packages.size() > 0) {
            runOnPage(() -> updateSuggestionItems(packages));
        }
    }

    /**
     * Runs on the executor. An update starts only when there is no active download and an update
     * is pending; otherwise nothing happens.
     */
    private void startUpdateIfIdle(String pkg, UpdateTrigger origin) {
        refreshAppState();
        if (!isDownloading() && hasUpdate()) {
            runOnPage(() -> startUpdate(pkg, origin));
        }
    }

    private void onSuggestionsReady(String creator, List<String> creatorPackages, List<String> relatedPackages,
                                    List<ListItemBase> creatorItems, List<ListItemBase> relatedItems) {
        // suggestLoading is cleared before the view check, so a later call can load again even when
        // this result is dropped.
        suggestLoading = false;
        if (getView() == null) {
            return;
        }
        showSuggestions(creator, creatorPackages, relatedPackages, creatorItems, relatedItems);
    }

    /**
     * The three flags were read on the UI thread before this was submitted, and the page is
     * redrawn only when at least one of them has flipped. Example: wasInstalled is false and the
     * repository now has the installed record, so populateAppInfo runs.
     */
    private void refreshIfStateChanged(boolean wasDownloading, boolean hadUpdate, boolean wasInstalled) {
        refreshAppState();
        if (isDownloading() != wasDownloading || hasUpdate() != hadUpdate || isInstalled() != wasInstalled) {
            runOnPage(() -> refreshInfoOnUi());
        }
    }

    /**
     * Cancels by appDetails.packageName and shows the cancelling label right away. Later download
     * callbacks redraw the buttons from the repository.
     */
    private void onStopDownloadClick(View view) {
        if (isDownloading()) {
            GeneralUtils.vibrate(mainActivity.getApplicationContext());
            mainActivity.storeService.cancelDownload(appDetails.packageName);
            hideStopButton().setIndeterminate(true);
            progressLabel.setText(R.string.noti_cancel_download_massage);
            progressContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Forwards the trigger captured by the listener; updateUpdateButtons binds UPDATE_BUTTON.
     */
    private void startUpdate(String pkg, UpdateTrigger origin) {
        GeneralUtils.vibrate(mainActivity.getApplicationContext());
        mainActivity.startDownload(pkg, origin);
        scheduleWaitingRefresh();
    }

    /**
     * Runs on the UI thread after refreshAppState. A status above 0 means a stored record exists:
     * online, it is drawn and, when needsSync holds, also refreshed in the background; offline, it
     * is drawn as it is. Status 0 online starts the first-run request behind the full-page
     * spinner, and status 0 offline shows the no-network screen.
     */
    private void checkAppInfo() {
        Logger.log(TAG,
                new StringBuilder("--Checking app ").append(appDetails.packageName).append(" Type: ")
                .append(appDetails.isNativ ? "Nativ" : "GooglePlay").append(" Status: ")
                .append(AppStatus.statusName(appDetails.status))
                .toString());
        if (appDetails.status > 0) {
            if (GeneralUtils.isNetworkConnected(mainActivity)) {
                // A download counts as active when AppStatus sees its progress code as queued, or
                // when storeService reports it as downloading.
                boolean downloadActive;
                if (isDownloading()) {
                    StoreService service = mainActivity.storeService;
                    downloadActive = AppStatus.isQueued(downloadApp.progress)
                            || service.isDownloading(packageName);
                } else {
                    downloadActive = false;
                }
                // Any one condition forces a background refresh. They are: the sync check fails
                // (downloadActive is passed in), or a signed-in currentSnapshot exists while the API or
                // currentSnapshot id is missing for a record below status 2, or the installed, update or
                // download copy has a newer versionCode than the record. A refresh is also forced
                // when the list item and the record disagree on isNativ, or when a native list
                // item is newer than the record.
                boolean needsSync = SyncUtils.needsAppInfoSync(appDetails.timestamp, downloadActive)
                        || appDetails.status < 2 && SettingsManager.hasAccount()
                        && (mainActivity.storeService.apiSession == null || SettingsManager.getInstance().accountId == 0)
                        || isInstalled() && installedApp.versionCode > appDetails.versionCode
                        || hasUpdate() && updateApp.code > appDetails.versionCode
                        || isDownloading() && downloadApp.versionCode > appDetails.versionCode
                        || appItem.isNativ != appDetails.isNativ
                        || appItem.isNativ && appDetails.versionCode < appItem.versionCode;
                // The stored data is drawn first so the page is usable while the refresh runs; the
                // result comes back through onTaskCompleted.
                if (needsSync) {
                    Logger.log(TAG, "--Syncing info in background");
                    populateAppInfo();
                    requestAppInfo(false);
                    return;
                }
                // Only logs. The next sync it shows is the timestamp plus 1,209,600,000 ms, which
                // is 14 days.
                Logger.log(TAG,
                        "--Last sync: " + new SimpleDateFormat("hh:mm dd/MM/yy", Locale.ENGLISH).format(new Date(appDetails.timestamp))
                        + "\n--NextSync: "
                        + new SimpleDateFormat("hh:mm dd/MM/yy", Locale.ENGLISH).format(new Date(appDetails.timestamp + 1209600000L)));
                populateAppInfo();
                return;
            }
            if (appDetails.status > 0) {
                populateAppInfo();
                return;
            }
        } else if (GeneralUtils.isNetworkConnected(mainActivity)) {
            // Passes firstRun true. The spinner is later hidden by populateAppInfo or by one of
            // the error screens, once handleInfoResult gets the result.
            log("--Getting app info (First run)");
            errorLayout.setVisibility(View.GONE);
            loadingProgress.setIndeterminate(true);
            loadingView.setVisibility(View.VISIBLE);
            requestAppInfo(true);
            return;
        }
        showNoNetwork(false);
    }

    /**
     * Code 1 gives the inline no-network banner with retry and cancel, and codes 5 and 6 give
     * fixed messages. Code 7 shows the incomplete-IO text and then reaches the default return. Any
     * other code, 0 included, changes nothing.
     */
    private void showGooglePlayError(int exitCode) {
        if (exitCode != 1) {
            int message;
            switch (exitCode) {
                case 5:
                    message = R.string.app_info_incomplete_login;
                    break;
                case 6:
                    message = R.string.app_info_incomplete_auth;
                    break;
                case 7:
                    showMessage(getString(R.string.app_info_incomplete_io));
                default:
                    return;
            }
            showMessage(getString(message));
            return;
        }
        showNoNetwork(true);
    }

    /**
     * Uses the same banner rule as onDeleteDownloadClick. The retry itself runs on the executor
     * because it rereads the repository.
     */
    private void onRetryDownloadClick(View view) {
        if (appDetails.status >= 2 && googlePlayExitCode == 0 || appDetails.isNativ) {
            messageContainer.setVisibility(View.GONE);
        } else {
            showGooglePlayError(googlePlayExitCode);
        }
        executor.submit(() -> retryDownload());
    }

    /**
     * Builds the list only once, while it has no adapter. The grid has one span and every item
     * takes one, so it lays out as a single column; the indicator stays hidden.
     */
    private void showScreenshots(List<String> screenshots) {
        if (screenshotsList.getAdapter() == null) {
            screenshotsList.setNestedScrollingEnabled(false);
            GridLayoutManager manager = new GridLayoutManager(getContext(), 1);
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public final int getSpanSize(int position) {
                    return 1;
                }
            });
            screenshotsList.setLayoutManager(manager);
            ScreenshotAdapter adapter = new ScreenshotAdapter(getContext(), cacheInfo, screenshots, packageName);
            screenshotsList.setAdapter(adapter);
            screenshotIndicator.setVisibility(View.GONE);
            screenshotsList.setVisibility(View.VISIBLE);
            screenshotsContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the banner and the buttons; checkAppInfo's redraw or an error screen brings back the
     * parts that apply.
     */
    private void onRetryClick(View view) {
        messageContainer.setVisibility(View.GONE);
        buttonsContainer.setVisibility(View.GONE);
        checkAppInfo();
    }

    /**
     * Runs on the executor. It reads each row's item from the database and posts replaceItem for
     * each position, so the list itself changes on the UI thread.
     */
    private void refreshSuggestionItems(List<String> packages) {
        for (String pkg : packages) {
            for (Integer position : getRecyclerPositionsForApp(suggestedAppsList, pkg)) {
                int index = position;
                ListItemBase item = mainActivity.database.getAppItem(pkg, GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot);
                runOnPage(() -> replaceItem(index, item));
            }
        }
    }

    /**
     * Only hides the banner; nothing is retried.
     */
    private void onMessageCancelClick(View view) {
        messageContainer.setVisibility(View.GONE);
    }

    /**
     * collectUpdatedPackages posts this to the UI thread, so its database reads run on the UI
     * thread. selectPackage is called for each package before its rows are replaced.
     */
    private void updateSuggestionItems(List<String> packages) {
        for (String pkg : packages) {
            selectPackage(pkg);
            for (Integer position : getRecyclerPositionsForApp(suggestedAppsList, pkg)) {
                int index = position;
                appItems.remove(index);
                appItems.add(index, mainActivity.database.getAppItem(pkg, GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot));
                suggestedAppsList.getAdapter().notifyItemChanged(index);
            }
        }
    }

    /**
     * Passes installedApp.label in the argument that createLaunchListener names launchActivity.
     */
    private void onOpenClick(View view) {
        GeneralUtils.launchApp(installedApp.packageName, installedApp.label, mainActivity);
    }

    /**
     * Called on the executor; it posts the reload so the list changes on the UI thread.
     */
    private void reloadSuggestionItemsOnUi(List<String> packages) {
        runOnPage(() -> reloadSuggestionItems(packages));
    }

    private void requestAppInfo(boolean firstRun) {
        // A request starts only while ApiLoginTask, AppInfoLoader and InstalledAppsSync are all
        // idle. If any of them is busy, the shared needsInfoRefresh flag is set instead. The next
        // auth, download-status, queue or info callback then runs checkAppInfo again.
        if (!ApiLoginTask.isLoading() && !AppInfoLoader.loading && !InstalledAppsSync.isSyncing()) {
            // Recorded so that onPageShown and onPackagesLoaded can rerun checkAppInfo;
            // onTaskCompleted clears it.
            pendingInfoUpdate = true;
            mainActivity.storeService.requestAppInfo(appDetails, firstRun);
            return;
        }
        needsInfoRefresh = true;
    }

    /**
     * Resets the bar to the stored rating, or to 0 when there is none; onRatingChanged then hides
     * the send and cancel buttons.
     */
    private void onCancelRateClick(View view) {
        float rating = 0.0F;
        if (appDetails != null && appDetails.stats != null && appDetails.stats.myRate > 0.0F) {
            rating = appDetails.stats.myRate;
        }
        ratingBar.setRating(rating);
    }

    /**
     * Alignment follows the device locale, not the text, unlike the description rows.
     */
    private void setAppName(String name) {
        nameText.setText(name);
        if (GeneralUtils.isRtlLocale(Locale.getDefault())) {
            nameText.setGravity(Gravity.RIGHT);
        } else {
            nameText.setGravity(Gravity.LEFT);
        }
    }

    /**
     * The same steps as updateSuggestionItems, run on the UI thread through
     * reloadSuggestionItemsOnUi.
     */
    private void reloadSuggestionItems(List<String> packages) {
        for (String pkg : packages) {
            selectPackage(pkg);
            for (Integer position : getRecyclerPositionsForApp(suggestedAppsList, pkg)) {
                int index = position;
                appItems.remove(index);
                appItems.add(index, mainActivity.database.getAppItem(pkg, GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot));
                suggestedAppsList.getAdapter().notifyItemChanged(index);
            }
        }
    }

    /**
     * The update layout: installButton reads Update and works only when enabled is true. A system
     * app that is not dismissed shows a disabled Enable and hides the update button. Otherwise
     * openButton reads Open and launches the app only for a mandatory record.
     */
    private void updateUpdateButtons(boolean enabled) {
        installButton.setText(getString(R.string.update));
        installButton.setTextColor(ContextCompat.getColorStateList(mainActivity.getApplicationContext(),
                R.color.app_btn_red_tc_selector));
        openButton.setVisibility(View.VISIBLE);
        boolean showUpdate;
        if (AppStatus.isSystemApp(installedApp.newVersionCode)) {
            if (!installedApp.dismissed) {
                openButton.setText(R.string.enable);
                openButton.setTextColor(ContextCompat.getColorStateList(mainActivity.getApplicationContext(),
                        R.color.app_btn_red_tc_selector));
                showUpdate = false;
                openButton.setOnClickListener(null);
                openButton.setEnabled(false);
            } else {
                openButton.setText(R.string.open);
                openButton.setTextColor(ContextCompat.getColorStateList(mainActivity.getApplicationContext(),
                        R.color.app_btn_blue_tc_selector));
                if (!installedApp.mandatory) {
                    openButton.setOnClickListener(null);
                    openButton.setEnabled(false);
                } else {
                    openButton.setOnClickListener(createLaunchListener(installedApp.packageName, installedApp.label));
                    openButton.setEnabled(true);
                }
                showUpdate = true;
            }
        } else {
            openButton.setText(R.string.open);
            openButton.setTextColor(ContextCompat.getColorStateList(mainActivity.getApplicationContext(),
                    R.color.app_btn_blue_tc_selector));
            if (!installedApp.mandatory) {
                openButton.setOnClickListener(null);
                openButton.setEnabled(false);
            } else {
                openButton.setOnClickListener(createLaunchListener(installedApp.packageName, installedApp.label));
                openButton.setEnabled(true);
            }
            showUpdate = true;
        }
        // The listener captures updateApp's package, with the update-button trigger, at this
        // moment.
        if (showUpdate) {
            if (!enabled) {
                installButton.setOnClickListener(null);
                installButton.setEnabled(false);
            } else {
                installButton.setOnClickListener(createUpdateListener(updateApp.packageName, UpdateTrigger.UPDATE_BUTTON));
                installButton.setEnabled(true);
            }
            installButton.setVisibility(View.VISIBLE);
        } else {
            installButton.setVisibility(View.GONE);
        }
        progressContainer.setVisibility(View.GONE);
        buttonsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The bar's value is truncated to whole stars, so 3.5 sends 3. A request is sent only when
     * that value differs from the stored rating, or no stats exist, and the network is up.
     * appDetails must be a DetailedRecord here, since it is cast to one. The spinner replaces the
     * bar until the result arrives or the local fallback below runs.
     */
    private void onRateClick(View view) {
        int stars = (int) ratingBar.getRating();
        rateButton.setVisibility(View.INVISIBLE);
        cancelRateButton.setVisibility(View.INVISIBLE);
        ratingBar.setVisibility(View.INVISIBLE);
        ratingProgressBar.setVisibility(View.VISIBLE);
        if (appDetails.stats == null || stars != appDetails.stats.myRate) {
            if (GeneralUtils.isNetworkConnected(mainActivity.getApplicationContext())) {
                RateAppRequest request = new RateAppRequest(mainActivity, mainActivity.database, (DetailedRecord) appDetails, appItem, stars);
                request.setListener(new TaskCallback<int[], Object[]>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(int[] progress) {
                    }

                    @Override
                    public void onResult(Object[] result) {
                        mainActivity.runOnUiThread(() -> {
                            if (getView() == null) {
                                return;
                            }
                            ratingProgressBar.setVisibility(View.GONE);
                            ratingBar.setVisibility(View.VISIBLE);
                            // true keeps selfRating where it is, so the section does not move
                            // after a rating is sent.
                            populateRatings(true);
                        });
                    }
                });
                executor.submit(request);
                return;
            }
            Toast.makeText(getContext(), R.string.no_network_toast, Toast.LENGTH_SHORT).show();
        }
        // Nothing was sent: the bar comes back with the stored rating, as after a sent one.
        ratingProgressBar.setVisibility(View.GONE);
        ratingBar.setVisibility(View.VISIBLE);
        populateRatings(true);
    }

    /**
     * populateAppInfo calls this only with a non-empty description; the empty branch sets
     * Unavailable and hides the expand button. Gravity is judged on the text with its HTML
     * stripped.
     */
    private void setDescription(String description) {
        descriptionController.setScrollView(scrollContainer);
        Spanned spanned = Html.fromHtml(description);
        if (!TextUtils.isEmpty(description)) {
            descriptionController.setText(spanned);
            int gravity = GeneralUtils.containsHebrew(spanned.toString()) ? Gravity.RIGHT : Gravity.LEFT;
            if (descriptionText.getGravity() == gravity) {
                return;
            }
            descriptionText.setGravity(gravity);
            return;
        }
        descriptionText.setText(R.string.unavailable);
        descriptionExpandButton.setVisibility(View.GONE);
    }

    /**
     * Starts at most one load. It does nothing while a load runs, without a record, while any
     * SuggestionTask runs, or when a list already exists unless force is true. The first load uses
     * SuggestionTask and its Handler; once suggestedPackages is filled, later loads read the
     * database through loadSuggestionLists.
     */
    private void loadSuggestions(boolean force) {
        if (!suggestLoading && this.appDetails != null
                && (force || appItems.isEmpty() && suggestedAppsList.getAdapter() == null)
                && !SuggestionTask.isRunning()) {
            suggestLoading = true;
            // An empty creator skips the creator group.
            String creator = this.appDetails instanceof DetailedRecord
                    && !TextUtils.isEmpty(((DetailedRecord) this.appDetails).creator)
                    ? ((DetailedRecord) this.appDetails).creator : "";
            if (suggestedPackages.isEmpty()) {
                // new Handler() binds to the looper of the thread that creates it, so
                // handleMessage runs on that thread.
                Handler handler = new Handler() {
                    @Override
                    public final void handleMessage(Message message) {
                        if (getView() == null) {
                            suggestLoading = false;
                            return;
                        }
                        if (message.what != 0) {
                            Log.e(TAG, "unknown id");
                            return;
                        }
                        // [packageName, suggested packages, creator packages, related packages, creator items, related items]
                        Object[] data = (Object[]) message.obj;
                        // Only message 0 with six entries for this page's package updates the
                        // list. A result for another package is dropped but still clears
                        // suggestLoading.
                        if (data != null && data.length == 6) {
                            String pkg = (String) data[0];
                            if (pkg != null && pkg.equals(packageName)) {
                                suggestedPackages = (List<String>) data[1];
                                List<String> creatorPackages = (List<String>) data[2];
                                List<String> relatedPackages = (List<String>) data[3];
                                List<ListItemBase> creatorItems = (List<ListItemBase>) data[4];
                                List<ListItemBase> relatedItems = (List<ListItemBase>) data[5];
                                showSuggestions(creator, creatorPackages, relatedPackages, creatorItems, relatedItems);
                            }
                        }
                        suggestLoading = false;
                    }
                };
                SuggestionTask task = new SuggestionTask(mainActivity.storeService, packageName, appItem.categoryId, creator, handler);
                executor.submit(task);
                return;
            }
            executor.submit(() -> loadSuggestionLists(creator));
        }
    }

    /**
     * Opens the category using the record's categoryId and the name looked up for the row.
     */
    private void onCategoryClick(View view) {
        mainActivity.navigator.openCategory(appDetails.categoryId, category);
    }

    /**
     * A plain banner: the buttons are hidden and their listeners removed, so an earlier retry
     * handler cannot fire.
     */
    private void showMessage(String message) {
        loadingView.setVisibility(View.GONE);
        messageBody.setText(message);
        messageRetryButton.setOnClickListener(null);
        messageCancelButton.setOnClickListener(null);
        messageButtons.setVisibility(View.GONE);
        messageContainer.setVisibility(View.VISIBLE);
    }

    /**
     * inline true keeps the page and shows a banner with retry and cancel; false replaces the page
     * with the full error screen.
     */
    private void showNoNetwork(boolean inline) {
        loadingView.setVisibility(View.GONE);
        if (inline) {
            errorLayout.setVisibility(View.GONE);
            messageBody.setText(R.string.app_info_incomplete_no_network);
            messageCancelButton.setOnClickListener(view -> onMessageCancelClick(view));
            messageRetryButton.setOnClickListener(view -> onRetryClick(view));
            messageButtons.setVisibility(View.VISIBLE);
            messageContainer.setVisibility(View.VISIBLE);
            return;
        }
        errorImage.setImageDrawable(ContextCompat.getDrawable(mainActivity.getApplicationContext(),
                R.drawable.no_network));
        errorText.setText(R.string.error);
        errorSubtext.setText(R.string.app_info_no_network);
        retryErrorButton.setOnClickListener(view -> onRetryClick(view));
        errorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Logs a share event, then offers a text/plain share whose text is the share URL followed by
     * the package name. The chooser is titled with the app_name string.
     */
    private void onShareClick(View view) {
        String id = appItem.packageName;
        Bundle bundle = new Bundle();
        bundle.putString("item_id", id);
        AnalyticsTracker.analyticsInstance.logEvent("share", bundle);
        Intent intent = new Intent();
        intent.setAction("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.SUBJECT",
                getString(R.string.app_share, new Object[]{appItem.name}));
        intent.putExtra("android.intent.extra.TEXT", GeneralUtils.getShareUrl(cacheInfo.baseUrl, debugMode) + appItem.packageName);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, mainActivity.getResources().getString(R.string.app_name)));
    }

    /**
     * Runs on the executor. Callbacks for other packages leave this page's buttons alone.
     */
    private void refreshIfCurrent(String pkg) {
        if (pkg.equals(packageName)) {
            refreshAppState();
            runOnPage(() -> refreshButtons());
        }
    }

    /**
     * hadUpdate was read on the UI thread before this was submitted; the buttons are redrawn only
     * when the update state has flipped.
     */
    private void refreshIfUpdateChanged(boolean hadUpdate) {
        refreshAppState();
        if (hasUpdate() != hadUpdate) {
            runOnPage(() -> refreshButtons());
        }
    }

    /**
     * Opens the debug fragment. showAppItem attaches this listener only in debug builds.
     */
    private void onDebugClick(View view) {
        mainActivity.drawDebugFragment(DebugFragment.create(mainActivity));
    }

    /**
     * Runs on the executor. The creator group needs a creator name, and the related group draws on
     * the category and suggestedPackages. The counts 2 and 6 passed to getAppsByPackagesOrdered
     * are the same ones showSuggestions compares package totals against for its more flag.
     */
    private void loadSuggestionLists(String creator) {
        String language = GeneralUtils.getUrlPrefix(cacheInfo);
        List<String> creatorPackages;
        List<ListItemBase> creatorItems;
        if (!TextUtils.isEmpty(creator)) {
            creatorPackages = mainActivity.database.getRandomPackagesByCreator(packageName, creator);
            creatorItems = !creatorPackages.isEmpty()
                    ? mainActivity.database.getAppsByPackagesOrdered(creatorPackages, language, 2, currentSnapshot) : new ArrayList<>();
        } else {
            creatorPackages = new ArrayList<>();
            creatorItems = new ArrayList<>();
        }
        List<String> relatedPackages = mainActivity.database.getPackagesByPriority(packageName, appItem.categoryId, suggestedPackages);
        List<ListItemBase> relatedItems = !relatedPackages.isEmpty()
                ? mainActivity.database.getAppsByPackagesOrdered(relatedPackages, language, 6, currentSnapshot) : new ArrayList<>();
        // Posted with runOnUiThread rather than runOnPage, so onSuggestionsReady can clear
        // suggestLoading even when the view is gone.
        mainActivity.runOnUiThread(() -> onSuggestionsReady(creator, creatorPackages, relatedPackages, creatorItems, relatedItems));
    }

    public final void onPageShown() {
        if (getView() == null) {
            return;
        }
        // Restores the title, then runs the deferred info check if a request was sent and
        // InstalledAppsSync has finished.
        mainActivity.setTitle(getString(R.string.app_name));
        if (pendingInfoUpdate && !InstalledAppsSync.isSyncing()) {
            pendingInfoUpdate = false;
            checkAppInfo();
        }
    }

    /**
     * Inflates the page and binds every view field. The page's data arrives later, through the
     * chain that onViewCreated starts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_item_fragment, container, false);
        scrollContainer = (ScrollView) view.findViewById(R.id.app_view_scroll_container);
        appInfoLayout = (RelativeLayout) view.findViewById(R.id.app_info_layout);
        nameText = (TextView) view.findViewById(R.id.app_name);
        iconView = (ImageView) view.findViewById(R.id.iv_icon);
        buttonsContainer = (LinearLayout) view.findViewById(R.id.buttons_container);
        installButton = (TextView) view.findViewById(R.id.install);
        openButton = (TextView) view.findViewById(R.id.open);
        progressContainer = (LinearLayout) view.findViewById(R.id.pb_container);
        progressLabel = (TextView) view.findViewById(R.id.progress_label);
        downloadProgress = (ProgressBar) view.findViewById(R.id.download_progress);
        loadingView = view.findViewById(R.id.page_loading);
        loadingProgress = (ProgressBar) view.findViewById(R.id.loading_pb);
        errorLayout = (RelativeLayout) view.findViewById(R.id.error);
        errorImage = (ImageView) view.findViewById(R.id.error_image);
        errorText = (TextView) view.findViewById(R.id.error_text);
        errorSubtext = (TextView) view.findViewById(R.id.error_subtext);
        retryErrorButton = (TextView) view.findViewById(R.id.retry_error);
        starsTopContainer = (LinearLayout) view.findViewById(R.id.stars_top_container);
        starsTopText = (TextView) view.findViewById(R.id.stars_top);
        ratingCountTopText = (TextView) view.findViewById(R.id.rating_count_top);
        downloadCountContainer = (LinearLayout) view.findViewById(R.id.download_count_container);
        downloadCountText = (TextView) view.findViewById(R.id.download_count);
        shareButton = (LinearLayout) view.findViewById(R.id.share);
        messageContainer = (LinearLayout) view.findViewById(R.id.app_msg_container);
        messageTitle = (TextView) view.findViewById(R.id.msg_title);
        messageBody = (TextView) view.findViewById(R.id.msg_body);
        messageButtons = (LinearLayout) view.findViewById(R.id.msg_btns_layout);
        messageCancelButton = (TextView) view.findViewById(R.id.msg_btn_cancel);
        messageRetryButton = (TextView) view.findViewById(R.id.msg_btn_retry);
        aboutContainer = (LinearLayout) view.findViewById(R.id.about_container);
        versionText = (TextView) view.findViewById(R.id.version);
        shortDescriptionText = (TextView) view.findViewById(R.id.short_description);
        descriptionContainer = (LinearLayout) view.findViewById(R.id.description_container);
        descriptionController = (ExpandableTextViewLL) view.findViewById(R.id.description_controller);
        // Looked up within the controller, not the page, since both expandable controllers contain
        // expandable_text and expand_collapse.
        descriptionText = (TextView) descriptionController.findViewById(R.id.expandable_text);
        descriptionExpandButton = (TextView) descriptionController.findViewById(R.id.expand_collapse);
        screenshotsContainer = (RelativeLayout) view.findViewById(R.id.screenshots_container);
        screenshotsList = (RecyclerView) view.findViewById(R.id.screenshots);
        screenshotIndicator = (CircleIndicatorRecyclerView) view.findViewById(R.id.indicator);
        recentChangesContainer = (LinearLayout) view.findViewById(R.id.recent_changes_container);
        recentChangesController = (ExpandableTextViewLL) view.findViewById(R.id.recent_changes_controller);
        recentChangesText = (TextView) recentChangesController.findViewById(R.id.expandable_text);
        recentChangesExpandButton = (TextView) recentChangesController.findViewById(R.id.expand_collapse);
        ratingLayout = (LinearLayout) view.findViewById(R.id.rating_layout);
        rateThisAppText = (TextView) view.findViewById(R.id.rate_this_App);
        selfRating = (LinearLayout) view.findViewById(R.id.self_rating);
        ratingBar = (RatingBar) view.findViewById(R.id.ratingbar);
        ratingProgressBar = (CircularProgressBar) view.findViewById(R.id.rating_progress_bar);
        rateButton = (TextView) view.findViewById(R.id.rate_btn);
        cancelRateButton = (TextView) view.findViewById(R.id.cancel_rate_btn);
        globalRating = (LinearLayout) view.findViewById(R.id.global_rating);
        ratingBubbleContainer = (RelativeLayout) view.findViewById(R.id.rating_bubble_container);
        starsBottomText = (TextView) view.findViewById(R.id.stars_bottom);
        ratingCountBottomText = (TextView) view.findViewById(R.id.rating_count_bottom);
        ratingLinesContainer = (LinearLayout) view.findViewById(R.id.rating_lines_container);
        // A view made again (Back onto the page) brings its own five bars.
        ratingLineBars.clear();
        ratingLineBars.add((RoundCornerProgressBar) view.findViewById(R.id.rating_line1));
        ratingLineBars.add((RoundCornerProgressBar) view.findViewById(R.id.rating_line2));
        ratingLineBars.add((RoundCornerProgressBar) view.findViewById(R.id.rating_line3));
        ratingLineBars.add((RoundCornerProgressBar) view.findViewById(R.id.rating_line4));
        ratingLineBars.add((RoundCornerProgressBar) view.findViewById(R.id.rating_line5));
        extraInfoContainer = (LinearLayout) view.findViewById(R.id.app_extra_info);
        creatorText = (TextView) view.findViewById(R.id.app_creator);
        uploadDateText = (TextView) view.findViewById(R.id.upload_date);
        sizeText = (TextView) view.findViewById(R.id.app_size);
        categoryText = (TextView) view.findViewById(R.id.app_category);
        suggestedAppsList = (RecyclerView) view.findViewById(R.id.suggested_apps);
        // Shared-element transition names exist only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (iconTransitionName != null) {
                iconView.setTransitionName(iconTransitionName);
            }
            if (titleTransitionName != null) {
                nameText.setTransitionName(titleTransitionName);
            }
        }
        return view;
    }

    /**
     * Sync and progress callbacks from the base class draw nothing on this page, nor do the other
     * empty overrides here.
     */
    @Override
    public final void onSyncProgress(int dx, int dy) {}

    /**
     * The animations are loaded from mainActivity, so attachActivity must have run first, as it
     * does in newInstance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AnalyticsTracker(mainActivity);
        slideUpAnimation = AnimationUtils.loadAnimation(mainActivity, R.anim.slide_up);
        slideDownAnimation = AnimationUtils.loadAnimation(mainActivity, R.anim.slide_down);
        slideUpAnimation.setDuration(300L);
        slideDownAnimation.setDuration(300L);
    }

    /**
     * The order values 2 to 5 fix each item's place in the menu. Ask4app appears only in a full
     * store, and developer options only in debug builds.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, R.id.menu_item_installed_apps, 2, R.string.installed_apps);
        SettingsManager settings = this.dao;
        if (settings.store.isFullStore()) {
            menu.add(0, R.id.menu_item_ask4app, 3, R.string.ask4app);
        }
        menu.add(0, R.id.menu_item_settings, 4, R.string.settings);
        if (debugMode) {
            menu.add(0, R.id.menu_item_debug, 5, R.string.developer_options);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Starts the load chain: loadAppItem on the executor, then showAppItem, refreshStateAndCheck
     * and checkAppInfo.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scrollContainer.setFocusableInTouchMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scrollContainer.setNestedScrollingEnabled(false);
        }
        getArguments().getString("appName");
        getArguments().getString("iconUrl");
        // The message title uses the bundled fa-regular-400 font.
        messageTitle.setTypeface(FontLoader.loadTypeface(mainActivity.getApplicationContext(), "fonts/fa-regular-400.ttf"));
        ItemDividerDecoration divider = new ItemDividerDecoration(getResources().getDrawable(R.drawable.app_item_divider));
        suggestedAppsList.addItemDecoration(divider);
        setHasOptionsMenu(true);
        executor.submit(() -> loadAppItem());
    }

    /**
     * Another loader has finished, so a request that requestAppInfo deferred is retried now.
     */
    @Override
    public final void onAppDetailsLoaded(LoginResult state, boolean changed, AppSummary info) {
        super.onAppDetailsLoaded(state, changed, info);
        if (needsInfoRefresh) {
            needsInfoRefresh = false;
            checkAppInfo();
        }
    }

    /**
     * For this page's package, a progress code of 202 or above redraws the buttons from the
     * repository; other packages only update their suggestion rows. A pending shared request comes
     * first and ends the call.
     */
    @Override
    public final void onDownloadCompleted(DownloadKey download, boolean changed) {
        selectPackage(download.packageName);
        if (getView() == null) {
            return;
        }
        if (needsInfoRefresh) {
            needsInfoRefresh = false;
            checkAppInfo();
            return;
        }
        if (packageName.equals(download.packageName) && download.progress >= 202) {
            executor.submit(() -> refreshAfterDownloadStatus());
            return;
        }
        if (suggestedAppsList.getAdapter() == null) {
            return;
        }
        for (Integer position : getRecyclerPositionsForApp(suggestedAppsList, download.packageName)) {
            int index = position;
            RecyclerView.ViewHolder holder = suggestedAppsList.findViewHolderForAdapterPosition(index);
            if (holder instanceof AppItemViewHolder) {
                ((AppItemViewHolder) holder).onDownloadStarted(download);
            }
        }
    }

    /**
     * hadUpdate is read on the UI thread before the executor rereads the repository. Suggestion
     * rows are updated only when the list has an adapter.
     */
    @Override
    public final void onTaskCompleted(GetUpdates.UpdateResult result) {
        if (getView() == null) {
            return;
        }
        boolean hadUpdate = hasUpdate();
        executor.submit(() -> refreshIfUpdateChanged(hadUpdate));
        if (suggestedAppsList.getAdapter() == null) {
            return;
        }
        executor.submit(() -> collectUpdatedPackages(result));
    }

    @Override
    public final void onTaskCompleted(AppInfoResult result) {
        pendingInfoUpdate = false;
        selectPackage(result.app.packageName);
        // State is stored before the view check, so a result that arrives while the view is null
        // is kept and onResume can replay it later.
        if (result.app.packageName.equals(packageName)) {
            this.lastInfoResult = result;
            nativExitCode = this.lastInfoResult.nativExitCode;
            googlePlayExitCode = this.lastInfoResult.googlePlayExitCode;
            appDetails = this.lastInfoResult.app;
        }
        if (getView() == null) {
            return;
        }
        handleInfoResult(result.app.packageName);
    }

    /**
     * Membership is read before the super call, so the test sees the set as it was when the result
     * arrived. A successful result for a package this page was waiting on reloads the suggestions
     * with force.
     */
    @Override
    public final void onAppStateChanged(GopResult result, boolean failed) {
        boolean awaiting = selectedPackages.contains(result.appInfo.packageName);
        super.onAppStateChanged(result, failed);
        if (!failed && getView() != null && suggestedAppsList.getAdapter() != null && awaiting) {
            loadSuggestions(true);
        }
    }

    /**
     * Redraws this page's bar when the package matches the download, and any suggestion row for
     * that package. Example: 512 of 2048 bytes gives (int)(51200.0 / 2048) = 25 percent. A total
     * of 0 makes the float division infinite or NaN, which the int cast turns into
     * Integer.MAX_VALUE or 0. Totals above Integer.MAX_VALUE lose their high bits in the int casts
     * for setMax and setProgress.
     */
    @Override
    public final void onDownloadProgress(String pkg, long total, long downloaded) {
        if (getView() == null) {
            return;
        }
        if (isDownloading() && pkg.equals(downloadApp.packageName)) {
            if (buttonsContainer.getVisibility() == View.VISIBLE) {
                buttonsContainer.setVisibility(View.INVISIBLE);
            }
            if (progressContainer.getVisibility() != View.VISIBLE) {
                progressContainer.setVisibility(View.VISIBLE);
            }
            int percent = (int) (downloaded * 100.0F / total);
            showStopButton().setIndeterminate(false);
            downloadProgress.setMax((int) total);
            downloadProgress.setProgress((int) downloaded);
            progressLabel.setText(getString(R.string.app_info_download_progress,
                    new Object[]{Integer.valueOf(percent), "%"}));
        }
        if (suggestedAppsList.getAdapter() == null) {
            return;
        }
        for (Integer position : getRecyclerPositionsForApp(suggestedAppsList, pkg)) {
            int index = position;
            RecyclerView.ViewHolder holder = suggestedAppsList.findViewHolderForAdapterPosition(index);
            if (holder instanceof AppItemViewHolder) {
                ((AppItemViewHolder) holder).updateProgress(total, downloaded);
            }
        }
    }

    /**
     * Rebuilds the whole list. Any old rows are cleared first, then one CategoryItem header goes
     * before the creator items and another before the related items. A group's more flag is set
     * when its package list is longer than 2 or 6. A new adapter is set each time, and when both
     * groups are empty nothing changes.
     */
    final void showSuggestions(String creator, List<String> creatorPackages, List<String> relatedPackages,
                               List<ListItemBase> creatorItems, List<ListItemBase> relatedItems) {
        if (!creatorItems.isEmpty() || !relatedItems.isEmpty()) {
            if (!appItems.isEmpty()) {
                appItems.clear();
                if (this.suggestedAppsList.getAdapter() != null) {
                    this.suggestedAppsList.getAdapter().notifyDataSetChanged();
                }
            }
            if (!creatorItems.isEmpty()) {
                boolean showMore = creatorPackages.size() > 2;
                String title = getString(R.string.creator_suggest, new Object[]{creator});
                appItems.add(new CategoryItem(title, BaseItemAdapter.ItemType.TYPE_SUGGEST, creatorPackages, showMore));
                appItems.addAll(creatorItems);
            }
            if (!relatedItems.isEmpty()) {
                boolean showMore = relatedPackages.size() > 6;
                String title = getString(R.string.pkg_suggest);
                appItems.add(new CategoryItem(title, BaseItemAdapter.ItemType.TYPE_SUGGEST, relatedPackages, showMore));
                appItems.addAll(relatedItems);
            }
            if (!appItems.isEmpty()) {
                this.suggestedAppsList.setLayoutManager(new LinearLayoutManager(this.suggestedAppsList.getContext()));
                this.suggestedAppsList.setAdapter(new AppListAdapter(appItems));
                this.suggestedAppsList.setNestedScrollingEnabled(false);
                this.suggestedAppsList.setVisibility(View.VISIBLE);
                return;
            }
            this.suggestedAppsList.setVisibility(View.GONE);
        }
    }

    /**
     * started true shows the download-start label; false rereads the repository and redraws the
     * buttons. A pending shared request reruns checkAppInfo and skips the row updates. For
     * suggestion rows, false reloads the item from the database, while true only shows the pending
     * state.
     */
    @Override
    public final void onPackageStatusChanged(String pkg, boolean started) {
        selectPackage(pkg);
        if (getView() == null) {
            return;
        }
        if (isDownloading() && pkg.equals(downloadApp.packageName)) {
            if (started) {
                if (buttonsContainer.getVisibility() == View.VISIBLE) {
                    buttonsContainer.setVisibility(View.INVISIBLE);
                }
                if (progressContainer.getVisibility() != View.VISIBLE) {
                    progressContainer.setVisibility(View.VISIBLE);
                }
                showStopButton().setProgress(0);
                progressLabel.setText(R.string.download_start);
                downloadProgress.setIndeterminate(true);
            } else {
                executor.submit(() -> refreshAfterDownloadStopped());
            }
        }
        if (needsInfoRefresh) {
            needsInfoRefresh = false;
            checkAppInfo();
            return;
        }
        for (Integer position : getRecyclerPositionsForApp(suggestedAppsList, pkg)) {
            int index = position;
            if (!started) {
                appItems.remove(index);
                appItems.add(index, mainActivity.database.getAppItem(pkg, GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot));
                suggestedAppsList.getAdapter().notifyItemChanged(index);
                continue;
            }
            RecyclerView.ViewHolder holder = suggestedAppsList.findViewHolderForAdapterPosition(index);
            if (holder instanceof AppItemViewHolder) {
                ((AppItemViewHolder) holder).showPendingState();
            }
        }
    }

    /**
     * Reads the three flags on the UI thread before the executor rereads the repository, and
     * refreshIfStateChanged redraws only on a change. Suggestion rows are reloaded only when the
     * list has an adapter and packages is not empty.
     */
    @Override
    public final void onPackagesLoaded(List<String> packages) {
        if (getView() == null) {
            return;
        }
        if (packages.contains(packageName)) {
            boolean wasDownloading = isDownloading();
            boolean hadUpdate = hasUpdate();
            boolean wasInstalled = isInstalled();
            executor.submit(() -> refreshIfStateChanged(wasDownloading, hadUpdate, wasInstalled));
        }
        if (suggestedAppsList.getAdapter() == null) {
            return;
        }
        if (packages.size() > 0) {
            executor.submit(() -> reloadSuggestionItemsOnUi(packages));
        }
    }

    @Override
    public final void onPackagesLoaded(List<String> packages, boolean changed) {
        // The title is restored on every call while the page has its view, even when nothing else
        // runs.
        runOnPage(() -> restoreTitle());
        if (getView() != null && suggestedAppsList.getAdapter() != null) {
            if (pendingInfoUpdate && !InstalledAppsSync.isSyncing()) {
                pendingInfoUpdate = false;
                checkAppInfo();
            }
            if (packages.isEmpty()) {
                return;
            }
            // Positions are collected first, so one database query returns every item, keyed by
            // package.
            Map<String, List<Integer>> positions = new HashMap<>();
            for (String pkg : packages) {
                positions.put(pkg, getRecyclerPositionsForApp(suggestedAppsList, pkg));
                // Each package is added to selectedPackages only once.
                if (!selectedPackages.contains(pkg)) {
                    selectedPackages.add(pkg);
                }
            }
            if (!positions.isEmpty()) {
                Map<String, ListItemBase> items = mainActivity.database.getAppsByPackageNames(
                        new ArrayList<>(positions.keySet()), GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot);
                for (String pkg : positions.keySet()) {
                    ListItemBase item = items.get(pkg);
                    for (Integer position : positions.get(pkg)) {
                        int index = position;
                        // The items are swapped in place here; the notifications follow on the UI
                        // thread through refreshSuggestionPositions.
                        appItems.remove(index);
                        appItems.add(index, item);
                    }
                }
                runOnPage(() -> refreshSuggestionPositions(positions));
            }
            return;
        }
        // Without a view or an adapter, the packages are only marked handled.
        selectPackages(packages);
    }

    /**
     * Ask4app, installed apps and settings are handled here and return true. The debug item opens
     * developer options and still falls through to super, whose result is returned, as for any
     * other item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != R.id.menu_item_ask4app) {
            if (itemId != R.id.menu_item_debug) {
                if (itemId == R.id.menu_item_installed_apps) {
                    mainActivity.navigator.showInstalledApps();
                    return true;
                }
                if (itemId == R.id.menu_item_settings) {
                    GeneralUtils.openSettings(getActivity());
                    return true;
                }
            } else {
                GeneralUtils.openDeveloperOptions(getActivity());
            }
            return super.onOptionsItemSelected(item);
        }
        GeneralUtils.startAsk4AppActivity(getActivity());
        return true;
    }

    /**
     * The package name serves as the subtitle.
     */
    @Override
    public final String getSubtitle(Context context) {
        return packageName;
    }

    @Override
    public final void onProgressUpdated(int dx, int dy) {}

    /**
     * For this page's package, shows the installing label with the stop layer hidden and its
     * listener removed, so an install cannot be stopped from this bar. Matching suggestion rows
     * get the install-start state.
     */
    @Override
    public final void onInstallStart(DownloadKey download) {
        selectPackage(download.packageName);
        if (getView() == null) {
            return;
        }
        if (download.packageName.equals(packageName)) {
            if (buttonsContainer.getVisibility() == View.VISIBLE) {
                buttonsContainer.setVisibility(View.INVISIBLE);
            }
            if (progressContainer.getVisibility() != View.VISIBLE) {
                progressContainer.setVisibility(View.VISIBLE);
            }
            hideStopButton().setMax(100);
            downloadProgress.setProgress(0);
            downloadProgress.setIndeterminate(true);
            progressLabel.setText(R.string.app_info_installing);
        }
        if (suggestedAppsList.getAdapter() == null) {
            return;
        }
        for (Integer position : getRecyclerPositionsForApp(suggestedAppsList, download.packageName)) {
            int index = position;
            RecyclerView.ViewHolder holder = suggestedAppsList.findViewHolderForAdapterPosition(index);
            if (holder instanceof AppItemViewHolder) {
                ((AppItemViewHolder) holder).onInstallStart(download);
            }
        }
    }

    /**
     * For the current download, the stop click is removed at once and the buttons are redrawn from
     * the repository on the executor. Suggestion rows for the package are reloaded from the
     * database and redrawn.
     */
    @Override
    public final void onAppStateChanged(DownloadKey download, boolean success) {
        selectPackage(download.packageName);
        if (getView() == null) {
            return;
        }
        if (isDownloading() && download.packageName.equals(downloadApp.packageName)) {
            showStopButton().setOnClickListener(null);
            executor.submit(() -> refreshAfterInstallFinished());
        }
        if (suggestedAppsList.getAdapter() == null) {
            return;
        }
        for (Integer position : getRecyclerPositionsForApp(suggestedAppsList, download.packageName)) {
            int index = position;
            appItems.remove(index);
            appItems.add(index, mainActivity.database.getAppItem(download.packageName, GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot));
            suggestedAppsList.getAdapter().notifyItemChanged(index);
        }
    }

    /**
     * The packages are marked before the view check. When the current download is among them, its
     * stop click is removed and the buttons follow the repository; suggestion rows are refreshed
     * on the executor.
     */
    @Override
    public final void onPackagesRemoved(List<String> packages) {
        selectPackages(packages);
        if (getView() == null) {
            return;
        }
        if (isDownloading() && packages.contains(downloadApp.packageName)) {
            showStopButton().setOnClickListener(null);
            executor.submit(() -> refreshAfterDownloadsRemoved());
        }
        if (suggestedAppsList.getAdapter() == null) {
            return;
        }
        executor.submit(() -> refreshSuggestionItems(packages));
    }

    /**
     * A fixed string resource; the package name goes to the subtitle instead.
     */
    @Override
    public final String getTitle(Context context) {
        return context.getString(R.string.fragment_app);
    }

    /**
     * The callback's record is stored directly in downloadApp instead of being reread, so
     * refreshButtons draws from its progress code. A code from 701 to 724, for example, is shown
     * by updateDownloadButtons as an install failure with Delete.
     */
    @Override
    public final void onInstallFailed(DownloadKey download) {
        selectPackage(download.packageName);
        if (isDownloading() && download.packageName.equals(this.downloadApp.packageName)) {
            if (download.progress != 700) {
                selectPackage(download.packageName);
            }
            if (getView() == null) {
                return;
            }
            this.downloadApp = download;
            refreshButtons();
        }
        if (getView() == null) {
            return;
        }
        if (suggestedAppsList.getAdapter() == null) {
            return;
        }
        for (Integer position : getRecyclerPositionsForApp(suggestedAppsList, download.packageName)) {
            int index = position;
            RecyclerView.ViewHolder holder = suggestedAppsList.findViewHolderForAdapterPosition(index);
            if (holder instanceof AppItemViewHolder) {
                ((AppItemViewHolder) holder).onInstallFailed(download);
            }
        }
    }

    @Override
    public final void onDownloadRemoved(String pkg) {
        selectPackage(pkg);
        // The page's own download was cancelled or removed: its buttons follow the repository.
        if (getView() != null) {
            executor.submit(() -> refreshIfCurrent(pkg));
        }
        if (getView() != null && suggestedAppsList.getAdapter() != null) {
            for (Integer position : getRecyclerPositionsForApp(suggestedAppsList, pkg)) {
                int index = position;
                suggestedAppsList.findViewHolderForAdapterPosition(index);
            }
        }
    }

    /**
     * Shows the connecting label for this page's download and the connecting state on matching
     * suggestion rows.
     */
    @Override
    public final void onPackageStarted(String pkg) {
        selectPackage(pkg);
        if (getView() == null) {
            return;
        }
        if (isDownloading() && pkg.equals(downloadApp.packageName)) {
            if (buttonsContainer.getVisibility() == View.VISIBLE) {
                buttonsContainer.setVisibility(View.INVISIBLE);
            }
            if (progressContainer.getVisibility() != View.VISIBLE) {
                progressContainer.setVisibility(View.VISIBLE);
            }
            showStopButton().setProgress(0);
            progressLabel.setText(R.string.connecting);
            downloadProgress.setIndeterminate(true);
        }
        if (suggestedAppsList.getAdapter() == null) {
            return;
        }
        for (Integer position : getRecyclerPositionsForApp(suggestedAppsList, pkg)) {
            int index = position;
            RecyclerView.ViewHolder holder = suggestedAppsList.findViewHolderForAdapterPosition(index);
            if (holder instanceof AppItemViewHolder) {
                ((AppItemViewHolder) holder).showConnectingState();
            }
        }
    }

    /**
     * Switches the bar to determinate at 0 percent; onDownloadProgress then fills it.
     */
    @Override
    public final void onDownloadStart(String pkg) {
        selectPackage(pkg);
        if (getView() == null) {
            return;
        }
        if (isDownloading() && pkg.equals(downloadApp.packageName)) {
            if (buttonsContainer.getVisibility() == View.VISIBLE) {
                buttonsContainer.setVisibility(View.INVISIBLE);
            }
            if (progressContainer.getVisibility() != View.VISIBLE) {
                progressContainer.setVisibility(View.VISIBLE);
            }
            showStopButton().setProgress(0);
            downloadProgress.setIndeterminate(false);
            progressLabel.setText(getString(R.string.app_info_download_progress,
                    new Object[]{Integer.valueOf(0), "%"}));
        }
        if (suggestedAppsList.getAdapter() == null) {
            return;
        }
        for (Integer position : getRecyclerPositionsForApp(suggestedAppsList, pkg)) {
            int index = position;
            RecyclerView.ViewHolder holder = suggestedAppsList.findViewHolderForAdapterPosition(index);
            if (holder instanceof AppItemViewHolder) {
                ((AppItemViewHolder) holder).showDownloadStartedState();
            }
        }
    }

    /**
     * An error for this page's package redraws its buttons from the repository; other packages are
     * only marked.
     */
    @Override
    public final void onPackageError(String pkg) {
        selectPackage(pkg);
        if (getView() == null) {
            return;
        }
        executor.submit(() -> refreshIfCurrent(pkg));
    }

    /**
     * Fills both rating summaries and, when stats exist, the five bars and the user's bar. With
     * keepLayout false, the self-rating section can move: next to the ratings when the user has
     * rated, into the about section otherwise; true leaves it in place. For an app that is not
     * installed, selfRating is hidden and no listener is set.
     */
    final void populateRatings(boolean keepLayout) {
        // Uses the same trailing-zero rule as the header, so 4.0 shows as "4".
        String rating = Float.toString(this.appDetails.stars).replaceAll("\\.?0*$", "");
        starsTopText.setText(getString(R.string.app_info_rating_sum, new Object[]{rating}));
        ratingCountTopText.setText(getString(R.string.app_item_rating_count,
                new Object[]{NumberFormat.getNumberInstance().format(this.appDetails.ratingCount)}));
        downloadCountText.setText(NumberFormat.getNumberInstance().format(this.appDetails.downloadCount));
        starsBottomText.setText(getString(R.string.app_info_rating_sum, new Object[]{rating}));
        ratingCountBottomText.setText(getString(R.string.app_info_rating_count, new Object[]{Integer.valueOf(this.appDetails.ratingCount)}));
        if (this.appDetails.stats != null) {
            for (int i = 0; i < ratingLineBars.size(); i++) {
                RoundCornerProgressBar bar = ratingLineBars.get(i);
                bar.setMax(this.appDetails.ratingCount);
                bar.setProgress(this.appDetails.stats.ratings[i]);
            }
            ratingBar.setRating(this.appDetails.stats.myRate);
            if (ratingBar.getRating() == this.appDetails.stats.myRate) {
                cancelRateButton.setVisibility(View.GONE);
                rateButton.setVisibility(View.INVISIBLE);
            } else {
                cancelRateButton.setVisibility(View.VISIBLE);
                rateButton.setVisibility(View.VISIBLE);
            }
            globalRating.setVisibility(View.VISIBLE);
            ratingLayout.setVisibility(View.VISIBLE);
        } else {
            cancelRateButton.setVisibility(View.GONE);
            rateButton.setVisibility(View.INVISIBLE);
            globalRating.setVisibility(View.GONE);
            ratingLayout.setVisibility(View.GONE);
        }
        if (!isInstalled()) {
            selfRating.setVisibility(View.GONE);
            return;
        }
        if (this.appDetails != null && this.appDetails.stats != null && this.appDetails.stats.myRate > 0.0F) {
            if (!keepLayout) {
                moveSelfRatingToRatings();
            }
            rateThisAppText.setText(R.string.your_rate);
            rateButton.setText(R.string.change_rate);
        } else {
            // Without the user's own rating, the prompt reads rate_this_app when others have
            // rated, and rate_this_app_first when the average is 0.
            if (this.appDetails.stars > 0.0F) {
                rateThisAppText.setText(R.string.rate_this_app);
            } else {
                rateThisAppText.setText(R.string.rate_this_app_first);
            }
            if (!keepLayout) {
                moveSelfRatingToAbout();
            }
            rateButton.setText(R.string.send_rate);
        }
        rateButton.setOnClickListener(view -> onRateClick(view));
        cancelRateButton.setOnClickListener(view -> onCancelRateClick(view));
        ratingBar.setOnRatingBarChangeListener(this);
        ratingBar.setVisibility(View.VISIBLE);
        selfRating.setVisibility(View.VISIBLE);
    }

    /**
     * For this page's package, redraws the whole page and submits a ReportCountTask. Matching
     * suggestion rows are reloaded from the database.
     */
    @Override
    public final void onInstallCompleted(String pkg) {
        selectPackage(pkg);
        if (getView() == null) {
            return;
        }
        if (pkg.equals(packageName)) {
            executor.submit(() -> refreshAfterInstall());
            executor.submit(new ReportCountTask(mainActivity, mainActivity.database, pkg));
        }
        if (suggestedAppsList.getAdapter() == null) {
            return;
        }
        for (Integer position : getRecyclerPositionsForApp(suggestedAppsList, pkg)) {
            int index = position;
            appItems.remove(index);
            appItems.add(index, mainActivity.database.getAppItem(pkg, GeneralUtils.getUrlPrefix(cacheInfo), currentSnapshot));
            suggestedAppsList.getAdapter().notifyItemChanged(index);
        }
    }

    @Override
    public final void onSyncStarted() {}

    /**
     * Compares the bar with the stored rating on every change, whether it comes from the user or
     * from setRating. Without stats, both buttons stay hidden.
     */
    @Override
    public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
        if (this.appDetails == null) {
            return;
        }
        if (this.appDetails.stats != null && bar.getRating() != this.appDetails.stats.myRate) {
            cancelRateButton.setVisibility(View.VISIBLE);
            rateButton.setVisibility(View.VISIBLE);
        } else {
            cancelRateButton.setVisibility(View.GONE);
            rateButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public final void onSyncCancelled() {}

    @Override
    public final void onSyncFinished() {}

    @Override
    protected final void onDataChanged() {}

    @Override
    public void onResume() {
        super.onResume();
        // Replays the stored result, so one that arrived while the view was null is applied now.
        if (lastInfoResult != null) {
            handleInfoResult(lastInfoResult.app.packageName);
        }
    }

    /**
     * The static flag is cleared so that a later page does not run a check for a request this one
     * deferred.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        needsInfoRefresh = false;
    }
}
