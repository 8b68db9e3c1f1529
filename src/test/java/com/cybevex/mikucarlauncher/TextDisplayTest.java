package com.cybevex.mikucarlauncher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.cybevex.mikucarlauncher.MikuTextDisplayProtocolV2.Result;
import com.cybevex.mikucarlauncher.MikuTextDisplayProtocolV2.TextStyle;
import com.cybevex.mikucarlauncher.stubs.TextDisplayNodeStandIn;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextDisplayTest {
    private TextDisplayNodeStandIn node;
    private Context app;

    @Before
    public void setUp() {
        node = TextDisplayNodeStandIn.start();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("miku_car_launcher_settings", 0).edit()
                .putString("miku_text_node_ip", " " + node.ip() + " ").putBoolean("miku_text_node_enabled", true).commit();
    }

    @After
    public void tearDown() {
        MikuTextDisplayNodeController.resetTurnLinkSession();
        node.close();
    }

    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 6000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out: " + what);
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private JSONObject active() { return node.status().optJSONObject("active_message"); }

    @Test
    public void styledTextReachesDisplayTimedOrPersistentByProtocol() throws Exception {
        TextStyle red = new TextStyle();
        red.textColor = "ff0000";
        red.blinkEnabled = true;
        red.blinkType = "fade";
        red.blinkSpeedMs = 20;
        AtomicReference<String> message = new AtomicReference<>();
        MikuTextDisplayNodeController.sendShowStyled(app, "  前方施工 \"慢行\" \\ 😀 ", red, (ok, data, m) -> message.set(ok + m));
        until("styled text shown", () -> "前方施工 \"慢行\" \\ 😀".equals(node.activeText()));
        until("callback", () -> message.get() != null);
        assertTrue(message.get(), message.get().startsWith("true"));
        JSONObject a = active();
        assertEquals("#FFFF0000", a.getString("text_color"));
        assertEquals("fade", a.getString("blink_type"));
        assertEquals(100, a.getInt("blink_speed_ms"));
        assertTrue(node.status().getBoolean("message_active"));
        assertEquals("persistent_message", node.status().getString("display_source"));

        // An ordinary show carries no default_text to the node.
        assertTrue(MikuTextDisplayProtocolV2.sendShow2PayloadNow(app,
                new JSONObject().put("text", "定时").put("duration_ms", 5000).put("default_text", "篡改")).ok);
        until("timed text", () -> "定时".equals(node.activeText()));
        assertTrue(node.status().getBoolean("temporary_active"));
        assertTrue(active().getLong("remaining_ms") <= 5000 && active().getLong("remaining_ms") > 0);
        assertEquals("默认文字", node.status().getString("default_text"));

        // Protocol 3 has no persistent message: 0 goes out as 24 h.
        MikuTextDisplayProtocolV2.setProtocolVersion(app, 3);
        assertTrue(MikuTextDisplayProtocolV2.sendStyledTextNow(app, "协议三", new TextStyle()).ok);
        until("protocol 3 text", () -> "协议三".equals(node.activeText()));
        assertTrue(active().getLong("remaining_ms") > 86_000_000L);

        // Protocol 1 sends the bare text as legacy SHOW, without the style.
        MikuTextDisplayProtocolV2.setProtocolVersion(app, 1);
        Result<JSONObject> legacy = MikuTextDisplayProtocolV2.sendStyledTextNow(app, "旧协议", red);
        assertTrue(legacy.data.getBoolean("legacy"));
        until("legacy text", () -> "旧协议".equals(node.activeText()));
        assertEquals("#FFFFFFFF", active().getString("text_color"));
        assertFalse(active().getBoolean("blink_enabled"));
        assertTrue(node.status().getBoolean("message_active"));

        assertEquals("文字不能为空", MikuTextDisplayProtocolV2.sendStyledTextNow(app, "   ", red).message);
    }

    @Test
    public void settingsUpdateIsSanitizedAndReadBackDefaultTextUntouched() throws Exception {
        Result<MikuTextDisplayProtocolV2.RemoteSettings> r = MikuTextDisplayProtocolV2.updateSettingsNow(app, new JSONObject()
                .put("brightness", 40).put("blink_speed_ms", 99999).put("text_color", "00ff00").put("blink_type", "FADE")
                .put("show_ip", false).put("default_text", "篡改").put("text", "篡改").put("unknown", 1));
        assertTrue(r.message, r.ok);
        assertEquals(0.4f, r.data.brightness, 0.001f);
        assertEquals(10000, r.data.blinkSpeedMs);
        assertEquals("#FF00FF00", r.data.textColor);
        assertEquals("hard", r.data.blinkType);
        assertFalse(r.data.showIp);
        assertEquals("默认文字", r.data.defaultText);
        assertEquals("默认文字", node.activeText());
        assertEquals("默认文字", MikuTextDisplayProtocolV2.lastKnownDefaultText(app));

        Result<MikuTextDisplayProtocolV2.RemoteSettings> reset = MikuTextDisplayProtocolV2.resetSettingsNow(app);
        assertEquals(1.0f, reset.data.brightness, 0.001f);
        assertTrue(reset.data.showIp);
        assertEquals("#FFFFFFFF", MikuTextDisplayProtocolV2.readSettingsNow(app).data.textColor);

        // The default text is written from the settings screen alone.
        AtomicReference<String> refused = new AtomicReference<>();
        MikuTextDisplayProtocolV2.updateDefaultTextFromSettingsUi(null, "篡改", (ok, d, m) -> refused.set(ok + m));
        assertEquals("false默认文字只能在后窗文字屏设置页修改", refused.get());
        assertEquals("默认文字", node.status().getString("default_text"));
    }

    @Test
    public void clearRestoresDefaultTextAndStatusAndDefaultReads() throws Exception {
        assertTrue(MikuTextDisplayProtocolV2.sendStyledTextNow(app, "临时消息", null).ok);
        until("shown", () -> "临时消息".equals(node.activeText()));
        Result<JSONObject> status = MikuTextDisplayProtocolV2.readStatusNow(app);
        assertEquals("临时消息", status.data.getString("text"));
        assertTrue(MikuTextDisplayProtocolV2.clearTextNow(app).ok);
        until("default text back", () -> "默认文字".equals(node.activeText()));
        assertFalse(node.status().getBoolean("message_active"));
        Result<String> def = MikuTextDisplayProtocolV2.readDefaultTextNow(app);
        assertEquals("默认文字", def.data);
        assertEquals("默认文字", MikuTextDisplayProtocolV2.lastKnownDefaultText(app));
    }

    @Test
    public void backgroundUploadLimitsAndDelete() throws Exception {
        assertEquals("背景图为空", MikuTextDisplayProtocolV2.uploadBackgroundNow(app, new byte[0], "image/png").message);
        assertEquals("背景图超过 8MiB", MikuTextDisplayProtocolV2.uploadBackgroundNow(app,
                new byte[MikuTextDisplayProtocolV2.MAX_BACKGROUND_BYTES + 1], "image/png").message);
        assertFalse(MikuTextDisplayProtocolV2.readSettingsNow(app).data.backgroundImagePresent);
        Result<JSONObject> up = MikuTextDisplayProtocolV2.uploadBackgroundNow(app, new byte[MikuTextDisplayProtocolV2.MAX_BACKGROUND_BYTES], "image/jpeg");
        assertTrue(up.message, up.ok);
        JSONObject settings = MikuTextDisplayProtocolV2.readSettingsNow(app).data.raw;
        assertTrue(settings.getBoolean("background_image_present"));
        assertEquals(MikuTextDisplayProtocolV2.MAX_BACKGROUND_BYTES, settings.getInt("background_image_size"));
        assertEquals("image/jpeg", settings.getString("background_image_type"));
        assertTrue(MikuTextDisplayProtocolV2.deleteBackgroundNow(app).ok);
        until("background deleted", () -> !MikuTextDisplayProtocolV2.readSettingsNow(app).data.backgroundImagePresent);
    }

    @Test
    public void discoveryFindsTheNode() {
        System.setProperty("miku.text.discovery_ip", node.ip());
        Result<List<MikuTextDisplayProtocolV2.DeviceInfo>> found = MikuTextDisplayProtocolV2.discoverNow();
        assertTrue(found.message, found.ok);
        assertEquals(1, found.data.size());
        assertEquals(node.ip(), found.data.get(0).ip);
        assertEquals(4, found.data.get(0).protocol);
        assertEquals(47231, found.data.get(0).httpPort);
    }

    @Test
    public void noAddressFailsWithItsMessage() {
        app.getSharedPreferences("miku_car_launcher_settings", 0).edit().putString("miku_text_node_ip", "  ").commit();
        String none = "未设置后窗文字屏 IP";
        assertEquals(none, MikuTextDisplayProtocolV2.sendStyledTextNow(app, "x", null).message);
        assertEquals(none, MikuTextDisplayProtocolV2.readSettingsNow(app).message);
        assertEquals(none, MikuTextDisplayProtocolV2.readStatusNow(app).message);
        assertEquals(none, MikuTextDisplayProtocolV2.readDefaultTextNow(app).message);
        assertEquals(none, MikuTextDisplayProtocolV2.clearTextNow(app).message);
        assertEquals(none, MikuTextDisplayProtocolV2.deleteBackgroundNow(app).message);
    }
}
