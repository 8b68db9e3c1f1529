/*
 * trigger checks the macro on the caller's thread and logs the refusal or the start, then queues
 * one task on RUNNER that passes each action through run and logs the string it returns. run picks
 * a branch by the action's type string and turns each outcome into a short result through text or
 * amap, and AMAP navigation also reports later through navLog. completePrompt queues on the same
 * RUNNER, so prompt text is sent only after every macro already queued has finished. Context is
 * narrowed to the application context before any task is queued.
 */
package com.cybevex.mikucarlauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Runs a macro's actions in order on one background thread, logging each under MACRO with the
 * trigger's source. The two prompt actions only ask MainActivity for the text; the rest of the
 * macro goes on, and MainActivity's dialog later calls completePrompt with what was typed.
 */
public final class MacroExecutor {
    /** Extras MainActivity reads to ask for a prompt action's text. */
    public static final String EXTRA_PROMPT_MACRO_ID = "miku_macro_prompt_macro_id";
    /**
     * MainActivity reads these two keys from the launching intent to find the prompt action; run
     * writes them.
     */
    public static final String EXTRA_PROMPT_ACTION_ID = "miku_macro_prompt_action_id";

    // One thread: macros triggered back to back run one after the other, never interleaved.
    private static final ExecutorService RUNNER = Executors.newSingleThreadExecutor(r -> {
        // The thread name makes macro work easy to spot in thread dumps and logs.
        Thread t = new Thread(r, "Miku-Macro-Executor");
        // A daemon thread, so a queued or running macro does not keep the VM from exiting.
        t.setDaemon(true);
        return t;
    });

    /**
     * Static entry points only; never instantiated.
     */
    private MacroExecutor() {}

    /** False (and nothing runs) for an unknown, disabled or empty macro. */
    public static boolean trigger(Context context, String macroId, String source) {
        // A null context returns false without logging anything.
        if (context == null) return false;
        // Queued tasks keep only the application context, never the caller's activity.
        final Context app = context.getApplicationContext();
        // A null source is logged as an empty string.
        final String src = source == null ? "" : source;
        // The task uses the macro object fetched here; it is not fetched again between actions.
        final MacroRepository.Macro macro = MacroRepository.get(app, macroId);
        // The checks run in this order, so a missing macro is "not_found" before enabled or its
        // actions are looked at.
        String refused = macro == null ? "not_found" : !macro.enabled ? "disabled" : macro.actions.isEmpty() ? "empty" : null;
        if (refused != null) {
            DebugLogManager.log(app, "MACRO", "refused id=" + macroId + "; reason=" + refused + "; source=" + src);
            return false;
        }
        DebugLogManager.log(app, "MACRO", "trigger id=" + macro.id + "; name=" + macro.name + "; actions=" + macro.actions.size() + "; source=" + src);
        // Returns true as soon as the task is queued, before any action runs, so true does not
        // mean the actions succeeded.
        RUNNER.execute(() -> {
            for (int i = 0; i < macro.actions.size(); i++) {
                MacroRepository.Action action = macro.actions.get(i);
                // For example "macro=m1; action 2/3 type=app; source=widget", used both for the
                // result line and to wrap any exception.
                String where = "macro=" + macro.id + "; action " + (i + 1) + "/" + macro.actions.size() + " type=" + action.type + "; source=" + src;
                try {
                    // run returns a result string for expected failures and throws for unexpected
                    // ones; both cases are logged.
                    String result = run(app, macro, action, src);
                    DebugLogManager.log(app, "MACRO", where + "; result=" + result);
                } catch (Throwable e) {
                    // A failed action is logged and the next one still runs.
                    DebugLogManager.logException(app, "MACRO", new RuntimeException(where, e));
                }
            }
            // Logged after the last action even when some actions failed.
            DebugLogManager.log(app, "MACRO", "done id=" + macro.id + "; source=" + src);
        });
        return true;
    }

