package com.cybevex.mikucarlauncher;
// SKELETON: replaced by issue 10
import android.content.Context;
public final class SidebarLayoutSettings {
    private SidebarLayoutSettings() {}
    public static float getWidth(Context c) { return DesktopCardLayout.SIDEBAR_WIDTH; }
}
