/*
 * Drives the macro manager screen through its real views under Robolectric, as a user would:
 * tapping buttons by their label, filling fields and answering dialogs. It then checks the results
 * in the stores the screen writes to: the macro repository, the widget card configs, the quick-app
 * card slots and the remote service's token. The view helpers search the decor view depth-first
 * and take the first match. After each tap they idle the main looper, so work posted by a handler
 * has finished before the next step runs. The last test starts the remote service on a free local
 * port, so it keeps the service controller and destroys it afterwards.
 */
package com.cybevex.mikucarlauncher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MacroManagerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the remote test; every other test leaves it null, which is why tearDown checks
     * for null first.
     */
    private ServiceController<MacroRemoteService> service;

    @After
    public void tearDown() {
        // Stops the started service so its listening socket does not carry over into a later test.
        if (service != null) service.destroy();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> List<T> find(View v, Class<T> type, Predicate<T> p, List<T> out) {
        if (type.isInstance(v) && p.test((T) v)) out.add((T) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, p, out);
        return out;
    }

    private static <T extends View> T first(View root, Class<T> type, Predicate<T> p) {
        List<T> all = find(root, type, p, new ArrayList<>());
        // Fails the test with a readable message instead of an IndexOutOfBoundsException when
        // nothing matches.
        assertFalse("view not found", all.isEmpty());
        return all.get(0);
    }

    private static void click(View root, String text) {
        // The match is exact, so a label that only contains the text, such as "保存端口" when looking
        // for "保存", is not picked by mistake.
        first(root, Button.class, b -> text.contentEquals(b.getText())).performClick();
        // Runs everything the click posted to the main thread, such as a dialog or a list rebuild,
        // before the caller looks at the views.
        ShadowLooper.idleMainLooper();
    }

    /** The button of the row right under the macro's card. */
    private static void clickForMacro(View root, String name, String text) {
        // The card is the first non-button TextView whose text contains the name; buttons are
        // excluded because a button label could also contain it.
        TextView card = first(root, TextView.class, t -> !(t instanceof Button) && t.getText().toString().contains(name));
        ViewGroup parent = (ViewGroup) card.getParent();
        // The row is the card's next sibling. If the card is the parent's last child, getChildAt
        // returns null, and the search below fails with "view not found".
        View row = parent.getChildAt(parent.indexOfChild(card) + 1);
        click(row, text);
    }

    private static AlertDialog dialog() {
        // The latest dialog shown in the process, which here is always the one opened by the
        // previous click.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void createdMacroIsSavedAndRunNowRunsIt() throws Exception {
        // Starts in day mode, so the switch to night mode made by the macro can be seen at the
        // end.
        NightModeHelper.setMode(app, NightModeHelper.MODE_DAY);
        MacroManagerActivity activity = Robolectric.buildActivity(MacroManagerActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // Counts are compared to this baseline because the store may already hold macros before
        // the test starts.
        int before = MacroRepository.loadAll(app).size();
        // A new macro discarded unsaved is not stored.
        click(root, "新建宏");
        click(root, "放弃修改");
        assertEquals(before, MacroRepository.loadAll(app).size());
        click(root, "新建宏");
        first(root, EditText.class, e -> "宏名称".contentEquals(e.getHint())).setText("夜间出发");
        click(root, "添加动作");
        shadowOf(dialog()).clickOnItem(3); // 日间 / 夜间模式
        ShadowLooper.idleMainLooper();
        AlertDialog form = dialog();
        first(form.getWindow().getDecorView(), Spinner.class, s -> true).setSelection(2); // 夜间模式
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The new macro is appended, so the assertions below read it from the end of the list.
        click(root, "保存");

        List<MacroRepository.Macro> all = MacroRepository.loadAll(app);
        assertEquals(before + 1, all.size());
        MacroRepository.Macro saved = all.get(all.size() - 1);
        assertEquals("夜间出发", saved.name);
        assertEquals(1, saved.actions.size());
        assertEquals(MacroRepository.ACTION_THEME, saved.actions.get(0).type);
        assertEquals(MacroRepository.THEME_NIGHT, saved.actions.get(0).themeMode);

        clickForMacro(root, "夜间出发", "立即执行");
        // Running the macro switches the theme without blocking the click, so the test polls until
        // night mode is on.
        MacroExecutorTest.await("night mode", () -> NightModeHelper.isNightMode(app));
    }

    @Test
    public void deleteClearsOnlyThatMacrosCardReferences() throws Exception {
        // Two macros are referenced from two widget configs and from a three-slot quick-app card.
        // Only the references to the deleted macro may disappear.
        MacroRepository.Macro gone = MacroRepository.create(app);
        gone.name = "要删除的宏";
        MacroRepository.save(app, gone);
        MacroRepository.Macro kept = MacroRepository.create(app);
        MacroWidgetConfig.Config a = new MacroWidgetConfig.Config();
        a.macroId = gone.id;
        MacroWidgetConfig.save(app, "card-a", a);
        MacroWidgetConfig.Config b = new MacroWidgetConfig.Config();
        b.macroId = kept.id;
        MacroWidgetConfig.save(app, "card-b", b);
        // Slot order is macro to delete, app package, kept macro, so the check after deletion also
        // proves the remaining order is kept.
        JSONArray slots = new JSONArray().put(new JSONObject().put("macroId", gone.id)).put(new JSONObject().put("pkg", "com.example.music")).put(new JSONObject().put("macroId", kept.id));
        // Written straight into the settings file under the key the screen reads, so no card has
        // to be set up through the UI.
        app.getSharedPreferences("miku_car_launcher_settings", 0).edit().putString("quick_app_card_config_v1_q1", new JSONObject().put("slots", slots).toString()).apply();

        MacroManagerActivity activity = Robolectric.buildActivity(MacroManagerActivity.class).setup().get();
        clickForMacro(activity.getWindow().getDecorView(), "要删除的宏", "删除");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertNull(MacroRepository.get(app, gone.id));
        assertNotNull(MacroRepository.get(app, kept.id));
        // The deleted macro's widget keeps its config, with the macro id set to the empty string
        // rather than removed.
        assertEquals("", MacroWidgetConfig.load(app, "card-a").macroId);
        assertEquals(kept.id, MacroWidgetConfig.load(app, "card-b").macroId);
        JSONArray left = new JSONObject(app.getSharedPreferences("miku_car_launcher_settings", 0).getString("quick_app_card_config_v1_q1", "")).getJSONArray("slots");
        // Three slots become two. The slot with the deleted macro is removed, not blanked, and the
        // other two move up in order.
        assertEquals(2, left.length());
        assertEquals("com.example.music", left.getJSONObject(0).getString("pkg"));
        assertEquals(kept.id, left.getJSONObject(1).getString("macroId"));
    }

    @Test
    public void enablingTheRemoteStartsTheServiceOnTheSetPort() throws Exception {
        int port;
        // Binds to port 0 to get a free port from the system, then closes the socket so the
        // service can take that port.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        MacroManagerActivity activity = Robolectric.buildActivity(MacroManagerActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        first(root, EditText.class, e -> String.valueOf(e.getHint()).startsWith("端口")).setText(String.valueOf(port));
        click(root, "保存端口");
        // Saving only the port starts nothing; the service starts only after the checkbox is
        // enabled below.
        assertNull(shadowOf(app).getNextStartedService());
        first(root, CheckBox.class, c -> "启用局域网遥控接口".contentEquals(c.getText())).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MacroRemoteService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the start request without running it, so the service is built from
        // the recorded intent and its lifecycle is driven by hand.
        service = Robolectric.buildService(MacroRemoteService.class, started).create().startCommand(0, 1);
        MacroExecutorTest.await("listening on " + port, () -> {
            // Polls with a 500 ms connect timeout until the service accepts connections on the
            // chosen port.
            try (Socket s = new Socket()) { s.connect(new InetSocketAddress("127.0.0.1", port), 500); return true; } catch (Exception e) { return false; }
        });
        assertTrue(first(root, TextView.class, t -> t.getText().toString().startsWith("接口地址：")).getText().toString().contains(":" + port));

        String token = MacroRemoteService.getOrCreateToken(app);
        // The label is kept in a variable so that, after the token is regenerated, the same view
        // can be checked to show the new value.
        TextView shown = first(root, TextView.class, t -> t.getText().toString().startsWith("令牌："));
        assertEquals("令牌：" + token, shown.getText().toString());
        click(root, "重新生成令牌");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Once the confirmation dialog is accepted, the stored token differs from the old one, and
        // the label shows the new value without the screen being reopened.
        assertNotEquals(token, MacroRemoteService.getOrCreateToken(app));
        assertEquals("令牌：" + MacroRemoteService.getOrCreateToken(app), shown.getText().toString());
    }
}
