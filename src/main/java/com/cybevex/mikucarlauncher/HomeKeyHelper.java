package com.cybevex.mikucarlauncher;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

/** Home 键在设置页上回到桌面主界面，并关闭其上的页面。 */
public final class HomeKeyHelper {
    private HomeKeyHelper() {}

    /** Returns true for the Home key events it consumed: the press and its release. */
    public static boolean handle(Activity activity, KeyEvent event) {
        if (activity == null || event == null || event.getKeyCode() != KeyEvent.KEYCODE_HOME) return false;
        if (event.getAction() == KeyEvent.ACTION_UP) {
            Intent home = new Intent(activity, MainActivity.class);
            home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(home);
        }
        return true;
    }
}
