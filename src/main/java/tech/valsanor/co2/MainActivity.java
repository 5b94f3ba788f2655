/*
 * Shows live CO₂ readings from a Bluetooth LE monitor and configures the monitor's 2.4 GHz Wi-Fi
 * over the same link. The UI is built once in code. `BleClient` reports back through the
 * `Listener` callbacks. `onReading` stores the latest JSON sample, and `drawReading` turns it into
 * the number, quality label and gauge, re-run every second so the sample age stays current. Wi-Fi
 * commands go through `send`, which disables the Wi-Fi buttons and arms a timeout that
 * `onSettings` cancels when the device replies.
 */
package tech.valsanor.co2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own `BleClient` listener, so every device event lands in the callback methods below
 * and updates views directly.
 */
public final class MainActivity extends Activity implements BleClient.Listener {
  /**
   * Set once in `onCreate` from the system night-mode flag; the palette fields next to it are
   * chosen from it and never change while the activity lives.
   */
  private boolean dark;
  private int bg, ink, muted, card, accent;
  private BleClient client;
  private LinearLayout content, deviceList;
  private TextView ppm, quality, sampleInfo, connection, wifiInfo, note;
  private CheckBox openNetwork;
  private Button pair, scanWifi, connectWifi, refreshWifi, disconnectWifi, forgetWifi;
  private LinearLayout networkList;
  private EditText ssid, password;
  /**
   * Mirrors the last `onStatus` report; a reading is shown only while this is true.
   */
  private boolean connected;
  private Gauge gauge;
  /**
   * Last sample JSON, or null when disconnected; `lastReadingAt` is the `elapsedRealtime` at which
   * it arrived.
   */
  private JSONObject latest;
  private long lastReadingAt;
  /**
   * `settingsReady` gates every Wi-Fi command button through `setWifiBusy`; `settingsSupported`
   * only decides whether pairing can be offered.
   */
  private boolean settingsReady, settingsSupported;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Redraws every second even without new data, so the age text advances and a sample older than
   * 10 seconds falls back to the dash.
   */
  private final Runnable updateAge = new Runnable() { @Override public void run() {
    drawReading();
    handler.postDelayed(this, 1000); } };
  /**
   * Fires only if no settings reply arrived within the delay given to `send`; it re-enables the
   * Wi-Fi buttons so the user can retry.
   */
  private final Runnable commandTimeout = () -> {
    note.setText("尚未收到设备确认，请检查蓝牙连接后重试");
    setWifiBusy(false);
  };

