package com.cybevex.mikucarlauncher.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stand-in for the rear-window text display node (a device on the car's LAN). It listens on UDP 47230 and
 * HTTP 47231 of a loopback address (system property miku.standin.ip, default 127.0.0.1) and keeps the node's
 * state: settings, default_text, the active message (duration_ms 0 = persistent, else timed, protocol 4),
 * the turn state (held while TURN heartbeats keep coming) and the background image bytes.
 */
public final class TextDisplayNodeStandIn implements AutoCloseable {
    public static final int UDP_PORT = 47230, HTTP_PORT = 47231, PROTOCOL = 4;
    /** The turn animation stops when no TURN heartbeat arrived for this long. */
    public static final long TURN_TIMEOUT_MS = 3000L;
    static final long MAX_DURATION_MS = 24L * 60L * 60L * 1000L;
    static final int MAX_BACKGROUND_BYTES = 8 * 1024 * 1024;

    private final String ip;
    private final DatagramSocket udp;
    private final HttpServer http;
    private final JSONObject settings = new JSONObject();
    private String defaultText = "默认文字";
    private JSONObject message;      // active message, null when the default text shows
    private long messageExpiresAt;   // 0 = persistent
    private String turn = "OFF";
    private long turnAt;
    private byte[] background;
    private String backgroundType = "";

    private TextDisplayNodeStandIn(String ip) throws IOException {
        this.ip = ip;
        try {
            settings.put("text_color", "#FFFFFFFF").put("background_color", "#FF000000").put("show_ip", true)
                    .put("keep_screen_on", true).put("brightness", 1.0).put("blink_enabled", false)
                    .put("blink_type", "hard").put("blink_speed_ms", 700).put("background_image_enabled", false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        InetAddress address = InetAddress.getByName(ip);
        udp = new DatagramSocket(new InetSocketAddress(address, UDP_PORT));
        try {
            http = HttpServer.create(new InetSocketAddress(address, HTTP_PORT), 0);
        } catch (IOException e) {
            udp.close();
            throw e;
        }
        http.createContext("/", this::handleHttp);
        http.start();
        Thread t = new Thread(this::udpLoop, "TextDisplayNodeStandIn-UDP");
        t.setDaemon(true);
        t.start();
    }

    /** Binds UDP 47230 and HTTP 47231 on {@link #ip()}. */
    public static TextDisplayNodeStandIn start() {
        try {
            return new TextDisplayNodeStandIn(System.getProperty("miku.standin.ip", "127.0.0.1"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String ip() { return ip; }

    /** The JSON its HTTP /status answers. */
    public synchronized JSONObject status() {
        try {
            long now = System.currentTimeMillis();
            if (message != null && messageExpiresAt > 0 && now >= messageExpiresAt) message = null;
            boolean timed = message != null && messageExpiresAt > 0;
            String turnState = turnState();
            JSONObject active = null;
            if (message != null) {
                active = new JSONObject(message.toString()).put("persistent", !timed)
                        .put("remaining_ms", timed ? Math.max(0L, messageExpiresAt - now) : 0L);
            }
            return new JSONObject().put("ok", true).put("ip", ip).put("protocol", PROTOCOL)
                    .put("text", message != null ? message.optString("text") : defaultText)
                    .put("default_text", defaultText)
                    .put("message_active", message != null && !timed).put("temporary_active", timed)
                    .put("display_source", !"OFF".equals(turnState) ? "TURN_" + turnState
                            : timed ? "timed_message" : message != null ? "persistent_message" : "default_text")
                    .put("active_message", active == null ? JSONObject.NULL : active)
                    .put("turn_state", turnState);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Text of the active message, or the default text when none. */
    public String activeText() { return status().optString("text"); }

    /** "LEFT", "RIGHT" or "OFF". */
    public synchronized String turnState() {
        if (!"OFF".equals(turn) && System.currentTimeMillis() - turnAt > TURN_TIMEOUT_MS) turn = "OFF";
        return turn;
    }

    @Override
    public synchronized void close() {
        if (udp.isClosed()) return;
        udp.close();
        http.stop(0);
    }

    private synchronized JSONObject settingsJson() throws Exception {
        return new JSONObject(settings.toString()).put("ok", true).put("default_text", defaultText)
                .put("background_image_present", background != null)
                .put("background_image_size", background == null ? 0 : background.length)
                .put("background_image_type", backgroundType);
    }

    private synchronized void show(JSONObject in) throws Exception {
        long duration = Math.max(0L, Math.min(MAX_DURATION_MS, in.optLong("duration_ms", 0L)));
        message = new JSONObject().put("text", in.optString("text", ""))
                .put("text_color", in.optString("text_color", settings.getString("text_color")))
                .put("blink_enabled", in.optBoolean("blink_enabled", settings.getBoolean("blink_enabled")))
                .put("blink_type", in.optString("blink_type", settings.getString("blink_type")))
                .put("blink_speed_ms", Math.max(100, Math.min(10000, in.optInt("blink_speed_ms", settings.getInt("blink_speed_ms")))))
                .put("duration_ms", duration);
        messageExpiresAt = duration == 0 ? 0L : System.currentTimeMillis() + duration;
    }

    /** Only the known settings keys are taken; default_text is written by DEFAULT2 / POST /default alone. */
    private synchronized void applySettings(JSONObject in) throws Exception {
        for (String key : new String[]{"text_color", "background_color", "blink_type"}) {
            if (in.has(key)) settings.put(key, in.getString(key));
        }
        for (String key : new String[]{"show_ip", "keep_screen_on", "blink_enabled", "background_image_enabled"}) {
            if (in.has(key)) settings.put(key, in.getBoolean(key));
        }
        if (in.has("blink_speed_ms")) settings.put("blink_speed_ms", Math.max(100, Math.min(10000, in.getInt("blink_speed_ms"))));
        if (in.has("brightness")) {
            double b = in.getDouble("brightness");
            settings.put("brightness", Math.max(0.05, Math.min(1.0, b > 1.0 ? b / 100.0 : b)));
        }
    }

    private synchronized void clearBackground() throws Exception {
        background = null;
        backgroundType = "";
        settings.put("background_image_enabled", false);
    }

    /** One UDP command; returns the reply, or null for commands that get none. */
    private synchronized String command(String cmd) throws Exception {
        if ("PING".equals(cmd)) {
            return "PONG:" + new JSONObject().put("ip", ip).put("udp_port", UDP_PORT).put("http_port", HTTP_PORT)
                    .put("protocol", PROTOCOL).put("name", "TextDisplayNodeStandIn");
        }
        if ("GET_SETTINGS".equals(cmd)) return "SETTINGS:" + settingsJson();
        if ("GET_DEFAULT".equals(cmd) || "DEFAULT?".equals(cmd)) return "DEFAULT:" + defaultText;
        if (cmd.startsWith("SHOW2:")) show(new JSONObject(cmd.substring(6)));
        else if (cmd.startsWith("SHOW:")) show(new JSONObject().put("text", cmd.substring(5)));
        else if (cmd.startsWith("SETTINGS:")) applySettings(new JSONObject(cmd.substring(9)));
        else if (cmd.startsWith("DEFAULT2:")) defaultText = new JSONObject(cmd.substring(9)).optString("text", "");
        else if ("CLEAR".equals(cmd)) message = null;
        else if ("BACKGROUND:CLEAR".equals(cmd)) clearBackground();
        else if (cmd.equals("TURN:LEFT") || cmd.equals("TURN:RIGHT") || cmd.equals("TURN:OFF")) {
            turn = cmd.substring(5);
            turnAt = System.currentTimeMillis();
        }
        return null;
    }

    private void udpLoop() {
        byte[] buffer = new byte[65507];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String reply;
                try {
                    reply = command(new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8));
                } catch (Exception badCommand) {
                    reply = null; // malformed JSON: the node ignores the datagram
                }
                if (reply != null) {
                    byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                if (udp.isClosed()) return;
            }
        }
    }

    private void handleHttp(HttpExchange ex) throws IOException {
        int code = 200;
        JSONObject body;
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            byte[] in = read(ex.getRequestBody());
            if ("GET".equals(method) && "/status".equals(path)) body = status();
            else if ("GET".equals(method) && "/settings".equals(path)) body = settingsJson();
            else if ("POST".equals(method) && "/settings".equals(path)) {
                applySettings(new JSONObject(new String(in, StandardCharsets.UTF_8)));
                body = settingsJson();
            } else if ("GET".equals(method) && "/default".equals(path)) {
                synchronized (this) { body = new JSONObject().put("ok", true).put("text", defaultText).put("default_text", defaultText); }
            } else if ("POST".equals(method) && "/default".equals(path)) {
                String text = new JSONObject(new String(in, StandardCharsets.UTF_8)).optString("text", "");
                synchronized (this) { defaultText = text; }
                body = new JSONObject().put("ok", true).put("text", text).put("default_text", text);
            } else if ("GET".equals(method) && "/clear".equals(path)) {
                synchronized (this) { message = null; }
                body = status();
            } else if ("GET".equals(method) && "/show".equals(path)) {
                show(new JSONObject().put("text", query(ex, "text")));
                body = status();
            } else if ("POST".equals(method) && "/show".equals(path)) {
                JSONObject payload = new JSONObject(new String(in, StandardCharsets.UTF_8));
                if (payload.optString("text").isEmpty()) {
                    code = 400;
                    body = new JSONObject().put("ok", false).put("message", "text is empty");
                } else {
                    show(payload);
                    body = status();
                }
            } else if ("POST".equals(method) && "/settings/background".equals(path)) {
                if (in.length == 0 || in.length > MAX_BACKGROUND_BYTES) {
                    code = in.length == 0 ? 400 : 413;
                    body = new JSONObject().put("ok", false).put("message", in.length == 0 ? "background image is empty" : "background image exceeds 8MiB");
                } else {
                    String type = ex.getRequestHeaders().getFirst("Content-Type");
                    synchronized (this) { background = in; backgroundType = type == null ? "" : type; }
                    body = settingsJson();
                }
            } else if ("DELETE".equals(method) && "/settings/background".equals(path)) {
                clearBackground();
                body = settingsJson();
            } else {
                code = 404;
                body = new JSONObject().put("ok", false).put("message", "not found: " + method + " " + path);
            }
        } catch (Exception e) {
            code = 400;
            body = new JSONObject();
            try { body.put("ok", false).put("message", String.valueOf(e.getMessage())); } catch (Exception ignored) {}
        }
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static String query(HttpExchange ex, String key) throws Exception {
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && key.equals(pair.substring(0, eq))) return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
        }
        return "";
    }

    /** Reads at most one byte past the 8 MiB limit, enough to tell an oversized upload. */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while (out.size() <= MAX_BACKGROUND_BYTES && (n = in.read(buffer)) >= 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
