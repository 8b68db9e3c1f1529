package com.cybevex.mikucarlauncher;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Connection settings of the rear-window text display node (written by its settings screen) and the
 * UDP commands sent outside the styled-text protocol: PING and the TURN heartbeat.
 */
public final class MikuTextDisplayNodeController {
    private static final String PREFS = "miku_car_launcher_settings";
    /** TURN:LEFT / RIGHT is repeated at this interval so the node keeps the animation running. */
    static final long TURN_HEARTBEAT_MS = 1500L;

    private static final ScheduledExecutorService IO = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Miku-Text-Node-UDP");
        t.setDaemon(true);
        return t;
    });
    /** The running TURN heartbeat; it is the controller's whole turn state. */
    private static ScheduledFuture<?> heartbeat;

    private MikuTextDisplayNodeController() {}

    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    public static String getIp(Context c) {
        String ip = prefs(c).getString("miku_text_node_ip", "");
        return ip == null ? "" : ip.trim();
    }

    public static boolean isEnabled(Context c) { return prefs(c).getBoolean("miku_text_node_enabled", false); }

    public static boolean isTurnLinkEnabled(Context c) { return prefs(c).getBoolean("miku_text_node_turn_link_enabled", false); }

    public static void sendPing(Context c) { send(getIp(c), "PING"); }

    public static void sendTurnLeftTest(Context c) { startTurn(getIp(c), "LEFT"); }

    public static void sendTurnRightTest(Context c) { startTurn(getIp(c), "RIGHT"); }

    public static void sendTurnOff(Context c) {
        resetTurnLinkSession();
        send(getIp(c), "TURN:OFF");
    }

    public static void sendTurnOffToIp(Context c, String ip) { send(ip == null ? "" : ip.trim(), "TURN:OFF"); }

    /** Stops the heartbeat and forgets the turn state without sending anything. */
    public static synchronized void resetTurnLinkSession() {
        if (heartbeat != null) heartbeat.cancel(false);
        heartbeat = null;
    }

    private static synchronized void startTurn(String ip, String state) {
        resetTurnLinkSession();
        if (ip.isEmpty()) return;
        heartbeat = IO.scheduleAtFixedRate(() -> MikuTextDisplayProtocolV2.sendUdp(ip, "TURN:" + state),
                0L, TURN_HEARTBEAT_MS, TimeUnit.MILLISECONDS);
    }

    /** Off the main thread; an empty address sends nothing (it would resolve to this device). */
    private static void send(String ip, String command) {
        if (ip.isEmpty()) return;
        IO.execute(() -> MikuTextDisplayProtocolV2.sendUdp(ip, command));
    }

    public static MikuTextDisplayProtocolV2.TextStyle getDefaultTextStyle(Context c) { return MikuTextDisplayProtocolV2.defaultStyle(c); }

    public static void saveDefaultTextStyle(Context c, MikuTextDisplayProtocolV2.TextStyle s) { MikuTextDisplayProtocolV2.saveDefaultStyle(c, s); }

    public static void sendShowStyled(Context c, String text, MikuTextDisplayProtocolV2.TextStyle s, MikuTextDisplayProtocolV2.Callback<JSONObject> cb) {
        MikuTextDisplayProtocolV2.sendStyledText(c, text, s, cb);
    }

    public static String settingsSummary(Context c) {
        String ip = getIp(c);
        return (isEnabled(c) ? "已启用" : "未启用")
                + " · " + (ip.isEmpty() ? "未设置 IP" : "IP " + ip)
                + " · 协议 v" + MikuTextDisplayProtocolV2.getProtocolVersion(c)
                + " · 转向联动" + (isTurnLinkEnabled(c) ? "开" : "关")
                + " · 重复间隔 " + prefs(c).getInt("miku_text_node_debounce_ms", 500) + "ms";
    }
}
