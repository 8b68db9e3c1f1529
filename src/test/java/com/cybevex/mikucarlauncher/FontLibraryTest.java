/*
 * Takes an imported font through the UI end to end under Robolectric. A file is picked in
 * FontLibraryActivity, FontLibraryManager must list and load it, and the editor sets it on a text
 * element. The renderer must draw only that text with it, and the font is then deleted from the
 * library. Helpers from VehicleCardTest find views by their text, click buttons and confirm
 * dialogs. After deletion, lookups of the old id fall back to the system default name and
 * typeface, and the fonts folder of ImportedAssetStore is empty.
 */
package com.cybevex.mikucarlauncher;

import static com.cybevex.mikucarlauncher.VehicleCardTest.click;
import static com.cybevex.mikucarlauncher.VehicleCardTest.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
public class FontLibraryTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void importedFontIsListedChosenInTheEditorDrawnAndDeleted() throws Exception {
        // A font file from Robolectric's native runtime jar, which is on the test class path.
        File src = new File(ctx.getCacheDir(), "MikuClock.ttf");
        // Copies the font into the cache dir so it can be handed back from the picker as a file
        // URI.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/AndroidClock.ttf")) { Files.copy(in, src.toPath()); }
        FontLibraryActivity lib = Robolectric.buildActivity(FontLibraryActivity.class).setup().get();
        click(lib, "导入字体");
        // The import button starts a document picker for a result; feeding back the file URI
        // completes the import.
        Intent pick = shadowOf(lib).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(lib).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(src)));
        List<FontLibraryManager.FontItem> fonts = FontLibraryManager.load(ctx);
        assertEquals(1, fonts.size());
        String id = fonts.get(0).id;
        // The display name is the file name without its .ttf extension.
        assertEquals("MikuClock", FontLibraryManager.getName(ctx, id));
        Typeface face = FontLibraryManager.typeface(ctx, id);
        assertNotEquals(Typeface.DEFAULT, face);
        // The library list shows the font's name drawn in that font.
        assertEquals(face, find(lib.getWindow().getDecorView(), TextView.class, "MikuClock").getTypeface());

        VehicleCardEditorActivity editor = VehicleCardTest.editor(ctx, "veh");
        click(editor, "添加文字");
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        // The editor's font button starts at the system default; choosing list item 1 selects the
        // imported font and relabels the button.
        Button font = find(edit.getWindow().getDecorView(), Button.class, "字体：系统默认字体");
        font.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("字体：MikuClock", font.getText().toString());
        VehicleCardTest.positive(edit);
        click(editor, "保存");
        VehicleCardLayoutConfig.Config saved = VehicleCardLayoutConfig.load(ctx, "veh");
        // The added text element is last in the saved elements and records the font id.
        assertEquals(id, saved.elements.get(saved.elements.size() - 1).fontId);

        Canvas canvas = new Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888));
        VehicleCardRenderer.draw(ctx, canvas, new RectF(0, 0, 600, 300), VehicleDataProvider.Snapshot.demo(), saved, true, 0xFF39C5BB);
        ShadowLegacyCanvas c = Shadow.extract(canvas);
        // Every drawn string uses the default typeface except the custom text element, which uses
        // the imported face.
        for (int i = 0; i < c.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent e = c.getDrawnTextEvent(i);
            assertEquals(e.text, "自定义文字".equals(e.text) ? face : Typeface.DEFAULT, e.paint.getTypeface());
        }

        click(lib, "删除");
        VehicleCardTest.positive(ShadowAlertDialog.getLatestAlertDialog());
        // Deleting and confirming removes the font from the list, and from disk below.
        assertTrue(FontLibraryManager.load(ctx).isEmpty());
        assertEquals("系统默认字体", FontLibraryManager.getName(ctx, id));
        assertEquals(Typeface.DEFAULT, FontLibraryManager.typeface(ctx, id));
        assertEquals(0, ImportedAssetStore.groupDir(ctx, "fonts").list().length);
        assertNull(find(lib.getWindow().getDecorView(), TextView.class, "MikuClock"));
    }
}
