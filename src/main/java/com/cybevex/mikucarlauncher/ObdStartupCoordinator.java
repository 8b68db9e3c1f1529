/*
 * Drives OBD startup from an activity. onActivityReady reads the data source and auto-connect flag
 * from preferences and starts the OBD process when the source is "obd". It then passes a chain of
 * gates (default device set, auto-connect enabled, connect permission granted, Bluetooth adapter
 * on), asking for whatever is missing before requesting auto-connect. The host activity must
 * forward its permission and activity results to onRequestPermissionsResult and onActivityResult,
 * which clear the pending flag and either re-enter the chain or request auto-connect directly.
 * Static flags shared by all activities keep each prompt from being repeated while it is pending.
 */
package com.cybevex.mikucarlauncher;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

/** 负责把“启动 OBD 进程”和“有权限/必要时开蓝牙后再连接”串起来。 */
public final class ObdStartupCoordinator {
    /**
     * These request codes must be the ones the activity forwards, because both result handlers
     * ignore any other code.
     */
    public static final int REQ_PERMISSIONS = 6411;
    public static final int REQ_ENABLE_BLUETOOTH = 6412;
    /**
     * Static, so they outlive activity instances. The first two are cleared only by the matching
     * result handler, and noDeviceNoticeShown is never cleared here, so the setup dialog appears
     * at most once per process.
     */
    private static boolean permissionRequested;
    private static boolean enableRequested;
    private static boolean noDeviceNoticeShown;

    private ObdStartupCoordinator() {}

    public static void onActivityReady(Activity activity) {
        if (activity == null) return;
        SharedPreferences sp = activity.getSharedPreferences("miku_car_launcher_settings", Activity.MODE_PRIVATE);
        String source = sp.getString(ObdVehicleDataProvider.PREF_SOURCE, ObdVehicleDataProvider.SOURCE_AUTO);
        boolean enabled = sp.getBoolean(ObdVehicleDataProvider.PREF_ENABLED, false);
        // Any other source, including the default "auto", returns before the OBD process is
        // started.
        if (!(ObdVehicleDataProvider.SOURCE_OBD.equals(source))) return;

        ObdManager manager = ObdManager.get(activity);
        manager.startProcess();
        // The device check runs before the enabled check, so the setup prompt appears even while
        // auto-connect is off.
        if (!manager.hasDefaultDevice()) {
            if (!noDeviceNoticeShown) {
                noDeviceNoticeShown = true;
                new AlertDialog.Builder(activity)
                        .setTitle("尚未配置默认 OBD")
                        .setMessage("没有连接过 OBD 设备，请进入 OBD 设置添加、配对并设为默认设备。")
                        .setPositiveButton("打开 OBD 设置", (d, w) -> activity.startActivity(new Intent(activity, ObdSettingsActivity.class)))
                        .setNegativeButton("稍后", null)
                        .show();
            }
            return;
        }
        if (!enabled) return;

        if (!ObdManager.hasConnectPermission(activity)) {
            if (!permissionRequested) {
                permissionRequested = true;
                // The runtime BLUETOOTH_CONNECT permission exists only from Android S, so the
                // request is made only there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    activity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQ_PERMISSIONS);
                }
            }
            return;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter (no Bluetooth hardware) falls through to auto-connect. Only an adapter
        // that is present but disabled triggers the enable prompt.
        if (adapter != null && !adapter.isEnabled()) {
            if (!enableRequested) {
                enableRequested = true;
                try {
                    // The user's answer returns through onActivityResult with
                    // REQ_ENABLE_BLUETOOTH.
                    activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQ_ENABLE_BLUETOOTH);
                } catch (Throwable t) {
                    // When the enable dialog cannot be launched, the user is told and sent to the
                    // system Bluetooth settings instead.
                    Toast.makeText(activity, "无法打开系统蓝牙启用页面，请手动开启蓝牙", Toast.LENGTH_LONG).show();
                    try { activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); } catch (Throwable ignored) {}
                }
            }
            return;
        }
        manager.requestAutoConnect("activity-ready");
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, int[] grantResults) {
        if (requestCode != REQ_PERMISSIONS) return;
        permissionRequested = false;
        // A null or empty result array counts as denial, which is what Android delivers when the
        // permission request is cancelled.
        boolean ok = grantResults != null && grantResults.length > 0;
        if (grantResults != null) {
            for (int r : grantResults) if (r != PackageManager.PERMISSION_GRANTED) ok = false;
        }
        if (!ok) {
            Toast.makeText(activity, "未授予蓝牙权限，OBD 自动连接不会启动", Toast.LENGTH_LONG).show();
            // Auto-connect is still requested on denial, tagged "permission-denied". Its handling
            // of that case lies in ObdManager.
            ObdManager.get(activity).requestAutoConnect("permission-denied");
            return;
        }
        // A grant re-runs the whole chain, which may next prompt to turn Bluetooth on.
        onActivityReady(activity);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode) {
        if (requestCode != REQ_ENABLE_BLUETOOTH) return;
        enableRequested = false;
        // RESULT_OK goes straight to auto-connect without rechecking the earlier gates.
        if (resultCode == Activity.RESULT_OK) {
            ObdManager.get(activity).requestAutoConnect("bluetooth-enabled-by-user");
        } else {
            Toast.makeText(activity, "蓝牙未开启，无法连接默认 OBD", Toast.LENGTH_LONG).show();
        }
    }
}
