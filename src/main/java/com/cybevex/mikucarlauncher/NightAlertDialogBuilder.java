package com.cybevex.mikucarlauncher;

import android.app.AlertDialog;
import android.content.Context;

/** AlertDialog.Builder whose dialog follows the launcher's day / night setting. */
public class NightAlertDialogBuilder extends AlertDialog.Builder {
    public NightAlertDialogBuilder(Context context) {
        super(context, NightModeHelper.isNightMode(context) ? R.style.MikuAlertDialogNight : R.style.MikuAlertDialogDay);
    }
}
