/*
 * Keeps this app's accessibility service in the system's secure enabled-accessibility-services
 * list across sleep and power transitions, using flags stored in SharedPreferences.
 * armBeforePowerTransition and noteServiceConnected record whether the service should stay on.
 * scheduleRepairChecks posts delayed calls to attemptRepair, which appends the service's component
 * to the colon-separated list when it has gone missing and leaves every other entry in place.
 * onAccessibilitySettingChanged treats a removal while the screen is on and nothing is armed as
 * the user turning the service off. The stored flags and the SCHEDULE_GENERATION counter are the
 * shared state, and bumping the counter cancels any retries still pending.
 */
package com.cybevex.mikucarlauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * High-level orchestration for the Miku accessibility service.
 *
 * This manager owns persistent intent rather than treating the current enabled-services
 * list as the source of truth. It persists both an armed state and a persistent expected-enabled
 * state, then re-appends the service without touching any other accessibility services.
 */
public final class AccessibilityAutoRepairManager {
    /**
     * attemptRepair needs this permission to write the secure list, and it is granted from a host
     * with ADB_GRANT_COMMAND; hasWriteSecureSettingsPermission checks it at runtime.
     */
    public static final String WRITE_SECURE_SETTINGS_PERMISSION = "android.permission.WRITE_SECURE_SETTINGS";
    public static final String ADB_GRANT_COMMAND =
            "adb shell pm grant com.cybevex.mikucarlauncher android.permission.WRITE_SECURE_SETTINGS";
    public static final String ADB_REVOKE_COMMAND =
            "adb shell pm revoke com.cybevex.mikucarlauncher android.permission.WRITE_SECURE_SETTINGS";

    /**
     * In scheduled retries, ALREADY_LISTED, NOT_ARMED, EXPIRED and GLOBAL_DISABLED end the chain;
     * any other result lets the remaining delayed attempts still run.
     */
    public enum RepairResult {
        REPAIRED,
        ALREADY_LISTED,
        /**
         * The service is in the system list but isServiceConnected is false, so the system has not
         * bound it yet; no write is made.
         */
        WAITING_FOR_BIND,
        DISABLED,
        NOT_ARMED,
        EXPIRED,
        PERMISSION_MISSING,
        GLOBAL_DISABLED,
        WRITE_FAILED,
        ERROR
    }

    /**
     * Stored in device-protected storage where the platform supports it; see prefs().
     */
    private static final String PREF_FILE = "accessibility_auto_repair";
    private static final String PREF_ENABLED = "enabled";
    /**
     * Short-lived marker set before a power transition; it is cleared on connection, on user
     * disable, and when older than MAX_ARM_AGE_MS.
     */
    private static final String PREF_ARMED = "repair_armed";
    private static final String PREF_EVER_CONNECTED = "ever_connected";
    /**
     * Long-lived intent flag; together with PREF_EVER_CONNECTED it allows automatic repair even
     * when no arm is present.
     */
    private static final String PREF_EXPECTED_ENABLED = "expected_enabled";
    /**
     * Wall-clock milliseconds; a missing or zero value skips every age check.
     */
    private static final String PREF_ARMED_AT_WALL = "armed_at_wall";
    private static final String PREF_ARM_REASON = "arm_reason";
    private static final String PREF_LAST_RESULT = "last_result";
    private static final String PREF_LAST_ATTEMPT_AT_WALL = "last_attempt_at_wall";
    private static final String PREF_LAST_REPAIR_AT_WALL = "last_repair_at_wall";
    private static final String PREF_LAST_CONNECTED_AT_WALL = "last_connected_at_wall";
    /** Automatic arms expire after 24 hours; manual repair is exempt. */
    private static final long MAX_ARM_AGE_MS = 24L * 60L * 60L * 1000L;
    /** Delays of the scheduled repair attempts. */
    private static final long[] RETRY_DELAYS_MS = new long[]{250L, 1800L, 5000L, 12000L, 30000L};

