/*
 * Stores per-card macro widget settings, each as a small JSON object under a key made from a
 * prefix and the card id, in the same preferences file as the macros. load returns defaults when
 * data is missing or unreadable; save and remove write asynchronously. clearMacroReferences
 * deletes every card entry that points at a removed macro.
 */
package com.cybevex.mikucarlauncher;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONObject;

public final class MacroWidgetConfig {
    private static final String PREFIX = "macro_widget_config_v1_";

    private MacroWidgetConfig() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE);
    }

    private static String key(String cardId) {
        // A null card id maps to the bare prefix, though the public methods return early on null.
        return PREFIX + (cardId == null ? "" : cardId);
    }

    public static Config load(Context context, String cardId) {
        Config out = new Config();
        if (context == null || cardId == null) return out;
        try {
            String raw = prefs(context).getString(key(cardId), "");
            if (raw == null || raw.isEmpty()) return out;
            JSONObject o = new JSONObject(raw);
            out.macroId = o.optString("macroId", "");
            out.label = o.optString("label", "");
        } catch (Throwable ignored) {}
        return out;
    }

    public static void save(Context context, String cardId, Config config) {
        if (context == null || cardId == null || config == null) return;
        try {
            JSONObject o = new JSONObject();
            o.put("macroId", config.macroId == null ? "" : config.macroId);
            o.put("label", config.label == null ? "" : config.label);
            prefs(context).edit().putString(key(cardId), o.toString()).apply();
        } catch (Throwable ignored) {}
    }

    public static void remove(Context context, String cardId) {
        if (context == null || cardId == null) return;
        prefs(context).edit().remove(key(cardId)).apply();
    }

    /**
     * Scans every entry in the shared file, checks only string values under the prefix and skips
     * any that fail to parse. All removals go through one editor and are applied together. The
     * whole entry, label included, is removed, so load then returns defaults for that card.
     */
    public static void clearMacroReferences(Context context, String macroId) {
        if (context == null || macroId == null) return;
        SharedPreferences sp = prefs(context);
        SharedPreferences.Editor editor = sp.edit();
        for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
            if (!e.getKey().startsWith(PREFIX) || !(e.getValue() instanceof String)) continue;
            try {
                if (macroId.equals(new JSONObject((String) e.getValue()).optString("macroId"))) editor.remove(e.getKey());
            } catch (Throwable ignored) {}
        }
        editor.apply();
    }

    public static final class Config {
        public String macroId = "";
        public String label = "";
    }
}
