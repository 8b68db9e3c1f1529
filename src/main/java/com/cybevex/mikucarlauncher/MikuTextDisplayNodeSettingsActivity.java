/*
 * Builds, entirely in code, a scrolling settings screen for a networked text display: connection
 * and turn-link options, a styled test message, defaults for the prompt-text macro, turn tests,
 * the display's default text, its live status and its remote settings. onCreate builds the widgets
 * and onResume refills them from stored preferences and style helpers. Nearly every action calls
 * saveValues first, so on-screen edits are stored before the controller or protocol helper is
 * called with only the Context. Replies come back through (ok, data, message) callbacks.
 * applyRemote pushes fetched settings into both the remote widgets and the locally stored default
 * text style. The four colour strings are held in fields because the colour picker returns a
 * string rather than setting a widget.
 */
package com.cybevex.mikucarlauncher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Settings screen whose widget fields stay null until buildUi runs; loadValues checks for null
 * because of that.
 */
public class MikuTextDisplayNodeSettingsActivity extends SettingsNightThemeActivity {
    /**
     * Preferences file whose miku_text_node_* keys loadValues and saveValues read and write
     * directly.
     */
    private static final String PREFS = "miku_car_launcher_settings";
    /**
     * Request code that onActivityResult compares against, so it ignores results meant for any
     * other request.
     */
    private static final int REQ_BACKGROUND = 7301;

    private CheckBox enabledBox;
    private CheckBox turnLinkBox;
    private EditText ipEdit;
    private Spinner protocolSpinner;
    private EditText debounceEdit;
    private EditText testText;
    private Button textColorButton;
    private CheckBox blinkEnabledBox;
    private Spinner blinkTypeSpinner;
    private EditText blinkSpeedEdit;
    private EditText durationEdit;
    private TextView summaryValue;

    /**
     * Title view of the prompt-defaults section; its top offset is the scroll target when the
     * launching intent sets scroll_to_prompt_defaults.
     */
    private View promptDefaultsAnchor;

    private Button promptTextColorButton;
    private CheckBox promptBlinkEnabled;
    private Spinner promptBlinkType;
    private EditText promptBlinkSpeed;
    private EditText promptDuration;

    private Button remoteTextColorButton;
    private Button remoteBackgroundColorButton;
    private CheckBox remoteShowIp;
    private CheckBox remoteKeepScreen;
    private CheckBox remoteBackgroundImageEnabled;
    private CheckBox remoteBlinkEnabled;
    private Spinner remoteBlinkType;
    private EditText remoteBlinkSpeed;
    private SeekBar remoteBrightness;
    private TextView remoteBrightnessValue;
    private TextView remoteState;
    private TextView remoteDefaultState;
    private EditText remoteDefaultText;
    private TextView displayStatus;

    /**
     * Colour of the send section, copied into currentStyle and replaced by loadValues, applyRemote
     * or the picker.
     */
    private String selectedTextColor = "#FFFFFFFF";
    /**
     * Prompt-macro colour; only the save-prompt-defaults button stores it, because saveValues
     * never touches the prompt style.
     */
    private String promptTextColor = "#FFFFFFFF";
    /**
     * Remote text and background colours are sent only by writeRemoteSettings and refilled by
     * applyRemote from each successful reply.
     */
    private String remoteTextColor = "#FFFFFFFF";
    private String remoteBackgroundColor = "#FF000000";

