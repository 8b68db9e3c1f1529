package com.cybevex.mikucarlauncher;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

/** Watches window-state changes to log the foreground app; its connection confirms an auto-repair. */
public class MikuForegroundAccessibilityService extends AccessibilityService {
    private static volatile MikuForegroundAccessibilityService running;
    private volatile String amapPackage = "";

    public static boolean isServiceConnected() { return running != null; }

    /** True when this component is in the secure list, in full or short form, any case. */
    public static boolean isAccessibilityEnabled(Context context) {
        if (context == null) return false;
        String list = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(list)) return false;
        ComponentName self = new ComponentName(context, MikuForegroundAccessibilityService.class);
        for (String s : list.split(":")) {
            if (s.equalsIgnoreCase(self.flattenToString()) || s.equalsIgnoreCase(self.flattenToShortString())) return true;
        }
        return false;
    }

    public static void updateConfiguredAmapPackage(Context context) {
        MikuForegroundAccessibilityService service = running;
        if (service != null) service.amapPackage = AmapFloatingAppManager.getSelectedPackage(context);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        amapPackage = AmapFloatingAppManager.getSelectedPackage(this);
        running = this;
        AccessibilityAutoRepairManager.noteServiceConnected(this);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        String pkg = event.getPackageName() == null ? "" : event.getPackageName().toString();
        DebugLogManager.log(this, "A11Y_FOREGROUND", "package=" + pkg + "; amap=" + (pkg.length() > 0 && pkg.equals(amapPackage)));
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (running == this) running = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        if (running == this) running = null;
        super.onDestroy();
    }
}
