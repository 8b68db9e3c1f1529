package com.cybevex.mikucarlauncher;

import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void appStarts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MikuLauncherApplication);
        VehicleCardEditorActivity a = Robolectric.buildActivity(VehicleCardEditorActivity.class).setup().get();
        assertNotNull(a);
    }
}
