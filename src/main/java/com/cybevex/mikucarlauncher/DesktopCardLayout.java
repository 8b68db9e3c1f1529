/*
 * Keeps the launcher desktop's card layout: each card is a rectangle stored as fractions of a
 * workspace area, and cards are grouped into pages saved as JSON in the shared settings
 * preferences. Callers read with loadPages or loadPage, edit the returned copies, and write back
 * with savePage, save or savePages, each of which reloads the whole page list and rewrites it.
 * Conversion between fractions and logical pixels goes through workspaceRect, whose left edge
 * follows either the fixed sidebar width or the sidebar setting, so toRect and fromRect must use
 * the same variant for a round trip to match. Cards pass through sanitize when parsed, created and
 * saved, which keeps size and position inside the workspace and opacity in range.
 */
package com.cybevex.mikucarlauncher;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DesktopCardLayout {

    public static final String TYPE_NAVIGATION = "navigation";
    public static final String TYPE_MUSIC = "music";
    public static final String TYPE_BLUETOOTH = "bluetooth";
    public static final String TYPE_QUICK_APPS = "quick_apps";
    public static final String TYPE_VEHICLE = "vehicle";
    public static final String TYPE_WEATHER = "weather";
    public static final String TYPE_APP_WIDGET_CARD = "app_widget_card";
    public static final String TYPE_APP_WIDGET_PLAIN = "app_widget_plain";
    public static final String TYPE_MACRO_WIDGET = "macro_widget";

    /**
     * Logical coordinates fix the screen height at 720 units, and the width scales with the aspect
     * ratio in viewportLogicalWidth.
     */
    public static final float LOGICAL_HEIGHT = 720f;
    public static final float CARD_GAP = 18f;
    public static final float SIDEBAR_WIDTH = 176f;
    public static final float WORKSPACE_MARGIN_X = 34f;
    /**
     * The workspace spans 35.5 to 684.5 vertically, a height of 649 logical units, which the card
     * y and h fractions are multiplied by.
     */
    public static final float WORKSPACE_TOP = 35.5f;
    public static final float WORKSPACE_BOTTOM = 684.5f;

    /**
     * OPACITY_FOLLOW_GLOBAL uses the launcher-wide opacity setting and OPACITY_CUSTOM uses the
     * card's own opacityPercent; sanitize maps any other value to OPACITY_FOLLOW_GLOBAL.
     */
    public static final int OPACITY_FOLLOW_GLOBAL = 0;
    public static final int OPACITY_CUSTOM = 1;

    /**
     * The v1 key holds a single flat card array, read only when the v2 pages value is absent or
     * yields no page, and then migrated into the first page.
     */
    public static final String PREF_LAYOUT_JSON = "desktop_cards_json_v1";
    public static final String PREF_LAYOUT_UPDATED_AT = "desktop_cards_updated_at";
    public static final String PREF_PAGES_JSON = "desktop_pages_json_v2";
    public static final String PREF_CURRENT_PAGE = "desktop_current_page_v2";
    public static final String PREF_PAGES_UPDATED_AT = "desktop_pages_updated_at_v2";
    /**
     * Number of pages built when the v2 pages data is missing; the first gets the migrated or
     * default cards and the rest start empty.
     */
    public static final int DEFAULT_PAGE_COUNT = 2;

    private DesktopCardLayout() {
    }

    /**
     * Position and size as fractions of the workspace, where x+w and y+h stay within 1 after
     * sanitize; the fields are public and mutable, so the load and save methods store and return
     * copies.
     */
    public static final class CardItem {
        public String id;
        public String type;
        public float x;
        public float y;
        public float w;
        public float h;
        public int opacityMode;
        public int opacityPercent;

        public CardItem(String id, String type, float x, float y, float w, float h) {
            this(id, type, x, y, w, h, OPACITY_FOLLOW_GLOBAL, 100);
        }

        public CardItem(String id, String type, float x, float y, float w, float h, int opacityMode, int opacityPercent) {
            this.id = id;
            this.type = type;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.opacityMode = opacityMode;
            this.opacityPercent = opacityPercent;
        }

        public CardItem copy() {
            return new CardItem(id, type, x, y, w, h, opacityMode, opacityPercent);
        }
    }

    public static final class Page {
        public String id;
        public final List<CardItem> cards = new ArrayList<>();

        public Page(String id) {
            // A null or blank id is replaced by a random UUID, so every page has an id.
            this.id = id == null || id.trim().isEmpty() ? UUID.randomUUID().toString() : id;
        }

        /**
         * Deep copy: each card is copied, so edits to the copy's cards leave the original
         * untouched.
         */
        public Page copy() {
            Page p = new Page(id);
            for (CardItem card : cards) {
                p.cards.add(card.copy());
            }
            return p;
        }
    }

    /**
     * Width in logical units at a height of 720; for example 1920x1080 gives 720*1920/1080 = 1280,
     * and a zero or negative dimension gives 2560.
     */
    public static float viewportLogicalWidth(int viewW, int viewH) {
        if (viewW <= 0 || viewH <= 0) return 2560f;
        return LOGICAL_HEIGHT * viewW / viewH;
    }

    /**
     * Uses the fixed SIDEBAR_WIDTH: 176 + 34 = 210 logical units.
     */
    public static float workspaceLeft() {
        return SIDEBAR_WIDTH + WORKSPACE_MARGIN_X;
    }

    /**
     * Same sum, but with the sidebar width read from SidebarLayoutSettings.
     */
    public static float workspaceLeft(Context context) {
        return SidebarLayoutSettings.getWidth(context) + WORKSPACE_MARGIN_X;
    }

    /**
     * Leaves 20 units at the right edge but keeps the workspace at least 280 wide; viewport 1280
     * gives max(490, 1260) = 1260, while viewport 400 gives 490, wider than the viewport.
     */
    public static float workspaceRight(float viewportWidth) {
        return Math.max(workspaceLeft() + 280f, viewportWidth - 20f);
    }

    public static float workspaceRight(Context context, float viewportWidth) {
        return Math.max(workspaceLeft(context) + 280f, viewportWidth - 20f);
    }

    public static RectF workspaceRect(float viewportWidth) {
        return new RectF(workspaceLeft(), WORKSPACE_TOP, workspaceRight(viewportWidth), WORKSPACE_BOTTOM);
    }

    public static RectF workspaceRect(Context context, float viewportWidth) {
        return new RectF(workspaceLeft(context), WORKSPACE_TOP, workspaceRight(context, viewportWidth), WORKSPACE_BOTTOM);
    }

    /**
     * Fractions to logical pixels, with each edge clamped to [0,1] so a card reaching past the
     * workspace is clipped to it; with workspace width 1260-210 = 1050, x 0.5 and w 0.25 give left
     * 210+525 = 735 and right 210+0.75*1050 = 997.5.
     */
    public static RectF toRect(CardItem card, float viewportWidth) {
        RectF ws = workspaceRect(viewportWidth);
        return new RectF(
                ws.left + clamp01(card.x) * ws.width(),
                ws.top + clamp01(card.y) * ws.height(),
                ws.left + clamp01(card.x + card.w) * ws.width(),
                ws.top + clamp01(card.y + card.h) * ws.height()
        );
    }

    public static RectF toRect(Context context, CardItem card, float viewportWidth) {
        RectF ws = workspaceRect(context, viewportWidth);
        return new RectF(
                ws.left + clamp01(card.x) * ws.width(),
                ws.top + clamp01(card.y) * ws.height(),
                ws.left + clamp01(card.x + card.w) * ws.width(),
                ws.top + clamp01(card.y + card.h) * ws.height()
        );
    }

    /**
     * Inverse of toRect; dividing by at least 1 avoids division by zero for a degenerate
     * workspace, and sanitize then pulls the result back into range.
     */
    public static CardItem fromRect(String id, String type, RectF rect, float viewportWidth) {
        RectF ws = workspaceRect(viewportWidth);
        float x = (rect.left - ws.left) / Math.max(1f, ws.width());
        float y = (rect.top - ws.top) / Math.max(1f, ws.height());
        float w = rect.width() / Math.max(1f, ws.width());
        float h = rect.height() / Math.max(1f, ws.height());
        return sanitize(new CardItem(id, type, x, y, w, h));
    }

    public static CardItem fromRect(Context context, String id, String type, RectF rect, float viewportWidth) {
        RectF ws = workspaceRect(context, viewportWidth);
        float x = (rect.left - ws.left) / Math.max(1f, ws.width());
        float y = (rect.top - ws.top) / Math.max(1f, ws.height());
        float w = rect.width() / Math.max(1f, ws.width());
        float h = rect.height() / Math.max(1f, ws.height());
        return sanitize(new CardItem(id, type, x, y, w, h));
    }

    /**
     * Keeps the source's id, type and opacity settings, so only position and size come from rect.
     */
    public static CardItem fromRect(Context context, CardItem source, RectF rect, float viewportWidth) {
        CardItem out = fromRect(context, source.id, source.type, rect, viewportWidth);
        out.opacityMode = source.opacityMode;
        out.opacityPercent = source.opacityPercent;
        return sanitize(out);
    }

    /**
     * Only the first page.
     */
    public static List<CardItem> load(Context context, float viewportWidth) {
        return loadPage(context, 0, viewportWidth);
    }

    public static List<CardItem> loadPage(Context context, int pageIndex, float viewportWidth) {
        List<Page> pages = loadPages(context, viewportWidth);
        if (pages.isEmpty()) {
            return new ArrayList<>();
        }
        // An out-of-range index is clamped to the first or last page, and the cards returned are
        // copies.
        int page = clamp(pageIndex, 0, pages.size() - 1);
        List<CardItem> out = new ArrayList<>();
        for (CardItem card : pages.get(page).cards) {
            out.add(card.copy());
        }
        return out;
    }

    /**
     * Reads v2 pages; if none parse, migrates the v1 layout or the defaults into
     * DEFAULT_PAGE_COUNT new pages and saves them, so even this read can write preferences.
     */
    public static List<Page> loadPages(Context context, float viewportWidth) {
        SharedPreferences sp = context.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE);
        String pagesJson = sp.getString(PREF_PAGES_JSON, "");
        if (pagesJson != null && !pagesJson.trim().isEmpty()) {
            try {
                JSONArray pageArr = new JSONArray(pagesJson);
                List<Page> pages = new ArrayList<>();
                boolean migrated = false;
                for (int p = 0; p < pageArr.length(); p++) {
                    JSONObject pageObj = pageArr.optJSONObject(p);
                    if (pageObj != null) {
                        // A missing pageId gives an empty string, which Page replaces with a new
                        // UUID.
                        Page page = new Page(pageObj.optString("pageId", ""));
                        JSONArray arr = pageObj.optJSONArray("cards");
                        boolean hasNav = false;
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                // Entries that are not objects or have an unknown type give null
                                // and are dropped.
                                CardItem parsed = cardFromJson(arr.optJSONObject(i));
                                if (parsed != null) {
                                    // Only the first navigation card on a page is kept; dropping a
                                    // duplicate marks the data to be rewritten.
                                    if (TYPE_NAVIGATION.equals(parsed.type)) {
                                        if (hasNav) {
                                            migrated = true;
                                            continue;
                                        }
                                        hasNav = true;
                                    }
                                    page.cards.add(parsed);
                                }
                            }
                        }
                        pages.add(page);
                    }
                }
                // An array with no usable page objects falls through to the migration path below,
                // as does any parse exception.
                if (!pages.isEmpty()) {
                    if (migrated) {
                        savePages(context, pages);
                    }
                    return pages;
                }
            } catch (Throwable ignored) {
            }
        }

        List<Page> migratedPages = new ArrayList<>();
        Page first = new Page(UUID.randomUUID().toString());
        // The v1 layout if it parses, otherwise responsive defaults for this viewport width.
        first.cards.addAll(loadLegacySinglePage(sp, viewportWidth));
        migratedPages.add(first);
        for (int i = 1; i < DEFAULT_PAGE_COUNT; i++) {
            migratedPages.add(new Page(UUID.randomUUID().toString()));
        }
        savePages(context, migratedPages);
        return migratedPages;
    }

    private static List<CardItem> loadLegacySinglePage(SharedPreferences sp, float viewportWidth) {
        String json = sp.getString(PREF_LAYOUT_JSON, "");
        if (json != null && !json.trim().isEmpty()) {
            try {
                JSONArray arr = new JSONArray(json);
                List<CardItem> list = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    CardItem parsed = cardFromJson(arr.optJSONObject(i));
                    if (parsed != null) list.add(parsed);
                }
                return list;
            } catch (Throwable ignored) {
            }
        }
        // An empty or unparsable v1 value gives the defaults, while a parsable empty array gives
        // an empty list.
        return createResponsiveDefaults(viewportWidth);
    }

    /**
     * Missing coordinates default to 0 and sizes to 0.25, and a missing id gets a random UUID.
     */
    private static CardItem cardFromJson(JSONObject o) {
        if (o == null) return null;
        String type = o.optString("type", "");
        if (!isKnownType(type)) return null;
        return sanitize(new CardItem(
                o.optString("id", UUID.randomUUID().toString()),
                type,
                (float) o.optDouble("x", 0),
                (float) o.optDouble("y", 0),
                (float) o.optDouble("w", 0.25),
                (float) o.optDouble("h", 0.25),
                o.optInt("opacityMode", OPACITY_FOLLOW_GLOBAL),
                o.optInt("opacityPercent", 100)
        ));
    }

    /**
     * Replaces page 0's cards and keeps the other pages; the width from display metrics only
     * matters when loadPages has to build default pages.
     */
    public static void save(Context context, List<CardItem> cards) {
        float viewportWidth = viewportLogicalWidth(
                context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels
        );
        List<Page> pages = loadPages(context, viewportWidth);
        if (pages.isEmpty()) {
            pages.add(new Page(UUID.randomUUID().toString()));
        }
        pages.get(0).cards.clear();
        for (CardItem card : cards) pages.get(0).cards.add(card.copy());
        savePages(context, pages);
    }

    public static void savePage(Context context, int pageIndex, List<CardItem> cards, float viewportWidth) {
        List<Page> pages = loadPages(context, viewportWidth);
        // Pads with empty pages until pageIndex exists; a negative index writes to page 0.
        while (pages.size() <= pageIndex) {
            pages.add(new Page(UUID.randomUUID().toString()));
        }
        Page page = pages.get(Math.max(0, pageIndex));
        page.cards.clear();
        for (CardItem card : cards) page.cards.add(card.copy());
        savePages(context, pages);
    }

    /**
     * Serializes the pages with the same filtering as loadPages: null or unknown-type cards are
     * skipped, duplicate navigation cards dropped, and each card sanitized on a copy. A null or
     * empty list is written as one empty page.
     */
    public static void savePages(Context context, List<Page> pages) {
        JSONArray pageArr = new JSONArray();
        try {
            List<Page> safePages = pages == null ? new ArrayList<Page>() : pages;
            if (safePages.isEmpty()) {
                safePages.add(new Page(UUID.randomUUID().toString()));
            }
            for (Page rawPage : safePages) {
                Page page = rawPage == null ? new Page(UUID.randomUUID().toString()) : rawPage;
                JSONObject pageObj = new JSONObject();
                pageObj.put("pageId", page.id == null ? UUID.randomUUID().toString() : page.id);
                JSONArray arr = new JSONArray();
                boolean pageHasNav = false;
                for (CardItem raw : page.cards) {
                    if (raw == null || !isKnownType(raw.type)) {
                        continue;
                    }
                    if (TYPE_NAVIGATION.equals(raw.type)) {
                        if (pageHasNav) {
                            continue;
                        }
                        pageHasNav = true;
                    }
                    CardItem c = sanitize(raw.copy());
                    JSONObject o = new JSONObject();
                    o.put("id", c.id);
                    o.put("type", c.type);
                    o.put("x", c.x);
                    o.put("y", c.y);
                    o.put("w", c.w);
                    o.put("h", c.h);
                    o.put("opacityMode", c.opacityMode);
                    o.put("opacityPercent", c.opacityPercent);
                    arr.put(o);
                }
                pageObj.put("cards", arr);
                pageArr.put(pageObj);
            }
        } catch (Throwable ignored) {
        }
        SharedPreferences sp = context.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE);
        // The stored current page is clamped to the new page count, so removing pages cannot leave
        // it out of range.
        int count = Math.max(1, pageArr.length());
        int current = clamp(sp.getInt(PREF_CURRENT_PAGE, 0), 0, count - 1);
        sp.edit()
                .putString(PREF_PAGES_JSON, pageArr.toString())
                .putInt(PREF_CURRENT_PAGE, current)
                .putLong(PREF_PAGES_UPDATED_AT, System.currentTimeMillis())
                .putLong(PREF_LAYOUT_UPDATED_AT, System.currentTimeMillis())
                .apply();
    }

    /**
     * Each call reloads and parses all pages, and the result is at least 1.
     */
    public static int getPageCount(Context context, float viewportWidth) {
        return Math.max(1, loadPages(context, viewportWidth).size());
    }

    public static int getCurrentPage(Context context, float viewportWidth) {
        int count = getPageCount(context, viewportWidth);
        int current = context.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE).getInt(PREF_CURRENT_PAGE, 0);
        return clamp(current, 0, count - 1);
    }

    public static void setCurrentPage(Context context, int pageIndex, float viewportWidth) {
        int count = getPageCount(context, viewportWidth);
        context.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE)
                .edit()
                .putInt(PREF_CURRENT_PAGE, clamp(pageIndex, 0, count - 1))
                .apply();
    }

    /**
     * After this, the next loadPages finds neither key and writes the responsive defaults for the
     * width it is given.
     */
    public static void clearSaved(Context context) {
        context.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE)
                .edit()
                .remove(PREF_LAYOUT_JSON)
                .remove(PREF_PAGES_JSON)
                .remove(PREF_CURRENT_PAGE)
                .putLong(PREF_LAYOUT_UPDATED_AT, System.currentTimeMillis())
                .putLong(PREF_PAGES_UPDATED_AT, System.currentTimeMillis())
                .apply();
    }

    /**
     * type must be non-null, since equals is called on it.
     */
    public static boolean containsType(List<CardItem> cards, String type) {
        for (CardItem c : cards) {
            if (type.equals(c.type)) return true;
        }
        return false;
    }

    /**
     * Display label per type; anything else, including null, gets the unknown-card label.
     */
    public static String labelForType(String type) {
        if (TYPE_NAVIGATION.equals(type)) return "导航卡片";
        if (TYPE_MUSIC.equals(type)) return "音乐卡片";
        if (TYPE_BLUETOOTH.equals(type)) return "蓝牙信息卡片";
        if (TYPE_QUICK_APPS.equals(type)) return "APP栏（长按选择APP）";
        if (TYPE_VEHICLE.equals(type)) return "车辆状态卡片";
        if (TYPE_WEATHER.equals(type)) return "天气卡片";
        if (TYPE_APP_WIDGET_CARD.equals(type)) return "小组件（带背景卡片）";
        if (TYPE_APP_WIDGET_PLAIN.equals(type)) return "小组件（无背景）";
        if (TYPE_MACRO_WIDGET.equals(type)) return "宏小组件（点击触发宏）";
        return "未知卡片";
    }

    /**
     * Also the list isKnownType checks, so a type missing here is dropped on load and save.
     */
    public static String[] allTypes() {
        return new String[]{
                TYPE_NAVIGATION,
                TYPE_MUSIC,
                TYPE_BLUETOOTH,
                TYPE_QUICK_APPS,
                TYPE_VEHICLE,
                TYPE_WEATHER,
                TYPE_APP_WIDGET_CARD,
                TYPE_APP_WIDGET_PLAIN,
                TYPE_MACRO_WIDGET
        };
    }

    /**
     * Picks a layout from the width thresholds 2050, 1450 and 900; only the six built-in card
     * types are placed, never widget or macro types.
     */
    public static List<CardItem> createResponsiveDefaults(float width) {
        List<CardItem> out = new ArrayList<>();

        if (width >= 2050f) {
            add(out, TYPE_NAVIGATION, 0.000f, 0.000f, 0.399f, 0.760f);
            add(out, TYPE_MUSIC, 0.407f, 0.000f, 0.168f, 0.485f);
            add(out, TYPE_BLUETOOTH, 0.407f, 0.513f, 0.168f, 0.247f);
            add(out, TYPE_QUICK_APPS, 0.000f, 0.787f, 0.399f, 0.213f);
            add(out, TYPE_VEHICLE, 0.407f, 0.787f, 0.341f, 0.213f);
            add(out, TYPE_WEATHER, 0.756f, 0.787f, 0.244f, 0.213f);
            return out;
        }

        if (width >= 1450f) {
            add(out, TYPE_NAVIGATION, 0.000f, 0.000f, 0.555f, 0.650f);
            add(out, TYPE_MUSIC, 0.570f, 0.000f, 0.430f, 0.405f);
            add(out, TYPE_BLUETOOTH, 0.570f, 0.430f, 0.430f, 0.220f);
            add(out, TYPE_QUICK_APPS, 0.000f, 0.680f, 0.360f, 0.320f);
            add(out, TYPE_VEHICLE, 0.375f, 0.680f, 0.345f, 0.320f);
            add(out, TYPE_WEATHER, 0.735f, 0.680f, 0.265f, 0.320f);
            return out;
        }

        if (width >= 900f) {
            add(out, TYPE_NAVIGATION, 0.000f, 0.000f, 1.000f, 0.335f);
            add(out, TYPE_MUSIC, 0.000f, 0.360f, 0.560f, 0.205f);
            add(out, TYPE_BLUETOOTH, 0.580f, 0.360f, 0.420f, 0.205f);
            add(out, TYPE_QUICK_APPS, 0.000f, 0.590f, 1.000f, 0.180f);
            add(out, TYPE_VEHICLE, 0.000f, 0.795f, 0.560f, 0.205f);
            add(out, TYPE_WEATHER, 0.580f, 0.795f, 0.420f, 0.205f);
            return out;
        }

        // The narrow fallback stacks the six cards full width: h = (1 - 5*0.018)/6 ≈ 0.1517, so
        // the last starts at 5*(h+0.018) ≈ 0.8483 and ends at 1.0.
        float gap = 0.018f;
        float h = (1f - gap * 5f) / 6f;
        String[] types = new String[]{TYPE_NAVIGATION, TYPE_MUSIC, TYPE_BLUETOOTH, TYPE_QUICK_APPS, TYPE_VEHICLE, TYPE_WEATHER};
        for (int i = 0; i < types.length; i++) {
            add(out, types[i], 0.000f, i * (h + gap), 1.000f, h);
        }
        return out;
    }

    /**
     * Offsets new cards by index mod 9 and mod 7; index 10 gives x = 0.04+1*0.035 = 0.075 and y =
     * 0.04+3*0.035 = 0.145. Widget and macro types start larger.
     */
    public static CardItem createNew(String type, int index) {
        float step = 0.035f;
        float x = 0.040f + (index % 9) * step;
        float y = 0.040f + (index % 7) * step;
        float w = isWidgetType(type) || TYPE_MACRO_WIDGET.equals(type) ? 0.380f : 0.340f;
        float h = isWidgetType(type) || TYPE_MACRO_WIDGET.equals(type) ? 0.320f : 0.260f;
        return sanitize(new CardItem(UUID.randomUUID().toString(), type, x, y, w, h));
    }

    private static void add(List<CardItem> out, String type, float x, float y, float w, float h) {
        out.add(new CardItem(UUID.randomUUID().toString(), type, x, y, w, h));
    }

    private static CardItem sanitize(CardItem card) {
        if (card.id == null || card.id.trim().isEmpty()) {
            card.id = UUID.randomUUID().toString();
        }
        // Sizes are clamped before positions so that x and y are limited by the final size: w 0.3
        // with x 0.9 gives x 0.7, and w 1.5 becomes 1.0, forcing x to 0.
        card.w = clamp(card.w, 0.10f, 1.00f);
        card.h = clamp(card.h, 0.10f, 1.00f);
        card.x = clamp(card.x, 0.00f, 1.00f - card.w);
        card.y = clamp(card.y, 0.00f, 1.00f - card.h);
        card.opacityMode = card.opacityMode == OPACITY_CUSTOM ? OPACITY_CUSTOM : OPACITY_FOLLOW_GLOBAL;
        card.opacityPercent = clamp(card.opacityPercent, 0, 100);
        return card;
    }

    public static boolean isWidgetType(String type) {
        return TYPE_APP_WIDGET_CARD.equals(type) || TYPE_APP_WIDGET_PLAIN.equals(type);
    }

    public static boolean widgetHasCardBackground(String type) {
        return TYPE_APP_WIDGET_CARD.equals(type);
    }

    /**
     * CUSTOM cards use their own percent, while any other card or a null card uses the global
     * setting.
     */
    public static int resolveOpacityPercent(Context context, CardItem card) {
        if (card != null && card.opacityMode == OPACITY_CUSTOM) {
            return clamp(card.opacityPercent, 0, 100);
        }
        return LauncherSurfaceOpacitySettings.getPercent(context);
    }

    public static int resolveSurfaceAlpha(Context context, CardItem card) {
        // Percent to 0..255 alpha; 50 gives round(127.5) = 128.
        return Math.round(resolveOpacityPercent(context, card) * 255f / 100f);
    }

    /**
     * A null type returns false, since equals is called on the known names.
     */
    private static boolean isKnownType(String type) {
        for (String t : allTypes()) {
            if (t.equals(type)) return true;
        }
        return false;
    }

    private static float clamp01(float v) {
        return clamp(v, 0f, 1f);
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
}
