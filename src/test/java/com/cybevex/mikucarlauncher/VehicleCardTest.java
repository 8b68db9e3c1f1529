package com.cybevex.mikucarlauncher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VehicleCardTest {
    static final int ACCENT = 0xFF39C5BB;
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Depth-first search for the first view of the given class whose text contains part (any text when part is null). */
    static <T extends View> T find(View v, Class<T> type, String part) {
        if (type.isInstance(v) && (part == null || ((TextView) v).getText().toString().contains(part))) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { T t = find(((ViewGroup) v).getChildAt(i), type, part); if (t != null) return t; }
        return null;
    }

    static void click(Activity a, String text) {
        assertTrue(text, find(a.getWindow().getDecorView(), Button.class, text).performClick());
        ShadowLooper.idleMainLooper();
    }

    static void positive(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static VehicleCardEditorActivity editor(Context ctx, String cardId) {
        return Robolectric.buildActivity(VehicleCardEditorActivity.class, new Intent(ctx, VehicleCardEditorActivity.class).putExtra("card_id", cardId)).setup().get();
    }

    static List<String> texts(ShadowLegacyCanvas c) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < c.getTextHistoryCount(); i++) out.add(c.getDrawnTextEvent(i).text);
        return out;
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    public void editorAddsMovesSavesAndResetsTheCardLayout() {
        DesktopCardLayout.Page page = new DesktopCardLayout.Page("p1");
        DesktopCardLayout.CardItem card = new DesktopCardLayout.CardItem("veh", DesktopCardLayout.TYPE_VEHICLE, 0.375f, 0.68f, 0.345f, 0.32f);
        page.cards.add(card);
        DesktopCardLayout.savePages(ctx, new ArrayList<>(Collections.singletonList(page)));
        VehicleCardLayoutConfig.save(ctx, "veh", new VehicleCardLayoutConfig.Config());
        RectF rect = DesktopCardLayout.toRect(ctx, card, 1280f);
        VehicleCardEditorActivity a = editor(ctx, "veh");
        View root = a.getWindow().getDecorView();
        assertNotNull(find(root, TextView.class, "当前桌面卡片：" + Math.round(rect.width()) + " × " + Math.round(rect.height())));

        click(a, "添加数据");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 发动机转速
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 仪表盘
        click(a, "添加文字");
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        find(edit.getWindow().getDecorView(), EditText.class, "自定义文字").setText("限速 60");
        positive(edit);

        // Drag the text element (0.10..0.42 × 0.10..0.26) so its centre lands 2 units off the card centre.
        View view = findEditor(root);
        float w = rect.width(), h = rect.height(), scale = Math.min(view.getWidth() / w, view.getHeight() / h);
        float ox = (view.getWidth() - w * scale) / 2f, oy = (view.getHeight() - h * scale) / 2f;
        long t0 = SystemClock.uptimeMillis();
        float[][] path = {{0.26f * w, 0.18f * h}, {0.40f * w, 0.35f * h}, {0.5f * w + 2f, 0.5f * h + 2f}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
        for (int i = 0; i < 3; i++) view.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + i * 16, actions[i], ox + path[i][0] * scale, oy + path[i][1] * scale, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 64, MotionEvent.ACTION_UP, ox + path[2][0] * scale, oy + path[2][1] * scale, 0));
        click(a, "保存");
        assertTrue(a.isFinishing());

        List<VehicleCardLayoutConfig.Element> saved = VehicleCardLayoutConfig.load(ctx, "veh").elements;
        assertEquals(2, saved.size());
        assertEquals("gauge", saved.get(0).type);
        assertEquals("rpm", saved.get(0).dataKey);
        assertEquals(8000f, saved.get(0).max, 0f);
        VehicleCardLayoutConfig.Element text = saved.get(1);
        assertEquals("限速 60", text.text);
        assertEquals(0.5f, text.x + text.w / 2f, 1e-4f);
        assertEquals(0.5f, text.y + text.h / 2f, 1e-4f);
        assertEquals(0.32f, text.w, 1e-4f);

        VehicleCardEditorActivity b = editor(ctx, "veh");
        click(b, "恢复默认");
        positive(ShadowAlertDialog.getLatestAlertDialog());
        click(b, "保存");
        List<VehicleCardLayoutConfig.Element> restored = VehicleCardLayoutConfig.load(ctx, "veh").elements, defaults = VehicleCardLayoutConfig.defaults().elements;
        assertEquals(defaults.size(), restored.size());
        for (int i = 0; i < defaults.size(); i++) {
            assertEquals(defaults.get(i).type + defaults.get(i).dataKey, restored.get(i).type + restored.get(i).dataKey);
            assertEquals(defaults.get(i).x, restored.get(i).x, 1e-6f);
        }
    }

    private static View findEditor(View v) {
        if (v.getClass().getSimpleName().equals("EditorView")) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = findEditor(((ViewGroup) v).getChildAt(i)); if (f != null) return f; }
        return null;
    }

    @Test
    public void rendererShowsMissingValuesAndFillsBetweenMinAndMax() {
        ObdVehicleDataProvider.Snapshot obd = new ObdVehicleDataProvider.Snapshot();
        obd.valid = true;
        obd.fuel = 30;
        obd.rpm = 2000; // speed stays missing; OBD gives no range
        VehicleCardLayoutConfig.Config cfg = new VehicleCardLayoutConfig.Config();
        cfg.elements.add(VehicleCardLayoutConfig.value("speed", "车速", "km/h", 0f, 0f, 0.5f, 0.3f, 0f, 240f, 30f));
        cfg.elements.add(VehicleCardLayoutConfig.value("range", "续航", "km", 0.5f, 0f, 0.5f, 0.3f, 0f, 1000f, 30f));
        cfg.elements.add(VehicleCardLayoutConfig.progress("fuel", "燃油", "%", 0f, 0.3f, 1f, 0.3f, 20f, 60f));
        cfg.elements.add(VehicleCardLayoutConfig.gauge("rpm", "转速", "rpm", 0f, 0.6f, 0.4f, 0.4f, 0f, 8000f));
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        VehicleCardRenderer.draw(ctx, canvas, new RectF(0, 0, 400, 200), VehicleDataProvider.Snapshot.from(obd), cfg, false, ACCENT);
        ShadowLegacyCanvas c = Shadow.extract(canvas);
        List<String> texts = texts(c);
        assertEquals(2, Collections.frequency(texts, "--"));
        assertFalse(texts.contains("km/h"));
        assertTrue(texts.contains("30 %"));
        assertTrue(texts.contains("2000"));
        // fuel 30 in 20..60 fills a quarter of the 400-wide bar; rpm 2000 of 8000 sweeps a quarter of 270°
        List<Float> fills = new ArrayList<>();
        for (int i = 0; i < c.getRoundRectPaintHistoryCount(); i++) { ShadowCanvas.RoundRectPaintHistoryEvent e = c.getDrawnRoundRect(i); if (e.paint.getColor() == ACCENT) fills.add(e.right - e.left); }
        assertEquals(Collections.singletonList(100f), fills);
        boolean arc = false;
        for (int i = 0; i < c.getArcPaintHistoryCount(); i++) if (c.getDrawnArc(i).paint.getColor() == ACCENT) { assertEquals(67.5f, c.getDrawnArc(i).sweepAngle, 1e-3f); arc = true; }
        assertTrue(arc);
    }

    @Test
    public void leavingCustomIconModeDeletesOnlyThatButtonsImportedFiles() throws Exception {
        File src = new File(ctx.getCacheDir(), "icon.png");
        Files.write(src.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        File home = ImportedAssetStore.importFromUri(ctx, "icons/sidebar", "home", Uri.fromFile(src), "icon.png");
        File nav = ImportedAssetStore.importFromUri(ctx, "icons/sidebar", "navigation", Uri.fromFile(src), "icon.png");
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(home.toPath()));
        SidebarButtonTarget.saveAppearance(ctx, "home", "", SidebarButtonTarget.ICON_MODE_CUSTOM, Uri.fromFile(home).toString());
        assertTrue(home.exists());
        SidebarButtonTarget.saveAppearance(ctx, "home", "", SidebarButtonTarget.ICON_MODE_DEFAULT, "");
        assertFalse(home.getParentFile().exists());
        assertTrue(nav.exists());
    }
}
