package com.cybevex.mikucarlauncher;
// SKELETON: replaced by issue 4
import android.app.Activity;
public final class TextDisplayColorPicker {
    public interface OnColorPicked { void onColor(String color); }
    private TextDisplayColorPicker() {}
    public static String normalize(String value, String fallback) { return fallback; }
    public static void show(Activity activity, String current, OnColorPicked listener) {}
}
