/*
 * Starts the launcher process and keeps diagnostics running for its lifetime. On start it installs
 * a crash logger, records a snapshot, registers a receiver for screen, power, time and Wi-Fi
 * broadcasts and an observer on two accessibility secure settings, prepares macros, and starts the
 * remote, accessibility-repair and OBD components. The receiver feeds events back into those
 * components: screen-on or unlock asks the OBD manager to auto-connect and schedules repair
 * checks, while screen-off or shutdown arms repair before power changes. The memory, configuration
 * and termination callbacks record diagnostics.
 */
package com.cybevex.mikucarlauncher;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

public class MikuLauncherApplication extends Application {
    private BroadcastReceiver diagnosticReceiver;
    private ContentObserver accessibilityObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed before the other setup steps so that an exception thrown by any of them is
        // still logged and snapshotted.
        installCrashLogger();
        DebugLogManager.log(this, "PROCESS", "Application.onCreate；应用进程启动或恢复");
        DebugLogManager.captureSnapshot(this, "application-onCreate");
        registerDiagnosticReceiver();
        registerAccessibilityObserver();
        MacroRepository.ensureQuickNavigationMacros(this);
        MacroRemoteService.startIfEnabled(this);

        // Runs one repair check right away, before the scheduled checks below; its result is only
        // logged and does not change what happens next.
        boolean repaired = AccessibilityAutoRepairManager.maybeRepairNow(this, "application-onCreate-immediate");
        DebugLogManager.log(this, "A11Y_AUTO_REPAIR", "application immediate check result=" + repaired);

        AccessibilityAutoRepairManager.scheduleRepairChecks(this, "application-onCreate");

        ObdManager.get(this).startProcess();
    }

    private void installCrashLogger() {
        // Read before the handler is replaced so the new handler can pass the crash on to it
        // afterwards.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            DebugLogManager.logException(this, "UNCAUGHT_EXCEPTION thread=" + (thread == null ? "" : thread.getName()), error);
            DebugLogManager.captureSnapshot(this, "uncaught-exception");
            // Passing the crash to the earlier handler keeps the platform's normal crash handling;
            // with no earlier handler the process kills itself, and System.exit(10) runs only if
            // killProcess returns.
            if (previous != null) {
                previous.uncaughtException(thread, error);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        });
    }

    private void registerDiagnosticReceiver() {
        diagnosticReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                String suffix = "";
                // Only Wi-Fi state changes add a suffix, and WIFI_STATE_UNKNOWN is logged when the
                // extra is absent.
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                    suffix = " wifiState=" + intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                }
                DebugLogManager.log(MikuLauncherApplication.this, "SYSTEM_BROADCAST", "action=" + action + suffix);
                // Snapshots are taken only for screen and power transitions; time, dialog and
                // Wi-Fi broadcasts are just logged.
                if (Intent.ACTION_SCREEN_OFF.equals(action) || Intent.ACTION_SCREEN_ON.equals(action)
                        || Intent.ACTION_USER_PRESENT.equals(action) || Intent.ACTION_SHUTDOWN.equals(action)) {
                    DebugLogManager.captureSnapshot(MikuLauncherApplication.this, "broadcast-" + action);
                }
                if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
                    ObdManager.get(MikuLauncherApplication.this).requestAutoConnect(action);
                }
                // For ACTION_SCREEN_ON, for example, the block above requests OBD auto-connect and
                // this chain then schedules repair checks, so both components react to the same
                // broadcast.
                if (Intent.ACTION_SCREEN_OFF.equals(action) || Intent.ACTION_SHUTDOWN.equals(action)) {
                    AccessibilityAutoRepairManager.armBeforePowerTransition(MikuLauncherApplication.this, action);
                } else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
                    AccessibilityAutoRepairManager.scheduleRepairChecks(MikuLauncherApplication.this, action);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        // These last five actions reach only the logging line in onReceive.
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // A failure here is caught and logged so that onCreate still goes on to the observer,
        // macros, repair and OBD steps.
        try {
            registerReceiver(diagnosticReceiver, filter);
        } catch (Throwable error) {
            DebugLogManager.logException(this, "DIAGNOSTIC_RECEIVER_REGISTER_FAILED", error);
        }
    }

    private void registerAccessibilityObserver() {
        // The main-looper Handler makes onChange run on the main thread.
        accessibilityObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                DebugLogManager.log(MikuLauncherApplication.this, "ACCESSIBILITY_SETTING_CHANGED", "selfChange=" + selfChange);
                DebugLogManager.captureSnapshot(MikuLauncherApplication.this, "accessibility-secure-setting-changed");
                AccessibilityAutoRepairManager.onAccessibilitySettingChanged(MikuLauncherApplication.this);
            }
        };
        try {
            // One observer instance watches both settings URIs, and notifyForDescendants is false,
            // so only changes to these exact keys arrive.
            getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.ACCESSIBILITY_ENABLED), false, accessibilityObserver);
            getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES), false, accessibilityObserver);
        } catch (Throwable error) {
            DebugLogManager.logException(this, "ACCESSIBILITY_OBSERVER_REGISTER_FAILED", error);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Logs the system night state only when the app follows the system theme; otherwise the
        // change is ignored.
        if (NightModeHelper.isFollowSystemMode(this)) {
            DebugLogManager.log(this, "SYSTEM_THEME", "Application configuration changed; systemNight=" + NightModeHelper.isSystemNightMode(this));
        }
    }

    @Override
    public void onTrimMemory(int level) {
        DebugLogManager.log(this, "MEMORY", "Application.onTrimMemory level=" + level);
        // Levels of TRIM_MEMORY_BACKGROUND (40) and above get a snapshot, while
        // TRIM_MEMORY_UI_HIDDEN (20) and the running levels are only logged.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            DebugLogManager.captureSnapshot(this, "trim-memory-" + level);
        }
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        DebugLogManager.log(this, "MEMORY", "Application.onLowMemory");
        DebugLogManager.captureSnapshot(this, "low-memory");
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        // On production devices Android normally does not call onTerminate, so this line may never
        // be logged.
        DebugLogManager.log(this, "PROCESS", "Application.onTerminate");
        super.onTerminate();
    }
}
