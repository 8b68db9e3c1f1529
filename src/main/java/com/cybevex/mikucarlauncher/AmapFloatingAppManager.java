/*
 * Keeps the user's choice of floating map app in the "miku_car_launcher_settings"
 * SharedPreferences as a package, a label and an initialized flag. Every selection getter first
 * runs initializeSelection, which on its first run may preselect an installed PACKAGE_COEXIST or
 * PACKAGE_OFFICIAL. selectPackage and clearSelection send ACTION_CLOSE_MAP to the previously
 * chosen package, rewrite the preferences and then notify MikuForegroundAccessibilityService.
 * findInstalledCandidates builds the picker list from installed apps, package-name patterns and
 * the receivers of the show and close actions, then sorts it.
 */
package com.cybevex.mikucarlauncher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 高德悬浮地图 App 配置管理器。
 *
 * <p>用户可手动选择官方高德或共存高德作为悬浮地图 App。</p>
 */
public final class AmapFloatingAppManager {
    /**
     * PREF_SELECTION_INITIALIZED is set to true by every method that writes here, so the default
     * choice in initializeSelection can happen at most once per settings file.
     */
    public static final String PREF_SELECTED_PACKAGE = "amap_floating_selected_package";
    public static final String PREF_SELECTED_LABEL = "amap_floating_selected_label";
    public static final String PREF_SELECTION_INITIALIZED = "amap_floating_selection_initialized";

    public static final String PACKAGE_OFFICIAL = "com.autonavi.amapauto";
    public static final String PACKAGE_COEXIST = "com.autonavi.amapautoys";

    /**
     * A package counts as floating-capable when it declares a receiver for either action; only the
     * close action is ever sent from this class.
     */
    public static final String ACTION_SHOW_MAP = "com.autonavi.plus.showmap";
    public static final String ACTION_CLOSE_MAP = "com.autonavi.plus.closemap";

    /**
     * Allowed gap between firstInstallTime and lastUpdateTime before the install counts as an
     * update: a gap of 1500 ms is a fresh install, a gap of 5000 ms is an upgrade.
     */
    private static final long UPGRADE_TIME_EPSILON_MS = 2000L;

    private AmapFloatingAppManager() {
    }

    /**
     * One picker entry, where a lower priority sorts earlier: 1 for PACKAGE_OFFICIAL, 2 for
     * PACKAGE_COEXIST, 3 for other packages with a floating receiver, and 4 for the rest.
     */
    public static final class Candidate {
        public final String packageName;
        public final String label;
        public final boolean floatingReceiverDetected;
        public final int priority;

        /**
         * A null package becomes "", and a null or empty label falls back to the package name, so
         * the label comparison in the sort never meets null.
         */
        Candidate(String packageName, String label, boolean floatingReceiverDetected, int priority) {
            this.packageName = packageName == null ? "" : packageName;
            this.label = label == null || label.length() == 0 ? this.packageName : label;
            this.floatingReceiverDetected = floatingReceiverDetected;
            this.priority = priority;
        }
    }

    /**
     * getSelectedPackage and getSelectedLabel call this on every read, so any read path sees the
     * default before it reads the stored value.
     */
    public static void initializeSelection(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE);
        if (prefs.getBoolean(PREF_SELECTION_INITIALIZED, false)) {
            return;
        }

        String selected = safeTrim(prefs.getString(PREF_SELECTED_PACKAGE, ""));
        // The flag goes into the editor before the branch, so both the early apply and the final
        // apply commit it; an existing selection is kept as it is.
        SharedPreferences.Editor editor = prefs.edit().putBoolean(PREF_SELECTION_INITIALIZED, true);
        if (selected.length() > 0) {
            editor.apply();
            return;
        }

