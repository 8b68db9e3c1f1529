/*
 * Keeps a launcher surface opacity as a percent from 0 to 100 in private shared preferences and
 * turns it into alpha values. Both reads and writes clamp, so any stored value still yields 0 to
 * 100. A null context reads as DEFAULT_PERCENT and makes the writes do nothing.
 */
package com.cybevex.mikucarlauncher;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public final class LauncherSurfaceOpacitySettings {
    public static final int MIN_PERCENT = 0;
    public static final int MAX_PERCENT = 100;
    public static final int DEFAULT_PERCENT = 100;
    public static final String PREF_OPACITY_PERCENT = "launcher_surface_opacity_percent_v1";

    private LauncherSurfaceOpacitySettings() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE);
    }

    public static int getPercent(Context context) {
        if (context == null) {
            return DEFAULT_PERCENT;
        }
        return clamp(prefs(context).getInt(PREF_OPACITY_PERCENT, DEFAULT_PERCENT));
    }

    public static int getAlpha(Context context) {
        // Maps the percent onto 0..255 with rounding: 50 percent gives round(127.5) = 128.
        return Math.round(255f * getPercent(context) / 100f);
    }

    public static void setPercent(Context context, int percent) {
        if (context == null) {
            return;
        }
        prefs(context).edit().putInt(PREF_OPACITY_PERCENT, clamp(percent)).apply();
    }

    public static void reset(Context context) {
        if (context == null) {
            return;
        }
        // Removing the key, rather than writing 100, makes later reads fall back to
        // DEFAULT_PERCENT.
        prefs(context).edit().remove(PREF_OPACITY_PERCENT).apply();
    }

    public static int applyToColor(Context context, int color) {
        int originalAlpha = Color.alpha(color);
        // Scales the color's own alpha instead of replacing it, so alpha 200 at 50 percent becomes
        // 100.
        int effectiveAlpha = Math.round(originalAlpha * getPercent(context) / 100f);
        return Color.argb(effectiveAlpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    private static int clamp(int value) {
        return Math.max(MIN_PERCENT, Math.min(MAX_PERCENT, value));
    }
}