    /** Called by MainActivity's prompt dialog with the text the person typed. */
    public static void completePrompt(Context context, String macroId, String actionId, String text) {
        // A null context drops the prompt without logging it.
        if (context == null) return;
        final Context app = context.getApplicationContext();
        RUNNER.execute(() -> {
            // The action is looked up again when the task runs, by macro id and action id; a null
            // result is logged as "action not found".
            MacroRepository.Action action = MacroRepository.findAction(MacroRepository.get(app, macroId), actionId);
            String where = "prompt macro=" + macroId + "; action=" + actionId + "; source=prompt";
            try {
                String result;
                if (action == null) result = "action not found";
                else if (MacroRepository.ACTION_TEXT_DISPLAY_PROMPT.equals(action.type)) result = text(MikuTextDisplayProtocolV2.sendStyledTextNow(app, text, MikuTextDisplayProtocolV2.promptStyle(app)));
                else if (MacroRepository.ACTION_AMAP_KEYWORD_PROMPT.equals(action.type)) result = amap(AmapNavigationHelper.navigateKeyword(app, text, "macro-prompt", navLog(app, where)));
                else result = "not a prompt action: " + action.type;
                // The type is logged as empty when the action was not found.
                DebugLogManager.log(app, "MACRO", where + "; type=" + (action == null ? "" : action.type) + "; result=" + result);
            } catch (Throwable e) {
                // The exception is wrapped with the same where text so the log shows which prompt
                // failed.
                DebugLogManager.logException(app, "MACRO", new RuntimeException(where, e));
            }
        });
    }

