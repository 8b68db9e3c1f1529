package com.cybevex.mikucarlauncher;
// SKELETON: replaced by issue 7
public class FontLibraryActivity extends SettingsNightThemeActivity {}
