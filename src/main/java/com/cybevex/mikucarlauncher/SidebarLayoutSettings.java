package com.cybevex.mikucarlauncher;

import android.content.Context;

/** Width of the launcher's sidebar in logical units (the window is 720 units high). */
public final class SidebarLayoutSettings {
    public static final String PREF_WIDTH = "sidebar_width_v1";
    public static final float MIN_WIDTH = 96f;
    public static final float MAX_WIDTH = 320f;

    private SidebarLayoutSettings() {}

    /** The stored width kept within MIN_WIDTH..MAX_WIDTH; DesktopCardLayout.SIDEBAR_WIDTH when unset or unreadable. */
    public static float getWidth(Context context) {
        if (context == null) return DesktopCardLayout.SIDEBAR_WIDTH;
        float width;
        try {
            width = context.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE).getFloat(PREF_WIDTH, DesktopCardLayout.SIDEBAR_WIDTH);
        } catch (ClassCastException e) {
            return DesktopCardLayout.SIDEBAR_WIDTH;
        }
        return Float.isNaN(width) ? DesktopCardLayout.SIDEBAR_WIDTH : Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, width));
    }
}
