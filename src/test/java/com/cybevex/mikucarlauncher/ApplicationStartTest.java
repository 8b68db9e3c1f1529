/*
 * Robolectric tests for what MikuLauncherApplication does at process start and on power and boot
 * broadcasts. They observe it through the diagnostic log files, the macros in MacroRepository,
 * started services and the OBD manager's state. restartProcess fakes a second process start on the
 * same data: it unregisters the receiver and observer kept by the first onCreate, read through
 * reflection, resets the OBD manager, and calls onCreate again. resetObd and logs are static so
 * other test classes reuse them.
 */
package com.cybevex.mikucarlauncher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Looper;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {
    private MikuLauncherApplication app;

    @Before public void setUp() { app = (MikuLauncherApplication) RuntimeEnvironment.getApplication(); }

    @After public void tearDown() throws Exception { resetObd(); }

    /**
     * Reads the private static singleton through reflection, stops its process if there is one,
     * and nulls it so the next ObdManager.get builds a fresh instance.
     */
    static void resetObd() throws Exception {
        Field f = ObdManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        ObdManager old = (ObdManager) f.get(null);
        if (old != null) old.stopProcess();
        f.set(null, null);
    }

    static String logs(Context c) throws Exception {
        StringBuilder b = new StringBuilder();
        // listFiles gives null when the log directory does not exist, and logs then returns an
        // empty string.
        File[] files = new File(c.getFilesDir(), "diagnostic_logs").listFiles();
        // Files are concatenated in listFiles order, which has no fixed order, so callers only use
        // contains.
        if (files != null) for (File f : files) b.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        return b.toString();
    }

    private Object field(String name) throws Exception {
        Field f = MikuLauncherApplication.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(app);
    }

    /** A second process start on the same data: drop the first start's registrations, then run onCreate again. */
    private void restartProcess() throws Exception {
        // Without this, the first start's receiver would stay registered beside the new one after
        // onCreate runs again.
        app.unregisterReceiver((BroadcastReceiver) field("diagnosticReceiver"));
        app.getContentResolver().unregisterContentObserver((ContentObserver) field("accessibilityObserver"));
        resetObd();
        app.onCreate();
        // Runs the work onCreate posted, so logs, macros and service starts are in place before
        // asserting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts matching actions across all stored macros, so a duplicated macro would show as 2.
     */
    private int quickNavMacros(String type) {
        int n = 0;
        for (MacroRepository.Macro m : MacroRepository.loadAll(app))
            for (MacroRepository.Action a : m.actions) if (type.equals(a.type)) n++;
        return n;
    }

    @Test public void processStartAddsMacrosOnceStartsRemoteWhenEnabledAndStartsObd() throws Exception {
        // The first start (remote off) already ran: two quick-navigation macros, no service.
        assertEquals(1, quickNavMacros(MacroRepository.ACTION_AMAP_HOME));
        assertEquals(1, quickNavMacros(MacroRepository.ACTION_AMAP_COMPANY));
        assertNull(shadowOf(app).getNextStartedService());

        // Logging must be on before the restart, or the log assertions below find no files.
        DebugLogManager.setEnabled(app, true);
        app.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE).edit()
                .putBoolean(MacroRemoteService.PREF_ENABLED, true).commit();
        // Deletes the home macro so the restart can show it is not added a second time.
        for (MacroRepository.Macro m : MacroRepository.loadAll(app))
            if (m.actions.get(0).type.equals(MacroRepository.ACTION_AMAP_HOME)) MacroRepository.delete(app, m.id);
        restartProcess();

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MacroRemoteService.class.getName(), service.getComponent().getClassName());
        // Added once: the deleted one stays deleted and nothing is doubled.
        assertEquals(0, quickNavMacros(MacroRepository.ACTION_AMAP_HOME));
        assertEquals(1, quickNavMacros(MacroRepository.ACTION_AMAP_COMPANY));
        // With no OBD source configured, the fresh manager started by onCreate settles in
        // STATE_SOURCE_DISABLED.
        assertEquals(ObdManager.STATE_SOURCE_DISABLED, ObdManager.get(app).getSnapshot().state);
        String log = logs(app);
        assertTrue(log.contains("| PROCESS | Application.onCreate"));
        assertTrue(log.contains("| SNAPSHOT | reason=application-onCreate;"));
        assertTrue(log.contains("| A11Y_AUTO_REPAIR | application immediate check result=false"));
        assertTrue(log.contains("| OBD_PROCESS | OBD 单会话控制器启动"));
    }

    @Test public void powerBroadcastsSnapshotAndArmOrScheduleRepair() throws Exception {
        DebugLogManager.setEnabled(app, true);
        AccessibilityAutoRepairManager.noteServiceConnected(app);  // the service was seen once
        restartProcess();
        // Sleep actions arm the accessibility repair. Wake actions schedule it and try an OBD
        // auto-connect, which is skipped here.
        String[] sleep = {Intent.ACTION_SCREEN_OFF, Intent.ACTION_SHUTDOWN};
        String[] wake = {Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT};
        for (String[] group : new String[][] {sleep, wake}) {
            for (String action : group) {
                DebugLogManager.clearSavedLogs(app);
                app.sendBroadcast(new Intent(action));
                shadowOf(Looper.getMainLooper()).idle();
                String log = logs(app);
                assertTrue(action, log.contains("| SYSTEM_BROADCAST | action=" + action));
                assertTrue(action, log.contains("| SNAPSHOT | reason=broadcast-" + action + ";"));
                // Compares array identity, which tells the two groups apart.
                boolean wakes = group == wake;
                assertEquals(action, !wakes, log.contains("armed; reason=" + action + ";"));
                // A schedule line ends with the bare reason followed by a newline, unlike the
                // armed line, which has a semicolon after the reason.
                assertEquals(action, wakes, log.contains("; reason=" + action + "\n"));  // repair schedule
                assertEquals(action, wakes, log.contains("跳过自动连接：reason=" + action + "，"));  // OBD auto-connect
            }
        }
        DebugLogManager.clearSavedLogs(app);
        // Other system broadcasts are only logged; they take no snapshot.
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        String log = logs(app);
        assertTrue(log.contains("| SYSTEM_BROADCAST | action=" + Intent.ACTION_DATE_CHANGED));
        assertFalse(log.contains("reason=broadcast-"));
    }

    @Test public void bootBroadcastReachesReceiverWhichLogsStartsRemoteAndSchedulesRepair() throws Exception {
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // Setting the package makes the query match the manifest receivers of this app only.
            Intent probe = new Intent(action).setPackage(app.getPackageName());
            assertEquals(action, DebugBootReceiver.class.getName(),
                    app.getPackageManager().queryBroadcastReceivers(probe, 0).get(0).activityInfo.name);
        }
        DebugLogManager.setEnabled(app, true);
        AccessibilityAutoRepairManager.noteServiceConnected(app);  // the service was seen once
        app.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE).edit()
                .putBoolean(MacroRemoteService.PREF_ENABLED, true).commit();
        // The manifest path logs with the "manifest-" prefixes and starts the remote service
        // because PREF_ENABLED is true.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        String log = logs(app);
        assertTrue(log.contains("| MANIFEST_BROADCAST | action=android.intent.action.BOOT_COMPLETED"));
        assertTrue(log.contains("| SNAPSHOT | reason=manifest-broadcast-android.intent.action.BOOT_COMPLETED;"));
        assertTrue(log.contains("; reason=manifest-android.intent.action.BOOT_COMPLETED\n"));
        assertEquals(MacroRemoteService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
