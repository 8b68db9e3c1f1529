/*
 * Checks the startup steps that MainActivity runs through ObdStartupCoordinator. With the OBD
 * source set but no default device, a dialog leads once to ObdSettingsActivity. With a paired
 * default while Bluetooth is off and permission is missing, the coordinator first asks for
 * BLUETOOTH_CONNECT and then asks to enable Bluetooth. A toast answers each refusal, and reading
 * starts once both are granted. Each test resets the manager and the coordinator flags through
 * ObdManagerTest.resetObd.
 */
package com.cybevex.mikucarlauncher;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static com.cybevex.mikucarlauncher.ObdManagerTest.snap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.cybevex.mikucarlauncher.stubs.Elm327StandIn;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ObdStartupCoordinatorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Elm327StandIn elm;

    @Before public void setUp() throws Exception { ObdManagerTest.resetObd(); elm = Elm327StandIn.start(); }

    @After public void tearDown() throws Exception { ObdManagerTest.resetObd(); elm.close(); }

    private static List<String> started(Activity a) {
        List<String> names = new ArrayList<>();
        // Drains every activity started so far, naming explicit intents by class and implicit ones
        // by action.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) names.add(i.getComponent() == null ? i.getAction() : i.getComponent().getClassName());
        return names;
    }

    @Test public void noDefaultDeviceDialogOpensObdSettingsOnce() {
        // Only the source is saved, with no address, so startup finds no default device.
        app.getSharedPreferences("miku_car_launcher_settings", 0).edit().putString(ObdVehicleDataProvider.PREF_SOURCE, "obd").commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("尚未配置默认 OBD", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(started(c.get()).contains(ObdSettingsActivity.class.getName()));
        // Pausing and resuming reruns startup; the latest dialog must still be the first one, so
        // no second notice was shown.
        c.pause().resume();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void asksForPermissionThenBluetoothAndHandlesTheResults() throws Exception {
        ObdManagerTest.bondedDefault(elm, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is off, and setUp granted no permission, so both startup requests are due.
        shadowOf(adapter).setEnabled(false);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{BLUETOOTH_CONNECT}, r.requestedPermissions);
        // Only BLUETOOTH_CONNECT is requested at startup, under the coordinator's own request
        // code.
        assertEquals(ObdStartupCoordinator.REQ_PERMISSIONS, r.requestCode);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("未授予蓝牙权限，OBD 自动连接不会启动", ShadowToast.getTextOfLatestToast());
        // A denial shows a toast and leaves the manager waiting in the permission-required state.
        assertEquals(ObdManager.STATE_PERMISSION_REQUIRED, snap().state);

        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT);
        // Once the permission is granted, the same result callback moves on to the Bluetooth
        // enable request.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        assertEquals(ObdStartupCoordinator.REQ_ENABLE_BLUETOOTH, ask.requestCode);
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        // Cancelling the enable request shows a toast instead of connecting.
        assertEquals("蓝牙未开启，无法连接默认 OBD", ShadowToast.getTextOfLatestToast());

        // After a cancel, resuming the activity must ask to enable Bluetooth again.
        c.pause().resume();
        ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        // The adapter is switched on before RESULT_OK arrives, so the manager finds it enabled and
        // connects to the saved default address.
        shadowOf(adapter).setEnabled(true);
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, null);
        ObdManagerTest.await(() -> ObdManager.STATE_READING.equals(snap().state), 3, 15000);
        assertEquals(Elm327StandIn.ADDRESS, snap().deviceAddress);
    }
}
