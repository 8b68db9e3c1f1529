/*
 * Runs ObdManager end to end under Robolectric against an Elm327StandIn started for each test,
 * checking decoded readings, manual disconnect, a stop and restart, reconnecting after the adapter
 * goes silent, and a failed connect that is not retried. setUp and tearDown clear the process-wide
 * manager and the startup coordinator's static flags by reflection, so each test begins with a
 * fresh manager. The manager works on its own controller thread and on main-looper timers. For
 * that reason await and pump advance Robolectric's clock while sleeping in real time. The static
 * helpers here are also used by the settings and startup coordinator tests.
 */
package com.cybevex.mikucarlauncher;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.cybevex.mikucarlauncher.stubs.Elm327StandIn;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObdManagerTest {
    /**
     * The application context that ObdManager.get and the shared preferences use in every test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private Elm327StandIn elm;

    @Before public void setUp() throws Exception {
        // Reset comes before the adapter starts, so a manager left from app startup or an earlier
        // test cannot reach the new adapter.
        resetObd();
        elm = Elm327StandIn.start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
    }

    /**
     * The manager is stopped and its thread joined before the adapter closes, so the adapter does
     * not disappear under a live connection.
     */
    @After public void tearDown() throws Exception { resetObd(); elm.close(); }

    /** Stops and forgets the process-wide manager (Application.onCreate starts one) and the coordinator's once-flags. */
    static void resetObd() throws Exception {
        // Both fields are private, so reflection is the only way to stop the singleton and forget
        // it between tests.
        Field f = ObdManager.class.getDeclaredField("instance"), t = ObdManager.class.getDeclaredField("controllerThread");
        f.setAccessible(true); t.setAccessible(true);
        ObdManager m = (ObdManager) f.get(null);
        // The thread is read before stopProcess so it can be joined afterwards; the join waits at
        // most 5 s, and a null manager or thread is skipped.
        if (m != null) { Thread thread = (Thread) t.get(m); m.stopProcess(); if (thread != null) thread.join(5000); }
        f.set(null, null);
        // Clearing these static flags lets later tests see the permission request, the enable
        // request and the no-device notice again.
        for (String n : new String[]{"permissionRequested", "enableRequested", "noDeviceNoticeShown"}) {
            Field g = ObdStartupCoordinator.class.getDeclaredField(n); g.setAccessible(true); g.setBoolean(null, false);
        }
    }

    /** The manager's timeouts and sleeps run on Robolectric's clock: move it `speed` times faster than real time. */
    static void await(BooleanSupplier done, int speed, long realMs) throws InterruptedException {
        // The realMs limit is wall time; each pass moves the main looper 10*speed ms of virtual
        // time and sleeps 10 ms, so speed 10 with 10000 ms allows about 1000 passes and up to 100
        // s of virtual time.
        long end = System.currentTimeMillis() + realMs;
        while (!done.getAsBoolean()) {
            // The failure message carries the manager's state and last error, which shows where a
            // connection stalled.
            assertTrue("timed out; " + snap().state + " " + snap().lastError, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10L * speed));
            Thread.sleep(10);
        }
    }

    /**
     * Runs the clock for realMs of wall time with no condition; await gets an extra second so its
     * own timeout assertion cannot fire first.
     */
    static void pump(long realMs, int speed) throws InterruptedException {
        long end = System.currentTimeMillis() + realMs;
        await(() -> System.currentTimeMillis() >= end, speed, realMs + 1000);
    }

    /**
     * Goes through ObdManager.get on every call, so after resetObd it reads whichever manager get
     * returns then.
     */
    static ObdManager.Snapshot snap() { return ObdManager.get(RuntimeEnvironment.getApplication()).getSnapshot(); }

    static boolean reading() { return ObdManager.STATE_READING.equals(snap().state); }

    /** The phone is paired with the adapter; it is the default OBD, source "obd", auto-connect on. */
    static BluetoothDevice bondedDefault(Elm327StandIn elm, boolean makeDefault) {
        BluetoothDevice d = elm.device();
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(d));
        // Settings are written only when makeDefault is set; commit writes synchronously, so the
        // manager sees the default as soon as it starts.
        if (makeDefault) RuntimeEnvironment.getApplication().getSharedPreferences("miku_car_launcher_settings", 0).edit()
                .putString(ObdVehicleDataProvider.PREF_SOURCE, "obd").putBoolean(ObdVehicleDataProvider.PREF_ENABLED, true)
                .putString(ObdVehicleDataProvider.PREF_ADDRESS, Elm327StandIn.ADDRESS).putString(ObdVehicleDataProvider.PREF_NAME, Elm327StandIn.NAME).commit();
        return d;
    }

    /**
     * Pairs the adapter as the default, starts the process and waits up to 15 s of wall time at
     * triple clock speed for STATE_READING.
     */
    private ObdManager startReading() throws Exception {
        bondedDefault(elm, true);
        ObdManager m = ObdManager.get(app);
        m.startProcess();
        await(ObdManagerTest::reading, 3, 15000);
        return m;
    }

    @Test public void readsSpeedRpmCoolantAndVoltageAndFollowsChanges() throws Exception {
        // Values are set before connecting, so the first poll already returns them.
        elm.speedKmh = 42; elm.rpm = 1726; elm.coolantC = 88; elm.voltage = 13.9f;
        startReading();
        await(() -> snap().valid && snap().speedKmh == 42 && snap().rpm == 1726, 3, 5000);
        ObdManager.Snapshot s = snap();
        assertTrue(s.initialized && s.defaultDevice);
        // The header, protocol and PID support are what init learned from the adapter; the PID
        // assertion prints the whole support string on failure.
        assertEquals("7E0", s.ecuHeader);
        assertEquals("ISO 15765-4 (CAN 11/500)", s.protocol);
        assertTrue(s.pidSupport, s.pidSupport.contains("2F") && s.pidSupport.contains("42"));
        assertTrue("010C0D reply parsed", s.combinedFastPolling);

        // Changing the values mid-run checks that polling keeps following the adapter rather than
        // keeping the first reply.
        elm.speedKmh = 97; elm.rpm = 3000;
        await(() -> snap().speedKmh == 97 && snap().rpm == 3000, 3, 5000);
        // coolant is first read 8 s after init, adapter voltage 20 s after (wall clock)
        await(() -> snap().coolantC == 88 && snap().adapterVoltage == 13.9f, 3, 30000);
        // A newly built ObdVehicleDataProvider must report the same values and the device address,
        // which shows the readings reach that provider too.
        ObdVehicleDataProvider.Snapshot p = new ObdVehicleDataProvider(app).getSnapshot();
        assertTrue(p.valid);
        assertEquals(97, p.speed);
        assertEquals(3000, p.rpm);
        assertEquals(88, p.coolant);
        assertEquals(13.9f, p.voltage, 0.001f);
        assertEquals(Elm327StandIn.ADDRESS, p.deviceAddress);
    }

    @Test public void manualDisconnectStopsAndStaysStopped() throws Exception {
        ObdManager m = startReading();
        // After a manual disconnect, the test waits 500 ms and takes a command count as the
        // baseline.
        m.manualDisconnect();
        pump(500, 3);
        int commands = elm.commands();
        // A screen-on auto-connect request and a Bluetooth STATE_ON broadcast are both triggers
        // that could reconnect; the asserts require that neither does.
        m.requestAutoConnect("screen-on");
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        pump(1500, 5);
        assertEquals(ObdManager.STATE_MANUAL_DISCONNECT, snap().state);
        assertEquals(commands, elm.commands());
        // One connect means only the connect made by startReading ever happened.
        assertEquals(1, elm.connects());
    }

    @Test public void restartedProcessReadsAndHearsScanResultsAgain() throws Exception {
        ObdManager m = startReading();
        // stopProcess and startProcess on the same instance must bring reading back.
        m.stopProcess();
        m.startProcess();
        await(ObdManagerTest::reading, 3, 15000);
        // This found-device broadcast is counted only if the restarted process registered its
        // receivers again.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, elm.device()));
        pump(200, 1);
        assertEquals(1, m.getDiscoveredDevices().size());
    }

    @Test public void silentAdapterLeadsToReconnectingAndBack() throws Exception {
        startReading();
        // With the adapter silent, the clock runs ten times faster so the manager's response
        // timeout passes within the wall-time limit.
        elm.answering = false;
        await(() -> ObdManager.STATE_RECONNECTING.equals(snap().state), 10, 10000);
        assertFalse(snap().valid);
        assertTrue(snap().lastError, snap().lastError.contains("响应超时"));
        elm.answering = true;
        await(ObdManagerTest::reading, 3, 20000);
        // Two connects are the first connection plus exactly one reconnect.
        assertEquals(2, elm.connects());
    }

    @Test public void failingNonDefaultDeviceEndsInConnectFailed() throws Exception {
        // The device is paired but not made the default, so only the explicit connectDevice call
        // can reach it.
        bondedDefault(elm, false);
        ObdManager m = ObdManager.get(app);
        m.startProcess();
        elm.answering = false;
        m.connectDevice(Elm327StandIn.ADDRESS, Elm327StandIn.NAME, true, "test");
        await(() -> ObdManager.STATE_CONNECT_FAILED.equals(snap().state), 10, 10000);
        // About 15 s of virtual time pass after the failure; the state and a single connect show
        // that no retry followed, and the device did not become the default.
        pump(1500, 10);
        assertEquals(ObdManager.STATE_CONNECT_FAILED, snap().state);
        assertEquals(1, elm.connects());
        assertFalse(m.hasDefaultDevice());
    }
}
