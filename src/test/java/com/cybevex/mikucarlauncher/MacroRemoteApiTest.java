package com.cybevex.mikucarlauncher;

import static com.cybevex.mikucarlauncher.TextDisplayTest.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.cybevex.mikucarlauncher.stubs.TextDisplayNodeStandIn;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MacroRemoteApiTest {
    private TextDisplayNodeStandIn node;
    private Application app;
    private ServiceController<MacroRemoteService> service;
    private int port;
    private String token;

    @Before
    public void setUp() throws Exception {
        node = TextDisplayNodeStandIn.start();
        app = RuntimeEnvironment.getApplication();
        // Bound to loopback with a backlog of 1 only to learn a free port; the socket is closed
        // right away so the service can bind it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = free.getLocalPort(); }
        // commit writes the preferences synchronously, so they are stored before startIfEnabled
        // runs on the next lines.
        MacroRemoteService.prefs(app).edit().putBoolean(MacroRemoteService.PREF_ENABLED, true).putInt(MacroRemoteService.PREF_PORT, port)
                .putString("miku_text_node_ip", node.ip()).putBoolean("miku_text_node_enabled", true).commit();
        token = MacroRemoteService.getOrCreateToken(app);
        MacroRemoteService.startIfEnabled(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MacroRemoteService.class.getName(), started.getComponent().getClassName());
        // The start request is only recorded by Robolectric, so the service is created and started
        // by hand from that intent.
        service = Robolectric.buildService(MacroRemoteService.class, started).create().startCommand(0, 1);
        until("listening", () -> {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) { return true; } catch (Exception e) { return false; }
        });
    }

    @After
    public void tearDown() {
        service.destroy();
        node.close();
        // Resets the controller's static turn-link session so the next test does not start with
        // state left by this one.
        MikuTextDisplayNodeController.resetTurnLinkSession();
    }

    /** One raw HTTP/1.1 exchange with the service; status 0 when it closed without answering. */
    private Object[] raw(String method, String target, String headers, byte[] body) throws Exception {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // The read below blocks until the service closes the socket, so a ten-second timeout
            // keeps a hung exchange from stalling the suite.
            s.setSoTimeout(10000);
            OutputStream out = s.getOutputStream();
            // The request always carries a Content-Length, even for an empty body, and the headers
            // passed in must each end with CRLF.
            out.write((method + " " + target + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + headers
                    + "Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
            String reply = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (reply.isEmpty()) return new Object[]{0, null};
            // The status code sits at characters 9 to 11, after "HTTP/1.1 ", so for "HTTP/1.1 202
            // Accepted" this yields 202. The body after the first blank line must be a JSON
            // object, or parsing throws.
            return new Object[]{Integer.parseInt(reply.substring(9, 12)), new JSONObject(reply.substring(reply.indexOf("\r\n\r\n") + 4))};
        }
    }

    private JSONObject call(int expected, String method, String target, String json) throws Exception {
        Object[] r = raw(method, target, "X-Miku-Token: " + token + "\r\n", json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8));
        // The message includes the reply body, so a failing status shows the service's error JSON.
        assertEquals(method + " " + target + " -> " + r[1], expected, r[0]);
        return (JSONObject) r[1];
    }

    /**
     * Saves a macro with at most one action, or none when actionType is null; the trigger test
     * uses the no-action case.
     */
    private MacroRepository.Macro macro(String name, boolean enabled, String actionType, String text) {
        MacroRepository.Macro m = new MacroRepository.Macro();
        m.name = name;
        m.enabled = enabled;
        if (actionType != null) {
            MacroRepository.Action a = new MacroRepository.Action();
            a.type = actionType;
            a.text = text;
            m.actions.add(a);
        }
        MacroRepository.save(app, m);
        return m;
    }

    @Test
    public void preflightTokenRulesAndUnknownPaths() throws Exception {
        // A preflight request without a token is still answered with 200 and reports the
        // text-display API version.
        Object[] pre = raw("OPTIONS", "/api/v1/macros", "", new byte[0]);
        assertEquals(200, pre[0]);
        assertEquals(3, ((JSONObject) pre[1]).getInt("textDisplayApiVersion"));
        // Without a token, or with a wrong one, every request is refused with 401; the token may
        // also be passed as a query parameter.
        assertEquals(401, raw("GET", "/api/v1/ping", "", new byte[0])[0]);
        assertEquals(401, raw("GET", "/api/v1/ping", "X-Miku-Token: wrong-token-wrong-token-xx\r\n", new byte[0])[0]);
        assertEquals(200, raw("GET", "/api/v1/ping?token=" + token, "", new byte[0])[0]);
        // The header wins over the query parameter.
        assertEquals(401, raw("GET", "/api/v1/ping?token=" + token, "X-Miku-Token: " + token + "x\r\n", new byte[0])[0]);
        assertTrue(call(200, "GET", "/api/v1/ping", null).getBoolean("ok"));
        assertEquals("not_found", call(404, "GET", "/api/v1/nothing", null).getString("error"));
        assertEquals("高德导航接口不存在", call(404, "GET", "/api/v1/amap/other", null).getString("message"));
        assertEquals("文字屏接口不存在", call(404, "GET", "/api/v1/text-display/other", null).getString("message"));
        // A method that is not supported on an existing path is answered like an unknown path,
        // with 404.
        call(404, "DELETE", "/api/v1/macros", null);
    }

    @Test
    public void statusAndMacroList() throws Exception {
        MacroRepository.Macro m = macro("喊话", true, MacroRepository.ACTION_TEXT_DISPLAY_SHOW, "注意安全");
        JSONObject status = call(200, "GET", "/api/v1/status", null);
        // The count is 3 and the new macro is at index 2 because two macros are already stored
        // before this one is saved.
        assertEquals(3, status.getInt("macroCount"));
        assertEquals(port, status.getInt("port"));
        assertEquals(node.ip(), status.getJSONObject("textDisplay").getString("ip"));
        assertTrue(status.getJSONObject("textDisplay").getBoolean("enabled"));
        assertFalse(status.getJSONObject("amapNavigation").getBoolean("targetInstalled"));

        JSONArray macros = call(200, "GET", "/api/v1/macros", null).getJSONArray("macros");
        assertEquals(3, macros.length());
        JSONObject listed = macros.getJSONObject(2);
        assertEquals(m.id, listed.getString("id"));
        assertEquals(MacroRepository.ACTION_TEXT_DISPLAY_SHOW, listed.getJSONArray("actions").getJSONObject(0).getString("type"));
        // The label starts with a fixed prefix followed by the action text. startsWith is used so
        // any suffix after the text is allowed.
        assertTrue(listed.getJSONArray("actions").getJSONObject(0).getString("label").startsWith("发送后窗样式文字：注意安全"));
    }

    @Test
    public void triggerByPathAndByQueryRunsTheMacro() throws Exception {
        MacroRepository.Macro show = macro("喊话", true, MacroRepository.ACTION_TEXT_DISPLAY_SHOW, "请让行");
        MacroRepository.Macro clear = macro("清屏", true, MacroRepository.ACTION_TEXT_DISPLAY_CLEAR, "");
        MacroRepository.Macro off = macro("停用", false, MacroRepository.ACTION_TEXT_DISPLAY_SHOW, "不该出现");
        MacroRepository.Macro empty = macro("空", true, null, "");
        // The trigger is accepted with 202 and runs in the background, so the display is polled
        // afterwards.
        JSONObject r = call(202, "POST", "/api/v1/macros/" + show.id + "/trigger", null);
        assertEquals("喊话", r.getString("name"));
        until("macro ran", () -> "请让行".equals(node.activeText()));
        assertTrue(call(202, "GET", "/api/v1/trigger?id=" + clear.id, null).getBoolean("accepted"));
        until("cleared", () -> "默认文字".equals(node.activeText()));
        assertEquals("not_found", call(404, "POST", "/api/v1/macros/nope/trigger", null).getString("error"));
        assertEquals("not_found", call(404, "GET", "/api/v1/trigger?id=nope", null).getString("error"));
        // A disabled macro gives 409 "disabled", and a macro with no actions also gives 409, with
        // accepted set to false.
        assertEquals("disabled", call(409, "POST", "/api/v1/macros/" + off.id + "/trigger", null).getString("error"));
        assertFalse(call(409, "POST", "/api/v1/trigger?id=" + empty.id, null).getBoolean("accepted"));
        // Still the default text: neither the disabled macro nor the empty macro reached the node.
        assertEquals("默认文字", node.activeText());
    }

    @Test
    public void amapNavigationChecksThenSendsToTheInstalledMap() throws Exception {
        String nav = "/api/v1/amap/navigation";
        // A keyword made only of spaces counts as empty. A keyword of 201 characters is rejected,
        // so the length limit is at most 200.
        assertEquals("empty_keyword", call(400, "POST", nav, "{\"keyword\":\"   \"}").getString("error"));
        assertEquals("keyword_too_long", call(400, "POST", nav, "{\"keyword\":\"" + "路".repeat(201) + "\"}").getString("error"));
        assertEquals("unsupported_style", call(400, "GET", nav + "?keyword=%E6%9C%BA%E5%9C%BA&style=1", null).getString("error"));
        // The input checks pass here, but no map package is installed yet, so the request ends in
        // 404 before any intent is started.
        assertEquals("amap_not_found", call(404, "POST", nav, "{\"keyword\":\"机场\"}").getString("error"));

        AmapFloatingAppManagerTest.install(app, AmapFloatingAppManager.PACKAGE_OFFICIAL, "高德", true);
        // The "destination" field is accepted in place of "keyword", and its surrounding spaces
        // are trimmed.
        JSONObject r = call(202, "POST", nav, "{\"destination\":\" 机场 \"}");
        assertEquals("机场", r.getString("keyword"));
        assertEquals(AmapFloatingAppManager.PACKAGE_OFFICIAL, r.getString("targetPackage"));
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(AmapFloatingAppManager.PACKAGE_OFFICIAL, sent.getPackage());
        assertEquals("机场", sent.getData().getQueryParameter("keywords"));
    }

    @Test
    public void textDisplayEndpointsReachTheNode() throws Exception {
        String td = "/api/v1/text-display/";
        JSONObject status = call(200, "GET", td + "status", null);
        assertEquals("默认文字", status.getJSONObject("remote").getString("text"));
        assertEquals(node.ip(), status.getJSONObject("local").getString("ip"));

        // The duration -5 and the default_text field are sent on purpose. The checks below show
        // the default text is not changed by a show request.
        call(202, "POST", td + "show", "{\"text\":\"手机喊话\",\"duration_ms\":-5,\"default_text\":\"篡改\"}");
        until("shown", () -> "手机喊话".equals(node.activeText()));
        assertTrue(node.status().getBoolean("message_active"));
        assertEquals("默认文字", call(200, "GET", td + "settings", null).getJSONObject("data").getString("default_text"));
        // A brightness of 30 comes back as 0.3, and a reset brings it back to 1.0.
        assertEquals(0.3, call(200, "POST", td + "settings", "{\"brightness\":30}").getJSONObject("data").getDouble("brightness"), 0.001);
        assertEquals(1.0, call(200, "POST", td + "settings/reset", null).getJSONObject("data").getDouble("brightness"), 0.001);
        assertEquals("默认文字", call(200, "GET", td + "default", null).getString("default_text"));
        // The default text can be read remotely, but setting it through the API is refused with
        // 403.
        assertEquals("default_text_local_ui_only", call(403, "POST", td + "default", "{\"text\":\"篡改\"}").getString("error"));
        call(200, "POST", td + "clear", null);
        until("cleared", () -> "默认文字".equals(node.activeText()));

        call(202, "POST", td + "turn", "{\"state\":\"LEFT\"}");
        until("left", () -> "LEFT".equals(node.turnState()));
        // The state may come from the query string in lower case; "off" reaches the node as "OFF".
        call(202, "POST", td + "turn?state=off", null);
        until("off", () -> "OFF".equals(node.turnState()));

        // A raw PUT with 2048 zero bytes and an image type; the node's settings are then read
        // directly to confirm the size and type.
        Object[] up = raw("PUT", td + "background", "X-Miku-Token: " + token + "\r\nContent-Type: image/png\r\n", new byte[2048]);
        assertEquals(200, up[0]);
        JSONObject settings = MikuTextDisplayProtocolV2.readSettingsNow(app).data.raw;
        assertEquals(2048, settings.getInt("background_image_size"));
        assertEquals("image/png", settings.getString("background_image_type"));
        call(200, "DELETE", td + "background", null);
        until("background deleted", () -> !MikuTextDisplayProtocolV2.readSettingsNow(app).data.backgroundImagePresent);
        // A POST to the background path with no body fails with 502 and a message.
        assertEquals("背景图为空", call(502, "POST", td + "background", null).getString("message"));

        System.setProperty("miku.text.discovery_ip", node.ip());
        JSONArray devices = call(200, "GET", td + "discover", null).getJSONArray("devices");
        assertEquals(node.ip(), devices.getJSONObject(0).getString("ip"));
        assertEquals(4, devices.getJSONObject(0).getInt("protocol"));
    }

    @Test
    public void unreachableNodeAndMalformedBody() throws Exception {
        // A body that is not valid JSON, or JSON that is not an object, makes the service close
        // the connection with no reply, so raw returns status 0.
        Object[] bad = raw("POST", "/api/v1/text-display/show", "X-Miku-Token: " + token + "\r\n", "{oops".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, bad[0]);
        assertEquals(0, raw("POST", "/api/v1/amap/navigation", "X-Miku-Token: " + token + "\r\n", "[1]".getBytes(StandardCharsets.UTF_8))[0]);
        // A ping after the malformed requests shows the service still answers.
        call(200, "GET", "/api/v1/ping", null);

        // With the node gone, reads and updates fail with 502 and distinct error codes. The status
        // endpoint still answers 200 and reports the remote failure in its body.
        node.close();
        assertEquals("node_unreachable", call(502, "GET", "/api/v1/text-display/settings", null).getString("error"));
        assertEquals("node_update_failed", call(502, "POST", "/api/v1/text-display/settings", "{\"show_ip\":false}").getString("error"));
        JSONObject status = call(200, "GET", "/api/v1/text-display/status", null);
        assertFalse(status.getBoolean("remoteOk"));
        assertTrue(status.has("remoteError"));
    }
}
