package com.cybevex.mikucarlauncher;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/** Base of the settings screens: the day / night theme and the reduced density of short screens. */
public class SettingsNightThemeActivity extends Activity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(SettingsAdaptiveDensity.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(NightModeHelper.isNightMode(this) ? R.style.AppThemeNight : R.style.AppTheme);
        super.onCreate(savedInstanceState);
    }
}
