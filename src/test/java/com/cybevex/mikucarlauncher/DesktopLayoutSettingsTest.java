/*
 * Checks DesktopCardLayout's persisted desktop: loading and migrating card layouts kept in shared
 * preferences into pages, the rule that a page keeps only one navigation card, mapping between
 * fractional card geometry and pixel rects inside the workspace, width-dependent default layouts,
 * and clamping of the current page. Cards hold x, y, w and h as fractions of the workspace and are
 * turned into pixels for a given logical width. The last test covers neighbouring settings in the
 * same preference file: per-card app widget bindings, macro widget links cleared when a macro is
 * deleted, surface opacity, and low performance mode.
 */
package com.cybevex.mikucarlauncher;

import static com.cybevex.mikucarlauncher.DesktopCardLayout.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.RectF;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DesktopLayoutSettingsTest {
    /**
     * Logical viewport width used for every load and geometry call; the defaults and the workspace
     * rect depend on it.
     */
    private static final float W = 1280f;
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The same preference file the code under test reads, so tests can plant raw values and
     * inspect what was written.
     */
    private final SharedPreferences sp = ctx.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE);

    private static CardItem card(String id, String type, float x, float y, float w, float h) {
        return new CardItem(id, type, x, y, w, h);
    }

    private static JSONObject cardJson(String id, String type) throws Exception {
        return new JSONObject().put("id", id).put("type", type);
    }

    /**
     * Joins card ids with commas so a page's order and contents compare as one string.
     */
    private static String ids(List<CardItem> cards) {
        StringBuilder b = new StringBuilder();
        for (CardItem c : cards) b.append(b.length() > 0 ? "," : "").append(c.id);
        return b.toString();
    }

    @Test
    public void v1LayoutMigratesToTwoPagesKeepingOneNavigationCard() throws Exception {
        // n1 sits at x 0.9 with width 0.3 and height 2; loading pulls it back to x 0.7, y 0 and
        // height 1 so it ends at the right edge.
        JSONObject far = cardJson("n1", TYPE_NAVIGATION).put("x", 0.9).put("w", 0.3).put("h", 2);
        // Besides n1 the v1 array holds a second navigation card, an unknown type, a non-object
        // entry and a music card; only n1 and the music card survive, in that order.
        JSONArray v1 = new JSONArray().put(far).put(cardJson("n2", TYPE_NAVIGATION))
                .put(cardJson("x", "bogus")).put("junk").put(cardJson("m", TYPE_MUSIC));
        // An empty v2 page list makes the loader fall back to the v1 layout.
        sp.edit().putString(PREF_LAYOUT_JSON, v1.toString()).putString(PREF_PAGES_JSON, "[]").commit();
        List<Page> pages = loadPages(ctx, W);
        assertEquals(DEFAULT_PAGE_COUNT, pages.size());
        // The v1 key is still there after migration.
        assertTrue(sp.contains(PREF_LAYOUT_JSON));
        // A second load returns the same first page id, so the migrated pages were stored and not
        // rebuilt with new ids.
        List<Page> again = loadPages(ctx, W);
        assertEquals(pages.get(0).id, again.get(0).id);
        List<CardItem> p0 = again.get(0).cards;
        assertEquals(2, p0.size());
        assertEquals("n1", p0.get(0).id);
        // The music card comes out 0.25 wide.
        assertArrayEquals(new float[]{0.7f, 0f, 1f, 0.25f}, new float[]{p0.get(0).x, p0.get(0).y, p0.get(0).h, p0.get(1).w}, 1e-5f);
        assertTrue(again.get(1).cards.isEmpty());

        // Unreadable v2 with no v1 rebuilds the defaults for the width.
        sp.edit().remove(PREF_LAYOUT_JSON).putString(PREF_PAGES_JSON, "{oops").commit();
        // load returns the first page's cards; six defaults with a full-width first card match the
        // band that 1280 falls in.
        List<CardItem> defaults = load(ctx, W);
        assertEquals(6, defaults.size());
        assertEquals(1f, defaults.get(0).w, 1e-5f);
    }

    @Test
    public void eachPageKeepsOneNavigationCardOnLoadAndOnSave() throws Exception {
        JSONArray v2 = new JSONArray()
                .put(new JSONObject().put("pageId", "p1").put("cards", new JSONArray().put(cardJson("a", TYPE_NAVIGATION)).put(cardJson("b", TYPE_NAVIGATION)).put(cardJson("w", TYPE_WEATHER))))
                .put(new JSONObject().put("pageId", "p2").put("cards", new JSONArray().put(cardJson("c", TYPE_NAVIGATION))));
        sp.edit().putString(PREF_PAGES_JSON, v2.toString()).commit();
        // Load drops the duplicate navigation card b, keeps a and w in order, and writes the
        // cleaned layout back, so b no longer appears in the stored JSON.
        List<Page> pages = loadPages(ctx, W);
        assertEquals("p1", pages.get(0).id);
        assertEquals("a,w", ids(pages.get(0).cards));
        assertEquals("c", ids(pages.get(1).cards));
        assertFalse(sp.getString(PREF_PAGES_JSON, "").contains("\"b\""));

        List<CardItem> cards = new ArrayList<>(Arrays.asList(card("n1", TYPE_NAVIGATION, 0, 0, 0.5f, 0.5f),
                card("u", "bogus", 0, 0, 0.5f, 0.5f), card("n2", TYPE_NAVIGATION, 0, 0, 0.5f, 0.5f), card("q", TYPE_QUICK_APPS, 0, 0, 0.5f, 0.5f)));
        // save writes only the first page, dropping the unknown card and the second navigation
        // card; page 2 keeps its card c.
        save(ctx, cards);
        List<CardItem> p0 = loadPage(ctx, 0, W);
        assertEquals("n1,q", ids(p0));
        assertEquals("c", ids(loadPage(ctx, 1, W)));
    }

    @Test
    public void geometryMapsBothWaysInsideTheWorkspace() {
        // 1920x1080 maps to a logical width of 1280, and a zero width yields 2560.
        assertEquals(1280f, viewportLogicalWidth(1920, 1080), 1e-3f);
        assertEquals(2560f, viewportLogicalWidth(0, 1080), 1e-3f);
        CardItem c = card("c", TYPE_MUSIC, 0.5f, 0.2f, 0.25f, 0.5f);
        c.opacityMode = OPACITY_CUSTOM;
        c.opacityPercent = 40;
        RectF r = toRect(ctx, c, W);
        // Here the workspace spans 1050 px from x 210 and 649 px from y 35.5, so x 0.5 gives 210 +
        // 525 = 735 and the right edge 210 + 0.75 × 1050 = 997.5.
        float[] want = {735f, 35.5f + 0.2f * 649f, 997.5f, 35.5f + 0.7f * 649f};
        // The overload without a context must give the same rect.
        RectF fixed = toRect(c, W);
        assertArrayEquals(want, new float[]{r.left, r.top, r.right, r.bottom}, 1e-3f);
        assertArrayEquals(want, new float[]{fixed.left, fixed.top, fixed.right, fixed.bottom}, 1e-3f);
        // fromRect inverts toRect and carries the card's opacity mode and percent over.
        CardItem back = fromRect(ctx, c, r, W);
        assertArrayEquals(new float[]{0.5f, 0.2f, 0.25f, 0.5f, 40, OPACITY_CUSTOM}, new float[]{back.x, back.y, back.w, back.h, back.opacityPercent, back.opacityMode}, 1e-4f);

        // A rect dragged past the right edge and too small is pulled back to a 10 % card inside.
        CardItem out = fromRect("o", TYPE_WEATHER, new RectF(1250f, 0f, 1260f, 20f), W);
        // The 10 px wide rect is widened to 0.1 of the workspace and x is clamped to 1 − 0.1 = 0.9
        // so the card ends at the right edge.
        assertArrayEquals(new float[]{0.9f, 0f, 0.1f}, new float[]{out.x, out.y, out.w}, 1e-5f);
        // A narrow viewport still gets a 280-wide workspace.
        assertEquals(280f, workspaceRect(ctx, 300f).width(), 1e-3f);
    }

    @Test
    public void defaultsFollowTheWidthBandsAndStayInside() {
        // Widths are paired across band edges (2050/2049, 1450/1449, 900/899), so each pair shows
        // where the navigation card's size changes: 0.399 wide from 2050 up, 0.555 from 1450, full
        // width below.
        float[] widths = {2560f, 2050f, 2049f, 1450f, 1449f, 900f, 899f, 400f};
        float[] navW = {0.399f, 0.399f, 0.555f, 0.555f, 1f, 1f, 1f, 1f};
        // The navigation card's height also steps down: 0.76, 0.65, 0.335, then one sixth of 0.91
        // below 900.
        float[] navH = {0.76f, 0.76f, 0.65f, 0.65f, 0.335f, 0.335f, 0.91f / 6f, 0.91f / 6f};
        for (int i = 0; i < widths.length; i++) {
            List<CardItem> d = createResponsiveDefaults(widths[i]);
            assertEquals(6, d.size());
            int nav = 0;
            for (CardItem c : d) nav += TYPE_NAVIGATION.equals(c.type) ? 1 : 0;
            assertEquals(1, nav);
            assertEquals(navW[i], d.get(0).w, 1e-5f);
            assertEquals(navH[i], d.get(0).h, 1e-5f);
            // Every card stays inside the unit square, with a small float tolerance.
            for (CardItem c : d) assertTrue(c.x >= 0 && c.y >= 0 && c.x + c.w <= 1.0001f && c.y + c.h <= 1.0001f);
        }
        CardItem last = createResponsiveDefaults(400f).get(5);
        // In the narrowest band the last card ends exactly at the bottom edge.
        assertEquals(1f, last.y + last.h, 1e-4f);
        CardItem widget = createNew(TYPE_MACRO_WIDGET, 10);
        // A new macro widget created with argument 10 gets this fixed position and width.
        assertArrayEquals(new float[]{0.075f, 0.145f, 0.38f}, new float[]{widget.x, widget.y, widget.w}, 1e-5f);
        assertEquals(0.26f, createNew(TYPE_MUSIC, 0).h, 1e-5f);
    }

    @Test
    public void currentPageStaysWithinThePages() {
        List<Page> three = new ArrayList<>();
        for (int i = 0; i < 3; i++) three.add(new Page("p" + i));
        three.get(2).cards.add(card("m", TYPE_MUSIC, 0, 0, 0.3f, 0.3f));
        savePages(ctx, three);
        // A request past the end clamps to the last page, 2 of 0..2, and loadPage clamps its index
        // the same way, so index 99 reads page 2.
        setCurrentPage(ctx, 5, W);
        assertEquals(2, getCurrentPage(ctx, W));
        assertEquals("m", loadPage(ctx, 99, W).get(0).id);
        // A negative page clamps to 0.
        setCurrentPage(ctx, -4, W);
        assertEquals(0, getCurrentPage(ctx, W));
        setCurrentPage(ctx, 2, W);
        // Saving fewer pages than the stored current index pulls the stored current page back to
        // the last valid one, 0.
        savePages(ctx, new ArrayList<>(three.subList(0, 1)));
        assertEquals(0, sp.getInt(PREF_CURRENT_PAGE, -1));
        // Saving at index 3 when only one page exists extends the list to four pages.
        savePage(ctx, 3, Arrays.asList(card("w", TYPE_WEATHER, 0, 0, 0.3f, 0.3f)), W);
        assertEquals(4, getPageCount(ctx, W));
        assertEquals("w", loadPage(ctx, 3, W).get(0).id);
        // An empty page list still counts as one page, while clearing returns to the default page
        // count.
        savePages(ctx, new ArrayList<Page>());
        assertEquals(1, getPageCount(ctx, W));
        clearSaved(ctx);
        assertEquals(DEFAULT_PAGE_COUNT, getPageCount(ctx, W));
    }

    @Test
    public void cardWidgetOpacityAndPerformanceSettings() {
        // App widget binding per card.
        assertEquals(-1, DesktopWidgetConfig.load(ctx, "w1").appWidgetId);
        // A binding needs both a provider package and a class; a null label comes back as an empty
        // string.
        DesktopWidgetConfig.Config wc = new DesktopWidgetConfig.Config();
        wc.appWidgetId = 7; wc.providerPackage = "com.w"; wc.providerClass = "com.w.P"; wc.label = null; wc.withCardBackground = false;
        DesktopWidgetConfig.save(ctx, "w1", wc);
        DesktopWidgetConfig.Config got = DesktopWidgetConfig.load(ctx, "w1");
        assertTrue(got.isBound());
        assertEquals("", got.label);
        assertFalse(got.withCardBackground);
        wc.providerClass = "";
        assertFalse(wc.isBound());
        // remove returns the app widget id that was bound, 7, and leaves the card unbound.
        assertEquals(7, DesktopWidgetConfig.remove(ctx, "w1"));
        assertFalse(DesktopWidgetConfig.load(ctx, "w1").isBound());
        // Unreadable JSON under a card's key loads as an unbound config with id -1.
        sp.edit().putString("desktop_widget_card_config_v1_w3", "{bad").commit();
        assertEquals(-1, DesktopWidgetConfig.load(ctx, "w3").appWidgetId);

        // Deleting a macro skips keys of other settings and unreadable card entries.
        MacroRepository.Macro m = MacroRepository.create(ctx);
        MacroWidgetConfig.Config mc = new MacroWidgetConfig.Config();
        mc.macroId = m.id;
        MacroWidgetConfig.save(ctx, "c1", mc);
        // Plants an unrelated key whose JSON names the macro and a broken macro widget entry;
        // deleting the macro must leave both untouched.
        sp.edit().putString("unrelated", "{\"macroId\":\"" + m.id + "\"}").putString("macro_widget_config_v1_c4", "{bad").commit();
        MacroRepository.delete(ctx, m.id);
        // The card c1 linked to the deleted macro is reset to an empty macroId.
        assertEquals("", MacroWidgetConfig.load(ctx, "c1").macroId);
        assertTrue(sp.contains("unrelated") && sp.contains("macro_widget_config_v1_c4"));

        // Surface opacity: clamped both ways, scales a colour's own alpha, a custom card overrides it.
        LauncherSurfaceOpacitySettings.setPercent(ctx, 150);
        // 150 clamps to 100, and a stored -9 reads back as 0.
        assertEquals(100, LauncherSurfaceOpacitySettings.getPercent(ctx));
        sp.edit().putInt(LauncherSurfaceOpacitySettings.PREF_OPACITY_PERCENT, -9).commit();
        assertEquals(0, LauncherSurfaceOpacitySettings.getPercent(ctx));
        LauncherSurfaceOpacitySettings.setPercent(ctx, 50);
        // 50 % maps to alpha 128, half of 255 rounded.
        assertEquals(128, LauncherSurfaceOpacitySettings.getAlpha(ctx));
        // applyToColor scales the colour's own alpha, 200 × 50 % = 100, and keeps the RGB
        // channels.
        assertEquals(Color.argb(100, 1, 2, 3), LauncherSurfaceOpacitySettings.applyToColor(ctx, Color.argb(200, 1, 2, 3)));
        CardItem follow = card("f", TYPE_MUSIC, 0, 0, 0.3f, 0.3f);
        CardItem custom = new CardItem("c", TYPE_MUSIC, 0, 0, 0.3f, 0.3f, OPACITY_CUSTOM, 30);
        // A follow-global card reports the global 50 %; the custom 30 % card resolves to 255 × 0.3
        // = 76.5, rounded to 77.
        assertEquals(50, resolveOpacityPercent(ctx, follow));
        assertEquals(77, resolveSurfaceAlpha(ctx, custom));
        // Mode 9 is unknown and 140 is out of range, so saving stores follow-global and 100.
        savePage(ctx, 0, Arrays.asList(new CardItem("s", TYPE_MUSIC, 0, 0, 0.3f, 0.3f, 9, 140)), W);
        CardItem stored = loadPage(ctx, 0, W).get(0);
        assertEquals(OPACITY_FOLLOW_GLOBAL, stored.opacityMode);
        assertEquals(100, stored.opacityPercent);
        LauncherSurfaceOpacitySettings.reset(ctx);
        assertEquals(LauncherSurfaceOpacitySettings.DEFAULT_PERCENT, LauncherSurfaceOpacitySettings.getPercent(ctx));

        // Low performance mode and its change stamp.
        assertFalse(PerformanceModeSettings.isLowPerformanceMode(ctx));
        PerformanceModeSettings.setLowPerformanceMode(ctx, true);
        assertTrue(PerformanceModeSettings.isLowPerformanceMode(ctx));
        // Switching the mode also stores a nonzero change time.
        assertTrue(sp.getLong(PerformanceModeSettings.PREF_RENDER_MODE_CHANGED_AT, 0L) > 0L);
    }
}
