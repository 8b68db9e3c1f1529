package com.cybevex.mikucarlauncher;
// SKELETON: replaced by issue 7
import android.content.Context;
import java.util.ArrayList;
import java.util.List;
public final class FontLibraryManager {
    public static final class FontItem { public String id = ""; public String name = ""; }
    private FontLibraryManager() {}
    public static List<FontItem> load(Context c) { return new ArrayList<>(); }
    public static String getName(Context c, String id) { return "系统默认字体"; }
}
