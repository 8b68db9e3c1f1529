/*
 * Tests the macro store kept as a JSON array in the launcher's settings file. Loading normalises
 * types, ranges, colours and names, drops entries it cannot use, and writes back exactly what was
 * loaded. The quick-navigation migration adds its two default macros once, guarded by a flag.
 * Saving replaces an existing macro by id or appends a new one. The public JSON view gives the
 * remote API a summary and includes actions only when asked. Some tests write raw JSON into the
 * preference key directly, to feed the loader input the UI would never produce.
 */
package com.cybevex.mikucarlauncher;

import static com.cybevex.mikucarlauncher.MacroRepository.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MacroRepositoryTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = ctx.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE);

    /**
     * Builds an action with only its type set, leaving every other field at the class default.
     */
    private static Action action(String type) {
        Action a = new Action();
        a.type = type;
        return a;
    }

    @Test
    public void loadNormalizesTypesRangesAndColoursAndSavesTheSameValues() throws Exception {
        // Each field of this action is out of range or unknown, so each assertion below shows one
        // normalisation rule.
        JSONObject bad = new JSONObject().put("type", "teleport").put("pageIndex", -3).put("themeMode", "dusk")
                .put("blinkSpeedMs", 50).put("displayDurationMs", MikuTextDisplayProtocolV2.MAX_DURATION_MS + 5).put("textColor", "ff112233").put("blinkType", "FADE");
        JSONObject good = new JSONObject().put("id", "a2").put("type", ACTION_TEXT_DISPLAY_SHOW).put("blinkSpeedMs", 20000)
                .put("textColor", "#aabbcc").put("themeMode", "night").put("blinkType", "double");
        JSONObject odd = new JSONObject().put("type", ACTION_THEME).put("textColor", "#12345").put("themeMode", "day");
        // The blank name and the non-object entry "x" in the action list check the fallbacks for
        // names and the skipping of unusable actions.
        JSONObject macro = new JSONObject().put("id", "m1").put("name", " ").put("actions", new JSONArray().put(bad).put("x").put(good).put(odd));
        // The number 7 before the macro is a non-object entry at the top level. It is dropped, so
        // one macro is loaded.
        sp.edit().putString(PREF_JSON, new JSONArray().put(7).put(macro).toString()).commit();

        List<Macro> all = loadAll(ctx);
        assertEquals(1, all.size());
        Macro m = all.get(0);
        // "x" is dropped, so four entries become three actions.
        assertEquals(3, m.actions.size());
        Action a = m.actions.get(0), b = m.actions.get(1), c = m.actions.get(2);
        // Unknown type "teleport" becomes the app action, unknown theme "dusk" becomes toggle and
        // blink "FADE" becomes "hard". "ff112233" gains "#", "#aabbcc" gains full alpha, and the
        // five-digit "#12345" falls back to opaque white.
        assertArrayEquals(new String[]{"未命名宏", "宏", ACTION_APP, THEME_TOGGLE, "hard", "#FF112233", "#FFAABBCC", "double", THEME_NIGHT, "#FFFFFFFF", THEME_DAY},
                new String[]{m.name, m.iconText, a.type, a.themeMode, a.blinkType, a.textColor, b.textColor, b.blinkType, b.themeMode, c.textColor, c.themeMode});
        // The page index -3 is raised to 0. The blink speed is clamped to 100..10000, so 50
        // becomes 100 and 20000 becomes 10000. The duration MAX+5 is capped at the protocol
        // maximum.
        assertArrayEquals(new long[]{0, 100, MikuTextDisplayProtocolV2.MAX_DURATION_MS, 10000}, new long[]{a.pageIndex, a.blinkSpeedMs, a.displayDurationMs, b.blinkSpeedMs});
        // The first action had no id, so loading gave it one.
        assertFalse(a.id.isEmpty());

        // Saving writes back what was loaded, so the random ids become stable.
        saveAll(ctx, all);
        String stored = sp.getString(PREF_JSON, "");
        saveAll(ctx, loadAll(ctx));
        assertEquals(stored, sp.getString(PREF_JSON, ""));

        // A macro with a null action is dropped from the write; the rest are kept. Text that is no array loads as empty.
        Macro broken = new Macro();
        broken.actions.add(null);
        all.add(broken);
        saveAll(ctx, all);
        // Only the macro holding a null action is left out of the write, so the one loaded macro
        // is all that remains.
        assertEquals(1, loadAll(ctx).size());
        sp.edit().putString(PREF_JSON, "{not json").commit();
        assertTrue(loadAll(ctx).isEmpty());
    }

    @Test
    public void quickNavigationMigrationAddsOnlyMissingMacrosAndRunsOnce() {
        // The application start already ran it once: home and company exist.
        List<Macro> first = loadAll(ctx);
        // Two defaults are present before the test calls anything: home first, then company.
        assertEquals(2, first.size());
        assertEquals(ACTION_AMAP_HOME, first.get(0).actions.get(0).type);
        assertEquals(ACTION_AMAP_COMPANY, first.get(1).actions.get(0).type);
        // A second run changes nothing while the defaults exist.
        ensureQuickNavigationMacros(ctx);
        assertEquals(2, loadAll(ctx).size());

        // Deleted defaults are not recreated.
        for (Macro m : first) delete(ctx, m.id);
        ensureQuickNavigationMacros(ctx);
        assertTrue(loadAll(ctx).isEmpty());

        // Before the flag is set, a user macro holding the home action stops only that default.
        sp.edit().remove("amap_quick_navigation_macros_migrated_v1").commit();
        Macro mine = new Macro();
        mine.actions.add(action(ACTION_PAGE));
        mine.actions.add(action(ACTION_AMAP_HOME));
        save(ctx, mine);
        ensureQuickNavigationMacros(ctx);
        List<Macro> after = loadAll(ctx);
        // The user's macro plus the company default make two; the home default is not added.
        assertEquals(2, after.size());
        assertEquals("快速去公司", after.get(1).name);
    }

    @Test
    public void saveReplacesInPlaceOrAppendsKeepsACopyAndPublishes() throws Exception {
        // Clears the store, so only the macros saved below are counted.
        saveAll(ctx, null);
        Macro a = new Macro(), b = new Macro();
        a.updatedAt = 0L;
        save(ctx, a);
        // Saving stamps updatedAt when it is 0.
        assertTrue(a.updatedAt > 0L);
        save(ctx, b);
        a.name = "改名";
        a.actions.add(action(ACTION_TEXT_DISPLAY_CLEAR));
        // Saving a macro whose id is already stored replaces it at its old index, so a stays first
        // and b second, and the count stays 2.
        save(ctx, a);
        a.actions.get(0).type = ACTION_PAGE; // not saved: the store holds a copy
        List<Macro> all = loadAll(ctx);
        assertArrayEquals(new String[]{a.id, "改名", ACTION_TEXT_DISPLAY_CLEAR, b.id}, new String[]{all.get(0).id, all.get(0).name, all.get(0).actions.get(0).type, all.get(1).id});
        assertEquals(2, all.size());
        assertNull(get(ctx, "missing"));
        // The remote's view: counts and summaries, actions only when asked for.
        JSONObject pub = publicJson(all.get(0), false);
        assertEquals(1, pub.getInt("actionCount"));
        // The public view carries the action count and the same updatedAt as the stored macro.
        assertEquals(a.updatedAt, pub.getLong("updatedAt"));
        assertFalse(pub.has("actions"));
        assertEquals("清空后窗文字屏", publicJson(all.get(0), true).getJSONArray("actions").getJSONObject(0).getString("label"));
    }
}
