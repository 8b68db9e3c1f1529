/*
 * Keeps per-card layouts of dashboard elements as one JSON object in shared preferences, keyed by
 * card id, where each value holds an "elements" array. load parses that object and, when no usable
 * entry exists, falls back to the built-in defaults and writes them back. save and remove parse
 * the whole object, change one card's entry and write everything back with an update timestamp.
 * Element positions and sizes are fractions of the card, and sanitize clamps them on both the read
 * and the write path.
 */
package com.cybevex.mikucarlauncher;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VehicleCardLayoutConfig {
    public static final String TYPE_VALUE = "value";
    public static final String TYPE_PROGRESS = "progress";
    public static final String TYPE_GAUGE = "gauge";
    public static final String TYPE_TEXT = "text";

    public static final String DATA_SPEED = "speed";
    public static final String DATA_RPM = "rpm";
    public static final String DATA_FUEL = "fuel";
    public static final String DATA_BATTERY = "battery";
    public static final String DATA_VOLTAGE = "voltage";
    public static final String DATA_COOLANT = "coolant";
    public static final String DATA_RANGE = "range";
    public static final String DATA_MILEAGE = "mileage";

    /**
     * One preferences string holds the layouts of all cards, so every write rewrites the entries
     * of the other cards as well.
     */
    public static final String PREF_JSON = "vehicle_card_layouts_v1";
    /**
     * Refreshed on every save and every successful remove.
     */
    public static final String PREF_UPDATED_AT = "vehicle_card_layouts_updated_at_v1";

    private static final String PREFS_NAME = "miku_car_launcher_settings";

    /**
     * x, y, w and h are fractions of the card (0 to 1). min and max bound the data value shown by
     * progress and gauge elements.
     */
    public static final class Element {
        /**
         * Each new element gets a random id, while copy keeps the source's id.
         */
        public String id = UUID.randomUUID().toString();
        public String type = TYPE_VALUE;
        public String dataKey = DATA_SPEED;
        public String label = "车速";
        public String unit = "km/h";
        public String text = "自定义文字";
        public String fontId = "";
        public float x = 0.05f;
        public float y = 0.08f;
        public float w = 0.35f;
        public float h = 0.3f;
        public float min = 0f;
        public float max = 240f;
        public float textSize = 30f;

        /**
         * Copies field by field under the same id, so the copy is a separate object that names the
         * same element.
         */
        public Element copy() {
            Element e = new Element();
            e.id = id;
            e.type = type;
            e.dataKey = dataKey;
            e.label = label;
            e.unit = unit;
            e.text = text;
            e.fontId = fontId;
            e.x = x;
            e.y = y;
            e.w = w;
            e.h = h;
            e.min = min;
            e.max = max;
            e.textSize = textSize;
            return e;
        }
    }

    public static final class Config {
        public final List<Element> elements = new ArrayList<>();

        /**
         * Copies each element, so editing the copy leaves the original's elements unchanged.
         */
        public Config copy() {
            Config config = new Config();
            for (Element element : elements) config.elements.add(element.copy());
            return config;
        }
    }

    private VehicleCardLayoutConfig() {}

    /**
     * Any parse error or a missing card entry leads to the defaults, which are saved first. If the
     * stored text can't be parsed, save starts from an empty object, so that rewrite keeps only
     * this card.
     */
    public static Config load(Context context, String cardId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try {
            JSONObject root = new JSONObject(prefs.getString(PREF_JSON, "{}"));
            JSONObject item = root.optJSONObject(cardId);
            // An entry without an "elements" array gives an empty config, not the defaults.
            if (item != null) return fromJson(item);
        } catch (Throwable ignored) {}
        Config config = defaults();
        save(context, cardId, config);
        return config;
    }

    /**
     * apply writes asynchronously. If toJson throws, the old entry for cardId stays, but the
     * string and timestamp are still rewritten.
     */
    public static void save(Context context, String cardId, Config config) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONObject root;
        try {
            root = new JSONObject(prefs.getString(PREF_JSON, "{}"));
        } catch (Throwable ignored) {
            root = new JSONObject();
        }
        try {
            root.put(cardId, toJson(config));
        } catch (Throwable ignored) {
        }
        prefs.edit()
                .putString(PREF_JSON, root.toString())
                .putLong(PREF_UPDATED_AT, System.currentTimeMillis())
                .apply();
    }

    /**
     * If the stored text can't be parsed, nothing is written and the timestamp is left unchanged.
     */
    public static void remove(Context context, String cardId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try {
            JSONObject root = new JSONObject(prefs.getString(PREF_JSON, "{}"));
            root.remove(cardId);
            prefs.edit()
                    .putString(PREF_JSON, root.toString())
                    .putLong(PREF_UPDATED_AT, System.currentTimeMillis())
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Seven elements: speed and an rpm gauge on top, fuel and battery bars in the middle, and
     * voltage, range and coolant values along the bottom.
     */
    public static Config defaults() {
        Config config = new Config();
        config.elements.add(value(DATA_SPEED, "车速", "km/h", 0.05f, 0.08f, 0.30f, 0.34f, 0f, 240f, 36f));
        config.elements.add(gauge(DATA_RPM, "转速", "rpm", 0.38f, 0.05f, 0.28f, 0.48f, 0f, 8000f));
        config.elements.add(progress(DATA_FUEL, "燃油", "%", 0.05f, 0.52f, 0.42f, 0.18f, 0f, 100f));
        config.elements.add(progress(DATA_BATTERY, "电量", "%", 0.52f, 0.52f, 0.42f, 0.18f, 0f, 100f));
        config.elements.add(value(DATA_VOLTAGE, "电压", "V", 0.05f, 0.76f, 0.28f, 0.18f, 0f, 20f, 22f));
        config.elements.add(value(DATA_RANGE, "续航", "km", 0.37f, 0.76f, 0.28f, 0.18f, 0f, 1000f, 22f));
        config.elements.add(value(DATA_COOLANT, "水温", "°C", 0.69f, 0.76f, 0.26f, 0.18f, -40f, 160f, 22f));
        return config;
    }

    public static Element value(String key, String label, String unit, float x, float y, float w, float h, float min, float max, float size) {
        Element e = new Element();
        e.type = TYPE_VALUE;
        e.dataKey = key;
        e.label = label;
        e.unit = unit;
        e.x = x;
        e.y = y;
        e.w = w;
        e.h = h;
        e.min = min;
        e.max = max;
        e.textSize = size;
        return e;
    }

    public static Element progress(String key, String label, String unit, float x, float y, float w, float h, float min, float max) {
        // Progress and gauge elements reuse value with a fixed text size of 20 and then change
        // only the type.
        Element e = value(key, label, unit, x, y, w, h, min, max, 20f);
        e.type = TYPE_PROGRESS;
        return e;
    }

    public static Element gauge(String key, String label, String unit, float x, float y, float w, float h, float min, float max) {
        Element e = value(key, label, unit, x, y, w, h, min, max, 20f);
        e.type = TYPE_GAUGE;
        return e;
    }

    /**
     * Fields missing from an entry fall back to values that differ from Element's own defaults.
     * For example, max becomes 100 rather than 240 and label becomes empty. Array items that are
     * not objects are skipped.
     */
    private static Config fromJson(JSONObject root) {
        Config config = new Config();
        JSONArray arr = root.optJSONArray("elements");
        if (arr == null) return config;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Element e = new Element();
            e.id = o.optString("id", UUID.randomUUID().toString());
            e.type = o.optString("type", TYPE_VALUE);
            e.dataKey = o.optString("dataKey", DATA_SPEED);
            e.label = o.optString("label", "");
            e.unit = o.optString("unit", "");
            e.text = o.optString("text", "");
            e.fontId = o.optString("fontId", "");
            e.x = (float) o.optDouble("x", 0d);
            e.y = (float) o.optDouble("y", 0d);
            e.w = (float) o.optDouble("w", 0.30d);
            e.h = (float) o.optDouble("h", 0.20d);
            e.min = (float) o.optDouble("min", 0d);
            e.max = (float) o.optDouble("max", 100d);
            e.textSize = (float) o.optDouble("textSize", 24d);
            sanitize(e);
            config.elements.add(e);
        }
        return config;
    }

    private static JSONObject toJson(Config config) throws Exception {
        JSONObject root = new JSONObject();
        JSONArray arr = new JSONArray();
        for (Element e : config.elements) {
            // sanitize changes the caller's elements in place, so the passed config holds the
            // clamped values after a save.
            sanitize(e);
            JSONObject item = new JSONObject();
            item.put("id", e.id);
            item.put("type", e.type);
            item.put("dataKey", e.dataKey);
            item.put("label", e.label);
            item.put("unit", e.unit);
            item.put("text", e.text);
            item.put("fontId", e.fontId);
            item.put("x", e.x);
            item.put("y", e.y);
            item.put("w", e.w);
            item.put("h", e.h);
            item.put("min", e.min);
            item.put("max", e.max);
            item.put("textSize", e.textSize);
            arr.put(item);
        }
        root.put("elements", arr);
        return root;
    }

    // Keeps the element's relative bounds inside the card and ensures max > min.
    private static void sanitize(Element e) {
        // Size is clamped to 0.08 through 1, so w 1.5 becomes 1 and w 0.02 becomes 0.08. This must
        // come before the position clamp, which depends on it.
        e.w = Math.max(0.08f, Math.min(1f, e.w));
        e.h = Math.max(0.08f, Math.min(1f, e.h));
        // Keeps the right and bottom edges inside the card. For example, with w 0.35, an x of 0.9
        // becomes 0.65.
        e.x = Math.max(0f, Math.min(1f - e.w, e.x));
        e.y = Math.max(0f, Math.min(1f - e.h, e.y));
        // An empty or inverted range is widened to a span of 1. For example, min 50 with max 50
        // gives max 51.
        if (e.max <= e.min) e.max = e.min + 1f;
    }
}
