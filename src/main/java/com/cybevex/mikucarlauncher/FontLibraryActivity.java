/*
 * Lists the imported fonts, each name drawn in its own typeface beside a delete button, and
 * imports TTF/OTF files picked through the system document picker. onCreate builds a fixed header,
 * a hint and an empty list container, then calls refresh, which fills the list from
 * FontLibraryManager.load. A picker result reaches FontLibraryManager.importFont through
 * onActivityResult. A successful import and a confirmed deletion both call refresh, which rebuilds
 * the whole list from storage instead of patching rows. The night flag is read once in onCreate
 * and colours every view built after that.
 */
package com.cybevex.mikucarlauncher;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** 字体库：导入、预览和删除车辆卡片可用的字体。 */
public class FontLibraryActivity extends SettingsNightThemeActivity {
    /**
     * Request code for the document picker; onActivityResult ignores any result that carries a
     * different code.
     */
    private static final int REQUEST_IMPORT = 7101;
    /**
     * Container that refresh empties and refills; it is assigned in onCreate, so refresh must not
     * run before the layout is built.
     */
    private LinearLayout list;
    /**
     * Read only in onCreate; rows rebuilt by later refresh calls keep this value even if the
     * system mode changes while the screen is open.
     */
    private boolean night;

    /**
     * HomeKeyHelper consumes both the Home press and its release, and starts MainActivity on the
     * release; every other key goes to the default handling.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) { if (HomeKeyHelper.handle(this, event)) return true; return super.dispatchKeyEvent(event); }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsSystemBars.apply(this);
        night = NightModeHelper.isNightMode(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(night ? Color.rgb(18, 22, 30) : Color.rgb(238, 241, 246));
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(18), 0, dp(18), 0); top.setBackgroundColor(night ? Color.rgb(30, 38, 52) : Color.WHITE);
        // Zero width with weight 1 lets the title take whatever width the two fixed-width buttons
        // (150dp and 120dp) leave.
        top.addView(text("字体库", 28, night ? Color.WHITE : Color.rgb(20, 20, 20)), new LinearLayout.LayoutParams(0, dp(68), 1));
        Button add = button("导入字体"); add.setOnClickListener(v -> openPicker()); top.addView(add, new LinearLayout.LayoutParams(dp(150), dp(52)));
        Button back = button("返回"); back.setOnClickListener(v -> finish()); top.addView(back, new LinearLayout.LayoutParams(dp(120), dp(52)));
        root.addView(top, new LinearLayout.LayoutParams(-1, dp(68)));
        TextView hint = text("支持 TTF / OTF 字体文件，导入后可在车辆状态卡片编辑器中为元素选择字体。", 16, night ? Color.LTGRAY : Color.DKGRAY); hint.setPadding(dp(18), 0, dp(18), 0);
        root.addView(hint, new LinearLayout.LayoutParams(-1, dp(46)));
        ScrollView scroll = new ScrollView(this); list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(dp(18), dp(8), dp(18), dp(18)); scroll.addView(list);
        // Zero height with weight 1 gives the scrolling list all the height left below the 68dp
        // header and the 46dp hint.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        refresh();
    }

    private void openPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"font/ttf", "font/otf", "font/sfnt", "application/x-font-ttf", "application/x-font-otf", "application/font-sfnt", "application/octet-stream"});
        // Without an activity that handles ACTION_OPEN_DOCUMENT the start call throws; the toast
        // replaces a crash.
        try { startActivityForResult(intent, REQUEST_IMPORT); } catch (Throwable t) { toast("无法打开文件选择器"); }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or a result with no Uri returns here and leaves
        // the list untouched.
        if (requestCode != REQUEST_IMPORT || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        // Returns null when the copy fails or the file does not load as a font; in both cases
        // importFont has already removed what it copied.
        FontLibraryManager.FontItem item = FontLibraryManager.importFont(this, data.getData());
        toast(item == null ? "无法导入该字体文件" : "已导入字体：" + item.name);
        refresh();
    }

    private void refresh() {
        list.removeAllViews();
        List<FontLibraryManager.FontItem> fonts = FontLibraryManager.load(this);
        // Empty library: one grey message row naming the system default font, and no rows are
        // built.
        if (fonts.isEmpty()) { list.addView(text("还没有导入字体，当前使用" + FontLibraryManager.SYSTEM_DEFAULT_NAME + "。", 18, night ? Color.LTGRAY : Color.DKGRAY), new LinearLayout.LayoutParams(-1, dp(60))); return; }
        for (FontLibraryManager.FontItem item : fonts) {
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(16), 0, dp(8), 0); row.setBackgroundColor(night ? Color.rgb(30, 38, 52) : Color.WHITE);
            TextView name = text(item.name, 22, night ? Color.WHITE : Color.rgb(20, 20, 20));
            // Each row previews its own font; the typeface falls back to Typeface.DEFAULT when the
            // file cannot be loaded, so the name is still shown.
            name.setTypeface(FontLibraryManager.typeface(this, item.id)); name.setSingleLine(true);
            row.addView(name, new LinearLayout.LayoutParams(0, dp(72), 1));
            // The lambda captures this row's item, so deleting works by that item's id even after
            // other rows change.
            Button delete = button("删除"); delete.setOnClickListener(v -> confirmDelete(item)); row.addView(delete, new LinearLayout.LayoutParams(dp(110), dp(52)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(72)); lp.setMargins(0, dp(5), 0, dp(5));
            list.addView(row, lp);
        }
    }

    private void confirmDelete(FontLibraryManager.FontItem item) {
        // Nothing is deleted unless the positive button is pressed; after deletion, refresh
        // rebuilds the list from disk.
        new NightAlertDialogBuilder(this).setTitle("删除字体").setMessage("删除“" + item.name + "”？使用它的元素将改用" + FontLibraryManager.SYSTEM_DEFAULT_NAME + "。").setNegativeButton("取消", null)
                .setPositiveButton("删除", (d, w) -> { FontLibraryManager.delete(this, item.id); refresh(); }).show();
    }

    private TextView text(String s, int size, int color) { TextView v = new TextView(this); v.setText(s); v.setTextSize(size); v.setTextColor(color); v.setGravity(Gravity.CENTER_VERTICAL); return v; }
    private Button button(String s) { Button b = new Button(this); b.setText(s); b.setTextSize(15); b.setAllCaps(false); b.setSingleLine(true); return b; }
    /**
     * Converts dp to pixels and rounds; at density 2.0, dp(18) gives 36 px.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
