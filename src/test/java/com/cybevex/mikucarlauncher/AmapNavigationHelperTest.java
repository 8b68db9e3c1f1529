package com.cybevex.mikucarlauncher;

import static com.cybevex.mikucarlauncher.AmapFloatingAppManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AmapNavigationHelperTest {
    private Application app;
    private final List<String> results = new ArrayList<>();
    /**
     * Each outcome is appended as "ok msg", so results.toString() shows every callback in the
     * order it fired.
     */
    private final AmapNavigationHelper.Callback cb = (ok, msg) -> results.add(ok + " " + msg);

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);  // a start nothing resolves throws, as on a device
    }

    @After public void tearDown() throws Exception { ApplicationStartTest.resetObd(); }

    /** A map app: an activity taking androidauto:// deep links and/or a launcher entry. */
    private void mapApp(String pkg, boolean deepLinks, boolean launcher) {
        AmapFloatingAppManagerTest.install(app, pkg, "高德", true);
        // Targets an SDK below 33, so an explicit intent need not match its filters (as on a device).
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo.targetSdkVersion = 30;
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // Both filters go on one .Main component, so the launcher fallback resolves to the same
        // component a deep link would.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        if (deepLinks) {
            IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            f.addDataScheme("androidauto");
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, f);
        }
        if (launcher) {
            IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, f);
        }
    }

    /**
     * Advances the main looper clock and runs only posts that are due, which lets the tests place
     * the return delay to the millisecond.
     */
    private void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Pops the next recorded start, or null when none is left, so consecutive calls walk through
     * the starts in order.
     */
    private Intent started() { return shadowOf(app).getNextStartedActivity(); }

    @Test public void quickNavigationSendsDeepLinkThenReturnsToLauncherAfterDelay() {
        mapApp(PACKAGE_COEXIST, true, false);
        mapApp(PACKAGE_OFFICIAL, true, false);
        selectPackage(app, PACKAGE_COEXIST, "");
        // Drops the broadcasts from the selection, so index 0 below is the close sent by the
        // navigation itself.
        shadowOf(app).clearBroadcastIntents();

        assertTrue(AmapNavigationHelper.navigateHome(app, "widget", cb));
        Intent link = started();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(PACKAGE_COEXIST, link.getPackage());
        // Home maps to navi2SpecialDest with dest=home; company uses the same host with dest=crop.
        assertEquals("navi2SpecialDest", link.getData().getHost());
        assertEquals("home", link.getData().getQueryParameter("dest"));
        assertEquals(ACTION_CLOSE_MAP, shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The return to the launcher and the success callback come exactly 900 ms after the link:
        // nothing at 899 ms, both at 900 ms.
        idle(899);
        assertTrue(results.isEmpty());
        idle(1);
        assertEquals("[true 已发起快速回家]", results.toString());
        Intent home = started();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("home", home.getStringExtra(AmapNavigationHelper.EXTRA_QUICK_NAV_DEST));
        assertEquals("widget", home.getStringExtra(AmapNavigationHelper.EXTRA_QUICK_NAV_SOURCE));

        assertTrue(AmapNavigationHelper.navigateCompany(app, "macro", cb));
        assertEquals("crop", started().getData().getQueryParameter("dest"));
        idle(900);
        assertEquals("company", started().getStringExtra(AmapNavigationHelper.EXTRA_QUICK_NAV_DEST));

        String keyword = "北京南站 & 东口";
        // Surrounding spaces are trimmed, and "&" survives the round trip, so the keyword is
        // encoded into the query rather than splitting it.
        assertTrue(AmapNavigationHelper.navigateKeyword(app, "  " + keyword + " ", "prompt", cb));
        Uri uri = started().getData();
        assertEquals("keywordNavi", uri.getHost());
        assertEquals(keyword, uri.getQueryParameter("keywords"));
        assertEquals("2", uri.getQueryParameter("style"));
        // Keyword navigation waits 1200 ms before returning, not the 900 ms used for home and
        // company.
        idle(1199);
        assertNull(started());
        idle(1);
        assertEquals(AmapNavigationHelper.DEST_KEYWORD, started().getStringExtra(AmapNavigationHelper.EXTRA_QUICK_NAV_DEST));
        assertEquals("[true 已发起快速回家, true 已发起快速去公司, true 已发送导航目的地：" + keyword + "]", results.toString());
        // Without a selection: the stored nav_package when it is a map app, else the first candidate.
        clearSelection(app);
        // nav_package still holds the coexisting package from selectPackage above, and it is a map
        // app, so it wins.
        assertEquals(PACKAGE_COEXIST, AmapNavigationHelper.resolveTargetPackage(app));
        app.getSharedPreferences("miku_car_launcher_settings", 0).edit().remove("nav_package").commit();
        // With nav_package gone and nothing selected, the first candidate is the official app.
        assertEquals(PACKAGE_OFFICIAL, AmapNavigationHelper.resolveTargetPackage(app));
    }

    @Test public void switchesAndKeywordChecksStopBeforeAnyLaunch() {
        mapApp(PACKAGE_OFFICIAL, true, false);
        // The switch key is "HOME" only; the company switch stays on.
        AmapNavigationHelper.setEnabled(app, "HOME", false);
        assertFalse(AmapNavigationHelper.navigateHome(app, "s", cb));
        assertFalse(AmapNavigationHelper.navigate(app, "office", "s", cb));
        // 201 copies of one character, one over the 200-character limit.
        String longText = new String(new char[201]).replace('\0', '路');
        assertFalse(AmapNavigationHelper.navigateKeyword(app, null, "s", cb));
        assertFalse(AmapNavigationHelper.navigateKeyword(app, "   ", "s", cb));
        assertFalse(AmapNavigationHelper.navigateKeyword(app, longText, "s", cb));
        // Any style other than 2 is refused.
        assertFalse(AmapNavigationHelper.navigateKeyword(app, "站", 1, "s", cb));
        // None of the refused calls started an activity; each only reported its reason.
        assertNull(started());
        assertEquals("[false 快速回家已在设置中关闭, false 不支持的高德快捷导航目标, false 目的地不能为空, false 目的地不能为空,"
                + " false 目的地文字过长, false 当前仅支持 style=2]", results.toString());
        // The company switch is its own; 200 characters after trimming are allowed.
        assertTrue(AmapNavigationHelper.navigateCompany(app, "s", cb));
        // Trimming happens before the length check, so 200 characters padded with spaces pass.
        assertTrue(AmapNavigationHelper.navigateKeyword(app, " " + longText.substring(1) + " ", "s", cb));
    }

    @Test public void noMapAppAndLaunchIntentFallback() {
        assertFalse(AmapNavigationHelper.navigateHome(app, "s", cb));
        // The toast is posted to the main looper, so it is readable only after idling.
        idle(0);
        assertEquals("未检测到高德车机版", ShadowToast.getTextOfLatestToast());

        mapApp(PACKAGE_OFFICIAL, false, true);  // no deep-link activity: its launcher entry carries the link
        assertTrue(AmapNavigationHelper.navigateKeyword(app, "机场", "s", cb));
        Intent launch = started();
        // The launcher component gets the ACTION_VIEW deep link and FLAG_ACTIVITY_CLEAR_TOP
        // instead of its MAIN action.
        assertEquals(new ComponentName(PACKAGE_OFFICIAL, PACKAGE_OFFICIAL + ".Main"), launch.getComponent());
        assertEquals(Intent.ACTION_VIEW, launch.getAction());
        assertEquals("机场", launch.getData().getQueryParameter("keywords"));
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        mapApp(PACKAGE_COEXIST, false, false);  // neither
        selectPackage(app, PACKAGE_COEXIST, "");
        assertFalse(AmapNavigationHelper.navigateCompany(app, "s", cb));
        idle(1200);
        assertEquals("当前高德版本不支持快捷导航接口", ShadowToast.getTextOfLatestToast());
        // Failures report at once, but the keyword success reports only after its 1200 ms delay,
        // so it appears last.
        assertEquals("[false 未检测到高德车机版, false 当前高德版本不支持快捷导航接口, true 已发送导航目的地：机场]", results.toString());
    }
}
