package com.cybevex.mikucarlauncher;
// SKELETON: replaced by issue 10
import android.content.Context;
import android.graphics.drawable.Drawable;
public final class IconPackManager {
    private IconPackManager() {}
    public static Drawable loadCurrentIconPackIcon(Context c, String pkg, String activity) { return null; }
    public static Drawable loadDrawableFromPack(Context c, String pack, String name) { return null; }
}
