/*
 * Checks theming, density and key handling on the settings screens. Night and day mode set the
 * window background and whether dialogs use a light theme. Text in white fields must stay readable
 * at night, and following the system tracks the night qualifier. A short screen gets a lower
 * density, and the Home key returns to MainActivity while other keys pass through. The helpers
 * build activities fresh, resolve theme attributes and search the view tree depth-first.
 */
package com.cybevex.mikucarlauncher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private static VehicleCardEditorActivity open() {
        // A new activity is built on every call, so it picks up the mode and qualifiers set just
        // before.
        return Robolectric.buildActivity(VehicleCardEditorActivity.class).setup().get();
    }

    private static int windowBackground(Resources.Theme theme) {
        TypedValue v = new TypedValue();
        // With resolveRefs true a colour resource resolves to its ARGB value in data; the
        // assertion fails if the theme lacks the attribute.
        assertTrue(theme.resolveAttribute(android.R.attr.windowBackground, v, true));
        return v.data;
    }

    private static boolean isLight(Context context) {
        TypedValue v = new TypedValue();
        // A missing attribute or a zero value both count as dark.
        return context.getTheme().resolveAttribute(android.R.attr.isLightTheme, v, true) && v.data != 0;
    }

    private static AlertDialog pressRestoreDefaults(Activity activity) {
        clickButton(activity.getWindow().getDecorView(), "恢复默认");
        // The restore button's click is expected to show a dialog; the latest dialog is cast to
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static boolean clickButton(View view, String text) {
        // Matches the whole text exactly, unlike the contains checks in the OBD tests, and returns
        // performClick's result.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return view.performClick();
        // The search stops at the first click that returns true; otherwise it goes on through
        // later children.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (clickButton(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private static <T extends View> T first(View view, Class<T> type) {
        // The node itself is tested before its children, so the first match in depth-first order
        // is returned.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static void assertReadsOn(int background, int text) {
        // Luminance runs from 0 to 1, so a gap over 0.5 is required: white (1.0) against black
        // text (0) passes, while two mid greys fail; the message shows the text colour.
        assertTrue(Integer.toHexString(text), Math.abs(Color.luminance(background) - Color.luminance(text)) > 0.5f);
    }

    @Test
    public void nightAndDayModesPickThemeAndDialogStyle() {
        Context app = RuntimeEnvironment.getApplication();
        // The mode is set before open so the new activity takes the night theme.
        NightModeHelper.setMode(app, NightModeHelper.MODE_NIGHT);
        VehicleCardEditorActivity night = open();
        assertEquals(0xFF141A24, windowBackground(night.getTheme()));
        assertFalse(isLight(pressRestoreDefaults(night).getContext()));
        // The white fields of the settings screens stay readable at night.
        View root = Robolectric.buildActivity(MikuTextDisplayNodeSettingsActivity.class).setup().get().getWindow().getDecorView();
        EditText field = first(root, EditText.class);
        // The field's background must be a ColorDrawable, or the cast fails; its colour is then
        // the base for the contrast checks.
        int white = ((ColorDrawable) field.getBackground()).getColor();
        assertReadsOn(white, field.getCurrentTextColor());
        assertReadsOn(white, field.getCurrentHintTextColor());
        // The spinner's selected view is cast to TextView so its text colour can be checked
        // against the same background.
        assertReadsOn(white, ((TextView) first(root, Spinner.class).getSelectedView()).getCurrentTextColor());

        NightModeHelper.setMode(app, NightModeHelper.MODE_DAY);
        VehicleCardEditorActivity day = open();
        assertEquals(0xFFEEF1F6, windowBackground(day.getTheme()));
        assertTrue(isLight(pressRestoreDefaults(day).getContext()));
    }

    @Test
    public void followingTheSystemFollowsTheNightBit() {
        Context app = RuntimeEnvironment.getApplication();
        // With no mode stored, the helper follows the system.
        assertTrue(NightModeHelper.isFollowSystemMode(app));
        // The "+night" form adds the night qualifier to the current configuration instead of
        // replacing it.
        RuntimeEnvironment.setQualifiers("+night");
        assertTrue(NightModeHelper.isNightMode(app));
        assertEquals(0xFF141A24, windowBackground(open().getTheme()));
        RuntimeEnvironment.setQualifiers("+notnight");
        assertFalse(NightModeHelper.isNightMode(app));
        // An explicit night mode overrides the notnight system setting and ends follow-system
        // mode.
        NightModeHelper.setMode(app, NightModeHelper.MODE_NIGHT);
        assertTrue(NightModeHelper.isNightMode(app));
        assertFalse(NightModeHelper.isFollowSystemMode(app));
    }

    @Test
    public void shortScreenGetsReducedDensity() {
        // At mdpi (160 dpi) a 400dp-tall screen is reported at 120 dpi, while an 800dp-tall one
        // keeps 160.
        RuntimeEnvironment.setQualifiers("w1280dp-h400dp-mdpi");
        assertEquals(120, open().getResources().getConfiguration().densityDpi);
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-mdpi");
        assertEquals(160, open().getResources().getConfiguration().densityDpi);
    }

    @Test
    public void homeKeyReturnsToLauncherOtherKeysPassThrough() {
        VehicleCardEditorActivity activity = open();
        // The A key returns false and starts nothing, so ordinary keys go on to normal handling.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Home is consumed and starts MainActivity with CLEAR_TOP set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
