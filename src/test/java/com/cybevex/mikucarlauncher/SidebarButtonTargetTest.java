/*
 * Exercises the static SidebarButtonTarget API, which keeps each sidebar button's launch target
 * and appearance in the "miku_car_launcher_settings" preferences. The save methods write a
 * button's settings and load reads them back as a Spec. summary, displayLabel, componentText and
 * iconSourceText turn a Spec into display text, and the reset methods clear the target, the
 * appearance or both. The tests also plant keys directly to check trimming, fallbacks to built-in
 * targets, and icon modes that fall back to the default when their data is missing.
 */
package com.cybevex.mikucarlauncher;

import static com.cybevex.mikucarlauncher.SidebarButtonTarget.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SidebarButtonTargetTest {
    /**
     * Short aliases for the two targets used throughout.
     */
    private static final String MUSIC = TARGET_MUSIC, PANO = TARGET_PANORAMA;
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The same file the class writes, so tests can inspect keys and plant values directly.
     */
    private final SharedPreferences sp = ctx.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE);

    @Test
    public void customizedButtonIsSummarizedWithItsAppTextAndIcon() {
        // Spaces around the package are trimmed, and the leading-dot activity is expanded to
        // com.music.Player in the summary.
        save(ctx, MUSIC, " com.music ", ".Player", "云音乐 / com.music");
        saveAppearance(ctx, MUSIC, "", ICON_MODE_APP, "");
        // An empty display text makes the summary show the label's part before " / ".
        assertEquals("打开目标：云音乐\ncom.music/com.music.Player\n显示文字：云音乐\n图标：目标 APP 原始图标", summary(ctx, MUSIC));
        // A button with no saved override is summarized with its built-in target, text and icon.
        assertEquals("打开目标：默认 · 原车 360 全景影像\n显示文字：全景\n图标：内置默认图标", summary(ctx, PANO));
    }

    @Test
    public void defaultsCustomTargetsAndBlankPackages() {
        Spec pano = load(ctx, PANO);
        assertFalse(pano.customized);
        assertEquals("com.baony.avm360/com.baony.ui.activity.AVMBVActivity", pano.componentText());
        Spec music = load(ctx, MUSIC);
        // The default music target has an empty package and a descriptive componentText instead of
        // a component.
        assertEquals("", music.packageName);
        assertEquals("打开默认音乐软件", music.componentText());
        // Unknown targets read and write the vehicle button.
        assertEquals(TARGET_VEHICLE, load(ctx, "radio").target);
        // A null target also resolves to the vehicle button's label.
        assertEquals("车辆", displayLabel(ctx, null));

        // A blank activity and a blank label leave the package as both the label and the component
        // text.
        save(ctx, PANO, "com.cam", "", " ");
        pano = load(ctx, PANO);
        assertTrue(pano.customized);
        assertEquals("com.cam", pano.label);
        assertEquals("com.cam", pano.componentText());
        assertTrue(isCustomized(ctx, PANO));
        // An empty package removes the override again.
        save(ctx, PANO, "  ", "x", "y");
        // Keys follow the sidebar_button_<target>_package pattern, and removing the override
        // deletes the key.
        assertFalse(sp.contains("sidebar_button_panorama_package"));
        assertFalse(isCustomized(ctx, PANO));
        // A blank package stored by other means falls back to the built-in target.
        sp.edit().putString("sidebar_button_panorama_package", " ").putString("sidebar_button_panorama_activity", "a.B").commit();
        pano = load(ctx, PANO);
        assertFalse(pano.customized);
        // The stored blank package is ignored, and both the package and the activity come from the
        // built-in target.
        assertEquals("com.baony.avm360", pano.packageName);
        assertEquals("com.baony.ui.activity.AVMBVActivity", pano.activityName);
    }

    @Test
    public void iconModesWithoutTheirDataFallBackToTheDefault() {
        saveAppearance(ctx, MUSIC, " 歌 ", ICON_MODE_CUSTOM, "content://x/icon.png");
        Spec s = load(ctx, MUSIC);
        assertEquals(ICON_MODE_CUSTOM, s.iconMode);
        // The display text is trimmed when it is saved.
        assertEquals("歌", displayLabel(ctx, MUSIC));
        assertEquals("本地自定义图片", iconSourceText(s));
        // Switching mode drops the old uri; pack-custom through the short overload lacks its pack.
        saveAppearance(ctx, MUSIC, "歌", ICON_MODE_ICON_PACK_CUSTOM, "");
        // Neither the mode nor the previous image uri is left stored.
        assertFalse(sp.contains("sidebar_button_music_icon_mode") || sp.contains("sidebar_button_music_icon_uri"));
        // Custom mode with a blank uri reads back as the default.
        saveAppearance(ctx, MUSIC, "", ICON_MODE_CUSTOM, " ");
        assertEquals(ICON_MODE_DEFAULT, load(ctx, MUSIC).iconMode);
        // The seven-argument overload stores the icon pack and the drawable name that pack-custom
        // mode needs.
        saveAppearance(ctx, MUSIC, "", ICON_MODE_ICON_PACK_CUSTOM, "", "pack.a", "ic_music");
        s = load(ctx, MUSIC);
        assertEquals("图标包手动选择：ic_music", iconSourceText(s));
        // Stored modes that lack data, or are unknown, read as the default.
        sp.edit().remove("sidebar_button_music_icon_pack_drawable").commit();
        assertEquals(ICON_MODE_DEFAULT, load(ctx, MUSIC).iconMode);
        // The uri was removed earlier, so custom mode again lacks its data.
        sp.edit().putString("sidebar_button_music_icon_mode", ICON_MODE_CUSTOM).commit();
        assertEquals(ICON_MODE_DEFAULT, load(ctx, MUSIC).iconMode);
        sp.edit().putString("sidebar_button_music_icon_mode", "sparkle").commit();
        assertEquals("内置默认图标", iconSourceText(load(ctx, MUSIC)));
    }

    @Test
    public void resetsClearTargetAppearanceOrBoth() {
        save(ctx, MUSIC, "com.m", "com.m.A", "M");
        saveAppearance(ctx, MUSIC, "听", ICON_MODE_ICON_PACK_AUTO, "");
        // Resetting only the target keeps the display text and the icon mode, and isCustomized
        // stays true because the appearance still differs.
        resetLaunchTarget(ctx, MUSIC);
        Spec s = load(ctx, MUSIC);
        assertFalse(s.customized);
        assertEquals("听", s.displayText);
        assertEquals(ICON_MODE_ICON_PACK_AUTO, s.iconMode);
        assertTrue(isCustomized(ctx, MUSIC));

        save(ctx, MUSIC, "com.m", "com.m.A", "M");
        // Resetting only the appearance keeps the launch target, and the label falls back to the
        // saved "M".
        resetAppearance(ctx, MUSIC);
        s = load(ctx, MUSIC);
        assertTrue(s.customized);
        assertFalse(s.hasCustomAppearance());
        assertEquals("M", displayLabel(ctx, MUSIC));

        saveAppearance(ctx, MUSIC, "听", ICON_MODE_APP, "");
        // A full reset clears both, so the button reports its built-in label.
        reset(ctx, MUSIC);
        assertFalse(isCustomized(ctx, MUSIC));
        assertEquals("音乐", displayLabel(ctx, MUSIC));
    }
}
