/*
 * Sends AMap car-navigation deep links for quick home or company trips and for free-text keyword
 * destinations, then brings the launcher back to the front. Both entry paths check their input,
 * pick an installed AMap package through resolveTargetPackage and dispatch an ACTION_VIEW intent
 * through launchTargetedIntent. That method retries with the package's launch intent if the direct
 * start throws. After a fixed delay, scheduleReturnToLauncher starts MainActivity with extras
 * naming the destination and the source. Validation and launch failures reach the callback at once
 * on the caller's thread, while success is reported later from the main looper.
 */
package com.cybevex.mikucarlauncher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

/**
 * Centralized entry point for AMap navigation actions that are triggered from launcher UI.
 *
 * Quick home / company navigation and keyword navigation share the same target-detection and
 * AMap intent-sending logic:
 * - home / company: androidauto://navi2SpecialDest
 * - keyword: androidauto://keywordNavi?sourceApplication=高德地图&keywords=xxx&style=2
 */
public final class AmapNavigationHelper {
    /**
     * These are destination tags. normalizeDestination only ever yields home or company, so
     * DEST_KEYWORD just labels the return intent sent after keyword navigation.
     */
    public static final String DEST_HOME = "home";
    public static final String DEST_COMPANY = "company";
    public static final String DEST_KEYWORD = "keyword";

    /**
     * These keys live in the "miku_car_launcher_settings" preferences, and a missing key reads as
     * enabled.
     */
    public static final String PREF_QUICK_HOME_ENABLED = "amap_quick_home_enabled";
    public static final String PREF_QUICK_COMPANY_ENABLED = "amap_quick_company_enabled";

    /**
     * These extras are put on the MainActivity intent that scheduleReturnToLauncher starts, so the
     * launcher can tell which navigation brought it back.
     */
    public static final String EXTRA_QUICK_NAV_DEST = "miku_amap_quick_nav_dest";
    public static final String EXTRA_QUICK_NAV_SOURCE = "miku_amap_quick_nav_source";

    /** The only keywordNavi style currently supported. */
    public static final int KEYWORD_STYLE_DEFAULT = 2;
    /**
     * Delay before returning to the launcher after sending the home / company quick navigation.
     * The return intent carries miku_amap_quick_nav_dest and miku_amap_quick_nav_source.
     */
    private static final long RETURN_SPECIAL_DEST_DELAY_MS = 900L;

    /**
     * Delay before returning to the launcher after sending keyword navigation.
     */
    private static final long RETURN_KEYWORD_DELAY_MS = 1200L;
    /**
     * This limit is compared with String.length() of the trimmed keyword, so it counts UTF-16
     * units rather than visible characters.
     */
    public static final int MAX_KEYWORD_LENGTH = 200;

    /**
     * The message is user-facing text. On success it arrives on the main thread after the return
     * delay, and on every failure path it arrives synchronously before the navigate method returns
     * false.
     */
    public interface Callback {
        void onComplete(boolean success, String message);
    }

    private AmapNavigationHelper() {
    }

    /**
     * This goes through navigate, so it is refused without any toast when the home toggle is off
     * in settings.
     */
    public static boolean navigateHome(Context context, String source, Callback callback) {
        return navigate(context, DEST_HOME, source, callback);
    }

    public static boolean navigateCompany(Context context, String source, Callback callback) {
        return navigate(context, DEST_COMPANY, source, callback);
    }

    /**
     * Keyword navigation with the default style. Uses the same package-selection priority and
     * launch fallback as home / company.
     */
    public static boolean navigateKeyword(Context context, String keyword, String source, Callback callback) {
        return navigateKeyword(context, keyword, KEYWORD_STYLE_DEFAULT, source, callback);
    }

