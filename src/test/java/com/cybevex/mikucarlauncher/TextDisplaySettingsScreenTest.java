/*
 * Drives the text-display settings activity against a node started for each test. Views are found
 * by hint or text in the decor view tree and clicked, and until then waits for the node or the
 * screen to reflect the change. Tests cover sending SHOW2 text, reading settings back into the
 * form, writing and re-reading the default text, the colour picker's normalization, and turn
 * signals with their heartbeat and stop. Teardown resets the turn-link session and closes the node
 * so no state carries into the next test.
 */
package com.cybevex.mikucarlauncher;

import static com.cybevex.mikucarlauncher.TextDisplayTest.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cybevex.mikucarlauncher.stubs.TextDisplayNodeStandIn;

import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TextDisplaySettingsScreenTest {
    private TextDisplayNodeStandIn node;
    private Context app;

    @Before
    public void setUp() {
        // The node starts before any activity opens, so its ip() can be typed in or stored
        // beforehand.
        node = TextDisplayNodeStandIn.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        MikuTextDisplayNodeController.resetTurnLinkSession();
        node.close();
    }

    private void savedNode(boolean turnLink) {
        // Stores the node's address with the node enabled and the turn link on or off, so the
        // activity opens already pointing at it.
        app.getSharedPreferences("miku_car_launcher_settings", 0).edit().putString("miku_text_node_ip", node.ip())
                .putBoolean("miku_text_node_enabled", true).putBoolean("miku_text_node_turn_link_enabled", turnLink).commit();
    }

    private static Activity open() {
        return Robolectric.buildActivity(MikuTextDisplayNodeSettingsActivity.class).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type, Predicate<T> match) {
        // Depth-first search that returns the first view, in tree order, of the given type that
        // passes the predicate, or null.
        if (type.isInstance(v) && match.test((T) v)) return (T) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type, match);
            if (t != null) return t;
        }
        return null;
    }

    private static <T extends View> T find(Activity a, Class<T> type, Predicate<T> match) {
        T t = find(a.getWindow().getDecorView(), type, match);
        // Unlike the View overload, this one fails the test at once when nothing matches.
        assertNotNull(t);
        return t;
    }

    private static EditText edit(Activity a, String hint) {
        // Matches by hint prefix, so a hint with trailing detail still matches.
        return find(a, EditText.class, e -> e.getHint() != null && e.getHint().toString().startsWith(hint));
    }

    private static boolean shows(Activity a, String text) {
        return find(a.getWindow().getDecorView(), TextView.class, t -> text.contentEquals(t.getText())) != null;
    }

    private static void click(Activity a, String text) {
        // Only clickable text views are considered, so a plain label with the same text is not
        // chosen. The assert checks that performClick reported a handled click.
        assertTrue(find(a, TextView.class, t -> t.isClickable() && text.contentEquals(t.getText())).performClick());
    }

    /**
     * Real wall-clock sleeps, used to let the node's heartbeat timing elapse.
     */
    private static void sleep(long ms) throws InterruptedException { Thread.sleep(ms); }

    @Test
    public void typedAddressAndSendShow2ShowTheText() throws Exception {
        Activity a = open();
        edit(a, "文字屏 IP 地址").setText(node.ip());
        edit(a, "输入文字（").setText("后车请保持车距");
        edit(a, "显示时间").setText("60000");
        click(a, "发送 SHOW2");
        // until polls because the text reaches the node only after the send completes.
        until("text shown", () -> "后车请保持车距".equals(node.activeText()));
        JSONObject status = node.status();
        assertTrue(status.getBoolean("temporary_active"));
        until("toast", () -> ("已向 " + node.ip() + " 通过 UDP SHOW2 发送").equals(ShadowToast.getTextOfLatestToast()));
        // Sending also stores the typed address as the controller's IP.
        assertEquals(node.ip(), MikuTextDisplayNodeController.getIp(app));
    }

    @Test
    public void readCurrentSettingsFillsTheForm() throws Exception {
        savedNode(false);
        // Settings are pushed to the node first, so the read-back has non-default values to fill
        // into the form.
        assertTrue(MikuTextDisplayProtocolV2.updateSettingsNow(app, new JSONObject().put("brightness", 0.4).put("show_ip", false)
                .put("text_color", "#FF00FF00").put("blink_speed_ms", 1200).put("blink_enabled", true)).ok);
        Activity a = open();
        click(a, "读取当前设置（GET /settings）");
        until("form filled", () -> shows(a, "已回填后窗屏真实状态；背景图：未检测到"));
        assertFalse(find(a, CheckBox.class, c -> "显示文字屏 IP".contentEquals(c.getText())).isChecked());
        // The brightness of 0.4 set above is expected as slider progress 35.
        assertEquals(35, find(a, SeekBar.class, s -> true).getProgress());
        assertEquals("1200", edit(a, "默认闪烁周期").getText().toString());
        assertTrue(find(a, CheckBox.class, c -> "默认闪烁".contentEquals(c.getText())).isChecked());
        assertTrue(shows(a, "默认文字颜色：#FF00FF00"));
        assertEquals("默认文字", edit(a, "默认界面文字").getText().toString());
        // The stored default style follows the display, and a later 保存 keeps it.
        assertEquals("#FF00FF00", MikuTextDisplayNodeController.getDefaultTextStyle(app).textColor);
        click(a, "保存");
        // Saving after the read-back keeps the colour and blink period taken from the display.
        assertEquals("#FF00FF00", MikuTextDisplayNodeController.getDefaultTextStyle(app).textColor);
        assertEquals(1200, MikuTextDisplayNodeController.getDefaultTextStyle(app).blinkSpeedMs);
    }

    @Test
    public void defaultTextWrittenFromTheScreenIsReadBack() throws Exception {
        savedNode(false);
        Activity a = open();
        EditText field = edit(a, "默认界面文字");
        field.setText("欢迎乘车");
        click(a, "修改默认文字");
        until("confirmed", () -> shows(a, "当前接收端默认文字：欢迎乘车"));
        assertEquals("欢迎乘车", node.status().getString("default_text"));
        // The confirmed text is on the node and is also cached as the protocol's last known
        // default text.
        assertEquals("欢迎乘车", MikuTextDisplayProtocolV2.lastKnownDefaultText(app));
        // The node answers the plain DEFAULT: form, whose trailing blanks the read-back loses.
        field.setText("请勿贴近  ");
        click(a, "修改默认文字");
        // The trailing blanks are lost in the read-back, so the screen reports a mismatch and
        // shows the returned text.
        until("mismatch", () -> shows(a, "默认界面文字回读不一致，接收端返回：请勿贴近"));
    }

    @Test
    public void colorPickerHandsBackNormalizedColorOrKeepsCurrent() {
        Activity a = open();
        // Each entry is the typed input and the expected label. "39c5bb" gains opaque alpha, and
        // "#80ff00AA" is upper-cased. The unparsable "绿色" keeps the previous colour #80FF00AA,
        // because the picker falls back to its start value.
        for (String[] entry : new String[][]{{"39c5bb", "#FF39C5BB"}, {"#80ff00AA", "#80FF00AA"}, {"绿色", "#80FF00AA"}}) {
            find(a, Button.class, b -> b.getText().toString().startsWith("文字颜色：")).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            find(dialog.getWindow().getDecorView(), EditText.class, e -> true).setText(entry[0]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs pending work before the button label is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(entry[0], shows(a, "文字颜色：" + entry[1]));
        }
    }

    @Test
    public void turnButtonsReachTheDisplayAndStop() throws Exception {
        savedNode(true);
        Activity a = open();
        click(a, "左转");
        until("left", () -> "LEFT".equals(node.turnState()));
        long start = System.currentTimeMillis();
        // Sleeps until 400 ms past the node's turn timeout; LEFT still holding afterwards shows
        // the heartbeat keeps the turn alive.
        sleep(TextDisplayNodeStandIn.TURN_TIMEOUT_MS + 400 - (System.currentTimeMillis() - start));
        assertEquals("heartbeat keeps the turn alive", "LEFT", node.turnState());
        click(a, "右转");
        until("right", () -> "RIGHT".equals(node.turnState()));
        click(a, "停止并恢复文字");
        until("off", () -> "OFF".equals(node.turnState()));
        // 1.7 s after the stop the state is still OFF, so no heartbeat is still renewing the turn.
        sleep(1700);
        assertEquals("heartbeat stopped", "OFF", node.turnState());

        // Removing the address while the turn link is live sends TURN:OFF to the old address.
        click(a, "右转");
        until("right again", () -> "RIGHT".equals(node.turnState()));
        edit(a, "文字屏 IP 地址").setText("");
        // Clearing the address and saving while a turn is live must switch the old address OFF
        // within two seconds, and the stored IP becomes empty.
        click(a, "保存");
        long saved = System.currentTimeMillis();
        until("off", () -> "OFF".equals(node.turnState()));
        assertTrue(System.currentTimeMillis() - saved < 2000);
        assertEquals("", MikuTextDisplayNodeController.getIp(app));
    }
}
