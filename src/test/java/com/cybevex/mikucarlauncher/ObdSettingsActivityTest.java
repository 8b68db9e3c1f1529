/*
 * Walks ObdSettingsActivity through a full user path on a 1280x720 landscape mdpi screen. The path
 * is the permission request, choosing the OBD source and enabling it, scanning, pairing a found
 * device, connecting it as the default, then disconnecting and clearing the default. Each click is
 * made on a button found by its text, and the looper is idled around it so pending UI updates and
 * click handlers run. The manager state and shared preferences are checked after each step.
 * ObdManagerTest supplies resetObd, await and snap.
 */
package com.cybevex.mikucarlauncher;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static com.cybevex.mikucarlauncher.ObdManagerTest.await;
import static com.cybevex.mikucarlauncher.ObdManagerTest.snap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import com.cybevex.mikucarlauncher.stubs.Elm327StandIn;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ObdSettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Elm327StandIn elm;

    /**
     * Unlike ObdManagerTest, setUp neither enables Bluetooth nor grants permissions; the test does
     * both at the points where the screen needs them.
     */
    @Before public void setUp() throws Exception { ObdManagerTest.resetObd(); elm = Elm327StandIn.start(); }

    @After public void tearDown() throws Exception { ObdManagerTest.resetObd(); elm.close(); }

    /** The first view of the type whose text contains s, searched depth-first. */
    private static TextView find(View v, String s, Class<? extends TextView> type) {
        // Because type is checked with isInstance, passing Button.class matches only buttons,
        // while TextView.class also matches buttons and text fields, since both extend TextView.
        if (type.isInstance(v) && ((TextView) v).getText().toString().contains(s)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), s, type);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Counts only Buttons, and counts every match in the tree, where find stops at the first.
     */
    private static int count(View v, String s) {
        int n = v instanceof Button && ((Button) v).getText().toString().contains(s) ? 1 : 0;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), s);
        return n;
    }

    private static void click(ObdSettingsActivity a, String s) {
        // Idling first lets posted list updates build the button; idling after lets the click's
        // work on the main thread finish before the test checks anything.
        ShadowLooper.idleMainLooper();
        TextView v = find(a.getWindow().getDecorView(), s, Button.class);
        assertNotNull(s, v);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test public void setsSourcePairsConnectsAndMakesDefault() throws Exception {
        BluetoothDevice d = elm.device();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ObdManager m = ObdManager.get(app);
        m.startProcess();
        // setup runs the activity through create, start and resume, which makes the activity issue
        // its permission request.
        ObdSettingsActivity a = Robolectric.buildActivity(ObdSettingsActivity.class).setup().get();
        // The controls show on opening, above the status.
        int[] at = new int[2];
        View buttons = find(a.getWindow().getDecorView(), "断开连接", Button.class);
        buttons.getLocationInWindow(at);
        // The button's bottom edge in window coordinates must lie within the decor view height, so
        // it is on screen without scrolling.
        assertTrue(at[1] + buttons.getHeight() <= a.getWindow().getDecorView().getHeight());
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{BLUETOOTH_SCAN, BLUETOOTH_CONNECT}, r.requestedPermissions);
        // Permissions are granted in the shadow application before the result is delivered, so
        // later checks by the activity find them held; 0 is PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{0, 0});

        click(a, "蓝牙 OBD-II");
        click(a, "启用蓝牙 OBD-II");
        SharedPreferences sp = app.getSharedPreferences("miku_car_launcher_settings", 0);
        assertEquals("obd", sp.getString(ObdVehicleDataProvider.PREF_SOURCE, ""));
        assertTrue(sp.getBoolean(ObdVehicleDataProvider.PREF_ENABLED, false));
        // The source and the enabled flag are saved, but with no default device the manager stays
        // unconfigured.
        assertEquals(ObdManager.STATE_UNCONFIGURED, snap().state);

        click(a, "扫描设备");
        // Clicking scan must start discovery; the found broadcast then adds a button labelled with
        // its RSSI, and clicking that button bonds the device.
        assertTrue(m.isDiscoveryRunning());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -58));
        click(a, "RSSI -58 dBm");
        assertEquals(BluetoothDevice.BOND_BONDED, d.getBondState());
        // The system stack reports the bond it made.
        shadowOf(adapter).setBondedDevices(Set.of(d));
        // The bond broadcast, followed by an idle, moves the manager to disconnected: the device
        // is paired but not yet the default.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, d)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED).putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        ShadowLooper.idleMainLooper();
        assertEquals(ObdManager.STATE_DISCONNECTED, snap().state);
        assertFalse(m.hasDefaultDevice());

        // The paired entry is clicked by its address; the wait needs both reading and the default,
        // and the saved address and name must match the device.
        click(a, Elm327StandIn.ADDRESS);
        await(() -> ObdManager.STATE_READING.equals(snap().state) && m.hasDefaultDevice(), 3, 15000);
        assertEquals(Elm327StandIn.ADDRESS, sp.getString(ObdVehicleDataProvider.PREF_ADDRESS, ""));
        assertEquals(Elm327StandIn.NAME, sp.getString(ObdVehicleDataProvider.PREF_NAME, ""));
        // The idle lets both lists redraw with their markers before counting.
        ShadowLooper.idleMainLooper();
        // Marked in the paired and in the found list.
        assertEquals(2, count(a.getWindow().getDecorView(), "[默认 OBD]  [已连接]"));
        assertNotNull(find(a.getWindow().getDecorView(), "状态：正在读取数据", TextView.class));

        // Disconnect leaves a manual-disconnect state; clearing the default then returns to
        // unconfigured and removes every default marker.
        click(a, "断开连接");
        assertEquals(ObdManager.STATE_MANUAL_DISCONNECT, snap().state);
        click(a, "清除默认设备");
        assertFalse(m.hasDefaultDevice());
        assertEquals(ObdManager.STATE_UNCONFIGURED, snap().state);
        assertEquals(0, count(a.getWindow().getDecorView(), "[默认 OBD]"));
    }
}
