package com.cybevex.mikucarlauncher;
// SKELETON: replaced by issue 4
import android.content.Context;
public final class MikuTextDisplayNodeController {
    private MikuTextDisplayNodeController() {}
    public static String getIp(Context c) { return ""; }
    public static boolean isEnabled(Context c) { return false; }
    public static boolean isTurnLinkEnabled(Context c) { return false; }
    public static void sendPing(Context c) {}
    public static void sendTurnLeftTest(Context c) {}
    public static void sendTurnRightTest(Context c) {}
    public static void sendTurnOff(Context c) {}
    public static void sendTurnOffToIp(Context c, String ip) {}
    public static void resetTurnLinkSession() {}
    public static MikuTextDisplayProtocolV2.TextStyle getDefaultTextStyle(Context c) { return null; }
    public static void saveDefaultTextStyle(Context c, MikuTextDisplayProtocolV2.TextStyle s) {}
    public static void sendShowStyled(Context c, String text, MikuTextDisplayProtocolV2.TextStyle s, MikuTextDisplayProtocolV2.Callback<org.json.JSONObject> cb) {}
    public static String settingsSummary(Context c) { return ""; }
}
