/*
 * Loads details for one app in two stages. First it calls the store's own operations endpoint and
 * parses the JSON into a DetailedRecord. Then, when settings and the Play session allow it, it
 * asks Google Play for details and merges the title, icon, offer, version and description fields
 * into that record. The shared AppInfoResult carries the exit codes of both stages, the retry
 * counter and the merged app between parse and fetchGooglePlayInfo. run checks its preconditions,
 * raises the static loading flag around parse, and hands the same result object back to the
 * listener or to the service.
 */
package com.callelio.nativstore.threads;

import android.database.Cursor;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.callelio.nativstore.http.LoginResult;
import com.callelio.nativstore.billing.DocDetails.AppDetails;
import com.callelio.nativstore.billing.DetailsResponse;
import com.callelio.nativstore.billing.Doc;
import com.callelio.nativstore.billing.ImageInfo;
import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.database.schema.Schema;
import com.callelio.nativstore.error.ClientException;
import com.callelio.nativstore.error.ServerException;
import com.callelio.nativstore.error.StorageException;
import com.callelio.nativstore.model.record.DetailedRecord;
import com.callelio.nativstore.model.record.InstallRecord;
import com.callelio.nativstore.model.AppDetails.AppBanner;
import com.callelio.nativstore.parser.AppDetailsParser;
import com.callelio.nativstore.services.StoreService;
import com.callelio.nativstore.threads.state.AppInfoResult;
import com.callelio.nativstore.util.ClockUtils;
import com.callelio.nativstore.util.GeneralUtils;
import com.callelio.nativstore.util.HebrewDetector;
import com.callelio.nativstore.util.SettingsPrefs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoLoader extends BaseRequestTask<AppInfoResult> {
	private static final String TAG = "AppInfoLoader";
	private StoreService service;
	private SettingsManager settings;
	/**
	 * Changed in place: exit codes, retryCount, finished and app are written here, and this same
	 * object is returned to the caller.
	 */
	private AppInfoResult state;
	/**
	 * Static, so it is shared by every instance: isLoading reports true while any loader is inside
	 * parse.
	 */
	public static volatile boolean loading;

	public AppInfoLoader(StoreService service, AppInfoResult state) {
		super(service.getApplicationContext(), service.appDatabase);
		this.service = service;
		this.settings = service.settingsStore;
		this.state = state;
	}

	@Override
	protected void parse(String response) {

		// A non-zero stored error code skips the request entirely and becomes nativExitCode as is.
		int errorCode = SettingsPrefs.getAinError(service.getApplicationContext(), SettingsManager.isUmodeEnabled());
		if (errorCode == 0) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("do", "appInfo");
			params.put("pkgName", state.app.packageName);
			// The response argument is ignored and overwritten. This request adds pkgName, which
			// getParams does not carry. The inherited exitCode is checked next, and a non-zero
			// value is copied into nativExitCode.
			response = getContent(getUrl(), params);
			if (exitCode == 0) {
				if (!TextUtils.isEmpty(response)) {
					Log.d(TAG, "appInfo " + response);
					try {
						JSONObject jsonObject = new JSONObject(response);
						DetailedRecord app;
						// An existing DetailedRecord is filled in place, so its earlier Play
						// fields survive unless the parser overwrites them; any other record is
						// copy-constructed first.
						if (state.app instanceof DetailedRecord) {
							app = (DetailedRecord)state.app;
						} else {
							app = new DetailedRecord(state.app);
						}
						AppDetailsParser parser = new AppDetailsParser(jsonObject, settings);
						parser.fillAppInfo(app);

						Log.d(TAG,"AppVersionCheck nativVersion="+app.versionCode+"--"+app.versionName);

						// The local install row is refreshed only for isNativ apps with status 1
						// that already have a row under the current URL prefix.
						if (app.isNativ && app.status == 1) {
							AppBanner appBanner = SettingsManager
									.getDeviceSettings();
							InstallRecord ar = mDatabase.getAppByPackage(app.packageName,
									GeneralUtils.getUrlPrefix(appBanner));
							if (ar != null) {
								//app is stored locally, sync its base info
								InstallRecord ar_safe = new InstallRecord(app.packageName, app.isNativ);
								ar_safe.name = app.name;
								ar_safe.uei = app.uei;
								ar_safe.downloadCount = app.downloadCount;
								ar_safe.stars = app.stars;
								ar_safe.categoryId = app.categoryId;
								ar_safe.timestamp = ar.timestamp;
								if (ar_safe.isNativ) {
									ar_safe.versionCode = app.versionCode;
								} else {
									ar_safe.versionCode = -1;
								}
								ar_safe.ratingCount = app.ratingCount;
								ar_safe.iconUrl = app.iconUrl;
								if (!ar.equals(ar_safe)) {
									Log.d(TAG, "updating base info for " + app.name);
									mDatabase.updateApp(ar_safe);
								}
							}
						}

						Log.d(TAG, "status/" + app.status
								+ "/mResponse.nativExitCode/"
								+ state.nativExitCode
								+ "/mResponse.googlePlayExitCode/"
								+ state.googlePlayExitCode);
						// With nativExitCode 6 or 1, the cached appInfo row is deleted, the Play
						// lookup and the table write are skipped, and state.app is still set
						// below.
						if (state.nativExitCode == 6 || state.nativExitCode == 1) {
							if (mDatabase.hasAppInfo(app.packageName)) {
								mDatabase.db.delete(Schema.AppInfo.getName(), "package_name = ?",
										new String[]{app.packageName});
							}
						} else {
							// Play is queried only when the restricted-policy flag is set, no
							// reauth is needed, and the status is not 3; otherwise
							// googlePlayExitCode becomes 4 or 3 with no request.
							if (!SettingsManager.isGpPolicyRestricted()) {
								state.googlePlayExitCode = 4;
							} else if (StoreService.needsReauth(SettingsManager.getPlayLoginSettings())) {
								state.googlePlayExitCode = 3;
							} else {
								if (app.status != 3) {
									fetchGooglePlayInfo(app);
								}
							}
							// The timestamp is refreshed only for a native code of 0 and a Play
							// code of 0 or 2. For example, a Play code of 1 keeps the old
							// timestamp, so the record still looks stale.
							if (state.nativExitCode == 0
									&& (state.googlePlayExitCode == 0 || state.googlePlayExitCode == 2)) {
								app.timestamp = ClockUtils.now().getTime();
							}

							Log.d(TAG, "Updating db app with status " + app.status);
							if (mDatabase.hasAppInfo(app.packageName)) {
								mDatabase.updateAppInfo(app);
							} else {
								// The insert path checks again with a raw query and throws if a
								// row now exists. The cursor is closed before the throw and again
								// in finally, so closeQuietly has to accept a closed cursor.
								Cursor cursor = null;
								try {
									cursor = mDatabase.db.rawQuery("select 1 from appInfo where package_name = ?",
											new String[]{app.packageName});
									// the row must not exist yet
									if (cursor.getCount() != 0) {
										StoreDatabase.closeQuietly(cursor);
										throw new IllegalStateException("4678444811");
									}
									mDatabase.db.insert(Schema.AppInfo.getName(), null,
											StoreDatabase.detailedAppInfoValues(app));
								} finally {
									StoreDatabase.closeQuietly(cursor);
								}
							}
						}

						// The merged record is published even on the delete path, where nothing
						// was written to the table.
						state.app = app;

					} catch (JSONException e) {
						e.printStackTrace();
						state.nativExitCode = 3;
					}
				} else {
					state.nativExitCode = 2;
				}
			} else {
				state.nativExitCode = exitCode;
			}
		} else {
			state.nativExitCode = errorCode;
		}
	}

	/**
	 * Sets googlePlayExitCode and may change app.status and app's fields. A fresh login is tried
	 * only when there is no session or the stored login status is non-zero.
	 */
	private void fetchGooglePlayInfo(DetailedRecord app) {
		Log.d(TAG, "getGPInfo");
		int exitCode = SettingsPrefs.getAigError(
				service.getApplicationContext(),
				SettingsManager.isUmodeEnabled());

		if (exitCode == 0) {
			boolean canUseOldSession;
			if (service.apiSession == null
					|| SettingsManager.getPlayLoginSettings().loginStatus != 0) {
				canUseOldSession = false;
			} else {
				canUseOldSession = true;
			}
			if (!canUseOldSession) {
				if (!GeneralUtils.isNetworkConnected(service
						.getApplicationContext())) {
					state.googlePlayExitCode = 1;
				} else {
					LoginResult loginResponse = new ApiLoginTask(service, new LoginResult())
							.loadApi(null, null);
					// Login status 0 goes on to the lookup, and 1 returns with code 1. Status 2
					// sets code 3 and any other status sets 5; in both cases canUseOldSession
					// stays false, so the method ends without a lookup.
					if (loginResponse.loginStatus.status == 0) {
						canUseOldSession = true;
					} else if (loginResponse.loginStatus.status == 1) {
						state.googlePlayExitCode = 1;
						return;
					} else if (loginResponse.loginStatus.status == 2) {
						state.googlePlayExitCode = 3;
					} else {
						state.googlePlayExitCode = 5;
					}
				}
			}
			if (canUseOldSession) {
				// retryCount lives on state, so a reused state keeps its count. If it already
				// equals maxRetries, the loop never runs and googlePlayExitCode is left untouched.
				while (state.retryCount < state.maxRetries) {
					Log.d(TAG, "Getting details retry " + (state.retryCount + 1));
					try {
						DetailsResponse detailsResponse = service.apiSession
								.getDetails(state.app.packageName);
						Log.d(TAG, "response: " + detailsResponse.toString());

						// A response with no doc, or a doc with no details, marks status 3 and
						// Play code 2 with no retry.
						if (!detailsResponse.hasDocV2()) {
							app.status = 3;
							state.googlePlayExitCode = 2;
							return;
						} else {
							Doc doc = detailsResponse.getDocV2();
							Log.d(TAG, "doc: " + doc.toString());

							if (doc.hasDetails()) {
								AppDetails appDetails = doc.getDetails()
										.getAppDetails();
								Log.d(TAG, "appDetails: "
										+ appDetails.toString());
								applyDetails(app, doc, appDetails);
							} else {
								app.status = 3;
								state.googlePlayExitCode = 2;
								return;
							}
							// A non-Nativ app needs a positive versionCode and a non-empty
							// versionName from Play to get status 4. For example, versionCode 0
							// gives status 2.
							if (app.isNativ
									|| (app.versionCode > 0 && !TextUtils
											.isEmpty(app.versionName))) {
								app.status = 4;
							} else {
								app.status = 2;
							}
							state.googlePlayExitCode = 0;
							return;
						}
					} catch (ServerException e) {
						e.printStackTrace();
						service.resetApiSession();
						if (GeneralUtils.isNetworkConnected(service
								.getApplicationContext())) {
							LoginResult loginResponse = new ApiLoginTask(service, new LoginResult())
									.loadApi(null, null);
							if (loginResponse.loginStatus.status == 0) {
								state.retryCount++;
								if (state.retryCount >= state.maxRetries) {
									state.googlePlayExitCode = 6;
								}
								continue;
							}
							if (loginResponse.loginStatus.status == 1) {
								state.googlePlayExitCode = 1;
								return;
							}
							if (loginResponse.loginStatus.status == 2) {
								state.googlePlayExitCode = 3;
								return;
							}
							state.googlePlayExitCode = 5;
							return;
						}
						state.googlePlayExitCode = 1;
						return;
					} catch (ClientException e2) {
						// Code 102 is treated like a missing doc; any other client error is
						// retried.
						if (e2.getCode() == 102) {
							app.status = 3;
							state.googlePlayExitCode = 2;
							return;
						} else {
							e2.printStackTrace();
							state.retryCount++;
							if (state.retryCount < state.maxRetries) {
								continue;
							}
						}
					} catch (StorageException e3) {
						e3.printStackTrace();
						state.retryCount++;
						if (state.retryCount < state.maxRetries) {
							continue;
						}
					} catch (IOException e4) {
						// IO errors are never retried; network errors map to 1 and all others to
						// 7.
						if (GeneralUtils.isNetworkError(e4)) {
							state.googlePlayExitCode = 1;
							return;
						}
						state.googlePlayExitCode = 7;
						return;
					}
					// Reached only after a client or storage error uses up the last retry; the
					// while condition then stops the loop.
					state.googlePlayExitCode = 7;
				}
			}
		} else {
			// The stored error code becomes the Play code, and a code of 2 also marks status 3, as
			// a missing doc does.
			state.googlePlayExitCode = exitCode;
			if (state.googlePlayExitCode == 2) {
				app.status = 3;
			}
		}
	}

	/**
	 * Merges Play data into app. app.name must be non-null, since equals is called on it.
	 */
	private static void applyDetails(DetailedRecord app, Doc doc, AppDetails appDetails) {
		String gpTitle = doc.getTitle();
		if(!app.name.equals(gpTitle)){
			boolean nativIsHebrew = HebrewDetector.containsHebrew(app.name);
			boolean gpIsHebrew = HebrewDetector.containsHebrew(gpTitle);
			int nativLength = app.name.length();
			int gpLength = gpTitle.length();

			// && binds tighter than ||. With the same script, the Play title wins only when it is
			// shorter: for example, a Nativ name of 14 chars against a 10-char Play title gives
			// the Play title. With different scripts and a Nativ name no longer than the Play
			// title, an RTL locale takes the Play title only if it is Hebrew, and an LTR locale
			// only if it is not.
			if (gpIsHebrew==nativIsHebrew && nativLength > gpLength
					||gpIsHebrew!=nativIsHebrew && nativLength <=gpLength
						&& (GeneralUtils.isRtlLocale(Locale.getDefault())
									&&(gpIsHebrew || !nativIsHebrew)
								||!GeneralUtils.isRtlLocale(Locale.getDefault())
									&&(!gpIsHebrew || nativIsHebrew))) {
				//use new title
				app.name = gpTitle;
			}
		}

		// Every image of type 4 overwrites iconUrl, so the last one in the list wins.
		for (ImageInfo info : doc.getImageList()) {
			if (info.getImageType() == 4) {
				app.iconUrl = info.getImageUrl();
				Log.d(TAG, "icon=" + app.iconUrl);
			}
		}
		// Only the first offer is read, and a price of 0 micros marks the app free.
		if (doc.getOfferCount() > 0) {
			app.offerType = doc.getOffer(0).getOfferType();
			app.isFree = doc.getOffer(0).getMicros() == 0;
			app.price = doc.getOffer(0).getFormattedAmount();
		}
		// Upload date, version, changes and size come from Play only for non-Nativ apps, so Nativ
		// apps keep the server's values.
		if (!app.isNativ) {
			if (appDetails.hasUploadDate()) {
				String newDate = appDetails.getUploadDate();
				if (TextUtils.isEmpty(app.uploadDate)
						|| !app.uploadDate.equals(newDate)) {
					app.uploadDate = newDate;
				}
			}
			if (appDetails.hasVersionString()) {
				String newVersion = appDetails.getVersionString();
				if (TextUtils.isEmpty(app.versionName)
						|| !app.versionName.equals(newVersion)) {
					app.versionName = newVersion;
				}
			}
			if (appDetails.hasVersionCode()) {
				int newVersionCode = appDetails
						.getVersionCode();
				if (app.versionCode != newVersionCode) {
					app.versionCode = newVersionCode;
				}
			}
			if (appDetails.hasRecentChangesHtml()) {
				String newChanges = appDetails
				.getRecentChangesHtml();
				if (TextUtils.isEmpty(app.whatsNew)
				|| !app.whatsNew.equals(newChanges)) {
					app.whatsNew = newChanges;
				}
			}
			if (appDetails.hasInstallationSize()) {
				app.size = appDetails
						.getInstallationSize();
				Log.d(TAG, "Size=" + app.size);
			}
		}
		// The Play description replaces the current one only when the record asks for it and the
		// open-policy flag is off.
		if (doc.hasDescriptionHtml() && app.descriptionFromPlay
				&& !SettingsManager.isGpPolicyOpen()) {
			String newDescription = doc.getDescriptionHtml();
			if (TextUtils
					.isEmpty(app.description)
					|| !app.description.equals(newDescription)) {
				app.description = newDescription;
			}
		}
		if (doc.hasDescriptionShort()) {
			String newShortDescription = doc.getDescriptionShort();
			if (TextUtils.isEmpty(app.descriptionShort)
					|| !app.descriptionShort.equals(newShortDescription)) {
				app.descriptionShort = newShortDescription;
			}
		}
		// Overwritten on every call, unlike the guarded fields around it.
		app.detailsReusable = doc.getDetailsReusable();
		if (appDetails.hasContainsAds()) {
			app.containsAds = appDetails
					.getContainsAds();
		}
		if (doc.hasCreator()) {
			app.creator = doc.getCreator();
			String newCreator = doc.getCreator();
			if (TextUtils.isEmpty(app.creator)
					|| !app.creator.equals(newCreator)) {
				app.creator = newCreator;
			}
		}
		if (appDetails.hasDeveloperName()) {
			// Html.fromHtml strips markup, so the stored name and the comparison both use plain
			// text.
			String newDevName = Html.fromHtml(appDetails.getDeveloperName()).toString();
			if (TextUtils.isEmpty(app.developerName)
					|| !app.developerName.equals(newDevName)) {
				app.developerName = newDevName;
			}
		}
		// An empty permission list keeps the existing permissions.
		if (appDetails.getPermissionCount() > 0) {
			app.permissions = appDetails.getPermissionList();
		}
	}

	@Override
	protected String getUrl() {
		return GeneralUtils.getOperationsUrl(SettingsManager
				.getDeviceSettings().baseUrl, SettingsManager.isUmodeEnabled());
	}

	@Override
	protected HashMap<String, String> getParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("do", "appInfo");
		return params;
	}

	@Override
	public void run() {
		Log.d(TAG,"isUi: " + (Looper.myLooper() == Looper.getMainLooper()));
		if (!GeneralUtils.isNetworkConnected(mContext)) {
			throw new IllegalStateException("98701197759880");
		} else if (ApiLoginTask.isLoading()) {
			throw new IllegalStateException("98701197759882");
		} else if (InstalledAppsSync.isSyncing()) {
			throw new IllegalStateException("98701197759883");
		} else {
			loading = true;
			if(mListener!=null) {
				mListener.onStart();
			}
			// Without a listener, the finish is reported to the service.
			try {
				parse(null);
			} finally {
				// Clearing the flag in finally keeps it from staying set if parse throws. In that
				// case finished is not set and no one is notified.
				loading = false;
			}
			state.finished = true;
			if (mListener != null) {
				mListener.onResult(state);
			} else {
				service.onAppInfoCompleted(state);
			}
		}
	}

	@Override
	public boolean isLoading() {
		return loading;
	}

	@Override
	protected void setLoading(boolean fetching) {
		loading = fetching;
	}

}
