package com.cybevex.mikucarlauncher;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Slots of the quick-apps card, one JSON string per card key in the same file as the macro list:
 * {"slots":[{"pkg":…,"cls":…,"label":…} or {"macroId":…,"label":…}, …]}.
 */
public final class QuickAppCardConfig {
    private static final String PREFIX = "quick_app_card_config_v1_";

    private QuickAppCardConfig() {}

    /** Drops every slot that points at this macro; other slots and cards stay as they are. */
    public static void clearMacroReferences(Context context, String macroId) {
        if (context == null || macroId == null) return;
        SharedPreferences sp = context.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
            if (!e.getKey().startsWith(PREFIX) || !(e.getValue() instanceof String)) continue;
            try {
                JSONObject card = new JSONObject((String) e.getValue());
                JSONArray slots = card.optJSONArray("slots");
                if (slots == null) continue;
                JSONArray kept = new JSONArray();
                for (int i = 0; i < slots.length(); i++) {
                    JSONObject slot = slots.optJSONObject(i);
                    if (slot == null || !macroId.equals(slot.optString("macroId"))) kept.put(slots.get(i));
                }
                if (kept.length() != slots.length()) editor.putString(e.getKey(), card.put("slots", kept).toString());
            } catch (Throwable ignored) {}
        }
        editor.apply();
    }
}
