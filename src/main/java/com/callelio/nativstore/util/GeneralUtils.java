/*
 * Static helpers shared across the store. They build server URLs from a base URL taken from
 * settings, assemble the device parameters sent with requests, name and list cached APK files, and
 * gate background work by reading the static busy flags of the loader, download and update tasks.
 * Package names can carry a "nativ." prefix: mapPackageName adds it to one package, and only when
 * that package's signing certificate SHA-1 matches a fixed fingerprint; stripNativPrefix removes
 * it again before any PackageManager lookup or launch. All cache paths hang off the app's external
 * cache directory, reached through Main.
 */
package com.callelio.nativstore.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.callelio.nativstore.Main;
import com.callelio.nativstore.R;
import com.callelio.nativstore.activities.Ask4AppActivity;
import com.callelio.nativstore.activities.DeveloperOptionsActivity;
import com.callelio.nativstore.activities.SettingsActivity;
import com.callelio.nativstore.database.SettingsManager;
import com.callelio.nativstore.database.StoreDatabase;
import com.callelio.nativstore.http.ClientInfo;
import com.callelio.nativstore.http2.CachingHttpClient;
import com.callelio.nativstore.http2.HttpClient;
import com.callelio.nativstore.http2.TitleCaser;
import com.callelio.nativstore.model.AppDetails.AppBanner;
import com.callelio.nativstore.threads.ApiLoginTask;
import com.callelio.nativstore.threads.AppInfoLoader;
import com.callelio.nativstore.threads.DownloadTask;
import com.callelio.nativstore.threads.DownloadThread;
import com.callelio.nativstore.threads.GetUpdates;
import com.callelio.nativstore.threads.InitTask;
import com.callelio.nativstore.threads.InstalledAppsSync;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

public final class GeneralUtils {

    /**
     * With umode true the caller gets the caching client, otherwise a plain HttpClient; each call
     * builds a new instance.
     */
    public static HttpClient createClient(boolean umode) {
        return umode ? new CachingHttpClient() : new HttpClient();
    }

    public static File getApkFile(String packageName, int versionCode) {
        // Names the cached base APK as package.versionCode.apk, for example "com.foo.12.apk";
        // listApkFiles relies on this same "package.version." prefix to find it and its splits.
        String fileName = packageName + "." + versionCode + ".apk";
        return new File(getCacheDir(), fileName);
    }

    public static String formatDate(long timestamp, String pattern) {
        // A null or empty pattern falls back to the default layout. The English locale keeps month
        // and day names stable whatever the device language, while the time zone is still the
        // device default.
        String datePattern = TextUtils.isEmpty(pattern)
                ? "HH:mm:ss dd-MM-yy" : pattern;
        return new SimpleDateFormat(datePattern, Locale.ENGLISH)
                .format(new Date(timestamp));
    }

    public static String mapPackageName(Context context, String packageName) {
        // Only this one package is ever renamed, and only when isTrustedPackage finds its
        // signature SHA-1 equal to the fixed fingerprint; any other name, or an untrusted copy,
        // comes back unchanged.
        if (packageName.equals("com.whatsapp")
                && isTrustedPackage(context, packageName)) {
            packageName = "nativ." + packageName;
        }
        return packageName;
    }

    public static String getMessageUrl(AppBanner banner) {
        return (banner.visible ? "https:" : "http:") + banner.message;
    }

    public static String getPlayServerUrl(String baseUrl, boolean dev) {
            // The store server's base comes from the device settings (baseUrl), e.g.
            // "http://127.0.0.1:8080/"; dev picks no other host.
            return baseUrl;
    }