        // 覆盖升级安装时，默认选中已安装的高德（优先共存版）
        boolean justUpgradedFromLegacy = false;
        // If reading the package info throws, the install is treated as fresh and no default is
        // chosen.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            justUpgradedFromLegacy = packageInfo != null
                    && packageInfo.lastUpdateTime - packageInfo.firstInstallTime > UPGRADE_TIME_EPSILON_MS;
        } catch (Throwable ignored) {
        }

        // After a fresh install nothing is preselected and the user has to pick. After an upgrade,
        // the coexisting package wins when both are installed.
        if (justUpgradedFromLegacy) {
            String defaultPackage = "";
            if (isPackageInstalled(context, PACKAGE_COEXIST)) {
                defaultPackage = PACKAGE_COEXIST;
            } else if (isPackageInstalled(context, PACKAGE_OFFICIAL)) {
                defaultPackage = PACKAGE_OFFICIAL;
            }
            if (defaultPackage.length() > 0) {
                editor.putString(PREF_SELECTED_PACKAGE, defaultPackage)
                        .putString(PREF_SELECTED_LABEL, loadApplicationLabel(context, defaultPackage));
            }
        }
        editor.apply();
    }

    public static boolean hasSelection(Context context) {
        return getSelectedPackage(context).length() > 0;
    }

    /**
     * Returns a trimmed value, or "" when the context is null or nothing is selected.
     */
    public static String getSelectedPackage(Context context) {
        if (context == null) {
            return "";
        }
        initializeSelection(context);
        SharedPreferences prefs = context.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE);
        return safeTrim(prefs.getString(PREF_SELECTED_PACKAGE, ""));
    }

    public static String getSelectedLabel(Context context) {
        if (context == null) {
            return "";
        }
        initializeSelection(context);
        SharedPreferences prefs = context.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE);
        String pkg = safeTrim(prefs.getString(PREF_SELECTED_PACKAGE, ""));
        if (pkg.length() == 0) {
            return "";
        }
        // The stored label may be empty. The lookup order is stored label, then the package
        // manager label, then the package name itself.
        String label = safeTrim(prefs.getString(PREF_SELECTED_LABEL, ""));
        if (label.length() == 0) {
            label = loadApplicationLabel(context, pkg);
        }
        return label.length() == 0 ? pkg : label;
    }

    /**
     * A stored selection whose app was removed or disabled gives false here, while hasSelection
     * still gives true.
     */
    public static boolean isSelectedPackageInstalled(Context context) {
        String pkg = getSelectedPackage(context);
        return pkg.length() > 0 && isPackageInstalled(context, pkg);
    }

    public static void selectPackage(Context context, String packageName, String label) {
        if (context == null) {
            return;
        }
        String pkg = safeTrim(packageName);
        if (pkg.length() == 0) {
            return;
        }

        // The old value is read before anything is written, so the old app receives
        // ACTION_CLOSE_MAP and its floating map is closed. Reselecting the same package sends
        // nothing.
        String oldPackage = getSelectedPackage(context);
        if (oldPackage.length() > 0 && !oldPackage.equals(pkg)) {
            sendCloseBroadcastToPackage(context, oldPackage);
        }

        String safeLabel = safeTrim(label);
        if (safeLabel.length() == 0) {
            safeLabel = loadApplicationLabel(context, pkg);
        }

        SharedPreferences prefs = context.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit()
                .putBoolean(PREF_SELECTION_INITIALIZED, true)
                .putString(PREF_SELECTED_PACKAGE, pkg)
                .putString(PREF_SELECTED_LABEL, safeLabel);

        // The navigation target follows the new selection only when it is unset or already a name
        // that isKnownAmapPackage accepts; any other navigation app the user chose is left alone.
        // nav_label becomes, for example, "Label / com.autonavi.amapautoys".
        String currentNavPackage = safeTrim(prefs.getString("nav_package", ""));
        if (currentNavPackage.length() == 0 || isKnownAmapPackage(currentNavPackage)) {
            editor.putString("nav_package", pkg)
                    .putString("nav_label", safeLabel + " / " + pkg);
        }
        editor.apply();

        // apply updates the in-memory preferences immediately, so the service sees the new package
        // when it reads it here.
        MikuForegroundAccessibilityService.updateConfiguredAmapPackage(context);
    }

    public static void clearSelection(Context context) {
        if (context == null) {
            return;
        }
        String oldPackage = getSelectedPackage(context);
        if (oldPackage.length() > 0) {
            sendCloseBroadcastToPackage(context, oldPackage);
        }
        // The flag stays true so that a later initializeSelection cannot bring back a default
        // after the user cleared the choice.
        context.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE).edit()
                .putBoolean(PREF_SELECTION_INITIALIZED, true)
                .remove(PREF_SELECTED_PACKAGE)
                .remove(PREF_SELECTED_LABEL)
                .apply();
        MikuForegroundAccessibilityService.updateConfiguredAmapPackage(context);
    }

    /**
     * Disabled apps count as not installed, and any lookup failure gives false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (context == null || safeTrim(packageName).length() == 0) {
            return false;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return info != null && info.enabled;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns "" only for a null context or a blank name; if the lookup fails, it returns the
     * package name itself.
     */
    public static String loadApplicationLabel(Context context, String packageName) {
        if (context == null || safeTrim(packageName).length() == 0) {
            return "";
        }
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            CharSequence label = pm.getApplicationLabel(info);
            return label == null ? packageName : label.toString();
        } catch (Throwable ignored) {
            return packageName;
        }
    }

    /**
     * The close action is queried only when the show action has no receiver in the package; a
     * receiver for either one is enough.
     */
    public static boolean supportsFloatingBroadcast(Context context, String packageName) {
        if (context == null || safeTrim(packageName).length() == 0) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            Intent show = new Intent(ACTION_SHOW_MAP);
            show.setPackage(packageName);
            List<ResolveInfo> showReceivers = pm.queryBroadcastReceivers(show, 0);
            if (showReceivers != null && !showReceivers.isEmpty()) {
                return true;
            }

            Intent close = new Intent(ACTION_CLOSE_MAP);
            close.setPackage(packageName);
            List<ResolveInfo> closeReceivers = pm.queryBroadcastReceivers(close, 0);
            return closeReceivers != null && !closeReceivers.isEmpty();
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static List<Candidate> findInstalledCandidates(Context context) {
        ArrayList<Candidate> result = new ArrayList<Candidate>();
        if (context == null) {
            return result;
        }
        PackageManager pm = context.getPackageManager();
        Set<String> seen = new HashSet<String>();
        // Receivers for both actions are gathered once across all packages, so each app in the
        // loop below needs only a set lookup.
        Set<String> receiverPackages = queryFloatingReceiverPackages(context);

        try {
            List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            if (apps != null) {
                for (ApplicationInfo info : apps) {
                    if (info == null || info.packageName == null || !info.enabled) {
                        continue;
                    }
                    String pkg = info.packageName;
                    boolean known = isKnownAmapPackage(pkg);
                    boolean likelyAmap = pkg.startsWith("com.autonavi.")
                            && (pkg.contains("amapauto") || pkg.contains("amapautoy"));
                    boolean hasFloatingReceiver = receiverPackages.contains(pkg);
                    // An app is kept when its name matches the known patterns or it declares a
                    // floating receiver, so unrelated apps that handle these actions also appear.
                    if (!known && !likelyAmap && !hasFloatingReceiver) {
                        continue;
                    }
                    // seen drops duplicate package names and is passed on to
                    // addKnownCandidateIfNeeded, so the two fixed packages are never listed twice.
                    if (!seen.add(pkg)) {
                        continue;
                    }
                    CharSequence label = null;
                    try {
                        label = pm.getApplicationLabel(info);
                    } catch (Throwable ignored) {
                    }
                    int priority = PACKAGE_OFFICIAL.equals(pkg) ? 1
                            : PACKAGE_COEXIST.equals(pkg) ? 2
                            : hasFloatingReceiver ? 3 : 4;
                    result.add(new Candidate(pkg, label == null ? pkg : label.toString(), hasFloatingReceiver, priority));
                }
            }
        } catch (Throwable ignored) {
        }

        // These calls add the two fixed packages when they are installed but were missing from the
        // listing above, including when that listing threw.
        addKnownCandidateIfNeeded(context, result, seen, PACKAGE_OFFICIAL, 1);
        addKnownCandidateIfNeeded(context, result, seen, PACKAGE_COEXIST, 2);

        final String selected = getSelectedPackage(context);
        // Sort order: the current selection first, then priority, then the label ignoring case.
        // With the coexisting package selected, the order becomes coexisting (2), official (1),
        // then any receiver-only app (3).
        Collections.sort(result, new Comparator<Candidate>() {
            @Override
            public int compare(Candidate a, Candidate b) {
                boolean aSelected = selected.equals(a.packageName);
                boolean bSelected = selected.equals(b.packageName);
                if (aSelected != bSelected) {
                    return aSelected ? -1 : 1;
                }
                if (a.priority != b.priority) {
                    return a.priority - b.priority;
                }
                return a.label.compareToIgnoreCase(b.label);
            }
        });
        return result;
    }

    /**
     * The receivers are queried without a package filter, so every installed app that declares
     * either action is collected. Any failure gives the set gathered up to that point.
     */
    private static Set<String> queryFloatingReceiverPackages(Context context) {
        Set<String> packages = new HashSet<String>();
        if (context == null) {
            return packages;
        }
        try {
            PackageManager pm = context.getPackageManager();
            Intent[] intents = new Intent[] {
                    new Intent(ACTION_SHOW_MAP),
                    new Intent(ACTION_CLOSE_MAP)
            };
            for (Intent intent : intents) {
                List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);
                if (receivers == null) {
                    continue;
                }
                for (ResolveInfo receiver : receivers) {
                    if (receiver != null && receiver.activityInfo != null
                            && receiver.activityInfo.packageName != null) {
                        packages.add(receiver.activityInfo.packageName);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return packages;
    }

    /**
     * Here the floating flag comes from a query for this one package instead of from the shared
     * receiver set.
     */
    private static void addKnownCandidateIfNeeded(Context context, List<Candidate> result, Set<String> seen,
                                                  String packageName, int priority) {
        if (seen.contains(packageName) || !isPackageInstalled(context, packageName)) {
            return;
        }
        seen.add(packageName);
        result.add(new Candidate(packageName, loadApplicationLabel(context, packageName),
                supportsFloatingBroadcast(context, packageName), priority));
    }

    /**
     * This checks only the name, not whether the app is installed. For example,
     * "com.autonavi.amapauto.x" matches and "com.autonavi.minimap" does not.
     */
    public static boolean isKnownAmapPackage(String packageName) {
        String pkg = safeTrim(packageName);
        return PACKAGE_COEXIST.equals(pkg)
                || PACKAGE_OFFICIAL.equals(pkg)
                || (pkg.startsWith("com.autonavi.") && (pkg.contains("amapauto") || pkg.contains("amapautoy")));
    }

    /**
     * The selection check lets a user-picked package with an unrelated name count as well; a blank
     * name is always rejected.
     */
    public static boolean isSelectedOrKnownAmapPackage(Context context, String packageName) {
        String pkg = safeTrim(packageName);
        if (pkg.length() == 0) {
            return false;
        }
        String selected = getSelectedPackage(context);
        return pkg.equals(selected) || isKnownAmapPackage(pkg);
    }

    /**
     * Gives two lines, the label and then the package, with a not-installed suffix when the app is
     * missing. When nothing is selected, it gives a fixed placeholder text.
     */
    public static String getSelectionSummary(Context context) {
        String pkg = getSelectedPackage(context);
        if (pkg.length() == 0) {
            return "尚未选择";
        }
        String label = getSelectedLabel(context);
        return label + "\n" + pkg + (isPackageInstalled(context, pkg) ? "" : "（未安装）");
    }

    /**
     * setPackage limits delivery to that one app. A blank name does nothing, and a failure to send
     * is ignored.
     */
    public static void sendCloseBroadcastToPackage(Context context, String packageName) {
        if (context == null || safeTrim(packageName).length() == 0) {
            return;
        }
        try {
            Intent intent = new Intent(ACTION_CLOSE_MAP);
            intent.setPackage(packageName);
            context.sendBroadcast(intent);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Maps null to "", so callers can test length() instead of checking for null.
     */
    private static String safeTrim(String value) {
        return value == null ? "" : value.trim();
    }
}
