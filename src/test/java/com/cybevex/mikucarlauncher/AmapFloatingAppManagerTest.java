/*
 * Robolectric tests that pin down how AmapFloatingAppManager chooses the floating map app against
 * a fake package manager. They cover which package is picked automatically after an upgrade, how
 * choosing a new package sends a close broadcast to the previous one and moves the nav_package and
 * nav_label preferences, and how installed candidates are ordered. Each test reads and clears the
 * settings preferences directly to force the code down a given path. tearDown resets the
 * process-wide OBD manager so it does not leak into other test classes.
 */
package com.cybevex.mikucarlauncher;

import static com.cybevex.mikucarlauncher.AmapFloatingAppManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmapFloatingAppManagerTest {
    private Application app;
    private SharedPreferences prefs;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Same preferences file the manager reads and writes, so clearing it here wipes the stored
        // selection and the initialized flag.
        prefs = app.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE);
    }

    @After public void tearDown() throws Exception { ApplicationStartTest.resetObd(); }

    /** Registers another app (a map app or not) in the package manager. */
    static void install(Context c, String pkg, String label, boolean enabled) {
        // Calling this again for an installed package replaces its entry; the upgrade test uses
        // that to flip the coexisting app to disabled.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = enabled;
        // The label set here is what the manager stores as PREF_SELECTED_LABEL and writes into
        // nav_label when it is given a blank label.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(c.getPackageManager()).installPackage(info);
    }

    /**
     * Returns the target package of each ACTION_CLOSE_MAP broadcast, then clears the record, so
     * each assertion sees only the closes caused since the previous call.
     */
    private List<String> closeBroadcasts() {
        List<String> targets = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (ACTION_CLOSE_MAP.equals(i.getAction())) targets.add(i.getPackage());
        shadowOf(app).clearBroadcastIntents();
        return targets;
    }

    @Test public void upgradePicksCoexistingPackageFirstOnlyOnce() {
        install(app, PACKAGE_OFFICIAL, "高德地图", true);
        install(app, PACKAGE_COEXIST, "高德共存", true);
        assertEquals("", getSelectedPackage(app));  // a fresh install chooses nothing...
        PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Pushes lastUpdateTime one day (86,400,000 ms) past firstInstallTime so the launcher
        // looks upgraded; the flag written by the first call still keeps the selection empty.
        self.firstInstallTime = 0L;
        self.lastUpdateTime = 86_400_000L;
        assertEquals("", getSelectedPackage(app));  // ...and never again
        assertTrue(prefs.getBoolean(PREF_SELECTION_INITIALIZED, false));

        // Clearing the prefs drops PREF_SELECTION_INITIALIZED, so the next read runs the upgrade
        // path: with both apps installed the coexisting package wins and its label is stored.
        prefs.edit().clear().commit();
        assertEquals(PACKAGE_COEXIST, getSelectedPackage(app));
        assertEquals("高德共存", prefs.getString(PREF_SELECTED_LABEL, ""));
        // Clearing a selection also closes the selected map, so one close aimed at the coexisting
        // package is expected.
        clearSelection(app);
        assertEquals(Arrays.asList(PACKAGE_COEXIST), closeBroadcasts());
        assertFalse(hasSelection(app));

        prefs.edit().clear().commit();
        install(app, PACKAGE_COEXIST, "高德共存", false);  // disabled counts as absent
        assertEquals(PACKAGE_OFFICIAL, getSelectedPackage(app));
        // A stored package is answered as it is, even one that is not installed.
        prefs.edit().clear().putString(PREF_SELECTED_PACKAGE, "com.example.map").commit();
        assertEquals("com.example.map", getSelectedPackage(app));  // an earlier choice stays
    }

    @Test public void selectClosesOldMapAndMovesNavPackageOnlyFromUnsetOrMap() {
        install(app, PACKAGE_OFFICIAL, "高德地图", true);
        install(app, PACKAGE_COEXIST, "高德共存", true);
        assertEquals("尚未选择", getSelectionSummary(app));
        // No earlier selection means no close broadcast, and the blank label falls back to the
        // installed label in "label / package" form.
        selectPackage(app, PACKAGE_OFFICIAL, " ");
        assertEquals(Arrays.asList(), closeBroadcasts());
        assertEquals(PACKAGE_OFFICIAL, prefs.getString("nav_package", ""));
        assertEquals("高德地图 / " + PACKAGE_OFFICIAL, prefs.getString("nav_label", ""));
        assertEquals("高德地图\n" + PACKAGE_OFFICIAL, getSelectionSummary(app));

        // Switching packages closes the old one, and nav_package follows because it pointed at a
        // map app.
        selectPackage(app, PACKAGE_COEXIST, "共存版");
        assertEquals(Arrays.asList(PACKAGE_OFFICIAL), closeBroadcasts());
        assertEquals(PACKAGE_COEXIST, prefs.getString("nav_package", ""));
        assertEquals("共存版 / " + PACKAGE_COEXIST, prefs.getString("nav_label", ""));

        // A nav_package that is not a map app is left alone by later selections.
        prefs.edit().putString("nav_package", "com.other.nav").putString("nav_label", "其他").commit();
        selectPackage(app, PACKAGE_OFFICIAL, "官方");
        selectPackage(app, PACKAGE_OFFICIAL, "官方");  // same package: no second close
        assertEquals(Arrays.asList(PACKAGE_COEXIST), closeBroadcasts());
        assertEquals("com.other.nav", prefs.getString("nav_package", ""));
        assertEquals("其他", prefs.getString("nav_label", ""));

        // For an uninstalled package the summary uses the package name as the label and appends
        // the not-installed marker.
        selectPackage(app, "com.autonavi.amapautoy", "");
        assertEquals("com.autonavi.amapautoy\ncom.autonavi.amapautoy（未安装）", getSelectionSummary(app));
    }

    @Test public void candidatesAreMapAppsSortedBySelectionPriorityLabel() {
        install(app, "com.autonavi.amapauto.alpha", "Z版", true);
        install(app, "com.autonavi.amapauto.beta", "b版", true);
        install(app, "com.example.floating", "悬浮图", true);
        install(app, "com.autonavi.amapautoy.off", "停用", false);
        install(app, "com.example.other", "其他", true);
        install(app, PACKAGE_OFFICIAL, "高德地图", true);
        install(app, PACKAGE_COEXIST, "高德共存", true);
        ComponentName receiver = new ComponentName("com.example.floating", "com.example.floating.MapReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        // A receiver for ACTION_SHOW_MAP makes com.example.floating a candidate despite its
        // package name, and it is flagged floatingReceiverDetected.
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter(ACTION_SHOW_MAP));
        selectPackage(app, PACKAGE_COEXIST, "");

        List<String> order = new ArrayList<>();
        for (Candidate c : findInstalledCandidates(app)) order.add(c.packageName + (c.floatingReceiverDetected ? "+" : ""));
        // Expected order is the selected package, then the official app, then the receiver app,
        // then "b版" before "Z版", which is not plain code-point order. The disabled app and the
        // unrelated app are dropped.
        assertEquals(Arrays.asList(PACKAGE_COEXIST, PACKAGE_OFFICIAL, "com.example.floating+",
                "com.autonavi.amapauto.beta", "com.autonavi.amapauto.alpha"), order);
    }
}
