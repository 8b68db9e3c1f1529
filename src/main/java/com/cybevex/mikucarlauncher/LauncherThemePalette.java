/*
 * Picks the card surface color by night mode: a fixed dark RGB at night and opaque white
 * otherwise.
 */
package com.cybevex.mikucarlauncher;

import android.content.Context;
import android.graphics.Color;

public final class LauncherThemePalette {
    private LauncherThemePalette() {}

    public static int cardSurfaceColor(Context context) {
        return NightModeHelper.isNightMode(context)
                ? Color.rgb(30, 38, 52)
                : Color.rgb(255, 255, 255);
    }
}
