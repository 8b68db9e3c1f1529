/*
 * One root LinearLayout inside a ScrollView is emptied and rebuilt by render on every change of
 * state. editing acts as the switch: null shows renderList, which lists the macros and then
 * renderRemote; any other value shows renderEditor for that macro. render throws away the editor's
 * input views, so readEditorFields copies them into editing before each re-render in editor mode.
 * New actions come through addAction from an app list dialog, the two-step shortcut activity
 * results, a form dialog whose apply Runnable fills in fields, or directly, and each path ends in
 * append. The remote settings write straight to MacroRemoteService's preferences and restart the
 * service where needed.
 */
package com.cybevex.mikucarlauncher;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Macro list and editor (one screen: the list, or the macro being edited) and the LAN remote's
 * settings. Edits to a macro are kept in memory until 保存.
 */
public class MacroManagerActivity extends SettingsNightThemeActivity {
    /**
     * First step of the shortcut flow: choosing the app that offers shortcuts.
     */
    private static final int REQ_PICK_SHORTCUT = 7401;
    /**
     * Second step: the chosen app returns the shortcut intent it created.
     */
    private static final int REQ_CREATE_SHORTCUT = 7402;
    /**
     * Matched by index with TYPE_LABELS; the "添加动作" list and addAction's dialog title both depend
     * on the two arrays staying in the same order and length.
     */
    private static final String[] TYPES = {MacroRepository.ACTION_APP, MacroRepository.ACTION_SHORTCUT, MacroRepository.ACTION_PAGE, MacroRepository.ACTION_THEME, MacroRepository.ACTION_TEXT_DISPLAY_SHOW, MacroRepository.ACTION_TEXT_DISPLAY_SETTINGS, MacroRepository.ACTION_TEXT_DISPLAY_CLEAR, MacroRepository.ACTION_TEXT_DISPLAY_PROMPT, MacroRepository.ACTION_AMAP_HOME, MacroRepository.ACTION_AMAP_COMPANY, MacroRepository.ACTION_AMAP_KEYWORD_PROMPT, MacroRepository.ACTION_AMAP_KEYWORD_SAVED};
    /**
     * Labels for TYPES at the same index.
     */
    private static final String[] TYPE_LABELS = {"启动应用", "系统快捷方式", "跳转桌面页", "日间 / 夜间模式", "后窗屏显示文字", "后窗屏显示参数", "清空后窗屏文字", "输入自定义喊话文字", "高德快速回家", "高德快速去公司", "高德输入目的地导航", "高德导航到常用目的地"};

