/*
 * Keeps one process-wide Bluetooth OBD-II link: it scans and pairs classic Bluetooth devices,
 * opens an RFCOMM serial socket, configures the adapter with AT commands and polls Mode 01 PIDs,
 * publishing the results into a shared Snapshot. Public connect and disconnect methods only record
 * the target and a new session number, then wake a single controller thread that does every
 * blocking connect, initialization and poll step. Each step checks that its session number is
 * still the requested one, so disconnects, setting changes or new requests retire older work
 * without joining it. startProcess must run before any connection is attempted, and listeners
 * receive copies on the main thread.
 */
package com.cybevex.mikucarlauncher;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 进程级的蓝牙 OBD-II 管理层：负责扫描、配对引导、经典蓝牙连接、ELM327 初始化与 PID 轮询，
 * 界面通过 {@link Snapshot} 读取状态。
 */
public final class ObdManager {
    /**
     * Auto-connect needs this flag to be true and the data-source preference to be "obd";
     * setDefaultDevice turns the flag on.
     */
    public static final String PREF_ENABLED = "vehicle_obd_enabled_v1";
    public static final String PREF_DEFAULT_ADDRESS = "vehicle_obd_address_v1";
    public static final String PREF_DEFAULT_NAME = "vehicle_obd_name_v1";
    /**
     * Written true by manualDisconnect and false on start or on an explicit connect; the
     * connection logic checks the in-memory manualDisconnect field.
     */
    public static final String PREF_MANUAL_DISCONNECT = "vehicle_obd_manual_disconnect_runtime_v2";
    public static final String PREF_NO_DEVICE_NOTICE_SHOWN = "vehicle_obd_no_device_notice_shown_process";
    /**
     * Per-device keys: the prefix is followed by the device address with its colons removed, as
     * built by protocolKey and strategyKey.
     */
    public static final String PREF_PROTOCOL_PREFIX = "vehicle_obd_protocol_";
    public static final String PREF_SELECTED_ADDRESS = "vehicle_obd_selected_address_v2";
    public static final String PREF_SELECTED_NAME = "vehicle_obd_selected_name_v2";
    public static final String PREF_SUCCESS_STRATEGY_PREFIX = "vehicle_obd_strategy_";

    /**
     * Values for Snapshot.state. stateLabel maps each one to its on-screen text and returns
     * unknown values unchanged.
     */
    public static final String STATE_UNCONFIGURED = "UNCONFIGURED";
    public static final String STATE_BLUETOOTH_OFF = "BLUETOOTH_OFF";
    public static final String STATE_PERMISSION_REQUIRED = "PERMISSION_REQUIRED";
    public static final String STATE_SCANNING = "SCANNING";
    public static final String STATE_WAITING_PAIR = "WAITING_PAIR";
    public static final String STATE_CONNECTING = "CONNECTING";
    public static final String STATE_INITIALIZING = "INITIALIZING";
    public static final String STATE_CONNECTED = "CONNECTED";
    public static final String STATE_READING = "READING";
    public static final String STATE_RECONNECTING = "RECONNECTING";
    public static final String STATE_DISCONNECTED = "DISCONNECTED";
    public static final String STATE_MANUAL_DISCONNECT = "MANUAL_DISCONNECT";
    public static final String STATE_CONNECT_FAILED = "CONNECT_FAILED";
    public static final String STATE_SOURCE_DISABLED = "SOURCE_DISABLED";

    /**
     * Standard Serial Port Profile service UUID, used by both the secure and the insecure RFCOMM
     * socket attempts.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * A successful data cycle must come at least this long after the link came up before the
     * link's connection strategy is saved as the device's preferred one.
     */
    private static final long STABLE_CONNECTION_MS = 15_000L;
    /**
     * The polling gap starts at 160 ms and grows by 80 ms after every third empty fast poll, up to
     * 900 ms. Each successful cycle shrinks it by 10 ms back toward the base.
     */
    private static final long BASE_COMMAND_GAP_MS = 160L;
    private static final long MAX_COMMAND_GAP_MS = 900L;
    private static final long EXTENDED_INTERVAL_MS = 1_200L;
    /**
     * The one-off 010C0D probe during initialization gets more time than the 2.5 s used by regular
     * polls.
     */
    private static final long FAST_PAIR_PROBE_TIMEOUT_MS = 4_500L;
    private static final long INIT_GAP_MS = 140L;

    /**
     * Tri-state PID support. The value stays unknown while no support bitmap has been parsed, so
     * polling still tries PIDs that were never confirmed.
     */
    private static final int SUPPORT_UNKNOWN = -1;
    private static final int SUPPORT_NO = 0;
    private static final int SUPPORT_YES = 1;

    private static volatile ObdManager instance;

