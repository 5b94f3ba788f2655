/*
 * Finds, connects to and talks with a BLE CO₂ monitor whose GATT service exposes a readings
 * characteristic and an optional settings characteristic, reporting everything through a Listener.
 * Every Android Bluetooth callback is reposted to a main-looper Handler, so all fields are read
 * and changed on one thread. GATT work runs one operation at a time: enqueue adds to a queue, next
 * starts the head, and finish clears it when the matching callback arrives, with a timeout
 * guarding each step. A 2-second poll reads the readings characteristic while connected, and an
 * unexpected link loss schedules a reconnect to the same device. Settings commands are only sent
 * after bonding and a successful subscription to the settings characteristic.
 */
package tech.valsanor.co2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

public final class BleClient {
    public static final UUID SERVICE = UUID.fromString("6f5a0001-9c4e-4f7a-9d2b-1f3e8a7c5b10");
    private static final UUID READING = UUID.fromString("6f5a0002-9c4e-4f7a-9d2b-1f3e8a7c5b10");
    private static final UUID SETTINGS = UUID.fromString("6f5a0004-9c4e-4f7a-9d2b-1f3e8a7c5b10");
    /**
     * Standard client characteristic configuration descriptor, written to turn on notifications
     * for a characteristic.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public interface Listener {
        void onDevices(List<Found> devices);
        void onStatus(String message, boolean connected);
        void onReading(JSONObject reading);
        /**
         * ready is true only once the settings subscription succeeded; supported says whether the
         * connected device has a settings characteristic at all.
         */
        void onSettingsReady(boolean ready, boolean supported);
        void onSettings(JSONObject response);
        void onError(String message);
    }

    public static final class Found {
        public final BluetoothDevice device;
        public final String name;
        public final int rssi;
        Found(BluetoothDevice device, String name, int rssi) {
            this.device = device;
            this.name = name;
            this.rssi = rssi;
        }
    }

    private final Context context;
    private final BluetoothAdapter adapter;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by device address, so repeated advertisements from one monitor replace its entry
     * instead of adding duplicates.
     */
    private final LinkedHashMap<String, Found> found = new LinkedHashMap<>();
    /**
     * Pending GATT operations; only one runs at a time because the Android GATT client handles a
     * single outstanding request.
     */
    private final ArrayDeque<Operation> operations = new ArrayDeque<>();
    private final BleFrames.Decoder decoder = new BleFrames.Decoder();

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic reading;
    private BluetoothGattCharacteristic settings;
    private boolean ready;
    private boolean settingsReady;
    private boolean scanning;
    private boolean closed;
    /**
     * Starts true so that nothing reconnects before the first connect call; while true, lost never
     * schedules a reconnect.
     */
    private boolean userDisconnected = true;
    private int messageId;
    /**
     * Command id counter, masked to 16 bits when used: after 65535 the next id is 0.
     */
    private int requestId;
    private BluetoothDevice target;
    /**
     * The operation currently waiting for its GATT callback, or null when the queue may start the
     * next one.
     */
    private Operation active;

    public BleClient(Context appContext, Listener callback) {
        context = appContext.getApplicationContext();
        listener = callback;
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        adapter = manager == null ? null : manager.getAdapter();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // From API 33 a receiver must state whether it is exported; bond broadcasts come from the
        // system, so it is registered as exported there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(bondReceiver, filter, Context.RECEIVER_EXPORTED);
        else context.registerReceiver(bondReceiver, filter);
        // Starts the poll loop, which keeps rescheduling itself until close sets closed.
        handler.post(poll);
    }

    public boolean available() { return adapter != null; }
    public boolean enabled() {
        // isEnabled can throw SecurityException when the Bluetooth permission is missing; that is
        // treated as disabled.
        try { return adapter != null && adapter.isEnabled(); }
        catch (SecurityException e) { return false; }
    }
    public boolean connected() { return ready; }

    public void scan() {
        if (!enabled()) { listener.onError("请先打开手机蓝牙"); return; }
        // Any running scan is stopped and the list emptied first, so the listener starts from an
        // empty device list.
        stopScan(); found.clear(); listener.onDevices(new ArrayList<>());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) { listener.onError("蓝牙扫描暂不可用，请稍后重试"); return; }
        scanning = true;
        listener.onStatus("正在查找附近的 CO₂ 监测仪…", ready);
        // The filter keeps only advertisers of the monitor service UUID; low-latency mode trades
        // power for quicker discovery.
        scanner.startScan(Collections.singletonList(new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(SERVICE)).build()),
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        // Scans end on their own after 10 seconds through scanTimeout, which simply calls
        // stopScan.
        handler.postDelayed(scanTimeout, 10000);
    }

    public void stopScan() {
        // The timeout is removed even when no scan is running, so a stale timeout cannot fire
        // later.
        handler.removeCallbacks(scanTimeout);
        if (!scanning) return;
        scanning = false;
        try { if (adapter != null && adapter.getBluetoothLeScanner() != null) adapter.getBluetoothLeScanner().stopScan(scanCallback); }
        catch (SecurityException ignored) { }
        // The found-or-not status message is only shown while no connection exists or is being set
        // up, so it cannot overwrite connection status.
        if (!ready && gatt == null) listener.onStatus(found.isEmpty() ? "未发现监测仪，请确认设备已供电且在附近" : "选择一台监测仪连接", false);
    }

    public void connect(BluetoothDevice device) {
        // Any previous connection is torn down before the new one starts, and clearing
        // userDisconnected allows automatic reconnects for this device.
        stopScan(); disposeGatt(); target = device; userDisconnected = false;
        listener.onStatus("正在连接 " + (device.getName() == null ? "CO2-Monitor" : device.getName()) + "…", false);
        // autoConnect is false, so Android makes a direct connection attempt; the LE transport is
        // forced for dual-mode devices.
        try { gatt = device.connectGatt(context, false, callbacks, BluetoothDevice.TRANSPORT_LE); }
        catch (SecurityException e) { listener.onError("附近设备权限已关闭，请重新授权"); return; }
        // The 15-second timer covers the whole connection attempt; onConnectionStateChange removes
        // it, and if it fires first the link is treated as lost.
        handler.postDelayed(operationTimeout, 15000);
    }

    public void reconnect(String address) {
        if (adapter == null || !enabled()) return;
        // getRemoteDevice throws IllegalArgumentException for a malformed address, which is
        // ignored so reconnect does nothing.
        try { connect(adapter.getRemoteDevice(address)); }
        catch (IllegalArgumentException ignored) { }
    }

    /**
     * Returns an empty string when no device is targeted, e.g. after disconnect.
     */
    public String address() { return target == null ? "" : target.getAddress(); }

    public void disconnect() {
        // target is cleared before disposeGatt, so neither lost nor a pending reconnect can bring
        // the link back.
        userDisconnected = true; target = null; disposeGatt(); listener.onStatus("蓝牙已断开", false);
    }

    public void close() {
        // Removing all handler callbacks also stops the poll loop and any pending reconnect.
        closed = true; userDisconnected = true; stopScan(); disposeGatt(); handler.removeCallbacksAndMessages(null);
        context.unregisterReceiver(bondReceiver);
    }

    private interface Action { boolean start(); }
    private static final class Operation {
        final String kind;
        final UUID uuid;
        final Action action;
        /**
         * Bytes to zero-fill once the operation ends; command passes each settings frame here so
         * written frames do not stay in memory.
         */
        final byte[] sensitive;
        Operation(String kind, UUID uuid, Action action, byte[] sensitive) {
            this.kind = kind; this.uuid = uuid; this.action = action; this.sensitive = sensitive;
        }
        void clear() { if (sensitive != null) Arrays.fill(sensitive, (byte) 0); }
    }

    private final Runnable operationTimeout = () -> {
        Operation operation = active;
        // An MTU request that never completes is not fatal: it is finished so service discovery
        // can run; any other stuck operation drops the link.
        if (operation != null && operation.kind.equals("mtu")) finish("mtu", null);
        else lost("蓝牙操作超时，正在重连");
    };

    private final Runnable scanTimeout = this::stopScan;

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (closed) return;
            // readReading skips the read if one is already running or queued, so slow devices do
            // not pile up reads every 2 seconds.
            if (ready) readReading();
            handler.postDelayed(this, 2000);
        }
    };

    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context receiverContext, Intent intent) {
            BluetoothDevice changed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class)
                    : intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Bond changes for other devices, or when nothing is targeted, are ignored.
            if (target == null || changed == null || !target.getAddress().equals(changed.getAddress())) return;
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            // Work is posted to the handler so settings state is only touched on the main looper.
            if (state == BluetoothDevice.BOND_BONDED) handler.post(() -> enableSettings());
            else if (state == BluetoothDevice.BOND_NONE) handler.post(() -> listener.onError("配对未完成。可继续看 CO₂，配网时请重新配对。"));
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override public void onScanResult(int callbackType, ScanResult result) {
            handler.post(() -> {
                if (!scanning) return;
                // Falls back to a fixed name when the advertisement carries none.
                String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
                found.put(result.getDevice().getAddress(), new Found(result.getDevice(), name == null ? "CO2-Monitor" : name, result.getRssi()));
                ArrayList<Found> values = new ArrayList<>(found.values());
                // Strongest signal first: a device at -50 dBm is listed above one at -70 dBm.
                values.sort((x, y) -> Integer.compare(y.rssi, x.rssi));
                listener.onDevices(values);
            });
        }
        @Override public void onScanFailed(int errorCode) {
            handler.post(() -> { scanning = false; listener.onError("蓝牙扫描失败（" + errorCode + "），稍后重试"); });
        }
    };

    private final BluetoothGattCallback callbacks = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt callbackGatt, int status, int newState) {
            handler.post(() -> {
                // Callbacks from a gatt that has been disposed or replaced are dropped, as are all
                // callbacks after close.
                if (closed || gatt != callbackGatt) return;
                handler.removeCallbacks(operationTimeout);
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    listener.onStatus("正在读取设备服务…", false);
                    // The larger MTU is requested before discovery so later settings frames can be
                    // larger; both steps run through the queue in this order.
                    enqueue("mtu", null, () -> gatt.requestMtu(517), null);
                    enqueue("discover", null, () -> gatt.discoverServices(), null);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    lost("蓝牙已断开，正在重连…");
                }
            });
        }

        @Override public void onMtuChanged(BluetoothGatt callbackGatt, int mtu, int status) {
            handler.post(() -> { if (callbackGatt == gatt) finish("mtu", null); });
        }

        @Override public void onServicesDiscovered(BluetoothGatt callbackGatt, int status) {
            handler.post(() -> {
                if (callbackGatt != gatt) return;
                BluetoothGattService service = gatt.getService(SERVICE);
                if (status != BluetoothGatt.GATT_SUCCESS || service == null || service.getCharacteristic(READING) == null) {
                    // Setting userDisconnected stops lost from scheduling a reconnect to a device
                    // that lacks the service.
                    userDisconnected = true; lost("不是受支持的 CO₂ 监测仪"); return;
                }
                reading = service.getCharacteristic(READING);
                settings = service.getCharacteristic(SETTINGS);
                // ready is set before finish so that anything next starts sees a usable
                // connection.
                ready = true; finish("discover", null);
                listener.onStatus("蓝牙已连接 · 无需 Wi-Fi", true);
                listener.onSettingsReady(false, settings != null);
                // Notifications on readings are queued first, then one explicit read, so a value
                // shows up without waiting for the first notification or poll.
                subscribe(reading, false);
                readReading();
                // Settings are only subscribed when the device is already bonded; otherwise
                // unlockSettings or the bond receiver does it later.
                if (settings != null && target.getBondState() == BluetoothDevice.BOND_BONDED) enableSettings();
            });
        }

        @Override public void onDescriptorWrite(BluetoothGatt callbackGatt, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                if (callbackGatt != gatt) return;
                UUID uuid = descriptor.getCharacteristic().getUuid();
                if (SETTINGS.equals(uuid)) {
                    // A failed settings subscription is reported as a pairing check failure.
                    settingsReady = status == BluetoothGatt.GATT_SUCCESS;
                    listener.onSettingsReady(settingsReady, true);
                    if (!settingsReady) listener.onError("配对验证未通过，请在系统蓝牙中取消配对后重试");
                }
                finish("descriptor", uuid);
                // The first command is sent after finish, so its write frames queue behind the
                // completed descriptor operation.
                if (settingsReady && SETTINGS.equals(uuid)) command("wifi_status", null);
            });
        }

        private void read(BluetoothGatt callbackGatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            handler.post(() -> {
                if (callbackGatt != gatt) return;
                // Failed reads still call finish, so the queue moves on even when the device
                // rejects a read.
                if (status == BluetoothGatt.GATT_SUCCESS) received(c.getUuid(), value);
                finish("read", c.getUuid());
            });
        }

        @Override public void onCharacteristicRead(BluetoothGatt callbackGatt, BluetoothGattCharacteristic c, int status) {
            // Older Android versions deliver the value through the characteristic; newer ones pass
            // it as a parameter, and both overloads share read.
            read(callbackGatt, c, c.getValue(), status);
        }
        @Override public void onCharacteristicRead(BluetoothGatt callbackGatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            read(callbackGatt, c, value, status);
        }

        private void changed(BluetoothGatt callbackGatt, BluetoothGattCharacteristic c, byte[] value) {
            // The bytes are cloned before posting so the queued work keeps them as they were when
            // the callback ran.
            byte[] copy = value.clone();
            // Notifications are not queued operations, so they never call finish.
            handler.post(() -> { if (callbackGatt == gatt) received(c.getUuid(), copy); });
        }
        @Override public void onCharacteristicChanged(BluetoothGatt callbackGatt, BluetoothGattCharacteristic c) {
            changed(callbackGatt, c, c.getValue());
        }
        @Override public void onCharacteristicChanged(BluetoothGatt callbackGatt, BluetoothGattCharacteristic c, byte[] value) {
            changed(callbackGatt, c, value);
        }

        @Override public void onCharacteristicWrite(BluetoothGatt callbackGatt, BluetoothGattCharacteristic c, int status) {
            handler.post(() -> {
                if (callbackGatt != gatt) return;
                if (status != BluetoothGatt.GATT_SUCCESS) listener.onError("设置发送失败，请重新连接后重试");
                // Each settings frame is its own write operation; finishing one starts the next
                // frame's write.
                finish("write", c.getUuid());
            });
        }
    };

    private void disposeGatt() {
        handler.removeCallbacks(operationTimeout);
        ready = false; settingsReady = false; decoder.reset();
        // Zero-fills the sensitive bytes of the running and every pending operation while dropping
        // them.
        if (active != null) active.clear(); active = null;
        while (!operations.isEmpty()) operations.remove().clear();
        reading = null; settings = null;
        // disconnect and close are both called so the Android client is released; permission
        // errors are ignored because the reference is discarded anyway.
        if (gatt != null) { try { gatt.disconnect(); gatt.close(); } catch (SecurityException ignored) { } gatt = null; }
        // Tells the UI that settings are unavailable whenever a connection is torn down.
        listener.onSettingsReady(false, false);
    }

    private void lost(String message) {
        if (closed) return;
        // The device is captured before disposeGatt so the delayed reconnect can check nothing
        // else was chosen meanwhile.
        BluetoothDevice previous = target; disposeGatt();
        listener.onStatus(message, false);
        if (userDisconnected || previous == null) return;
        // After 2.5 seconds the reconnect only runs if the client is still open, the user has not
        // disconnected, the same target is set, no new gatt exists and Bluetooth is on.
        handler.postDelayed(() -> { if (!closed && !userDisconnected && target == previous && gatt == null && enabled()) connect(previous); }, 2500);
    }

    private void enqueue(String kind, UUID uuid, Action action, byte[] sensitive) {
        operations.add(new Operation(kind, uuid, action, sensitive));
        next();
    }

    private void next() {
        // Without a gatt, operations stay queued until disposeGatt empties them; while one is
        // active, finish calls next later.
        if (gatt == null || active != null) return;
        while (!operations.isEmpty()) {
            active = operations.remove();
            boolean started = false;
            try { started = active.action.start(); }
            catch (SecurityException ignored) { }
            // Each started operation gets 8 seconds for its callback before operationTimeout acts.
            if (started) { handler.postDelayed(operationTimeout, 8000); return; }
            // An MTU request that fails to start is skipped; any other failure drops the link.
            boolean wasMtu = active.kind.equals("mtu"); active.clear(); active = null;
            if (!wasMtu) { lost("蓝牙操作未能开始，正在重连…"); return; }
        }
    }

    private void finish(String kind, UUID uuid) {
        // Completions must match both kind and UUID; e.g. a read of the readings characteristic
        // finishing while a settings write is active is ignored.
        if (active == null || !active.kind.equals(kind) || !Objects.equals(active.uuid, uuid)) return;
        handler.removeCallbacks(operationTimeout); active.clear(); active = null; next();
    }

    /**
     * Whether an operation of this kind on this characteristic is running or still queued.
     */
    private boolean pending(String kind, UUID uuid) {
        if (active != null && active.kind.equals(kind) && uuid.equals(active.uuid)) return true;
        for (Operation operation : operations) if (operation.kind.equals(kind) && uuid.equals(operation.uuid)) return true;
        return false;
    }

    private void readReading() {
        if (reading == null || gatt == null) return;
        // At most one readings read may be active or queued at a time.
        if (pending("read", READING)) return;
        enqueue("read", READING, () -> gatt.readCharacteristic(reading), null);
    }

    private void subscribe(BluetoothGattCharacteristic c, boolean secure) {
        // setCharacteristicNotification turns on local delivery; the descriptor write queued below
        // turns notifications on at the device.
        if (gatt == null || !gatt.setCharacteristicNotification(c, true)) return;
        BluetoothGattDescriptor descriptor = c.getDescriptor(CCCD);
        if (descriptor == null) { listener.onError("设备缺少蓝牙通知描述符"); return; }
        enqueue("descriptor", c.getUuid(), () -> {
            // From API 33 writeDescriptor takes the value and returns a status code; older
            // versions set the value on the descriptor and return a boolean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothGatt.GATT_SUCCESS;
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE); return gatt.writeDescriptor(descriptor);
        }, null);
    }

    public void unlockSettings() {
        if (!ready || settings == null) { listener.onError("请先连接支持手机配网的监测仪"); return; }
        // Unbonded devices start system pairing; the bond receiver then calls enableSettings once
        // pairing completes.
        if (target.getBondState() == BluetoothDevice.BOND_BONDED) enableSettings();
        else { listener.onError("请在系统配对窗口输入设备的 6 位配对码"); if (!target.createBond()) listener.onError("无法开始配对，请到系统蓝牙设置中重新配对"); }
    }

    private void enableSettings() {
        // Re-subscribing is skipped once settingsReady is true or while a settings subscription
        // is active or queued, so repeated unlocks or bond broadcasts do not queue duplicate
        // descriptor writes.
        if (pending("descriptor", SETTINGS)) return;
        if (ready && settings != null && !settingsReady) subscribe(settings, true);
    }

    /**
     * Returns the 16-bit request id placed in the JSON so replies can be matched, or -1 when
     * nothing was sent.
     */
    public int command(String cmd, JSONObject payload) {
        if (!settingsReady || settings == null) { listener.onError("请先解锁 Wi-Fi 设置"); return -1; }
        try {
            // A caller-supplied payload is changed in place: cmd and id are added to it.
            JSONObject object = payload == null ? new JSONObject() : payload;
            int id = ++requestId & 0xffff;
            object.put("cmd", cmd); object.put("id", id);
            byte[] json = object.toString().getBytes(StandardCharsets.UTF_8);
            // Requests over 512 bytes of UTF-8 JSON are refused before any frame is queued.
            if (json.length > 512) { listener.onError("设置内容过长"); return -1; }
            // BleFrames.encode splits the JSON into frames tagged with the message id; each frame
            // is queued as a separate write in order.
            for (byte[] frame : BleFrames.encode(json, ++messageId)) {
                enqueue("write", SETTINGS, () -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return gatt.writeCharacteristic(settings, frame, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
                    settings.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT); settings.setValue(frame); return gatt.writeCharacteristic(settings);
                }, frame);
            }
            // The assembled JSON bytes are zero-filled once encoded; queued frames are zeroed as
            // their writes finish.
            Arrays.fill(json, (byte) 0); return id;
        } catch (Exception e) {
            listener.onError("无法发送设置，请重新连接后重试"); return -1;
        }
    }

    private void received(UUID uuid, byte[] value) {
        if (READING.equals(uuid)) {
            try {
                JSONObject object = new JSONObject(new String(value, StandardCharsets.UTF_8));
                // Only objects with both status and co2_ppm reach the listener; unparseable data
                // triggers another read.
                if (object.has("status") && object.has("co2_ppm")) listener.onReading(object);
            } catch (Exception e) { readReading(); }
        } else if (SETTINGS.equals(uuid)) {
            // The decoder gathers settings notification frames, using elapsed time, and returns
            // the whole JSON only once a message is complete, otherwise null.
            byte[] json = decoder.accept(value, SystemClock.elapsedRealtime());
            if (json != null) {
                try { listener.onSettings(new JSONObject(new String(json, StandardCharsets.UTF_8))); }
                catch (Exception e) { listener.onError("设备设置响应无效，请重试"); }
            }
        }
    }
}
