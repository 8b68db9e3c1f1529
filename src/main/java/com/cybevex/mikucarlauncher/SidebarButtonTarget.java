/*
 * Stores and reads per-button settings for the five home-screen bottom-bar buttons in one
 * SharedPreferences file. Each button has a launch target (package, activity, label) and an
 * appearance (display text, icon mode, icon source). Every public entry maps its target string
 * onto one of the five targets, with anything unknown becoming vehicle, and then builds keys from
 * a fixed prefix plus that name. load turns the stored keys, or per-target defaults when no
 * package key exists, into an immutable Spec. save, saveAppearance and the reset methods write or
 * remove the same keys, while isCustomized, summary and displayLabel read through load. Icon modes
 * that need extra data fall back to the default mode when that data is blank, both on write and on
 * read.
 */
package com.cybevex.mikucarlauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.InputStream;

/** 主页底栏按钮的独立配置：支持跳转目标和显示外观分别配置。 */
public final class SidebarButtonTarget {
    /**
     * The five target names also form the middle part of preference keys, so renaming one orphans
     * settings stored under the old name.
     */
    public static final String TARGET_HOME = "home";
    public static final String TARGET_NAVIGATION = "navigation";
    public static final String TARGET_MUSIC = "music";
    public static final String TARGET_PANORAMA = "panorama";
    public static final String TARGET_VEHICLE = "vehicle";

    /**
     * Icon mode values are persisted as these exact strings; normalizeIconMode reads any unknown
     * stored value back as default.
     */
    public static final String ICON_MODE_DEFAULT = "default";
    public static final String ICON_MODE_APP = "app";
    public static final String ICON_MODE_ICON_PACK_AUTO = "icon_pack_auto";
    public static final String ICON_MODE_ICON_PACK_CUSTOM = "icon_pack_custom";
    public static final String ICON_MODE_CUSTOM = "custom";
    /**
     * Full keys look like sidebar_button_music_package: this prefix, the normalized target, an
     * underscore, then the field name.
     */
    private static final String PREFIX = "sidebar_button_";

    private SidebarButtonTarget() {
    }

    /**
     * Immutable snapshot of one button's settings. Every string field except target is trimmed and
     * never null, and iconMode is always one of the five known modes.
     */
    public static final class Spec {
        public final String target;
        public final String packageName;
        public final String activityName;
        public final String label;
        public final String displayText;
        public final String iconMode;
        public final String iconUri;
        public final String iconPackPackage;
        public final String iconPackDrawable;
        /**
         * True only when load found a non-blank stored package for the launch target; appearance
         * settings never set it.
         */
        public final boolean customized;

        Spec(
            String target,
            String packageName,
            String activityName,
            String label,
            String displayText,
            String iconMode,
            String iconUri,
            String iconPackPackage,
            String iconPackDrawable,
            boolean customized
        ) {
            this.target = target;
            this.packageName = packageName == null ? "" : packageName.trim();
            // Uses the already trimmed package, so a relative activity ".Main" with package "a.b"
            // becomes "a.b.Main".
            this.activityName = normalizeActivity(this.packageName, activityName);
            this.label = label == null ? "" : label.trim();
            this.displayText = displayText == null ? "" : displayText.trim();
            this.iconMode = normalizeIconMode(iconMode);
            this.iconUri = iconUri == null ? "" : iconUri.trim();
            this.iconPackPackage = iconPackPackage == null ? "" : iconPackPackage.trim();
            this.iconPackDrawable = iconPackDrawable == null ? "" : iconPackDrawable.trim();
            this.customized = customized;
        }

        /**
         * Without a package it falls back to the built-in action description for the target; with
         * a package but no activity it returns just the package; otherwise it returns
         * "package/activity".
         */
        public String componentText() {
            if (packageName.length() == 0) return defaultActionText(target);
            if (activityName.length() == 0) return packageName;
            return packageName + "/" + activityName;
        }

        /**
         * Any non-empty appearance field or any non-default icon mode counts, including icon
         * fields the current mode does not use.
         */
        public boolean hasCustomAppearance() {
            return displayText.length() > 0
                || !ICON_MODE_DEFAULT.equals(iconMode)
                || iconUri.length() > 0
                || iconPackPackage.length() > 0
                || iconPackDrawable.length() > 0;
        }
    }