    /**
     * Lazy double-checked singleton. The volatile field makes the published instance visible to
     * other threads, and only the application context is kept, so an Activity passed in is not
     * retained.
     */
    public static ObdManager get(Context context) {
        if (instance == null) {
            synchronized (ObdManager.class) {
                if (instance == null) {
                    instance = new ObdManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Callbacks from notifySnapshot and notifyDiscovery run on the main thread. addListener also
     * calls onObdSnapshotChanged once, on the caller's thread.
     */
    public interface Listener {
        void onObdSnapshotChanged(Snapshot snapshot);

        default void onDiscoveryChanged(List<DeviceInfo> devices, boolean active) {
        }
    }

    /**
     * Immutable row for device lists. rssi is Short.MIN_VALUE when no scan reading exists, as for
     * bonded devices listed by getPairedDevices.
     */
    public static final class DeviceInfo {
        public final String name;
        public final String address;
        public final int bondState;
        public final short rssi;
        public final boolean likelyObd;
        public final boolean defaultDevice;
        public final boolean connected;

        DeviceInfo(String name, String address, int bondState, short rssi, boolean likelyObd,
                   boolean defaultDevice, boolean connected) {
            this.name = name;
            this.address = address;
            this.bondState = bondState;
            this.rssi = rssi;
            this.likelyObd = likelyObd;
            this.defaultDevice = defaultDevice;
            this.connected = connected;
        }

        /**
         * Builds a two-line label: the name (or a placeholder when empty), then the address. Tags
         * for default, connected and likely-OBD devices follow, and the RSSI is added only when
         * one was measured.
         */
        public String label() {
            StringBuilder builder = new StringBuilder();
            builder.append(TextUtils.isEmpty(name) ? "未知蓝牙设备" : name).append("\n").append(address);
            if (defaultDevice) {
                builder.append("  [默认 OBD]");
            }
            if (connected) {
                builder.append("  [已连接]");
            }
            if (likelyObd) {
                builder.append("  [可能是 OBD]");
            }
            if (rssi != Short.MIN_VALUE) {
                builder.append("  RSSI ").append(rssi).append(" dBm");
            }
            return builder.toString();
        }
    }

    /**
     * Mutable state shared under snapshotLock; readers get copies. Unset values use sentinels: -1
     * for speed, rpm, fuel and battery, -999 for coolant and NaN for voltage, and readable() shows
     * each of these as "--".
     */
    public static final class Snapshot {
        public boolean valid;
        public String state = STATE_UNCONFIGURED;
        public String stateLabel = "未配置";
        public String deviceName = "";
        public String deviceAddress = "";
        public boolean defaultDevice;
        public boolean bluetoothEnabled;
        public boolean initialized;
        public String protocol = "";
        public String ecuHeader = "";
        public String connectionStrategy = "";
        public int speedKmh = -1;
        public int rpm = -1;
        public int coolantC = -999;
        public float adapterVoltage = Float.NaN;
        public int fuelPercent = -1;
        public int batteryPercent = -1;
        public long lastDataElapsed;
        public long lastDataWallTime;
        public long speedIntervalMs;
        public long rpmIntervalMs;
        public String statusDetail = "";
        public String lastError = "";
        public String lastRawResponse = "";
        public String pidSupport = "";
        public boolean combinedFastPolling;
        public long commandGapMs = BASE_COMMAND_GAP_MS;
        public int reconnectCount;
        public long sessionGeneration;
        public boolean manualDisconnect;

        /**
         * Field-by-field copy. Every field is a primitive or an immutable String, so the copy
         * shares no mutable state with the original.
         */
        public Snapshot copy() {
            Snapshot copy = new Snapshot();
            copy.valid = valid;
            copy.state = state;
            copy.stateLabel = stateLabel;
            copy.deviceName = deviceName;
            copy.deviceAddress = deviceAddress;
            copy.defaultDevice = defaultDevice;
            copy.bluetoothEnabled = bluetoothEnabled;
            copy.initialized = initialized;
            copy.protocol = protocol;
            copy.ecuHeader = ecuHeader;
            copy.connectionStrategy = connectionStrategy;
            copy.speedKmh = speedKmh;
            copy.rpm = rpm;
            copy.coolantC = coolantC;
            copy.adapterVoltage = adapterVoltage;
            copy.fuelPercent = fuelPercent;
            copy.batteryPercent = batteryPercent;
            copy.lastDataElapsed = lastDataElapsed;
            copy.lastDataWallTime = lastDataWallTime;
            copy.speedIntervalMs = speedIntervalMs;
            copy.rpmIntervalMs = rpmIntervalMs;
            copy.statusDetail = statusDetail;
            copy.lastError = lastError;
            copy.lastRawResponse = lastRawResponse;
            copy.pidSupport = pidSupport;
            copy.combinedFastPolling = combinedFastPolling;
            copy.commandGapMs = commandGapMs;
            copy.reconnectCount = reconnectCount;
            copy.sessionGeneration = sessionGeneration;
            copy.manualDisconnect = manualDisconnect;
            return copy;
        }

        /**
         * Multi-line diagnostic text. Coolant below -100 counts as unset, so the -999 sentinel
         * prints as "--" while real readings down to -40 °C still show.
         */
        public String readable() {
            return "状态：" + stateLabel + "\n" +
                    "设备：" + (TextUtils.isEmpty(deviceName) ? "--" : deviceName) + "\n" +
                    "MAC：" + (TextUtils.isEmpty(deviceAddress) ? "--" : deviceAddress) + "\n" +
                    "默认 OBD：" + (defaultDevice ? "是" : "否") + "\n" +
                    "蓝牙：" + (bluetoothEnabled ? "开启" : "关闭") + "\n" +
                    "初始化：" + (initialized ? "完成" : "未完成") + "\n" +
                    "协议：" + (TextUtils.isEmpty(protocol) ? "--" : protocol) + "\n" +
                    "ECU 请求头：" + (TextUtils.isEmpty(ecuHeader) ? "--" : ecuHeader) + "\n" +
                    "连接方式：" + (TextUtils.isEmpty(connectionStrategy) ? "--" : connectionStrategy) + "\n" +
                    "状态详情：" + (TextUtils.isEmpty(statusDetail) ? "--" : statusDetail) + "\n" +
                    "车速：" + (speedKmh < 0 ? "--" : speedKmh + " km/h") + "\n" +
                    "转速：" + (rpm < 0 ? "--" : rpm + " rpm") + "\n" +
                    "水温：" + (coolantC < -100 ? "--" : coolantC + " °C") + "\n" +
                    "适配器电压：" + (Float.isNaN(adapterVoltage) ? "--" : String.format(Locale.US, "%.1f V", adapterVoltage)) + "\n" +
                    "车速更新：" + (speedIntervalMs <= 0 ? "--" : speedIntervalMs + " ms") + "\n" +
                    "转速更新：" + (rpmIntervalMs <= 0 ? "--" : rpmIntervalMs + " ms") + "\n" +
                    "轮询模式：" + (combinedFastPolling ? "010C0D 多 PID" : "010D/010C 交替") + "\n" +
                    "命令间隔：" + commandGapMs + " ms\n" +
                    "最近错误：" + (TextUtils.isEmpty(lastError) ? "无" : lastError);
        }
    }

    /**
     * Scan result kept per address. A later ACTION_FOUND for the same address replaces the entry,
     * which updates its RSSI.
     */
    private static final class DiscoveredEntry {
        final BluetoothDevice device;
        final short rssi;

        DiscoveredEntry(BluetoothDevice device, short rssi) {
            this.device = device;
            this.rssi = rssi;
        }
    }

    /**
     * One open RFCOMM link, tagged with the session that created it and a socket serial number.
     * ioLock makes each command-response exchange exclusive, so replies to different commands
     * cannot interleave.
     */
    private final class ElmTransport {
        private final Object ioLock = new Object();
        final BluetoothSocket socket;
        final InputStream input;
        final OutputStream output;
        final long sessionId;
        final long socketId;
        private volatile boolean closed;

        ElmTransport(BluetoothSocket socket, long sessionId, long socketId) throws IOException {
            this.socket = socket;
            this.sessionId = sessionId;
            this.socketId = socketId;
            this.input = socket.getInputStream();
            this.output = socket.getOutputStream();
        }

        /**
         * Reports false as soon as close() has run, even if the socket still says it is connected.
         */
        boolean isOpen() {
            return !closed && socket.isConnected();
        }

        String label() {
            return "S" + sessionId + "/K" + socketId;
        }

        /**
         * Sends one command terminated by a carriage return and collects bytes until the adapter's
         * '>' prompt, which is left out of the result. The session is checked before writing and
         * on every poll, so an invalidated session ends the read with SessionExpired instead of
         * waiting for the timeout.
         */
        String execute(String command, long timeoutMs) throws Exception {
            synchronized (ioLock) {
                ensureCurrent(sessionId);
                // Discards stale bytes left over from an earlier timed-out exchange, so they are
                // not read as this command's reply.
                while (input.available() > 0) {
                    input.read();
                }
                output.write((command + "\r").getBytes(StandardCharsets.US_ASCII));
                output.flush();

                // Polls available() every 12 ms until the deadline. For example, a 2,500 ms
                // timeout allows roughly 200 polls before the timeout exception.
                long endAt = SystemClock.elapsedRealtime() + timeoutMs;
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                while (SystemClock.elapsedRealtime() < endAt) {
                    ensureCurrent(sessionId);
                    int available = input.available();
                    if (available <= 0) {
                        Thread.sleep(12L);
                        continue;
                    }
                    for (int index = 0; index < available; index++) {
                        int value = input.read();
                        // A read() result of -1 means the stream ended, which is treated as a
                        // dropped socket.
                        if (value < 0) {
                            throw new IOException("OBD Socket 已断开");
                        }
                        if (value == '>') {
                            return response.toString("US-ASCII");
                        }
                        response.write(value);
                    }
                }
                // Reaching the deadline without a prompt raises an IOException. The controller
                // loop handles it like any connection error and may reconnect.
                throw new IOException(command + " 响应超时");
            }
        }

        /**
         * Sets closed first, so isOpen() reports false at once. Errors from closing the streams
         * and the socket are swallowed by safeClose.
         */
        void close() {
            closed = true;
            safeClose(input);
            safeClose(output);
            safeClose(socket);
        }
    }

    /**
     * Pairs the connected socket with the name of the strategy that produced it, so the strategy
     * can be shown and later persisted.
     */
    private static final class ConnectionResult {
        final BluetoothSocket socket;
        final String strategy;

        ConnectionResult(BluetoothSocket socket, String strategy) {
            this.socket = socket;
            this.strategy = strategy;
        }
    }

    /**
     * Either field stays null when the reply lacked that PID.
     */
    private static final class FastPair {
        Integer speed;
        Integer rpm;
    }

    /**
     * Thrown when work belongs to a session that is no longer the requested one. The controller
     * loop catches it, logs it and starts its next pass.
     */
    private static final class SessionExpired extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Thrown after the controlled ATZ reset, so the controller drops the socket and reconnects
     * within the same session.
     */
    private static final class ControlledResetReconnect extends Exception {
        private static final long serialVersionUID = 1L;
    }

    private final Context app;
    private final SharedPreferences prefs;
    private final BluetoothAdapter adapter;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The idle controller waits on this monitor. Connection requests, invalidations and
     * stopProcess notify it.
     */
    private final Object signal = new Object();
    /**
     * Guards swaps of transport together with activeSessionId.
     */
    private final Object transportLock = new Object();
    /**
     * Guards writes to snapshot fields and the copy made by getSnapshot.
     */
    private final Object snapshotLock = new Object();
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    /**
     * processRunning gates the controller loop and auto-connect. connectionRequested means a link
     * is wanted. When readingRequested is false, the link stays open but nothing is polled.
     */
    private final AtomicBoolean processRunning = new AtomicBoolean(false);
    private final AtomicBoolean connectionRequested = new AtomicBoolean(false);
    private final AtomicBoolean readingRequested = new AtomicBoolean(true);
    /**
     * sessionCounter hands out session numbers for new requests and invalidations. socketCounter
     * numbers transports for log labels.
     */
    private final AtomicLong sessionCounter = new AtomicLong();
    private final AtomicLong socketCounter = new AtomicLong();
    /**
     * Synchronized, insertion-ordered map from address to scan entry. Iterating it must hold its
     * monitor, as getDiscoveredDevices does.
     */
    private final Map<String, DiscoveredEntry> discovered = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * transport is the installed link. pendingSocket is a socket still inside connect(), kept so
     * that closePendingSocket or the 15 s timeout can close it and abort the attempt.
     */
    private volatile ElmTransport transport;
    private volatile BluetoothSocket pendingSocket;
    private volatile long pendingSessionId = -1L;
    private volatile Thread controllerThread;
    /**
     * activeSessionId is the session whose transport is installed, or 0 when none is.
     * requestedSessionId is the number that work must match to stay current.
     */
    private volatile long activeSessionId;
    private volatile long requestedSessionId;
    private volatile String requestedAddress = "";
    private volatile String requestedName = "";
    private volatile boolean requestedSetDefault;
    /**
     * When false, a connection error ends the request instead of scheduling a reconnect.
     */
    private volatile boolean autoReconnect = true;
    private volatile boolean manualDisconnect;
    private volatile boolean discoveryRunning;
    private volatile boolean receiverRegistered;
    /**
     * The session in which ATZ was already sent, so each session sends the reset at most once.
     */
    private volatile long controlledAtzSession = -1L;
    /**
     * Counts failures that happen outside the reading phase. Reaching 3 triggers the ATZ reset,
     * and a successful initialization sets it back to 0.
     */
    private volatile int consecutiveInitFailures;
    /**
     * Index into the reconnect back-off table. It is reset on new requests and after a successful
     * initialization.
     */
    private volatile int reconnectStep;
    /**
     * Start time of the previous polled command on the elapsed-realtime clock, read by
     * paceCommand.
     */
    private volatile long lastCommandStartedAt;
    private volatile long commandGapMs = BASE_COMMAND_GAP_MS;
    private volatile boolean combinedFastPolling;
    /**
     * combinedMisses counts consecutive incomplete 010C0D replies. noDataCycles counts cycles with
     * no data of any kind, and fastNoDataCycles counts empty speed or rpm polls.
     */
    private volatile int combinedMisses;
    private volatile int noDataCycles;
    private volatile int fastNoDataCycles;
    /**
     * Receive times used to derive update intervals. lastAnyDataAt also feeds the stall check in
     * controllerLoop.
     */
    private volatile long lastSpeedAt;
    private volatile long lastRpmAt;
    private volatile long lastAnyDataAt;
    /**
     * Smoothed update intervals in milliseconds; 0 means no interval has been measured yet.
     */
    private volatile float speedIntervalEwma;
    private volatile float rpmIntervalEwma;
    private volatile int pidSpeedSupport = SUPPORT_UNKNOWN;
    private volatile int pidRpmSupport = SUPPORT_UNKNOWN;
    private volatile int pidCoolantSupport = SUPPORT_UNKNOWN;
    /**
     * Mode 01 PIDs the ECU reported as supported, filled from the 0100 bitmap pages.
     */
    private final Set<Integer> supportedPids = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * preferredStrategy is read from preferences before connecting; activeStrategy is the strategy
     * that succeeded for the current link.
     */
    private volatile String preferredStrategy = "";
    private volatile String activeStrategy = "";
    /**
     * Adapter protocol number to set first, loaded per device; it is 6 when nothing is stored.
     */
    private volatile String cachedProtocol = "6";
    /**
     * Read by persistStrategyIfStable, which saves the strategy once per connection.
     */
    private volatile long activeConnectionStartedAt;
    private volatile boolean strategyPersisted;

    /**
     * Incremented on each pair request and whenever the pending one resolves, so a posted 60 s
     * timeout acts only if nothing happened since it was posted.
     */
    private final AtomicLong pairRequestGeneration = new AtomicLong();
    /**
     * Replaced as a whole by resetSessionTelemetry; otherwise it is changed in place under
     * snapshotLock.
     */
    private volatile Snapshot snapshot = new Snapshot();
    /**
     * Address of the device whose bond was last requested. It is cleared when that device bonds,
     * fails or times out.
     */
    private volatile String pendingPairAddress = "";

    /**
     * Handles scan results, scan start and finish, bond changes and adapter power. It is
     * registered by the constructor and by startProcess, and removed by stopProcess.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            // Results without an address are skipped. Without connect permission the device cannot
            // be read safely, so the result is dropped.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                if (device == null || !hasConnectPermission(app)) {
                    return;
                }
                String address = safeAddress(device);
                if (!TextUtils.isEmpty(address)) {
                    discovered.put(address, new DiscoveredEntry(device, rssi));
                    log("SCAN", "发现设备：" + safeName(device) + " / " + address + " / RSSI=" + rssi);
                    notifyDiscovery();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // Any discovery-started broadcast marks the scan as running and shows the scanning
                // state.
                discoveryRunning = true;
                updateState(STATE_SCANNING, "", false);
                notifyDiscovery();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                discoveryRunning = false;
                // Leaves SCANNING only if nothing else has changed the state meanwhile. It returns
                // to CONNECTING when a connection is pending, otherwise to DISCONNECTED.
                if (STATE_SCANNING.equals(getSnapshot().state)) {
                    updateState(connectionRequested.get() ? STATE_CONNECTING : STATE_DISCONNECTED, "", false);
                }
                notifyDiscovery();
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                if (device == null) {
                    return;
                }
                String address = safeAddress(device);
                log("PAIR", "配对状态：" + safeName(device) + " / " + address + " / " + previous + " -> " + state);
                // BONDING shows the wait state. BONDED, or a fall back to NONE from BONDING,
                // resolves the pending request and cancels its 60 s timeout by bumping the
                // generation. A change to NONE that does not come from BONDING only refreshes the
                // lists.
                if (state == BluetoothDevice.BOND_BONDING) {
                    updateState(STATE_WAITING_PAIR, "等待系统配对", false);
                } else if (state == BluetoothDevice.BOND_BONDED) {
                    if (address.equalsIgnoreCase(pendingPairAddress)) {
                        pendingPairAddress = "";
                        pairRequestGeneration.incrementAndGet();
                    }
                    updateState(STATE_DISCONNECTED, "配对成功，可进行连接测试", false);
                    log("PAIR", "配对成功：" + safeName(device) + " / " + address);
                } else if (state == BluetoothDevice.BOND_NONE && previous == BluetoothDevice.BOND_BONDING) {
                    if (address.equalsIgnoreCase(pendingPairAddress)) {
                        pendingPairAddress = "";
                        pairRequestGeneration.incrementAndGet();
                    }
                    updateState(STATE_CONNECT_FAILED, "配对失败、取消或超时", false);
                }
                notifyDiscovery();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Adapter power changes. Turning on retries auto-connect unless the user
                // disconnected; turning off invalidates the session, so the controller stops using
                // the dead socket.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                log("BT", "蓝牙状态变化：" + state);
                synchronized (snapshotLock) {
                    snapshot.bluetoothEnabled = state == BluetoothAdapter.STATE_ON;
                }
                if (state == BluetoothAdapter.STATE_ON) {
                    if (!manualDisconnect) {
                        requestAutoConnect("bluetooth-enabled");
                    }
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    updateState(STATE_BLUETOOTH_OFF, "系统蓝牙已关闭", false);
                    invalidateSession("bluetooth-off", false);
                }
                notifySnapshot();
            }
        }
    };

    /**
     * Runs once per process through get(). The receiver is registered here, before startProcess,
     * so scan and bond events reach the manager even before the controller starts.
     */
    private ObdManager(Context context) {
        this.app = context;
        this.prefs = app.getSharedPreferences("miku_car_launcher_settings", Context.MODE_PRIVATE);
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        migrateLegacyPreferences();
        registerReceiver();
    }

    /**
     * compareAndSet lets only the first caller start the controller; later calls return until
     * stopProcess clears the flag. Each start clears the manual-disconnect latch and then tries
     * auto-connect.
     */
    public void startProcess() {
        if (!processRunning.compareAndSet(false, true)) {
            return;
        }
        manualDisconnect = false;
        prefs.edit().putBoolean(PREF_MANUAL_DISCONNECT, false).apply();
        // stopProcess unregistered the receiver; a restart listens again.
        registerReceiver();
        controllerThread = new Thread(this::controllerLoop, "MikuCarLauncher-OBD-Controller");
        controllerThread.start();
        log("PROCESS", "OBD 单会话控制器启动");
        requestAutoConnect("process-start");
    }

    /**
     * Order matters. Clearing processRunning makes every isCurrent check fail, invalidation closes
     * the sockets, and then notify and interrupt wake a waiting or sleeping controller. Nulling
     * controllerThread also breaks its loop condition.
     */
    public void stopProcess() {
        processRunning.set(false);
        connectionRequested.set(false);
        invalidateSession("process-stop", false);
        synchronized (signal) {
            signal.notifyAll();
        }
        Thread thread = controllerThread;
        if (thread != null) {
            thread.interrupt();
        }
        controllerThread = null;
        stopDiscovery();
        unregisterReceiver();
    }

    /**
     * Returns a copy, so callers can read it without holding snapshotLock.
     */
    public Snapshot getSnapshot() {
        synchronized (snapshotLock) {
            return snapshot.copy();
        }
    }

    /**
     * Pushes the current snapshot at once, on the caller's thread. Later updates arrive on the
     * main thread.
     */
    public void addListener(Listener listener) {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
        listener.onObdSnapshotChanged(getSnapshot());
    }

    public void removeListener(Listener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public boolean isDiscoveryRunning() {
        return discoveryRunning;
    }

    /**
     * Returns an empty list when there is no permission or no adapter. A read error is logged, and
     * whatever was collected before it is returned.
     */
    public List<DeviceInfo> getPairedDevices() {
        if (!hasConnectPermission(app) || adapter == null) {
            return Collections.emptyList();
        }
        List<DeviceInfo> result = new ArrayList<>();
        try {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice device : bonded) {
                    result.add(toDeviceInfo(device, Short.MIN_VALUE));
                }
            }
        } catch (Throwable error) {
            logError("读取已配对设备失败", error);
        }
        // Default device first, then by name. The flag is negated because false sorts before true.
        result.sort(Comparator.comparing((DeviceInfo item) -> !item.defaultDevice)
                .thenComparing(item -> safe(item.name)));
        return result;
    }

    /**
     * Builds the list from the scan map under its monitor, sorted with likely-OBD devices first
     * and then by name.
     */
    public List<DeviceInfo> getDiscoveredDevices() {
        List<DeviceInfo> result = new ArrayList<>();
        synchronized (discovered) {
            for (DiscoveredEntry entry : discovered.values()) {
                result.add(toDeviceInfo(entry.device, entry.rssi));
            }
        }
        result.sort(Comparator.comparing((DeviceInfo item) -> !item.likelyObd)
                .thenComparing(item -> safe(item.name)));
        return result;
    }

    /**
     * Checks the adapter, both permissions and power, in that order. The first failure sets a
     * matching state and returns false. A running discovery is cancelled before the new one
     * starts.
     */
    public boolean startDiscovery() {
        if (adapter == null) {
            updateState(STATE_CONNECT_FAILED, "此设备没有蓝牙适配器", false);
            return false;
        }
        if (!hasScanPermission(app) || !hasConnectPermission(app)) {
            updateState(STATE_PERMISSION_REQUIRED, "缺少蓝牙扫描/连接权限", false);
            return false;
        }
        if (!adapter.isEnabled()) {
            updateState(STATE_BLUETOOTH_OFF, "系统蓝牙未开启", false);
            return false;
        }
        try {
            // Old results are dropped before the new scan, even if the system then refuses to
            // start it.
            discovered.clear();
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
            boolean accepted = adapter.startDiscovery();
            discoveryRunning = accepted;
            if (accepted) {
                updateState(STATE_SCANNING, "", false);
                log("SCAN", "开始经典蓝牙扫描");
            } else {
                updateState(STATE_CONNECT_FAILED, "系统拒绝开始蓝牙扫描", false);
            }
            notifyDiscovery();
            return accepted;
        } catch (Throwable error) {
            updateState(STATE_CONNECT_FAILED, shortError(error), false);
            logError("蓝牙扫描失败", error);
            return false;
        }
    }

    /**
     * Returns silently without scan permission. Otherwise it clears the running flag and notifies,
     * even if no scan was active.
     */
    public void stopDiscovery() {
        if (adapter == null || !hasScanPermission(app)) {
            return;
        }
        try {
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        } catch (Throwable ignored) {
        }
        discoveryRunning = false;
        notifyDiscovery();
    }

    /**
     * Starts bonding and returns whether the system accepted the request. The outcome arrives
     * later through the bond broadcasts handled by the receiver.
     */
    public boolean pairDevice(String address) {
        BluetoothDevice device = getRemoteDevice(address);
        if (device == null) {
            return false;
        }
        if (!hasConnectPermission(app)) {
            updateState(STATE_PERMISSION_REQUIRED, "缺少附近设备权限", false);
            return false;
        }
        try {
            stopDiscovery();
            // An already bonded device returns true without a bond request, and the pending-pair
            // state is left untouched.
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                return true;
            }
            updateState(STATE_WAITING_PAIR, "请在系统配对窗口完成配对，常见配对码为 1234 或 0000", false);
            boolean accepted = device.createBond();
            log("PAIR", "请求系统配对：" + safeName(device) + " / " + address + " / accepted=" + accepted);
            if (accepted) {
                pendingPairAddress = address;
                long generation = pairRequestGeneration.incrementAndGet();
                // The 60 s timeout acts only if the generation is unchanged and this address is
                // still pending, and then only if the device is still not bonded. In that case it
                // clears the pending pair and bumps the generation.
                mainHandler.postDelayed(() -> {
                    if (generation == pairRequestGeneration.get() && address.equalsIgnoreCase(pendingPairAddress)) {
                        BluetoothDevice currentDevice = getRemoteDevice(address);
                        int bondState = currentDevice == null ? BluetoothDevice.BOND_NONE : currentDevice.getBondState();
                        if (bondState != BluetoothDevice.BOND_BONDED) {
                            pendingPairAddress = "";
                            pairRequestGeneration.incrementAndGet();
                            updateState(STATE_CONNECT_FAILED, "配对等待超时，请重新配对", false);
                            log("PAIR", "配对等待 60 秒超时：" + address);
                            notifyDiscovery();
                        }
                    }
                }, 60_000L);
            }
            return accepted;
        } catch (Throwable error) {
            updateState(STATE_CONNECT_FAILED, "配对失败：" + shortError(error), false);
            logError("发起配对失败", error);
            return false;
        }
    }

    /**
     * Saves the device as both default and selected, using "OBD" when the name is empty, and
     * enables OBD, which allows auto-connect when the data source is OBD. Only the snapshot's
     * default flag changes; no connection is started here.
     */
    public void setDefaultDevice(String address, String name) {
        if (TextUtils.isEmpty(address)) {
            return;
        }
        prefs.edit()
                .putString(PREF_DEFAULT_ADDRESS, address)
                .putString(PREF_DEFAULT_NAME, TextUtils.isEmpty(name) ? "OBD" : name)
                .putString(PREF_SELECTED_ADDRESS, address)
                .putString(PREF_SELECTED_NAME, TextUtils.isEmpty(name) ? "OBD" : name)
                .putBoolean(PREF_ENABLED, true)
                .apply();
        synchronized (snapshotLock) {
            snapshot.defaultDevice = address.equalsIgnoreCase(snapshot.deviceAddress);
        }
        log("DEFAULT", "设置默认 OBD：" + name + " / " + address);
        notifySnapshot();
    }

    /**
     * Disconnects first so the controller stops, then forgets the default device. System bonds are
     * left as they are.
     */
    public void clearDefaultDevice() {
        manualDisconnect();
        prefs.edit().remove(PREF_DEFAULT_ADDRESS).remove(PREF_DEFAULT_NAME).apply();
        synchronized (snapshotLock) {
            snapshot.defaultDevice = false;
        }
        updateState(STATE_UNCONFIGURED, "未配置默认 OBD", false);
        log("DEFAULT", "已清除 App 内默认 OBD；没有删除系统配对");
    }

    public String getDefaultAddress() {
        return prefs.getString(PREF_DEFAULT_ADDRESS, "");
    }

    public String getDefaultName() {
        return prefs.getString(PREF_DEFAULT_NAME, "");
    }

    public boolean hasDefaultDevice() {
        return !TextUtils.isEmpty(getDefaultAddress());
    }

    /**
     * Connects to the saved default only when the process runs, the source is OBD and enabled, no
     * manual disconnect is latched and a default exists. Each failed condition sets an explanatory
     * state and returns.
     */
    public void requestAutoConnect(String reason) {
        if (!processRunning.get()) {
            return;
        }
        String source = prefs.getString("vehicle_data_source_v1", "auto");
        boolean enabled = "obd".equals(source)
                && prefs.getBoolean(PREF_ENABLED, false);
        if (!enabled) {
            connectionRequested.set(false);
            updateState(STATE_SOURCE_DISABLED, "只有车辆数据来源设为蓝牙 OBD-II 时才自动连接", false);
            log("AUTOCONNECT", "跳过自动连接：reason=" + reason + "，source=" + source);
            return;
        }
        if (manualDisconnect) {
            updateState(STATE_MANUAL_DISCONNECT, "用户已手动断开；本次运行不自动重连", false);
            return;
        }
        String address = getDefaultAddress();
        if (TextUtils.isEmpty(address)) {
            updateState(STATE_UNCONFIGURED, "没有默认 OBD", false);
            return;
        }
        Snapshot current = getSnapshot();
        // Skips a duplicate request while a connection to the same address is already in progress
        // or live, so repeated triggers do not restart the session. A request for another address,
        // or one made after a failure state, goes through.
        boolean alreadyRequested = STATE_CONNECTING.equals(current.state)
                || STATE_INITIALIZING.equals(current.state)
                || STATE_CONNECTED.equals(current.state)
                || STATE_READING.equals(current.state)
                || STATE_RECONNECTING.equals(current.state);
        if (connectionRequested.get() && alreadyRequested && address.equalsIgnoreCase(requestedAddress)) {
            log("CONNECT", "忽略重复自动连接请求：" + reason + "，当前已在处理默认设备 " + address);
            return;
        }
        requestConnection(address, getDefaultName(), false, true, reason);
    }

    /**
     * Clears the manual latch. Auto-recovery is allowed only for the saved default address, so a
     * test connection to another device does not reconnect after errors, unless
     * setDefaultAfterSuccess later makes it the default.
     */
    public void connectDevice(String address, String name, boolean setDefaultAfterSuccess, String reason) {
        manualDisconnect = false;
        prefs.edit().putBoolean(PREF_MANUAL_DISCONNECT, false).apply();
        boolean allowReconnect = address.equalsIgnoreCase(getDefaultAddress());
        requestConnection(address, name, setDefaultAfterSuccess, allowReconnect, reason);
    }

    /**
     * Works like auto-connect but ignores the source setting and the duplicate-request check.
     */
    public void reconnectDefault() {
        manualDisconnect = false;
        prefs.edit().putBoolean(PREF_MANUAL_DISCONNECT, false).apply();
        String address = getDefaultAddress();
        if (TextUtils.isEmpty(address)) {
            updateState(STATE_UNCONFIGURED, "没有默认 OBD", false);
            return;
        }
        requestConnection(address, getDefaultName(), false, true, "user-reconnect-default");
    }

    /**
     * The flags are set before invalidation, so the controller's isCurrent checks fail and its
     * error path reports MANUAL_DISCONNECT instead of reconnecting. Passing true to
     * invalidateSession leaves snapshot.initialized and valid as they were.
     */
    public void manualDisconnect() {
        manualDisconnect = true;
        autoReconnect = false;
        connectionRequested.set(false);
        readingRequested.set(false);
        prefs.edit().putBoolean(PREF_MANUAL_DISCONNECT, true).apply();
        invalidateSession("user-manual-disconnect", true);
        updateState(STATE_MANUAL_DISCONNECT, "用户手动断开", false);
        log("DISCONNECT", "用户手动断开；停止初始化、轮询和本次运行自动重连");
    }

    /**
     * Re-enables auto-connect when OBD becomes the enabled source; otherwise it drops any session
     * and shows the disabled state.
     */
    public void onSourceSettingsChanged() {
        String source = prefs.getString("vehicle_data_source_v1", "auto");
        if ("obd".equals(source) && prefs.getBoolean(PREF_ENABLED, false)) {
            manualDisconnect = false;
            autoReconnect = true;
            requestAutoConnect("source-settings-changed");
        } else {
            connectionRequested.set(false);
            invalidateSession("source-disabled", false);
            updateState(STATE_SOURCE_DISABLED, "当前数据来源不是蓝牙 OBD-II", false);
        }
    }

    public boolean hasConnectPermission() {
        return hasConnectPermission(app);
    }

    public boolean hasScanPermission() {
        return hasScanPermission(app);
    }

    public boolean isBluetoothEnabled() {
        try {
            return adapter != null && adapter.isEnabled();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Before Android 12 no runtime permission guards connecting, so the check passes.
     */
    public static boolean hasConnectPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Android 12 and later need BLUETOOTH_SCAN. Android 6 to 11 need fine location for discovery,
     * and earlier versions need nothing at runtime.
     */
    public static boolean hasScanPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Writes the readable snapshot plus the last raw reply and the PID list as UTF-8. Any write
     * failure is swallowed.
     */
    public void writeDiagnosticSnapshotTo(File output) {
        if (output == null) {
            return;
        }
        try (FileOutputStream stream = new FileOutputStream(output)) {
            Snapshot current = getSnapshot();
            String text = current.readable() + "\n\n原始响应：\n" + current.lastRawResponse + "\n\nPID 支持：\n" + current.pidSupport + "\n";
            stream.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Checks the address, permission, adapter power and bond, then records the target and starts a
     * new session. Telemetry is reset, and the controller is woken to do the blocking connect.
     */
    private void requestConnection(String address, String name, boolean setDefaultAfterSuccess,
                                   boolean allowAutoRecover, String reason) {
        if (TextUtils.isEmpty(address)) {
            updateState(STATE_UNCONFIGURED, "没有选择 OBD 设备", false);
            return;
        }
        if (!hasConnectPermission(app)) {
            updateState(STATE_PERMISSION_REQUIRED, "缺少蓝牙连接权限", false);
            return;
        }
        if (adapter == null || !adapter.isEnabled()) {
            updateState(STATE_BLUETOOTH_OFF, "系统蓝牙未开启", false);
            return;
        }
        BluetoothDevice device = getRemoteDevice(address);
        if (device == null || device.getBondState() != BluetoothDevice.BOND_BONDED) {
            updateState(STATE_WAITING_PAIR, "设备尚未配对", false);
            return;
        }
        stopDiscovery();

        requestedAddress = address;
        requestedName = TextUtils.isEmpty(name) ? safeName(device) : name;
        requestedSetDefault = setDefaultAfterSuccess;
        autoReconnect = allowAutoRecover;
        connectionRequested.set(true);
        readingRequested.set(true);
        reconnectStep = 0;
        // The new number retires the old session at once. Closing the pending socket and the
        // transport afterwards unblocks any connect or read the old session was doing.
        long newSession = sessionCounter.incrementAndGet();
        requestedSessionId = newSession;
        closePendingSocket("new-request");
        closeTransport("new-request");
        resetSessionTelemetry(newSession);
        updateState(STATE_CONNECTING, "", false);
        log("CONNECT", "触发连接：reason=" + reason + "，S" + newSession
                + "，设备=" + requestedName + " / " + address);
        synchronized (signal) {
            signal.notifyAll();
        }
    }

    /**
     * Single worker loop. Each pass reconnects and initializes when the session lacks a live,
     * initialized transport, then runs one poll step: coolant every 8 s, otherwise voltage every
     * 20 s, otherwise speed and rpm, either as one 010C0D request or by alternating 010D and 010C.
     * Errors lead to reconnects with back-off, and a stale session simply moves on to the next
     * pass.
     */
    private void controllerLoop() {
        // Timers for the slow PIDs and the alternation counter. They are reset after each
        // successful initialization, so coolant and voltage first come due 8 s and 20 s later.
        long lastCoolantAt = 0L;
        long lastVoltageAt = 0L;
        int fastTurn = 0;

        // A controller replaced by a restart ends even if it never saw the running flag drop.
        while (processRunning.get() && controllerThread == Thread.currentThread()) {
            // Idles until a request arrives. The 500 ms timeout also rechecks the loop condition.
            if (!connectionRequested.get()) {
                waitSignal(500L);
                continue;
            }
            // Read once per pass, so every step of the pass is checked against the same session
            // number.
            long session = requestedSessionId;
            try {
                ensureCurrent(session);
                // A missing or closed transport, a transport of another session, or a cleared
                // initialized flag (set by markLost) forces a full reconnect.
                if (!hasOpenTransport(session) || activeSessionId != session || !getSnapshot().initialized) {
                    connectAndInitialize(session);
                    ensureCurrent(session);
                    reconnectStep = 0;
                    consecutiveInitFailures = 0;
                    lastCoolantAt = System.currentTimeMillis();
                    lastVoltageAt = System.currentTimeMillis();
                    fastTurn = 0;
                }

                // With reading turned off the link is kept but nothing is polled, and the flag is
                // rechecked every 250 ms.
                if (!readingRequested.get()) {
                    updateState(STATE_CONNECTED, "", true);
                    waitSignal(250L);
                    continue;
                }

                updateState(STATE_READING, "", true);
                boolean gotData = false;
                boolean fastAttempt = false;
                long now = System.currentTimeMillis();
                // Coolant is skipped only when the bitmap marked PID 05 unsupported. The reply
                // byte minus 40 gives degrees Celsius; for example, 0x7B = 123 gives 83 °C.
                if (now - lastCoolantAt >= 8_000L && pidCoolantSupport != SUPPORT_NO) {
                    paceCommand();
                    Integer coolant = queryOneByte("0105", "05", 2_500, session);
                    if (coolant != null) {
                        synchronized (snapshotLock) {
                            snapshot.coolantC = coolant - 40;
                        }
                        gotData = true;
                    }
                    lastCoolantAt = System.currentTimeMillis();
                } else if (now - lastVoltageAt >= 20_000L) {
                    paceCommand();
                    Float voltage = parseVoltage(execute("ATRV", 2_500, session));
                    if (voltage != null) {
                        synchronized (snapshotLock) {
                            snapshot.adapterVoltage = voltage;
                        }
                        gotData = true;
                    }
                    lastVoltageAt = System.currentTimeMillis();
                } else if (combinedFastPolling) {
                    fastAttempt = true;
                    paceCommand();
                    FastPair pair = parseFastPair(execute("010C0D", 2_500, session));
                    long receivedAt = System.currentTimeMillis();
                    if (pair.speed != null) {
                        setSpeed(pair.speed, receivedAt);
                        gotData = true;
                    }
                    if (pair.rpm != null) {
                        setRpm(pair.rpm, receivedAt);
                        gotData = true;
                    }
                    if (pair.speed == null || pair.rpm == null) {
                        combinedMisses++;
                        if (combinedMisses >= 3) {
                            combinedFastPolling = false;
                            combinedMisses = 0;
                            log("POLL", "多 PID 连续响应不完整，回退 010D/010C 交替");
                        }
                    } else {
                        combinedMisses = 0;
                    }
                } else if ((fastTurn++ & 1) == 0) {
                    // 车速与转速交替单独轮询
                    fastAttempt = true;
                    paceCommand();
                    // The speed byte is already km/h; for example, 0x3C gives 60.
                    Integer speed = queryOneByte("010D", "0D", 2_500, session);
                    if (speed != null) {
                        setSpeed(speed, System.currentTimeMillis());
                        gotData = true;
                    }
                } else {
                    fastAttempt = true;
                    paceCommand();
                    // queryRpm decodes the two-byte rpm value.
                    Integer rpm = queryRpm(2_500, session);
                    if (rpm != null) {
                        setRpm(rpm, System.currentTimeMillis());
                        gotData = true;
                    }
                }

                // Checked after the poll, so values read for a retired session are not stamped or
                // broadcast.
                ensureCurrent(session);
                // On data, the miss counters reset, the gap shrinks, the strategy may be persisted
                // and the snapshot is stamped and broadcast.
                if (gotData) {
                    noDataCycles = 0;
                    if (fastAttempt) {
                        fastNoDataCycles = 0;
                    }
                    lastAnyDataAt = System.currentTimeMillis();
                    recoverGap();
                    persistStrategyIfStable();
                    synchronized (snapshotLock) {
                        // valid stays false while only coolant or voltage has arrived.
                        snapshot.valid = snapshot.speedKmh >= 0 || snapshot.rpm >= 0;
                        snapshot.lastDataElapsed = SystemClock.elapsedRealtime();
                        snapshot.lastDataWallTime = System.currentTimeMillis();
                        snapshot.lastError = "";
                    }
                    notifySnapshot();
                } else {
                    // Every third empty fast poll widens the gap by 80 ms; for example, 160 ms
                    // becomes 240 ms after three misses.
                    noDataCycles++;
                    if (fastAttempt) {
                        fastNoDataCycles++;
                        if (fastNoDataCycles % 3 == 0) {
                            backoffGap("快速 PID 暂无有效响应");
                        }
                    }
                    // The stall rule needs both 15 empty cycles and more than 15 s since the last
                    // data. lastAnyDataAt is set at the end of initialization, so a fresh link
                    // gets the same grace period. Throwing sends the loop into its error path and
                    // reconnect.
                    if (noDataCycles >= 15 && lastAnyDataAt > 0L
                            && System.currentTimeMillis() - lastAnyDataAt > 15_000L) {
                        throw new IOException("ECU 连续无有效 PID 响应");
                    }
                }
                // Short pause between cycles that also rechecks the session.
                sleepCurrent(5L, session);
            } catch (ControlledResetReconnect ignored) {
                // After the controlled ATZ, the transport is dropped and the loop waits 2.5 s for
                // the adapter to restart, then reconnects in the same session. This time
                // initializeElm skips ATZ because controlledAtzSession matches.
                if (!isCurrent(session)) {
                    continue;
                }
                log("RESET", "S" + session + " 已执行受控 ATZ；等待适配器复位");
                markLost(session);
                closeTransportForSession(session, "controlled-reset");
                updateState(STATE_RECONNECTING, "受控 ATZ 后重新连接", false);
                try {
                    sleepCurrent(2_500L, session);
                } catch (Throwable ignoredError) {
                }
            } catch (SessionExpired ignored) {
                // A stale session is only logged; the next pass reads the current session number.
                log("SESSION", "旧会话 S" + session + " 已失效");
            } catch (Throwable error) {
                // Errors of a retired session are dropped. For the current session, the snapshot
                // is marked lost and its transport is closed.
                if (!isCurrent(session)) {
                    continue;
                }
                // Errors while already reading do not count as initialization failures, so a drop
                // while driving does not push toward the ATZ reset.
                boolean wasReading = getSnapshot().initialized && STATE_READING.equals(getSnapshot().state);
                if (!wasReading) {
                    consecutiveInitFailures++;
                }
                String message = shortError(error);
                logError("S" + session + " 连接/读取异常：" + message, error);
                synchronized (snapshotLock) {
                    snapshot.lastError = message;
                }
                markLost(session);
                closeTransportForSession(session, "error");
                // Back-off by attempt: 1.8, 3.5, 7 and 12 s, then 20 s for every later attempt.
                // For example, the third consecutive error waits 7,000 ms. The wait ends early if
                // the session is retired.
                if (autoReconnect && !manualDisconnect && connectionRequested.get()) {
                    reconnectStep++;
                    int[] delays = {1_800, 3_500, 7_000, 12_000, 20_000};
                    long delay = delays[Math.min(reconnectStep - 1, delays.length - 1)];
                    synchronized (snapshotLock) {
                        snapshot.reconnectCount++;
                    }
                    updateState(STATE_RECONNECTING, message + "；" + delay + "ms 后重连默认设备", false);
                    try {
                        sleepCurrent(delay, session);
                    } catch (SessionExpired ignoredError) {
                    }
                } else {
                    // Without auto-recovery the request ends, and the loop goes idle until a new
                    // request arrives.
                    connectionRequested.set(false);
                    updateState(manualDisconnect ? STATE_MANUAL_DISCONNECT : STATE_CONNECT_FAILED, message, false);
                }
            }
        }
    }

    /**
     * Connects, installs the transport and initializes the adapter, all for one session. The
     * snapshot's device fields are set first, so the UI shows the target while connecting. It
     * throws SessionExpired at any checkpoint where the session has been retired.
     */
    private void connectAndInitialize(long session) throws Exception {
        ensureCurrent(session);
        BluetoothDevice device = getRemoteDevice(requestedAddress);
        if (device == null) {
            throw new IOException("找不到默认 OBD 设备");
        }
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            throw new IOException("默认 OBD 尚未配对");
        }
        synchronized (snapshotLock) {
            snapshot.deviceName = TextUtils.isEmpty(requestedName) ? safeName(device) : requestedName;
            snapshot.deviceAddress = requestedAddress;
            snapshot.defaultDevice = requestedAddress.equalsIgnoreCase(getDefaultAddress());
            snapshot.bluetoothEnabled = isBluetoothEnabled();
            snapshot.sessionGeneration = session;
        }
        updateState(STATE_CONNECTING, "", false);
        // Loads per-device hints from earlier connections: the strategy to try first and the
        // protocol number to set first.
        preferredStrategy = prefs.getString(strategyKey(requestedAddress), "");
        cachedProtocol = prefs.getString(protocolKey(requestedAddress), "6");
        ConnectionResult result = connectRobust(device, session);
        ElmTransport candidate;
        // Until it is installed as the transport, the connected socket is closed here on failure.
        try {
            ensureCurrent(session);
            candidate = new ElmTransport(result.socket, session, socketCounter.incrementAndGet());
        } catch (Throwable error) {
            safeClose(result.socket);
            throw error;
        }
        // Under transportLock, a session found retired at this point closes its candidate instead
        // of installing it. A previous transport is closed when it is replaced.
        synchronized (transportLock) {
            if (!isCurrent(session)) {
                candidate.close();
                throw new SessionExpired();
            }
            if (transport != null) {
                transport.close();
            }
            transport = candidate;
            activeSessionId = session;
        }
        // A new connection clears strategyPersisted, so the strategy can be saved once this link
        // proves stable.
        activeStrategy = result.strategy;
        activeConnectionStartedAt = System.currentTimeMillis();
        strategyPersisted = false;
        synchronized (snapshotLock) {
            snapshot.connectionStrategy = activeStrategy;
        }
        updateState(STATE_INITIALIZING, "", false);
        initializeElm(session);
        ensureCurrent(session);
        // For a test connection with set-default, the device becomes the default only after
        // initialization succeeds, and auto-recovery is enabled from then on.
        if (requestedSetDefault) {
            setDefaultDevice(requestedAddress, requestedName);
            autoReconnect = true;
            requestedSetDefault = false;
        }
        updateState(STATE_CONNECTED, "", true);
    }

    /**
     * Configures the adapter and finds the protocol, the ECU request header, the PID support and
     * whether multi-PID polling works. The results go into the snapshot and into per-device
     * preferences.
     */
    private void initializeElm(long session) throws Exception {
        log("INIT", "S" + session + " 开始无硬复位初始化；正常路径不发送 ATZ");
        // After three failed attempts the adapter is reset with ATZ once in the session. Errors
        // from ATZ are ignored, and the reconnect happens regardless.
        if (consecutiveInitFailures >= 3 && controlledAtzSession != session) {
            controlledAtzSession = session;
            try {
                executeInit("ATZ", 7_000L, true, 2_200L, session);
            } catch (Throwable resetError) {
                log("RESET", "ATZ 响应异常但继续按复位处理：" + shortError(resetError));
            }
            throw new ControlledResetReconnect();
        }

        // ATI identifies the adapter, and its failure is tolerated. The next five commands turn
        // off echo, linefeeds, spaces and headers and turn on adaptive timing, which keeps replies
        // compact for the hex parsers; a failure in any of them ends initialization.
        String identity = executeInit("ATI", 3_500L, true, 220L, session);
        log("INIT", "适配器标识：" + clean(identity));
        executeInit("ATE0", 3_200L, false, 140L, session);
        executeInit("ATL0", 3_200L, false, 140L, session);
        executeInit("ATS0", 3_200L, false, 140L, session);
        executeInit("ATH0", 3_200L, false, 140L, session);
        executeInit("ATAT1", 3_200L, false, 140L, session);

        // The cached protocol is tried first to avoid the slow automatic search.
        String chosenProtocol = TextUtils.isEmpty(cachedProtocol) ? "6" : cachedProtocol;
        log("INIT", "优先使用已知协议 " + chosenProtocol);
        executeInit("ATSP" + chosenProtocol, 4_500L, false, 220L, session);
        // 7DF is the OBD-II functional broadcast request address on 11-bit CAN. 0100 asks for the
        // first supported-PID bitmap, with a long timeout for the first bus contact.
        executeInit("ATSH7DF", 3_500L, false, 220L, session);
        String support = execute("0100", 7_000L, session);
        String selectedProtocol = chosenProtocol;

        // No "4100" in the reply means the set protocol did not reach an ECU. In that case the
        // code falls back once to automatic protocol search and reads ATDPN to learn which
        // protocol was found.
        if (!containsMode01(support, "00")) {
            log("INIT", "固定协议无有效 ECU 响应，单次回退 ATSP0 自动协议");
            executeInit("ATSP0", 4_500L, false, 400L, session);
            executeInit("ATSH7DF", 3_500L, false, 220L, session);
            support = execute("0100", 10_000L, session);
            String parsed = extractProtocolNumber(executeInit("ATDPN", 4_000L, true, 140L, session));
            if (!TextUtils.isEmpty(parsed)) {
                selectedProtocol = parsed;
            }
        }
        // If there is still no reply, the error path retries, and the failure counts toward the
        // ATZ threshold.
        if (!containsMode01(support, "00")) {
            throw new IOException("ECU 对 0100 无有效响应");
        }

        // On 11-bit CAN, 7E0 addresses the engine ECU directly. It is kept only if it answers
        // 0100, and then its bitmap replaces the broadcast one; otherwise the header is set back
        // to 7DF.
        String ecuHeader = "7DF";
        if (is11BitCan(selectedProtocol)) {
            executeInit("ATSH7E0", 3_500L, false, 220L, session);
            String direct = execute("0100", 7_000L, session);
            if (containsMode01(direct, "00")) {
                ecuHeader = "7E0";
                support = direct;
                log("INIT", "已锁定发动机 ECU 请求头 7E0");
            } else {
                executeInit("ATSH7DF", 3_500L, false, 220L, session);
                log("INIT", "7E0 无响应，回退 7DF");
            }
        }

        // The working protocol is saved per device, so the next connect tries it first.
        prefs.edit().putString(protocolKey(requestedAddress), selectedProtocol).apply();
        // PIDs missing from the bitmap become SUPPORT_NO. With no parsable bitmap, all three stay
        // unknown and are still polled.
        parseSupportedPids(support);
        pidSpeedSupport = supportFor(0x0D);
        pidRpmSupport = supportFor(0x0C);
        pidCoolantSupport = supportFor(0x05);

        // ATDP gives a readable protocol name; an empty reply falls back to "Protocol" plus the
        // number.
        String protocol = clean(executeInit("ATDP", 4_500L, true, 140L, session));
        if (TextUtils.isEmpty(protocol)) {
            protocol = "Protocol " + selectedProtocol;
        }
        synchronized (snapshotLock) {
            snapshot.initialized = true;
            snapshot.protocol = protocol;
            snapshot.ecuHeader = ecuHeader;
            snapshot.pidSupport = supportedPidsText();
            snapshot.lastError = "";
        }

        // The multi-PID probe runs only on 11-bit CAN and when neither speed nor rpm is known to
        // be unsupported. A complete reply enables combined polling and already records its
        // values; any failure keeps alternating mode.
        combinedFastPolling = false;
        combinedMisses = 0;
        if (is11BitCan(selectedProtocol) && pidSpeedSupport != SUPPORT_NO && pidRpmSupport != SUPPORT_NO) {
            try {
                FastPair pair = parseFastPair(execute("010C0D", FAST_PAIR_PROBE_TIMEOUT_MS, session));
                if (pair.speed != null && pair.rpm != null) {
                    combinedFastPolling = true;
                    long receivedAt = System.currentTimeMillis();
                    setSpeed(pair.speed, receivedAt);
                    setRpm(pair.rpm, receivedAt);
                    log("POLL", "010C0D 多 PID 探测成功");
                } else {
                    log("POLL", "010C0D 响应不完整，使用交替模式");
                }
            } catch (Throwable error) {
                log("POLL", "010C0D 探测失败，使用交替模式：" + shortError(error));
            }
        }
        synchronized (snapshotLock) {
            snapshot.combinedFastPolling = combinedFastPolling;
        }
        // Starts the stall timer at initialization, so the no-data rule in controllerLoop measures
        // from here.
        lastAnyDataAt = System.currentTimeMillis();
        notifySnapshot();
    }

    /**
     * Tries RFCOMM connection strategies in order and returns the first socket that connects. Each
     * attempt registers as pendingSocket, so closePendingSocket or a 15 s main-thread timeout can
     * close it, which makes the blocking connect() fail.
     */
    private ConnectionResult connectRobust(BluetoothDevice device, long session) throws Exception {
        List<String> strategies = new ArrayList<>();
        if ("SECURE_SPP".equals(preferredStrategy) || "INSECURE_SPP".equals(preferredStrategy)) {
            strategies.add(preferredStrategy);
        }
        strategies.add("SECURE_SPP");
        strategies.add("INSECURE_SPP");
        // Removes duplicates while keeping order. A saved INSECURE_SPP gives INSECURE then SECURE;
        // otherwise the order is SECURE then INSECURE, and an unrecognized saved value is ignored.
        List<String> ordered = new ArrayList<>(new LinkedHashSet<>(strategies));
        Throwable lastError = null;

        for (String strategy : ordered) {
            ensureCurrent(session);
            BluetoothSocket socket = null;
            try {
                socket = "INSECURE_SPP".equals(strategy)
                        ? device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
                        : device.createRfcommSocketToServiceRecord(SPP_UUID);
                pendingSocket = socket;
                pendingSessionId = session;
                try {
                    // An active scan slows RFCOMM connects, so discovery is cancelled before each
                    // attempt.
                    if (adapter != null && adapter.isDiscovering()) {
                        adapter.cancelDiscovery();
                    }
                } catch (Throwable ignored) {
                }
                long started = SystemClock.elapsedRealtime();
                log("CONNECT", "S" + session + " 尝试 " + strategy);
                BluetoothSocket attemptSocket = socket;
                long attemptSession = session;
                String attemptStrategy = strategy;
                // The timeout closes the socket only if it is still this attempt's pending socket
                // for this session, so a late timer cannot close a later attempt's socket.
                Runnable timeout = () -> {
                    if (pendingSocket == attemptSocket && pendingSessionId == attemptSession) {
                        log("CONNECT", "S" + attemptSession + " " + attemptStrategy + " 连接超过 15 秒，关闭待连接 Socket");
                        safeClose(attemptSocket);
                    }
                };
                mainHandler.postDelayed(timeout, 15_000L);
                try {
                    socket.connect();
                } finally {
                    // The timer is removed whether connect() succeeded or threw.
                    mainHandler.removeCallbacks(timeout);
                }
                // A session retired during connect() lands in the catch, which closes the
                // still-pending socket and rethrows as SessionExpired.
                ensureCurrent(session);
                pendingSocket = null;
                pendingSessionId = -1L;
                log("CONNECT", "S" + session + " " + strategy + " 成功，耗时 "
                        + (SystemClock.elapsedRealtime() - started) + "ms");
                return new ConnectionResult(socket, strategy);
            } catch (Throwable error) {
                // Any failure closes this attempt's socket. A retired session stops trying further
                // strategies; otherwise the next strategy starts after 350 ms.
                lastError = error;
                closePendingSocket("strategy-failed");
                if (!isCurrent(session)) {
                    throw new SessionExpired();
                }
                log("CONNECT", strategy + " 失败：" + shortError(error));
                Thread.sleep(350L);
            }
        }
        // Every strategy failed; the message carries the last attempt's error.
        throw new IOException("安全/不安全 SPP 均连接失败：" + shortError(lastError), lastError);
    }

    /**
     * Runs one setup command, then waits settleMs while staying session-aware. With ignoreErrors
     * the failure is swallowed and an empty reply is returned, but a swallowed SessionExpired
     * still resurfaces from the wait.
     */
    private String executeInit(String command, long timeoutMs, boolean ignoreErrors, long settleMs,
                               long session) throws Exception {
        String response = "";
        try {
            response = execute(command, timeoutMs, session);
        } catch (Throwable error) {
            if (!ignoreErrors) {
                throw error;
            }
        }
        log("INIT", "TX " + command + " / RX " + clean(response));
        sleepCurrent(settleMs, session);
        return response;
    }

    /**
     * Runs a command only on the current session's open transport and records the cleaned reply as
     * lastRawResponse. A missing, foreign or closed transport raises SessionExpired; if the
     * session is still current, the next pass reconnects because hasOpenTransport fails.
     */
    private String execute(String command, long timeoutMs, long session) throws Exception {
        ensureCurrent(session);
        ElmTransport current = currentTransport();
        if (current == null || current.sessionId != session || !current.isOpen()) {
            throw new SessionExpired();
        }
        String response = current.execute(command, timeoutMs);
        synchronized (snapshotLock) {
            snapshot.lastRawResponse = command + " => " + clean(response);
        }
        log("IO", "TX " + command + " / RX " + clean(response));
        return response;
    }

    /**
     * Keeps commandGapMs between the starts of consecutive polled commands. For example, with a
     * 160 ms gap and 100 ms since the last start, it sleeps 60 ms. The first call after a reset
     * does not wait, because lastCommandStartedAt is 0.
     */
    private void paceCommand() throws InterruptedException {
        long now = SystemClock.elapsedRealtime();
        long wait = commandGapMs - (now - lastCommandStartedAt);
        if (wait > 0) {
            Thread.sleep(wait);
        }
        lastCommandStartedAt = SystemClock.elapsedRealtime();
        synchronized (snapshotLock) {
            snapshot.commandGapMs = commandGapMs;
        }
    }

    /**
     * Adds 80 ms, capped at 900 ms, and logs only when the gap actually changed.
     */
    private void backoffGap(String reason) {
        long old = commandGapMs;
        commandGapMs = Math.min(MAX_COMMAND_GAP_MS, commandGapMs + 80L);
        if (old != commandGapMs) {
            log("POLL", reason + "；命令间隔 " + old + " -> " + commandGapMs + "ms");
        }
    }

    /**
     * Subtracts 10 ms per successful cycle, down to 160 ms. A gap backed off to 240 ms therefore
     * needs 8 good cycles to recover.
     */
    private void recoverGap() {
        if (commandGapMs > BASE_COMMAND_GAP_MS) {
            commandGapMs = Math.max(BASE_COMMAND_GAP_MS, commandGapMs - 10L);
        }
    }

    /**
     * Finds "41" plus the PID in the reply's hex digits and returns the byte after it, or null
     * when the marker or the byte is missing. For example, "41 0D 3C" becomes "410D3C", giving
     * 0x3C = 60.
     */
    private Integer queryOneByte(String command, String pid, int timeoutMs, long session) throws Exception {
        String response = hex(execute(command, timeoutMs, session));
        String marker = "41" + pid;
        int index = response.indexOf(marker);
        if (index < 0 || response.length() < index + 6) {
            return null;
        }
        return Integer.parseInt(response.substring(index + 4, index + 6), 16);
    }

    /**
     * Engine speed is (256·A + B) / 4. For example, "41 0C 1A F8" gives (26·256 + 248) / 4 = 1726
     * rpm; a reply shorter than two data bytes gives null.
     */
    private Integer queryRpm(int timeoutMs, long session) throws Exception {
        String response = hex(execute("010C", timeoutMs, session));
        int index = response.indexOf("410C");
        if (index < 0 || response.length() < index + 8) {
            return null;
        }
        int a = Integer.parseInt(response.substring(index + 4, index + 6), 16);
        int b = Integer.parseInt(response.substring(index + 6, index + 8), 16);
        return (a * 256 + b) / 4;
    }

    /**
     * Smooths the time between speed updates, giving the new interval a weight of 0.25; the first
     * interval is taken as is. For example, 400 ms then 200 ms gives 400·0.75 + 200·0.25 = 350 ms.
     */
    private void setSpeed(int speed, long receivedAt) {
        long interval = lastSpeedAt > 0L ? receivedAt - lastSpeedAt : 0L;
        lastSpeedAt = receivedAt;
        if (interval > 0L) {
            speedIntervalEwma = speedIntervalEwma <= 0f ? interval : speedIntervalEwma * 0.75f + interval * 0.25f;
        }
        synchronized (snapshotLock) {
            snapshot.speedKmh = speed;
            snapshot.speedIntervalMs = Math.round(speedIntervalEwma);
        }
    }

    /**
     * Applies the same smoothing to rpm intervals, using its own timestamp and average.
     */
    private void setRpm(int rpm, long receivedAt) {
        long interval = lastRpmAt > 0L ? receivedAt - lastRpmAt : 0L;
        lastRpmAt = receivedAt;
        if (interval > 0L) {
            rpmIntervalEwma = rpmIntervalEwma <= 0f ? interval : rpmIntervalEwma * 0.75f + interval * 0.25f;
        }
        synchronized (snapshotLock) {
            snapshot.rpm = rpm;
            snapshot.rpmIntervalMs = Math.round(rpmIntervalEwma);
        }
    }

    /**
     * Parses the 0100 reply, then fetches further bitmap pages as long as the last bit of the
     * previous page says the next one exists. A failed page ends the walk and keeps what was
     * found.
     */
    private void parseSupportedPids(String response) {
        supportedPids.clear();
        addPidPage(response, 0x00);
        int base = 0x00;
        // base < 0x80 limits the walk to at most four extra pages: 0120, 0140, 0160 and 0180.
        while (base < 0x80 && supportedPids.contains(base + 0x20)) {
            base += 0x20;
            try {
                String page = execute(String.format(Locale.US, "01%02X", base), 5_000L, requestedSessionId);
                addPidPage(page, base);
            } catch (Throwable error) {
                log("PID", "支持位图页面 " + String.format(Locale.US, "%02X", base)
                        + " 读取失败：" + shortError(error));
                break;
            }
        }
        log("PID", "Mode 01 支持 PID：" + supportedPidsText());
    }

    /**
     * Each page holds 32 bits, most significant first, and bit i means PID base+i+1. For example,
     * "41 00 BE 1F A8 13": 0xBE marks 01 and 03–07, 0x1F marks 0C–10, and the low bit of 0x13
     * marks 20, which requests the next page. A reply too short for four bytes adds nothing.
     */
    private void addPidPage(String response, int base) {
        String hex = hex(response);
        String marker = String.format(Locale.US, "41%02X", base);
        int index = hex.indexOf(marker);
        if (index < 0 || hex.length() < index + 12) {
            return;
        }
        long bitmap = Long.parseLong(hex.substring(index + 4, index + 12), 16);
        for (int bit = 0; bit < 32; bit++) {
            long mask = 1L << (31 - bit);
            if ((bitmap & mask) != 0L) {
                supportedPids.add(base + bit + 1);
            }
        }
    }

    /**
     * An empty set means no bitmap was parsed, so every PID reports unknown rather than
     * unsupported.
     */
    private int supportFor(int pid) {
        if (supportedPids.isEmpty()) {
            return SUPPORT_UNKNOWN;
        }
        return supportedPids.contains(pid) ? SUPPORT_YES : SUPPORT_NO;
    }

    /**
     * Comma-separated two-digit hex PIDs in the order found, or a placeholder when the set is
     * empty. Iteration holds the set's monitor.
     */
    private String supportedPidsText() {
        if (supportedPids.isEmpty()) {
            return "未知";
        }
        StringBuilder builder = new StringBuilder();
        synchronized (supportedPids) {
            for (Integer pid : supportedPids) {
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(String.format(Locale.US, "%02X", pid));
            }
        }
        return builder.toString();
    }

    /**
     * Saves the strategy once per connection, and only when data arrives at least 15 s after the
     * link came up.
     */
    private void persistStrategyIfStable() {
        if (strategyPersisted || TextUtils.isEmpty(activeStrategy) || activeConnectionStartedAt <= 0L) {
            return;
        }
        if (System.currentTimeMillis() - activeConnectionStartedAt < STABLE_CONNECTION_MS) {
            return;
        }
        prefs.edit().putString(strategyKey(requestedAddress), activeStrategy).apply();
        strategyPersisted = true;
        log("CONNECT", "稳定连接后缓存连接方式：" + activeStrategy);
    }

    /**
     * Clears per-session polling state and replaces the snapshot with a fresh one that carries
     * only the target device, so values from a previous session are not shown.
     */
    private void resetSessionTelemetry(long session) {
        commandGapMs = BASE_COMMAND_GAP_MS;
        lastCommandStartedAt = 0L;
        combinedFastPolling = false;
        combinedMisses = 0;
        noDataCycles = 0;
        fastNoDataCycles = 0;
        lastAnyDataAt = 0L;
        lastSpeedAt = 0L;
        lastRpmAt = 0L;
        speedIntervalEwma = 0f;
        rpmIntervalEwma = 0f;
        pidCoolantSupport = SUPPORT_UNKNOWN;
        pidRpmSupport = SUPPORT_UNKNOWN;
        pidSpeedSupport = SUPPORT_UNKNOWN;
        supportedPids.clear();
        synchronized (snapshotLock) {
            Snapshot fresh = new Snapshot();
            fresh.deviceName = requestedName;
            fresh.deviceAddress = requestedAddress;
            fresh.defaultDevice = requestedAddress.equalsIgnoreCase(getDefaultAddress());
            fresh.bluetoothEnabled = isBluetoothEnabled();
            fresh.sessionGeneration = session;
            fresh.manualDisconnect = manualDisconnect;
            snapshot = fresh;
        }
        notifySnapshot();
    }

    /**
     * Acts only for the requested session. It clears initialized and valid, which sends the next
     * pass through connectAndInitialize.
     */
    private void markLost(long session) {
        if (session != requestedSessionId) {
            return;
        }
        synchronized (snapshotLock) {
            snapshot.initialized = false;
            snapshot.valid = false;
        }
        activeSessionId = 0L;
    }

    /**
     * Retires the session by issuing a fresh number, closes the pending and installed sockets and
     * wakes the controller. connectionRequested is left as callers set it; if it is still true,
     * the controller works under the new number on its next pass.
     */
    private void invalidateSession(String reason, boolean keepManualDisconnectState) {
        long old = requestedSessionId;
        requestedSessionId = sessionCounter.incrementAndGet();
        closePendingSocket(reason);
        closeTransport(reason);
        log("SESSION", "失效旧会话 S" + old + "，新代际 S" + requestedSessionId + "，reason=" + reason);
        if (!keepManualDisconnectState) {
            synchronized (snapshotLock) {
                snapshot.initialized = false;
                snapshot.valid = false;
            }
        }
        synchronized (signal) {
            signal.notifyAll();
        }
    }

    /**
     * A session is current only while the process runs, a connection is wanted and its number is
     * still the requested one.
     */
    private boolean isCurrent(long session) {
        return processRunning.get() && connectionRequested.get() && requestedSessionId == session;
    }

    private void ensureCurrent(long session) throws SessionExpired {
        if (!isCurrent(session)) {
            throw new SessionExpired();
        }
    }

    /**
     * Sleeps in slices of at most 100 ms and rechecks the session between them, so a retired
     * session ends the wait within about 100 ms. If a still-current session is interrupted, the
     * interrupt flag is restored.
     */
    private void sleepCurrent(long ms, long session) throws SessionExpired {
        long end = SystemClock.elapsedRealtime() + Math.max(0L, ms);
        while (SystemClock.elapsedRealtime() < end) {
            ensureCurrent(session);
            try {
                Thread.sleep(Math.min(100L, Math.max(1L, end - SystemClock.elapsedRealtime())));
            } catch (InterruptedException error) {
                if (!isCurrent(session)) {
                    throw new SessionExpired();
                }
                Thread.currentThread().interrupt();
            }
        }
        ensureCurrent(session);
    }

    /**
     * Waits on signal for up to ms milliseconds; an interrupt restores the flag.
     */
    private void waitSignal(long ms) {
        synchronized (signal) {
            try {
                signal.wait(ms);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private ElmTransport currentTransport() {
        synchronized (transportLock) {
            return transport;
        }
    }

    /**
     * True only for an open transport that belongs to this session.
     */
    private boolean hasOpenTransport(long session) {
        ElmTransport current = currentTransport();
        return current != null && current.sessionId == session && current.isOpen();
    }

    /**
     * Closes the transport only if it belongs to the given session, so a late error path cannot
     * close a newer session's link. closeTransport below closes whatever is installed and also
     * clears activeSessionId.
     */
    private void closeTransportForSession(long session, String reason) {
        synchronized (transportLock) {
            if (transport != null && transport.sessionId == session) {
                log("CONNECT", "关闭 " + transport.label() + "：" + reason);
                transport.close();
                transport = null;
            }
        }
    }

    private void closeTransport(String reason) {
        synchronized (transportLock) {
            if (transport != null) {
                log("CONNECT", "关闭 " + transport.label() + "：" + reason);
                transport.close();
                transport = null;
            }
            activeSessionId = 0L;
        }
    }

    /**
     * Clears the pending fields, then closes the socket, which makes a blocked connect() throw and
     * so aborts the attempt.
     */
    private void closePendingSocket(String reason) {
        BluetoothSocket socket = pendingSocket;
        long session = pendingSessionId;
        pendingSocket = null;
        pendingSessionId = -1L;
        if (socket != null) {
            log("CONNECT", "关闭待连接 Socket S" + session + "：" + reason);
            safeClose(socket);
        }
    }

    /**
     * Central state change: it sets state, label and detail, refreshes the Bluetooth,
     * manual-disconnect and polling fields, then broadcasts. detail becomes lastError only for
     * failure or reconnect states. This method only raises initialized; markLost,
     * invalidateSession and resetSessionTelemetry lower it.
     */
    private void updateState(String state, String detail, boolean initialized) {
        synchronized (snapshotLock) {
            snapshot.state = state;
            snapshot.stateLabel = stateLabel(state);
            snapshot.bluetoothEnabled = isBluetoothEnabled();
            snapshot.manualDisconnect = manualDisconnect;
            snapshot.statusDetail = detail == null ? "" : detail;
            if ((STATE_CONNECT_FAILED.equals(state) || STATE_RECONNECTING.equals(state)) && !TextUtils.isEmpty(detail)) {
                snapshot.lastError = detail;
            }
            if (initialized) {
                snapshot.initialized = true;
            }
            snapshot.combinedFastPolling = combinedFastPolling;
            snapshot.commandGapMs = commandGapMs;
        }
        notifySnapshot();
    }

    /**
     * Copies the snapshot once under the lock, then posts to the main thread and gives each
     * listener its own copy, so one listener cannot change what another sees. Listener exceptions
     * are swallowed.
     */
    private void notifySnapshot() {
        Snapshot copy = getSnapshot();
        mainHandler.post(() -> {
            for (Listener listener : listeners) {
                try {
                    listener.onObdSnapshotChanged(copy.copy());
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * Builds the list and the flag on the calling thread and delivers them on the main thread. All
     * listeners share this one list.
     */
    private void notifyDiscovery() {
        List<DeviceInfo> devices = getDiscoveredDevices();
        boolean active = discoveryRunning;
        mainHandler.post(() -> {
            for (Listener listener : listeners) {
                try {
                    listener.onDiscoveryChanged(devices, active);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * connected is true when the device is the snapshot's device and the state is INITIALIZING,
     * CONNECTED or READING. An error while reading the bond state counts as not bonded.
     */
    private DeviceInfo toDeviceInfo(BluetoothDevice device, short rssi) {
        String name = safeName(device);
        String address = safeAddress(device);
        int bondState;
        try {
            bondState = device.getBondState();
        } catch (Throwable ignored) {
            bondState = BluetoothDevice.BOND_NONE;
        }
        Snapshot current = getSnapshot();
        return new DeviceInfo(name, address, bondState, rssi, looksLikeObd(name),
                address.equalsIgnoreCase(getDefaultAddress()),
                address.equalsIgnoreCase(current.deviceAddress)
                        && (STATE_CONNECTED.equals(current.state)
                        || STATE_READING.equals(current.state)
                        || STATE_INITIALIZING.equals(current.state)));
    }

    /**
     * Returns null without an adapter, an address or connect permission, and when the adapter
     * rejects the address.
     */
    private BluetoothDevice getRemoteDevice(String address) {
        if (adapter == null || TextUtils.isEmpty(address) || !hasConnectPermission(app)) {
            return null;
        }
        try {
            return adapter.getRemoteDevice(address);
        } catch (Throwable error) {
            logError("获取蓝牙设备失败：" + address, error);
            return null;
        }
    }

    /**
     * On each construction, copies the default device into the selected-device keys when a default
     * exists.
     */
    private void migrateLegacyPreferences() {
        String oldAddress = prefs.getString(PREF_DEFAULT_ADDRESS, "");
        String oldName = prefs.getString(PREF_DEFAULT_NAME, "");
        if (!TextUtils.isEmpty(oldAddress)) {
            prefs.edit()
                    .putString(PREF_SELECTED_ADDRESS, oldAddress)
                    .putString(PREF_SELECTED_NAME, oldName)
                    .apply();
        }
    }

    /**
     * receiverRegistered stops calls from the constructor and startProcess from registering twice.
     * A failed registration leaves the flag false, so a later call tries again.
     */
    private void registerReceiver() {
        if (receiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        try {
            app.registerReceiver(bluetoothReceiver, filter);
            receiverRegistered = true;
        } catch (Throwable error) {
            logError("注册蓝牙广播失败", error);
        }
    }

    /**
     * Clears the flag even if unregistering threw, so the next registerReceiver registers again.
     */
    private void unregisterReceiver() {
        if (!receiverRegistered) {
            return;
        }
        try {
            app.unregisterReceiver(bluetoothReceiver);
        } catch (Throwable ignored) {
        }
        receiverRegistered = false;
    }

    /**
     * Per-device preference key: the prefix plus the address with its colons removed.
     */
    private String strategyKey(String address) {
        return PREF_SUCCESS_STRATEGY_PREFIX + safe(address).replace(":", "");
    }

    private String protocolKey(String address) {
        return PREF_PROTOCOL_PREFIX + safe(address).replace(":", "");
    }

    /**
     * Each line is passed to DebugLogManager with an "OBD_" category prefix and is also written to
     * logcat under the MikuOBD tag.
     */
    private void log(String category, String message) {
        DebugLogManager.log(app, "OBD_" + category, message);
        try {
            Log.i("MikuOBD", category + " | " + message);
        } catch (Throwable ignored) {
        }
    }

    private void logError(String message, Throwable error) {
        log("ERROR", message + "：" + shortError(error));
        DebugLogManager.logException(app, "OBD_ERROR", error);
    }

    /**
     * An unknown state is returned unchanged as its own label.
     */
    public static String stateLabel(String state) {
        if (STATE_UNCONFIGURED.equals(state)) {
            return "未配置";
        }
        if (STATE_BLUETOOTH_OFF.equals(state)) {
            return "蓝牙已关闭";
        }
        if (STATE_PERMISSION_REQUIRED.equals(state)) {
            return "权限不足";
        }
        if (STATE_SCANNING.equals(state)) {
            return "正在扫描";
        }
        if (STATE_WAITING_PAIR.equals(state)) {
            return "等待配对";
        }
        if (STATE_CONNECTING.equals(state)) {
            return "正在连接";
        }
        if (STATE_INITIALIZING.equals(state)) {
            return "正在初始化";
        }
        if (STATE_CONNECTED.equals(state)) {
            return "已连接";
        }
        if (STATE_READING.equals(state)) {
            return "正在读取数据";
        }
        if (STATE_CONNECT_FAILED.equals(state)) {
            return "连接失败";
        }
        if (STATE_DISCONNECTED.equals(state)) {
            return "已断开";
        }
        if (STATE_RECONNECTING.equals(state)) {
            return "正在自动重连";
        }
        if (STATE_MANUAL_DISCONNECT.equals(state)) {
            return "用户手动断开";
        }
        if (STATE_SOURCE_DISABLED.equals(state)) {
            return "OBD 数据源未启用";
        }
        return state;
    }

    /**
     * Case-insensitive substring match against a list of adapter name hints. The final "OBD" entry
     * matches any name that contains it.
     */
    private static boolean looksLikeObd(String name) {
        String text = safe(name).toUpperCase(Locale.US);
        String[] hints = {"OBDII", "OBD2", "ELM327", "V-LINK", "VEEPEAK", "KONNWEI", "VGATE", "CAR SCANNER", "OBD"};
        for (String hint : hints) {
            if (text.contains(hint)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reading the name or address can throw without permission. The name falls back to a
     * placeholder and the address to an empty string.
     */
    private static String safeName(BluetoothDevice device) {
        try {
            String name = device == null ? "" : device.getName();
            return TextUtils.isEmpty(name) ? "未知蓝牙设备" : name;
        } catch (Throwable ignored) {
            return "未知蓝牙设备";
        }
    }

    private static String safeAddress(BluetoothDevice device) {
        try {
            return device == null ? "" : device.getAddress();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Prefers the cause's message, then the error's own message, then the class name, so wrapped
     * socket errors show their underlying reason.
     */
    private static String shortError(Throwable error) {
        if (error == null) {
            return "未知错误";
        }
        Throwable cause = error.getCause();
        String message = cause != null && !TextUtils.isEmpty(cause.getMessage())
                ? cause.getMessage() : error.getMessage();
        return TextUtils.isEmpty(message) ? error.getClass().getSimpleName() : message;
    }

    /**
     * Turns line breaks and runs of whitespace into single spaces, producing one-line text for
     * logs and the snapshot.
     */
    private static String clean(String value) {
        return value == null ? "" : value.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
    }

    /**
     * Upper-cases the reply and keeps only hex digits; for example, "41 0D 3C\r" becomes "410D3C".
     */
    private static String hex(String response) {
        return response == null ? "" : response.toUpperCase(Locale.US).replaceAll("[^0-9A-F]", "");
    }

    /**
     * True when "41" plus the PID appears anywhere in the hex digits, for example "4100" in a 0100
     * reply.
     */
    private static boolean containsMode01(String response, String pid) {
        return hex(response).contains("41" + pid);
    }

    /**
     * Protocol numbers 6 and 8 are the adapter's 11-bit CAN settings, the ones where the 7DF and
     * 7E0 headers apply.
     */
    private static boolean is11BitCan(String protocol) {
        return "6".equals(protocol) || "8".equals(protocol);
    }

    /**
     * Keeps digits and A–C, drops a leading "A" that marks an automatic choice, and returns the
     * last character. For example, "A6" gives "6" and "8" gives "8"; a reply with nothing usable
     * gives an empty string.
     */
    private static String extractProtocolNumber(String response) {
        String text = clean(response).toUpperCase(Locale.US);
        String filtered = text.replaceAll("[^0-9A-C]", "");
        if (filtered.startsWith("A") && filtered.length() > 1) {
            filtered = filtered.substring(1);
        }
        return TextUtils.isEmpty(filtered) ? "" : filtered.substring(filtered.length() - 1);
    }

    /**
     * Removes "V", then returns the first whitespace-separated number above 3 and below 40. For
     * example, "12.4V" gives 12.4; when no such number exists the result is null.
     */
    private static Float parseVoltage(String response) {
        if (response == null) {
            return null;
        }
        String cleaned = response.toUpperCase(Locale.US).replace("V", " ").replace('\r', ' ').replace('\n', ' ');
        for (String item : cleaned.trim().split("\\s+")) {
            try {
                float value = Float.parseFloat(item);
                if (value > 3f && value < 40f) {
                    return value;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * The rpm marker is searched first; speed follows its bytes or has its own 410D marker. A missing
     * or short part leaves that field null, and the caller counts that as a miss.
     */
    private static FastPair parseFastPair(String response) {
        FastPair result = new FastPair();
        String hex = hex(response);
        // A multi-PID reply carries 41 once: "410C1AF80D3C".
        int speedIndex = hex.indexOf("410C") >= 0 && hex.startsWith("0D", hex.indexOf("410C") + 8) ? hex.indexOf("410C") + 6 : hex.indexOf("410D");
        // speedIndex points 4 characters before the speed byte, matching where a "410D" marker
        // would start, so one +4 offset serves both cases. In the example it is 6, so the byte is
        // "3C", which is 60 km/h.
        if (speedIndex >= 0 && hex.length() >= speedIndex + 6) {
            try {
                result.speed = Integer.parseInt(hex.substring(speedIndex + 4, speedIndex + 6), 16);
            } catch (Throwable ignored) {
            }
        }
        // For "410C1AF80D3C" the bytes 1A F8 give 6904 / 4 = 1726 rpm. Fewer than four hex digits
        // after the marker leaves rpm null.
        int rpmIndex = hex.indexOf("410C");
        if (rpmIndex >= 0 && hex.length() >= rpmIndex + 8) {
            try {
                int a = Integer.parseInt(hex.substring(rpmIndex + 4, rpmIndex + 6), 16);
                int b = Integer.parseInt(hex.substring(rpmIndex + 6, rpmIndex + 8), 16);
                result.rpm = (a * 256 + b) / 4;
            } catch (Throwable ignored) {
            }
        }
        return result;
    }

    /**
     * Close errors are ignored in both overloads; a null argument does nothing.
     */
    private static void safeClose(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }

    private static void safeClose(BluetoothSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (Throwable ignored) {
        }
    }
}