    private ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before building and again on resume and after the picker returns, since each of
        // these can bring the system bars back.
        keepFullscreen();
        buildUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        keepFullscreen();
        // Reloads on every resume, for example after the image picker closes. loadValues skips
        // focused fields so text being typed is kept.
        loadValues();
        refreshSummary();
    }

    /**
     * The order of addView calls sets the on-screen order. Every widget field is assigned here, so
     * the rest of the class may use them without null checks once this has run.
     */
    private void buildUi() {
        scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(Color.rgb(238, 241, 246));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(46), dp(28), dp(46), dp(50));
        // fillViewport together with a wrap-content child lets a short page still fill the screen
        // while a long one scrolls.
        scrollView.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // -1 stands for MATCH_PARENT in these LayoutParams.
        root.addView(title("快捷文字屏与远程设置"), new LinearLayout.LayoutParams(-1, dp(70)));
        root.addView(note("适配 MikuTextDisplayNode v1.8 / 协议 v4：default_text 与 active_message 完全隔离。普通文字、快捷文字、喊话和宏只使用 SHOW/SHOW2；duration_ms=0 表示持续消息，CLEAR 会立即恢复 default_text。默认文字只能在下方专用入口修改。"));

        summaryValue = addValue(root, "当前状态：");
        addSection(root, "连接与转向联动");
        enabledBox = addCheckBox(root, "启用快捷文字屏");
        turnLinkBox = addCheckBox(root, "转向灯联动（TURN:LEFT / RIGHT / OFF，1.5 秒心跳）");
        ipEdit = addEdit(root, "文字屏 IP 地址", InputType.TYPE_CLASS_TEXT);
        protocolSpinner = addSpinner(root, new String[]{"协议 v4（v1.8 默认文字彻底隔离）", "协议 v3（v1.7 显示时长 / 默认界面）", "协议 v2（SHOW2 / 远程设置）", "旧协议 v1（SHOW / CLEAR）"});
        debounceEdit = addEdit(root, "重复发送间隔（ms，300～1000）", InputType.TYPE_CLASS_NUMBER);

        LinearLayout connRow = row();
        // Saving here also stores the send-section style and the protocol choice, not only the
        // connection fields.
        addRowButton(connRow, "保存", v -> {
            saveValues();
            toast("设置已保存");
            refreshSummary();
        });
        // Saves before broadcasting so the current entries are stored; picking a device later
        // saves again with the chosen IP.
        addRowButton(connRow, "自动发现", v -> {
            saveValues();
            discoverDevices();
        });
        addRowButton(connRow, "重新连接 / PING", v -> {
            saveValues();
            MikuTextDisplayNodeController.sendPing(this);
            toast("已向 " + MikuTextDisplayNodeController.getIp(this) + " 发送 UDP PING");
        });
        root.addView(connRow);

        Button removeTarget = addButton(root, "删除已保存的文字屏地址");
        // Clearing the field and saving stores an empty IP. If turn linking was active, saveValues
        // first sends TURN:OFF to the old address because the IP changed.
        removeTarget.setOnClickListener(v -> new NightAlertDialogBuilder(this)
                .setTitle("删除文字屏地址")
                .setMessage("只会清空 MikuLauncher 保存的目标 IP，不会修改后窗屏。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (d, w) -> {
                    ipEdit.setText("");
                    saveValues();
                    refreshSummary();
                    toast("目标地址已删除");
                })
                .show());

        addSection(root, "发送样式文字");
        testText = addEdit(root, "输入文字（支持中文、英文、Emoji、引号和反斜杠）", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // addEdit forces single-line mode, so it is turned off again here for the multi-line input
        // type to wrap.
        testText.setSingleLine(false);
        testText.setMinLines(2);
        textColorButton = addButton(root, "文字颜色：" + selectedTextColor);
        textColorButton.setOnClickListener(v -> pickTextColor(false));
        blinkEnabledBox = addCheckBox(root, "启用闪烁");
        blinkTypeSpinner = addSpinner(root, blinkTypes());
        blinkSpeedEdit = addEdit(root, "完整闪烁周期（100～10000ms）", InputType.TYPE_CLASS_NUMBER);
        LinearLayout speeds = row();
        // Presets only fill the field; the value is clamped to 100–10000 ms when currentStyle
        // parses it.
        addRowButton(speeds, "慢 1200", v -> blinkSpeedEdit.setText("1200"));
        addRowButton(speeds, "中 700", v -> blinkSpeedEdit.setText("700"));
        addRowButton(speeds, "快 360", v -> blinkSpeedEdit.setText("360"));
        root.addView(speeds);
        // 0 keeps the message up until cleared; parseLong caps larger values at MAX_DURATION_MS.
        durationEdit = addEdit(root, "显示时间（0=持续 active_message；1～86400000ms=定时消息）", InputType.TYPE_CLASS_NUMBER);
        addDurationQuickRow(root, durationEdit);

        LinearLayout sendRow = row();
        addRowButton(sendRow, "发送 SHOW2", v -> sendTestText());
        // Unlike the SHOW2 button, clearing does not save first and uses whatever target is
        // already stored.
        addRowButton(sendRow, "清空文字", v -> MikuTextDisplayProtocolV2.clearText(this, (ok, d, m) -> toast(m)));
        addRowButton(sendRow, "停止闪烁", v -> stopBlink());
        root.addView(sendRow);

        promptDefaultsAnchor = title("输入文字宏默认参数");
        // The generated id gives the anchor view an identity; scrolling itself relies only on
        // getTop.
        promptDefaultsAnchor.setId(View.generateViewId());
        LinearLayout.LayoutParams promptTitleLp = new LinearLayout.LayoutParams(-1, dp(62));
        promptTitleLp.setMargins(0, dp(14), 0, 0);
        root.addView(promptDefaultsAnchor, promptTitleLp);
        root.addView(note("宏动作“输入自定义喊话文字”每次弹出输入界面并应用这里的颜色、闪烁和显示时长。修改这里后，不需要重新编辑已有宏。"));
        promptTextColorButton = addButton(root, "输入文字颜色：" + promptTextColor);
        // The prompt colour changes only the field and the button label until the prompt defaults
        // are saved.
        promptTextColorButton.setOnClickListener(v -> TextDisplayColorPicker.show(this, promptTextColor, color -> {
            promptTextColor = color;
            promptTextColorButton.setText("输入文字颜色：" + color);
        }));
        promptBlinkEnabled = addCheckBox(root, "输入文字启用闪烁");
        promptBlinkType = addSpinner(root, blinkTypes());
        promptBlinkSpeed = addEdit(root, "输入文字闪烁周期（100～10000ms）", InputType.TYPE_CLASS_NUMBER);
        LinearLayout promptSpeeds = row();
        addRowButton(promptSpeeds, "慢 1200", v -> promptBlinkSpeed.setText("1200"));
        addRowButton(promptSpeeds, "中 700", v -> promptBlinkSpeed.setText("700"));
        addRowButton(promptSpeeds, "快 360", v -> promptBlinkSpeed.setText("360"));
        root.addView(promptSpeeds);
        promptDuration = addEdit(root, "输入文字显示时间（0=持续消息；1～86400000ms=定时消息）", InputType.TYPE_CLASS_NUMBER);
        addDurationQuickRow(root, promptDuration);
        Button savePromptDefaults = addButton(root, "保存输入文字宏默认参数");
        savePromptDefaults.setOnClickListener(v -> {
            // Stored separately from the send-section style, so the macro picks up these values
            // without its own settings being edited.
            MikuTextDisplayProtocolV2.savePromptStyle(this, currentPromptStyle());
            toast("输入文字宏默认参数已保存");
        });

        addSection(root, "转向动画测试");
        LinearLayout turnRow = row();
        addRowButton(turnRow, "左转", v -> {
            // Each turn test saves first so the command goes to the target that is currently
            // entered.
            saveValues();
            MikuTextDisplayNodeController.sendTurnLeftTest(this);
            toast("左转命令已发送");
        });
        addRowButton(turnRow, "右转", v -> {
            saveValues();
            MikuTextDisplayNodeController.sendTurnRightTest(this);
            toast("右转命令已发送");
        });
        addRowButton(turnRow, "停止并恢复文字", v -> {
            saveValues();
            MikuTextDisplayNodeController.sendTurnOff(this);
            toast("TURN:OFF 已发送");
        });
        root.addView(turnRow);

        addSection(root, "修改默认文字（唯一写入口）");
        root.addView(note("default_text 是完全独立的默认界面。全 APP 只有本区的“修改默认文字”按钮可以写入；普通文字、快捷文字、喊话、宏、手机遥控、CLEAR、普通远程设置和恢复设置全部只有只读/临时显示权限。需要默认纯黑屏时，请把输入框清空后点击“修改默认文字”。"));
        remoteDefaultState = addValue(root, "当前接收端默认文字：尚未读取");
        // An empty field is valid input here: it asks the display for a blank default screen.
        remoteDefaultText = addEdit(root, "默认界面文字（允许为空）", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        remoteDefaultText.setSingleLine(false);
        remoteDefaultText.setMinLines(2);
        LinearLayout defaultRow = row();
        addRowButton(defaultRow, "修改默认文字", v -> saveRemoteDefaultText());
        addRowButton(defaultRow, "读取当前默认文字", v -> readRemoteDefaultText());
        root.addView(defaultRow);

        addSection(root, "后窗屏真实状态");
        displayStatus = addValue(root, "尚未读取 /status");
        Button readStatus = addButton(root, "读取当前显示状态（GET /status）");
        readStatus.setOnClickListener(v -> readRemoteStatus());

        addSection(root, "后窗屏真实远程设置");
        remoteState = addValue(root, "尚未读取后窗屏设置");
        Button read = addButton(root, "读取当前设置（GET /settings）");
        read.setOnClickListener(v -> readRemoteSettings());
        remoteTextColorButton = addButton(root, "默认文字颜色：" + remoteTextColor);
        remoteTextColorButton.setOnClickListener(v -> pickTextColor(true));
        remoteBackgroundColorButton = addButton(root, "背景颜色：" + remoteBackgroundColor);
        remoteBackgroundColorButton.setOnClickListener(v -> pickBackgroundColor());
        remoteShowIp = addCheckBox(root, "显示文字屏 IP");
        remoteKeepScreen = addCheckBox(root, "屏幕常亮");
        remoteBackgroundImageEnabled = addCheckBox(root, "启用背景图");
        remoteBlinkEnabled = addCheckBox(root, "默认闪烁");
        remoteBlinkType = addSpinner(root, blinkTypes());
        remoteBlinkSpeed = addEdit(root, "默认闪烁周期（100～10000ms）", InputType.TYPE_CLASS_NUMBER);
        remoteBrightnessValue = note("亮度：100%");
        root.addView(remoteBrightnessValue);
        remoteBrightness = new SeekBar(this);
        // Progress 0–95 maps to 5–100 % by adding 5, so brightness can never be set to zero. For
        // example, progress 0 shows 5 % and 95 shows 100 %.
        remoteBrightness.setMax(95);
        remoteBrightness.setProgress(95);
        remoteBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only the label follows the slider; the value is sent only when writeRemoteSettings
            // runs.
            @Override public void onProgressChanged(SeekBar s, int p, boolean f) { remoteBrightnessValue.setText("亮度：" + (p + 5) + "%"); }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        root.addView(remoteBrightness, new LinearLayout.LayoutParams(-1, dp(56)));

        LinearLayout setRow = row();
        addRowButton(setRow, "写入远程设置", v -> writeRemoteSettings());
        addRowButton(setRow, "恢复默认", v -> resetRemoteSettings());
        root.addView(setRow);

        LinearLayout bgRow = row();
        addRowButton(bgRow, "选择并上传背景图", v -> pickBackground());
        addRowButton(bgRow, "删除背景图", v -> deleteBackground());
        root.addView(bgRow);

        Button back = addButton(root, "返回桌面设置");
        back.setOnClickListener(v -> finish());
        // The first loadValues pass happens after the view tree exists, so every null check in it
        // passes.
        setContentView(scrollView);
        loadValues();
        refreshSummary();
        // Delayed so the first layout and loadValues finish first. readRemoteSettings also saves
        // and returns quietly when no IP is stored.
        scrollView.postDelayed(this::readRemoteSettings, 350L);
        if (getIntent().getBooleanExtra("scroll_to_prompt_defaults", false)) {
            // 500 ms lets layout run so getTop is meaningful. Subtracting 18 dp leaves a margin
            // above the title, and max(0, …) keeps the scroll position from going negative.
            scrollView.postDelayed(() -> scrollView.smoothScrollTo(0, Math.max(0, promptDefaultsAnchor.getTop() - dp(18))), 500L);
        }
    }

    /**
     * Pushes stored values into the widgets. It is safe to call before buildUi thanks to the null
     * checks, and it skips focused text fields so a resume does not overwrite typing.
     */
    private void loadValues() {
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (enabledBox != null) enabledBox.setChecked(sp.getBoolean("miku_text_node_enabled", false));
        if (turnLinkBox != null) turnLinkBox.setChecked(sp.getBoolean("miku_text_node_turn_link_enabled", false));
        if (ipEdit != null && !ipEdit.hasFocus()) ipEdit.setText(sp.getString("miku_text_node_ip", ""));
        if (protocolSpinner != null) {
            int version = MikuTextDisplayProtocolV2.getProtocolVersion(this);
            // Maps a stored version to a spinner row: 4 or above to row 0, 3 to 1, 2 to 2,
            // anything else to 3. For example, version 1 selects the last row. saveValues applies
            // the inverse mapping.
            protocolSpinner.setSelection(version >= 4 ? 0 : version == 3 ? 1 : version == 2 ? 2 : 3);
        }
        if (debounceEdit != null && !debounceEdit.hasFocus()) debounceEdit.setText(String.valueOf(sp.getInt("miku_text_node_debounce_ms", 500)));
        MikuTextDisplayProtocolV2.TextStyle style = MikuTextDisplayNodeController.getDefaultTextStyle(this);
        // Updated even when the button is missing, so currentStyle uses the stored colour.
        selectedTextColor = style.textColor;
        if (textColorButton != null) textColorButton.setText("文字颜色：" + selectedTextColor);
        if (blinkEnabledBox != null) blinkEnabledBox.setChecked(style.blinkEnabled);
        if (blinkTypeSpinner != null) blinkTypeSpinner.setSelection(typeIndex(style.blinkType));
        if (blinkSpeedEdit != null && !blinkSpeedEdit.hasFocus()) blinkSpeedEdit.setText(String.valueOf(style.blinkSpeedMs));
        if (durationEdit != null && !durationEdit.hasFocus()) durationEdit.setText(String.valueOf(style.displayDurationMs));

        MikuTextDisplayProtocolV2.TextStyle prompt = MikuTextDisplayProtocolV2.promptStyle(this);
        promptTextColor = prompt.textColor;
        if (promptTextColorButton != null) promptTextColorButton.setText("输入文字颜色：" + promptTextColor);
        if (promptBlinkEnabled != null) promptBlinkEnabled.setChecked(prompt.blinkEnabled);
        if (promptBlinkType != null) promptBlinkType.setSelection(typeIndex(prompt.blinkType));
        if (promptBlinkSpeed != null && !promptBlinkSpeed.hasFocus()) promptBlinkSpeed.setText(String.valueOf(prompt.blinkSpeedMs));
        if (promptDuration != null && !promptDuration.hasFocus()) promptDuration.setText(String.valueOf(prompt.displayDurationMs));
        // Refilled from the cached value only when the field is empty, so a draft survives resume;
        // a deliberately cleared field, however, gets the cached text back.
        if (remoteDefaultText != null && !remoteDefaultText.hasFocus() && remoteDefaultText.getText().length() == 0) {
            remoteDefaultText.setText(MikuTextDisplayProtocolV2.lastKnownDefaultText(this));
        }
    }

    /**
     * Reads the old values before writing the new ones so it can tell whether the old target must
     * be told to stop its turn indication. It also stores the protocol choice and the send-section
     * style on every call.
     */
    private void saveValues() {
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        boolean oldEnabled = sp.getBoolean("miku_text_node_enabled", false);
        boolean oldTurnLink = sp.getBoolean("miku_text_node_turn_link_enabled", false);
        String oldIp = sp.getString("miku_text_node_ip", "");
        // The stored IP may be null; it is trimmed so a stray space does not count as an IP
        // change.
        String previousIp = oldIp == null ? "" : oldIp.trim();
        String newIp = ipEdit == null ? "" : ipEdit.getText().toString().trim();
        boolean newEnabled = enabledBox != null && enabledBox.isChecked();
        boolean newTurnLink = turnLinkBox != null && turnLinkBox.isChecked();
        // Clamped to 300–1000 with 500 as the fallback. For example, "2000" becomes 1000, "100"
        // becomes 300 and "abc" becomes 500.
        int debounce = parseInt(debounceEdit, 500, 300, 1000);
        // Runs on every save, including saves made just before unrelated reads, so turn-link
        // session state restarts each time.
        MikuTextDisplayNodeController.resetTurnLinkSession();
        // TURN:OFF goes to the old IP only if linking had been active and is now off or the
        // address changes. For example, linked to A and now set to B sends OFF to A; an empty old
        // IP sends nothing.
        if (oldEnabled && oldTurnLink && !previousIp.isEmpty() && (!newEnabled || !newTurnLink || !previousIp.equals(newIp))) {
            MikuTextDisplayNodeController.sendTurnOffToIp(this, previousIp);
        }
        // apply() writes in the background, but the preferences object already holds the new
        // values for reads that follow.
        sp.edit()
                .putBoolean("miku_text_node_enabled", newEnabled)
                .putBoolean("miku_text_node_turn_link_enabled", newTurnLink)
                .putString("miku_text_node_ip", newIp)
                .putInt("miku_text_node_debounce_ms", debounce)
                .apply();
        int selectedProtocolPosition = protocolSpinner == null ? 0 : protocolSpinner.getSelectedItemPosition();
        // Inverse of the loadValues mapping: row 0 gives version 4, row 1 gives 3, row 2 gives 2,
        // and any other row gives 1.
        int selectedProtocol = selectedProtocolPosition == 0 ? 4 : selectedProtocolPosition == 1 ? 3 : selectedProtocolPosition == 2 ? 2 : 1;
        MikuTextDisplayProtocolV2.setProtocolVersion(this, selectedProtocol);
        // Makes the send-section widgets the stored default style, so any button that saves also
        // saves these edits.
        MikuTextDisplayNodeController.saveDefaultTextStyle(this, currentStyle());
    }

    /**
     * Reads the send-section widgets into a style. Blink speed is clamped to 100–10000 ms with the
     * protocol default as fallback; duration is clamped to 0–MAX_DURATION_MS with fallback 0,
     * which means a persistent message.
     */
    private MikuTextDisplayProtocolV2.TextStyle currentStyle() {
        MikuTextDisplayProtocolV2.TextStyle s = new MikuTextDisplayProtocolV2.TextStyle();
        s.textColor = selectedTextColor;
        s.blinkEnabled = blinkEnabledBox != null && blinkEnabledBox.isChecked();
        s.blinkType = typeValue(blinkTypeSpinner);
        s.blinkSpeedMs = parseInt(blinkSpeedEdit, MikuTextDisplayProtocolV2.DEFAULT_BLINK_SPEED_MS, 100, 10000);
        s.displayDurationMs = parseLong(durationEdit, 0L, 0L, MikuTextDisplayProtocolV2.MAX_DURATION_MS);
        return s;
    }

    /**
     * Same parsing rules as currentStyle, applied to the prompt-default widgets. For example, a
     * speed of "50" becomes 100 and an empty duration becomes 0.
     */
    private MikuTextDisplayProtocolV2.TextStyle currentPromptStyle() {
        MikuTextDisplayProtocolV2.TextStyle s = new MikuTextDisplayProtocolV2.TextStyle();
        s.textColor = promptTextColor;
        s.blinkEnabled = promptBlinkEnabled != null && promptBlinkEnabled.isChecked();
        s.blinkType = typeValue(promptBlinkType);
        s.blinkSpeedMs = parseInt(promptBlinkSpeed, MikuTextDisplayProtocolV2.DEFAULT_BLINK_SPEED_MS, 100, 10000);
        s.displayDurationMs = parseLong(promptDuration, 0L, 0L, MikuTextDisplayProtocolV2.MAX_DURATION_MS);
        return s;
    }

    private void sendTestText() {
        saveValues();
        // The text is sent untrimmed and may be empty; only the style fields are parsed and
        // clamped.
        String text = testText.getText().toString();
        MikuTextDisplayNodeController.sendShowStyled(this, text, currentStyle(), (ok, d, m) -> toast(m));
    }

    /**
     * Sends a partial settings update that only turns blinking off, leaving every other remote
     * setting as it is.
     */
    private void stopBlink() {
        saveValues();
        try {
            // JSONObject.put declares a checked JSONException, which is why the call sits inside
            // the try block.
            MikuTextDisplayProtocolV2.updateSettings(this, new JSONObject().put("blink_enabled", false), (ok, d, m) -> {
                toast(m);
                // A reply carrying settings also resyncs the remote widgets and the local default
                // style.
                if (ok && d != null) applyRemote(d);
            });
        } catch (Throwable e) {
            toast(e.getMessage());
        }
    }

    private void discoverDevices() {
        toast("正在广播搜索文字屏……");
        // A failed broadcast and an empty result are reported separately; only a non-empty list
        // opens the chooser.
        MikuTextDisplayProtocolV2.discover(this, (ok, list, msg) -> {
            if (!ok) { toast(msg); return; }
            if (list == null || list.isEmpty()) { toast("未发现文字屏，请确认同一局域网和 UDP 47230"); return; }
            String[] items = new String[list.size()];
            // Each device entry is shown using its toString form, in the order the list holds
            // them.
            for (int i = 0; i < items.length; i++) items[i] = list.get(i).toString();
            new NightAlertDialogBuilder(MikuTextDisplayNodeSettingsActivity.this)
                    .setTitle("选择后窗文字屏")
                    .setItems(items, (d, w) -> {
                        MikuTextDisplayProtocolV2.DeviceInfo info = list.get(w);
                        ipEdit.setText(info.ip);
                        // The advertised protocol is clamped to 1–4 before mapping. For example, 7
                        // becomes 4 and selects row 0, while 0 becomes 1 and selects the last row.
                        int detected = Math.max(1, Math.min(4, info.protocol));
                        protocolSpinner.setSelection(detected >= 4 ? 0 : detected == 3 ? 1 : detected == 2 ? 2 : 3);
                        MikuTextDisplayProtocolV2.setProtocolVersion(this, detected);
                        // saveValues then stores the chosen IP and the version read back from the
                        // spinner just set.
                        saveValues();
                        toast("已选择 " + info.ip + "，协议 v" + detected);
                        refreshSummary();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });
    }

    /**
     * With no stored IP it returns before touching the status label, so the not-yet-read text
     * stays.
     */
    private void readRemoteSettings() {
        saveValues();
        if (MikuTextDisplayNodeController.getIp(this).isEmpty()) return;
        remoteState.setText("正在读取后窗屏真实设置……");
        MikuTextDisplayProtocolV2.readSettings(this, (ok, data, msg) -> {
            // The reply message is shown first; when data is present, applyRemote replaces it with
            // its own summary.
            remoteState.setText(msg);
            if (ok && data != null) applyRemote(data);
        });
    }

    /**
     * Copies the display's settings into the remote widgets and colour fields, caches the default
     * text when it is present, and overwrites the send-section colour and blink settings.
     */
    private void applyRemote(MikuTextDisplayProtocolV2.RemoteSettings s) {
        remoteTextColor = s.textColor;
        remoteBackgroundColor = s.backgroundColor;
        remoteTextColorButton.setText("默认文字颜色：" + remoteTextColor);
        remoteBackgroundColorButton.setText("背景颜色：" + remoteBackgroundColor);
        remoteShowIp.setChecked(s.showIp);
        remoteKeepScreen.setChecked(s.keepScreenOn);
        remoteBackgroundImageEnabled.setChecked(s.backgroundImageEnabled);
        remoteBlinkEnabled.setChecked(s.blinkEnabled);
        remoteBlinkType.setSelection(typeIndex(s.blinkType));
        remoteBlinkSpeed.setText(String.valueOf(s.blinkSpeedMs));
        // Inverse of the slider mapping: brightness 0.6 becomes 60 − 5 = 55, showing 60 %. A value
        // of 0.02 gives −3, which is clamped to 0 and shows 5 %.
        int progress = Math.round(s.brightness * 100f) - 5;
        remoteBrightness.setProgress(Math.max(0, Math.min(95, progress)));
        remoteState.setText("已回填后窗屏真实状态；背景图：" + (s.backgroundImagePresent ? "已上传" : "未检测到"));

        if (s.defaultTextPresent) {
            MikuTextDisplayProtocolV2.saveLastKnownDefaultText(this, s.defaultText);
            // Replaces whatever is in the default-text field, including unsaved typing.
            remoteDefaultText.setText(s.defaultText);
            remoteDefaultState.setText("当前接收端默认文字：" + (s.defaultText.isEmpty() ? "空白黑屏" : s.defaultText));
        } else {
            remoteDefaultState.setText("GET /settings 未返回 default_text；可使用专用 /default 读取（请确认后窗屏已升级 v1.8）");
        }

        // 默认文字颜色/闪烁与接收端同步，本地保存的显示时长保持不变。
        MikuTextDisplayProtocolV2.TextStyle old = MikuTextDisplayNodeController.getDefaultTextStyle(this);
        // The stored default style and the send-section widgets both take the synced values, so a
        // later saveValues does not write the old style back.
        MikuTextDisplayProtocolV2.TextStyle defaults = new MikuTextDisplayProtocolV2.TextStyle();
        defaults.textColor = s.textColor;
        defaults.blinkEnabled = s.blinkEnabled;
        defaults.blinkType = s.blinkType;
        defaults.blinkSpeedMs = s.blinkSpeedMs;
        defaults.displayDurationMs = old.displayDurationMs;
        MikuTextDisplayNodeController.saveDefaultTextStyle(this, defaults);
        selectedTextColor = defaults.textColor;
        textColorButton.setText("文字颜色：" + selectedTextColor);
        blinkEnabledBox.setChecked(defaults.blinkEnabled);
        blinkTypeSpinner.setSelection(typeIndex(defaults.blinkType));
        blinkSpeedEdit.setText(String.valueOf(defaults.blinkSpeedMs));
    }

    /**
     * Builds a complete settings object from the remote widgets and sends it. Default text is not
     * part of it, so this path cannot change the default screen.
     */
    private void writeRemoteSettings() {
        saveValues();
        try {
            MikuTextDisplayProtocolV2.RemoteSettings s = new MikuTextDisplayProtocolV2.RemoteSettings();
            s.textColor = remoteTextColor;
            s.backgroundColor = remoteBackgroundColor;
            s.showIp = remoteShowIp.isChecked();
            s.keepScreenOn = remoteKeepScreen.isChecked();
            // Slider progress 55 becomes (55 + 5) / 100 = 0.6.
            s.brightness = (remoteBrightness.getProgress() + 5) / 100f;
            s.blinkEnabled = remoteBlinkEnabled.isChecked();
            s.blinkType = typeValue(remoteBlinkType);
            // Invalid or out-of-range speeds fall back to, or are clamped into, 100–10000 ms, as
            // on the send side.
            s.blinkSpeedMs = parseInt(remoteBlinkSpeed, MikuTextDisplayProtocolV2.DEFAULT_BLINK_SPEED_MS, 100, 10000);
            s.backgroundImageEnabled = remoteBackgroundImageEnabled.isChecked();
            remoteState.setText("正在写入并回读校准……");
            // The reply's settings are applied back, so the widgets show what the display accepted
            // rather than what was sent.
            MikuTextDisplayProtocolV2.updateSettings(this, s.toJson(), (ok, data, msg) -> {
                remoteState.setText(msg);
                if (ok && data != null) applyRemote(data);
            });
        } catch (Throwable e) {
            // Also covers a toJson failure, since the whole build sits in the try block.
            toast("设置 JSON 生成失败：" + e.getMessage());
        }
    }

    /**
     * Reads through the dedicated default-text call. On success it updates only the field and its
     * label, and a null value is shown as a blank screen.
     */
    private void readRemoteDefaultText() {
        saveValues();
        remoteDefaultState.setText("正在通过专用默认文字接口读取……");
        MikuTextDisplayProtocolV2.readDefaultText(this, (ok, value, msg) -> {
            if (!ok) { remoteDefaultState.setText(msg); toast(msg); return; }
            String actual = value == null ? "" : value;
            remoteDefaultText.setText(actual);
            remoteDefaultState.setText("当前接收端默认文字：" + (actual.isEmpty() ? "空白黑屏" : actual));
        });
    }

    private void saveRemoteDefaultText() {
        saveValues();
        // Sent exactly as typed, empty included; an empty value is how a blank default screen is
        // requested.
        String value = remoteDefaultText.getText() == null ? "" : remoteDefaultText.getText().toString();
        remoteDefaultState.setText("正在通过唯一授权入口修改默认界面文字……");
        MikuTextDisplayProtocolV2.updateDefaultTextFromSettingsUi(this, value, (ok, data, msg) -> {
            toast(msg);
            // Success without data means the command went out but nothing was read back, so the
            // label says to wait for the next read.
            if (ok && data != null) applyRemote(data);
            else if (ok) remoteDefaultState.setText("命令已发送，等待下次读取校准");
            else remoteDefaultState.setText(msg);
        });
    }

    /**
     * Accepts either a reply wrapped in "data" or a flat object, and reads each field with a
     * default so missing keys do not throw.
     */
    private void readRemoteStatus() {
        saveValues();
        displayStatus.setText("正在读取当前显示状态……");
        MikuTextDisplayProtocolV2.readStatus(this, (ok, response, msg) -> {
            if (!ok || response == null) { displayStatus.setText("读取失败：" + msg); return; }
            try {
                JSONObject o = response.optJSONObject("data");
                if (o == null) o = response;
                String text = o.optString("text", "");
                String defaultText = o.optString("default_text", "");
                boolean persistent = o.optBoolean("message_active", false);
                boolean temporary = o.optBoolean("temporary_active", false);
                String source = o.optString("display_source", "");
                JSONObject tempInfo = o.optJSONObject("active_message");
                if (tempInfo == null) tempInfo = o.optJSONObject("temporary");
                // Remaining time comes from active_message, or else from temporary; a negative
                // value becomes 0.
                long remaining = tempInfo == null ? 0L : Math.max(0L, tempInfo.optLong("remaining_ms", 0L));
                // turn_state is preferred, with turn as the fallback key.
                String turn = o.optString("turn_state", o.optString("turn", ""));
                // Priority runs left turn, right turn, timed, persistent, then default. For
                // example, source timed_message with turn "left" shows TURN_LEFT.
                String mode = "left".equalsIgnoreCase(turn) || "TURN_LEFT".equalsIgnoreCase(source) ? "TURN_LEFT"
                        : "right".equalsIgnoreCase(turn) || "TURN_RIGHT".equalsIgnoreCase(source) ? "TURN_RIGHT"
                        : "timed_message".equalsIgnoreCase(source) || temporary ? "定时消息"
                        : "persistent_message".equalsIgnoreCase(source) || persistent ? "持续消息" : "默认界面";
                displayStatus.setText("当前显示：" + mode + " / " + (text.isEmpty() ? "空白黑屏" : text)
                        + ("定时消息".equals(mode) && remaining > 0 ? "\n剩余时间：" + remaining + "ms" : "")
                        + "\nmessage_active=" + persistent + " / temporary_active=" + temporary
                        + "\ndisplay_source=" + (source.isEmpty() ? "未提供" : source)
                        + "\n默认界面：" + (!o.has("default_text") ? "未提供" : defaultText.isEmpty() ? "空白黑屏" : defaultText));
                // The cached default text and its field change only when the reply carries
                // default_text; an absent one keeps the known default.
                if (o.has("default_text")) {
                    MikuTextDisplayProtocolV2.saveLastKnownDefaultText(this, defaultText);
                    remoteDefaultText.setText(defaultText);
                    remoteDefaultState.setText("当前接收端默认文字：" + (defaultText.isEmpty() ? "空白黑屏" : defaultText));
                }
            } catch (Throwable error) {
                displayStatus.setText("状态解析失败：" + error.getMessage());
            }
        });
    }

    /**
     * Asks for confirmation first. The dialog text says current text, default text and the image
     * file survive, and a successful reply resyncs the widgets.
     */
    private void resetRemoteSettings() {
        new NightAlertDialogBuilder(this)
                .setTitle("恢复后窗屏默认设置")
                .setMessage("不会清空当前文字，不会清空 default_text，背景图文件也不会自动删除。是否继续？")
                .setNegativeButton("取消", null)
                .setPositiveButton("恢复", (d, w) -> MikuTextDisplayProtocolV2.resetSettings(this, (ok, data, msg) -> {
                    toast(msg);
                    if (ok && data != null) applyRemote(data);
                }))
                .show();
    }

    /**
     * OPEN_DOCUMENT with the openable category returns a URI that openInputStream can read. The
     * catch covers devices with no picker.
     */
    private void pickBackground() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        try { startActivityForResult(i, REQ_BACKGROUND); } catch (Throwable e) { toast("无法打开图片选择器"); }
    }

    @Override protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        keepFullscreen();
        // Ignores other request codes, a cancelled pick and a result without a URI.
        if (req != REQ_BACKGROUND || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        remoteState.setText("正在读取并上传背景图……");
        // Reading the file happens off the UI thread. Only the failure path is explicitly posted
        // back to the UI thread.
        new Thread(() -> {
            try {
                byte[] bytes = readBytes(uri);
                String mime = getContentResolver().getType(uri);
                MikuTextDisplayProtocolV2.uploadBackground(this, bytes, mime, (ok, d, m) -> {
                    toast(m);
                    remoteState.setText(m);
                    // After an upload succeeds, the box is ticked and the full settings are
                    // written, so the display turns the image on.
                    if (ok) {
                        remoteBackgroundImageEnabled.setChecked(true);
                        writeRemoteSettings();
                    }
                });
            } catch (Throwable e) {
                runOnUiThread(() -> {
                    toast("背景图读取失败：" + e.getMessage());
                    remoteState.setText("背景图读取失败");
                });
            }
        }, "Miku-Text-Background-Upload").start();
    }

    /**
     * Reads the whole image into memory in 8 KiB chunks. The running total is checked before each
     * chunk is kept, so reading stops as soon as the size exceeds MAX_BACKGROUND_BYTES.
     */
    private byte[] readBytes(Uri uri) throws Exception {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) throw new IllegalStateException("无法读取图片");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        int total = 0;
        try {
            // read returns −1 at end of stream; a 0-byte read just loops again.
            while ((n = in.read(b)) >= 0) {
                total += n;
                if (total > MikuTextDisplayProtocolV2.MAX_BACKGROUND_BYTES) throw new IllegalArgumentException("背景图超过 8MiB");
                out.write(b, 0, n);
            }
        } finally {
            // The input stream is closed even when the size check throws. The byte buffer needs no
            // closing.
            in.close();
        }
        return out.toByteArray();
    }

    private void deleteBackground() {
        new NightAlertDialogBuilder(this)
                .setTitle("删除背景图")
                .setMessage("将删除后窗屏保存的背景图文件。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (d, w) -> MikuTextDisplayProtocolV2.deleteBackground(this, (ok, x, m) -> {
                    toast(m);
                    // On success the box is unticked and the settings are read again so every
                    // widget matches the display.
                    if (ok) {
                        remoteBackgroundImageEnabled.setChecked(false);
                        readRemoteSettings();
                    }
                }))
                .show();
    }

    /**
     * One picker serves two colours: remote picks the display's default text colour, otherwise the
     * send-section colour. Neither is sent until the matching save or write.
     */
    private void pickTextColor(boolean remote) {
        TextDisplayColorPicker.show(this, remote ? remoteTextColor : selectedTextColor, color -> {
            if (remote) {
                remoteTextColor = color;
                remoteTextColorButton.setText("默认文字颜色：" + color);
            } else {
                selectedTextColor = color;
                textColorButton.setText("文字颜色：" + color);
            }
        });
    }

    /**
     * Only the field and the label change; the colour goes out with the next writeRemoteSettings.
     */
    private void pickBackgroundColor() {
        TextDisplayColorPicker.show(this, remoteBackgroundColor, color -> {
            remoteBackgroundColor = color;
            remoteBackgroundColorButton.setText("背景颜色：" + color);
        });
    }

    /**
     * Shared by the send and prompt sections; the buttons only fill the target field, and 0 means
     * persistent.
     */
    private void addDurationQuickRow(LinearLayout root, EditText target) {
        LinearLayout quick = row();
        addRowButton(quick, "保持显示", v -> target.setText("0"));
        addRowButton(quick, "1秒", v -> target.setText("1000"));
        addRowButton(quick, "3秒", v -> target.setText("3000"));
        addRowButton(quick, "5秒", v -> target.setText("5000"));
        root.addView(quick);
    }

    /**
     * The label order must match typeValue and typeIndex: 0 is hard, 1 is fade, 2 is double.
     */
    private String[] blinkTypes() { return new String[]{"开关闪烁（hard）", "呼吸渐变（fade）", "警示双闪（double）"}; }

    private void refreshSummary() { if (summaryValue != null) summaryValue.setText("当前状态：" + MikuTextDisplayNodeController.settingsSummary(this)); }

    /**
     * Any failure, whether empty text, non-numeric input, overflow or a null field, returns the
     * fallback. The fallback itself is not clamped; only parsed values are forced into min–max.
     */
    private int parseInt(EditText e, int fallback, int min, int max) {
        try { return Math.max(min, Math.min(max, Integer.parseInt(e.getText().toString().trim()))); }
        catch (Throwable ignored) { return fallback; }
    }

    /**
     * Long version of parseInt, used for durations that can exceed the int range.
     */
    private long parseLong(EditText e, long fallback, long min, long max) {
        try { return Math.max(min, Math.min(max, Long.parseLong(e.getText().toString().trim()))); }
        catch (Throwable ignored) { return fallback; }
    }

    /**
     * A null spinner or any position other than 1 or 2 maps to hard.
     */
    private String typeValue(Spinner s) {
        int p = s == null ? 0 : s.getSelectedItemPosition();
        return p == 1 ? "fade" : p == 2 ? "double" : "hard";
    }

    /**
     * Unknown or null types map to position 0, which is hard.
     */
    private int typeIndex(String s) { return "fade".equals(s) ? 1 : "double".equals(s) ? 2 : 0; }

    /**
     * A null message, such as a missing exception message, shows as an empty toast rather than
     * failing.
     */
    private void toast(String s) { Toast.makeText(this, s == null ? "" : s, Toast.LENGTH_SHORT).show(); }

    private TextView title(String text) { TextView t = new TextView(this); t.setText(text); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32); t.setTextColor(Color.rgb(20,20,20)); t.setGravity(Gravity.CENTER_VERTICAL); return t; }
    private TextView note(String text) { TextView t = new TextView(this); t.setText(text); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17); t.setTextColor(Color.rgb(90,90,90)); t.setLineSpacing(dp(4),1f); t.setPadding(0,dp(4),0,dp(10)); return t; }
    private void addSection(LinearLayout root,String s){TextView t=title(s);t.setTextSize(TypedValue.COMPLEX_UNIT_SP,24);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(62));lp.setMargins(0,dp(14),0,0);root.addView(t,lp);}
    /**
     * A white, padded, multi-line label that returns the view so its caller can update it later.
     */
    private TextView addValue(LinearLayout root,String label){TextView t=new TextView(this);t.setText(label);t.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);t.setTextColor(Color.rgb(28,28,28));t.setGravity(Gravity.CENTER_VERTICAL);t.setPadding(dp(22),dp(8),dp(22),dp(8));t.setSingleLine(false);t.setBackgroundColor(Color.WHITE);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.setMargins(0,dp(7),0,dp(7));root.addView(t,lp);return t;}
    private CheckBox addCheckBox(LinearLayout root,String text){CheckBox b=new CheckBox(this);b.setText(text);b.setTextSize(TypedValue.COMPLEX_UNIT_SP,21);b.setTextColor(Color.rgb(20,20,20));b.setGravity(Gravity.CENTER_VERTICAL);b.setPadding(dp(20),0,dp(20),0);b.setBackgroundColor(Color.WHITE);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(70));lp.setMargins(0,dp(6),0,dp(6));root.addView(b,lp);return b;}
    private EditText addEdit(LinearLayout root,String hint,int inputType){EditText e=new EditText(this);e.setHint(hint);e.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);e.setSingleLine(true);e.setInputType(inputType);e.setPadding(dp(20),0,dp(20),0);e.setBackgroundColor(Color.WHITE);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(72));lp.setMargins(0,dp(6),0,dp(7));root.addView(e,lp);return e;}
    private Spinner addSpinner(LinearLayout root,String[] entries){Spinner s=new Spinner(this);ArrayAdapter<String> a=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,entries);a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);s.setAdapter(a);s.setBackgroundColor(Color.WHITE);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(66));lp.setMargins(0,dp(6),0,dp(7));root.addView(s,lp);return s;}
    private Button addButton(LinearLayout root,String text){Button b=new Button(this);b.setText(text);b.setAllCaps(false);b.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(72));lp.setMargins(0,dp(6),0,dp(7));root.addView(b,lp);return b;}
    private LinearLayout row(){LinearLayout r=new LinearLayout(this);r.setOrientation(LinearLayout.HORIZONTAL);return r;}
    /**
     * Weight 1 with zero width gives every button in a row an equal share of the width.
     */
    private void addRowButton(LinearLayout row,String text,View.OnClickListener l){Button b=new Button(this);b.setText(text);b.setAllCaps(false);b.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);b.setOnClickListener(l);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(62),1);lp.setMargins(dp(2),dp(4),dp(2),dp(4));row.addView(b,lp);}
    /**
     * Converts dp to pixels by the screen density, rounded. For example, 46 dp at density 2.0
     * gives 92 px.
     */
    private int dp(float v){return Math.round(getResources().getDisplayMetrics().density*v);}
    private void keepFullscreen(){SettingsSystemBars.apply(this);}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // HomeKeyHelper sees every key first; an event it handles is consumed and never reaches
        // the default dispatch.
        if (HomeKeyHelper.handle(this, event)) return true;
        return super.dispatchKeyEvent(event);
    }
}
