package com.cybevex.mikucarlauncher;
// SKELETON: replaced by issue 5
import android.content.Context;
public final class MacroExecutor {
    /** Extras MainActivity reads to ask for a prompt action's text. */
    public static final String EXTRA_PROMPT_MACRO_ID = "miku_macro_prompt_macro_id";
    public static final String EXTRA_PROMPT_ACTION_ID = "miku_macro_prompt_action_id";
    private MacroExecutor() {}
    public static boolean trigger(Context context, String macroId, String source) { return false; }
    /** Called by MainActivity's prompt dialog with the text the person typed. */
    public static void completePrompt(Context context, String macroId, String actionId, String text) {}
}