    /** Keyword navigation; only style=2 is accepted. */
    public static boolean navigateKeyword(Context context, String keyword, int style, String source, Callback callback) {
        // Checks run in this order: context, empty keyword, length, then style. Each failure only
        // reports through the callback, with no toast or log; for example, "  " trims to "" and
        // yields "目的地不能为空".
        if (context == null) {
            finish(callback, false, "上下文不可用");
            return false;
        }
        // The application context is captured by the delayed return and by the toast runnables, so
        // they do not hold the caller's own context.
        Context appContext = context.getApplicationContext();
        String normalizedKeyword = normalizeKeyword(keyword);
        if (normalizedKeyword.length() == 0) {
            finish(callback, false, "目的地不能为空");
            return false;
        }
        if (normalizedKeyword.length() > MAX_KEYWORD_LENGTH) {
            finish(callback, false, "目的地文字过长");
            return false;
        }

        if (style != KEYWORD_STYLE_DEFAULT) {
            finish(callback, false, "当前仅支持 style=2");
            return false;
        }

        // An empty result means no AMap package is installed. This is the only failure that both
        // toasts and logs before any intent is built.
        String targetPackage = resolveTargetPackage(appContext);
        if (targetPackage.length() == 0) {
            showToast(appContext, "未检测到高德车机版");
            DebugLogManager.log(appContext, "AMAP_KEYWORD_NAV",
                    "failed: no installed target; keyword=" + normalizedKeyword
                            + "; source=" + safe(source));
            finish(callback, false, "未检测到高德车机版");
            return false;
        }

        Uri uri = buildKeywordUri(normalizedKeyword, style);
        // A true result only means startActivity did not throw; it says nothing about whether AMap
        // accepted the deep link. This method returns true before the callback fires.
        if (launchTargetedIntent(appContext, targetPackage, uri, "AMAP_KEYWORD_NAV")) {
            DebugLogManager.log(appContext, "AMAP_KEYWORD_NAV",
                    "intent-sent package=" + targetPackage
                            + "; keyword=" + normalizedKeyword
                            + "; style=" + style
                            + "; source=" + safe(source)
                            + "; returnDelayMs=" + RETURN_KEYWORD_DELAY_MS);
            // The tag passed on is DEST_KEYWORD rather than the keyword text, so MainActivity sees
            // the same extra value for every keyword search.
            scheduleReturnToLauncher(appContext, targetPackage, DEST_KEYWORD, safe(source), RETURN_KEYWORD_DELAY_MS,
                    callback, "已发送导航目的地：" + normalizedKeyword, "AMAP_KEYWORD_NAV");
            return true;
        }

        showToast(appContext, "当前高德版本不支持关键词导航接口");
        DebugLogManager.log(appContext, "AMAP_KEYWORD_NAV",
                "failed: ActivityNotFound; package=" + targetPackage
                        + "; keyword=" + normalizedKeyword
                        + "; uri=" + uri);
        finish(callback, false, "当前高德版本不支持关键词导航接口");
        return false;
    }


