/*
 * Handles all of the launcher's traffic with a networked rear-window text display node: sending
 * styled text, reading and patching its settings, reading and writing its default text, uploading
 * or clearing a background image, clearing text and discovering nodes. Each operation has a
 * blocking "Now" method that returns a Result, and most also have an async wrapper. The wrapper
 * runs the work on the shared IO pool and posts the outcome to the main-thread Handler through a
 * Callback. Most writes first send a UDP datagram to port 47230 and fall back to HTTP on port
 * 47231 only when that send throws. Settings and default-text writes then pause 180 ms and read
 * the device back. Outgoing SHOW and SETTINGS payloads pass through whitelist sanitizers, and in
 * this class the DEFAULT2 command is sent only on the path that requires a
 * MikuTextDisplayNodeSettingsActivity.
 */
package com.cybevex.mikucarlauncher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Miku 文字屏启动器专用协议封装。
 *
 * <p>设计原则：
 * <ul>
 *   <li>默认界面文字只允许 MikuTextDisplayNodeSettingsActivity 通过 DEFAULT2 写入。</li>
 *   <li>普通 SETTINGS/SHOW 载荷会被过滤，默认/未知字段不会被转发。</li>
 * </ul>
 */
public final class MikuTextDisplayProtocolV2 {

    /**
     * Log tag used only by sendUdp when a datagram send throws.
     */
    private static final String TAG = "MikuTextProtocol4";
    /**
     * Holds the protocol version chosen by the user. getProtocolVersion reads it and
     * sendShow2PayloadNow uses it to pick the SHOW wire format.
     */
    public static final String PREF_PROTOCOL_VERSION = "miku_text_node_protocol_version";

    // 默认设置和最近显示设置使用独立的持久化 key。
    public static final String PREF_PROMPT_TEXT_COLOR = "miku_text_node_prompt_text_color_v3";
    public static final String PREF_PROMPT_BLINK_ENABLED = "miku_text_node_prompt_blink_enabled_v3";
    public static final String PREF_PROMPT_BLINK_TYPE = "miku_text_node_prompt_blink_type_v3";
    public static final String PREF_PROMPT_BLINK_SPEED = "miku_text_node_prompt_blink_speed_v3";
    public static final String PREF_PROMPT_DURATION_MS = "miku_text_node_prompt_duration_ms_v3";

    /**
     * These keys are read by defaultStyle and written by saveDefaultStyle. They are separate from
     * the prompt keys above, so sending text never changes the stored defaults.
     */
    public static final String PREF_DEFAULT_TEXT_COLOR = "miku_text_node_default_text_color_v2";
    public static final String PREF_DEFAULT_BLINK_ENABLED = "miku_text_node_default_blink_enabled_v2";
    public static final String PREF_DEFAULT_BLINK_TYPE = "miku_text_node_default_blink_type_v2";
    public static final String PREF_DEFAULT_BLINK_SPEED = "miku_text_node_default_blink_speed_v2";
    public static final String PREF_DEFAULT_DURATION_MS = "miku_text_node_default_duration_ms_v3";
    /**
     * Local cache of the device's default text. It is refreshed by every successful remote read
     * that carries a default text and by a confirmed default-text write.
     */
    public static final String PREF_LAST_DEFAULT_TEXT = "miku_text_node_last_default_text_v3";

    // 0 表示“保持显示，不改默认”。
    public static final long DEFAULT_DURATION_MS = 0L;
    /**
     * Equals 24 × 60 × 60 × 1000 = 86,400,000 ms. It is the upper bound in clampDuration and also
     * replaces a 0 duration under protocol 3.
     */
    public static final long MAX_DURATION_MS = 24L * 60L * 60L * 1000L;
    /**
     * Fallback colour passed to normalizeColor for text, and the text colour that resetSettingsNow
     * sends.
     */
    public static final String DEFAULT_TEXT_COLOR = "#FFFFFFFF";
    /**
     * Fallback for background_color in the settings sanitizer and in RemoteSettings, and the value
     * that resetSettingsNow sends.
     */
    public static final String DEFAULT_BACKGROUND_COLOR = "#FF000000";
    /**
     * Lies inside the 100..10000 clamp range used for blink speeds. speedFromName also returns it
     * for any name other than slow or fast.
     */
    public static final int DEFAULT_BLINK_SPEED_MS = 700;
    /**
     * Equals 8 × 1024 × 1024 = 8,388,608 bytes. uploadBackgroundNow rejects larger images before
     * any network call.
     */
    public static final int MAX_BACKGROUND_BYTES = 8 * 1024 * 1024;

    /**
     * Shared by every async wrapper and by discover. Threads are created on demand, so several
     * blocking network calls can run at the same time.
     */
    private static final ExecutorService IO = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so every posted Callback runs on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private MikuTextDisplayProtocolV2() {
    }

    /**
     * Returned by every blocking operation. The fail helper always leaves data null. code carries
     * the HTTP status when an HTTP call decided the outcome, 409 for a default-text readback
     * mismatch, and 0 otherwise.
     */
    public static final class Result<T> {
        public final boolean ok;
        public final T data;
        public final String message;
        public final int code;

        Result(boolean ok, T data, String message, int code) {
            this.ok = ok;
            this.data = data;
            this.message = message;
            this.code = code;
        }
    }

    /**
     * Receives ok, data and message from a Result. The code field is not passed on.
     */
    public interface Callback<T> {
        void onResult(boolean ok, T data, String message);
    }

    /**
     * Mutable style holder. Field values are not checked on assignment; they are normalized only
     * in toJson and when a style is saved to preferences.
     */
    public static final class TextStyle {
        public String textColor = DEFAULT_TEXT_COLOR;
        public boolean blinkEnabled = false;
        public String blinkType = "hard";
        public int blinkSpeedMs = DEFAULT_BLINK_SPEED_MS;
        /** 显示时长是 SHOW/SHOW2 的参数；0 表示保持显示。 */
        public long displayDurationMs = DEFAULT_DURATION_MS;

        /**
         * All fields are Strings or primitives, so a field-by-field copy is enough to make the new
         * instance independent of this one.
         */
        public TextStyle copy() {
            TextStyle style = new TextStyle();
            style.textColor = textColor;
            style.blinkEnabled = blinkEnabled;
            style.blinkType = blinkType;
            style.blinkSpeedMs = blinkSpeedMs;
            style.displayDurationMs = displayDurationMs;
            return style;
        }

