/*
 * A plain stand-in for the CO₂ monitor, a Bluetooth LE device that can't be had here. It runs on
 * Robolectric's Bluetooth shadows and speaks the protocol that BleClient and BleFrames define: it
 * advertises BleClient.SERVICE with its name and RSSI, takes GATT connections, and offers the
 * readings characteristic (read, notify) with the JSON its sensor last reported, and the settings
 * characteristic (write, notify), whose BleFrames commands set up the monitor's Wi-Fi among the
 * networks it sees. Pairing takes its PIN. It can leave range and come back.
 */
package tech.valsanor.co2;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class Monitor {
  private static final UUID READING = UUID.fromString("6f5a0002-9c4e-4f7a-9d2b-1f3e8a7c5b10");
  private static final UUID SETTINGS = UUID.fromString("6f5a0004-9c4e-4f7a-9d2b-1f3e8a7c5b10");
  private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  /**
   * The system's side of pairing: createBond opens the pairing dialog for the monitor's PIN
   * instead of bonding at once.
   */
  @Implements(BluetoothDevice.class)
  public static class Pairing extends ShadowBluetoothDevice {
    Monitor monitor;

    @Implementation protected boolean createBond() {
      if (monitor == null || getBondState() != BluetoothDevice.BOND_NONE) return false;
      setBondState(BluetoothDevice.BOND_BONDING);
      monitor.pairing = true;
      return true;
    }
  }

  private static final class Network {
    final String ssid;
    final int rssi;
    final String secret;
    Network(String ssid, int rssi, String secret) {
      this.ssid = ssid; this.rssi = rssi; this.secret = secret;
    }
  }

  final String name;
  final BluetoothDevice device;
  /** True while the system pairing dialog for this monitor is open. */
  boolean pairing;
  private final int rssi;
  private final String pin;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final BluetoothGattService service =
      new BluetoothGattService(BleClient.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
  private final BluetoothGattCharacteristic reading = characteristic(READING,
      BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
  private final BluetoothGattCharacteristic settings = characteristic(SETTINGS,
      BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
  private final BleFrames.Decoder decoder = new BleFrames.Decoder();
  private final Map<String, Network> networks = new LinkedHashMap<>();
  private final byte[] advertisement;
  private boolean inRange = true;
  private BluetoothGatt link;
  private Link callback;
  private boolean readingsOn, settingsOn;
  private int messageId;
  /** The Wi-Fi network it is joined to, the one it is joining, and the one it saved. */
  private Network wifi;
  private String joining, saved;

  public Monitor(String name, int rssi, String pin, String address) {
    this.name = name;
    this.rssi = rssi;
    this.pin = pin;
    device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    Pairing shadow = Shadow.extract(device);
    shadow.monitor = this;
    shadow.setName(name);
    shadow.setGattConnectionInterceptor(this::connecting);
    service.addCharacteristic(reading);
    service.addCharacteristic(settings);
    reading.setValue("{\"status\":\"warming_up\",\"co2_ppm\":null}".getBytes(StandardCharsets.UTF_8));
    advertisement = advertisement(name);
    handler.post(advertise);
  }

  private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
    BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    c.addDescriptor(new BluetoothGattDescriptor(CCCD,
        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    return c;
  }

  /** Flags, the complete list of 128-bit service UUIDs, and the complete local name. */
  private static byte[] advertisement(String name) {
    ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
    uuid.putLong(BleClient.SERVICE.getLeastSignificantBits());
    uuid.putLong(BleClient.SERVICE.getMostSignificantBits());
    byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
    out.write(17);
    out.write(0x07);
    out.write(uuid.array(), 0, 16);
    out.write(nameBytes.length + 1);
    out.write(0x09);
    out.write(nameBytes, 0, nameBytes.length);
    return out.toByteArray();
  }

  /** Advertises every 100 ms while in range and unconnected, to each scan whose filter matches. */
  private final Runnable advertise = new Runnable() { @Override public void run() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null
        : adapter.getBluetoothLeScanner();
    if (inRange && link == null && scanner != null) {
      ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), rssi,
          SystemClock.elapsedRealtimeNanos());
      ShadowBluetoothLeScanner shadow = Shadow.extract(scanner);
      for (ShadowBluetoothLeScanner.ScanParams scan : shadow.getActiveScans()) {
        if (scan.scanCallback() != null && (scan.scanFilters().isEmpty()
            || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))))
          scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
      }
    }
    handler.postDelayed(this, 100);
  } };

  /** A connection attempt is taken shortly after it starts, and goes unanswered out of range. */
  private void connecting(BluetoothGatt gatt) {
    if (inRange) handler.postDelayed(() -> accept(gatt), 200);
  }

  private void accept(BluetoothGatt gatt) {
    ShadowBluetoothGatt shadow = shadowOf(gatt);
    if (!inRange || shadow.isClosed() || link != null) return;
    link = gatt;
    readingsOn = false;
    settingsOn = false;
    decoder.reset();
    shadow.addDiscoverableService(service);
    shadow.allowCharacteristicNotification(reading);
    shadow.allowCharacteristicNotification(settings);
    callback = new Link(shadow.getGattCallback());
    shadow.setGattCallback(callback);
    shadow.notifyConnection(device.getAddress());
  }

  /** Drops the link, as when the monitor leaves range or the phone's Bluetooth goes off. */
  public void drop() {
    BluetoothGatt gone = link;
    link = null;
    if (gone != null) shadowOf(gone).notifyDisconnection(device.getAddress());
  }

  public void away() {
    inRange = false;
    drop();
  }

  public void near() {
    inRange = true;
  }

  /** Its sensor reports this JSON from now on: read from the readings characteristic, and sent. */
  public void report(String json) {
    byte[] value = json.getBytes(StandardCharsets.UTF_8);
    reading.setValue(value);
    if (link != null && readingsOn) callback.app.onCharacteristicChanged(link, reading, value);
  }

  /** SECRET is the network's password, or "open", or "enterprise". */
  public void network(String ssid, int rssiDbm, String secret) {
    networks.put(ssid, new Network(ssid, rssiDbm, secret));
  }

  /** Answers the pairing dialog: the bond is made only with this monitor's PIN. */
  public void pair(String code) {
    pairing = false;
    int state = pin.equals(code) ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE;
    shadowOf(device).setBondState(state);
    RuntimeEnvironment.getApplication().sendBroadcast(
        new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
            .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
  }

  /** Sits between the shadow GATT and the app's callback, to see what the app writes. */
  private final class Link extends BluetoothGattCallback {
    final BluetoothGattCallback app;

    Link(BluetoothGattCallback app) {
      this.app = app;
    }

    @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {
      if (state == BluetoothProfile.STATE_DISCONNECTED && gatt == link) link = null;
      app.onConnectionStateChange(gatt, status, state);
    }

    @Override public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
      app.onMtuChanged(gatt, mtu, status);
    }

    @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      app.onServicesDiscovered(gatt, status);
    }

    @Override public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c,
        byte[] value, int status) {
      app.onCharacteristicRead(gatt, c, value, status);
    }

    @Override public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d,
        int status) {
      boolean on = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      if (READING.equals(d.getCharacteristic().getUuid())) readingsOn = on;
      else settingsOn = on;
      app.onDescriptorWrite(gatt, d, status);
    }

    @Override public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c,
        int status) {
      app.onCharacteristicWrite(gatt, c, status);
      byte[] message = decoder.accept(c.getValue(), SystemClock.elapsedRealtime());
      if (message != null) {
        try {
          command(new JSONObject(new String(message, StandardCharsets.UTF_8)));
        } catch (JSONException ignored) {
          // A command that is no JSON object goes unanswered.
        }
      }
    }
  }

  private void command(JSONObject request) throws JSONException {
    int id = request.getInt("id");
    switch (request.optString("cmd")) {
      case "wifi_scan":
        // A scan takes time.
        later(2000, () -> {
          JSONArray list = new JSONArray();
          for (Network n : networks.values()) {
            list.put(new JSONObject().put("ssid", n.ssid).put("rssi_dbm", n.rssi)
                .put("secure", !n.secret.equals("open"))
                .put("enterprise", n.secret.equals("enterprise")));
          }
          answer(new JSONObject().put("type", "wifi_scan").put("networks", list), id);
        });
        break;
      case "wifi_status":
        answer(status(null), id);
        break;
      case "wifi_connect":
        String ssid = request.optString("ssid");
        String password = request.optString("password");
        wifi = null;
        joining = ssid;
        answer(status(null), id);
        later(3000, () -> {
          Network n = networks.get(ssid);
          boolean fits = n != null && (n.secret.equals("open") ? password.isEmpty()
              : !n.secret.equals("enterprise") && n.secret.equals(password));
          joining = null;
          if (fits) {
            wifi = n;
            saved = ssid;
          }
          answer(status(fits ? null : n == null ? "wifi_not_found" : "wifi_connect_failed"), id);
        });
        break;
      case "wifi_disconnect":
        wifi = null;
        answer(status(null), id);
        break;
      case "wifi_forget":
        wifi = null;
        saved = null;
        answer(status(null), id);
        break;
    }
  }

  private JSONObject status(String error) throws JSONException {
    return new JSONObject().put("type", "wifi_status")
        .put("connected", wifi != null)
        .put("state", joining != null ? "connecting" : wifi != null ? "connected" : "disconnected")
        .put("ssid", joining != null ? joining : wifi != null ? wifi.ssid : "")
        .put("ip", wifi != null ? "192.0.2." + (2 + Math.floorMod(wifi.ssid.hashCode(), 250)) : "")
        .put("rssi_dbm", wifi != null ? wifi.rssi : 0)
        .put("saved", saved != null)
        .put("saved_ssid", saved != null ? saved : "")
        .putOpt("error", error);
  }

  private interface Reply { void run() throws JSONException; }

  /** Finishes work later, with or without a link; answer drops the reply when none is up. */
  private void later(long delayMs, Reply reply) {
    handler.postDelayed(() -> {
      try { reply.run(); } catch (JSONException e) { throw new IllegalStateException(e); }
    }, delayMs);
  }

  /** Sends a reply as BleFrames frames in notifications of the settings characteristic. */
  private void answer(JSONObject reply, int id) throws JSONException {
    if (link == null || !settingsOn) return;
    byte[] json = reply.put("id", id).toString().getBytes(StandardCharsets.UTF_8);
    for (byte[] frame : BleFrames.encode(json, ++messageId)) {
      settings.setValue(frame);
      callback.app.onCharacteristicChanged(link, settings, frame);
    }
  }
}
