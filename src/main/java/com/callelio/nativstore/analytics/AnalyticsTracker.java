package com.callelio.nativstore.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.callelio.nativstore.util.UpdateSections;

/**
 * Helper class for reporting events to analytics.
 */
public final class AnalyticsTracker {
    /**
     * Instance for the logger.
     */
    public static FirebaseAnalytics analyticsInstance;

    /**
     * The event name and parameter keys below are sent as-is; changing any of them starts a new
     * event or parameter in the reports.
     */
    private static final String Params_AD_CLICK = "AdClick";
    private static final String Params_CAMPAIGN = "campaign";
    private static final String Params_LOCATION = "location";
    private static final String Params_ITEM_ID = "item_id";
    private static final String Params_RETRY_DOWNLOAD = "RetryDownload";
    private static final String Params_VIEW_ITEM = "view_item";
    private static final String Params_INSTALLATION_FAILED = "InstallationFailed";
    private static final String Params_VALUE = "value";
    private static final String Params_DOWNLOAD_APP = "DownloadApp";
    private static final String Params_ITEM_CATEGORY = "item_category";


    /**
     * Create an analytics logger from a context.
     *
     * @param aContext Parent application context
     */
    public AnalyticsTracker(final Context aContext) {
        // Only the first construction creates the shared instance; later ones reuse it. The
        // application context is used so the instance does not hold on to the caller's activity.
        if (analyticsInstance == null) {
            analyticsInstance = FirebaseAnalytics.getInstance(aContext.getApplicationContext());
        }
    }


    /**
     * The user has clicked on an ad item.
     *  @param aAppId       Campaign of the ad
     * @param aAdLocation Location of the ad item
     */
    public static void logAdClick(final String aAppId, final String aAdLocation) {
        // Every static log method reads analyticsInstance directly, so an AnalyticsTracker must
        // have been constructed first, or the call throws NullPointerException.
        final Bundle paramsBundle = new Bundle();
        paramsBundle.putString(Params_CAMPAIGN, aAppId);
        paramsBundle.putString(Params_LOCATION, aAdLocation);
        analyticsInstance.logEvent(Params_AD_CLICK, paramsBundle);
    }

    /**
     * user has clicked on download app to install it.
     *  @param aAppId          Application ID
     * @param aDownloadState  Trigger of the download
     */
    public static void logDownloadApp(final String aAppId, final UpdateSections.Triggers.UpdateTrigger aDownloadState) {
        final Bundle paramsBundle = new Bundle();
        paramsBundle.putString(Params_ITEM_ID, aAppId);
        // aDownloadState must not be null; its toString() text is sent as the item category.
        paramsBundle.putString(Params_ITEM_CATEGORY, aDownloadState.toString());
        analyticsInstance.logEvent(Params_DOWNLOAD_APP, paramsBundle);
    }
    /**
     * Sends the same campaign and location parameters as logAdClick, but under the view_item
     * event.
     */
    public static void logViewItem(final String aAppId, final String aAdLocation) {
        final Bundle paramsBundle = new Bundle();
        paramsBundle.putString(Params_CAMPAIGN, aAppId);
        paramsBundle.putString(Params_LOCATION, aAdLocation);
        analyticsInstance.logEvent(Params_VIEW_ITEM, paramsBundle);
    }


    /**
     * Retry Downloading APP.
     *  @param aAppId          Application ID
     * @param aDownloadState  Trigger of the download
     */
    public static void logRetryDownload(final String aAppId, final UpdateSections.Triggers.UpdateTrigger aDownloadState) {
        final Bundle paramsBundle = new Bundle();
        paramsBundle.putString(Params_ITEM_ID, aAppId);
        paramsBundle.putString(Params_ITEM_CATEGORY, aDownloadState.toString());
        analyticsInstance.logEvent(Params_RETRY_DOWNLOAD, paramsBundle);
    }

    /**
     * Installation Failed.
     *  @param aAppId        Application ID
     * @param aDownloadState      Trigger of the download
     * @param aValue Value reported with the event
     */
    public static void logInstallationFailed(final String aAppId, final UpdateSections.Triggers.UpdateTrigger aDownloadState, final int aValue) {
        final Bundle paramsBundle = new Bundle();
        paramsBundle.putString(Params_ITEM_ID, aAppId);
        paramsBundle.putString(Params_ITEM_CATEGORY, aDownloadState.toString());
        // The value is stored as an int, not a string like the other parameters.
        paramsBundle.putInt(Params_VALUE,aValue);
        analyticsInstance.logEvent(Params_INSTALLATION_FAILED, paramsBundle);
    }

    /**
     * Log the screen that has opened.
     *
     * @param aActivity    Activity for which the screen is valid
     * @param aScreenName  Screen the user is on
     * @param aScreenClass Class of the activity
     */
    public static void logScreen(final Activity aActivity, final String aScreenName, final String aScreenClass) {
        // Needs the activity that is currently shown, since the screen name is attached to it.
        analyticsInstance.setCurrentScreen(aActivity, aScreenName, aScreenClass);
    }

}
