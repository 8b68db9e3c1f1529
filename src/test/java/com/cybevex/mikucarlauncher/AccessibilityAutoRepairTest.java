/*
 * Robolectric tests of accessibility auto-repair. Each test edits the secure
 * ENABLED_ACCESSIBILITY_SERVICES list, the screen state and the WRITE_SECURE_SETTINGS grant, then
 * checks whether AccessibilityAutoRepairManager writes the launcher's service back and what result
 * text it records. They cover arming on screen off, the arm being consumed when the service
 * connects, the persistent expectation repairing later removals, the permission gate, expired
 * arms, manual repair, and foreground-package logging by the service. Idling the main looper runs
 * pending work and moves delays forward in simulated time.
 */
package com.cybevex.mikucarlauncher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityAutoRepairTest {
    /**
     * The fully qualified component that repairs append; the tests compare the list against it
     * exactly.
     */
    private static final String SELF = "com.cybevex.mikucarlauncher/com.cybevex.mikucarlauncher.MikuForegroundAccessibilityService";
    private static final String WSS = "android.permission.WRITE_SECURE_SETTINGS";
    private Application app;
    private ContentResolver cr;
    private ServiceController<MikuForegroundAccessibilityService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        // The global accessibility switch is on for every test; one test turns it off to get
        // GLOBAL_DISABLED from manual repair.
        Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        // service holds a controller only between connect() and its destroy. Tests null it after
        // destroying so teardown does not destroy it twice.
        if (service != null) service.destroy();
    }

    private void setList(String value) {
        Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, value);
        // Idling after each write runs any main-looper work the change queued before the test goes
        // on to assert.
        ShadowLooper.idleMainLooper();
    }

    private String list() {
        return Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
    }

    // The system binds the listed service and calls onServiceConnected.
    private void connect() {
        service = Robolectric.buildService(MikuForegroundAccessibilityService.class).create();
        // onServiceConnected is called directly because nothing binds the service in the test
        // environment.
        service.get().onServiceConnected();
    }

    // Robolectric treats manifest permissions of the app as granted; dropping the request revokes it.
    private void setPermission(boolean granted) {
        // The package info is changed in place, so later permission checks in the same test see
        // the change.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Granting replaces the whole requested list with just WSS; revoking filters out only WSS
        // and keeps the rest.
        info.requestedPermissions = granted ? new String[]{WSS}
                : Arrays.stream(info.requestedPermissions).filter(p -> !WSS.equals(p)).toArray(String[]::new);
    }

    @Test
    public void screenOffArmsAndRemovalIsRepairedUntilTheServiceConnects() {
        // The launcher's entry is written in short ".Service" form and upper-cased. The assert
        // shows that enabled detection still recognises it.
        setList("other.app/.Reader:" + "com.cybevex.mikucarlauncher/.MikuForegroundAccessibilityService".toUpperCase());
        assertTrue(MikuForegroundAccessibilityService.isAccessibilityEnabled(app));
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue(AccessibilityAutoRepairManager.isRepairArmed(app));
        // Removed by the system while armed (screen still reported on): repaired, others kept in order.
        setList("other.app/.Reader");
        // After one simulated second the repair has appended SELF behind the remaining entry, so
        // the other service keeps its place first.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("other.app/.Reader:" + SELF, list());
        assertTrue(AccessibilityAutoRepairManager.isRepairArmed(app));
        // The arm was made a day ago; the connection consumes it.
        app.createDeviceProtectedStorageContext().getSharedPreferences("accessibility_auto_repair", Context.MODE_PRIVATE)
                .edit().putLong("armed_at_wall", System.currentTimeMillis() - 25L * 3600_000L).commit();
        connect();
        assertTrue(MikuForegroundAccessibilityService.isServiceConnected());
        assertFalse(AccessibilityAutoRepairManager.isRepairArmed(app));
        // Sixty simulated seconds let delayed work finish before the last result is checked for
        // the connected message.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(AccessibilityAutoRepairManager.getLastResult(app).startsWith("无障碍服务已连接"));
        service.destroy();
        assertFalse(MikuForegroundAccessibilityService.isServiceConnected());
        service = null;
        // Removed later with the screen off and no new arm: the persistent expectation repairs it.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        setList("other.app/.Reader");
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("other.app/.Reader:" + SELF, list());
    }

    @Test
    public void unarmedRemovalIsManualWhileInteractiveElseRepairedOnceGranted() {
        setList(SELF);
        connect();
        service.destroy();
        setList("other.app/.Reader");
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // With the screen interactive and nothing armed, the removal stays, and the summary
        // reports the persistent expectation as false.
        assertEquals("other.app/.Reader", list());
        assertTrue(AccessibilityAutoRepairManager.getStatusSummary(app).contains("持久期望保持启用：false"));
        broadcast(Intent.ACTION_SCREEN_OFF);
        // After that removal, a screen-off broadcast does not arm a repair.
        assertFalse(AccessibilityAutoRepairManager.isRepairArmed(app));

        setList(SELF);
        connect();
        service.destroy();
        service = null;
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // With the screen off and the permission revoked, the emptied list is not written back,
        // and the last result asks for the permission over ADB.
        setPermission(false);
        setList("");
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("", list());
        assertEquals("等待授权：请通过 ADB 授予 WRITE_SECURE_SETTINGS", AccessibilityAutoRepairManager.getLastResult(app));
        setPermission(true);
        // Once the permission is back, a screen-on broadcast leads to the repair within a second.
        // SELF becomes the only entry because the list was empty.
        broadcast(Intent.ACTION_SCREEN_ON);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(SELF, list());
    }

    @Test
    public void expiredArmIsSkippedButManualRepairNeedsOnlyTheGlobalSwitch() {
        setList("other.app/.Reader:" + SELF);
        AccessibilityAutoRepairManager.armBeforePowerTransition(app, "test");
        app.createDeviceProtectedStorageContext().getSharedPreferences("accessibility_auto_repair", Context.MODE_PRIVATE)
                .edit().putLong("armed_at_wall", System.currentTimeMillis() - 25L * 3600_000L).commit();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        setList("other.app/.Reader");
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("other.app/.Reader", list());
        assertEquals("跳过：休眠修复凭据已过期", AccessibilityAutoRepairManager.getLastResult(app));
        assertFalse(AccessibilityAutoRepairManager.maybeRepairNow(app, "test"));

        Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        // Manual repair goes ahead despite the expired arm, but it refuses while the global switch
        // is 0.
        assertEquals(AccessibilityAutoRepairManager.RepairResult.GLOBAL_DISABLED, AccessibilityAutoRepairManager.manualRepair(app));
        assertTrue(AccessibilityAutoRepairManager.getStatusSummary(app).contains("系统无障碍总开关：0\nMiku 服务位于系统列表：false"));
        Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        assertEquals(AccessibilityAutoRepairManager.RepairResult.REPAIRED, AccessibilityAutoRepairManager.manualRepair(app));
        assertEquals("other.app/.Reader:" + SELF, list());
        String summary = AccessibilityAutoRepairManager.getStatusSummary(app);
        // After the repair, the summary shows the service in the list and an arm aged 0 seconds.
        assertTrue(summary, summary.contains("Miku 服务位于系统列表：true") && summary.contains("休眠修复凭据：true（年龄 0 秒）"));
    }

    @Test
    public void serviceLogsForegroundPackageAgainstSelectedMapApp() throws Exception {
        // Debug logging is switched on so the service writes the lines read back below.
        DebugLogManager.setEnabled(app, true);
        connect();
        AmapFloatingAppManager.selectPackage(app, "com.example.map", "地图");
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.map");
        service.get().onAccessibilityEvent(event);
        event.setPackageName("com.example.music");
        service.get().onAccessibilityEvent(event);
        StringBuilder log = new StringBuilder();
        // Every file under the app's files directory is concatenated, so the test does not depend
        // on the log file's name.
        for (File f : Files.walk(app.getFilesDir().toPath()).map(java.nio.file.Path::toFile).filter(File::isFile).toArray(File[]::new)) {
            log.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        }
        // The same event object is reused with only its package changed. Each window-state event
        // logs its package and whether it is the selected map app: true for the map package, false
        // for the music one.
        assertTrue(log.toString(), log.toString().contains("package=com.example.map; amap=true"));
        assertTrue(log.toString().contains("package=com.example.music; amap=false"));
    }
}