    /**
     * Whether the package key is present decides between the stored launch target and the
     * per-target defaults, while the appearance keys are read either way.
     */
    public static Spec load(Context context, String target) {
        String safeTarget = normalizeTarget(target);
        SharedPreferences sp = context.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE);
        String key = keyPrefix(safeTarget);
        // Only key presence is checked here; a stored empty or whitespace package is caught just
        // below and treated as not customized.
        boolean customized = sp.contains(key + "package");
        String packageName = customized ? sp.getString(key + "package", "") : defaultPackage(safeTarget);
        String activityName = customized ? sp.getString(key + "activity", "") : defaultActivity(safeTarget);
        String label = customized ? sp.getString(key + "label", "") : defaultLabel(safeTarget);
        // A blank stored package switches all three launch fields to defaults, ignoring any stored
        // activity or label.
        if (customized && (packageName == null || packageName.trim().length() == 0)) {
            customized = false;
            packageName = defaultPackage(safeTarget);
            activityName = defaultActivity(safeTarget);
            label = defaultLabel(safeTarget);
        }
        String displayText = sp.getString(key + "display_text", "");
        String iconMode = sp.getString(key + "icon_mode", ICON_MODE_DEFAULT);
        String iconUri = sp.getString(key + "icon_uri", "");
        String iconPackPackage = sp.getString(key + "icon_pack_package", "");
        String iconPackDrawable = sp.getString(key + "icon_pack_drawable", "");
        // Only the mode is downgraded here, and the raw value is normalized again inside Spec. For
        // example, mode custom with an empty icon_uri yields a Spec in default mode.
        String normalizedMode = normalizeIconMode(iconMode);
        if (ICON_MODE_CUSTOM.equals(normalizedMode)
            && (iconUri == null || iconUri.trim().length() == 0)) {
            iconMode = ICON_MODE_DEFAULT;
        } else if (ICON_MODE_ICON_PACK_CUSTOM.equals(normalizedMode)
            && (iconPackPackage == null || iconPackPackage.trim().length() == 0
            || iconPackDrawable == null || iconPackDrawable.trim().length() == 0)) {
            iconMode = ICON_MODE_DEFAULT;
        }
        return new Spec(
            safeTarget,
            packageName,
            activityName,
            label,
            displayText,
            iconMode,
            iconUri,
            iconPackPackage,
            iconPackDrawable,
            customized
        );
    }

    /**
     * Trims the inputs and resolves a relative activity, and an empty label is replaced by the
     * package name. A blank package removes all three launch keys instead of storing an empty
     * target, so the next load reverts to defaults.
     */
    public static void save(Context context, String target, String packageName, String activityName, String label) {
        String safeTarget = normalizeTarget(target);
        String safePackage = packageName == null ? "" : packageName.trim();
        String safeActivity = normalizeActivity(safePackage, activityName);
        String safeLabel = label == null ? "" : label.trim();
        if (safeLabel.length() == 0) safeLabel = safePackage;
        String key = keyPrefix(safeTarget);
        SharedPreferences.Editor editor = context
            .getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE)
            .edit();
        if (safePackage.length() == 0) {
            editor.remove(key + "package")
                .remove(key + "activity")
                .remove(key + "label");
        } else {
            editor.putString(key + "package", safePackage)
                .putString(key + "activity", safeActivity)
                .putString(key + "label", safeLabel);
        }
        editor.apply();
    }

    /**
     * Passes empty icon pack fields, so icon_pack_custom requested through this overload always
     * falls back to default.
     */
    public static void saveAppearance(Context context, String target, String displayText, String iconMode, String iconUri) {
        saveAppearance(context, target, displayText, iconMode, iconUri, "", "");
    }

    /**
     * Checks that the mode has the data it needs, then rewrites every icon key so that only the
     * keys matching the final mode remain.
     */
    public static void saveAppearance(
        Context context,
        String target,
        String displayText,
        String iconMode,
        String iconUri,
        String iconPackPackage,
        String iconPackDrawable
    ) {
        String safeTarget = normalizeTarget(target);
        String key = keyPrefix(safeTarget);
        String safeDisplay = displayText == null ? "" : displayText.trim();
        String safeMode = normalizeIconMode(iconMode);
        String safeUri = iconUri == null ? "" : iconUri.trim();
        String safeIconPackPackage = iconPackPackage == null ? "" : iconPackPackage.trim();
        String safeIconPackDrawable = iconPackDrawable == null ? "" : iconPackDrawable.trim();
        if (ICON_MODE_CUSTOM.equals(safeMode) && safeUri.length() == 0) {
            safeMode = ICON_MODE_DEFAULT;
        } else if (ICON_MODE_ICON_PACK_CUSTOM.equals(safeMode)
            && (safeIconPackPackage.length() == 0 || safeIconPackDrawable.length() == 0)) {
            safeMode = ICON_MODE_DEFAULT;
        }
        // For any final mode other than custom, the imported icon group for this target is passed
        // to ImportedAssetStore.deleteAssetGroup before the preferences are written.
        if (!ICON_MODE_CUSTOM.equals(safeMode)) {
            ImportedAssetStore.deleteAssetGroup(
                context,
                "icons/sidebar",
                safeTarget
            );
        }
        SharedPreferences.Editor editor = context
            .getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE)
            .edit();
        if (safeDisplay.length() == 0) {
            editor.remove(key + "display_text");
        } else {
            editor.putString(key + "display_text", safeDisplay);
        }
        // All icon source keys are cleared first, so switching modes never leaves a stale URI or
        // pack drawable behind.
        editor.remove(key + "icon_uri")
            .remove(key + "icon_pack_package")
            .remove(key + "icon_pack_drawable");
        // Default mode is stored as a missing key, and load reads that back through its
        // ICON_MODE_DEFAULT fallback.
        if (ICON_MODE_DEFAULT.equals(safeMode)) {
            editor.remove(key + "icon_mode");
        } else {
            editor.putString(key + "icon_mode", safeMode);
            if (ICON_MODE_CUSTOM.equals(safeMode)) {
                editor.putString(key + "icon_uri", safeUri);
            } else if (ICON_MODE_ICON_PACK_CUSTOM.equals(safeMode)) {
                editor.putString(key + "icon_pack_package", safeIconPackPackage)
                    .putString(key + "icon_pack_drawable", safeIconPackDrawable);
            }
        }
        editor.apply();
    }

    /**
     * Removes only the launch keys; appearance keys and imported icons stay.
     */
    public static void resetLaunchTarget(Context context, String target) {
        String key = keyPrefix(normalizeTarget(target));
        context
            .getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE)
            .edit()
            .remove(key + "package")
            .remove(key + "activity")
            .remove(key + "label")
            .apply();
    }

    /**
     * Clears the imported icon group and every appearance key, leaving the launch target
     * untouched.
     */
    public static void resetAppearance(Context context, String target) {
        String safeTarget = normalizeTarget(target);
        String key = keyPrefix(safeTarget);
        ImportedAssetStore.deleteAssetGroup(context, "icons/sidebar", safeTarget);
        context
            .getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE)
            .edit()
            .remove(key + "display_text")
            .remove(key + "icon_mode")
            .remove(key + "icon_uri")
            .remove(key + "icon_pack_package")
            .remove(key + "icon_pack_drawable")
            .apply();
    }

    /** 一键恢复当前底栏按钮到默认行为和默认外观。 */
    public static void reset(Context context, String target) {
        // Does the work of resetLaunchTarget and resetAppearance together, with all key removals
        // in one editor apply.
        String safeTarget = normalizeTarget(target);
        String key = keyPrefix(safeTarget);
        ImportedAssetStore.deleteAssetGroup(
            context,
            "icons/sidebar",
            safeTarget
        );
        context
            .getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE)
            .edit()
            .remove(key + "package")
            .remove(key + "activity")
            .remove(key + "label")
            .remove(key + "display_text")
            .remove(key + "icon_mode")
            .remove(key + "icon_uri")
            .remove(key + "icon_pack_package")
            .remove(key + "icon_pack_drawable")
            .apply();
    }

    /**
     * True when either the launch target or any appearance field differs from defaults; each call
     * performs a full load.
     */
    public static boolean isCustomized(Context context, String target) {
        Spec spec = load(context, target);
        return spec.customized || spec.hasCustomAppearance();
    }

    /**
     * Builds three or four lines: the launch target (the default action text, or the app name
     * followed by the component on its own line), the display text from displayLabel, and the icon
     * source from iconSourceText. Preferences are read twice, once here and once inside
     * displayLabel.
     */
    public static String summary(Context context, String target) {
        Spec spec = load(context, target);
        StringBuilder text = new StringBuilder();
        if (!spec.customized) {
            text.append("打开目标：默认 · ").append(defaultActionText(spec.target));
        } else {
            // A label that is empty after cleaning falls back to componentText, so the app name
            // line is never blank.
            String appName = cleanAutomaticLabel(spec.label);
            if (appName.length() == 0) appName = spec.componentText();
            text.append("打开目标：").append(appName);
            text.append("\n").append(spec.componentText());
        }
        text.append("\n显示文字：").append(displayLabel(context, target));
        text.append("\n图标：").append(iconSourceText(spec));
        return text.toString();
    }

    /**
     * Uses explicit display text first, then the cleaned stored label of a customized target, then
     * the fixed button name. For example, label "Maps / extra" with no display text shows "Maps".
     */
    public static String displayLabel(Context context, String target) {
        Spec spec = load(context, target);
        if (spec.displayText.length() > 0) return spec.displayText;
        if (spec.customized) {
            String automatic = cleanAutomaticLabel(spec.label);
            if (automatic.length() > 0) return automatic;
        }
        return buttonName(target);
    }

    /**
     * A null Spec gets the same text as default mode, and any mode not matched above is described
     * as a local custom image.
     */
    public static String iconSourceText(Spec spec) {
        if (spec == null || ICON_MODE_DEFAULT.equals(spec.iconMode)) return "内置默认图标";
        if (ICON_MODE_APP.equals(spec.iconMode)) return "目标 APP 原始图标";
        if (ICON_MODE_ICON_PACK_AUTO.equals(spec.iconMode)) return "当前图标包对应图标";
        if (ICON_MODE_ICON_PACK_CUSTOM.equals(spec.iconMode)) {
            return "图标包手动选择：" + spec.iconPackDrawable;
        }
        return "本地自定义图片";
    }

    /**
     * Returns null when default mode is set, when a required package or URI is empty, or when
     * loading fails. A null result means no custom icon was produced, and defaultIconRes supplies
     * the built-in one.
     */
    public static Drawable loadCustomIconDrawable(Context context, Spec spec) {
        if (context == null || spec == null) return null;
        if (ICON_MODE_APP.equals(spec.iconMode)) {
            if (spec.packageName.length() == 0) return null;
            PackageManager pm = context.getPackageManager();
            try {
                // Tries the specific activity's icon first. When there is no activity or that
                // lookup throws, it falls through to the whole application's icon.
                if (spec.activityName.length() > 0) {
                    return pm.getActivityIcon(new ComponentName(spec.packageName, spec.activityName));
                }
            } catch (Throwable ignored) {
            }
            try { return pm.getApplicationIcon(spec.packageName); } catch (Throwable ignored) { return null; }
        }
        if (ICON_MODE_ICON_PACK_AUTO.equals(spec.iconMode)) {
            // Auto icon pack mode needs the target package to look up a matching icon in the
            // current pack.
            if (spec.packageName.length() == 0) return null;
            return IconPackManager.loadCurrentIconPackIcon(
                context,
                spec.packageName,
                spec.activityName
            );
        }
        if (ICON_MODE_ICON_PACK_CUSTOM.equals(spec.iconMode)) {
            // Both pack fields are guaranteed non-blank by load in this mode, so they are passed
            // straight through.
            return IconPackManager.loadDrawableFromPack(
                context,
                spec.iconPackPackage,
                spec.iconPackDrawable
            );
        }
        if (ICON_MODE_CUSTOM.equals(spec.iconMode) && spec.iconUri.length() > 0) {
            // Requests a target size of 256 pixels, so a large picked image is downsampled before
            // it is wrapped as a BitmapDrawable.
            Bitmap bitmap = decodeSampledBitmap(context, spec.iconUri, 256);
            if (bitmap == null) return null;
            return new BitmapDrawable(context.getResources(), bitmap);
        }
        return null;
    }

    /**
     * Opens the URI twice: the first pass reads only the dimensions, and the second decodes with a
     * power-of-two inSampleSize. Any exception, including a stream that cannot be opened, yields
     * null.
     */
    private static Bitmap decodeSampledBitmap(Context context, String uriText, int targetSize) {
        InputStream input = null;
        try {
            Uri uri = Uri.parse(uriText);
            android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            input = context.getContentResolver().openInputStream(uri);
            android.graphics.BitmapFactory.decodeStream(input, null, bounds);
            // The stream is closed and reopened because the bounds-only pass has already consumed
            // it.
            if (input != null) {
                try { input.close(); } catch (Throwable ignored) {}
                input = null;
            }
            int sample = 1;
            // If the bounds could not be read, outWidth and outHeight are not positive, so the
            // loop never runs and sample stays 1.
            int longest = Math.max(bounds.outWidth, bounds.outHeight);
            // A target below 64 is raised to 64, so the halving threshold is never under 128
            // pixels.
            int safeTarget = Math.max(64, targetSize);
            // Halves until the longest side is at most twice the target, with the sample capped at
            // 32. For example, 4000 px with target 256 goes 4000, 2000, 1000, 500, giving sample 8
            // and a decoded side of about 500.
            while (longest > safeTarget * 2 && sample < 32) { sample *= 2; longest /= 2; }
            android.graphics.BitmapFactory.Options decode =
                new android.graphics.BitmapFactory.Options();
            decode.inSampleSize = Math.max(1, sample);
            decode.inPreferredConfig = Bitmap.Config.ARGB_8888;
            input = context.getContentResolver().openInputStream(uri);
            return android.graphics.BitmapFactory.decodeStream(input, null, decode);
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (input != null) {
                try { input.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Unknown targets get the vehicle icon through normalizeTarget.
     */
    public static int defaultIconRes(String target) {
        String t = normalizeTarget(target);
        if (TARGET_HOME.equals(t)) return R.drawable.ic_home;
        if (TARGET_NAVIGATION.equals(t)) return R.drawable.ic_nav;
        if (TARGET_MUSIC.equals(t)) return R.drawable.ic_music;
        if (TARGET_PANORAMA.equals(t)) return R.drawable.ic_panorama;
        return R.drawable.ic_vehicle;
    }

    public static String buttonName(String target) {
        String t = normalizeTarget(target);
        if (TARGET_HOME.equals(t)) return "首页";
        if (TARGET_NAVIGATION.equals(t)) return "导航";
        if (TARGET_MUSIC.equals(t)) return "音乐";
        if (TARGET_PANORAMA.equals(t)) return "全景";
        return "车辆";
    }

    /**
     * Exact, case-sensitive match; null, unknown or differently cased input becomes vehicle, so a
     * bad target reads and writes the vehicle button's keys.
     */
    public static String normalizeTarget(String target) {
        if (TARGET_HOME.equals(target)) return TARGET_HOME;
        if (TARGET_NAVIGATION.equals(target)) return TARGET_NAVIGATION;
        if (TARGET_MUSIC.equals(target)) return TARGET_MUSIC;
        if (TARGET_PANORAMA.equals(target)) return TARGET_PANORAMA;
        return TARGET_VEHICLE;
    }

    public static String normalizeIconMode(String iconMode) {
        if (ICON_MODE_APP.equals(iconMode)) return ICON_MODE_APP;
        if (ICON_MODE_ICON_PACK_AUTO.equals(iconMode)) return ICON_MODE_ICON_PACK_AUTO;
        if (ICON_MODE_ICON_PACK_CUSTOM.equals(iconMode)) return ICON_MODE_ICON_PACK_CUSTOM;
        if (ICON_MODE_CUSTOM.equals(iconMode)) return ICON_MODE_CUSTOM;
        return ICON_MODE_DEFAULT;
    }

    /**
     * A blank activity returns empty. A leading dot is expanded only when a package is present;
     * otherwise the activity comes back unchanged.
     */
    public static String normalizeActivity(String packageName, String activityName) {
        String safePackage = packageName == null ? "" : packageName.trim();
        String safeActivity = activityName == null ? "" : activityName.trim();
        if (safeActivity.length() == 0) return "";
        if (safeActivity.startsWith(".") && safePackage.length() > 0) {
            return safePackage + safeActivity;
        }
        return safeActivity;
    }

    private static String keyPrefix(String target) {
        return PREFIX + target + "_";
    }

    /**
     * Keeps the text before the first " / " separator when it does not start the string, so "Music
     * / player" becomes "Music".
     */
    private static String cleanAutomaticLabel(String label) {
        String value = label == null ? "" : label.trim();
        int slash = value.indexOf(" / ");
        if (slash > 0) value = value.substring(0, slash);
        return value.trim();
    }

    /**
     * Only panorama and vehicle have a default app component. Home, navigation and music default
     * to an empty package, which componentText turns into built-in action text.
     */
    private static String defaultPackage(String target) {
        if (TARGET_PANORAMA.equals(target)) return "com.baony.avm360";
        if (TARGET_VEHICLE.equals(target)) return "com.ts.MainUI";
        return "";
    }

    private static String defaultActivity(String target) {
        if (TARGET_PANORAMA.equals(target)) return "com.baony.ui.activity.AVMBVActivity";
        if (TARGET_VEHICLE.equals(target)) return "com.ts.can.audi.xhd.CanAudiWithCDExdActivity";
        return "";
    }

    private static String defaultLabel(String target) {
        return buttonName(target);
    }

    /**
     * Describes the built-in action when no package is set. The target should already be
     * normalized, because any unmatched value gets the vehicle text.
     */
    private static String defaultActionText(String target) {
        if (TARGET_HOME.equals(target)) return "返回桌面第 1 页";
        if (TARGET_NAVIGATION.equals(target)) return "打开默认导航软件";
        if (TARGET_MUSIC.equals(target)) return "打开默认音乐软件";
        if (TARGET_PANORAMA.equals(target)) return "原车 360 全景影像";
        return "原车车辆界面";
    }
}