        /**
         * Builds a SHOW2 message with normalized values. For example, blinkSpeedMs 50 becomes 100,
         * displayDurationMs -5 becomes 0, blinkType "blink" becomes "hard" and null text becomes
         * "".
         */
        public JSONObject toJson(String text) throws Exception {
            JSONObject json = new JSONObject();
            json.put("text", text == null ? "" : text);
            json.put("text_color", normalizeColor(textColor, DEFAULT_TEXT_COLOR));
            json.put("blink_enabled", blinkEnabled);
            json.put("blink_type", normalizeBlinkType(blinkType));
            json.put("blink_speed_ms", clamp(blinkSpeedMs, 100, 10000));
            json.put("duration_ms", clampDuration(displayDurationMs));
            return json;
        }
    }

    /**
     * Describes a node that answered discovery. The defaults remain whenever a PONG reply omits a
     * field; 47230 and 47231 match the ports hard-coded in the UDP and HTTP helpers.
     */
    public static final class DeviceInfo {
        public String ip = "";
        public int udpPort = 47230;
        public int httpPort = 47231;
        public int protocol = 1;
        public String name = "MikuTextDisplayNode";
        public String raw = "";

        @Override
        public String toString() {
            // One-line label listing name, address, protocol and both ports, suitable for a device
            // picker.
            return name + " · " + ip + " · 协议 " + protocol + " · UDP " + udpPort + " / HTTP " + httpPort;
        }
    }

    /**
     * Returns "" when context is null or when nothing has been cached yet.
     */
    public static String lastKnownDefaultText(Context context) {
        return context == null ? "" : prefs(context).getString(PREF_LAST_DEFAULT_TEXT, "");
    }

    /**
     * A null text is stored as "", so a later read cannot tell a null write from an empty one.
     */
    public static void saveLastKnownDefaultText(Context context, String defaultText) {
        if (context == null) return;
        prefs(context).edit().putString(PREF_LAST_DEFAULT_TEXT, defaultText == null ? "" : defaultText).apply();
    }

    /**
     * 默认/通用显示样式，保存在本地偏好中。
     */
    public static TextStyle defaultStyle(Context context) {
        // Needs a non-null context, because prefs dereferences it. Stored values are normalized
        // again on read, so an out-of-range stored speed such as 20000 comes back as 10000.
        SharedPreferences prefs = prefs(context);
        TextStyle style = new TextStyle();
        style.textColor = normalizeColor(prefs.getString(PREF_DEFAULT_TEXT_COLOR, DEFAULT_TEXT_COLOR), DEFAULT_TEXT_COLOR);
        style.blinkEnabled = prefs.getBoolean(PREF_DEFAULT_BLINK_ENABLED, false);
        style.blinkType = normalizeBlinkType(prefs.getString(PREF_DEFAULT_BLINK_TYPE, "hard"));
        style.blinkSpeedMs = clamp(prefs.getInt(PREF_DEFAULT_BLINK_SPEED, DEFAULT_BLINK_SPEED_MS), 100, 10000);
        style.displayDurationMs = clampDuration(prefs.getLong(PREF_DEFAULT_DURATION_MS, DEFAULT_DURATION_MS));
        return style;
    }

    /**
     * Normalizes each field before writing. apply() writes asynchronously, but the in-memory
     * preferences are updated at once, so an immediate defaultStyle call sees the new values.
     */
    public static void saveDefaultStyle(Context context, TextStyle style) {
        if (context == null || style == null) return;
        prefs(context).edit()
                .putString(PREF_DEFAULT_TEXT_COLOR, normalizeColor(style.textColor, DEFAULT_TEXT_COLOR))
                .putBoolean(PREF_DEFAULT_BLINK_ENABLED, style.blinkEnabled)
                .putString(PREF_DEFAULT_BLINK_TYPE, normalizeBlinkType(style.blinkType))
                .putInt(PREF_DEFAULT_BLINK_SPEED, clamp(style.blinkSpeedMs, 100, 10000))
                .putLong(PREF_DEFAULT_DURATION_MS, clampDuration(style.displayDurationMs))
                .apply();
    }

    /**
     * 最近显示设置：用户发送文字后的显示样式，不触碰远端默认/通用设置。
     * 若尚未保存过文字设置，则用默认设置做初始值。
     */
    public static TextStyle promptStyle(Context context) {
        // Each field falls back on its own to the matching field of the default style. If only a
        // prompt colour was ever saved, blinking and duration still come from the defaults.
        SharedPreferences prefs = prefs(context);
        TextStyle fallback = defaultStyle(context);
        TextStyle style = new TextStyle();
        style.textColor = normalizeColor(prefs.getString(PREF_PROMPT_TEXT_COLOR, fallback.textColor), fallback.textColor);
        style.blinkEnabled = prefs.getBoolean(PREF_PROMPT_BLINK_ENABLED, fallback.blinkEnabled);
        style.blinkType = normalizeBlinkType(prefs.getString(PREF_PROMPT_BLINK_TYPE, fallback.blinkType));
        style.blinkSpeedMs = clamp(prefs.getInt(PREF_PROMPT_BLINK_SPEED, fallback.blinkSpeedMs), 100, 10000);
        style.displayDurationMs = clampDuration(prefs.getLong(PREF_PROMPT_DURATION_MS, fallback.displayDurationMs));
        return style;
    }

    /**
     * Unlike the read path, an invalid colour falls back to DEFAULT_TEXT_COLOR, not to the stored
     * default-style colour.
     */
    public static void savePromptStyle(Context context, TextStyle style) {
        if (context == null || style == null) return;
        prefs(context).edit()
                .putString(PREF_PROMPT_TEXT_COLOR, normalizeColor(style.textColor, DEFAULT_TEXT_COLOR))
                .putBoolean(PREF_PROMPT_BLINK_ENABLED, style.blinkEnabled)
                .putString(PREF_PROMPT_BLINK_TYPE, normalizeBlinkType(style.blinkType))
                .putInt(PREF_PROMPT_BLINK_SPEED, clamp(style.blinkSpeedMs, 100, 10000))
                .putLong(PREF_PROMPT_DURATION_MS, clampDuration(style.displayDurationMs))
                .apply();
    }

    public static int getProtocolVersion(Context context) {
        // 协议版本限制在 1..4，未保存时为 4。
        int saved = prefs(context).getInt(PREF_PROTOCOL_VERSION, 4);
        return clamp(saved, 1, 4);
    }