    /**
     * Compares the type with each known constant in turn and returns a short description of the
     * outcome; a type that matches none gives "unknown type" rather than an exception.
     */
    private static String run(Context ctx, MacroRepository.Macro macro, MacroRepository.Action a, String src) throws Exception {
        String type = a.type;
        if (MacroRepository.ACTION_SHORTCUT.equals(type)) {
            // A blank intent URI is reported as a failure string without throwing.
            if (a.intentUri == null || a.intentUri.trim().isEmpty()) return "failed: no shortcut";
            // Parses the same URI scheme that MacroManagerActivity used to store it; a malformed
            // URI throws, and trigger's loop logs the exception.
            Intent intent = Intent.parseUri(a.intentUri, Intent.URI_INTENT_SCHEME);
            // NEW_TASK is required because ctx is the application context, not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            return "started " + a.intentUri;
        }
        if (MacroRepository.ACTION_APP.equals(type)) {
            Intent intent;
            // With no class name the package's launch intent is used, and a package with none
            // gives a failure string.
            if (a.cls == null || a.cls.isEmpty()) {
                intent = a.pkg == null || a.pkg.isEmpty() ? null : ctx.getPackageManager().getLaunchIntentForPackage(a.pkg);
                if (intent == null) return "failed: no launch intent for " + a.pkg;
            } else {
                // An explicit launcher component, built from the package and class picked in the
                // editor.
                intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(new ComponentName(a.pkg, a.cls));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            // Reports the resolved component, which for a launch intent is the package's default
            // activity.
            return "started " + intent.getComponent();
        }
        if (MacroRepository.ACTION_PAGE.equals(type)) {
            DisplayMetrics m = ctx.getResources().getDisplayMetrics();
            // pageIndex is 0-based; the page is saved against the logical viewport width worked
            // out from the current display size.
            DesktopCardLayout.setCurrentPage(ctx, a.pageIndex, DesktopCardLayout.viewportLogicalWidth(m.widthPixels, m.heightPixels));
            // Brings the launcher forward so the new page is shown; SINGLE_TOP reuses MainActivity
            // when it is already on top.
            ctx.startActivity(new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            // Shown 1-based: pageIndex 0 is logged as "page 1".
            return "page " + (a.pageIndex + 1);
        }
        if (MacroRepository.ACTION_THEME.equals(type)) {
            // THEME_DAY and THEME_NIGHT set that mode; any other value, toggle or null included,
            // flips the current mode.
            String mode = MacroRepository.THEME_DAY.equals(a.themeMode) ? NightModeHelper.MODE_DAY
                    : MacroRepository.THEME_NIGHT.equals(a.themeMode) ? NightModeHelper.MODE_NIGHT
                    : NightModeHelper.isNightMode(ctx) ? NightModeHelper.MODE_DAY : NightModeHelper.MODE_NIGHT;
            NightModeHelper.setMode(ctx, mode);
            return "theme " + mode;
        }
        if (MacroRepository.ACTION_TEXT_DISPLAY_SHOW.equals(type)) {
            // A fresh style whose fields are all copied from the action, so nothing depends on the
            // prompt defaults.
            MikuTextDisplayProtocolV2.TextStyle style = new MikuTextDisplayProtocolV2.TextStyle();
            style.textColor = a.textColor;
            style.blinkEnabled = a.blinkEnabled;
            style.blinkType = a.blinkType;
            style.blinkSpeedMs = a.blinkSpeedMs;
            style.displayDurationMs = a.displayDurationMs;
            return text(MikuTextDisplayProtocolV2.sendStyledTextNow(ctx, a.text, style));
        }
        if (MacroRepository.ACTION_TEXT_DISPLAY_SETTINGS.equals(type)) {
            // Blank settings become "{}"; text that is not valid JSON throws a JSONException,
            // which trigger's loop logs.
            String json = a.settingsJson == null || a.settingsJson.trim().isEmpty() ? "{}" : a.settingsJson;
            return text(MikuTextDisplayProtocolV2.updateSettingsNow(ctx, new JSONObject(json)));
        }
        if (MacroRepository.ACTION_TEXT_DISPLAY_CLEAR.equals(type)) return text(MikuTextDisplayProtocolV2.clearTextNow(ctx));
        // For example "macro:widget", so navigation logs show where the macro was triggered from.
        String navSource = "macro:" + src;
        // Unlike the outer where, this one names the action by id rather than by position.
        String where = "macro=" + macro.id + "; action=" + a.id + "; type=" + type;
        if (MacroRepository.ACTION_AMAP_HOME.equals(type)) return amap(AmapNavigationHelper.navigateHome(ctx, navSource, navLog(ctx, where)));
        if (MacroRepository.ACTION_AMAP_COMPANY.equals(type)) return amap(AmapNavigationHelper.navigateCompany(ctx, navSource, navLog(ctx, where)));
        if (MacroRepository.ACTION_AMAP_KEYWORD_SAVED.equals(type)) return amap(AmapNavigationHelper.navigateKeyword(ctx, a.amapKeyword, navSource, navLog(ctx, where)));
        // Both prompt types only bring up MainActivity with the ids; the text is typed later and
        // sent through completePrompt, while this macro goes straight on to its next action.
        if (MacroRepository.ACTION_TEXT_DISPLAY_PROMPT.equals(type) || MacroRepository.ACTION_AMAP_KEYWORD_PROMPT.equals(type)) {
            ctx.startActivity(new Intent(ctx, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra(EXTRA_PROMPT_MACRO_ID, macro.id)
                    .putExtra(EXTRA_PROMPT_ACTION_ID, a.id));
            return "prompt requested";
        }
        // Types added to the editor but not handled here end up with this result.
        return "unknown type";
    }

    private static String text(MikuTextDisplayProtocolV2.Result<?> r) {
        // For example "ok: " or "failed: " followed by the protocol's own message.
        return (r.ok ? "ok: " : "failed: ") + r.message;
    }

    private static String amap(boolean accepted) {
        // Reflects only whether the navigation helper accepted the request; later progress arrives
        // through navLog.
        return accepted ? "navigation sent" : "failed: navigation not accepted";
    }

    /** The helper reports failures at once and success after returning to the launcher. */
    private static AmapNavigationHelper.Callback navLog(Context ctx, String where) {
        // These lines are written whenever the helper calls back, separate from the action's own
        // result line.
        return (success, message) -> DebugLogManager.log(ctx, "MACRO", where + "; navigation " + (success ? "ok: " : "failed: ") + message);
    }
}
