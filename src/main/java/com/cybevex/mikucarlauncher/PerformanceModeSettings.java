/*
 * Reads and writes the low-performance device mode flag in the shared "miku_car_launcher_settings"
 * preferences. Each write also records the wall-clock time of the change under
 * PREF_RENDER_MODE_CHANGED_AT. Both methods swallow a null context and any thrown error, so a read
 * falls back to false and a failed write is dropped without notice.
 */
package com.cybevex.mikucarlauncher;

import android.content.Context;
import android.content.SharedPreferences;

public final class PerformanceModeSettings {
    public static final String PREF_LOW_PERFORMANCE_DEVICE_MODE = "low_performance_device_mode";
    /**
     * The value is milliseconds since the epoch and is rewritten on every set call, even when the
     * flag keeps its value.
     */
    public static final String PREF_RENDER_MODE_CHANGED_AT = "render_mode_changed_at";

    private PerformanceModeSettings() {}

    public static boolean isLowPerformanceMode(Context context) {
        if (context == null) return false;
        try {
            SharedPreferences prefs = context.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE);
            return prefs.getBoolean(PREF_LOW_PERFORMANCE_DEVICE_MODE, false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void setLowPerformanceMode(Context context, boolean enabled) {
        if (context == null) return;
        try {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so an isLowPerformanceMode call right after already sees the new value.
            prefs.edit()
                    .putBoolean(PREF_LOW_PERFORMANCE_DEVICE_MODE, enabled)
                    .putLong(PREF_RENDER_MODE_CHANGED_AT, System.currentTimeMillis())
                    .apply();
        } catch (Throwable ignored) {
        }
    }
}