    /**
     * Out-of-range input is clamped before storing, so 7 is stored as 4 and 0 as 1.
     */
    public static void setProtocolVersion(Context context, int version) {
        prefs(context).edit().putInt(PREF_PROTOCOL_VERSION, clamp(version, 1, 4)).apply();
    }

    /** 异步发送带样式的文字；不写入默认设置。 */
    public static void sendStyledText(Context context, String text, TextStyle style, Callback<JSONObject> callback) {
        // Runs sendStyledTextNow on the IO pool and reports the outcome on the main thread.
        // Neither the default nor the prompt style is saved.
        runAsync(callback, () -> sendStyledTextNow(context, text, style));
    }

    /**
     * Trims the text and rejects empty or whitespace-only text before any network work. A null
     * style falls back to defaultStyle, not promptStyle. The built JSON then goes through the same
     * sanitize, duration and transport logic as any caller-built payload.
     */
    public static Result<JSONObject> sendStyledTextNow(Context context, String text, TextStyle style) {
        String clean = text == null ? "" : text.trim();
        if (clean.isEmpty()) return fail("文字不能为空", 0);
        try {
            TextStyle effective = style == null ? defaultStyle(context) : style;
            return sendShow2PayloadNow(context, effective.toJson(clean));
        } catch (Throwable e) {
            return fail(message(e), 0);
        }
    }

