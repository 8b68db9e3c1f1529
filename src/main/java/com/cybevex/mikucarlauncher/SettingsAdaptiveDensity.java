/*
 * Shrinks a context's display density when its screen height in dp is under 700 and otherwise
 * returns the given context. The scale is height divided by 700, kept between 0.52 and 1, and the
 * density never drops below 120 dpi. The test helper repeats the scale math without building a
 * context.
 */
package com.cybevex.mikucarlauncher;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Reduces the UI density only when the available screen height is below the
 * target viewport height.
 */
public final class SettingsAdaptiveDensity {

    static final float TARGET_HEIGHT_DP = 700f;
    static final float MIN_SCALE = 0.52f;
    static final int MIN_DENSITY_DPI = 120;

    private SettingsAdaptiveDensity() {}

    /** Returns base unchanged on normal screens and a reduced-density context on small screens. */
    public static Context wrap(Context base) {
        if (base == null) return base;
        try {
            Resources res = base.getResources();
            if (res == null) return base;
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            if (dm == null || conf == null || dm.heightPixels <= 0 || dm.widthPixels <= 0) return base;

            // The configuration's density is used when positive; the display metrics' density is
            // the fallback.
            int baseDensity = conf.densityDpi > 0 ? conf.densityDpi : dm.densityDpi;
            if (baseDensity <= 0) return base;
            float baseDensityScale = baseDensity / 160f;
            if (baseDensityScale <= 0f) return base;
            // Example: 1080 px at 320 dpi gives a factor of 2, so 540 dp. The scale is 540/700 ≈
            // 0.771, and the target density is round(320 × 0.771) = 247.
            float heightDp = dm.heightPixels / baseDensityScale;
            if (heightDp >= TARGET_HEIGHT_DP) return base;

            float scale = heightDp / TARGET_HEIGHT_DP;
            scale = Math.max(MIN_SCALE, Math.min(1f, scale));
            int targetDensity = Math.max(MIN_DENSITY_DPI, Math.round(baseDensity * scale));
            // A drop of one dpi or less is not worth a new context, so base is returned.
            if (targetDensity >= baseDensity - 1) return base;

            Configuration next = new Configuration(conf);
            next.densityDpi = targetDensity;
            // Screen sizes in dp are recomputed from pixels at the new density so that size-based
            // resource selection sees the larger dp dimensions.
            next.screenWidthDp = Math.max(1, Math.round((dm.widthPixels * 160f) / targetDensity));
            next.screenHeightDp = Math.max(1, Math.round((dm.heightPixels * 160f) / targetDensity));
            next.smallestScreenWidthDp = Math.min(next.screenWidthDp, next.screenHeightDp);
            return base.createConfigurationContext(next);
        } catch (Throwable ignored) {
            return base;
        }
    }

    /** Exposed for tests. */
    static float calculateScaleForTest(int heightPx, int densityDpi) {
        // Non-positive inputs mean no reduction, so the scale is 1.
        if (heightPx <= 0 || densityDpi <= 0) return 1f;
        float heightDp = heightPx * 160f / densityDpi;
        if (heightDp >= TARGET_HEIGHT_DP) return 1f;
        return Math.max(MIN_SCALE, Math.min(1f, heightDp / TARGET_HEIGHT_DP));
    }
}
