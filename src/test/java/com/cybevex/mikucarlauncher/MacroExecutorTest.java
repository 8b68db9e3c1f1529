package com.cybevex.mikucarlauncher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.DisplayMetrics;

import com.cybevex.mikucarlauncher.stubs.TextDisplayNodeStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MacroExecutorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TextDisplayNodeStandIn node;

    @After
    public void tearDown() {
        // Only the text display test starts a node, so the others leave it null.
        if (node != null) node.close();
    }

    static MacroRepository.Action action(String type) {
        MacroRepository.Action a = new MacroRepository.Action();
        a.type = type;
        return a;
    }

    /**
     * Creates a macro, appends the actions in the given order and saves it, returning the new id;
     * with no actions the macro stays empty.
     */
    static String macro(Application app, MacroRepository.Action... actions) {
        MacroRepository.Macro m = MacroRepository.create(app);
        for (MacroRepository.Action a : actions) m.actions.add(a);
        MacroRepository.save(app, m);
        return m.id;
    }

    /**
     * Polls every 20 ms until the condition holds and fails with the label after 8 seconds.
     */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Activities started, oldest first, once the newest matches (Robolectric hands them out newest first). */
    private List<Intent> startedUntil(Predicate<Intent> newest) throws InterruptedException {
        // Peeking leaves the queue untouched while waiting; the drain then prepends each intent so
        // the earliest start ends at index 0.
        await("activity", () -> { Intent i = shadowOf(app).peekNextStartedActivity(); return i != null && newest.test(i); });
        List<Intent> out = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) out.add(0, i);
        return out;
    }

    @Test
    public void textActionsReachTheDisplayAndPromptAsksTheLauncher() throws Exception {
        node = TextDisplayNodeStandIn.start();
        app.getSharedPreferences("miku_car_launcher_settings", 0).edit().putString("miku_text_node_ip", node.ip()).putBoolean("miku_text_node_enabled", true).apply();
        MacroRepository.Action show = action(MacroRepository.ACTION_TEXT_DISPLAY_SHOW);
        show.text = "前方请减速";
        show.textColor = "#FFFF0000";
        show.blinkEnabled = true;
        show.blinkType = "double";
        show.blinkSpeedMs = 360;
        // trigger returns true once the macro is accepted; the text arrives later, hence the
        // await.
        assertTrue(MacroExecutor.trigger(app, macro(app, show), "test"));
        await("show", () -> "前方请减速".equals(node.activeText()));
        // The node's status JSON reflects the colour and blink settings sent with the text.
        JSONObject active = node.status().getJSONObject("active_message");
        assertEquals("#FFFF0000", active.getString("text_color"));
        assertEquals("double", active.getString("blink_type"));
        assertEquals(360, active.getInt("blink_speed_ms"));

        // clear, then the prompt: MainActivity is asked for the text, which is then sent in promptStyle
        MikuTextDisplayProtocolV2.TextStyle prompt = new MikuTextDisplayProtocolV2.TextStyle();
        prompt.blinkEnabled = true;
        prompt.blinkType = "fade";
        // The prompt style is stored before the macro runs, and the answer is later sent with it.
        MikuTextDisplayProtocolV2.savePromptStyle(app, prompt);
        MacroRepository.Action ask = action(MacroRepository.ACTION_TEXT_DISPLAY_PROMPT);
        String id = macro(app, action(MacroRepository.ACTION_TEXT_DISPLAY_CLEAR), ask);
        assertTrue(MacroExecutor.trigger(app, id, "test"));
        // The prompt action starts MainActivity with macro and action ids as extras; waiting for
        // that extra makes sure the prompt intent is the newest one collected.
        Intent main = startedUntil(i -> i.hasExtra(MacroExecutor.EXTRA_PROMPT_ACTION_ID)).get(0);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(id, main.getStringExtra(MacroExecutor.EXTRA_PROMPT_MACRO_ID));
        assertEquals(ask.id, main.getStringExtra(MacroExecutor.EXTRA_PROMPT_ACTION_ID));
        await("clear", () -> node.status().isNull("active_message"));
        // Completing the prompt sends the answer trimmed and in the saved prompt style, so fade
        // shows as the blink type.
        MacroExecutor.completePrompt(app, id, ask.id, "  借过一下  ");
        await("prompt text", () -> "借过一下".equals(node.activeText()));
        assertEquals("fade", node.status().getJSONObject("active_message").getString("blink_type"));
    }

    @Test
    public void quickHomeSendsTheMapAppsSpecialDestIntent() throws Exception {
        AmapFloatingAppManagerTest.install(app, AmapFloatingAppManager.PACKAGE_OFFICIAL, "高德", true);
        assertTrue(MacroExecutor.trigger(app, macro(app, action(MacroRepository.ACTION_AMAP_HOME)), "test"));
        Intent view = startedUntil(i -> Intent.ACTION_VIEW.equals(i.getAction())).get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(AmapFloatingAppManager.PACKAGE_OFFICIAL, view.getPackage());
        // Home is requested through a navi2SpecialDest view URI with dest=home, aimed at the
        // official map package.
        assertEquals("navi2SpecialDest", view.getData().getHost());
        assertEquals("home", view.getData().getQueryParameter("dest"));
    }

    @Test
    public void pageThemeAndAppActionsRunInOrder() throws Exception {
        ComponentName music = new ComponentName("com.example.music", "com.example.music.Player");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(music);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers a launcher activity so the package-only app action can resolve one.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(music, launcher);
        MacroRepository.Action page = action(MacroRepository.ACTION_PAGE);
        page.pageIndex = 1;
        MacroRepository.Action byClass = action(MacroRepository.ACTION_APP);
        byClass.pkg = "com.example.nav";
        byClass.cls = "com.example.nav.Main";
        MacroRepository.Action byPackage = action(MacroRepository.ACTION_APP);
        byPackage.pkg = music.getPackageName();
        // Starting in day mode means the theme action must switch to night.
        NightModeHelper.setMode(app, NightModeHelper.MODE_DAY);
        assertTrue(MacroExecutor.trigger(app, macro(app, page, action(MacroRepository.ACTION_THEME), byClass, byPackage), "test"));
        List<Intent> s = startedUntil(i -> music.equals(i.getComponent()));
        // Three starts in action order: the page action opens MainActivity, then the explicit
        // class, then the music package's launcher activity; the theme action starts no activity.
        assertEquals(3, s.size());
        assertEquals(MainActivity.class.getName(), s.get(0).getComponent().getClassName());
        assertEquals(new ComponentName("com.example.nav", "com.example.nav.Main"), s.get(1).getComponent());
        assertEquals(music, s.get(2).getComponent());
        // Starting an activity from an application context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((s.get(2).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        DisplayMetrics m = app.getResources().getDisplayMetrics();
        // The page action stored page 1 as current for the display's logical width.
        assertEquals(1, DesktopCardLayout.getCurrentPage(app, DesktopCardLayout.viewportLogicalWidth(m.widthPixels, m.heightPixels)));
        assertTrue(NightModeHelper.isNightMode(app));
        // toggle flips back
        assertTrue(MacroExecutor.trigger(app, macro(app, action(MacroRepository.ACTION_THEME)), "test"));
        await("toggle back", () -> !NightModeHelper.isNightMode(app));
    }

    @Test
    public void unknownDisabledAndEmptyMacrosAreRefused() throws Exception {
        // A saved macro switched off afterwards.
        MacroRepository.Macro off = MacroRepository.get(app, macro(app, action(MacroRepository.ACTION_PAGE)));
        off.enabled = false;
        MacroRepository.save(app, off);
        assertFalse(MacroExecutor.trigger(app, "no-such-macro", "test"));
        assertFalse(MacroExecutor.trigger(app, off.id, "test"));
        // A macro with no actions is refused as well.
        assertFalse(MacroExecutor.trigger(app, macro(app), "test"));
    }
}
