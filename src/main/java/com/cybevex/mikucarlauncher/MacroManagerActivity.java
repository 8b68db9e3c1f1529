package com.cybevex.mikucarlauncher;
// SKELETON: replaced by issue 5
public class MacroManagerActivity extends SettingsNightThemeActivity {}
