/*
 * Robolectric tests for several configuration rules. SettingsAdaptiveDensity lowers the density on
 * short screens. VehicleCardLayoutConfig keeps every card layout in one JSON preference keyed by
 * card id, and the tests cover sanitising, field fallbacks and a corrupt store.
 * ObdVehicleDataProvider's device label and snapshot text are checked last. The static import
 * supplies PREF_JSON, Config, Element, value, save, load, remove and defaults.
 */
package com.cybevex.mikucarlauncher;

import static com.cybevex.mikucarlauncher.VehicleCardLayoutConfig.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = ctx.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE);

    // The OBD manager is a process-wide singleton: give each test one bound to its own Application.
    @Before @After
    public void freshObdManager() throws Exception {
        ObdManagerTest.resetObd();
    }

    @Test
    public void shortScreensGetAProportionalDensityWithRecomputedSizes() {
        // 480 dp of a 700 dp reference gives a 0.686 scale, so 320 dpi becomes 219. The dp sizes
        // are recomputed: 480×320/219 ≈ 701 and 800×320/219 ≈ 1169.
        RuntimeEnvironment.setQualifiers("w800dp-h480dp-xhdpi");
        Configuration c = SettingsAdaptiveDensity.wrap(ctx).getResources().getConfiguration();
        assertEquals(219, c.densityDpi); // 480 dp of 700 → 320 × 0.686
        assertEquals(701, c.screenHeightDp);
        assertEquals(1169, c.screenWidthDp);
        assertEquals(701, c.smallestScreenWidthDp);
        // 300/700 ≈ 0.43 falls under the floor, so the scale is 0.52: 480 × 0.52 = 249.6, which
        // rounds to 250.
        RuntimeEnvironment.setQualifiers("w800dp-h300dp-xxhdpi");
        assertEquals(250, SettingsAdaptiveDensity.wrap(ctx).getResources().getConfiguration().densityDpi); // scale floor 0.52
        // 160 × 699/700 ≈ 159.8 rounds back to 160, so the density is unchanged.
        RuntimeEnvironment.setQualifiers("w800dp-h699dp-mdpi");
        assertSame(ctx, SettingsAdaptiveDensity.wrap(ctx)); // a one-dpi cut keeps the context
    }

    @Test
    public void vehicleCardEditorStoresTheDefaultLayoutOnFirstOpen() throws Exception {
        // Opening the editor for card "veh" writes the default layout to the store right away.
        Robolectric.buildActivity(VehicleCardEditorActivity.class, new Intent(ctx, VehicleCardEditorActivity.class).putExtra("card_id", "veh")).setup();
        JSONArray stored = new JSONObject(sp.getString(PREF_JSON, "")).getJSONObject("veh").getJSONArray("elements");
        assertEquals(defaults().elements.size(), stored.length());
        // The second stored element's id matches the loaded one, so the order is kept across
        // storage.
        assertEquals(stored.getJSONObject(1).getString("id"), load(ctx, "veh").elements.get(1).id);
    }

    @Test
    public void layoutsAreSanitizedAndSurviveACorruptStore() throws Exception {
        Config cfg = new Config();
        // Out-of-range element: x 0.99 with w 0.02, h 2 from y 0.5, and the two 50s equal.
        Element e = value(DATA_RPM, "转速", "rpm", 0.99f, 0.5f, 0.02f, 2f, 50f, 50f, 20f);
        cfg.elements.add(e);
        save(ctx, "a", cfg);
        // save sanitises the element in place. w is raised to 0.08, so x drops to 0.92 to stay
        // within 1. h is capped at 1, forcing y to 0. max equal to min becomes min+1 = 51.
        assertArrayEquals(new float[]{0.92f, 0f, 0.08f, 1f, 51f}, new float[]{e.x, e.y, e.w, e.h, e.max}, 1e-5f);
        Element back = load(ctx, "a").elements.get(0);
        assertEquals(e.id, back.id);
        assertArrayEquals(new float[]{0.92f, 0f, 0.08f, 1f, 50f, 51f}, new float[]{back.x, back.y, back.w, back.h, back.min, back.max}, 1e-5f);

        // Missing fields load with their own fallbacks; an entry without elements is an empty layout.
        JSONObject root = new JSONObject(sp.getString(PREF_JSON, ""));
        // Entry "b" has one gauge that sets only x, plus a bare number; entry "c" has no elements
        // key.
        root.put("b", new JSONObject().put("elements", new JSONArray().put(new JSONObject().put("type", "gauge").put("x", 0.9)).put(5))).put("c", new JSONObject());
        sp.edit().putString(PREF_JSON, root.toString()).commit();
        Element b = load(ctx, "b").elements.get(0);
        // The bare number 5 is skipped, leaving one element.
        assertEquals(1, load(ctx, "b").elements.size());
        assertEquals("", b.label);
        // Fallback w 0.3 pushes x 0.9 back to 1 − 0.3 = 0.7.
        assertArrayEquals(new float[]{0.7f, 0.3f, 0.2f, 100f, 24f}, new float[]{b.x, b.w, b.h, b.max, b.textSize}, 1e-5f);
        assertTrue(load(ctx, "c").elements.isEmpty());
        remove(ctx, "c");
        // After remove there is no entry, so load gives the defaults, unlike the empty entry "c"
        // before.
        assertEquals(defaults().elements.size(), load(ctx, "c").elements.size());

        // A corrupt store: remove leaves it alone, load answers the defaults and rewrites a readable store.
        sp.edit().putString(PREF_JSON, "{broken").commit();
        remove(ctx, "a");
        assertEquals("{broken", sp.getString(PREF_JSON, ""));
        assertEquals(defaults().elements.size(), load(ctx, "a").elements.size());
        assertTrue(new JSONObject(sp.getString(PREF_JSON, "")).has("a"));
    }

    @Test
    public void providerReportsTheManagerSnapshotAndTheDefaultDevice() {
        ObdVehicleDataProvider provider = new ObdVehicleDataProvider(ctx);
        assertEquals("未设置默认 OBD", ObdVehicleDataProvider.getDeviceLabel(ctx));
        // With an empty name the label falls back to "OBD (address)".
        ObdManager.get(ctx).setDefaultDevice("00:11:22:33:44:55", "");
        assertEquals("OBD (00:11:22:33:44:55)", ObdVehicleDataProvider.getDeviceLabel(ctx));
        ObdVehicleDataProvider.Snapshot s = provider.getSnapshot();
        assertFalse(s.valid);
        assertEquals(ObdManager.stateLabel(ObdManager.STATE_UNCONFIGURED), s.state);
        assertTrue(s.readable().startsWith("状态：未配置\n设备：--\nMAC：--\n车速：--\n转速：--\n冷却液：--\n适配器电压：--"));
        // A stored name with no address gives the name alone.
        sp.edit().putString(ObdVehicleDataProvider.PREF_NAME, "ELM").remove(ObdVehicleDataProvider.PREF_ADDRESS).commit();
        assertEquals("ELM", ObdVehicleDataProvider.getDeviceLabel(ctx));
    }

    @Test
    public void snapshotMapsEveryFieldAndPrintsReadings() {
        ObdManager.Snapshot m = new ObdManager.Snapshot();
        m.valid = true; m.speedKmh = 0; m.rpm = 812; m.coolantC = -40; m.fuelPercent = 55; m.batteryPercent = 66; m.adapterVoltage = 12.5f;
        m.stateLabel = "已连接"; m.protocol = "ISO 15765-4"; m.lastRawResponse = "41 0D 00"; m.lastError = "超时"; m.connectionStrategy = "secure";
        m.lastDataElapsed = 1234L; m.deviceName = "OBDII"; m.deviceAddress = "AA:BB"; m.ecuHeader = "7E0"; m.speedIntervalMs = 0L; m.rpmIntervalMs = 180L;
        ObdVehicleDataProvider.Snapshot s = ObdVehicleDataProvider.Snapshot.from(m);
        assertTrue(s.valid);
        assertArrayEquals(new int[]{0, 812, -40, 55, 66}, new int[]{s.speed, s.rpm, s.coolant, s.fuel, s.battery});
        assertEquals(12.5f, s.voltage, 0f);
        assertArrayEquals(new String[]{"已连接", "ISO 15765-4", "41 0D 00", "超时", "secure", "OBDII", "AA:BB", "7E0"},
                new String[]{s.state, s.protocol, s.raw, s.error, s.connection, s.deviceName, s.deviceAddress, s.ecuHeader});
        // lastDataElapsed becomes updatedAt; the intervals are copied as they are.
        assertArrayEquals(new long[]{1234L, 0L, 180L}, new long[]{s.updatedAt, s.speedIntervalMs, s.rpmIntervalMs});
        // A 0 ms interval prints "--", while 180 prints "180 ms".
        assertEquals("状态：已连接\n设备：OBDII\nMAC：AA:BB\n车速：0 km/h\n转速：812 rpm\n冷却液：-40 °C\n适配器电压：12.5 V\n协议：ISO 15765-4"
                + "\nECU 请求头：7E0\n车速更新：--\n转速更新：180 ms\n错误：超时", s.readable());
        // −40 °C printed above, but −101 prints "--".
        m.coolantC = -101;
        assertTrue(ObdVehicleDataProvider.Snapshot.from(m).readable().contains("冷却液：--"));
        ObdVehicleDataProvider.Snapshot none = ObdVehicleDataProvider.Snapshot.from(null);
        assertFalse(none.valid);
        // A null source gives the raw "UNCONFIGURED" state, not the Chinese label used for an
        // unconfigured manager.
        assertEquals("UNCONFIGURED", none.state);
    }
}
