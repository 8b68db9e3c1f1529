/*
 * Builds a dialog for picking a colour. Eight preset buttons, four per row, write their value into
 * a hex text field. On confirm, the field's text is normalized and handed to the listener.
 * normalize is public and also works on its own, turning any accepted hex form into upper-case
 * #AARRGGBB.
 */
package com.cybevex.mikucarlauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;

/** Colour choice for the text display: a few presets and a hex field, colours as #AARRGGBB. */
public final class TextDisplayColorPicker {
    public interface OnColorPicked { void onColor(String color); }

    private static final String[] PRESETS = {"#FFFFFFFF", "#FFFF3B30", "#FFFFCC00", "#FF34C759", "#FF39C5BB", "#FF0A84FF", "#FFFF9500", "#FFAF52DE"};

    private TextDisplayColorPicker() {}

    /** #RRGGBB or #AARRGGBB, '#' optional, any case, to upper-case #AARRGGBB; anything else gives fallback. */
    public static String normalize(String value, String fallback) {
        String hex = value == null ? "" : value.trim();
        if (hex.startsWith("#")) hex = hex.substring(1);
        // Accepts exactly 6 or 8 hex digits after one optional '#'. For example, " 39c5bb " trims
        // to "39c5bb", matches, and becomes "#FF39C5BB" with opaque alpha prepended. "#FFF" or a
        // 7-digit value returns the fallback.
        if (!hex.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) return fallback;
        return "#" + (hex.length() == 6 ? "FF" : "") + hex.toUpperCase(Locale.US);
    }

    public static void show(Activity activity, String current, OnColorPicked listener) {
        // An unparsable current colour starts the field at opaque white, and this start value is
        // also what an invalid entry falls back to on confirm.
        String start = normalize(current, "#FFFFFFFF");
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(activity.getResources().getDisplayMetrics().density * 16);
        box.setPadding(pad, pad / 2, pad, 0);
        EditText hex = new EditText(activity);
        hex.setSingleLine(true);
        hex.setInputType(InputType.TYPE_CLASS_TEXT);
        hex.setHint("#AARRGGBB 或 #RRGGBB");
        hex.setText(start);
        LinearLayout row = null;
        for (int i = 0; i < PRESETS.length; i++) {
            // A new row starts at indices 0 and 4, so the eight presets form two rows of four. row
            // is set at index 0 before any button is added to it.
            if (i % 4 == 0) { row = new LinearLayout(activity); box.addView(row); }
            String color = PRESETS[i];
            Button b = new Button(activity);
            b.setText(color);
            b.setAllCaps(false);
            b.setBackgroundColor(Color.parseColor(color));
            b.setTextColor(Color.BLACK);
            b.setOnClickListener(v -> hex.setText(color));
            // Width 0 with weight 1 and height -2 (WRAP_CONTENT) shares each row equally among its
            // buttons.
            row.addView(b, new LinearLayout.LayoutParams(0, -2, 1));
        }
        box.addView(hex);
        AlertDialog dialog = new NightAlertDialogBuilder(activity)
                .setTitle("选择颜色")
                .setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (d, w) -> {
                    // Invalid text falls back to the start colour rather than passing the raw
                    // input on, so the listener only ever receives normalized colours.
                    if (listener != null) listener.onColor(normalize(hex.getText().toString(), start));
                })
                .create();
        dialog.show();
    }
}
