/*
 * Puts a settings activity's window into full-screen mode and hides the status and navigation bars
 * through its WindowInsetsController, letting an edge swipe show them briefly; a null activity,
 * window or controller ends the call early.
 */
package com.cybevex.mikucarlauncher;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/** 设置页在车机上全屏显示：隐藏状态栏与导航栏，从边缘滑动时临时出现。 */
public final class SettingsSystemBars {
    private SettingsSystemBars() {}

    public static void apply(Activity activity) {
        if (activity == null) return;
        Window window = activity.getWindow();
        if (window == null) return;
        // The full-screen flag is set before the controller check, so it still applies when the
        // decor view returns no controller.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decor = window.getDecorView();
        WindowInsetsController controller = decor.getWindowInsetsController();
        if (controller == null) return;
        controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
