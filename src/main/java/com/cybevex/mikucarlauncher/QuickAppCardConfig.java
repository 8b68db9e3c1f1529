package com.cybevex.mikucarlauncher;
// SKELETON: replaced by issue 5
import android.content.Context;
public final class QuickAppCardConfig {
    private QuickAppCardConfig() {}
    public static void clearMacroReferences(Context context, String macroId) {}
}
