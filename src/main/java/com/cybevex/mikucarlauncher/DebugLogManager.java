/*
 * Keeps an opt-in, on-device diagnostic log and exports it as a zip. The on/off flag and the
 * active session file name live in SharedPreferences. Log lines are appended to
 * "session_<time>.txt" files under files/diagnostic_logs. Every preference change and file write,
 * and the whole export, run while holding WRITE_LOCK; every call site of the helpers ending in
 * "Locked" already holds it. Session files roll over once they reach 4 MB, and the oldest files
 * are pruned to stay within 16 files and 32 MB. The export writes a readme, a state snapshot, the
 * OBD state and every saved log into the zip behind a caller-supplied Uri.
 */
package com.cybevex.mikucarlauncher;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class DebugLogManager {
    /**
     * Preference key for the debug flag that isEnabled reads; both the enable and disable paths of
     * setEnabled rewrite it.
     */
    public static final String PREF_DEBUG_MODE = "private_debug_mode_enabled";

    private static final String PREFS_NAME = "miku_car_launcher_settings";
    private static final String LOG_DIR_NAME = "diagnostic_logs";
    /**
     * Names the file that receives new lines; it is removed when debug mode is turned off, so the
     * next enable starts a fresh file.
     */
    private static final String PREF_ACTIVE_SESSION = "private_debug_active_session";
    /**
     * Written alongside the active name, but survives disabling; only clearSavedLogs with debug
     * mode off removes it.
     */
    private static final String PREF_LAST_SESSION = "private_debug_last_session";
    /**
     * ensureSessionLocked rotates a session file once its length reaches this size, 4,194,304
     * bytes.
     */
    private static final long MAX_SINGLE_FILE_BYTES = 4L * 1024L * 1024L;
    /**
     * pruneLocked's budget for the summed length of all .txt files in the log directory.
     */
    private static final long MAX_TOTAL_BYTES = 32L * 1024L * 1024L;
    private static final int MAX_FILES = 16;
    /**
     * Serializes the preference edits and file appends, so a session name and the lines written to
     * it stay consistent across threads.
     */
    private static final Object WRITE_LOCK = new Object();
    /**
     * SimpleDateFormat is not thread-safe, so formatFileTime and formatLineTime synchronize on the
     * formatter itself.
     */
    private static final SimpleDateFormat FILE_TIME = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);
    private static final SimpleDateFormat LINE_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US);

    static {
        // TimeZone.getDefault returns a copy, so these formatters keep the zone in effect at class
        // load.
        FILE_TIME.setTimeZone(TimeZone.getDefault());
        LINE_TIME.setTimeZone(TimeZone.getDefault());
    }

    private DebugLogManager() {
    }

    /**
     * Reads the flag without taking WRITE_LOCK; a null context or any exception counts as
     * disabled.
     */
    public static boolean isEnabled(Context context) {
        if (context == null) return false;
        try {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getBoolean(PREF_DEBUG_MODE, false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Only an off-to-on transition creates a session and prunes; re-enabling while on just
     * reattaches to a usable session file.
     */
    public static void setEnabled(Context context, boolean enabled) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        synchronized (WRITE_LOCK) {
            SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            boolean before = prefs.getBoolean(PREF_DEBUG_MODE, false);
            if (enabled) {
                if (!before) {
                    // The new name is committed before pruning so the new session's slot is
                    // reserved and its name is excluded from deletion.
                    String session = createSessionName();
                    prefs.edit()
                            .putBoolean(PREF_DEBUG_MODE, true)
                            .putString(PREF_ACTIVE_SESSION, session)
                            .putString(PREF_LAST_SESSION, session)
                            .commit();
                    pruneLocked(appContext, session);
                    appendForcedLocked(appContext, "DEBUG_MODE", "已开启调试模式；开始新的持久化日志会话");
                    appendForcedLocked(appContext, "SNAPSHOT", buildSnapshotText(appContext, "debug-mode-enabled"));
                } else {
                    // The flag may be on while the stored file is missing or full;
                    // ensureSessionLocked repairs that before writing.
                    ensureSessionLocked(appContext, prefs);
                    appendForcedLocked(appContext, "DEBUG_MODE", "调试模式已处于开启状态");
                }
            } else {
                // The closing snapshot and notice are written while the active session name is
                // still stored, so they land in the file being closed.
                if (before) {
                    appendForcedLocked(appContext, "SNAPSHOT", buildSnapshotText(appContext, "debug-mode-disabled"));
                    appendForcedLocked(appContext, "DEBUG_MODE", "已关闭调试模式；停止继续记录，当前日志文件已保留");
                }
                // commit() is synchronous, so an isEnabled call made right after this returns
                // already sees false.
                prefs.edit()
                        .putBoolean(PREF_DEBUG_MODE, false)
                        .remove(PREF_ACTIVE_SESSION)
                        .commit();
            }
        }
    }

    /**
     * Does nothing while debug mode is off; the flag is read again under the lock, so a line that
     * races a disable starts no new session. Any failure while writing is swallowed, so logging
     * never throws into the caller.
     */
    public static void log(Context context, String category, String message) {
        // The unlocked pre-check lets callers skip the lock entirely while logging is off.
        if (context == null || !isEnabled(context)) return;
        Context appContext = context.getApplicationContext();
        synchronized (WRITE_LOCK) {
            try {
                SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if (!prefs.getBoolean(PREF_DEBUG_MODE, false)) return;
                ensureSessionLocked(appContext, prefs);
                appendForcedLocked(appContext, category, message);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The stack trace text contains newlines; formatLine escapes them, so the whole exception
     * still occupies one log line.
     */
    public static void logException(Context context, String category, Throwable throwable) {
        if (throwable == null) {
            log(context, category, "Throwable=null");
            return;
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        log(context, category, throwable.getClass().getName() + ": " + safe(throwable.getMessage()) + "\n" + writer);
    }

    /**
     * The snapshot is built before log takes the lock, and log re-checks the flag, so a snapshot
     * raced by a disable is dropped.
     */
    public static void captureSnapshot(Context context, String reason) {
        if (context == null || !isEnabled(context)) return;
        log(context, "SNAPSHOT", buildSnapshotText(context.getApplicationContext(), reason));
    }

    /**
     * Counts and sizes only the .txt files, and reads the flag and session name without
     * WRITE_LOCK. For example, two files of 600 KB each are reported as "2 个文件 / 1.2 MB".
     */
    public static String getStatusSummary(Context context) {
        if (context == null) return "调试日志状态不可用";
        File dir = getLogDirectory(context);
        File[] files = listLogFiles(dir);
        long total = 0L;
        for (File file : files) total += Math.max(0L, file.length());
        String mode = isEnabled(context) ? "正在记录" : "已停止记录";
        String activeName = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_ACTIVE_SESSION, "");
        String activeText = TextUtils.isEmpty(activeName) ? "" : "\n当前会话：" + activeName;
        return "调试模式：" + mode
                + "\n已保存日志：" + files.length + " 个文件 / " + humanBytes(total)
                + activeText
                + "\n保存位置：应用私有 data/files/" + LOG_DIR_NAME;
    }

    /**
     * The timestamp has millisecond resolution and the name ends in .zip.
     */
    public static String createSuggestedExportName() {
        synchronized (WRITE_LOCK) {
            return "MikuCarLauncher_调试日志_" + formatFileTime(new Date()) + ".zip";
        }
    }

    public static int getSavedLogCount(Context context) {
        if (context == null) return 0;
        return listLogFiles(getLogDirectory(context)).length;
    }

    /**
     * The lock is held for the whole export, so no line can be appended to a session file while it
     * is being copied into the zip.
     */
    public static void exportLogsToUri(Context context, Uri uri) throws IOException {
        if (context == null) throw new IOException("Context is null");
        if (uri == null) throw new IOException("Export Uri is null");
        Context appContext = context.getApplicationContext();

        synchronized (WRITE_LOCK) {
            // When logging is on, the export marker and a snapshot are appended first, so they
            // appear inside the exported current session file.
            if (isEnabled(appContext)) {
                SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                ensureSessionLocked(appContext, prefs);
                appendForcedLocked(appContext, "EXPORT", "用户开始导出持久化调试日志");
                appendForcedLocked(appContext, "SNAPSHOT", buildSnapshotText(appContext, "before-debug-log-export"));
            }

            OutputStream output = appContext.getContentResolver().openOutputStream(uri, "w");
            // The IOException reaches the caller, unlike the swallowed failures of the logging
            // paths.
            if (output == null) throw new IOException("无法打开导出文件");
            // Closing the zip also closes the wrapped buffered stream and the content resolver
            // stream.
            try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(output))) {
                String readme = "MikuCarLauncher 应用内部持久化调试日志\n"
                        + "这些日志由应用自身写入，不是完整 Android logcat。\n"
                        + "熄火导致 Wi-Fi ADB 断开时，只要应用进程或系统广播仍可运行，关键事件仍会写入 data 目录。\n"
                        + "导出时间：" + formatLineTime(new Date()) + "\n"
                        + "调试模式：" + (isEnabled(appContext) ? "开启" : "关闭") + "\n";
                putBytes(zip, "README.txt", readme.getBytes(StandardCharsets.UTF_8));

                String snapshot = buildSnapshotText(appContext, "export-package-state");
                putBytes(zip, "current_state.txt", snapshot.getBytes(StandardCharsets.UTF_8));

                // A failure while reading OBD state becomes an error entry in the zip instead of
                // aborting the export.
                try {
                    ObdManager.Snapshot obd = ObdManager.get(appContext).getSnapshot();
                    String obdText = obd.readable()
                            + "\n\nlastRawResponse=" + safe(obd.lastRawResponse)
                            + "\nPID support=" + safe(obd.pidSupport)
                            + "\n";
                    putBytes(zip, "obd/obd-current-state.txt", obdText.getBytes(StandardCharsets.UTF_8));
                } catch (Throwable obdThrowable) {
                    String obdError = obdThrowable.getClass().getName() + ": " + safe(obdThrowable.getMessage());
                    putBytes(zip, "obd/obd-export-error.txt", obdError.getBytes(StandardCharsets.UTF_8));
                }

                // listLogFiles returns files oldest first, so the zip entries under logs/ keep
                // chronological order.
                File[] files = listLogFiles(getLogDirectory(appContext));
                for (File file : files) {
                    putFile(zip, "logs/" + file.getName(), file);
                }
            }
        }
    }

    /**
     * Deletes only the .txt files in the log directory and ignores failed deletions.
     */
    public static void clearSavedLogs(Context context) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        synchronized (WRITE_LOCK) {
            boolean before = isEnabled(appContext);
            File[] files = listLogFiles(getLogDirectory(appContext));
            for (File file : files) {
                try { file.delete(); } catch (Throwable ignored) {}
            }
            SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // With logging still on, a new session name is committed at once, so the next line has
            // a file to go to.
            if (before) {
                String session = createSessionName();
                prefs.edit()
                        .putString(PREF_ACTIVE_SESSION, session)
                        .putString(PREF_LAST_SESSION, session)
                        .commit();
                appendForcedLocked(appContext, "DEBUG_MODE", "已清空旧日志；调试模式保持开启并开始新会话");
                appendForcedLocked(appContext, "SNAPSHOT", buildSnapshotText(appContext, "logs-cleared"));
            } else {
                prefs.edit()
                        .remove(PREF_ACTIVE_SESSION)
                        .remove(PREF_LAST_SESSION)
                        .commit();
            }
        }
    }

    // Starts a new session file when none exists yet or the current one reached the size limit.
    private static void ensureSessionLocked(Context appContext, SharedPreferences prefs) {
        String activeName = prefs.getString(PREF_ACTIVE_SESSION, "");
        File current = TextUtils.isEmpty(activeName) ? null : new File(getLogDirectory(appContext), activeName);
        // The check happens before a write, so a file can end up slightly above the limit. A file
        // of exactly 4,194,304 bytes rotates.
        boolean rotateBySize = current != null && current.isFile() && current.length() >= MAX_SINGLE_FILE_BYTES;
        if (current == null || !current.isFile() || rotateBySize) {
            String session = createSessionName();
            prefs.edit()
                    .putString(PREF_ACTIVE_SESSION, session)
                    .putString(PREF_LAST_SESSION, session)
                    .commit();
            pruneLocked(appContext, session);
            // This first line goes straight to the new file and records why the session started:
            // rotation by size or a missing or unusable file.
            appendLineToFile(new File(getLogDirectory(appContext), session),
                    formatLine("SESSION", rotateBySize ? "当前日志达到 4MB，自动切换到新文件" : "应用进程恢复后继续持久化调试会话"));
        }
    }

    /**
     * Writes whether or not debug mode is on, which lets setEnabled log the disable notice. A
     * missing session name is created here without pruning or a size check.
     */
    private static void appendForcedLocked(Context appContext, String category, String message) {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String active = prefs.getString(PREF_ACTIVE_SESSION, "");
        if (TextUtils.isEmpty(active)) {
            active = createSessionName();
            prefs.edit()
                    .putString(PREF_ACTIVE_SESSION, active)
                    .putString(PREF_LAST_SESSION, active)
                    .commit();
        }
        File file = new File(getLogDirectory(appContext), active);
        appendLineToFile(file, formatLine(category, message));
    }

    private static String formatLine(String category, String message) {
        // A null or empty category becomes "EVENT"; any other category is trimmed.
        String normalizedCategory = TextUtils.isEmpty(category) ? "EVENT" : category.trim();
        // Escaping CR and LF keeps one entry per line: "a\nb" is stored as the four characters a,
        // \, n, b.
        String normalizedMessage = safe(message).replace("\r", "\\r").replace("\n", "\\n");
        // Each line holds wall time with zone offset, elapsedRealtime, pid, thread name, category
        // and message, separated by " | ".
        return formatLineTime(new Date())
                + " | elapsed=" + SystemClock.elapsedRealtime()
                + " | pid=" + android.os.Process.myPid()
                + " | thread=" + Thread.currentThread().getName()
                + " | " + normalizedCategory
                + " | " + normalizedMessage
                + "\n";
    }

    /**
     * Opens the file in append mode on every call and creates the directory if needed. Any failure
     * loses the line silently.
     */
    private static void appendLineToFile(File file, String line) {
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            try (FileOutputStream output = new FileOutputStream(file, true)) {
                output.write(line.getBytes(StandardCharsets.UTF_8));
                output.flush();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Produces one "key=value; ..." line. The OBD, secure settings and process importance probes
     * are each wrapped, so a failure in one does not drop the other fields.
     */
    private static String buildSnapshotText(Context context, String reason) {
        StringBuilder builder = new StringBuilder(1024);
        builder.append("reason=").append(safe(reason));
        builder.append("; wallTime=").append(formatLineTime(new Date()));
        builder.append("; elapsedRealtime=").append(SystemClock.elapsedRealtime());
        builder.append("; uptimeMillis=").append(SystemClock.uptimeMillis());
        builder.append("; pid=").append(android.os.Process.myPid());
        builder.append("; sdk=").append(Build.VERSION.SDK_INT);
        builder.append("; release=").append(safe(Build.VERSION.RELEASE));
        builder.append("; manufacturer=").append(safe(Build.MANUFACTURER));
        builder.append("; model=").append(safe(Build.MODEL));
        builder.append("; appVersion=").append(readVersionName(context));
        builder.append("; debugEnabled=").append(isEnabled(context));

        try {
            ObdManager.Snapshot snapshot = ObdManager.get(context).getSnapshot();
            builder.append("; obdState=").append(safe(snapshot.state));
            builder.append("; obdDevice=").append(safe(snapshot.deviceAddress));
            builder.append("; obdInitialized=").append(snapshot.initialized);
            builder.append("; obdLastDataElapsed=").append(snapshot.lastDataElapsed);
            builder.append("; obdLastError=").append(safe(snapshot.lastError));
        } catch (Throwable obdThrowable) {
            builder.append("; obdSnapshotError=").append(obdThrowable.getClass().getSimpleName());
        }
        builder.append("; accessibilityServiceConnected=")
                .append(MikuForegroundAccessibilityService.isServiceConnected());
        builder.append("; accessibilityAutoRepairEnabled=")
                .append(AccessibilityAutoRepairManager.isEnabled(context));
        builder.append("; writeSecureSettingsGranted=")
                .append(AccessibilityAutoRepairManager.hasWriteSecureSettingsPermission(context));
        builder.append("; accessibilityRepairArmed=")
                .append(AccessibilityAutoRepairManager.isRepairArmed(context));
        builder.append("; accessibilityRepairLastResult=")
                .append(safe(AccessibilityAutoRepairManager.getLastResult(context)));
        try {
            builder.append("; accessibility_enabled=")
                    .append(Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0));
        } catch (Throwable error) {
            builder.append("; accessibility_enabled_error=").append(error.getClass().getSimpleName());
        }
        try {
            String enabledServices = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            builder.append("; enabled_accessibility_services=").append(safe(enabledServices));
            builder.append("; mikuAccessibilityListed=")
                    .append(isMikuAccessibilityListed(context, enabledServices));
        } catch (Throwable error) {
            builder.append("; enabled_accessibility_services_error=").append(error.getClass().getSimpleName());
        }

        Runtime runtime = Runtime.getRuntime();
        // Used heap is the allocated total minus its free part. For example, total 64 MB with 20
        // MB free gives 44 MB.
        builder.append("; javaHeapUsed=").append(runtime.totalMemory() - runtime.freeMemory());
        builder.append("; javaHeapTotal=").append(runtime.totalMemory());
        builder.append("; javaHeapMax=").append(runtime.maxMemory());
        try {
            // getMyMemoryState fills the importance of this process; if it throws, the field is
            // simply omitted.
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(info);
            builder.append("; processImportance=").append(info.importance);
        } catch (Throwable ignored) {
        }
        return builder.toString();
    }

    /**
     * The settings value is a ':'-separated list of components. It matches either "pkg/full.Class"
     * or the short "pkg/.MikuForegroundAccessibilityService", ignoring case.
     */
    private static boolean isMikuAccessibilityListed(Context context, String enabledServices) {
        if (context == null || TextUtils.isEmpty(enabledServices)) return false;
        String flattened = context.getPackageName() + "/" + MikuForegroundAccessibilityService.class.getName();
        String shortFlattened = context.getPackageName() + "/.MikuForegroundAccessibilityService";
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabledServices);
        while (splitter.hasNext()) {
            String service = splitter.next();
            if (flattened.equalsIgnoreCase(service) || shortFlattened.equalsIgnoreCase(service)) {
                return true;
            }
        }
        return false;
    }

    private static String readVersionName(Context context) {
        try {
            return safe(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    /**
     * Creates the directory as a side effect, so even reading the status or the file count can
     * create it.
     */
    private static File getLogDirectory(Context context) {
        File dir = new File(context.getFilesDir(), LOG_DIR_NAME);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Only regular .txt files count. A null listing becomes an empty array, and sorting by
     * modification time puts the oldest first so pruning removes those first.
     */
    private static File[] listLogFiles(File dir) {
        File[] files = dir == null ? null : dir.listFiles(file -> file != null
                && file.isFile()
                && file.getName().endsWith(".txt"));
        if (files == null) return new File[0];
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        return files;
    }

    /**
     * The name embeds local time to the millisecond, so names sort in chronological order.
     */
    private static String createSessionName() {
        return "session_" + formatFileTime(new Date()) + ".txt";
    }

    // Deletes the oldest logs until count and total size fit the limits; the kept session counts even if not yet created.
    private static void pruneLocked(Context context, String keepName) {
        File[] files = listLogFiles(getLogDirectory(context));
        long total = 0L;
        for (File file : files) total += Math.max(0L, file.length());
        int count = files.length;
        File keep = new File(getLogDirectory(context), keepName == null ? "" : keepName);
        // For example, 16 existing files plus a session not yet written give count 17, so the
        // oldest file is deleted to make room.
        if (!keep.isFile()) count++;
        for (File file : files) {
            if (count <= MAX_FILES && total <= MAX_TOTAL_BYTES) break;
            // The kept session is never deleted, even if it alone exceeds the limits.
            if (file.getName().equals(keepName)) continue;
            long length = Math.max(0L, file.length());
            // Counters drop only on a successful delete, so undeletable files can leave the loop
            // ending above the limits.
            if (file.delete()) {
                count--;
                total -= length;
            }
        }
    }

    /**
     * Streams the array through a 16 KB buffer; a zero-length read writes nothing and the loop
     * ends at -1.
     */
    private static void putBytes(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        zip.putNextEntry(entry);
        try (ByteArrayInputStream input = new ByteArrayInputStream(data)) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) zip.write(buffer, 0, read);
            }
        }
        zip.closeEntry();
    }

    private static void putFile(ZipOutputStream zip, String name, File file) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        // The entry keeps the log file's modification time instead of the export time.
        entry.setTime(file.lastModified());
        zip.putNextEntry(entry);
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[32768];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) zip.write(buffer, 0, read);
            }
        }
        zip.closeEntry();
    }

    private static String formatFileTime(Date date) {
        synchronized (FILE_TIME) { return FILE_TIME.format(date); }
    }

    private static String formatLineTime(Date date) {
        synchronized (LINE_TIME) { return LINE_TIME.format(date); }
    }

    /**
     * Uses binary units with one decimal: 1536 becomes "1.5 KB" and 5,242,880 becomes "5.0 MB".
     */
    private static String humanBytes(long bytes) {
        if (bytes < 1024L) return bytes + " B";
        if (bytes < 1024L * 1024L) return String.format(Locale.CHINA, "%.1f KB", bytes / 1024d);
        return String.format(Locale.CHINA, "%.1f MB", bytes / (1024d * 1024d));
    }

    /**
     * Maps null to an empty string so snapshots and log lines never contain "null" from these
     * fields.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