    /**
     * Emptied and refilled by render; every screen is built inside it.
     */
    private LinearLayout root;
    /**
     * Null while the list is shown; otherwise a new Macro or one taken from loadAll, changed in
     * memory until 保存.
     */
    private MacroRepository.Macro editing;
    /**
     * nameEdit, iconEdit and enabledBox are created again by each renderEditor and are only valid
     * while the editor is shown.
     */
    private EditText nameEdit;
    private EditText iconEdit;
    private CheckBox enabledBox;
    /**
     * addressValue and tokenValue are created by renderRemote and filled by refreshRemote.
     */
    private TextView addressValue;
    private TextView tokenValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Also reapplied in onResume and onActivityResult, after other activities have been on
        // screen.
        keepFullscreen();
        ScrollView scrollView = new ScrollView(this);
        // Fill viewport lets short content still stretch the root to the screen height.
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(Color.rgb(238, 241, 246));
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(46), dp(28), dp(46), dp(50));
        scrollView.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // The content is added to root by the first render, which runs from onResume.
        setContentView(scrollView);
    }

    @Override
    protected void onResume() {
        // Lifecycle super call first, then the system bars are reapplied.
        super.onResume();
        keepFullscreen();
        // The list may have changed elsewhere (LAN remote, quick navigation migration); the editor keeps its edits.
        if (editing == null) render();
    }

    /**
     * The only switch between the two screens; callers set editing first and then call this.
     */
    private void render() {
        root.removeAllViews();
        // Removing all views first means no view from the previous screen survives.
        if (editing != null) renderEditor(); else renderList();
    }

    private void renderList() {
        // Fixed 70dp height for the page title.
        root.addView(title("宏与局域网遥控"), new LinearLayout.LayoutParams(-1, dp(70)));
        root.addView(note("宏按顺序执行其中的动作，可由宏小组件、APP栏或局域网接口触发。"));
        // The new macro is only in memory; it is stored only by 保存 in the editor.
        addButton(root, "新建宏").setOnClickListener(v -> {
            editing = new MacroRepository.Macro();
            render();
        });
        // Loaded again on every render, so changes made elsewhere appear when returning to the
        // list.
        List<MacroRepository.Macro> all = MacroRepository.loadAll(this);
        if (all.isEmpty()) root.addView(note("还没有宏。"));
        for (MacroRepository.Macro m : all) {
            // For example "【家】Home" followed by the summary line.
            StringBuilder sb = new StringBuilder("【" + m.iconText + "】" + m.name + "\n" + MacroRepository.macroSummary(m));
            // Line breaks inside an action summary become full-width spaces, keeping one line per
            // action.
            for (MacroRepository.Action a : m.actions) sb.append("\n· ").append(MacroRepository.actionSummary(a).replace("\n", "　"));
            addValue(root, sb.toString());
            LinearLayout row = row();
            addRowButton(row, "编辑", v -> {
                editing = m;
                render();
            });
            // trigger returns true as soon as the macro is queued, so the toast confirms only that
            // it started.
            addRowButton(row, "立即执行", v -> toast(MacroExecutor.trigger(this, m.id, "macro-manager") ? "已开始执行：" + m.name : "未执行：宏已停用或没有动作"));
            // Nothing is deleted unless the dialog's positive button is pressed.
            addRowButton(row, "删除", v -> new NightAlertDialogBuilder(this)
                    .setTitle("删除宏")
                    .setMessage("删除“" + m.name + "”，并移除桌面卡片对它的引用。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("删除", (d, w) -> {
                        // Deletes the macro and, as the dialog says, removes the desktop cards'
                        // references to it.
                        MacroRepository.delete(this, m.id);
                        render();
                    })
                    .show());
            root.addView(row);
        }
        // The remote section is always built after the list, inside the same root.
        renderRemote();
    }

    private void renderRemote() {
        addSection(root, "局域网遥控接口");
        root.addView(note("同一局域网内的设备带令牌（X-Miku-Token 或 token 参数）访问 /api/v1/macros 查看宏，/api/v1/macros/{id}/trigger 触发宏。"));
        CheckBox remoteBox = addCheckBox(root, "启用局域网遥控接口");
        // Shows the stored state; the listener is attached after this line, so setting it does not
        // start or stop the service.
        remoteBox.setChecked(MacroRemoteService.isEnabled(this));
        remoteBox.setOnCheckedChangeListener((b, checked) -> {
            // The preference is written before start, so startIfEnabled already sees the new
            // value.
            MacroRemoteService.prefs(this).edit().putBoolean(MacroRemoteService.PREF_ENABLED, checked).apply();
            if (checked) MacroRemoteService.startIfEnabled(this); else MacroRemoteService.stop(this);
            refreshRemote();
        });
        // Number-only input; the hint shows the allowed range and the default port.
        EditText portEdit = addEdit(root, "端口（1024～65535，默认 " + MacroRemoteService.DEFAULT_PORT + "）", InputType.TYPE_CLASS_NUMBER);
        portEdit.setText(String.valueOf(MacroRemoteService.getPort(this)));
        addButton(root, "保存端口").setOnClickListener(v -> {
            int port;
            // Only text that is not a number is rejected here; the toast shows the port as getPort
            // reads it back after saving.
            try { port = Integer.parseInt(portEdit.getText().toString().trim()); } catch (Throwable e) { toast("请输入端口号"); return; }
            MacroRemoteService.prefs(this).edit().putInt(MacroRemoteService.PREF_PORT, port).apply();
            // Restarted so the service listens on the saved port.
            MacroRemoteService.restart(this);
            refreshRemote();
            toast("端口已保存：" + MacroRemoteService.getPort(this));
        });
        // Placeholders that refreshRemote fills straight away and again after each change.
        addressValue = addValue(root, "");
        tokenValue = addValue(root, "");
        addButton(root, "重新生成令牌").setOnClickListener(v -> new NightAlertDialogBuilder(this)
                .setTitle("重新生成令牌")
                .setMessage("旧令牌将立即失效，遥控端需要改用新令牌。")
                .setNegativeButton("取消", null)
                .setPositiveButton("重新生成", (d, w) -> {
                    // The token is replaced first and the service restarted, so requests with the
                    // old token stop working.
                    MacroRemoteService.regenerateToken(this);
                    MacroRemoteService.restart(this);
                    refreshRemote();
                })
                .show());
        // Fills the address and token lines as soon as the section is built.
        refreshRemote();
    }

    private void refreshRemote() {
        // Shows the first local IP, the port and whether the interface is enabled.
        addressValue.setText("接口地址：" + MacroRemoteService.firstLocalIp() + ":" + MacroRemoteService.getPort(this) + (MacroRemoteService.isEnabled(this) ? "（已启用）" : "（未启用）"));
        // Creates and stores a token when none exists yet, so one is always shown.
        tokenValue.setText("令牌：" + MacroRemoteService.getOrCreateToken(this));
    }

    /**
     * Builds fresh input views from editing on every render, so values typed earlier must already
     * be copied back by readEditorFields.
     */
    private void renderEditor() {
        root.addView(title("编辑宏"), new LinearLayout.LayoutParams(-1, dp(70)));
        nameEdit = addEdit(root, "宏名称", InputType.TYPE_CLASS_TEXT);
        nameEdit.setText(editing.name);
        iconEdit = addEdit(root, "图标文字（如“家”）", InputType.TYPE_CLASS_TEXT);
        iconEdit.setText(editing.iconText);
        enabledBox = addCheckBox(root, "启用此宏");
        enabledBox.setChecked(editing.enabled);
        addSection(root, "动作（按顺序执行）");
        if (editing.actions.isEmpty()) root.addView(note("还没有动作。"));
        // Actions are numbered from 1 in the order in which they run.
        for (int i = 0; i < editing.actions.size(); i++) {
            MacroRepository.Action a = editing.actions.get(i);
            addValue(root, (i + 1) + ". " + MacroRepository.actionSummary(a));
            LinearLayout row = row();
            addRowButton(row, "删除此动作", v -> {
                // Copies the typed fields first, because the render that follows rebuilds them
                // from editing.
                readEditorFields();
                // Removes the action object captured for this row from the macro in memory.
                editing.actions.remove(a);
                render();
            });
            root.addView(row);
        }
        // The chosen item's index selects the matching type in TYPES.
        addButton(root, "添加动作").setOnClickListener(v -> new NightAlertDialogBuilder(this)
                .setTitle("选择动作类型")
                .setItems(TYPE_LABELS, (d, which) -> addAction(TYPES[which]))
                .show());
        LinearLayout row = row();
        addRowButton(row, "保存", v -> {
            // The typed fields go into editing before it is stored.
            readEditorFields();
            MacroRepository.save(this, editing);
            // Back to list mode; the list reloads the saved macros.
            editing = null;
            toast("宏已保存");
            render();
        });
        // Nothing is written; the list is loaded again from the repository.
        addRowButton(row, "放弃修改", v -> {
            editing = null;
            render();
        });
        root.addView(row);
    }

    /**
     * Must run before any render in editor mode, or text typed since the last render is lost.
     */
    private void readEditorFields() {
        editing.name = nameEdit.getText().toString().trim();
        editing.iconText = iconEdit.getText().toString().trim();
        editing.enabled = enabledBox.isChecked();
    }

    /**
     * Every way of adding an action ends here: fields are saved, the action goes to the end, and
     * the editor is rebuilt.
     */
    private void append(MacroRepository.Action action) {
        readEditorFields();
        editing.actions.add(action);
        render();
    }

    /**
     * A fresh action of the chosen type; each branch either completes it and appends it, or hands
     * it off to a picker.
     */
    private void addAction(String type) {
        MacroRepository.Action a = new MacroRepository.Action();
        a.type = type;
        // pickApp appends the action only once an app is chosen.
        if (MacroRepository.ACTION_APP.equals(type)) { pickApp(a); return; }
        if (MacroRepository.ACTION_SHORTCUT.equals(type)) {
            try {
                // Lists the apps that handle ACTION_CREATE_SHORTCUT; what is chosen comes back to
                // onActivityResult under REQ_PICK_SHORTCUT.
                startActivityForResult(new Intent(Intent.ACTION_PICK_ACTIVITY).putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT)).putExtra(Intent.EXTRA_TITLE, "选择快捷方式"), REQ_PICK_SHORTCUT);
            } catch (Throwable e) {
                toast("系统不支持选择快捷方式");
            }
            return;
        }
        // Appended at once with no fields, because the text is typed each time the macro runs; the
        // dialog only offers to open the default style settings.
        if (MacroRepository.ACTION_TEXT_DISPLAY_PROMPT.equals(type)) {
            append(a);
            new NightAlertDialogBuilder(this)
                    .setTitle("输入文字宏默认参数")
                    .setMessage("每次执行时弹出输入框，文字使用“输入文字宏默认参数”的颜色、闪烁和显示时长。现在去设置吗？")
                    .setNegativeButton("稍后", null)
                    .setPositiveButton("去设置", (d, w) -> startActivity(new Intent(this, MikuTextDisplayNodeSettingsActivity.class).putExtra("scroll_to_prompt_defaults", true)))
                    .show();
            return;
        }
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(24), dp(8), dp(24), dp(8));
        // Set by each branch to copy the form's values into the action when 添加 is pressed.
        Runnable apply;
        if (MacroRepository.ACTION_PAGE.equals(type)) {
            EditText page = addEdit(form, "桌面页码（从 1 开始）", InputType.TYPE_CLASS_NUMBER);
            page.setText("1");
            // Typed "3" gives pageIndex 2; "0" is raised to 1 and "150" lowered to 99; blank or
            // invalid input falls back to 1, giving pageIndex 0.
            apply = () -> a.pageIndex = parseInt(page, 1, 1, 99) - 1;
        } else if (MacroRepository.ACTION_THEME.equals(type)) {
            Spinner mode = addSpinner(form, new String[]{"切换日间 / 夜间", "日间模式", "夜间模式"});
            // Spinner positions map in label order to toggle, day and night.
            apply = () -> a.themeMode = new String[]{MacroRepository.THEME_TOGGLE, MacroRepository.THEME_DAY, MacroRepository.THEME_NIGHT}[mode.getSelectedItemPosition()];
        } else if (MacroRepository.ACTION_TEXT_DISPLAY_SHOW.equals(type)) {
            EditText text = addEdit(form, "显示文字", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            text.setSingleLine(false);
            Button color = addButton(form, "文字颜色：" + a.textColor);
            // The picker writes the colour into the action straight away and updates the button's
            // label.
            color.setOnClickListener(v -> TextDisplayColorPicker.show(this, a.textColor, c -> {
                a.textColor = c;
                color.setText("文字颜色：" + c);
            }));
            CheckBox blink = addCheckBox(form, "启用闪烁");
            Spinner blinkType = addSpinner(form, new String[]{"开关闪烁（hard）", "呼吸渐变（fade）", "警示双闪（double）"});
            EditText speed = addEdit(form, "闪烁周期（100～10000ms）", InputType.TYPE_CLASS_NUMBER);
            speed.setText(String.valueOf(a.blinkSpeedMs));
            EditText duration = addEdit(form, "显示时间（0=持续显示；最长 86400000ms）", InputType.TYPE_CLASS_NUMBER);
            duration.setText("0");
            apply = () -> {
                a.text = text.getText().toString();
                a.blinkEnabled = blink.isChecked();
                // Spinner positions map in label order to hard, fade and double.
                a.blinkType = new String[]{"hard", "fade", "double"}[blinkType.getSelectedItemPosition()];
                // "50" is raised to 100 and "20000" lowered to 10000; blank or invalid input uses
                // the protocol's default speed.
                a.blinkSpeedMs = parseInt(speed, MikuTextDisplayProtocolV2.DEFAULT_BLINK_SPEED_MS, 100, 10000);
                // Invalid input becomes 0 before clampDuration bounds the value; 0 means the text
                // stays shown.
                a.displayDurationMs = MikuTextDisplayProtocolV2.clampDuration(parseLong(duration, 0L));
            };
        } else if (MacroRepository.ACTION_TEXT_DISPLAY_SETTINGS.equals(type)) {
            EditText label = addEdit(form, "说明（如：夜间低亮度）", InputType.TYPE_CLASS_TEXT);
            EditText json = addEdit(form, "设置 JSON，如 {\"brightness\":0.3,\"text_color\":\"#FFFF0000\"}", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            json.setSingleLine(false);
            apply = () -> {
                a.label = label.getText().toString().trim();
                a.settingsJson = json.getText().toString().trim();
            };
        } else if (MacroRepository.ACTION_AMAP_KEYWORD_SAVED.equals(type)) {
            EditText keyword = addEdit(form, "目的地关键词", InputType.TYPE_CLASS_TEXT);
            // A keyword that is trimmed to empty is still stored.
            apply = () -> a.amapKeyword = keyword.getText().toString().trim();
        } else {
            // Clear, quick home / company and the keyword prompt store no fields.
            append(a);
            // Actions without a form skip the dialog below.
            return;
        }
        // The form is wrapped in a ScrollView so tall forms stay reachable inside the dialog.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        // The dialog title is the label found at this type's index in TYPES.
        new NightAlertDialogBuilder(this)
                .setTitle(TYPE_LABELS[Arrays.asList(TYPES).indexOf(type)])
                .setView(scroll)
                .setNegativeButton("取消", null)
                .setPositiveButton("添加", (d, w) -> {
                    // Copies the form into the action before validating it.
                    apply.run();
                    if (MacroRepository.ACTION_TEXT_DISPLAY_SETTINGS.equals(type)) {
                        // Text that does not parse is rejected with a toast and nothing is
                        // appended; blank text fails to parse too.
                        try { new JSONObject(a.settingsJson); } catch (Throwable e) { toast("设置 JSON 格式错误，动作未添加"); return; }
                    }
                    append(a);
                })
                .show();
    }

    /**
     * Lists launcher activities by label and fills the action's package, class and label from the
     * chosen one.
     */
    private void pickApp(MacroRepository.Action a) {
        PackageManager pm = getPackageManager();
        // Copied into an ArrayList so it can be sorted in place.
        List<ResolveInfo> apps = new ArrayList<>(pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0));
        // With no launcher activities the action is dropped after a toast.
        if (apps.isEmpty()) { toast("没有可启动的应用"); return; }
        // Chinese collation sorts Chinese labels by reading rather than by code point.
        Collator collator = Collator.getInstance(Locale.CHINA);
        Collections.sort(apps, (x, y) -> collator.compare(String.valueOf(x.loadLabel(pm)), String.valueOf(y.loadLabel(pm))));
        String[] labels = new String[apps.size()];
        // The labels are built in the sorted order, so the picked index matches the same entry in
        // apps.
        for (int i = 0; i < labels.length; i++) labels[i] = String.valueOf(apps.get(i).loadLabel(pm));
        new NightAlertDialogBuilder(this)
                .setTitle("选择应用")
                .setItems(labels, (d, which) -> {
                    // Stores the exact activity, so run starts it as an explicit component.
                    a.pkg = apps.get(which).activityInfo.packageName;
                    a.cls = apps.get(which).activityInfo.name;
                    a.label = labels[which];
                    append(a);
                })
                .show();
    }

    /**
     * Completes the two-step shortcut flow begun in addAction.
     */
    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        keepFullscreen();
        // A cancelled step, missing data or a result that arrives after leaving the editor adds
        // nothing.
        if (result != RESULT_OK || data == null || editing == null) return;
        // Step one picked the shortcut provider; step two is the shortcut it created.
        if (req == REQ_PICK_SHORTCUT) {
            // The returned intent names the chosen app's shortcut activity, which is started to
            // create the shortcut.
            try { startActivityForResult(data, REQ_CREATE_SHORTCUT); } catch (Throwable e) { toast("无法打开该快捷方式"); }
        } else if (req == REQ_CREATE_SHORTCUT) {
            // The shortcut's launch intent; without it no action is added.
            Intent target = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            if (target == null) { toast("未得到快捷方式"); return; }
            MacroRepository.Action a = new MacroRepository.Action();
            a.type = MacroRepository.ACTION_SHORTCUT;
            // Stored as a URI string in the same scheme that run parses.
            a.intentUri = target.toUri(Intent.URI_INTENT_SCHEME);
            String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
            // A missing shortcut name is stored as an empty label.
            a.label = name == null ? "" : name;
            append(a);
        }
    }

    /**
     * Parsed values are clamped to [min, max]; the fallback for unparsable text is returned as it
     * is, without clamping.
     */
    private int parseInt(EditText e, int fallback, int min, int max) {
        try { return Math.max(min, Math.min(max, Integer.parseInt(e.getText().toString().trim()))); }
        catch (Throwable ignored) { return fallback; }
    }

    /**
     * Parses with no range check; callers bound the value themselves.
     */
    private long parseLong(EditText e, long fallback) {
        try { return Long.parseLong(e.getText().toString().trim()); }
        catch (Throwable ignored) { return fallback; }
    }

    /**
     * A null message is shown as an empty toast.
     */
    private void toast(String s) { Toast.makeText(this, s == null ? "" : s, Toast.LENGTH_SHORT).show(); }

    private TextView title(String text) { TextView t = new TextView(this); t.setText(text); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32); t.setTextColor(Color.rgb(20,20,20)); t.setGravity(Gravity.CENTER_VERTICAL); return t; }
    private TextView note(String text) { TextView t = new TextView(this); t.setText(text); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17); t.setTextColor(Color.rgb(90,90,90)); t.setLineSpacing(dp(4),1f); t.setPadding(0,dp(4),0,dp(10)); return t; }
    private void addSection(LinearLayout root,String s){TextView t=title(s);t.setTextSize(TypedValue.COMPLEX_UNIT_SP,24);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(62));lp.setMargins(0,dp(14),0,0);root.addView(t,lp);}
    private TextView addValue(LinearLayout root,String label){TextView t=new TextView(this);t.setText(label);t.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);t.setTextColor(Color.rgb(28,28,28));t.setGravity(Gravity.CENTER_VERTICAL);t.setPadding(dp(22),dp(8),dp(22),dp(8));t.setSingleLine(false);t.setBackgroundColor(Color.WHITE);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.setMargins(0,dp(7),0,dp(7));root.addView(t,lp);return t;}
    private CheckBox addCheckBox(LinearLayout root,String text){CheckBox b=new CheckBox(this);b.setText(text);b.setTextSize(TypedValue.COMPLEX_UNIT_SP,21);b.setTextColor(Color.rgb(20,20,20));b.setGravity(Gravity.CENTER_VERTICAL);b.setPadding(dp(20),0,dp(20),0);b.setBackgroundColor(Color.WHITE);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(70));lp.setMargins(0,dp(6),0,dp(6));root.addView(b,lp);return b;}
    private EditText addEdit(LinearLayout root,String hint,int inputType){EditText e=new EditText(this);e.setHint(hint);e.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);e.setSingleLine(true);e.setInputType(inputType);e.setPadding(dp(20),0,dp(20),0);e.setBackgroundColor(Color.WHITE);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(72));lp.setMargins(0,dp(6),0,dp(7));root.addView(e,lp);return e;}
    private Spinner addSpinner(LinearLayout root,String[] entries){Spinner s=new Spinner(this);ArrayAdapter<String> a=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,entries);a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);s.setAdapter(a);s.setBackgroundColor(Color.WHITE);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(66));lp.setMargins(0,dp(6),0,dp(7));root.addView(s,lp);return s;}
    private Button addButton(LinearLayout root,String text){Button b=new Button(this);b.setText(text);b.setAllCaps(false);b.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(72));lp.setMargins(0,dp(6),0,dp(7));root.addView(b,lp);return b;}
    private LinearLayout row(){LinearLayout r=new LinearLayout(this);r.setOrientation(LinearLayout.HORIZONTAL);return r;}
    private void addRowButton(LinearLayout row,String text,View.OnClickListener l){Button b=new Button(this);b.setText(text);b.setAllCaps(false);b.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);b.setOnClickListener(l);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(62),1);lp.setMargins(dp(2),dp(4),dp(2),dp(4));row.addView(b,lp);}
    /**
     * Converts dp to pixels and rounds; at density 1.5, dp(46) gives 69 px.
     */
    private int dp(float v){return Math.round(getResources().getDisplayMetrics().density*v);}
    private void keepFullscreen(){SettingsSystemBars.apply(this);}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // HomeKeyHelper consumes the Home press and release; all other keys pass to the default
        // dispatch.
        if (HomeKeyHelper.handle(this, event)) return true;
        return super.dispatchKeyEvent(event);
    }
}
