package com.cybevex.mikucarlauncher;

import java.util.Locale;

/** 车辆状态卡片的数据：每个 VehicleCardLayoutConfig 数据项一个值。 */
public final class VehicleDataProvider {
    private VehicleDataProvider() {}

    /**
     * Missing values use the sentinels of ObdVehicleDataProvider.Snapshot: -1 (NaN for voltage,
     * -999 for coolant, which is read as missing below -100).
     */
    public static final class Snapshot {
        public int speed = -1;
        public int rpm = -1;
        public int fuel = -1;
        public int battery = -1;
        public float voltage = Float.NaN;
        public int coolant = -999;
        public int range = -1;
        public int mileage = -1;

        /** Sample values for the editor's preview. */
        public static Snapshot demo() {
            Snapshot s = new Snapshot();
            s.speed = 68; s.rpm = 2400; s.fuel = 62; s.battery = 78; s.voltage = 14.1f; s.coolant = 88; s.range = 420; s.mileage = 23650;
            return s;
        }

        /** OBD gives neither range nor mileage; an invalid OBD snapshot leaves every value missing. */
        public static Snapshot from(ObdVehicleDataProvider.Snapshot o) {
            Snapshot s = new Snapshot();
            if (o == null || !o.valid) return s;
            s.speed = o.speed; s.rpm = o.rpm; s.fuel = o.fuel; s.battery = o.battery; s.voltage = o.voltage; s.coolant = o.coolant;
            return s;
        }

        /** The value for a data key, NaN when missing or unknown. */
        public float value(String key) {
            if (VehicleCardLayoutConfig.DATA_SPEED.equals(key)) return speed < 0 ? Float.NaN : speed;
            if (VehicleCardLayoutConfig.DATA_RPM.equals(key)) return rpm < 0 ? Float.NaN : rpm;
            if (VehicleCardLayoutConfig.DATA_FUEL.equals(key)) return fuel < 0 ? Float.NaN : fuel;
            if (VehicleCardLayoutConfig.DATA_BATTERY.equals(key)) return battery < 0 ? Float.NaN : battery;
            if (VehicleCardLayoutConfig.DATA_VOLTAGE.equals(key)) return voltage;
            if (VehicleCardLayoutConfig.DATA_COOLANT.equals(key)) return coolant < -100 ? Float.NaN : coolant;
            if (VehicleCardLayoutConfig.DATA_RANGE.equals(key)) return range < 0 ? Float.NaN : range;
            if (VehicleCardLayoutConfig.DATA_MILEAGE.equals(key)) return mileage < 0 ? Float.NaN : mileage;
            return Float.NaN;
        }

        /** The value as shown on the card: "--" when missing, voltage with one decimal. */
        public String text(String key) {
            float v = value(key);
            if (Float.isNaN(v)) return "--";
            return VehicleCardLayoutConfig.DATA_VOLTAGE.equals(key) ? String.format(Locale.US, "%.1f", v) : String.valueOf(Math.round(v));
        }
    }
}