    /**
     * Needs a configured IP. Returns ok with the sanitized payload that was sent, or fail with the
     * target IP in the message; any exception becomes code 0.
     */
    public static Result<JSONObject> sendShow2PayloadNow(Context context, JSONObject messagePayload) {
        String ip = targetIp(context);
        if (ip.isEmpty()) return fail("未设置后窗文字屏 IP", 0);
        try {
            // The toString round trip makes a separate copy, so the later sanitizing and put calls
            // never change the caller's JSONObject.
            JSONObject incoming = messagePayload == null ? new JSONObject() : new JSONObject(messagePayload.toString());
            JSONObject payload = sanitizeShowPayload(incoming);
            // The sanitizer keeps only whitelisted keys, so a change in key count means something
            // was dropped. For example, {"text":"hi","default_text":"x"} shrinks from 2 keys to 1
            // and is logged.
            if (incoming.length() != payload.length()) {
                log(context, "SHOW_SANITIZE", ip,
                        "ordinary SHOW payload sanitized; default/unknown fields were not forwarded",
                        true, "default-text-write-lock");
            }
            // Text is taken after sanitizing. A missing text key gives "", which fails the same
            // way as blank text.
            String text = payload.optString("text", "");
            if (text.trim().isEmpty()) return fail("文字不能为空", 0);

            int protocol = getProtocolVersion(context);
            // Duration is read from the unsanitized copy but clamped the same way; a missing key
            // counts as 0. For example, 100,000,000 becomes 86,400,000.
            long requestedDuration = clampDuration(incoming.optLong("duration_ms", 0));
            long effectiveDuration = requestedDuration;
            // Example: protocol 3 with 0 sends 86,400,000. Protocols 2 and 4 send 0 unchanged.
            if (protocol == 3 && requestedDuration == 0L) {
                // 协议 3 下以最大时长代替 0；协议 4 中 0 才表示常驻。
                effectiveDuration = MAX_DURATION_MS;
            }
            // Written unconditionally, so the payload always carries duration_ms even when the
            // caller left it out.
            payload.put("duration_ms", effectiveDuration);
            // The semantics tag reads persistent only for protocol 4 or higher with a 0 duration.
            // Every other case is logged as timed or legacy.
            log(context, "SHOW2_DURATION_POLICY", ip,
                    "requested=" + (incoming.has("duration_ms") ? String.valueOf(requestedDuration) : "omitted")
                            + " effective=" + effectiveDuration + " protocol=" + protocol
                            + " semantics=" + (protocol >= 4 && effectiveDuration == 0L ? "persistent_active_message" : "timed_or_legacy_active_message"),
                    true, "default-text-write-lock");

            // 协议 1 使用旧的 UDP SHOW 命令，失败时走 HTTP /show。
            if (protocol < 2) {
                // Protocol 1 sends only "SHOW:" plus the plain text, so colour, blink and duration
                // are not transmitted. A true result only means the datagram left the socket.
                boolean legacyUdpOk = sendUdp(ip, "SHOW:" + text);
                if (legacyUdpOk) {
                    return ok(new JSONObject().put("legacy", true).put("text", text),
                            "已向 " + ip + " 使用旧 UDP SHOW 协议发送", 0);
                }
                // URL-encodes the text for the query string. For example, "a b" becomes "a+b".
                Result<JSONObject> http = httpGetJson(ip, "/show?text=" + url(text));
                return http.ok ? http : fail("目标 " + ip + "：旧 UDP 发送失败；HTTP 备用失败：" + http.message, http.code);
            }

            // Protocols 2 to 4 send the whole sanitized JSON after a "SHOW2:" prefix in a single
            // datagram.
            boolean udpOk = sendUdp(ip, "SHOW2:" + payload.toString());
            if (udpOk) {
                log(context, "SHOW2", ip, payload.toString(), true, "udp");
                return ok(payload, "已向 " + ip + " 通过 UDP SHOW2 发送", 0);
            }
            // Reached only when sendUdp threw. The same JSON is then POSTed as the request body.
            Result<JSONObject> http = httpJson(ip, "POST", "/show",
                    payload.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
            log(context, "SHOW2", ip, payload.toString(), http.ok, "http-fallback");
            return http.ok
                    ? ok(payload, "UDP Socket 发送失败，已向 " + ip + " 通过 HTTP 备用发送", http.code)
                    : fail("目标 " + ip + "：UDP Socket 发送失败；HTTP 备用失败：" + http.message, http.code);
        } catch (Throwable e) {
            return fail("目标 " + ip + "：" + message(e), 0);
        }
    }

    /**
     * Async wrapper for readSettingsNow. The Callback receives the parsed RemoteSettings or a
     * combined error message.
     */
    public static void readSettings(Context context, Callback<RemoteSettings> callback) {
        runAsync(callback, () -> readSettingsNow(context));
    }

    /**
     * Tries HTTP /settings first and then UDP GET_SETTINGS with a 1000 ms timeout. This is the
     * reverse of the order in readDefaultTextNow. On total failure it returns the HTTP status
     * code.
     */
    public static Result<RemoteSettings> readSettingsNow(Context context) {
        String ip = targetIp(context);
        if (ip.isEmpty()) return fail("未设置后窗文字屏 IP", 0);
        Result<JSONObject> http = httpGetJson(ip, "/settings");
        if (http.ok) {
            RemoteSettings settings = RemoteSettings.from(http.data);
            // The cache is updated only when the reply actually contains default_text, so an older
            // device that omits the key does not wipe the cached text.
            if (settings.defaultTextPresent) saveLastKnownDefaultText(context, settings.defaultText);
            return ok(settings, "已读取后窗屏真实设置", http.code);
        }
        Result<JSONObject> udp = udpRequestJson(ip, "GET_SETTINGS", 1000);
        if (udp.ok) {
            RemoteSettings settings = RemoteSettings.from(udp.data);
            if (settings.defaultTextPresent) saveLastKnownDefaultText(context, settings.defaultText);
            return ok(settings, "已通过 UDP 读取设置", 0);
        }
        return fail("读取设置失败：HTTP " + http.message + "；UDP " + udp.message, http.code);
    }

    public static void readStatus(Context context, Callback<JSONObject> callback) {
        runAsync(callback, () -> readStatusNow(context));
    }

    /**
     * HTTP only, with no UDP fallback. The device's JSON is returned as it came.
     */
    public static Result<JSONObject> readStatusNow(Context context) {
        String ip = targetIp(context);
        if (ip.isEmpty()) return fail("未设置后窗文字屏 IP", 0);
        return httpGetJson(ip, "/status");
    }

    /**
     * 普通设置下发：只允许显式传入的受控字段进入后窗屏。
     */
    public static void updateSettings(Context context, JSONObject patch, Callback<RemoteSettings> callback) {
        runAsync(callback, () -> updateSettingsNow(context, patch));
    }

    /**
     * Sanitizes the patch, sends it by UDP "SETTINGS:" or by HTTP POST, pauses 180 ms and then
     * returns whatever the device reports. Fields are not compared with the patch, so success
     * means the device answered the readback.
     */
    public static Result<RemoteSettings> updateSettingsNow(Context context, JSONObject patch) {
        String ip = targetIp(context);
        if (ip.isEmpty()) return fail("未设置后窗文字屏 IP", 0);
        try {
            JSONObject incoming = patch == null ? new JSONObject() : new JSONObject(patch.toString());
            JSONObject payload = sanitizeSettingsPayload(incoming);
            if (incoming.length() != payload.length()) {
                log(context, "SETTINGS_SANITIZE", ip,
                        "ordinary settings payload sanitized; default/unknown fields were not forwarded",
                        true, "default-text-write-lock");
            }
            // A patch holding only dropped keys, such as {"default_text":"x"}, sends nothing and
            // simply returns the current remote settings.
            if (payload.length() == 0) return readSettingsNow(context);
            boolean udpOk = sendUdp(ip, "SETTINGS:" + payload.toString());
            if (!udpOk) {
                Result<JSONObject> http = httpJson(ip, "POST", "/settings",
                        payload.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
                if (!http.ok) return fail("目标 " + ip + " 的 HTTP 备用失败：" + http.message, http.code);
            }
            // The short pause gives the node time to apply the command before the readback.
            sleepBriefly();
            Result<RemoteSettings> afterRead = readSettingsNow(context);
            if (afterRead.ok) return afterRead;
            return fail("设置命令已发送，但无法从接收端回读验证：" + afterRead.message, afterRead.code);
        } catch (Throwable e) {
            return fail(message(e), 0);
        }
    }

    /** 读取接收端的默认界面文字。 */
    public static void readDefaultText(Context context, Callback<String> callback) {
        runAsync(callback, () -> readDefaultTextNow(context));
    }

    /**
     * Tries UDP GET_DEFAULT, then UDP DEFAULT?, then HTTP /default. Each UDP query may wait up to
     * 1000 ms before HTTP is tried. Any successful reply, even an empty text, overwrites the local
     * cache.
     */
    public static Result<String> readDefaultTextNow(Context context) {
        String ip = targetIp(context);
        if (ip.isEmpty()) return fail("未设置后窗文字屏 IP", 0);
        Result<String> udp = udpRequestText(ip, "GET_DEFAULT", 1000);
        if (!udp.ok) udp = udpRequestText(ip, "DEFAULT?", 1000);
        if (udp.ok) {
            String text = parseDefaultTextResponse(udp.data);
            saveLastKnownDefaultText(context, text);
            return ok(text, "已通过 UDP 读取默认界面文字", 0);
        }
        Result<JSONObject> http = httpGetJson(ip, "/default");
        if (http.ok) {
            String text = extractDefaultText(http.data);
            saveLastKnownDefaultText(context, text);
            return ok(text, "UDP 读取失败，已通过 HTTP /default 读取默认界面文字", http.code);
        }
        // The combined message reports the last UDP error. The code comes from HTTP.
        return fail("读取默认界面文字失败：UDP " + udp.message + "；HTTP " + http.message, http.code);
    }

    /**
     * The parameter type limits callers to the settings activity. A null activity makes the
     * callback fire at once on the calling thread instead of through MAIN.
     */
    static void updateDefaultTextFromSettingsUi(MikuTextDisplayNodeSettingsActivity activity,
                                                String defaultText,
                                                Callback<RemoteSettings> callback) {
        if (activity == null) {
            if (callback != null) callback.onResult(false, null, "默认文字只能在后窗文字屏设置页修改");
            return;
        }
        runAsync(callback, () -> updateDefaultTextAuthorizedNow(activity, defaultText));
    }

    /**
     * Sends the text, pauses, reads it back through readDefaultTextNow and requires an exact,
     * case- and whitespace-sensitive match. A mismatch returns code 409. On success the result is
     * merged into a fresh settings read so the UI gets full settings with the confirmed text.
     */
    private static Result<RemoteSettings> updateDefaultTextAuthorizedNow(Context context, String defaultText) {
        String ip = targetIp(context);
        if (ip.isEmpty()) return fail("未设置后窗文字屏 IP", 0);
        try {
            // A null argument is sent as "", which asks the node to set an empty default text.
            String text = defaultText == null ? "" : defaultText;
            JSONObject payload = new JSONObject().put("text", text);
            // 默认文字只经 DEFAULT2 命令写入，失败时走 HTTP /default。
            boolean udpOk = sendUdp(ip, "DEFAULT2:" + payload.toString());
            if (!udpOk) {
                Result<JSONObject> http = httpJson(ip, "POST", "/default",
                        payload.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
                if (!http.ok) return fail("目标 " + ip + " 默认界面文字设置失败：" + http.message, http.code);
            }
            sleepBriefly();
            Result<String> verify = readDefaultTextNow(context);
            if (!verify.ok) return fail("默认界面文字命令已发送，但专用接口回读失败：" + verify.message, verify.code);
            if (!text.equals(verify.data)) {
                return fail("默认界面文字回读不一致，接收端返回："
                        + verify.data, 409);
            }
            saveLastKnownDefaultText(context, text);
            Result<RemoteSettings> merged = readSettingsNow(context);
            if (merged.ok && merged.data != null) {
                // The confirmed text overrides whatever readSettingsNow reported, because its HTTP
                // or UDP settings reply may lag or omit default_text.
                merged.data.defaultText = text;
                merged.data.defaultTextPresent = true;
                return ok(merged.data, "默认界面文字已通过专用 DEFAULT 接口保存并回读确认", merged.code);
            }
            // If the settings read fails after a confirmed write, the result is still ok. The
            // returned object has library defaults for every field except the confirmed default
            // text.
            RemoteSettings fallback = new RemoteSettings();
            fallback.defaultText = text;
            fallback.defaultTextPresent = true;
            return ok(fallback, "默认界面文字已通过专用 DEFAULT 接口保存并回读确认", 0);
        } catch (Throwable e) {
            return fail(message(e), 0);
        }
    }

    public static void resetSettings(Context context, Callback<RemoteSettings> callback) {
        runAsync(callback, () -> resetSettingsNow(context));
    }

    /**
     * Sends a fixed factory payload through updateSettingsNow, so it is sanitized (all nine keys
     * pass) and verified by readback. It carries no default_text, so the default text is left
     * unchanged, and it only disables the background image rather than deleting it.
     */
    public static Result<RemoteSettings> resetSettingsNow(Context context) {
        try {
            JSONObject reset = new JSONObject()
                    .put("text_color", DEFAULT_TEXT_COLOR)
                    .put("background_color", DEFAULT_BACKGROUND_COLOR)
                    .put("show_ip", true)
                    .put("keep_screen_on", true)
                    .put("brightness", 1.0)
                    .put("blink_enabled", false)
                    .put("blink_type", "hard")
                    .put("blink_speed_ms", DEFAULT_BLINK_SPEED_MS)
                    .put("background_image_enabled", false);
            return updateSettingsNow(context, reset);
        } catch (Throwable e) {
            return fail(message(e), 0);
        }
    }

    public static void uploadBackground(Context context, byte[] imageBytes, String mimeType, Callback<JSONObject> callback) {
        runAsync(callback, () -> uploadBackgroundNow(context, imageBytes, mimeType));
    }

    /**
     * HTTP only, since images up to 8 MiB are far beyond one datagram. Checks run in this order:
     * IP, empty, size. A 9,000,000-byte image is rejected, and a null MIME type is sent as
     * application/octet-stream.
     */
    public static Result<JSONObject> uploadBackgroundNow(Context context, byte[] imageBytes, String mimeType) {
        String ip = targetIp(context);
        if (ip.isEmpty()) return fail("未设置后窗文字屏 IP", 0);
        if (imageBytes == null || imageBytes.length == 0) return fail("背景图为空", 0);
        if (imageBytes.length > MAX_BACKGROUND_BYTES) return fail("背景图超过 8MiB", 0);
        Result<JSONObject> http = httpJson(ip, "POST", "/settings/background", imageBytes,
                mimeType == null ? "application/octet-stream" : mimeType);
        return http.ok ? http : fail("目标 " + ip + " 背景图上传失败：" + http.message, http.code);
    }

    public static void deleteBackground(Context context, Callback<JSONObject> callback) {
        runAsync(callback, () -> deleteBackgroundNow(context));
    }

    /**
     * Tries UDP "BACKGROUND:CLEAR" first. A successful send returns an empty JSONObject and code
     * 0, with no confirmation from the device.
     */
    public static Result<JSONObject> deleteBackgroundNow(Context context) {
        String ip = targetIp(context);
        if (ip.isEmpty()) return fail("未设置后窗文字屏 IP", 0);

        boolean udpSent = sendUdp(ip, "BACKGROUND:CLEAR");
        if (udpSent) {
            return ok(new JSONObject(), "已向 " + ip + " 发送 UDP BACKGROUND:CLEAR", 0);
        }

        // httpJson writes a body only for POST and PUT, so the empty array is not sent with
        // DELETE.
        Result<JSONObject> http = httpJson(ip, "DELETE", "/settings/background", new byte[0], "application/json");
        return http.ok
                ? http
                : fail("目标 " + ip + "：UDP 删除命令发送失败；HTTP 删除备用失败：" + http.message, http.code);
    }

    public static void clearText(Context context, Callback<JSONObject> callback) {
        runAsync(callback, () -> clearTextNow(context));
    }

    /**
     * Sends UDP "CLEAR" and falls back to HTTP GET /clear only when the send throws.
     */
    public static Result<JSONObject> clearTextNow(Context context) {
        String ip = targetIp(context);
        if (ip.isEmpty()) return fail("未设置后窗文字屏 IP", 0);
        boolean udp = sendUdp(ip, "CLEAR");
        if (udp) return ok(new JSONObject(), "已向 " + ip + " 发送 UDP CLEAR", 0);
        Result<JSONObject> http = httpGetJson(ip, "/clear");
        return http.ok ? http : fail("目标 " + ip + "：UDP CLEAR 发送失败；HTTP 备用失败：" + http.message, http.code);
    }

    /**
     * Does not use runAsync, because discoverNow catches its own exceptions. The context argument
     * is not used.
     */
    public static void discover(Context context, Callback<List<DeviceInfo>> callback) {
        IO.execute(() -> {
            Result<List<DeviceInfo>> result = discoverNow();
            MAIN.post(() -> {
                if (callback != null) callback.onResult(result.ok, result.data, result.message);
            });
        });
    }

    public static Result<List<DeviceInfo>> discoverNow() {
        DatagramSocket socket = null;
        Map<String, DeviceInfo> devices = new LinkedHashMap<>();
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            // The 350 ms receive timeout lets the loop recheck the deadline, so collection can
            // overrun 1200 ms by up to about 350 ms.
            socket.setSoTimeout(350);
            byte[] ping = "PING".getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(ping, ping.length,
                    InetAddress.getByName(System.getProperty("miku.text.discovery_ip", "255.255.255.255")), 47230));
            long deadline = System.currentTimeMillis() + 1200L;
            while (System.currentTimeMillis() < deadline) {
                try {
                    // Replies longer than 4096 bytes are truncated by DatagramSocket and may then
                    // fail JSON parsing in parsePong.
                    byte[] in = new byte[4096];
                    DatagramPacket packet = new DatagramPacket(in, in.length);
                    socket.receive(packet);
                    String text = new String(packet.getData(), packet.getOffset(), packet.getLength(),
                            StandardCharsets.UTF_8).trim();
                    // The PONG prefix is matched case-insensitively. Any other datagram is skipped
                    // without ending the wait.
                    if (!text.toUpperCase(Locale.US).startsWith("PONG")) continue;
                    DeviceInfo device = parsePong(packet.getAddress().getHostAddress(), text);
                    // The key may come from the reply's own "ip" field rather than the sender
                    // address, so two senders reporting the same ip collapse into one entry.
                    devices.put(device.ip, device);
                } catch (SocketTimeoutException timeout) {
                    // 继续等待，直到发现阶段截止。
                }
            }
            return ok(new ArrayList<>(devices.values()),
                    devices.isEmpty() ? "未发现设备" : "发现 " + devices.size() + " 台文字屏", 0);
        } catch (Throwable e) {
            return fail(message(e), 0);
        } finally {
            if (socket != null) socket.close();
        }
    }

    /**
     * Blocking task run by runAsync. It returns a Result instead of throwing.
     */
    private interface Work<T> {
        Result<T> run();
    }

    /**
     * Any Throwable from the work is turned into a fail Result, so a non-null callback is always
     * posted. A null callback still lets the work run, and its result is dropped.
     */
    private static <T> void runAsync(Callback<T> callback, Work<T> work) {
        IO.execute(() -> {
            Result<T> result;
            try {
                result = work.run();
            } catch (Throwable e) {
                result = fail(message(e), 0);
            }
            // Effectively final copy needed to capture the result in the posted lambda.
            Result<T> posted = result;
            MAIN.post(() -> {
                if (callback != null) callback.onResult(posted.ok, posted.data, posted.message);
            });
        });
    }

    /**
     * Keeps at most six keys: text, text_color, blink_enabled, blink_type, blink_speed_ms and
     * duration_ms. Each kept key is normalized and absent keys are not added. For example,
     * {"text":"hi","foo":1} becomes {"text":"hi"}.
     */
    private static JSONObject sanitizeShowPayload(JSONObject source) throws Exception {
        JSONObject out = new JSONObject();
        if (source == null) return out;
        if (source.has("text")) out.put("text", source.optString("text", ""));
        if (source.has("text_color")) out.put("text_color", normalizeColor(source.optString("text_color"), DEFAULT_TEXT_COLOR));
        if (source.has("blink_enabled")) out.put("blink_enabled", source.optBoolean("blink_enabled", false));
        if (source.has("blink_type")) out.put("blink_type", normalizeBlinkType(source.optString("blink_type")));
        if (source.has("blink_speed_ms")) out.put("blink_speed_ms", clamp(source.optInt("blink_speed_ms", DEFAULT_BLINK_SPEED_MS), 100, 10000));
        if (source.has("duration_ms")) out.put("duration_ms", clampDuration(source.optLong("duration_ms", 0)));
        return out;
    }

    /**
     * Keeps at most nine display keys. text and default_text are never kept, so this path cannot
     * change the default text.
     */
    private static JSONObject sanitizeSettingsPayload(JSONObject source) throws Exception {
        JSONObject out = new JSONObject();
        if (source == null) return out;
        if (source.has("text_color")) out.put("text_color", normalizeColor(source.optString("text_color"), DEFAULT_TEXT_COLOR));
        if (source.has("background_color")) out.put("background_color", normalizeColor(source.optString("background_color"), DEFAULT_BACKGROUND_COLOR));
        if (source.has("show_ip")) out.put("show_ip", source.optBoolean("show_ip", true));
        if (source.has("keep_screen_on")) out.put("keep_screen_on", source.optBoolean("keep_screen_on", true));
        // Values above 1 are read as percentages: 80 becomes 0.8, 150 becomes 1.0 and 0 becomes
        // the 0.05 floor.
        if (source.has("brightness")) {
            double value = source.optDouble("brightness", 1.0);
            if (value > 1.0) value /= 100.0;
            out.put("brightness", Math.max(0.05, Math.min(1.0, value)));
        }
        if (source.has("blink_enabled")) out.put("blink_enabled", source.optBoolean("blink_enabled", false));
        if (source.has("blink_type")) out.put("blink_type", normalizeBlinkType(source.optString("blink_type")));
        if (source.has("blink_speed_ms")) out.put("blink_speed_ms", clamp(source.optInt("blink_speed_ms", DEFAULT_BLINK_SPEED_MS), 100, 10000));
        if (source.has("background_image_enabled")) out.put("background_image_enabled", source.optBoolean("background_image_enabled", false));
        return out;
    }

    /**
     * If the reply contains '{', the rest is parsed as JSON. If parsing fails, or there is no
     * brace, it falls back to key=value parsing. The sender address is kept unless the reply
     * supplies an ip.
     */
    private static DeviceInfo parsePong(String sourceIp, String raw) {
        DeviceInfo info = new DeviceInfo();
        info.ip = sourceIp;
        info.raw = raw;
        try {
            int brace = raw.indexOf('{');
            if (brace >= 0) {
                JSONObject json = new JSONObject(raw.substring(brace));
                info.ip = json.optString("ip", sourceIp);
                // Accepts both udp_port and udp, with udp_port taking priority. http_port and http
                // work the same way below.
                info.udpPort = json.optInt("udp_port", json.optInt("udp", info.udpPort));
                info.httpPort = json.optInt("http_port", json.optInt("http", info.httpPort));
                info.protocol = json.optInt("protocol", info.protocol);
                info.name = json.optString("name", info.name);
                return info;
            }
        } catch (Throwable ignored) {
        }
        // Removes "PONG", then treats ':', ',' and ';' all as separators. For example,
        // "PONG:name=Rear;http=8080" yields name Rear and HTTP port 8080. Values that contain ':'
        // are cut at it.
        String[] parts = raw.replace("PONG", "").replace(':', ';').replace(',', ';').split(";");
        for (String part : parts) {
            int equals = part.indexOf('=');
            // Skips pieces with no '=' or with '=' as the first character, such as the empty piece
            // left by the leading ':'.
            if (equals <= 0) continue;
            String key = part.substring(0, equals).trim().toLowerCase(Locale.US);
            String value = part.substring(equals + 1).trim();
            try {
                // Keys containing udp or http match loosely, so udp_port also matches. A number
                // that fails to parse leaves the default in place.
                if ("ip".equals(key)) info.ip = value;
                else if (key.contains("udp")) info.udpPort = Integer.parseInt(value);
                else if (key.contains("http")) info.httpPort = Integer.parseInt(value);
                else if ("protocol".equals(key)) info.protocol = Integer.parseInt(value);
                else if ("name".equals(key)) info.name = value;
            } catch (Throwable ignored) {
            }
        }
        return info;
    }

    /**
     * Looks inside a "data" object when there is one, otherwise at the top level. "text" wins over
     * "default_text", and "" is returned when neither exists.
     */
    private static String extractDefaultText(JSONObject json) {
        if (json == null) return "";
        JSONObject data = json.optJSONObject("data");
        if (data == null) data = json;
        if (data.has("text")) return data.optString("text", "");
        if (data.has("default_text")) return data.optString("default_text", "");
        return "";
    }

    /**
     * A reply containing '{' is parsed as JSON from that brace. Otherwise, or if parsing fails,
     * known prefixes are stripped. For example, "DEFAULT:Hello" gives "Hello", and the text after
     * "DEFAULT2:" is trimmed.
     */
    private static String parseDefaultTextResponse(String raw) {
        if (raw == null) return "";
        String text = raw.trim();
        try {
            int brace = text.indexOf('{');
            if (brace >= 0) return extractDefaultText(new JSONObject(text.substring(brace)));
        } catch (Throwable ignored) {
        }
        if (text.startsWith("DEFAULT2:")) text = text.substring("DEFAULT2:".length()).trim();
        // After a DEFAULT2: prefix is removed, a DEFAULT: prefix that follows is removed too. No
        // trim is applied after DEFAULT:.
        if (text.startsWith("DEFAULT:")) text = text.substring("DEFAULT:".length());
        return text;
    }

    /**
     * Uses a fresh unconnected socket, sends one command and waits for one reply up to timeoutMs.
     * A timeout or any other exception becomes fail with code 0. The reply is trimmed.
     */
    private static Result<String> udpRequestText(String ip, String command, int timeoutMs) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeoutMs);
            byte[] body = command.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(body, body.length, InetAddress.getByName(ip), 47230));
            // 65507 bytes is the largest UDP payload over IPv4, so any single reply fits.
            byte[] in = new byte[65507];
            DatagramPacket packet = new DatagramPacket(in, in.length);
            socket.receive(packet);
            return ok(new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8).trim(), "UDP response", 0);
        } catch (Throwable e) {
            return fail(message(e), 0);
        } finally {
            if (socket != null) socket.close();
        }
    }

    /**
     * Same exchange as udpRequestText. Any prefix before the first '{' is dropped, and a reply
     * without valid JSON becomes fail.
     */
    private static Result<JSONObject> udpRequestJson(String ip, String command, int timeoutMs) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeoutMs);
            byte[] body = command.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(body, body.length, InetAddress.getByName(ip), 47230));
            byte[] in = new byte[65507];
            DatagramPacket packet = new DatagramPacket(in, in.length);
            socket.receive(packet);
            String text = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8).trim();
            int brace = text.indexOf('{');
            if (brace >= 0) text = text.substring(brace);
            return ok(new JSONObject(text), "UDP response", 0);
        } catch (Throwable e) {
            return fail(message(e), 0);
        } finally {
            if (socket != null) socket.close();
        }
    }

    /**
     * Returns true as soon as send returns. UDP gives no delivery acknowledgement, so true does
     * not mean the device received the command.
     */
    static boolean sendUdp(String ip, String command) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            byte[] body = command.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(body, body.length, InetAddress.getByName(ip), 47230));
            return true;
        } catch (Throwable e) {
            Log.w(TAG, "UDP failed", e);
            return false;
        } finally {
            if (socket != null) socket.close();
        }
    }

    private static Result<JSONObject> httpGetJson(String ip, String path) {
        return httpJson(ip, "GET", path, null, null);
    }

    private static Result<JSONObject> httpJson(String ip, String method, String path, byte[] body, String contentType) {
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            connection = (HttpURLConnection) new URL("http://" + ip + ":47231" + path).openConnection();
            connection.setConnectTimeout(1400);
            connection.setReadTimeout(1800);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            // A body is written only for POST and PUT. setFixedLengthStreamingMode sends a
            // Content-Length header instead of buffering the whole upload.
            if (body != null && ("POST".equals(method) || "PUT".equals(method))) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType == null ? "application/octet-stream" : contentType);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream output = connection.getOutputStream();
                output.write(body);
                output.flush();
                output.close();
            }
            int code = connection.getResponseCode();
            // Error statuses are read from the error stream so the node's JSON error message can
            // still be reported.
            input = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String raw = read(input);
            // An empty body becomes {}. A non-JSON body throws and becomes fail with code 0, even
            // for a 200 status.
            JSONObject json = raw.trim().isEmpty() ? new JSONObject() : new JSONObject(raw);
            return code >= 200 && code < 400
                    ? ok(json, "HTTP " + code, code)
                    : fail(json.optString("message", "HTTP " + code), code);
        } catch (Throwable e) {
            return fail(message(e), 0);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable ignored) {
                }
            }
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Reads to end of stream and decodes as UTF-8. A null stream, such as a missing error stream,
     * yields "".
     */
    private static String read(InputStream input) throws Exception {
        if (input == null) return "";
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) >= 0) output.write(buffer, 0, count);
        return output.toString("UTF-8");
    }

    /**
     * Restores the interrupt flag if the sleep is interrupted, so the caller's thread still sees
     * the interrupt.
     */
    private static void sleepBriefly() {
        try {
            Thread.sleep(180);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A null context gives "", which every caller treats as "IP not configured".
     */
    private static String targetIp(Context context) {
        return context == null ? "" : MikuTextDisplayNodeController.getIp(context);
    }

    /**
     * Form-encodes as UTF-8, so spaces become '+'. Returns "" if encoding throws.
     */
    private static String url(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Falls back to the exception's simple class name when the message is empty. For example, a
     * SocketTimeoutException without a message becomes "SocketTimeoutException".
     */
    private static String message(Throwable e) {
        String value = e == null ? "未知错误" : e.getMessage();
        return TextUtils.isEmpty(value) ? e.getClass().getSimpleName() : value;
    }

    /**
     * All keys in this class live in this one private preferences file. A null context throws
     * here, so the public methods that call it without a null check require a non-null context.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE);
    }

    /**
     * Example: clamp(50, 100, 10000) gives 100, and clamp(20000, 100, 10000) gives 10000.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Negative values become 0 and values above 86,400,000 are capped there, so 0 means "stay
     * shown" everywhere.
     */
    public static long clampDuration(long value) {
        return Math.max(0L, Math.min(MAX_DURATION_MS, value));
    }

    private static <T> Result<T> ok(T data, String message, int code) {
        return new Result<>(true, data, message, code);
    }

    private static <T> Result<T> fail(String message, int code) {
        return new Result<>(false, null, message, code);
    }

    /**
     * Skipped when context is null. Otherwise it writes one debug line under the TEXT_SCREEN_V4
     * tag that holds the operation, IP, transport, success flag and detail.
     */
    private static void log(Context context, String type, String target, String detail, boolean success, String transport) {
        if (context == null) return;
        DebugLogManager.log(context, "TEXT_SCREEN_V4", "op=" + type
                + " ip=" + target + " transport=" + transport + " ok=" + success + " payload=" + detail);
    }

    /**
     * Settings as reported by the node. Every field keeps its default when the reply lacks that
     * key.
     */
    public static final class RemoteSettings {
        public String textColor = DEFAULT_TEXT_COLOR;
        public String backgroundColor = DEFAULT_BACKGROUND_COLOR;
        public boolean showIp = true;
        public boolean keepScreenOn = true;
        public float brightness = 1.0f;
        public boolean blinkEnabled = false;
        public String blinkType = "hard";
        public int blinkSpeedMs = DEFAULT_BLINK_SPEED_MS;
        public boolean backgroundImageEnabled = false;
        public boolean backgroundImagePresent = false;
        public String defaultText = "";
        public boolean defaultTextPresent = false;
        public JSONObject raw = new JSONObject();

        /**
         * Unwraps "data", then "settings", then the top level, and raw keeps the unwrapped object.
         * defaultTextPresent lets callers tell a missing default_text apart from an empty one.
         */
        public static RemoteSettings from(JSONObject source) {
            RemoteSettings settings = new RemoteSettings();
            if (source == null) return settings;
            JSONObject data = source.optJSONObject("data");
            if (data == null) data = source.optJSONObject("settings");
            if (data == null) data = source;
            settings.raw = data;
            settings.textColor = normalizeColor(data.optString("text_color", DEFAULT_TEXT_COLOR), DEFAULT_TEXT_COLOR);
            settings.backgroundColor = normalizeColor(data.optString("background_color", DEFAULT_BACKGROUND_COLOR), DEFAULT_BACKGROUND_COLOR);
            settings.showIp = data.optBoolean("show_ip", true);
            settings.keepScreenOn = data.optBoolean("keep_screen_on", true);
            double brightness = data.optDouble("brightness", 1.0);
            // Uses the same percentage rule as the settings sanitizer: 60 becomes 0.6, and the
            // result stays within 0.05 to 1.0.
            if (brightness > 1.0) brightness /= 100.0;
            settings.brightness = (float) Math.max(0.05, Math.min(1.0, brightness));
            settings.blinkEnabled = data.optBoolean("blink_enabled", false);
            settings.blinkType = normalizeBlinkType(data.optString("blink_type", "hard"));
            // A numeric blink_speed_ms takes priority. Otherwise a named blink_speed is mapped, so
            // "slow" gives 1200 and a missing name gives 700.
            settings.blinkSpeedMs = clamp(data.optInt("blink_speed_ms", speedFromName(data.optString("blink_speed", "normal"))), 100, 10000);
            settings.backgroundImageEnabled = data.optBoolean("background_image_enabled", false);
            // Accepts either background_image_present or has_background_image, with the first
            // taking priority.
            settings.backgroundImagePresent = data.optBoolean("background_image_present", data.optBoolean("has_background_image", false));
            settings.defaultTextPresent = data.has("default_text");
            settings.defaultText = data.optString("default_text", "");
            return settings;
        }

        /**
         * Produces exactly the nine keys the settings sanitizer keeps, so passing this to
         * updateSettingsNow drops nothing.
         */
        public JSONObject toJson() throws Exception {
            return new JSONObject()
                    .put("text_color", normalizeColor(textColor, DEFAULT_TEXT_COLOR))
                    .put("background_color", normalizeColor(backgroundColor, DEFAULT_BACKGROUND_COLOR))
                    .put("show_ip", showIp)
                    .put("keep_screen_on", keepScreenOn)
                    .put("brightness", Math.max(0.05f, Math.min(1.0f, brightness)))
                    .put("blink_enabled", blinkEnabled)
                    .put("blink_type", normalizeBlinkType(blinkType))
                    .put("blink_speed_ms", clamp(blinkSpeedMs, 100, 10000))
                    .put("background_image_enabled", backgroundImageEnabled);
        }

        /** 与 toJson 相同，默认文字存在时一并输出 default_text。 */
        public JSONObject toJsonIncludingDefaultText() throws Exception {
            JSONObject json = toJson();
            if (defaultTextPresent) json.put("default_text", defaultText == null ? "" : defaultText);
            return json;
        }
    }

    /**
     * Delegates to TextDisplayColorPicker.normalize with the given fallback.
     */
    public static String normalizeColor(String value, String fallback) {
        return TextDisplayColorPicker.normalize(value, fallback);
    }

    /**
     * Exact, case-sensitive match. "Fade", null and any other value all become "hard".
     */
    public static String normalizeBlinkType(String value) {
        return "fade".equals(value) || "double".equals(value) ? value : "hard";
    }

    /**
     * Case-insensitive. Unknown names, "normal" and null all give 700.
     */
    public static int speedFromName(String value) {
        if ("slow".equalsIgnoreCase(value)) return 1200;
        if ("fast".equalsIgnoreCase(value)) return 360;
        return DEFAULT_BLINK_SPEED_MS;
    }

    /**
     * Clamps first, so a negative input gets the same label as 0. For example, 5000 gives
     * "5000ms".
     */
    public static String durationLabel(long value) {
        long ms = clampDuration(value);
        return ms == 0 ? "保持显示（不改默认）" : ms + "ms";
    }
}
