/*
 * Wraps the ObdManager singleton behind a small API. getSnapshot copies the manager's snapshot
 * field by field into this class's own Snapshot, where sentinel values mark readings not yet
 * available, and readable formats that copy as multi-line status text. start starts the process
 * and requests auto-connect, reconnect delegates to reconnectDefault, and stop leaves the
 * connection alone. The PREF_ constants are keys in the "miku_car_launcher_settings" preferences
 * file, which ObdStartupCoordinator and getDeviceLabel also read.
 */
package com.cybevex.mikucarlauncher;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/** OBD 数据 Provider：对业务层隐藏 ObdManager 细节。 */
public final class ObdVehicleDataProvider {
    /**
     * These are the values stored under PREF_SOURCE. ObdStartupCoordinator acts only on SOURCE_OBD
     * and treats a missing value as SOURCE_AUTO.
     */
    public static final String SOURCE_AUTO = "auto";
    public static final String SOURCE_OBD = "obd";
    public static final String SOURCE_HOOK = "hook";

    public static final String PREF_SOURCE = "vehicle_data_source_v1";
    public static final String PREF_ENABLED = "vehicle_obd_enabled_v1";
    public static final String PREF_ADDRESS = "vehicle_obd_address_v1";
    public static final String PREF_NAME = "vehicle_obd_name_v1";
    public static final String PREF_POLL_MS = "vehicle_obd_poll_ms_v1";
    public static final int DEFAULT_POLL_MS = 350;

    public static final class Snapshot {
        public boolean valid;
        /**
         * Sentinels mark missing readings: -1 for speed, rpm, fuel and battery, -999 for coolant
         * because sub-zero temperatures are real readings, and NaN for voltage.
         */
        public int speed = -1;
        public int rpm = -1;
        public int coolant = -999;
        public int fuel = -1;
        public int battery = -1;
        public float voltage = Float.NaN;
        /**
         * This default survives only when from receives null, since otherwise stateLabel
         * overwrites it.
         */
        public String state = "UNCONFIGURED";
        public String protocol = "";
        public String raw = "";
        public String error = "";
        public String connection = "";
        public long updatedAt;
        public String deviceName = "";
        public String deviceAddress = "";
        public String ecuHeader = "";
        public long speedIntervalMs;
        public long rpmIntervalMs;

        /**
         * Null input yields a fresh Snapshot with every default and valid false. Other fields are
         * assigned as-is, so a null string in the source stays null in the copy.
         */
        static Snapshot from(ObdManager.Snapshot s) {
            Snapshot out = new Snapshot();
            if (s == null) return out;
            out.valid = s.valid;
            out.speed = s.speedKmh;
            out.rpm = s.rpm;
            out.coolant = s.coolantC;
            out.fuel = s.fuelPercent;
            out.battery = s.batteryPercent;
            out.voltage = s.adapterVoltage;
            out.state = s.stateLabel;
            out.protocol = s.protocol;
            out.raw = s.lastRawResponse;
            out.error = s.lastError;
            out.connection = s.connectionStrategy;
            out.updatedAt = s.lastDataElapsed;
            out.deviceName = s.deviceName;
            out.deviceAddress = s.deviceAddress;
            out.ecuHeader = s.ecuHeader;
            out.speedIntervalMs = s.speedIntervalMs;
            out.rpmIntervalMs = s.rpmIntervalMs;
            return out;
        }

        /**
         * An unset value prints "--". For example, speed -1 gives "车速：--" while speed 0 gives
         * "车速：0 km/h"; coolant -20 prints "-20 °C" but -999 prints "--"; intervals of 0 or less
         * also print "--". Protocol, ECU header and error print as-is even when empty, and fuel
         * and battery are left out.
         */
        public String readable() {
            return "状态：" + state
                    + "\n设备：" + (TextUtils.isEmpty(deviceName) ? "--" : deviceName)
                    + "\nMAC：" + (TextUtils.isEmpty(deviceAddress) ? "--" : deviceAddress)
                    + "\n车速：" + (speed < 0 ? "--" : speed + " km/h")
                    + "\n转速：" + (rpm < 0 ? "--" : rpm + " rpm")
                    + "\n冷却液：" + (coolant < -100 ? "--" : coolant + " °C")
                    + "\n适配器电压：" + (Float.isNaN(voltage) ? "--" : voltage + " V")
                    + "\n协议：" + protocol
                    + "\nECU 请求头：" + ecuHeader
                    + "\n车速更新：" + (speedIntervalMs <= 0 ? "--" : speedIntervalMs + " ms")
                    + "\n转速更新：" + (rpmIntervalMs <= 0 ? "--" : rpmIntervalMs + " ms")
                    + "\n错误：" + error;
        }
    }

    private final Context context;
    private final ObdManager manager;

    public ObdVehicleDataProvider(Context context) {
        // Only the application context is kept, so the provider never holds on to an Activity.
        this.context = context.getApplicationContext();
        this.manager = ObdManager.get(this.context);
    }

    /**
     * Each call builds a new copy, so changing the returned object leaves the manager's snapshot
     * untouched.
     */
    public Snapshot getSnapshot() {
        return Snapshot.from(manager.getSnapshot());
    }

    public void start() {
        manager.startProcess();
        manager.requestAutoConnect("vehicle-data-provider-start");
    }

    public void stop() {
        // 不主动断开 OBD 连接。
    }

    public void reconnect() {
        manager.reconnectDefault();
    }

    public static boolean hasBluetoothPermission(Context context) {
        return ObdManager.hasConnectPermission(context);
    }

    public static String getDeviceLabel(Context context) {
        SharedPreferences sp = context.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE);
        String name = sp.getString(PREF_NAME, "");
        String address = sp.getString(PREF_ADDRESS, "");
        // An empty name yields "未设置默认 OBD". The address is appended in parentheses only when it is
        // non-empty, even when the name is missing.
        return (TextUtils.isEmpty(name) ? "未设置默认 OBD" : name) + (TextUtils.isEmpty(address) ? "" : " (" + address + ")");
    }
}