    /**
     * Renders each byte as two uppercase hex digits separated by colons, the usual certificate
     * fingerprint layout; {0x0A, -1} becomes "0A:FF".
     */
    private static String toColonHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Integer.toHexString sign-extends negative bytes, so -1 yields "ffffffff". The
            // substring step below keeps only the last two digits, "ff", and the step before pads
            // single digits, turning "a" into "0a".
            String hex = Integer.toHexString(bytes[i]);
            int length = hex.length();
            if (length == 1) hex = "0" + hex;
            if (length > 2) hex = hex.substring(length - 2, length);
            builder.append(hex.toUpperCase());
            if (i < bytes.length - 1) builder.append(':');
        }
        return builder.toString();
    }

    /**
     * Builds a new map of device and app details on each call, which requests send to the store
     * server: SDK level, device, hardware, locale, app version, device id, model, OS release and
     * the stored FCM token.
     */
    public static Map<String, String> getRequestParams(Context context) {
        Map<String, String> params;

        String localeString = Locale.getDefault().toString();
        final int sdk = Build.VERSION.SDK_INT;
        params = new HashMap<String, String>();

        String imei = getImei(context);

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (!model.startsWith(manufacturer)) {
            model = TitleCaser.toTitleCase(manufacturer) + " " + model;
        } else {
            model = TitleCaser.toTitleCase(model);
        }
        params.put("vending-vercode", ClientInfo.getVendingVersionCode(context) + "");
        params.put("sdk", String.valueOf(sdk));
        params.put("device", Build.DEVICE);
        // Reports Build.HARDWARE from Froyo on and falls back to Build.PRODUCT on older releases.
        params.put("hardware", sdk >= Build.VERSION_CODES.FROYO ? Build.HARDWARE : Build.PRODUCT);
        params.put("product", Build.PRODUCT);
        params.put("locale", localeString);
        PackageManager packageManager = context.getPackageManager();
        // If the app's own package cannot be found, the two app-version keys are simply left out
        // of the map.
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            params.put("app-vercode", String.valueOf(packageInfo.versionCode));
            params.put("app-vername", packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        params.put("imei", imei);
        params.put("device-model", Build.MODEL);
        params.put("os-version", Build.VERSION.RELEASE);
        // The token stays empty until a value has been saved under "fcm_token".
        params.put("fcm-token", PreferenceManager.getDefaultSharedPreferences(context).getString("fcm_token", ""));
        params.put("version-type", "release");
        return params;
    }

    public static void startAsk4AppActivity(Activity activity) {

        Context context = activity.getApplicationContext();
        Intent intent = new Intent(context, Ask4AppActivity.class);
        // Request code 11 comes back in the calling activity's onActivityResult, so the caller
        // must check for that same value.
        activity.startActivityForResult(intent, 11);
    }

    public static void logBundle(Bundle bundle, String tag) {
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // Each entry is logged on its own. A key whose value is null throws inside the try
                // and is skipped, so one bad entry does not stop the loop.
                try {
                    Object value = bundle.get(key);
                    Log.d(tag, String.format("%s %s (%s)", key,
                            value.toString(), value.getClass().getName()));
                } catch (Exception e) {
                }
            }
        }
    }

    public static void launchApp(String packageName, String appName, Context context) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            // The "nativ." prefix is stripped first, so a mapped name still resolves to the real
            // installed package.
            Intent intent = packageManager
                    .getLaunchIntentForPackage(stripNativPrefix(packageName));
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                String error = context.getString(R.string.open_app_no_intent,
                        appName);
                ToastHelper.showToast(context, error);
            }
        } catch (Exception ignored) {
        }
    }

    public static boolean isDatabaseFlagSet() {
        // Builds a SettingsManager over a StoreDatabase for the app instance before reading the
        // static umode flag. ClockUtils.DEFAULT_CACHE_LIMIT calls this while its class
        // initializes, so the first use of ClockUtils runs this check.
        new SettingsManager(new StoreDatabase(Main.getInstance()));
        return SettingsManager.isUmodeEnabled();
    }

    public static boolean isServiceRunning(ActivityManager am, Class<?> cls) {

        // Integer.MAX_VALUE asks for every running service. A match is by fully qualified class
        // name only, so a service of the same class in another process also counts.
        List<ActivityManager.RunningServiceInfo> services = am
                .getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : services) {
            if (cls.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests one character at a time against the Unicode Hebrew block and stops at the first hit. A
     * null text ends in the catch and yields false.
     */
    public static final boolean containsHebrew(String text) {
        boolean result = false;
        try {
            Pattern hebrewPattern = Pattern.compile("\\p{InHebrew}",
                    Pattern.UNICODE_CASE);
            for (int i = 0; i < text.length() && !result; i++) {
                char ch = text.charAt(i);
                Matcher m = hebrewPattern.matcher("" + ch);
                if (m.matches()) {
                    result = true;
                    break;
                }
            }
        } catch (Exception ignore) {
        }
        return result;
    }

    private static boolean matchesApkFilter(String prefix, File file, String name) {
        // Only the name is tested, against the given prefix and the ".apk" suffix; the file
        // argument is ignored.
        return name.startsWith(prefix) && name.endsWith(".apk");
    }

    public static boolean isNetworkError(Throwable cause) {
        // An SSLException counts as a network error only when its message carries the
        // connection-abort phrase; apart from that, only UnknownHostException counts.
        if (cause instanceof SSLException) {

            if (cause.getMessage().contains("Software caused connection abort")) {
                return true;
            }
        }

        return cause instanceof UnknownHostException;
    }

    public static final boolean isRtlLocale(Locale current) {
        // Reads the directionality of the first character of the locale's display name, which is
        // written in the device's default language. Hebrew therefore tests true only when that
        // name itself is written in Hebrew script.
        byte direction = Character.getDirectionality(current.getDisplayName()
                .charAt(0));
        return direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    public static String getTitleUrl(AppBanner banner) {
        return (banner.visible ? "https:" : "http:") + banner.title;
    }

    /**
     * Icon and image root from the device settings: scheme plus imageUrl, a format whose %s takes
     * the package name.
     */
    public static String getUrlPrefix(AppBanner banner) {
        return (banner.visible ? "https:" : "http:") + banner.imageUrl;
    }

    public static String stripNativPrefix(String packageName) {
        // Reverses mapPackageName: "nativ.com.whatsapp" becomes "com.whatsapp", and names without
        // the prefix pass through unchanged.
        return packageName.startsWith("nativ.") ? packageName.substring("nativ.".length()) : packageName;
    }

    public static String getIndexUrl(String baseUrl, boolean dev) {
        return getPlayServerUrl(baseUrl, dev) + "index.php";
    }

    // The store's page of an app: the shared link ends with its package name.
    public static String getShareUrl(String baseUrl, boolean dev) {
        return getIndexUrl(baseUrl, dev) + "?page=appInfo&pkgName=";
    }

    // Any app may ask the system to uninstall a user app (ACTION_DELETE opens its dialog).
    public static boolean canUninstall() {
        return true;
    }

    public static final boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean canInstallPackages(Context context) {
        // The permission is checked for the store's fixed package name rather than the caller's
        // package, and it is never reported before Lollipop.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                context.getPackageManager().checkPermission(Manifest.permission.INSTALL_PACKAGES, "com.callelio.nativstore") == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean isTrustedPackage(Context context, String packageName) {
        // A missing package gives a null SHA-1, which isDeveloperCertificate treats as untrusted.
        String sha1 = getSignatureSha1(context, packageName);
        if (isDeveloperCertificate(sha1))
            return true;
        else
            return false;
    }

    public static File[] listApkFiles(String packageName, int versionCode) {
        // Matches any cached file whose name starts with "packageName.versionCode." and ends in
        // ".apk" (the base file and its splits), so version 4 leaves version 42's files out.
        final String prefix = packageName + "." + versionCode + ".";
        // File.listFiles returns null when the cache directory does not exist or cannot be read,
        // so callers must expect null as well as an empty array.
        return getCacheDir().listFiles((file, name) -> matchesApkFilter(prefix, file, name));
    }

    public static String getOperationsUrl(String baseUrl, boolean dev) {
        // The URL helpers built on this one append a query start, for example "?isExists=", after
        // which the caller adds the value.
        return getPlayServerUrl(baseUrl, dev) + "operations2.php";
    }

    public static boolean canGoApiTask() {

        // Each task class exposes its own static busy flag. Any flag still set blocks the call,
        // and every flag is logged so a refused start can be traced.
        boolean loading = InitTask.loading;
        boolean apiLoading = ApiLoginTask.isLoading();
        boolean appInfoLoading = AppInfoLoader.loading;

        boolean packageLoading = InstalledAppsSync.isSyncing();
        boolean downloading = DownloadThread.isRunning();
        boolean downloading2Task = DownloadTask.getActive() || DownloadTask.isInstalling();

        boolean searchingForUpdates = GetUpdates.isSearchingForUpdates();

        boolean canGo = !loading && !apiLoading && !appInfoLoading && !packageLoading
                && !downloading && !downloading2Task && !searchingForUpdates;
        Log.d("Utils", "canGoApiTask ret=" + canGo + " ,op=" + loading + ", getApi="
                + apiLoading + ", getAppInfo=" + appInfoLoading + ", getGPPackageInfo="
                + packageLoading + ", downloadAppPurchase=" + downloading + ", ota="
                + downloading2Task + ", updatesService=" + searchingForUpdates);
        return canGo;
    }

    private static boolean isDeveloperCertificate(String sha1) {
        // Compared case-insensitively against the colon-hex form that toColonHex produces.
        return sha1 != null
                && sha1.equalsIgnoreCase("15:5C:AD:CB:66:95:E6:77:11:37:15:12:BC:60:92:81:DF:DE:D2:31");
    }

    public static String getPlaySearchUrl(String baseUrl, boolean dev) {
        // The search term goes after "q=" and is appended by the caller.
        return getPlayServerUrl(baseUrl, dev) + "playSearch.php?q=";
    }

    public static void vibrate(Context context) {
        final Vibrator vibrator = (Vibrator) context
                .getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 40 milliseconds, and does nothing if the device reports no vibrator
        // service.
        if (vibrator != null)
            vibrator.vibrate(40);
    }

    public static boolean canGoDownloadTask() {

        boolean loading = InitTask.loading;
        boolean apiLoading = ApiLoginTask.isLoading();
        boolean appInfoLoading = AppInfoLoader.loading;

        boolean packageLoading = InstalledAppsSync.isSyncing();
        boolean downloading = DownloadThread.isRunning();
        // Stricter than canGoApiTask: this check also refuses while DownloadThread reports an
        // active download or install.
        boolean downloading2 = DownloadThread.isDownloading();
        boolean intallingApp = DownloadThread.isInstalling();
        boolean downloading2Task = DownloadTask.getActive() || DownloadTask.isInstalling();

        boolean searchingForUpdates = GetUpdates.isSearchingForUpdates();

        boolean canGo = !loading && !apiLoading && !appInfoLoading && !packageLoading
                && !downloading && !downloading2 && !intallingApp && !downloading2Task
                && !searchingForUpdates;
        Log.d("Utils", "canGoDownloadTask ret=" + canGo + ", op=" + loading + ", getApi="
                + apiLoading + ", getAppInfo=" + appInfoLoading + ", getGPPackageInfo="
                + packageLoading + ", downloadAppPurchase=" + downloading + ", downloadAppTask="
                + downloading2 + ", installAppTask=" + intallingApp + ", ota="
                + downloading2Task + ", updatesService=" + searchingForUpdates);
        return canGo;
    }

    public static File getCacheDir() {
        // Every cache path resolves from the external cache directory of the application context
        // held by Main.
        return new File(Main.getAppContext().getExternalCacheDir(), "");
    }

    public static String getExistsUrl(String baseUrl, boolean dev) {
        // Gives "<base>operations2.php?isExists=", and the caller appends the value to check.
        return getOperationsUrl(baseUrl, dev) + "?isExists=";
    }

    public static void openSettings(Context context) {
        Intent settings = new Intent(context, SettingsActivity.class);
        context.startActivity(settings);
    }

    public static File getCacheFolder() {
        // A "cache" subfolder inside the external cache directory, separate from the APK files
        // stored directly in it.
        return new File(getCacheDir(), "cache");
    }

    public static String getAppInfoUrl(String baseUrl, boolean dev) {
        // Produces the same string as getShareUrl; the caller appends the package name.
        return getIndexUrl(baseUrl, dev) + "?page=appInfo&pkgName=";
    }

    public static void openDeveloperOptions(Context context) {
        Intent settings = new Intent(context, DeveloperOptionsActivity.class);
        context.startActivity(settings);
    }

    public static String getCategoryUrl(String baseUrl, boolean dev) {
        // The caller appends the category id after "id=".
        return getIndexUrl(baseUrl, dev) + "?page=category&id=";
    }

    public static boolean isNetworkConnected(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the method returns false; otherwise it reports whether that
        // network is connected.
        final NetworkInfo networkInfo = connectivityManager
                .getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.isConnected();
        } else {
            return false;
        }
    }

    public static String getImei(Context context) {
        String imeiCached = "";
        // Above Android P the id is read from the app's private "devops" preferences, with a fixed
        // fallback when nothing has been stored. On P and earlier it comes from TelephonyManager,
        // and a different fixed value is used when the phone permission is refused.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("com_callelio_nativstore_devops", Context.MODE_PRIVATE);
            imeiCached = sharedPreferences.getString("native_user_imei", "222222222222222");
        } else {
            try {
                imeiCached = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } catch (SecurityException e) {
                imeiCached = "111111111111111";
            }
        }
        return imeiCached;
    }

    private static String getSignatureSha1(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        final PackageInfo packageInfo;
        try {
            // Reads only the first signer of the installed package, found under its unprefixed
            // name, and returns null when the package is not installed.
            packageInfo = pm.getPackageInfo(stripNativPrefix(packageName),
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
            return null;
        }
        final byte[] cert = packageInfo.signatures[0].toByteArray();
        final InputStream input = new ByteArrayInputStream(cert);
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        X509Certificate c = null;
        try {
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        String signaturesSha1 = null;
        try {
            // The SHA-1 covers the DER-encoded certificate and is formatted as colon-separated
            // uppercase hex, the form isDeveloperCertificate compares against.
            signaturesSha1 = toColonHex(MessageDigest.getInstance("SHA1").digest(c.getEncoded()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return signaturesSha1;
    }

}
