package com.cybevex.mikucarlauncher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

/** 桌面的日间 / 夜间设置：跟随系统、日间或夜间，保存在 miku_car_launcher_settings。 */
public final class NightModeHelper {
    public static final String PREF_MODE = "night_mode_v1";
    public static final String MODE_FOLLOW_SYSTEM = "system";
    public static final String MODE_DAY = "day";
    public static final String MODE_NIGHT = "night";

    private NightModeHelper() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE);
    }

    private static String mode(Context context) {
        if (context == null) return MODE_FOLLOW_SYSTEM;
        String mode = prefs(context).getString(PREF_MODE, MODE_FOLLOW_SYSTEM);
        return MODE_DAY.equals(mode) || MODE_NIGHT.equals(mode) ? mode : MODE_FOLLOW_SYSTEM;
    }

    public static boolean isFollowSystemMode(Context context) {
        return MODE_FOLLOW_SYSTEM.equals(mode(context));
    }

    public static boolean isSystemNightMode(Context context) {
        if (context == null) return false;
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isNightMode(Context context) {
        String mode = mode(context);
        if (MODE_FOLLOW_SYSTEM.equals(mode)) return isSystemNightMode(context);
        return MODE_NIGHT.equals(mode);
    }

    /** Stores day, night or follow-system; any other value follows the system. */
    public static void setMode(Context context, String mode) {
        if (context == null) return;
        prefs(context).edit().putString(PREF_MODE, MODE_DAY.equals(mode) || MODE_NIGHT.equals(mode) ? mode : MODE_FOLLOW_SYSTEM).apply();
    }
}
