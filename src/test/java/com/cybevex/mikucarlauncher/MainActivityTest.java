package com.cybevex.mikucarlauncher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cybevex.mikucarlauncher.stubs.TextDisplayNodeStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TextDisplayNodeStandIn node;
    private ActivityController<MainActivity> controller;

    @Before
    public void pages() {
        // Page 1: a vehicle card and a macro widget; page 2: a weather card.
        DesktopCardLayout.Page first = new DesktopCardLayout.Page("p1"), second = new DesktopCardLayout.Page("p2");
        first.cards.add(new DesktopCardLayout.CardItem("veh", DesktopCardLayout.TYPE_VEHICLE, 0f, 0f, 0.5f, 0.4f));
        first.cards.add(new DesktopCardLayout.CardItem("mw", DesktopCardLayout.TYPE_MACRO_WIDGET, 0.5f, 0.5f, 0.3f, 0.3f));
        second.cards.add(new DesktopCardLayout.CardItem("w1", DesktopCardLayout.TYPE_WEATHER, 0.2f, 0.1f, 0.4f, 0.5f));
        // Saved before any activity is built, so every test opens onto these two pages.
        DesktopCardLayout.savePages(app, new ArrayList<>(Arrays.asList(first, second)));
    }

    @After
    public void stop() {
        // Runs the full pause-stop-destroy sequence, so a test's activity does not stay alive into
        // the next test.
        if (controller != null) controller.pause().stop().destroy();
        if (node != null) node.close();
    }

    private MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the layout and any posted work, so views have their final sizes and positions
        // before assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static List<View> all(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private View byText(String text) {
        for (View v : all(controller.get().getWindow().getDecorView(), new ArrayList<>()))
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        return null;
    }

    private List<String> shownCardIds() {
        List<String> ids = new ArrayList<>();
        for (View v : all(controller.get().getWindow().getDecorView(), new ArrayList<>()))
            if (v.getTag() instanceof DesktopCardLayout.CardItem) ids.add(((DesktopCardLayout.CardItem) v.getTag()).id);
        return ids;
    }

    private View card(String id) {
        for (View v : all(controller.get().getWindow().getDecorView(), new ArrayList<>()))
            if (v.getTag() instanceof DesktopCardLayout.CardItem && id.equals(((DesktopCardLayout.CardItem) v.getTag()).id)) return v;
        return null;
    }

    /**
     * Polls for up to five seconds, sleeping 20 ms between checks. Each round idles the main
     * looper, so results posted there from other threads are applied.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The next started activity whose component is cls, skipping others; waits for the macro thread. */
    private Intent nextStarted(Class<?> cls) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Consumes every recorded start up to and including the match. Intents with no
            // component, or for another class, are dropped from the queue.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) { found[0] = i; return true; }
            return false;
        });
        return found[0];
    }

    /**
     * Registers the package and a launcher entry for the given activity, so a launch intent for
     * that package resolves to it.
     */
    private void installApp(String pkg, String cls) {
        AmapFloatingAppManagerTest.install(app, pkg, null, true);
        ComponentName c = new ComponentName(pkg, cls);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    private MacroRepository.Macro macro(String type) {
        MacroRepository.Macro m = new MacroRepository.Macro();
        MacroRepository.Action a = new MacroRepository.Action();
        a.type = type;
        m.actions.add(a);
        return m;
    }

    @Test
    public void showsCurrentPageCardsAtTheirPlaceWithSidebar() {
        // Stores page index 1, the second page, as current before the activity opens, so only the
        // weather card is shown.
        DesktopCardLayout.setCurrentPage(app, 1, 1280f);
        app.getSharedPreferences("miku_car_launcher_settings", 0).edit().putFloat(SidebarLayoutSettings.PREF_WIDTH, 240f).apply();
        MainActivity activity = open();
        assertEquals(Arrays.asList("w1"), shownCardIds());
        View weather = card("w1");
        assertEquals("天气卡片", ((TextView) weather).getText().toString());
        View desktop = (View) weather.getParent();
        // Scale from logical units to pixels. The assertion after the next call requires it to be
        // positive and not 1, so the comparisons below really test the scaling.
        float s = desktop.getHeight() / DesktopCardLayout.LOGICAL_HEIGHT;
        RectF r = DesktopCardLayout.toRect(activity, (DesktopCardLayout.CardItem) weather.getTag(),
                DesktopCardLayout.viewportLogicalWidth(desktop.getWidth(), desktop.getHeight()));
        assertTrue(s > 0 && s != 1f);
        assertEquals(r.left * s, weather.getLeft(), 1f);
        assertEquals(r.top * s, weather.getTop(), 1f);
        assertEquals(r.width() * s, weather.getWidth(), 1f);
        // The sidebar: the five buttons, the stored width wide.
        for (String label : new String[]{"首页", "导航", "音乐", "全景", "车辆"}) assertNotNull(label, byText(label));
        // The button's parent is the sidebar column; its 240 logical units are 240 times s pixels.
        assertEquals(240f * s, ((View) byText("首页").getParent()).getWidth(), 1f);
        // Icon and label are centred together in each button.
        View home = byText("首页");
        assertTrue(home.getPaddingTop() > 0);
        assertEquals(home.getPaddingTop(), home.getPaddingBottom());
        // The stored width is kept in range.
        app.getSharedPreferences("miku_car_launcher_settings", 0).edit().putFloat(SidebarLayoutSettings.PREF_WIDTH, 5000f).apply();
        // A stored 5000 is clamped to MAX_WIDTH when read.
        assertEquals(SidebarLayoutSettings.MAX_WIDTH, SidebarLayoutSettings.getWidth(app), 0f);
        // Long press offers the settings screens.
        assertTrue(desktop.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the third entry of the long-press menu, which opens the OBD settings screen.
        shadowOf(menu).clickOnItem(2);
        assertEquals(ObdSettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vehicleCardTapOpensEditorWithCardId() {
        open();
        // Page index 0 shows its cards in the order they were saved.
        assertEquals(Arrays.asList("veh", "mw"), shownCardIds());
        assertTrue(card("veh").performClick());
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(VehicleCardEditorActivity.class.getName(), editor.getComponent().getClassName());
        // The editor receives the tapped card's id in the "card_id" extra.
        assertEquals("veh", editor.getStringExtra("card_id"));
    }

    @Test
    public void macroWidgetShowsMacroNameAndRunsIt() throws Exception {
        NightModeHelper.setMode(app, NightModeHelper.MODE_DAY);
        MacroRepository.Macro m = macro(MacroRepository.ACTION_THEME);
        m.name = "夜间";
        m.actions.get(0).themeMode = MacroRepository.THEME_NIGHT;
        MacroRepository.save(app, m);
        MacroWidgetConfig.Config config = new MacroWidgetConfig.Config();
        config.macroId = m.id;
        MacroWidgetConfig.save(app, "mw", config);
        open();
        // The widget card view is itself the TextView that shows the macro's name.
        assertSame(card("mw"), byText("夜间"));
        View desktop = (View) card("mw").getParent();
        // Day background colour; after the macro runs, the same view must change to the night
        // colour.
        assertEquals(0xFFEEF1F6, ((ColorDrawable) desktop.getBackground()).getColor());
        assertTrue(card("mw").performClick());
        // The shown desktop repaints in night colours without a pause and resume.
        waitFor(() -> ((ColorDrawable) desktop.getBackground()).getColor() == 0xFF10141C);
        // After the switch, the name on the widget is drawn in the light night text colour.
        assertEquals(0xFFF0F0F0, ((TextView) byText("夜间")).getCurrentTextColor());
    }

    @Test
    public void sidebarOpensNavPackageAndCustomizedComponent() {
        installApp("com.example.nav", "com.example.nav.Main");
        app.getSharedPreferences("miku_car_launcher_settings", 0).edit().putString("nav_package", "com.example.nav").apply();
        open();
        assertTrue(byText("导航").performClick());
        Intent nav = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.nav", nav.getComponent().getPackageName());

        SidebarButtonTarget.save(app, SidebarButtonTarget.TARGET_MUSIC, "com.example.player", ".Main", "Player");
        // The new target is applied after a pause and resume, when the button shows the stored
        // label "Player".
        controller.pause().resume();
        assertTrue(byText("Player").performClick());
        // The relative class ".Main" is resolved against the package name.
        assertEquals(new ComponentName("com.example.player", "com.example.player.Main"), shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void pageMacroAndNavigationReturnBringTheRightPage() throws Exception {
        open();
        MacroRepository.Macro m = macro(MacroRepository.ACTION_PAGE);
        m.actions.get(0).pageIndex = 1;
        MacroRepository.save(app, m);
        assertTrue(MacroExecutor.trigger(app, m.id, "test"));
        // The page macro starts MainActivity. Delivering that intent switches the shown page to
        // index 1.
        controller.newIntent(nextStarted(MainActivity.class));
        assertEquals(Arrays.asList("w1"), shownCardIds());

        // Back on page 1 (the home button), then quick navigation returns to the launcher.
        installApp(AmapFloatingAppManager.PACKAGE_OFFICIAL, AmapFloatingAppManager.PACKAGE_OFFICIAL + ".MapActivity");
        assertTrue(byText("首页").performClick());
        // Stores page 1 as current while the first page stays on screen. The return intent
        // delivered below is what brings it back.
        DesktopCardLayout.setCurrentPage(app, 1, 1280f);
        assertTrue(AmapNavigationHelper.navigateHome(app, "test", null));
        // Advances the main looper's clock by one second, so work that navigateHome posted with a
        // delay runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent back = nextStarted(MainActivity.class);
        assertEquals(AmapNavigationHelper.DEST_HOME, back.getStringExtra(AmapNavigationHelper.EXTRA_QUICK_NAV_DEST));
        // Starting the map and recording the return intent leave the shown page unchanged until
        // that intent is delivered.
        assertEquals(Arrays.asList("veh", "mw"), shownCardIds());
        controller.newIntent(back);
        assertEquals(Arrays.asList("w1"), shownCardIds());
    }

    @Test
    public void promptDialogTextReachesTextDisplay() throws Exception {
        node = TextDisplayNodeStandIn.start();
        app.getSharedPreferences("miku_car_launcher_settings", 0).edit()
                .putString("miku_text_node_ip", node.ip()).putBoolean("miku_text_node_enabled", true).apply();
        open();
        MacroRepository.Macro m = macro(MacroRepository.ACTION_TEXT_DISPLAY_PROMPT);
        MacroRepository.save(app, m);
        assertTrue(MacroExecutor.trigger(app, m.id, "test"));
        // The prompt macro starts MainActivity, and the delivered intent opens a dialog with a
        // text field.
        controller.newIntent(nextStarted(MainActivity.class));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText input = null;
        for (View v : all(dialog.getWindow().getDecorView(), new ArrayList<>())) if (v instanceof EditText) input = (EditText) v;
        input.setText("前方施工 请减速");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirmed text is sent to the node in the background, so the test polls until the
        // node shows it.
        waitFor(() -> "前方施工 请减速".equals(node.activeText()));
    }

    @Test
    public void iconPackDrawableByName() {
        // The app's own package serves as an icon pack. A known drawable name resolves, while an
        // unknown name or a package that is not installed gives null.
        assertNotNull(IconPackManager.loadDrawableFromPack(app, app.getPackageName(), "ic_nav"));
        assertNull(IconPackManager.loadDrawableFromPack(app, app.getPackageName(), "no_such_icon"));
        assertNull(IconPackManager.loadDrawableFromPack(app, "com.example.nopack", "ic_nav"));
    }
}
