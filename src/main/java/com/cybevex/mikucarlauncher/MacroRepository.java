/*
 * Keeps the launcher's macros, each a named list of actions, as one JSON array string in a private
 * SharedPreferences file. Every change reloads the whole list, edits it in memory and rewrites all
 * of it through saveAll. The public load and change methods are synchronized on the class, so
 * these load-edit-save steps do not interleave within the process. fromJson and toJson apply the
 * same normalizing in both directions: unknown action types become app launches and numeric fields
 * are clamped. delete also clears references held by widget and quick app card settings. The
 * summary helpers and publicJson turn macros into display text and a reduced JSON view.
 */
package com.cybevex.mikucarlauncher;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MacroRepository {
    /**
     * PREF_JSON holds the entire macro list as one string, and PREF_UPDATED_AT is rewritten with
     * the current time on every saveAll.
     */
    public static final String PREF_JSON = "launcher_macros_v1";
    public static final String PREF_UPDATED_AT = "launcher_macros_updated_at_v1";
    /**
     * Set once ensureQuickNavigationMacros has run, so the default macros are not added again
     * after the user deletes them.
     */
    private static final String PREF_QUICK_NAV_MACROS_MIGRATED = "amap_quick_navigation_macros_migrated_v1";

    public static final String ACTION_SHORTCUT = "shortcut";
    public static final String ACTION_PAGE = "page";
    public static final String ACTION_THEME = "theme";
    public static final String ACTION_APP = "app";
    public static final String ACTION_TEXT_DISPLAY_SHOW = "text_display_show";
    public static final String ACTION_TEXT_DISPLAY_SETTINGS = "text_display_settings";
    public static final String ACTION_TEXT_DISPLAY_CLEAR = "text_display_clear";
    public static final String ACTION_TEXT_DISPLAY_PROMPT = "text_display_prompt";
    public static final String ACTION_AMAP_HOME = "amap_quick_home";
    public static final String ACTION_AMAP_COMPANY = "amap_quick_company";
    public static final String ACTION_AMAP_KEYWORD_PROMPT = "amap_keyword_prompt";
    public static final String ACTION_AMAP_KEYWORD_SAVED = "amap_keyword_saved";
    /**
     * Theme modes stored on ACTION_THEME actions; normalizeTheme turns any other value, including
     * null, into THEME_TOGGLE.
     */
    public static final String THEME_TOGGLE = "toggle";
    public static final String THEME_DAY = "day";
    public static final String THEME_NIGHT = "night";

    private MacroRepository() {}

    /**
     * Same file name as MacroWidgetConfig uses, so both classes read and write one shared
     * preferences file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE);
    }

    /**
     * Parses a fresh list on every call. If the string is not a JSON array, the catch returns an
     * empty list. Array entries that are not objects are skipped, so "[{...}, 5]" yields one
     * macro.
     */
    public static synchronized List<Macro> loadAll(Context context) {
        List<Macro> out = new ArrayList<>();
        if (context == null) return out;
        String raw = prefs(context).getString(PREF_JSON, "");
        if (raw == null || raw.trim().isEmpty()) return out;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                Macro m = fromJson(arr.optJSONObject(i));
                if (m != null) out.add(m);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Scans a freshly loaded list, so the result is detached from storage and edits to it are kept
     * only after save.
     */
    public static synchronized Macro get(Context context, String id) {
        if (id == null) return null;
        for (Macro m : loadAll(context)) if (id.equals(m.id)) return m;
        return null;
    }

    /**
     * The new macro has a random id and default values and is stored at once; later edits to the
     * returned object need save.
     */
    public static synchronized Macro create(Context context) {
        Macro macro = new Macro();
        List<Macro> all = loadAll(context);
        all.add(macro);
        saveAll(context, all);
        return macro;
    }

    public static synchronized void save(Context context, Macro macro) {
        if (context == null || macro == null) return;
        // The timestamp is also set on the caller's object. The list stores a copy, so later edits
        // by the caller do not reach the stored list.
        macro.updatedAt = System.currentTimeMillis();
        List<Macro> all = loadAll(context);
        boolean replaced = false;
        for (int i = 0; i < all.size(); i++) {
            // Only the first entry with the same id is replaced; if no entry matches, the macro is
            // appended.
            if (macro.id.equals(all.get(i).id)) {
                all.set(i, macro.copy());
                replaced = true;
                break;
            }
        }
        if (!replaced) all.add(macro.copy());
        saveAll(context, all);
    }

    public static synchronized void delete(Context context, String id) {
        List<Macro> all = loadAll(context);
        // Walks backwards so removing an entry does not shift entries not yet visited, and removes
        // every duplicate with that id.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (id != null && id.equals(all.get(i).id)) all.remove(i);
        }
        // The list is rewritten even when nothing matched, and then references in both card
        // configs are cleared.
        saveAll(context, all);
        MacroWidgetConfig.clearMacroReferences(context, id);
        QuickAppCardConfig.clearMacroReferences(context, id);
    }

    public static synchronized void saveAll(Context context, List<Macro> macros) {
        if (context == null) return;
        JSONArray arr = new JSONArray();
        if (macros != null) {
            for (Macro macro : macros) {
                // A macro whose serialization throws, such as a null entry, is dropped from the
                // stored list without notice.
                try { arr.put(toJson(macro)); } catch (Throwable ignored) {}
            }
        }
        // A null list stores "[]", which removes every macro; apply writes to disk asynchronously.
        prefs(context).edit().putString(PREF_JSON, arr.toString()).putLong(PREF_UPDATED_AT, System.currentTimeMillis()).apply();
    }

    // One-time migration: adds the AMap home/company quick navigation macros if missing.
    public static synchronized void ensureQuickNavigationMacros(Context context) {
        if (context == null) return;
        SharedPreferences sp = prefs(context);
        // The flag is checked before loading, so after the first run this method only reads one
        // boolean.
        if (sp.getBoolean(PREF_QUICK_NAV_MACROS_MIGRATED, false)) return;
        List<Macro> all = loadAll(context);
        // Presence is judged by action type in any macro, not by name, so a user macro containing
        // that action stops the default from being added.
        boolean hasHome = containsActionType(all, ACTION_AMAP_HOME);
        boolean hasCompany = containsActionType(all, ACTION_AMAP_COMPANY);
        if (!hasHome) {
            Macro home = new Macro();
            home.name = "快速回家";
            home.iconText = "家";
            Action action = new Action();
            action.type = ACTION_AMAP_HOME;
            action.label = "高德快速导航回家";
            home.actions.add(action);
            all.add(home);
        }
        if (!hasCompany) {
            Macro company = new Macro();
            company.name = "快速去公司";
            company.iconText = "司";
            Action action = new Action();
            action.type = ACTION_AMAP_COMPANY;
            action.label = "高德快速导航去公司";
            company.actions.add(action);
            all.add(company);
        }
        // Saves even when neither default was added, then sets the flag in a separate write.
        saveAll(context, all);
        sp.edit().putBoolean(PREF_QUICK_NAV_MACROS_MIGRATED, true).apply();
    }

    /**
     * Null macros and null actions are skipped rather than failing the search.
     */
    private static boolean containsActionType(List<Macro> macros, String type) {
        if (macros == null || type == null) return false;
        for (Macro macro : macros) {
            if (macro == null) continue;
            for (Action action : macro.actions) if (action != null && type.equals(action.type)) return true;
        }
        return false;
    }

    /**
     * Returns the first action with that id from the given object; nothing is loaded or saved.
     */
    public static Action findAction(Macro macro, String actionId) {
        if (macro == null || actionId == null) return null;
        for (Action action : macro.actions) if (actionId.equals(action.id)) return action;
        return null;
    }

    /**
     * Builds one-line or two-line display text per action type; the checks do not overlap, so
     * their order does not change the result.
     */
    public static String actionSummary(Action action) {
        if (action == null) return "未设置动作";
        if (ACTION_SHORTCUT.equals(action.type)) return "系统快捷方式：" + fallback(action.label, "未选择");
        // The stored index starts at 0 and is shown starting at 1: pageIndex 2 shows as page 3.
        if (ACTION_PAGE.equals(action.type)) return "跳转到桌面第 " + (action.pageIndex + 1) + " 页";
        if (ACTION_THEME.equals(action.type)) {
            if (THEME_DAY.equals(action.themeMode)) return "设置日间模式";
            if (THEME_NIGHT.equals(action.themeMode)) return "设置夜间模式";
            return "切换日间 / 夜间模式";
        }
        if (ACTION_APP.equals(action.type)) {
            // Uses the label, else the package, else a placeholder, and appends a non-empty class
            // name on a second line.
            String target = fallback(action.label, fallback(action.pkg, "未选择"));
            if (action.cls != null && !action.cls.isEmpty()) target += "\n" + action.cls;
            return "启动：" + target;
        }
        if (ACTION_TEXT_DISPLAY_SHOW.equals(action.type)) {
            String preview = fallback(action.text, "空文字");
            // Long text is cut for display: a 30-character text shows its first 24 characters plus
            // an ellipsis.
            if (preview.length() > 24) preview = preview.substring(0, 24) + "…";
            // Blink speed is clamped to 100–10000 ms here too, so a stored 50 shows as 100ms.
            return "发送后窗样式文字：" + preview + "\n" + MikuTextDisplayProtocolV2.normalizeColor(action.textColor, MikuTextDisplayProtocolV2.DEFAULT_TEXT_COLOR) + "，" + (action.blinkEnabled ? (MikuTextDisplayProtocolV2.normalizeBlinkType(action.blinkType) + " / " + Math.max(100, Math.min(10000, action.blinkSpeedMs)) + "ms") : "不闪烁") + "，" + MikuTextDisplayProtocolV2.durationLabel(action.displayDurationMs);
        }
        if (ACTION_TEXT_DISPLAY_CLEAR.equals(action.type)) return "清空后窗文字屏";
        if (ACTION_TEXT_DISPLAY_PROMPT.equals(action.type)) return "输入自定义喊话文字\n每次执行时使用“输入文字宏默认参数”";
        if (ACTION_TEXT_DISPLAY_SETTINGS.equals(action.type)) return "设置后窗显示参数：" + fallback(action.label, "颜色、亮度与闪烁");
        if (ACTION_AMAP_HOME.equals(action.type)) return "高德快速导航回家（使用高德内已保存的家）";
        if (ACTION_AMAP_COMPANY.equals(action.type)) return "高德快速导航去公司（使用高德内已保存的公司）";
        if (ACTION_AMAP_KEYWORD_PROMPT.equals(action.type)) return "高德输入目的地导航（执行时输入目的地）";
        if (ACTION_AMAP_KEYWORD_SAVED.equals(action.type)) return "高德导航到常用目的地：" + fallback(action.amapKeyword, "未设置");
        return "未知动作";
    }

    public static String macroSummary(Macro macro) {
        if (macro == null) return "宏不存在";
        // Shows the enabled state and the number of actions.
        return (macro.enabled ? "已启用" : "已停用") + "，" + macro.actions.size() + " 个动作";
    }

    /**
     * Throws when a put fails, and macro must be non-null. Each action's label is its summary text
     * rather than the stored label, and fields such as package, class and text are left out.
     */
    public static JSONObject publicJson(Macro macro, boolean includeActions) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", macro.id);
        o.put("name", macro.name);
        o.put("iconText", macro.iconText);
        o.put("enabled", macro.enabled);
        o.put("actionCount", macro.actions.size());
        o.put("updatedAt", macro.updatedAt);
        if (includeActions) {
            JSONArray actions = new JSONArray();
            for (Action action : macro.actions) {
                JSONObject item = new JSONObject();
                item.put("id", action.id);
                item.put("type", action.type);
                item.put("label", actionSummary(action));
                actions.put(item);
            }
            o.put("actions", actions);
        }
        return o;
    }

    private static Macro fromJson(JSONObject o) {
        if (o == null) return null;
        Macro m = new Macro();
        // A stored entry without an id gets a new random id on every load until it is saved, so
        // ids read before saving do not match later loads.
        m.id = nonEmpty(o.optString("id", ""), UUID.randomUUID().toString());
        m.name = nonEmpty(o.optString("name", ""), "未命名宏");
        m.iconText = nonEmpty(o.optString("iconText", ""), "宏");
        m.enabled = o.optBoolean("enabled", true);
        m.updatedAt = o.optLong("updatedAt", 0L);
        m.actions.clear();
        JSONArray arr = o.optJSONArray("actions");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject x = arr.optJSONObject(i);
                if (x == null) continue;
                Action action = new Action();
                action.id = nonEmpty(x.optString("id", ""), UUID.randomUUID().toString());
                // Missing or unknown types become ACTION_APP.
                action.type = normalizeActionType(x.optString("type", ACTION_APP));
                action.label = x.optString("label", "");
                action.intentUri = x.optString("intentUri", "");
                action.pkg = x.optString("pkg", "");
                action.cls = x.optString("cls", "");
                // Negative page indexes are raised to 0.
                action.pageIndex = Math.max(0, x.optInt("pageIndex", 0));
                action.themeMode = normalizeTheme(x.optString("themeMode", THEME_TOGGLE));
                action.text = x.optString("text", "");
                action.textColor = MikuTextDisplayProtocolV2.normalizeColor(x.optString("textColor", MikuTextDisplayProtocolV2.DEFAULT_TEXT_COLOR), MikuTextDisplayProtocolV2.DEFAULT_TEXT_COLOR);
                action.blinkEnabled = x.optBoolean("blinkEnabled", false);
                action.blinkType = MikuTextDisplayProtocolV2.normalizeBlinkType(x.optString("blinkType", "hard"));
                // Clamps blink speed to 100–10000 ms; a stored 20000 becomes 10000.
                action.blinkSpeedMs = Math.max(100, Math.min(10000, x.optInt("blinkSpeedMs", MikuTextDisplayProtocolV2.DEFAULT_BLINK_SPEED_MS)));
                action.displayDurationMs = MikuTextDisplayProtocolV2.clampDuration(x.optLong("displayDurationMs", 0L));
                action.settingsJson = x.optString("settingsJson", "{}");
                action.amapKeyword = x.optString("amapKeyword", "");
                m.actions.add(action);
            }
        }
        return m;
    }

    /**
     * Uses the same rules as fromJson, so stored data passes the same normalizing whichever way it
     * flows; null strings are written as empty strings, and settingsJson is written as "{}".
     */
    private static JSONObject toJson(Macro m) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", nonEmpty(m.id, UUID.randomUUID().toString()));
        o.put("name", nonEmpty(m.name, "未命名宏"));
        o.put("iconText", nonEmpty(m.iconText, "宏"));
        o.put("enabled", m.enabled);
        o.put("updatedAt", m.updatedAt);
        JSONArray arr = new JSONArray();
        for (Action action : m.actions) {
            JSONObject x = new JSONObject();
            x.put("id", nonEmpty(action.id, UUID.randomUUID().toString()));
            x.put("type", normalizeActionType(action.type));
            x.put("label", action.label == null ? "" : action.label);
            x.put("intentUri", action.intentUri == null ? "" : action.intentUri);
            x.put("pkg", action.pkg == null ? "" : action.pkg);
            x.put("cls", action.cls == null ? "" : action.cls);
            x.put("pageIndex", Math.max(0, action.pageIndex));
            x.put("themeMode", normalizeTheme(action.themeMode));
            x.put("text", action.text == null ? "" : action.text);
            x.put("textColor", MikuTextDisplayProtocolV2.normalizeColor(action.textColor, MikuTextDisplayProtocolV2.DEFAULT_TEXT_COLOR));
            x.put("blinkEnabled", action.blinkEnabled);
            x.put("blinkType", MikuTextDisplayProtocolV2.normalizeBlinkType(action.blinkType));
            x.put("blinkSpeedMs", Math.max(100, Math.min(10000, action.blinkSpeedMs)));
            x.put("displayDurationMs", MikuTextDisplayProtocolV2.clampDuration(action.displayDurationMs));
            x.put("settingsJson", action.settingsJson == null ? "{}" : action.settingsJson);
            x.put("amapKeyword", action.amapKeyword == null ? "" : action.amapKeyword);
            arr.put(x);
        }
        o.put("actions", arr);
        return o;
    }

    private static String normalizeActionType(String type) {
        // Accepts only the twelve ACTION_ constants; null or any other value becomes ACTION_APP.
        if (ACTION_SHORTCUT.equals(type) || ACTION_PAGE.equals(type) || ACTION_THEME.equals(type) || ACTION_APP.equals(type) || ACTION_TEXT_DISPLAY_SHOW.equals(type) || ACTION_TEXT_DISPLAY_SETTINGS.equals(type) || ACTION_TEXT_DISPLAY_CLEAR.equals(type) || ACTION_TEXT_DISPLAY_PROMPT.equals(type) || ACTION_AMAP_HOME.equals(type) || ACTION_AMAP_COMPANY.equals(type) || ACTION_AMAP_KEYWORD_PROMPT.equals(type) || ACTION_AMAP_KEYWORD_SAVED.equals(type)) return type;
        return ACTION_APP;
    }

    private static String normalizeTheme(String mode) {
        if (THEME_DAY.equals(mode) || THEME_NIGHT.equals(mode)) return mode;
        return THEME_TOGGLE;
    }

    /**
     * Returns the trimmed value, unlike nonEmpty, which keeps it as given: for "  x ", fallback
     * returns "x" and nonEmpty returns "  x ".
     */
    private static String fallback(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    private static String nonEmpty(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    public static final class Macro {
        /**
         * A new Macro gets a random id and the current time, so create and the quick navigation
         * defaults need no extra setup.
         */
        public String id = UUID.randomUUID().toString();
        public String name = "新建宏";
        public String iconText = "宏";
        public boolean enabled = true;
        public long updatedAt = System.currentTimeMillis();
        public final List<Action> actions = new ArrayList<>();

        /**
         * Copies each action too, so editing the copy's actions leaves the original's list
         * untouched.
         */
        public Macro copy() {
            Macro out = new Macro();
            out.id = id;
            out.name = name;
            out.iconText = iconText;
            out.enabled = enabled;
            out.updatedAt = updatedAt;
            out.actions.clear();
            for (Action action : actions) out.actions.add(action.copy());
            return out;
        }
    }

    /**
     * Holds the fields for every action type together; which ones matter depends on type, as
     * actionSummary shows.
     */
    public static final class Action {
        public String id = UUID.randomUUID().toString();
        public String type = MacroRepository.ACTION_APP;
        public String label = "";
        public String intentUri = "";
        public String pkg = "";
        public String cls = "";
        public int pageIndex = 0;
        public String themeMode = MacroRepository.THEME_TOGGLE;
        public String text = "";
        public String textColor = MikuTextDisplayProtocolV2.DEFAULT_TEXT_COLOR;
        public boolean blinkEnabled = false;
        public String blinkType = "hard";
        public int blinkSpeedMs = MikuTextDisplayProtocolV2.DEFAULT_BLINK_SPEED_MS;
        public long displayDurationMs = 0L;
        public String settingsJson = "{}";
        public String amapKeyword = "";

        public Action copy() {
            Action out = new Action();
            out.id = id;
            out.type = type;
            out.label = label;
            out.intentUri = intentUri;
            out.pkg = pkg;
            out.cls = cls;
            out.pageIndex = pageIndex;
            out.themeMode = themeMode;
            out.text = text;
            out.textColor = textColor;
            out.blinkEnabled = blinkEnabled;
            out.blinkType = blinkType;
            out.blinkSpeedMs = blinkSpeedMs;
            out.displayDurationMs = displayDurationMs;
            out.settingsJson = settingsJson;
            out.amapKeyword = amapKeyword;
            return out;
        }
    }
}
