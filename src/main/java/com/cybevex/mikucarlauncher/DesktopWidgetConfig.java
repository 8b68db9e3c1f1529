/*
 * Stores, per desktop card id, which app widget the card hosts, as a JSON object under a key made
 * of a prefix and the card id in the shared settings preferences. load returns a default, unbound
 * Config whenever nothing usable is stored, save writes the whole object, and removeAndDeleteId
 * drops the entry and then releases the widget id from the AppWidgetHost.
 */
package com.cybevex.mikucarlauncher;

import android.appwidget.AppWidgetHost;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class DesktopWidgetConfig {

    public static final class Config {
        /**
         * -1 marks no allocated widget id.
         */
        public int appWidgetId = -1;
        public String providerPackage = "";
        public String providerClass = "";
        public String label = "";
        public boolean withCardBackground = true;

        /**
         * Bound only with a non-negative id and both provider names set; load never leaves those
         * names null.
         */
        public boolean isBound() {
            return appWidgetId >= 0 && providerPackage.length() > 0 && providerClass.length() > 0;
        }
    }

    private static final String PREFIX = "desktop_widget_card_config_v1_";

    private DesktopWidgetConfig() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE);
    }

    private static String key(String cardId) {
        return PREFIX + (cardId == null ? "" : cardId);
    }

    public static Config load(Context context, String cardId) {
        Config c = new Config();
        if (context == null || cardId == null || cardId.length() == 0) {
            return c;
        }
        String raw = prefs(context).getString(key(cardId), "");
        if (raw == null || raw.trim().isEmpty()) {
            return c;
        }
        try {
            // A parse failure leaves all defaults, and any absent field keeps its default.
            JSONObject o = new JSONObject(raw);
            c.appWidgetId = o.optInt("appWidgetId", -1);
            c.providerPackage = o.optString("providerPackage", "");
            c.providerClass = o.optString("providerClass", "");
            c.label = o.optString("label", "");
            c.withCardBackground = o.optBoolean("withCardBackground", true);
        } catch (Throwable ignored) {
        }
        return c;
    }

    public static void save(Context context, String cardId, Config c) {
        if (context == null || cardId == null || cardId.length() == 0 || c == null) {
            return;
        }
        try {
            JSONObject o = new JSONObject();
            o.put("appWidgetId", c.appWidgetId);
            o.put("providerPackage", c.providerPackage == null ? "" : c.providerPackage);
            o.put("providerClass", c.providerClass == null ? "" : c.providerClass);
            o.put("label", c.label == null ? "" : c.label);
            o.put("withCardBackground", c.withCardBackground);
            prefs(context).edit().putString(key(cardId), o.toString()).apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads before deleting and returns the old widget id, or -1 when none was stored.
     */
    public static int remove(Context context, String cardId) {
        Config old = load(context, cardId);
        if (context != null && cardId != null) {
            prefs(context).edit().remove(key(cardId)).apply();
        }
        return old.appWidgetId;
    }

    public static void removeAndDeleteId(Context context, AppWidgetHost host, String cardId) {
        int id = remove(context, cardId);
        // Only a non-negative id is handed to the host, and errors from the host are ignored.
        if (host != null && id >= 0) {
            try {
                host.deleteAppWidgetId(id);
            } catch (Throwable ignored) {
            }
        }
    }
}
