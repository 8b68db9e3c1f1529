/*
 * Runs a small HTTP/1.1 server with JSON replies on a LAN port inside a foreground service.
 * Clients that present the shared token can trigger stored macros, start keyword navigation and
 * drive the rear text display. Static helpers read the enabled flag, port and token from one
 * preferences file and start, stop or restart the service; onCreate and onStartCommand call
 * startServer, and onDestroy calls stopServer. One accept thread passes each connection to a
 * five-thread pool, where handle parses it with readRequest, checks the token and routes by path
 * and method, and every reply goes out through write. The running flag and serverSocket are shared
 * between the synchronized start/stop methods and the accept thread.
 */
package com.cybevex.mikucarlauncher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MacroRemoteService extends Service {

    public static final String PREF_ENABLED = "macro_remote_enabled_v1";
    public static final String PREF_PORT = "macro_remote_port_v1";
    public static final String PREF_TOKEN = "macro_remote_token_v1";
    /**
     * Used when no port is stored or the stored one is out of range; NOTIFICATION_ID reuses the
     * same number.
     */
    public static final int DEFAULT_PORT = 47240;

    private static final String CHANNEL_ID = "miku_macro_remote";
    private static final int NOTIFICATION_ID = 47240;
    /**
     * Cap on header bytes read before the blank line; going past it throws, and handle logs the
     * error and closes the socket without sending a reply.
     */
    private static final int MAX_HEADER = 32 * 1024;
    /**
     * Cap on Content-Length; the whole body is buffered in memory, so this bounds memory per
     * request at 8 MiB.
     */
    private static final int MAX_BODY = 8 * 1024 * 1024;

    /**
     * Written by startServer, stopServer and the accept thread's finally block; volatile so the
     * accept loop sees stopServer's false.
     */
    private volatile boolean running = false;
    /**
     * Set by the accept thread only after binding succeeds; stopServer closes it so that a blocked
     * accept() throws and the loop ends.
     */
    private volatile ServerSocket serverSocket;
    private Thread acceptThread;
    private ExecutorService workers;

    /**
     * All settings are read fresh from this file on each call, so a new token applies to the next
     * request and a new port applies to the next startServer.
     */
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE);
    }

    /**
     * A null context yields false instead of throwing, which lets startIfEnabled guard with a
     * single check.
     */
    public static boolean isEnabled(Context context) {
        return context != null && prefs(context).getBoolean(PREF_ENABLED, false);
    }

    public static int getPort(Context context) {
        int port = prefs(context).getInt(PREF_PORT, DEFAULT_PORT);
        // Stored values outside 1024–65535, for example 80 or 70000, fall back to 47240, so the
        // server never binds below 1024.
        return port >= 1024 && port <= 65535 ? port : DEFAULT_PORT;
    }

    /**
     * A stored value shorter than 16 characters, including the empty default, is replaced by a
     * fresh 28-character token. Because apply() updates the in-memory preferences at once, later
     * calls in this process see the same token.
     */
    public static String getOrCreateToken(Context context) {
        SharedPreferences prefs = prefs(context);
        String token = prefs.getString(PREF_TOKEN, "");
        if (token != null && token.length() >= 16) return token;
        token = newToken();
        prefs.edit().putString(PREF_TOKEN, token).apply();
        return token;
    }

    /**
     * Replaces the token unconditionally; because handle reads the token on each request, clients
     * holding the old value get 401 from their next call.
     */
    public static String regenerateToken(Context context) {
        String token = newToken();
        prefs(context).edit().putString(PREF_TOKEN, token).apply();
        return token;
    }

    /**
     * On API 26+ a start from the background must use startForegroundService, which obliges the
     * service to call startForeground soon; onCreate does this first. Start failures are logged,
     * not rethrown.
     */
    public static void startIfEnabled(Context context) {
        if (context == null || !isEnabled(context)) return;
        Intent intent = new Intent(context, MacroRemoteService.class);
        try {
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (Throwable e) {
            DebugLogManager.logException(context, "MACRO_REMOTE_START_FAILED", e);
        }
    }

    /**
     * Stopping leads to onDestroy, which closes the listening socket through stopServer; any
     * exception here is swallowed.
     */
    public static void stop(Context context) {
        if (context == null) return;
        try {
            context.stopService(new Intent(context, MacroRemoteService.class));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Uses the application context so the delayed task holds no caller. The 250 ms delay gives the
     * old instance time to release the port before a new one binds it. startIfEnabled re-checks
     * the flag, so restarting after disabling just stops the service.
     */
    public static void restart(Context context) {
        if (context == null) return;
        final Context app = context.getApplicationContext();
        stop(app);
        new Handler(Looper.getMainLooper()).postDelayed(() -> startIfEnabled(app), 250L);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }

    /**
     * The channel must exist before the notification is posted on API 26+, and startForeground
     * comes before the server starts so the foreground requirement is met promptly.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
        startForeground(NOTIFICATION_ID, buildNotification());
        startServer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A disabled flag stops the service and returns NOT_STICKY so the system does not recreate
        // it.
        if (!isEnabled(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The finally block resets running when binding fails, so a later start command retries
        // the bind. START_STICKY asks the system to recreate the service if it is killed.
        if (!running) startServer();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopServer();
        super.onDestroy();
    }

    /**
     * Synchronized with stopServer so the flag, pool and thread change as one step; the running
     * guard makes repeat calls no-ops.
     */
    private synchronized void startServer() {
        if (running) return;
        running = true;
        // Five workers, so at most five requests are processed at once; further accepted sockets
        // wait in the executor queue.
        workers = Executors.newFixedThreadPool(5);
        acceptThread = new Thread(() -> {
            ServerSocket server = null;
            try {
                // The port is read once when binding, and the socket listens on all interfaces.
                server = new ServerSocket(getPort(this));
                serverSocket = server;
                DebugLogManager.log(this, "MACRO_REMOTE", "listening port=" + getPort(this));
                while (running) {
                    Socket socket = server.accept();
                    // A 7-second read timeout keeps a stalled client from holding a worker
                    // forever; the timeout surfaces as an exception that handle logs.
                    socket.setSoTimeout(7000);
                    // From here the worker owns the socket, and handle's try-with-resources closes
                    // it.
                    workers.execute(() -> handle(socket));
                }
            } catch (Throwable e) {
                // When stopServer closes the socket, accept throws while running is already false,
                // so a normal shutdown is not logged as a failure.
                if (running) DebugLogManager.logException(this, "MACRO_REMOTE_SERVER_FAILED", e);
            } finally {
                running = false;
                // Closes the port also when stopServer ran before the socket was stored.
                try {
                    if (server != null) server.close();
                } catch (Throwable ignored) {
                }
            }
        }, "Miku-Macro-HTTP-Accept");
        acceptThread.start();
    }

    /**
     * Clearing running first means the exception that close() triggers in accept is treated as a
     * shutdown. shutdownNow interrupts workers, so requests still in progress may be cut off.
     */
    private synchronized void stopServer() {
        running = false;
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (Throwable ignored) {
        }
        serverSocket = null;
        if (workers != null) workers.shutdownNow();
        workers = null;
    }

    /**
     * Handles exactly one request per connection, and try-with-resources closes the streams and
     * socket on every path. Checks run in a fixed order: parse, preflight, token, macro routes,
     * navigation, text display, and finally 404.
     */
    private void handle(Socket socket) {
        try (Socket s = socket;
             InputStream in = new BufferedInputStream(s.getInputStream());
             OutputStream out = s.getOutputStream()) {
            Request r = readRequest(in);
            if (r == null) {
                // readRequest returns null when the connection sends no bytes or the request line
                // has fewer than two parts.
                write(out, 400, error("bad_request", "无效请求"));
                return;
            }
            // Answered before the token check because browser CORS preflight requests carry no
            // custom headers; only version numbers are returned.
            if ("OPTIONS".equals(r.method)) {
                write(out, 200, new JSONObject().put("ok", true).put("apiVersion", 1).put("textDisplayApiVersion", 3).put("amapNavigationApiVersion", 1));
                return;
            }
            // readRequest lowercases header names, so the lowercase key matches any casing sent.
            // The header wins when it is non-empty; otherwise the ?token= parameter is used.
            String token = r.headers.get("x-miku-token");
            if (token == null || token.isEmpty()) token = r.params.get("token");
            // A missing token gives null, which constantEquals rejects. If no token has been
            // stored yet, one is created here, and the request fails with 401.
            if (!constantEquals(getOrCreateToken(this), token)) {
                write(out, 401, error("unauthorized", "令牌错误"));
                return;
            }
            // ping and status share one body, which includes the same text-display and navigation
            // sections served by their dedicated endpoints.
            if (("/api/v1/ping".equals(r.path) || "/api/v1/status".equals(r.path)) && "GET".equals(r.method)) {
                JSONObject body = new JSONObject()
                        .put("ok", true)
                        .put("service", "MikuCarLauncher Remote API")
                        .put("apiVersion", 1)
                        .put("textDisplayApiVersion", 3)
                        .put("amapNavigationApiVersion", 1)
                        .put("launcherVersion", appVersionName())
                        .put("port", getPort(this))
                        .put("ip", firstLocalIp())
                        .put("macroCount", MacroRepository.loadAll(this).size());
                body.put("textDisplay", localTextDisplayJson());
                body.put("amapNavigation", localAmapNavigationJson());
                write(out, 200, body);
                return;
            }
            if ("/api/v1/macros".equals(r.path) && "GET".equals(r.method)) {
                JSONArray a = new JSONArray();
                for (MacroRepository.Macro m : MacroRepository.loadAll(this)) a.put(MacroRepository.publicJson(m, true));
                write(out, 200, new JSONObject().put("ok", true).put("apiVersion", 1).put("macros", a));
                return;
            }
            String id = null;
            // The length check stops the two affixes from overlapping. For example,
            // "/api/v1/macros/trigger" (22 chars) has the prefix and suffix sharing one slash, and
            // without the check substring(15, 14) would throw. For "/api/v1/macros/a%20b/trigger"
            // the id decodes to "a b".
            if (r.path.startsWith("/api/v1/macros/") && r.path.endsWith("/trigger") && r.path.length() >= "/api/v1/macros//trigger".length()) {
                id = decode(r.path.substring("/api/v1/macros/".length(), r.path.length() - "/trigger".length()));
            } else if ("/api/v1/trigger".equals(r.path)) {
                id = r.params.get("id");
            }
            // POST and GET both trigger a macro; an id from either path form reaches this same
            // branch.
            if (id != null && ("POST".equals(r.method) || "GET".equals(r.method))) {
                MacroRepository.Macro m = MacroRepository.get(this, id);
                if (m == null) {
                    write(out, 404, error("not_found", "宏不存在"));
                    return;
                }
                // A disabled macro gets 409 before MacroExecutor is called.
                if (!m.enabled) {
                    write(out, 409, error("disabled", "宏已停用"));
                    return;
                }
                boolean accepted = MacroExecutor.trigger(this, id, "lan-api");
                // 202 when MacroExecutor accepts the trigger, 409 when it refuses; both replies
                // echo the id and name.
                write(out, accepted ? 202 : 409, new JSONObject().put("ok", accepted).put("accepted", accepted).put("id", id).put("name", m.name));
                return;
            }
            // Each sub-handler returns false only for paths outside its prefix, so it answers
            // every path under its prefix, with its own 404 when needed.
            if (handleAmapNavigation(r, out)) return;
            if (handleTextDisplay(r, out)) return;
            write(out, 404, error("not_found", "接口不存在"));
        } catch (Throwable e) {
            DebugLogManager.logException(this, "MACRO_REMOTE_REQUEST_FAILED", e);
        }
    }


    /**
     * Handles every path under /api/v1/amap: the status route, and keyword navigation under two
     * path aliases.
     */
    private boolean handleAmapNavigation(Request r, OutputStream out) throws Exception {
        if (!r.path.startsWith("/api/v1/amap")) return false;
        if ("/api/v1/amap/navigation/status".equals(r.path) && "GET".equals(r.method)) {
            write(out, 200, new JSONObject().put("ok", true).put("apiVersion", 1).put("data", localAmapNavigationJson()));
            return true;
        }
        if (("/api/v1/amap/navigation".equals(r.path) || "/api/v1/amap/navigate".equals(r.path)) && ("POST".equals(r.method) || "GET".equals(r.method))) {
            // GET requests use only query parameters. A POST body that is not JSON throws, and
            // handle then logs the error without replying.
            JSONObject body = "POST".equals(r.method) ? jsonBody(r) : new JSONObject();
            // Lookup order: body keyword, then body destination, then query keyword; if the result
            // is still blank, query destination.
            String keyword = body.optString("keyword", body.optString("destination", r.params.get("keyword")));
            if (keyword == null || keyword.trim().isEmpty()) keyword = r.params.get("destination");
            keyword = AmapNavigationHelper.normalizeKeyword(keyword);
            if (keyword.isEmpty()) {
                write(out, 400, error("empty_keyword", "目的地不能为空"));
                return true;
            }
            if (keyword.length() > AmapNavigationHelper.MAX_KEYWORD_LENGTH) {
                write(out, 400, error("keyword_too_long", "目的地文字过长"));
                return true;
            }
            int style = AmapNavigationHelper.KEYWORD_STYLE_DEFAULT;
            // The body's style takes precedence over the query's; a value that cannot be parsed
            // leaves the default, which then passes the check below.
            try { if (body.has("style")) style = body.optInt("style", AmapNavigationHelper.KEYWORD_STYLE_DEFAULT); else if (r.params.get("style") != null) style = Integer.parseInt(r.params.get("style")); } catch (Throwable ignored) {}
            if (style != AmapNavigationHelper.KEYWORD_STYLE_DEFAULT) {
                write(out, 400, error("unsupported_style", "当前仅支持 style=2"));
                return true;
            }
            // The installed-app check runs before navigating, so a missing app yields 404 rather
            // than a refused trigger.
            String target = AmapNavigationHelper.resolveTargetPackage(this);
            if (target.isEmpty()) {
                write(out, 404, error("amap_not_found", "未检测到高德车机版"));
                return true;
            }
            boolean accepted = AmapNavigationHelper.navigateKeyword(this, keyword, style, "lan-api", null);
            DebugLogManager.log(this, "AMAP_KEYWORD_REMOTE", "accepted=" + accepted + "; keyword=" + keyword + "; style=" + style + "; package=" + target);
            if (!accepted) {
                write(out, 409, error("not_accepted", "高德关键词导航未被接受"));
                return true;
            }
            write(out, 202, new JSONObject().put("ok", true).put("accepted", true).put("keyword", keyword).put("style", style).put("targetPackage", target));
            return true;
        }
        // Any other path under the prefix gets 404 here, not the generic 404 in handle.
        write(out, 404, error("not_found", "高德导航接口不存在"));
        return true;
    }


    /**
     * Each route calls a synchronous method on MikuTextDisplayProtocolV2 and maps a failed Result
     * to 502 with its message, or to 200/202 with its data.
     */
    private boolean handleTextDisplay(Request r, OutputStream out) throws Exception {
        if (!r.path.startsWith("/api/v1/text-display")) return false;
        if ("/api/v1/text-display/status".equals(r.path) && "GET".equals(r.method)) {
            JSONObject body = new JSONObject().put("ok", true).put("local", localTextDisplayJson());
            // The status route always replies 200: a remote failure goes into remoteError in the
            // body, and the local section is still included.
            MikuTextDisplayProtocolV2.Result<JSONObject> x = MikuTextDisplayProtocolV2.readStatusNow(this);
            body.put("remoteOk", x.ok);
            body.put(x.ok ? "remote" : "remoteError", x.ok ? x.data : x.message);
            write(out, 200, body);
            return true;
        }
        if ("/api/v1/text-display/settings".equals(r.path) && "GET".equals(r.method)) {
            MikuTextDisplayProtocolV2.Result<MikuTextDisplayProtocolV2.RemoteSettings> x = MikuTextDisplayProtocolV2.readSettingsNow(this);
            if (!x.ok) { write(out, 502, error("node_unreachable", x.message)); return true; }
            write(out, 200, new JSONObject().put("ok", true).put("data", x.data.toJsonIncludingDefaultText()));
            return true;
        }
        if ("/api/v1/text-display/settings".equals(r.path) && ("POST".equals(r.method) || "PUT".equals(r.method))) {
            JSONObject patch = jsonBody(r);
            MikuTextDisplayProtocolV2.Result<MikuTextDisplayProtocolV2.RemoteSettings> x = MikuTextDisplayProtocolV2.updateSettingsNow(this, patch);
            if (!x.ok) { write(out, 502, error("node_update_failed", x.message)); return true; }
            JSONObject b = new JSONObject().put("ok", true).put("message", x.message);
            if (x.data != null) b.put("data", x.data.toJsonIncludingDefaultText());
            write(out, 200, b);
            return true;
        }
        if ("/api/v1/text-display/settings/reset".equals(r.path) && ("POST".equals(r.method) || "GET".equals(r.method))) {
            MikuTextDisplayProtocolV2.Result<MikuTextDisplayProtocolV2.RemoteSettings> x = MikuTextDisplayProtocolV2.resetSettingsNow(this);
            if (!x.ok) { write(out, 502, error("node_reset_failed", x.message)); return true; }
            write(out, 200, new JSONObject().put("ok", true).put("data", x.data == null ? new JSONObject() : x.data.toJsonIncludingDefaultText()));
            return true;
        }
        // default_text 是受保护参数：远程接口只读，不允许手机远程修改默认文字。
        if ("/api/v1/text-display/default".equals(r.path) && "GET".equals(r.method)) {
            MikuTextDisplayProtocolV2.Result<String> x = MikuTextDisplayProtocolV2.readDefaultTextNow(this);
            if (!x.ok) { write(out, 502, error("node_unreachable", x.message)); return true; }
            write(out, 200, new JSONObject().put("ok", true).put("default_text", x.data == null ? "" : x.data).put("text", x.data == null ? "" : x.data));
            return true;
        }
        if ("/api/v1/text-display/default".equals(r.path) && ("POST".equals(r.method) || "PUT".equals(r.method))) {
            // write has no reason phrase for 403, so the status line reads "403 Error".
            write(out, 403, error("default_text_local_ui_only", "默认文字为受保护参数，只能在车机端“后窗文字屏设置 → 修改默认文字”按钮中修改；手机遥控/远程 API 为只读。"));
            return true;
        }
        if ("/api/v1/text-display/show".equals(r.path) && "POST".equals(r.method)) {
            JSONObject payload = jsonBody(r);
            MikuTextDisplayProtocolV2.Result<JSONObject> x = MikuTextDisplayProtocolV2.sendShow2PayloadNow(this, payload);
            if (!x.ok) { write(out, 502, error("node_send_failed", x.message)); return true; }
            // When the node returns no data, the request payload is echoed back in its place.
            write(out, 202, new JSONObject().put("ok", true).put("accepted", true).put("data", x.data == null ? payload : x.data));
            return true;
        }
        if ("/api/v1/text-display/clear".equals(r.path) && ("POST".equals(r.method) || "GET".equals(r.method))) {
            MikuTextDisplayProtocolV2.Result<JSONObject> x = MikuTextDisplayProtocolV2.clearTextNow(this);
            if (!x.ok) { write(out, 502, error("node_clear_failed", x.message)); return true; }
            write(out, 200, new JSONObject().put("ok", true).put("message", x.message));
            return true;
        }
        if ("/api/v1/text-display/turn".equals(r.path) && "POST".equals(r.method)) {
            JSONObject j = jsonBody(r);
            // The state comes from the body, or from the query when the body lacks it; anything
            // other than left or right, including a missing value, sends turn-off.
            String state = j.optString("state", r.params.get("state"));
            if ("left".equalsIgnoreCase(state)) MikuTextDisplayNodeController.sendTurnLeftTest(this);
            else if ("right".equalsIgnoreCase(state)) MikuTextDisplayNodeController.sendTurnRightTest(this);
            else MikuTextDisplayNodeController.sendTurnOff(this);
            write(out, 202, new JSONObject().put("ok", true).put("state", state));
            return true;
        }
        if ("/api/v1/text-display/background".equals(r.path) && ("POST".equals(r.method) || "PUT".equals(r.method))) {
            String mime = r.headers.get("content-type");
            // The raw body bytes are forwarded together with the Content-Type header value, which
            // may be null.
            MikuTextDisplayProtocolV2.Result<JSONObject> x = MikuTextDisplayProtocolV2.uploadBackgroundNow(this, r.body, mime);
            if (!x.ok) { write(out, 502, error("background_upload_failed", x.message)); return true; }
            write(out, 200, new JSONObject().put("ok", true).put("data", x.data));
            return true;
        }
        if ("/api/v1/text-display/background".equals(r.path) && "DELETE".equals(r.method)) {
            MikuTextDisplayProtocolV2.Result<JSONObject> x = MikuTextDisplayProtocolV2.deleteBackgroundNow(this);
            if (!x.ok) { write(out, 502, error("background_delete_failed", x.message)); return true; }
            write(out, 200, new JSONObject().put("ok", true).put("data", x.data));
            return true;
        }
        if ("/api/v1/text-display/discover".equals(r.path) && "GET".equals(r.method)) {
            // Always replies 200; success is reported in the body's ok field, and devices is an
            // empty array when no data comes back.
            MikuTextDisplayProtocolV2.Result<List<MikuTextDisplayProtocolV2.DeviceInfo>> x = MikuTextDisplayProtocolV2.discoverNow();
            JSONArray a = new JSONArray();
            if (x.data != null) for (MikuTextDisplayProtocolV2.DeviceInfo d : x.data) {
                a.put(new JSONObject().put("ip", d.ip).put("udpPort", d.udpPort).put("httpPort", d.httpPort).put("protocol", d.protocol).put("name", d.name));
            }
            write(out, 200, new JSONObject().put("ok", x.ok).put("message", x.message).put("devices", a));
            return true;
        }
        write(out, 404, error("not_found", "文字屏接口不存在"));
        return true;
    }

    /**
     * The UDP and HTTP ports are reported as fixed values, not read from settings.
     */
    private JSONObject localTextDisplayJson() throws Exception {
        return new JSONObject()
                .put("enabled", MikuTextDisplayNodeController.isEnabled(this))
                .put("ip", MikuTextDisplayNodeController.getIp(this))
                .put("udpPort", 47230)
                .put("httpPort", 47231)
                .put("protocol", MikuTextDisplayProtocolV2.getProtocolVersion(this))
                .put("turnLinkEnabled", MikuTextDisplayNodeController.isTurnLinkEnabled(this));
    }


    /**
     * targetInstalled is derived from whether the resolved package name is non-empty.
     */
    private JSONObject localAmapNavigationJson() throws Exception {
        String pkg = AmapNavigationHelper.resolveTargetPackage(this);
        return new JSONObject()
                .put("apiVersion", 1)
                .put("keywordNavigation", true)
                .put("keywordStyle", AmapNavigationHelper.KEYWORD_STYLE_DEFAULT)
                .put("targetPackage", pkg)
                .put("targetInstalled", !pkg.isEmpty());
    }

    /**
     * An empty body gives an empty object, so optional fields fall back to their defaults; text
     * that is not JSON throws a JSONException.
     */
    private JSONObject jsonBody(Request r) throws Exception {
        if (r.body == null || r.body.length == 0) return new JSONObject();
        return new JSONObject(new String(r.body, StandardCharsets.UTF_8));
    }

    /**
     * Reads one byte at a time until CRLF CRLF so that no body bytes are consumed into the header.
     * The state goes 0→1→2→3 on "\r\n\r\n" and resets to 0 on any other byte, for example "\r\nX".
     * If the stream ends first, the header read so far is parsed as is.
     */
    private Request readRequest(InputStream in) throws Exception {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        // Tracks progress through the "\r\n\r\n" header terminator.
        int state = 0, b;
        while ((b = in.read()) >= 0) {
            header.write(b);
            if (header.size() > MAX_HEADER) throw new IllegalArgumentException("header too large");
            if (state == 0 && b == '\r') state = 1;
            else if (state == 1 && b == '\n') state = 2;
            else if (state == 2 && b == '\r') state = 3;
            else if (state == 3 && b == '\n') break;
            else state = 0;
        }
        if (header.size() == 0) return null;
        // ISO-8859-1 maps each byte to one char, so header bytes pass through without decoding
        // errors.
        String[] lines = header.toString("ISO-8859-1").split("\\r\\n");
        if (lines.length == 0) return null;
        // For "GET /api/v1/ping?token=abc HTTP/1.1" the method is GET, the path is "/api/v1/ping"
        // and the query is "token=abc". The method is uppercased, so "get" also matches.
        String[] first = lines[0].split(" ");
        if (first.length < 2) return null;
        Request r = new Request();
        r.method = first[0].toUpperCase(Locale.US);
        r.target = first[1];
        int q = r.target.indexOf('?');
        r.path = q >= 0 ? r.target.substring(0, q) : r.target;
        r.query = q >= 0 ? r.target.substring(q + 1) : "";
        r.params = parseQuery(r.query);
        for (int i = 1; i < lines.length; i++) {
            int p = lines[i].indexOf(':');
            // Names are lowercased and values trimmed. Lines without a colon, including the empty
            // last line, are skipped, and a repeated header keeps its last value.
            if (p > 0) r.headers.put(lines[i].substring(0, p).trim().toLowerCase(Locale.US), lines[i].substring(p + 1).trim());
        }
        int len = 0;
        // A missing or non-numeric Content-Length means an empty body; only Content-Length framing
        // is read.
        try { len = Integer.parseInt(r.headers.getOrDefault("content-length", "0")); } catch (Throwable ignored) {}
        // A negative length or one over 8 MiB throws, and handle logs the error and closes without
        // replying.
        if (len < 0 || len > MAX_BODY) throw new IllegalArgumentException("body too large");
        r.body = new byte[len];
        int off = 0;
        // read may return fewer bytes than asked for, so the loop keeps reading until len bytes
        // arrive; end of stream before that throws.
        while (off < len) {
            int n = in.read(r.body, off, len - off);
            if (n < 0) throw new IllegalArgumentException("truncated body");
            off += n;
        }
        return r;
    }

    /**
     * Returns an empty string when the lookup fails or versionName is null, so the status JSON
     * always has a string value.
     */
    private String appVersionName() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Throwable e) {
            return "";
        }
    }

    private void write(OutputStream out, int status, JSONObject json) throws Exception {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        // Only the listed codes get their standard phrase; any other code, such as 403, gets
        // "Error".
        String reason = status == 200 ? "OK" : status == 202 ? "Accepted" : status == 400 ? "Bad Request" :
                status == 401 ? "Unauthorized" : status == 404 ? "Not Found" : status == 409 ? "Conflict" : status == 502 ? "Bad Gateway" : status == 413 ? "Payload Too Large" : "Error";
        // Connection: close matches handle's one-request-per-socket model. The CORS headers on
        // every reply let browser pages on any origin send the token header.
        String head = "HTTP/1.1 " + status + " " + reason + "\r\n" +
                "Content-Type: application/json; charset=utf-8\r\n" +
                "Content-Length: " + bytes.length + "\r\n" +
                "Access-Control-Allow-Origin: *\r\n" +
                "Access-Control-Allow-Headers: X-Miku-Token, Content-Type\r\n" +
                "Access-Control-Allow-Methods: GET, POST, PUT, DELETE, OPTIONS\r\n" +
                "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    /**
     * Every error body has the same shape: ok false, a machine-readable code and a display
     * message.
     */
    private static JSONObject error(String c, String m) throws Exception {
        return new JSONObject().put("ok", false).put("error", c).put("message", m);
    }

    /**
     * Splits on '&'. A key without '=' maps to "", and a repeated key keeps its last value; for
     * example, "id=a%20b&x" gives id="a b" and x="". URLDecoder also turns '+' into a space.
     */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String p : query.split("&")) {
            int i = p.indexOf('=');
            String k = decode(i < 0 ? p : p.substring(0, i));
            String v = decode(i < 0 ? "" : p.substring(i + 1));
            map.put(k, v);
        }
        return map;
    }

    private static String decode(String s) {
        // A null input becomes "", and text that cannot be decoded, such as "%zz", is returned raw
        // instead of throwing.
        try { return URLDecoder.decode(s == null ? "" : s, "UTF-8"); } catch (Throwable e) { return s == null ? "" : s; }
    }

    /**
     * Returns early only on a length mismatch. Otherwise it ORs the XOR of every char pair, so the
     * running time does not depend on where the first difference is.
     */
    private static boolean constantEquals(String expected, String actual) {
        if (expected == null || actual == null || expected.length() != actual.length()) return false;
        int d = 0;
        for (int i = 0; i < expected.length(); i++) d |= expected.charAt(i) ^ actual.charAt(i);
        return d == 0;
    }

    /**
     * Each token has 28 characters drawn from a 57-character alphabet that leaves out I, O, l, 0
     * and 1. Since 28 is at least 16, getOrCreateToken keeps a generated token.
     */
    private static String newToken() {
        final char[] alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789".toCharArray();
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(28);
        for (int i = 0; i < 28; i++) sb.append(alphabet[random.nextInt(alphabet.length)]);
        return sb.toString();
    }

    /**
     * Returns the first IPv4 address, in enumeration order, on an up, non-loopback interface; a
     * ':' in the text marks IPv6 and skips it. A fixed display string is returned when no address
     * is found or enumeration fails.
     */
    public static String firstLocalIp() {
        try {
            for (NetworkInterface item : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!item.isUp() || item.isLoopback()) continue;
                for (InetAddress a : Collections.list(item.getInetAddresses())) {
                    if (!a.isLoopbackAddress() && a.getHostAddress().indexOf(':') < 0) return a.getHostAddress();
                }
            }
        } catch (Throwable ignored) {}
        return "未连接局域网";
    }

    private void createChannel() {
        // Channels exist only on API 26+; low importance keeps the ongoing notification quiet.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager m = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (m != null) m.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "MikuLauncher 局域网遥控", NotificationManager.IMPORTANCE_LOW));
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, MacroManagerActivity.class);
        // FLAG_IMMUTABLE is only available from API 23, so older versions pass only
        // FLAG_UPDATE_CURRENT.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        // The address and port are computed once at creation, so the text does not follow later IP
        // or port changes until the service restarts.
        return b.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("MikuLauncher 局域网遥控")
                .setContentText("宏与后窗屏接口：" + firstLocalIp() + ":" + getPort(this))
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }

    /**
     * The fields default to empty values rather than null, so handlers can read path, headers,
     * params and body without null checks.
     */
    private static final class Request {
        String method = "", target = "", path = "", query = "";
        Map<String, String> headers = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        byte[] body = new byte[0];
    }
}