    /**
     * Comparison is exact here, so only already-normalized "home" or "company" can be enabled.
     * "Home", "crop" or null return false, which is why navigate passes its normalized value.
     */
    public static boolean isEnabled(Context context, String destination) {
        if (context == null) return false;
        SharedPreferences sp = context.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE);
        if (DEST_HOME.equals(destination)) {
            return sp.getBoolean(PREF_QUICK_HOME_ENABLED, true);
        }
        if (DEST_COMPANY.equals(destination)) {
            return sp.getBoolean(PREF_QUICK_COMPANY_ENABLED, true);
        }
        return false;
    }

    public static void setEnabled(Context context, String destination, boolean enabled) {
        if (context == null) return;
        // Normalization accepts any case and surrounding spaces, and "crop" counts as company. An
        // unrecognised destination leaves the preferences untouched.
        String normalized = normalizeDestination(destination);
        if (normalized.length() == 0) return;
        // After normalization, anything that is not home can only be company.
        String key = DEST_HOME.equals(normalized) ? PREF_QUICK_HOME_ENABLED : PREF_QUICK_COMPANY_ENABLED;
        context.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(key, enabled)
                .apply();
    }

    /**
     * Quick navigation checks the context, normalizes the destination and then reads the settings
     * toggle. It resolves a package only after those pass, so a disabled shortcut never triggers
     * the "not installed" toast.
     */
    public static boolean navigate(Context context, String destination, String source, Callback callback) {
        if (context == null) {
            finish(callback, false, "上下文不可用");
            return false;
        }
        Context appContext = context.getApplicationContext();
        String normalizedDest = normalizeDestination(destination);
        if (normalizedDest.length() == 0) {
            finish(callback, false, "不支持的高德快捷导航目标");
            return false;
        }
        if (!isEnabled(appContext, normalizedDest)) {
            String label = DEST_HOME.equals(normalizedDest) ? "快速回家" : "快速去公司";
            finish(callback, false, label + "已在设置中关闭");
            return false;
        }

        String targetPackage = resolveTargetPackage(appContext);
        if (targetPackage.length() == 0) {
            showToast(appContext, "未检测到高德车机版");
            DebugLogManager.log(appContext, "AMAP_QUICK_NAV",
                    "failed: no installed target; dest=" + normalizedDest
                            + "; source=" + safe(source));
            finish(callback, false, "未检测到高德车机版");
            return false;
        }

        Uri uri = buildDestinationUri(normalizedDest);
        if (launchTargetedIntent(appContext, targetPackage, uri, "AMAP_QUICK_NAV")) {
            DebugLogManager.log(appContext, "AMAP_QUICK_NAV",
                    "intent-sent package=" + targetPackage
                            + "; dest=" + normalizedDest
                            + "; source=" + safe(source)
                            + "; returnDelayMs=" + RETURN_SPECIAL_DEST_DELAY_MS);
            scheduleReturnToLauncher(appContext, targetPackage, normalizedDest, safe(source), RETURN_SPECIAL_DEST_DELAY_MS,
                    callback, DEST_HOME.equals(normalizedDest) ? "已发起快速回家" : "已发起快速去公司", "AMAP_QUICK_NAV");
            return true;
        }

        showToast(appContext, "当前高德版本不支持快捷导航接口");
        DebugLogManager.log(appContext, "AMAP_QUICK_NAV",
                "failed: ActivityNotFound; package=" + targetPackage
                        + "; dest=" + normalizedDest
                        + "; uri=" + uri);
        finish(callback, false, "当前高德版本不支持快捷导航接口");
        return false;
    }

    /**
     * The current timestamp makes every URI distinct between calls. For example, "Company"
     * normalizes to company and is sent as dest=crop.
     */
    public static Uri buildDestinationUri(String destination) {
        String normalizedDest = normalizeDestination(destination);
        // AMap's special destination for company is "crop"; home stays "home".
        String amapDest = convertToAmapSpecialDest(normalizedDest);
        return Uri.parse("androidauto://navi2SpecialDest?sourceApplication=MikuLauncher&dest=" + amapDest
                + "&timestamp=" + System.currentTimeMillis());
    }

    private static String convertToAmapSpecialDest(String destination) {
        if (DEST_COMPANY.equals(destination)) {
            return "crop";
        }
        return destination;
    }

    /** keywordNavi Uri; Uri.Builder percent-encodes the keywords. */
    public static Uri buildKeywordUri(String keyword, int style) {
        // The keyword is trimmed again here, so callers passing raw text get the same value that
        // navigateKeyword validated. Style is not checked in this method.
        return new Uri.Builder()
                .scheme("androidauto")
                .authority("keywordNavi")
                .appendQueryParameter("sourceApplication", "高德地图")
                .appendQueryParameter("keywords", normalizeKeyword(keyword))
                .appendQueryParameter("style", String.valueOf(style))
                .build();
    }

    /**
     * Packages are tried in priority order: the floating-app selection first, then the stored
     * nav_package, then the first installed candidate. For example, if the selection is
     * uninstalled but nav_package names an installed known AMap package, that package wins.
     */
    public static String resolveTargetPackage(Context context) {
        if (context == null) return "";
        String selected = AmapFloatingAppManager.getSelectedPackage(context);
        if (AmapFloatingAppManager.isPackageInstalled(context, selected)) {
            return selected;
        }

        // nav_package is honoured only when it is a known AMap package, so a non-AMap navigation
        // app chosen elsewhere is skipped.
        String navPackage = safe(context.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE)
                .getString("nav_package", ""));
        if (AmapFloatingAppManager.isKnownAmapPackage(navPackage)
                && AmapFloatingAppManager.isPackageInstalled(context, navPackage)) {
            return navPackage;
        }

        List<AmapFloatingAppManager.Candidate> candidates = AmapFloatingAppManager.findInstalledCandidates(context);
        if (candidates != null) {
            for (AmapFloatingAppManager.Candidate candidate : candidates) {
                // Null entries are skipped and each candidate is re-checked for installation. If
                // none qualifies, the empty string tells callers nothing was found.
                if (candidate != null && AmapFloatingAppManager.isPackageInstalled(context, candidate.packageName)) {
                    return candidate.packageName;
                }
            }
        }
        return "";
    }

    private static boolean launchTargetedIntent(Context context, String targetPackage, Uri uri, String logTag) {
        // The direct attempt pins the deep link to the chosen package, so no chooser or other app
        // can handle it.
        Intent direct = new Intent(Intent.ACTION_VIEW);
        direct.setData(uri);
        direct.setPackage(targetPackage);
        direct.addCategory(Intent.CATEGORY_DEFAULT);
        direct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            // The close broadcast is sent before the activity starts. If either step throws,
            // control falls through to the launch-intent fallback.
            AmapFloatingAppManager.sendCloseBroadcastToPackage(context, targetPackage);
            context.startActivity(direct);
            return true;
        } catch (Throwable directError) {
            DebugLogManager.logException(context,
                    logTag + " direct deep-link failed; trying package launch package=" + targetPackage,
                    directError);
        }

        // Fallback: use AMap's launch intent carrying the same deep link.
        try {
            PackageManager pm = context.getPackageManager();
            // A package without a launcher activity yields null here, and the method returns false
            // without logging.
            Intent launch = pm.getLaunchIntentForPackage(targetPackage);
            if (launch == null) {
                return false;
            }
            // The launch intent keeps its component but takes the deep-link action and data, and
            // it also gets CLEAR_TOP.
            launch.setAction(Intent.ACTION_VIEW);
            launch.setData(uri);
            launch.addCategory(Intent.CATEGORY_DEFAULT);
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(launch);
            return true;
        } catch (Throwable fallbackError) {
            DebugLogManager.logException(context,
                    logTag + " package-launch fallback failed package=" + targetPackage,
                    fallbackError);
            return false;
        }
    }

    private static void scheduleReturnToLauncher(final Context appContext,
                                                 final String targetPackage,
                                                 final String destinationTag,
                                                 final String source,
                                                 long delayMs,
                                                 final Callback callback,
                                                 final String successMessage,
                                                 final String logTag) {
        // Posting to the main looper runs the return on the main thread after the delay, whichever
        // thread called navigate.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // With SINGLE_TOP and CLEAR_TOP, an existing MainActivity on top of its task
                    // receives these extras through onNewIntent instead of being recreated.
                    Intent home = new Intent(appContext, MainActivity.class);
                    home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // Only reached after the AMap intent has been dispatched.
                    home.putExtra(EXTRA_QUICK_NAV_DEST, destinationTag);
                    home.putExtra(EXTRA_QUICK_NAV_SOURCE, source);
                    appContext.startActivity(home);

                    DebugLogManager.log(appContext, logTag,
                            "return-to-launcher requested package=" + targetPackage
                                    + "; dest=" + destinationTag);
                    // Success is reported only after MainActivity was started, so a callback can
                    // rely on the launcher having been asked to return.
                    finish(callback, true, successMessage);
                } catch (Throwable e) {
                    DebugLogManager.logException(appContext,
                            logTag + " return-to-launcher failed dest=" + destinationTag,
                            e);
                    // The AMap intent has already gone out at this point, so this failure only
                    // concerns bringing the launcher back.
                    finish(callback, false, "导航已发送，但返回桌面失败");
                }
            }
        }, delayMs);
    }


    /**
     * Locale.US keeps lowercasing independent of the device language; for example, a Turkish
     * locale would map "I" to a dotless i. The input " Crop " becomes "crop" and maps to
     * DEST_COMPANY.
     */
    private static String normalizeDestination(String destination) {
        String value = safe(destination).toLowerCase(Locale.US);
        if (DEST_HOME.equals(value)) return DEST_HOME;
        if (DEST_COMPANY.equals(value) || "crop".equals(value)) return DEST_COMPANY;
        return "";
    }

    /**
     * Only leading and trailing whitespace is removed, so inner spaces in a destination are kept
     * as typed.
     */
    public static String normalizeKeyword(String keyword) {
        return keyword == null ? "" : keyword.trim();
    }

    /**
     * Posting to the main looper lets callers on any thread show a toast. The toast appears after
     * the current main-thread work finishes.
     */
    private static void showToast(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A null callback is allowed, and the result is then dropped silently.
     */
    private static void finish(Callback callback, boolean success, String message) {
        if (callback != null) callback.onComplete(success, message);
    }

    /**
     * This turns null into "" and trims the value, so log strings and preference values never
     * contain "null" or stray spaces.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
