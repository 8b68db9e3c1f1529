/*
 * Responds to manifest-registered broadcasts by logging the intent action, taking a debug snapshot
 * tagged with it, starting the macro remote service if enabled, and scheduling accessibility
 * repair checks.
 */
package com.cybevex.mikucarlauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DebugBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every later step needs the context and builds its tags from the action, so a null
        // context or intent skips all of them.
        if (context == null || intent == null) return;
        DebugLogManager.log(context, "MANIFEST_BROADCAST", "action=" + intent.getAction());
        DebugLogManager.captureSnapshot(context, "manifest-broadcast-" + intent.getAction());
        MacroRemoteService.startIfEnabled(context);
        AccessibilityAutoRepairManager.scheduleRepairChecks(context, "manifest-" + intent.getAction());
    }
}