    /**
     * Every scheduled retry runs on the main thread through this handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Each schedule captures a freshly incremented value, and any later increment makes its
     * pending callbacks return early. For example, a schedule takes 5, a connection bumps the
     * counter to 6, and the 1800 ms retry sees 5 != 6 and does nothing.
     */
    private static final AtomicInteger SCHEDULE_GENERATION = new AtomicInteger();

    private AccessibilityAutoRepairManager() {
    }

    /**
     * Defaults to true when the user has never changed it.
     */
    public static boolean isEnabled(Context context) {
        return prefs(context).getBoolean(PREF_ENABLED, true);
    }

    /**
     * Turning the feature off clears the arm and the expectation and cancels pending retries.
     * Turning it on records the expectation only if the service is listed at that moment.
     */
    public static void setEnabled(Context context, boolean enabled) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit().putBoolean(PREF_ENABLED, enabled);
        if (!enabled) {
            editor.putBoolean(PREF_ARMED, false)
                    .putBoolean(PREF_EXPECTED_ENABLED, false)
                    .putString(PREF_ARM_REASON, "disabled-by-user")
                    .putString(PREF_LAST_RESULT, "自动修复已由用户关闭");
            SCHEDULE_GENERATION.incrementAndGet();
        } else if (context != null && MikuForegroundAccessibilityService.isAccessibilityEnabled(context)) {
            editor.putBoolean(PREF_EVER_CONNECTED, true)
                    .putBoolean(PREF_EXPECTED_ENABLED, true)
                    .putString(PREF_LAST_RESULT, "自动修复已开启，并记录当前无障碍应保持启用");
        }
        // The commit is synchronous, so the log line below reads the value just written.
        editor.commit();
        DebugLogManager.log(context, "A11Y_AUTO_REPAIR", "setEnabled=" + enabled + "; expected=" + prefs.getBoolean(PREF_EXPECTED_ENABLED, false)
                + "; permission=" + hasWriteSecureSettingsPermission(context));
    }

    /**
     * Checks the permission against this app's own package; any exception is treated as not
     * granted.
     */
    public static boolean hasWriteSecureSettingsPermission(Context context) {
        if (context == null) return false;
        try {
            return context.getPackageManager().checkPermission(WRITE_SECURE_SETTINGS_PERMISSION, context.getPackageName())
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Records a service connection and clears the pending arm marker. */
    public static void noteServiceConnected(Context context) {
        if (context == null) return;
        // Connection is the end point of a repair. The arm and its age are cleared and the
        // generation bumped so no leftover retry rewrites the settings list, and a consumed arm's
        // age never expires a later repair from the persistent expectation.
        prefs(context).edit()
                .putBoolean(PREF_EVER_CONNECTED, true)
                .putBoolean(PREF_EXPECTED_ENABLED, true)
                .putBoolean(PREF_ARMED, false)
                .remove(PREF_ARMED_AT_WALL)
                .putLong(PREF_LAST_CONNECTED_AT_WALL, System.currentTimeMillis())
                .putString(PREF_LAST_RESULT, "无障碍服务已连接；已持久记录应保持启用")
                .commit();
        SCHEDULE_GENERATION.incrementAndGet();
        DebugLogManager.log(context, "A11Y_AUTO_REPAIR", "service-connected; expected-enabled=true; arm-cleared");
    }

    /** Arms the repair before a power transition if the service is listed, connected or persistently expected. */
    public static void armBeforePowerTransition(Context context, String reason) {
        // A null context or a disabled feature does nothing, so no arm is recorded.
        if (context == null || !isEnabled(context)) return;
        boolean listed = MikuForegroundAccessibilityService.isAccessibilityEnabled(context);
        boolean connected = MikuForegroundAccessibilityService.isServiceConnected();
        SharedPreferences prefs = prefs(context);
        boolean alreadyArmed = prefs.getBoolean(PREF_ARMED, false);
        // When the live checks show neither listed nor connected, the arm goes ahead only if the
        // service connected earlier and is still expected to be on.
        if (!listed && !connected) {
            // Fall back to the persisted expectation instead of the in-memory connected state.
            boolean expected = prefs.getBoolean(PREF_EXPECTED_ENABLED, false) && prefs.getBoolean(PREF_EVER_CONNECTED, false);
            if (!expected) {
                DebugLogManager.log(context, "A11Y_AUTO_REPAIR", "arm skipped; reason=" + safe(reason)
                        + "; listed=false; connected=false; expected=false; alreadyArmed=" + alreadyArmed);
                return;
            }
            DebugLogManager.log(context, "A11Y_AUTO_REPAIR", "arm fallback from persistent expectation; reason=" + safe(reason)
                    + "; listed=false; connected=false; alreadyArmed=" + alreadyArmed);
        }
        // Arming also marks ever-connected and expected, because being listed or connected counts
        // as evidence that the service was on.
        long now = System.currentTimeMillis();
        prefs.edit()
                .putBoolean(PREF_EVER_CONNECTED, true)
                .putBoolean(PREF_EXPECTED_ENABLED, true)
                .putBoolean(PREF_ARMED, true)
                .putLong(PREF_ARMED_AT_WALL, now)
                .putString(PREF_ARM_REASON, safe(reason))
                .putString(PREF_LAST_RESULT, "已记录休眠前无障碍处于启用状态")
                .commit();
        DebugLogManager.log(context, "A11Y_AUTO_REPAIR", "armed; reason=" + safe(reason) + "; listed=" + listed + "; connected=" + connected);
    }

    /** Posts delayed repair attempts; a newer schedule generation cancels the older ones. */
    public static void scheduleRepairChecks(Context context, String reason) {
        if (context == null || !isEnabled(context)) return;
        // The posted lambdas capture the application context, not the caller's.
        final Context app = context.getApplicationContext();
        if (!isAutomaticRepairExpected(app)) {
            DebugLogManager.log(app, "A11Y_AUTO_REPAIR", "schedule skipped; no persistent expectation; reason=" + safe(reason));
            return;
        }
        // Incrementing here also cancels the retries of any earlier schedule.
        final int generation = SCHEDULE_GENERATION.incrementAndGet();
        DebugLogManager.log(app, "A11Y_AUTO_REPAIR", "schedule generation=" + generation + "; reason=" + safe(reason));
        // All five attempts are posted at once, so each delay counts from this call: 250 ms, 1.8
        // s, 5 s, 12 s and 30 s.
        for (int i = 0; i < RETRY_DELAYS_MS.length; i++) {
            final int retryIndex = i + 1;
            MAIN.postDelayed(() -> {
                // A stale generation means a newer schedule, a connection or a disable happened
                // after this one was posted.
                if (generation != SCHEDULE_GENERATION.get()) return;
                RepairResult result = attemptRepair(app, safe(reason) + "-retry-" + retryIndex, false);
                // These results mean no further write can help, so the remaining attempts of this
                // generation are cancelled.
                if (result == RepairResult.ALREADY_LISTED || result == RepairResult.NOT_ARMED
                        || result == RepairResult.EXPIRED || result == RepairResult.GLOBAL_DISABLED) {
                    SCHEDULE_GENERATION.incrementAndGet();
                }
            }, RETRY_DELAYS_MS[i]);
        }
    }

    /**
     * Handles accessibility setting changes. If Miku was removed while the device is awake and
     * no repair is armed, this is treated as explicit user intent to disable automatic restore.
     */
    public static void onAccessibilitySettingChanged(Context context) {
        if (context == null) return;
        // Once the service is listed, clearing the arm is left to noteServiceConnected.
        if (MikuForegroundAccessibilityService.isAccessibilityEnabled(context)) {
            DebugLogManager.log(context, "A11Y_AUTO_REPAIR", "service is listed; wait for onServiceConnected before clearing arm");
            return;
        }
        SharedPreferences prefs = prefs(context);
        // Nothing happens unless the service connected at least once and is still expected to be
        // on.
        boolean expected = prefs.getBoolean(PREF_EXPECTED_ENABLED, false) && prefs.getBoolean(PREF_EVER_CONNECTED, false);
        if (!expected) return;
        // isDeviceInteractive returns true when the power state cannot be read, so an unknown
        // state counts as a user disable.
        if (!isRepairArmed(context) && isDeviceInteractive(context)) {
            prefs.edit()
                    .putBoolean(PREF_EXPECTED_ENABLED, false)
                    .putBoolean(PREF_ARMED, false)
                    .putString(PREF_ARM_REASON, "manual-disable-detected")
                    .putString(PREF_LAST_RESULT, "检测到亮屏期间无障碍被关闭，视为用户主动关闭")
                    .commit();
            SCHEDULE_GENERATION.incrementAndGet();
            DebugLogManager.log(context, "A11Y_AUTO_REPAIR", "manual-disable-detected; expected-enabled=false");
            return;
        }
        // An armed repair or a screen-off removal is treated as a system transition and gets a
        // full retry schedule.
        scheduleRepairChecks(context, "secure-setting-changed-system-transition");
    }

    /**
     * True only when the service is listed and connected or was just written back;
     * WAITING_FOR_BIND and every failure give false.
     */
    public static boolean maybeRepairNow(Context context, String reason) {
        RepairResult result = attemptRepair(context, reason, false);
        return result == RepairResult.ALREADY_LISTED || result == RepairResult.REPAIRED;
    }

    /** Manual test path; bypasses the arm expiry but still preserves every other accessibility service. */
    public static RepairResult manualRepair(Context context) {
        if (context == null) return RepairResult.ERROR;
        // Sets the expectation and a fresh arm, then passes manual=true so attemptRepair skips the
        // expectation and expiry checks. It does not set ever-connected.
        prefs(context).edit()
                .putBoolean(PREF_EXPECTED_ENABLED, true)
                .putBoolean(PREF_ARMED, true)
                .putLong(PREF_ARMED_AT_WALL, System.currentTimeMillis())
                .putString(PREF_ARM_REASON, "manual-test")
                .commit();
        return attemptRepair(context, "manual-test", true);
    }

    public static String getStatusSummary(Context context) {
        SharedPreferences prefs = prefs(context);
        boolean listed = context != null && MikuForegroundAccessibilityService.isAccessibilityEnabled(context);
        // The global switch is shown as the raw integer, and 0 is also shown when it cannot be
        // read.
        int global = readGlobalAccessibilityEnabled(context);
        long armedAt = prefs.getLong(PREF_ARMED_AT_WALL, 0L);
        // An armedAt of 0 means no arm since the last connection. Otherwise the age is whole seconds, e.g. 90500 ms
        // shows "90 秒".
        String age = armedAt <= 0L ? "无" : ((System.currentTimeMillis() - armedAt) / 1000L) + " 秒";
        return "自动修复："
                + (isEnabled(context) ? "开启" : "关闭")
                + "\nWRITE_SECURE_SETTINGS："
                + (hasWriteSecureSettingsPermission(context) ? "已授权" : "未授权")
                + "\n系统无障碍总开关："
                + global
                + "\nMiku 服务位于系统列表："
                + listed
                + "\n持久期望保持启用："
                + prefs.getBoolean(PREF_EXPECTED_ENABLED, false)
                + "\n历史上已成功连接："
                + prefs.getBoolean(PREF_EVER_CONNECTED, false)
                + "\n休眠修复凭据："
                + prefs.getBoolean(PREF_ARMED, false)
                + "（年龄 "
                + age
                + "）\n最近结果："
                + prefs.getString(PREF_LAST_RESULT, "暂无");
    }

    public static String getLastResult(Context context) {
        return prefs(context).getString(PREF_LAST_RESULT, "暂无");
    }

    /**
     * An arm counts only while the expectation is also set. An arm older than 24 hours is cleared
     * as a side effect, so this read can write. For example, armed at T and checked at T+25h gives
     * clearArm and false.
     */
    public static boolean isRepairArmed(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.getBoolean(PREF_ARMED, false) || !prefs.getBoolean(PREF_EXPECTED_ENABLED, false)) return false;
        long armedAt = prefs.getLong(PREF_ARMED_AT_WALL, 0L);
        if (armedAt > 0L && System.currentTimeMillis() - armedAt > MAX_ARM_AGE_MS) {
            clearArm(context, "expired");
            return false;
        }
        return true;
    }

    /**
     * Because && binds tighter than ||, this is armed OR (expected AND ever-connected).
     */
    private static boolean isAutomaticRepairExpected(Context context) {
        SharedPreferences prefs = prefs(context);
        return isRepairArmed(context)
                || prefs.getBoolean(PREF_EXPECTED_ENABLED, false)
                && prefs.getBoolean(PREF_EVER_CONNECTED, false);
    }

    private static RepairResult attemptRepair(Context context, String reason, boolean manual) {
        if (context == null) return RepairResult.ERROR;
        Context app = context.getApplicationContext();
        SharedPreferences prefs = prefs(app);
        // The attempt time is recorded before any gate, so skipped attempts update it too.
        prefs.edit().putLong(PREF_LAST_ATTEMPT_AT_WALL, System.currentTimeMillis()).commit();
        if (!isEnabled(app)) {
            writeResult(app, "跳过：自动修复开关已关闭");
            return RepairResult.DISABLED;
        }
        // An already-listed service is never rewritten; only the connected state picks
        // ALREADY_LISTED over WAITING_FOR_BIND.
        if (MikuForegroundAccessibilityService.isAccessibilityEnabled(app)) {
            if (MikuForegroundAccessibilityService.isServiceConnected()) {
                clearArm(app, "already-listed-and-connected");
                writeResult(app, "无需修复：Miku 无障碍已在系统列表且服务已连接");
                return RepairResult.ALREADY_LISTED;
            }
            writeResult(app, "Miku 无障碍已在系统列表，等待系统重新绑定服务");
            return RepairResult.WAITING_FOR_BIND;
        }
        if (!manual && !isAutomaticRepairExpected(app)) {
            writeResult(app, "跳过：既没有休眠凭据，也没有历史连接产生的持久启用意图");
            return RepairResult.NOT_ARMED;
        }
        // A timestamp older than 24 hours stops automatic attempts here even when the persistent
        // expectation alone passed above, because clearArm leaves the timestamp in place.
        long armedAt = prefs.getLong(PREF_ARMED_AT_WALL, 0L);
        if (!manual && armedAt > 0L && System.currentTimeMillis() - armedAt > MAX_ARM_AGE_MS) {
            clearArm(app, "expired-attempt");
            writeResult(app, "跳过：休眠修复凭据已过期");
            return RepairResult.EXPIRED;
        }
        // The permission is checked before any read, so a missing grant returns before the
        // settings are touched.
        if (!hasWriteSecureSettingsPermission(app)) {
            writeResult(app, "等待授权：请通过 ADB 授予 WRITE_SECURE_SETTINGS");
            DebugLogManager.log(app, "A11Y_AUTO_REPAIR", "permission-missing; reason=" + safe(reason));
            return RepairResult.PERMISSION_MISSING;
        }
        // The global switch must be exactly 1; a read failure yields 0 and lands here.
        if (readGlobalAccessibilityEnabled(app) != 1) {
            writeResult(app, "跳过：系统无障碍总开关为关闭状态");
            DebugLogManager.log(app, "A11Y_AUTO_REPAIR", "global-accessibility-disabled; reason=" + safe(reason));
            return RepairResult.GLOBAL_DISABLED;
        }

        String before;
        try {
            // The setting may be null when no services are enabled;
            // appendComponentPreservingOthers handles that.
            before = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        } catch (Throwable readError) {
            writeResult(app, "读取系统无障碍列表失败：" + readError.getClass().getSimpleName());
            DebugLogManager.logException(app, "A11Y_AUTO_REPAIR_READ_FAILED", readError);
            return RepairResult.ERROR;
        }
        // flattenToString gives the package/class form that entries in the list use.
        String target = getServiceComponent(app).flattenToString();
        String after = appendComponentPreservingOthers(before, target);
        try {
            // The write result alone is not enough. The list is re-read through
            // isAccessibilityEnabled, and REPAIRED needs both the write and the check to succeed.
            boolean wrote = Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, after);
            boolean verified = MikuForegroundAccessibilityService.isAccessibilityEnabled(app);
            DebugLogManager.log(app, "A11Y_AUTO_REPAIR", "write; reason=" + safe(reason)
                    + "; wrote=" + wrote + "; verified=" + verified + "; before=" + safe(before) + "; after=" + safe(after));
            if (wrote && verified) {
                prefs.edit()
                        .putLong(PREF_LAST_REPAIR_AT_WALL, System.currentTimeMillis())
                        .putString(PREF_LAST_RESULT, "已保留其他服务并把 Miku 无障碍追加回系统列表")
                        .commit();
                return RepairResult.REPAIRED;
            }
            writeResult(app, "写入后校验失败，系统可能拒绝或再次清理了服务列表");
            return RepairResult.WRITE_FAILED;
        } catch (SecurityException securityError) {
            writeResult(app, "安全设置写入被拒绝，请重新执行 ADB 授权命令");
            DebugLogManager.logException(app, "A11Y_AUTO_REPAIR_SECURITY_EXCEPTION", securityError);
            return RepairResult.PERMISSION_MISSING;
        } catch (Throwable writeError) {
            writeResult(app, "自动修复异常：" + writeError.getClass().getSimpleName());
            DebugLogManager.logException(app, "A11Y_AUTO_REPAIR_FAILED", writeError);
            return RepairResult.ERROR;
        }
    }

    /**
     * Appends target with ':' after stripping trailing separators, so null or "  " gives target,
     * "a/b:" gives "a/b:target", and ":::" gives target. It does not check for an existing entry;
     * attemptRepair calls it only after the service was reported missing.
     */
    private static String appendComponentPreservingOthers(String raw, String target) {
        String base = raw == null ? "" : raw.trim();
        if (base.length() == 0) return target;
        while (base.endsWith(":")) base = base.substring(0, base.length() - 1);
        return base.length() == 0 ? target : base + ":" + target;
    }

    private static ComponentName getServiceComponent(Context context) {
        return new ComponentName(context, MikuForegroundAccessibilityService.class);
    }

    /**
     * A null context, a missing PowerManager or an exception all report interactive.
     */
    private static boolean isDeviceInteractive(Context context) {
        if (context == null) return true;
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm == null || pm.isInteractive();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * A null context or a read failure gives 0, so callers treat an unknown switch as off.
     */
    private static int readGlobalAccessibilityEnabled(Context context) {
        try {
            if (context == null) return 0;
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Only the arm flag and its reason change; the expectation and the arm timestamp stay as they
     * are.
     */
    private static void clearArm(Context context, String reason) {
        prefs(context).edit()
                .putBoolean(PREF_ARMED, false)
                .putString(PREF_ARM_REASON, safe(reason))
                .commit();
    }

    /**
     * Persists the message as the last result and mirrors it to the debug log.
     */
    private static void writeResult(Context context, String message) {
        prefs(context).edit().putString(PREF_LAST_RESULT, safe(message)).commit();
        DebugLogManager.log(context, "A11Y_AUTO_REPAIR", safe(message));
    }

    /**
     * Uses the application context when one is available. From API 24 it uses device-protected
     * storage so the flags can be read before the user unlocks the device, and it falls back to
     * normal storage if that fails. A null context throws IllegalArgumentException, which reaches
     * public callers such as isEnabled.
     */
    private static SharedPreferences prefs(Context context) {
        Context appContext = context == null ? null : context.getApplicationContext();
        Context storageContext = appContext == null ? context : appContext;
        if (storageContext == null) throw new IllegalArgumentException("Context is null");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                storageContext = storageContext.createDeviceProtectedStorageContext();
            } catch (Throwable ignored) {
            }
        }
        return storageContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Maps null to an empty string for stored values and log text.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