  /**
   * The UI is built before the client exists and before `updateAge` starts, so callbacks and
   * redraws always find their views.
   */
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
    bg = Color.parseColor(dark ? "#0e1512" : "#eef2ef");
    ink = Color.parseColor(dark ? "#e8f0ec" : "#10231d");
    muted = Color.parseColor(dark ? "#8ba398" : "#5d7169");
    card = Color.parseColor(dark ? "#16211c" : "#ffffff");
    accent = Color.parseColor(dark ? "#4bbd97" : "#247661");
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow().setNavigationBarColor(bg);
    buildUi();
    client = new BleClient(this, this);
    // Starts the one-second redraw loop, which runs until `onDestroy` clears the handler.
    handler.post(updateAge);
    String saved = getPreferences(MODE_PRIVATE).getString("device", "");
    // Reconnects to the remembered address only when permissions were already granted, because the
    // activity requests no permission at startup.
    if (!saved.isEmpty() && permissionsGranted()) client.reconnect(saved);
    else if (!client.available()) connection.setText("这台手机不支持蓝牙低功耗连接");
  }

  /**
   * Converts density-independent units to pixels, for example 16 at density 2.75 gives 44.
   */
  private int dp(float v) {
    return Math.round(v * getResources().getDisplayMetrics().density);
  }

  private TextView text(String s, float size, int color) {
    TextView t = new TextView(this);
    t.setText(s);
    t.setTextSize(size);
    t.setTextColor(color);
    t.setPadding(0, dp(4), 0, dp(4));
    return t;
  }

  private LinearLayout column() {
    LinearLayout l = new LinearLayout(this);
    l.setOrientation(LinearLayout.VERTICAL);
    return l;
  }

  private GradientDrawable background(int color, int radius) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(color);
    d.setCornerRadius(dp(radius));
    return d;
  }

  /**
   * Appends the card to `content` at once, so cards appear in the order they are created; the
   * returned layout receives the card's own rows.
   */
  private LinearLayout card(String title) {
    LinearLayout l = column();
    l.setPadding(dp(20), dp(16), dp(20), dp(16));
    l.setBackground(background(card, 22));
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    p.bottomMargin = dp(14);
    content.addView(l, p);
    l.addView(text(title, 14, muted));
    return l;
  }

  /**
   * Adds a full-width button to `parent` and returns it so callers can later enable or disable it.
   */
  private Button button(LinearLayout parent, String label, Runnable action) {
    Button b = new Button(this);
    b.setText(label);
    b.setAllCaps(false);
    b.setTextColor(accent);
    b.setTextSize(14);
    b.setOnClickListener(v -> action.run());
    parent.addView(b, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    return b;
  }

  private void buildUi() {
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(bg);
    content = column();
    content.setPadding(dp(16), dp(18), dp(16), dp(24));
    scroll.addView(content);
    // Padding is recomputed from the fixed base values plus the system bar insets each time, so
    // repeated inset passes do not pile up.
    scroll.setOnApplyWindowInsetsListener((view, insets) -> {
      int top = insets.getSystemWindowInsetTop();
      int bottom = insets.getSystemWindowInsetBottom();
      content.setPadding(dp(16), dp(18) + top, dp(16), dp(24) + bottom);
      return insets;
    });
    setContentView(scroll);

    TextView title = text("CO₂ 蓝牙助手", 24, ink);
    title.setTypeface(null, Typeface.BOLD);
    content.addView(title);
    content.addView(text("手机直连监测仪 · 无需网络或电脑", 13, muted));
    connection = text("尚未连接监测仪", 14, muted);
    content.addView(connection);

    LinearLayout dev = card("蓝牙设备");
    button(dev, "查找附近的监测仪", this::findDevices);
    // Also forgets the saved address, so the next launch does not reconnect on its own.
    button(dev, "断开蓝牙连接", () -> {
      client.disconnect();
      getPreferences(MODE_PRIVATE).edit().remove("device").apply();
    });
    deviceList = column();
    dev.addView(deviceList);

    LinearLayout reading = card("当前 CO₂ 浓度");
    LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.BOTTOM);
    ppm = text("—", 60, ink);
    ppm.setTypeface(null, Typeface.BOLD);
    row.addView(ppm);
    TextView unit = text("  ppm", 16, muted);
    unit.setPadding(dp(6), 0, 0, dp(12));
    row.addView(unit);
    reading.addView(row);
    quality = text("等待数据", 16, accent);
    reading.addView(quality);
    sampleInfo = text("连接监测仪后显示真实读数", 13, muted);
    reading.addView(sampleInfo);
    gauge = new Gauge();
    reading.addView(gauge, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));

    LinearLayout wifi = card("设备 Wi-Fi · 仅支持 2.4 GHz");
    wifiInfo = text("通过蓝牙配置设备要连接的路由器", 14, ink);
    wifi.addView(wifiInfo);
    pair = button(wifi, "配对并解锁 Wi-Fi 设置", () -> client.unlockSettings());
    wifi.addView(text("首次配网需在系统窗口输入设备的 6 位配对码。配对后会自动记住设备。",
        12, muted));
    // A scan gets an 18 s timeout, the status and disconnect commands 8 s, and a connect 30 s.
    scanWifi = button(wifi, "扫描设备附近的 Wi-Fi",
        () -> send("wifi_scan", null, "正在扫描 2.4 GHz Wi-Fi…", 18000));
    networkList = column();
    wifi.addView(networkList);
    ssid = new EditText(this);
    ssid.setHint("Wi-Fi 名称（也可手动输入隐藏网络）");
    ssid.setSingleLine(true);
    ssid.setTextSize(14);
    ssid.setTextColor(ink);
    ssid.setHintTextColor(muted);
    wifi.addView(ssid);
    password = new EditText(this);
    password.setHint("Wi-Fi 密码");
    password.setSingleLine(true);
    password.setTextSize(14);
    password.setTextColor(ink);
    password.setHintTextColor(muted);
    password.setInputType(InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    // Keeps the typed password out of the saved instance state, so it does not survive a
    // recreation.
    password.setSaveEnabled(false);
    // 阻止所有形式的 Wi-Fi 密码自动填充/暂存接口读取、保存和上屏建议。
    password.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
    password.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    wifi.addView(password);
    openNetwork = new CheckBox(this);
    openNetwork.setText("这是无密码网络");
    openNetwork.setTextColor(muted);
    // Checking the box empties and locks the password field, so an open network is sent with an
    // empty password.
    openNetwork.setOnCheckedChangeListener((v, checked) -> {
      password.setEnabled(!checked);
      if (checked) password.setText("");
    });
    wifi.addView(openNetwork);
    connectWifi = button(wifi, "连接并保存 Wi-Fi", this::connectNetwork);
    refreshWifi = button(wifi, "刷新网络状态",
        () -> send("wifi_status", null, "正在读取网络状态…", 8000));
    disconnectWifi = button(wifi, "断开设备 Wi-Fi", () -> new AlertDialog.Builder(this)
        .setTitle("断开 Wi-Fi？")
        .setMessage("蓝牙读数继续。本次通电期间不再自动重连，重启后会恢复已保存的网络。")
        .setNegativeButton("取消", null)
        .setPositiveButton("断开", (d, w) -> send("wifi_disconnect", null,
            "正在断开 Wi-Fi…", 8000))
        .show());
    forgetWifi = button(wifi, "忘记已保存的网络", () -> new AlertDialog.Builder(this)
        .setTitle("忘记 Wi-Fi？")
        .setMessage("设备会删除已保存的网络。以后可通过蓝牙重新配网，CO₂ 采样继续。")
        .setNegativeButton("取消", null)
        .setPositiveButton("忘记", (d, w) -> send("wifi_forget", null, "正在删除网络…", 8000))
        .show());
    note = text("", 13, muted);
    wifi.addView(note);

    content.addView(text("蓝牙断开或数据超过 10 秒未更新时，停止显示旧数值。Wi-Fi 密码不会保存在手机或上传到互联网。", 12, muted));
    // Starts with pairing and all Wi-Fi command buttons disabled until the client reports that
    // settings are usable.
    onSettingsReady(false, false);
  }

  /**
   * API 31 and later need the scan and connect permissions; older releases need fine location for
   * BLE scanning.
   */
  private boolean permissionsGranted() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      return checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
          == PackageManager.PERMISSION_GRANTED
          && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
          == PackageManager.PERMISSION_GRANTED;
    return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Each missing precondition returns early: permission, BLE support, adapter on, then location on
   * API 30 and below. Request codes 10 and 11 bring control back here through the result
   * callbacks.
   */
  private void findDevices() {
    if (!permissionsGranted()) {
      requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
          ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
          : new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10);
      return;
    }
    if (!client.available()) {
      onError("这台手机不支持 BLE");
      return;
    }
    if (!client.enabled()) {
      startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 11);
      return;
    }
    // On API 28 and later the global location switch is checked; older releases count location as
    // on if either the GPS or the network provider is on.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      LocationManager manager = getSystemService(LocationManager.class);
      boolean locationOn = manager != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          ? manager.isLocationEnabled()
          : manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
              || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
      if (!locationOn) {
        new AlertDialog.Builder(this)
            .setTitle("扫描蓝牙需要打开系统定位")
            .setMessage("Android 11 及以下要求开启系统定位才能扫描 BLE。App 不读取或保存位置信息。")
            .setNegativeButton("取消", null)
            .setPositiveButton("打开定位设置",
                (d, w) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
            .show();
        return;
      }
    }
    client.scan();
  }

  /**
   * Retries the scan after the permission dialog closes, or explains why scanning cannot continue.
   */
  @Override
  public void onRequestPermissionsResult(int code, String[] permissions,
      int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    if (code == 10) {
      if (permissionsGranted()) findDevices();
      else onError("需要允许附近设备权限才能扫描和连接蓝牙");
    }
  }

  /**
   * Retries the scan only when the user agreed to turn Bluetooth on.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 11 && resultCode == RESULT_OK) findDevices();
  }

  /**
   * On connect, the client's address is saved for auto-reconnect at the next start; on disconnect,
   * the sample is dropped so the display falls back at once.
   */
  @Override public void onStatus(String description, boolean isConnected) {
    connection.setText(description);
    connected = isConnected;
    if (isConnected) getPreferences(MODE_PRIVATE).edit()
        .putString("device", client.address()).apply();
    else {
      latest = null;
      drawReading();
    }
  }

  /**
   * Rebuilds the whole list on each report, with one button per device that connects to it.
   */
  @Override public void onDevices(List<BleClient.Found> devices) {
    deviceList.removeAllViews();
    for (BleClient.Found found : devices) {
      button(deviceList, found.name + " · " + found.rssi + " dBm\n"
              + found.device.getAddress(), () -> client.connect(found.device));
    }
  }

  /**
   * Stamps the arrival time on the monotonic clock, so the age is unaffected by wall-clock
   * changes.
   */
  @Override public void onReading(JSONObject reading) {
    latest = reading;
    lastReadingAt = SystemClock.elapsedRealtime();
    drawReading();
  }

  /**
   * The view null check guards calls made before the UI exists.
   */
  private void drawReading() {
    if (ppm == null) return;
    // Age is the device's own sample age plus the time since arrival, for example 1500 ms old on
    // arrival and received 3 s ago gives 4500 ms, shown as "4.5 秒前采样".
    long ageMs = latest == null ? Long.MAX_VALUE
        : latest.optLong("sample_age_ms", 0) + SystemClock.elapsedRealtime() - lastReadingAt;
    String status = latest == null ? "disconnected" : latest.optString("status");
    Object value = latest == null ? null : latest.opt("co2_ppm");
    // 读数超过 10 秒视为过期
    boolean valid = connected && "ready".equals(status)
        && value instanceof Number && Double.isFinite(((Number) value).doubleValue())
        && ageMs < 10000L;
    // Rounds the value to whole ppm, for example 612.6 becomes 613.
    int show = valid ? (int) Math.round(((Number) value).doubleValue()) : 0;
    // Only values from 400 to 5000 ppm are drawn; anything else shows the dash and an unlit gauge.
    boolean applicable = valid && show >= 400 && show <= 5000;
    gauge.value = applicable ? show : -1;
    gauge.invalidate();
    if (applicable) {
      // The format adds a thousands separator, for example 1234 becomes "1,234".
      ppm.setText(String.format(Locale.CHINA, "%,d", show));
      int band = AirQuality.band(show);
      quality.setText(AirQuality.LABELS[band]);
      // In light theme band 2 uses a fixed darker colour instead of its table colour; every other
      // case uses the table colour.
      quality.setTextColor(dark ? AirQuality.COLORS[band]
          : band == 2 ? 0xff986715 : AirQuality.COLORS[band]);
      // A sample whose source is "mock" is labelled as simulated.
      boolean simulated = "mock".equals(latest.optString("source"));
      sampleInfo.setText((simulated ? "模拟数据 · " : "ACD1200 · ")
          + String.format(Locale.CHINA, "%.1f 秒前采样", ageMs / 1000.0));
    } else {
      ppm.setText("—");
      quality.setTextColor(muted);
      quality.setText("等待数据");
      // The message picks the most specific reason: no link or sample, warm-up, a sensor error, or
      // else a stale sample.
      if (!connected || latest == null) sampleInfo.setText("连接监测仪后显示真实读数");
      else if ("warming_up".equals(status)) sampleInfo.setText("传感器正在预热，约需 2 分钟");
      else if ("error".equals(status))
        sampleInfo.setText("传感器读取失败：" + latest.optString("error", "未知原因"));
      else sampleInfo.setText("数据已过期，等待新读数");
    }
  }

  /**
   * Also called from `buildUi` with false, false, before any device report arrives.
   */
  @Override public void onSettingsReady(boolean ready, boolean supported) {
    settingsReady = ready;
    settingsSupported = supported;
    if (pair == null) return;
    // Pairing is offered only when the firmware supports phone setup and settings are still
    // locked.
    pair.setEnabled(supported && !ready);
    pair.setText(ready ? "Wi-Fi 设置已解锁" : "配对并解锁 Wi-Fi 设置");
    setWifiBusy(false);
    if (client != null && client.connected() && !supported) note.setText("设备固件尚不支持手机配网，请先升级固件");
  }

  /**
   * The null check tolerates calls made before the buttons exist; the buttons are enabled only
   * when settings are unlocked and no command is pending.
   */
  private void setWifiBusy(boolean busy) {
    for (Button b : new Button[]{scanWifi, connectWifi, refreshWifi, disconnectWifi,
        forgetWifi})
      if (b != null) b.setEnabled(settingsReady && !busy);
  }

  /**
   * A negative result from `command` means nothing was sent, so the note, buttons and timeout are
   * left as they were.
   */
  private void send(String type, JSONObject body, String message, int timeout) {
    if (client.command(type, body) < 0) return;
    note.setText(message);
    setWifiBusy(true);
    // Removing the previous timeout first keeps at most one pending, so an older command cannot
    // release the buttons early.
    handler.removeCallbacks(commandTimeout);
    handler.postDelayed(commandTimeout, timeout);
  }

  /**
   * Checks lengths in UTF-8 bytes, not characters, because that is what the device limits.
   */
  private void connectNetwork() {
    String name = ssid.getText().toString();
    String pass = password.getText().toString();
    int nameBytes = name.getBytes(StandardCharsets.UTF_8).length;
    int passwordBytes = pass.getBytes(StandardCharsets.UTF_8).length;
    // For example, 11 Chinese characters are 33 bytes and are rejected.
    if (nameBytes < 1 || nameBytes > 32) {
      onError("Wi-Fi 名称需为 1–32 字节，中文按 UTF-8 长度计算");
      return;
    }
    // 8–63 字节的口令，或 64 位十六进制密钥
    boolean psk = passwordBytes >= 8 && passwordBytes <= 63
        || passwordBytes == 64 && pass.matches("[0-9a-fA-F]{64}");
    // The password rule is skipped for an open network; otherwise it must be 8 to 63 bytes, or
    // exactly 64 hex digits, so 64 characters that are not hex fail.
    if (!openNetwork.isChecked() && !psk) {
      onError("请输入 8–63 字节的 Wi-Fi 密码");
      return;
    }
    try {
      JSONObject body = new JSONObject().put("ssid", name).put("password", pass)
          .put("open", openNetwork.isChecked());
      send("wifi_connect", body, "设备正在连接，最长约 20 秒。成功后自动保存。", 30000);
      // Cleared right after `send` is called, whether or not the command went out.
      password.setText("");
    } catch (JSONException ignored) {
      onError("无法发送网络设置");
    }
  }

  /**
   * Any reply cancels the pending timeout first; each branch then decides whether the buttons stay
   * busy.
   */
  @Override public void onSettings(JSONObject reply) {
    handler.removeCallbacks(commandTimeout);
    String type = reply.optString("type");
    if ("error".equals(type)) {
      note.setText(error(reply.optString("error")));
      setWifiBusy(false);
    } else if ("wifi_scan".equals(type)) {
      // The list is rebuilt from each scan reply; entries that are not objects are skipped, and a
      // missing array counts as no networks found.
      networkList.removeAllViews();
      JSONArray networks = reply.optJSONArray("networks");
      for (int i = 0; networks != null && i < networks.length(); i++) {
        JSONObject network = networks.optJSONObject(i);
        if (network == null) continue;
        String name = network.optString("ssid");
        // Enterprise networks are listed but their buttons are disabled.
        boolean enterprise = network.optBoolean("enterprise");
        Button b = button(networkList, name + " · " + network.optInt("rssi_dbm") + " dBm"
                + (enterprise ? " · 企业认证暂不支持" : ""),
            () -> {
              ssid.setText(name);
              // A network missing the "secure" flag is treated as secured, so the box stays
              // unchecked.
              openNetwork.setChecked(!network.optBoolean("secure", true));
              password.requestFocus();
            });
        b.setEnabled(!enterprise);
      }
      note.setText(networks == null || networks.length() == 0
          ? "未发现可用网络，可手动输入 2.4 GHz Wi-Fi 名称"
          : "点击网络填入名称，也可以手动输入隐藏网络");
      setWifiBusy(false);
    } else if ("wifi_status".equals(type)) {
      boolean on = reply.optBoolean("connected");
      String state = reply.optString("state");
      wifiInfo.setText(on ? "已连接 " + reply.optString("ssid") + "\n"
          + reply.optString("ip") + " · " + reply.optInt("rssi_dbm") + " dBm"
          : "connecting".equals(state) ? "正在连接 " + reply.optString("ssid")
          : "设备 Wi-Fi 未连接");
      // While the device reports "connecting", the buttons stay disabled and a fresh 30 s timeout
      // is armed to wait for the final status.
      if ("connecting".equals(state)) {
        note.setText("设备正在连接，最长约 20 秒…");
        setWifiBusy(true);
        handler.postDelayed(commandTimeout, 30000);
      } else {
        String error = reply.optString("error", "");
        // The `isNull` test stops an explicit JSON null, which `optString` turns into the text
        // "null", from being shown as an error.
        if (!reply.isNull("error") && !error.isEmpty()) note.setText(error(error));
        else if (on) note.setText(reply.optBoolean("saved") ? "网络已保存，设备重启后会自动连接"
            : "已连接，当前网络尚未保存");
        else note.setText(reply.optBoolean("saved") ? "已保存网络：" + reply.optString("saved_ssid")
            : "尚未保存网络，可扫描或手动输入");
        setWifiBusy(false);
      }
    }
  }

  /**
   * Maps the device's error codes to messages; an unknown code is shown as it was received.
   */
  private String error(String code) {
    switch (code) {
      case "invalid_ssid": return "Wi-Fi 名称为空或超过 32 字节";
      case "invalid_password": return "Wi-Fi 密码格式不正确，请重新输入";
      case "storage_error": return "设备保存配置失败，请重新连接后重试";
      case "wifi_busy": return "设备正在扫描或连接，请稍后重试";
      case "wifi_scan_failed": return "Wi-Fi 扫描失败，请稍后重试";
      case "wifi_not_found": return "未找到该网络，请确认名称、距离以及路由器已启用 2.4 GHz";
      case "wifi_connect_failed": return "连接未成功，请检查密码和 2.4 GHz 网络；原有配置保留";
      default: return "设备返回错误：" + code;
    }
  }

  /**
   * The note may not exist yet when this runs, but the toast is always shown.
   */
  @Override public void onError(String message) {
    if (note != null) note.setText(message);
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  /**
   * Stops any running scan when the screen is hidden; an open connection is left as it is.
   */
  @Override public void onStop() {
    super.onStop();
    if (client != null) client.stopScan();
  }

  @Override public void onDestroy() {
    // Clears the redraw loop and any pending command timeout before the client is closed.
    handler.removeCallbacksAndMessages(null);
    if (client != null) client.close();
    super.onDestroy();
  }

  /**
   * Draws five equal colour bands; the current band is drawn fully opaque and the others faint.
   */
  private final class Gauge extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 means nothing to show: no marker and all bands faint.
     */
    int value = -1;

    Gauge() {
      super(MainActivity.this);
      setContentDescription("CO₂ 浓度分级刻度");
    }

    @Override public void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float width = getWidth();
      float top = dp(10);
      float height = dp(7);
      for (int i = 0; i < 5; i++) {
        paint.setColor(AirQuality.COLORS[i]);
        // Alpha 255 marks the band `AirQuality.band` picks for the value; the other bands get 70.
        paint.setAlpha(value >= 0 && AirQuality.band(value) == i ? 255 : 70);
        canvas.drawRect(width * i / 5, top, width * (i + 1) / 5, top + height, paint);
      }
      paint.setAlpha(255);
      paint.setColor(ink);
      paint.setStrokeWidth(dp(3));
      paint.setStrokeCap(Paint.Cap.ROUND);
      if (value >= 0) {
        // `AirQuality.position` is taken as a fraction of the width for the marker line.
        float x = width * AirQuality.position(value);
        canvas.drawLine(x, top - dp(3), x, top + height + dp(3), paint);
      }
      paint.setColor(muted);
      paint.setTextSize(dp(10));
      // Six labels sit on the five band edges; the first is left-aligned and the last
      // right-aligned so both stay inside the view.
      for (int i = 0; i <= 5; i++) {
        paint.setTextAlign(i == 0 ? Paint.Align.LEFT : i == 5 ? Paint.Align.RIGHT
            : Paint.Align.CENTER);
        canvas.drawText(String.valueOf(AirQuality.LIMITS[i]), width * i / 5,
            top + height + dp(18), paint);
      }
    }
  }
}
