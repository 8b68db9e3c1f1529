package com.cybevex.mikucarlauncher;
// SKELETON: replaced by issue 7
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
public final class VehicleCardRenderer {
    private VehicleCardRenderer() {}
    public static void draw(Context c, Canvas canvas, RectF card, VehicleDataProvider.Snapshot s, VehicleCardLayoutConfig.Config config, boolean night, int accent) {}
}
