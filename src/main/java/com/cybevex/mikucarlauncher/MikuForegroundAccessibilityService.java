package com.cybevex.mikucarlauncher;
// SKELETON: replaced by issue 9
import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
public class MikuForegroundAccessibilityService extends AccessibilityService {
    public static boolean isServiceConnected() { return false; }
    public static boolean isAccessibilityEnabled(Context c) { return false; }
    public static void updateConfiguredAmapPackage(Context c) {}
    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}
    @Override public void onInterrupt() {}
}
