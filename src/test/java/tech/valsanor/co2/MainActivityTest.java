/*
 * Drives the app through Phone the way a user would, sending actions and checking the screen text
 * it returns, against Monitor devices that advertise, connect, pair and answer Wi-Fi commands. The
 * helpers build on each other in order: connect finds and joins a monitor, unlock pairs it with
 * its PIN, and join sends it a Wi-Fi network. Each helper waits long enough for the Monitor's
 * delayed answers. Two tests drive a BleClient of their own against a monitor bonded from the
 * start, to count the ids its commands take.
 */
package tech.valsanor.co2;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The jobs as a user does them, through the start's phone and the monitor stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Text that must not appear when a link only drops and comes back.
   */
  private static final String UNSUPPORTED = "设备固件尚不支持手机配网";
  /**
   * JUnit makes a new instance for each test, so every test starts with no monitors, prompts or
   * counted toasts.
   */
  private final Phone phone = new Phone();

  /**
   * Bluetooth is already on after open, so allow answers the permission prompt alone. The first
   * wait lets the Monitor's advertisements, sent every 100 ms, fill the list. The last wait covers
   * the 200 ms before the Monitor takes the connection.
   */
  private String connect() {
    phone.open();
    phone.act("monitor CO2-A -50 123456");
    phone.act("tap 查找");
    phone.act("allow");
    phone.act("wait 1");
    phone.act("tap CO2-A");
    return phone.act("wait 1");
  }

  /**
   * Pairs with the monitor's own PIN, which unlocks the Wi-Fi settings.
   */
  private String unlock() {
    connect();
    phone.act("tap 配对");
    return phone.act("pin 123456");
  }

  /**
   * Registers Home on the monitor, fills the form and waits out the Monitor's 3 s join, so the
   * returned screen shows how the join ended.
   */
  private String join(String password) {
    phone.act("network CO2-A Home -60 secret123");
    phone.act("type Wi-Fi 名称=Home");
    phone.act("type Wi-Fi 密码=" + password);
    phone.act("tap 连接并保存");
    return phone.act("wait 3");
  }

  /** Opens the app; a BleClient of its own, reporting to the screen, joins a bonded monitor. */
  private BleClient connectBonded() {
    phone.open();
    // Made here rather than through Phone, so no phone action such as away or reading can name it.
    Monitor monitor = new Monitor("CO2-A", -50, "123456", "C0:2A:00:00:00:01");
    shadowOf(monitor.device).setBondState(BluetoothDevice.BOND_BONDED);
    MainActivity activity = (MainActivity) phone.activity;
    BleClient client = new BleClient(activity, activity);
    client.connect(monitor.device);
    return client;
  }

  @Test public void opensWithItsThreeCardsAndTheWifiButtonsDisabled() throws Exception {
    String screen = phone.open();
    Activity activity = phone.activity;
    // The manifest must give the activity AppTheme, and that theme must leave out the action bar.
    assertEquals(activity.getResources().getIdentifier("AppTheme", "style", "tech.valsanor.co2"),
        activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource());
    assertNull(activity.getActionBar());
    for (String line : new String[]{"CO₂ 蓝牙助手", "蓝牙设备", "当前 CO₂ 浓度", "设备 Wi-Fi · 仅支持 2.4 GHz",
        "button 扫描设备附近的 Wi-Fi [disabled]", "button 连接并保存 Wi-Fi [disabled]",
        "button 刷新网络状态 [disabled]", "button 断开设备 Wi-Fi [disabled]",
        "button 忘记已保存的网络 [disabled]"})
      assertThat(screen, containsString(line + "\n"));

    phone.act("bluetooth none");
    assertThat(phone.act("restart"), containsString("这台手机不支持蓝牙低功耗连接"));
  }

  @Test public void findsMonitorsStrongestFirstOrSaysNoneAnswered() {
    phone.open();
    // With Bluetooth off, allowing the permission leads to a second prompt to turn Bluetooth on
    // before the scan starts; denying the first request gives the permission message, and the next
    // tap asks again.
    phone.act("bluetooth off");
    phone.act("tap 查找");
    assertThat(phone.act("deny"), containsString("需要允许附近设备权限才能扫描和连接蓝牙"));
    assertThat(phone.act("tap 查找"), containsString("prompt: allow android.permission.BLUETOOTH_SCAN"));
    assertThat(phone.act("allow"), containsString("prompt: turn Bluetooth on?"));
    assertThat(phone.act("allow"), containsString("正在查找附近的 CO₂ 监测仪"));
    // With no monitor added, the scan has ended empty by ten seconds.
    assertThat(phone.act("wait 10"), containsString("未发现监测仪"));

    phone.act("monitor CO2-A -70 111111");
    phone.act("monitor CO2-B -50 222222");
    phone.act("tap 查找");
    assertThat(phone.act("wait 10"), containsString("选择一台监测仪连接\n"));
    // CO2-B was added second but is listed first for its stronger -50 dBm; the addresses follow
    // the order in which the monitors were added.
    assertThat(phone.act("wait 0"), containsString("button CO2-B · -50 dBm / C0:2A:00:00:00:02\n"
        + "button CO2-A · -70 dBm / C0:2A:00:00:00:01\n"));
  }

  @Test public void connectsAndShowsTheReading() {
    assertThat(connect(), containsString("蓝牙已连接 · 无需 Wi-Fi"));
    String screen = phone.act(
        "reading CO2-A {\"status\":\"ready\",\"co2_ppm\":1234.4,\"sample_age_ms\":1500,\"source\":\"mock\"}");
    // 1234.4 ppm is shown rounded with a thousands separator, and source mock with 1500 ms of age
    // gives the simulated-data line with 1.5 s.
    assertThat(screen, containsString("1,234\n"));
    assertThat(screen, containsString("需要通风\n模拟数据 · 1.5 秒前采样\n"));
  }

  @Test public void readingFallsBackToTheDashWithItsReason() {
    // Before any report, the Monitor's reading is warming_up with no value, so the dash shows.
    assertThat(connect(), containsString("—\n"));
    assertThat(phone.act("wait 0"), containsString("传感器正在预热"));
    String screen = phone.act("reading CO2-A {\"status\":\"error\",\"co2_ppm\":null,\"error\":\"i2c\"}");
    assertThat(screen, containsString("—\n"));
    assertThat(screen, containsString("传感器读取失败：i2c"));
    screen = phone.act("reading CO2-A {\"status\":\"ready\",\"co2_ppm\":900,\"sample_age_ms\":10500}");
    assertThat(screen, containsString("—\n"));
    assertThat(screen, containsString("数据已过期"));
    // Values from 400 through 5000 ppm inclusive are shown; 399 and 5001 fall back to the dash.
    assertThat(phone.act("reading CO2-A {\"status\":\"ready\",\"co2_ppm\":5000}"), containsString("5,000\n"));
    assertThat(phone.act("reading CO2-A {\"status\":\"ready\",\"co2_ppm\":5001}"), containsString("—\n"));
    assertThat(phone.act("reading CO2-A {\"status\":\"ready\",\"co2_ppm\":399}"), containsString("—\n"));
    assertThat(phone.act("reading CO2-A {\"status\":\"ready\",\"co2_ppm\":400}"), containsString("400\n"));
  }

  @Test public void disconnectForgetsTheMonitor() {
    connect();
    phone.act("reading CO2-A {\"status\":\"ready\",\"co2_ppm\":900}");
    String screen = phone.act("tap 断开蓝牙连接");
    assertThat(screen, containsString("蓝牙已断开\n"));
    assertThat(screen, containsString("—\n"));
    // After the user disconnects, a restart doesn't reconnect: three seconds later no monitor is
    // connected.
    phone.act("restart");
    assertThat(phone.act("wait 3"), containsString("尚未连接监测仪"));
  }

  @Test public void reconnectsAfterTheLinkDropsAndAtTheNextLaunch() {
    connect();
    // away drops the link and stops the monitor from advertising or taking connections until near.
    String screen = phone.act("away CO2-A");
    assertThat(screen, containsString("蓝牙已断开，正在重连…"));
    assertThat(screen, not(containsString(UNSUPPORTED)));
    phone.act("wait 3");
    phone.act("near CO2-A");
    // Within 18 s the app reaches the monitor again, and since it isn't bonded, it offers pairing
    // again.
    screen = phone.act("wait 18");
    assertThat(screen, containsString("蓝牙已连接 · 无需 Wi-Fi"));
    assertThat(screen, containsString("button 配对并解锁 Wi-Fi 设置\n"));
    assertThat(screen, not(containsString(UNSUPPORTED)));

    phone.act("restart");
    // The monitor that was connected when the app closed is joined again within a second of
    // launch.
    assertThat(phone.act("wait 1"), containsString("蓝牙已连接 · 无需 Wi-Fi"));
  }

  @Test public void pairsWithTheMonitorsCode() {
    connect();
    assertThat(phone.act("tap 配对"), containsString("prompt: pair with CO2-A"));
    // A wrong PIN leaves the bond at none, so the second tap on 配对 can start pairing again.
    assertThat(phone.act("pin 000000"), containsString("配对未完成"));
    phone.act("tap 配对");
    String screen = phone.act("pin 123456");
    assertThat(screen, containsString("button Wi-Fi 设置已解锁 [disabled]\n"));
    assertThat(screen, containsString("设备 Wi-Fi 未连接\n"));
    assertThat(screen, containsString("button 扫描设备附近的 Wi-Fi\n"));
    assertThat(screen, containsString("尚未保存网络，可扫描或手动输入"));
  }

  @Test public void scansTheNetworksTheMonitorSees() {
    unlock();
    phone.act("tap 扫描");
    assertThat(phone.act("wait 2"), containsString("未发现可用网络"));
    phone.act("network CO2-A Home -60 secret123");
    phone.act("network CO2-A Corp -70 enterprise");
    // The scan button stays disabled while the Monitor takes its 2 s to answer.
    assertThat(phone.act("tap 扫描"), containsString("button 扫描设备附近的 Wi-Fi [disabled]"));
    String screen = phone.act("wait 2");
    assertThat(screen, containsString("button Home · -60 dBm\n"));
    assertThat(screen, containsString("button Corp · -70 dBm · 企业认证暂不支持 [disabled]\n"));
    assertThat(phone.act("tap Home"), containsString("field Wi-Fi 名称（也可手动输入隐藏网络）: Home\n"));
  }

  @Test public void connectsAndSavesANetwork() {
    unlock();
    // A wrong password gets wifi_connect_failed from the Monitor after 3 s.
    assertThat(join("wrongpass"), containsString("连接未成功"));
    phone.act("type Wi-Fi 密码=secret123");
    String screen = phone.act("tap 连接并保存");
    assertThat(screen, containsString("正在连接 Home\n"));
    assertThat(screen, containsString("button 连接并保存 Wi-Fi [disabled]"));
    screen = phone.act("wait 3");
    // The Monitor derives the last address octet from the SSID's hash, so only the prefix is
    // fixed.
    assertThat(screen, containsString("已连接 Home / 192.0.2."));
    assertThat(screen, containsString("网络已保存"));
  }

  @Test public void checksTheNetworkNameAndPassword() {
    unlock();
    // Eleven CJK characters are 33 bytes in UTF-8, one past 32, so the name length is counted in
    // bytes.
    phone.act("type Wi-Fi 名称=一二三四五六七八九十十");
    assertThat(phone.act("tap 连接并保存"), containsString("Wi-Fi 名称需为 1–32 字节"));
    phone.act("type Wi-Fi 名称=Home");
    phone.act("type Wi-Fi 密码=short");
    assertThat(phone.act("tap 连接并保存"), containsString("请输入 8–63 字节的 Wi-Fi 密码"));
    // 64 characters pass only as hexadecimal, the raw-key form of a WPA passphrase: 'g' is no hex
    // digit, 'a' is.
    phone.act("type Wi-Fi 密码=" + "g".repeat(64));
    assertThat(phone.act("tap 连接并保存"), containsString("请输入 8–63 字节的 Wi-Fi 密码"));
    phone.act("type Wi-Fi 密码=" + "a".repeat(64));
    assertThat(phone.act("tap 连接并保存"), containsString("正在连接 Home"));
    // Waits out the first attempt, since the button stays disabled while a join is under way.
    phone.act("wait 3");
    phone.act("tap 这是无密码网络");
    // Connecting is still accepted once the network is marked as open.
    assertThat(phone.act("tap 连接并保存"), containsString("正在连接 Home"));
  }

  @Test public void refreshesTheWifiStatus() {
    unlock();
    phone.act("type Wi-Fi 密码=short");
    phone.act("tap 连接并保存");
    // The Monitor answers wifi_status at once, so the screen returned by the tap already shows the
    // status and an enabled refresh button.
    String screen = phone.act("tap 刷新");
    assertThat(screen, containsString("尚未保存网络，可扫描或手动输入"));
    assertThat(screen, containsString("button 刷新网络状态\n"));
  }

  @Test public void disconnectsTheWifiAfterAConfirmation() {
    unlock();
    join("secret123");
    assertThat(phone.act("tap 断开设备"), containsString("dialog: 断开 Wi-Fi？"));
    // The dialog is open, so tap matches the dialog's 断开 button rather than the screen's.
    String screen = phone.act("tap 断开");
    assertThat(screen, containsString("设备 Wi-Fi 未连接\n"));
    assertThat(screen, containsString("已保存网络：Home"));
  }

  @Test public void forgetsTheSavedNetworkAfterAConfirmation() {
    unlock();
    join("secret123");
    assertThat(phone.act("tap 忘记"), containsString("dialog: 忘记 Wi-Fi？"));
    // The first 忘记 tap hit the screen button; this one hits the dialog's button.
    String screen = phone.act("tap 忘记");
    assertThat(screen, containsString("设备 Wi-Fi 未连接\n"));
    assertThat(screen, containsString("尚未保存网络"));
  }

  @Test public void aCommandWithoutAnswerTimesOut() {
    unlock();
    phone.act("tap 扫描");
    // The scan was sent, but away drops the link, so the Monitor discards its reply 2 s later.
    phone.act("away CO2-A");
    assertThat(phone.act("wait 17"), not(containsString("尚未收到设备确认")));
    // The timeout falls between 17 and 18 seconds after the command.
    assertThat(phone.act("wait 1"), containsString("尚未收到设备确认，请检查蓝牙连接后重试"));
  }

  @Test public void commandRefusesMoreThan512Bytes() throws Exception {
    BleClient client = connectBonded();
    phone.act("wait 1");
    // The first command, wifi_status, went out on subscribing with id 1; these take 2 and 3.
    int fill = 512 - new JSONObject().put("ssid", "").put("cmd", "wifi_connect").put("id", 2)
        .toString().length();
    // fill makes this request exactly 512 ASCII characters, so 512 bytes; ids 2 and 3 have the
    // same width, so one more x makes 513.
    assertEquals(2, client.command("wifi_connect", new JSONObject().put("ssid", "x".repeat(fill))));
    assertEquals(-1, client.command("wifi_connect", new JSONObject().put("ssid", "x".repeat(fill + 1))));
    assertEquals("设置内容过长", ShadowToast.getTextOfLatestToast());
  }

  @Test public void unlockingWhileTheBondedMonitorSubscribesAsksForTheStatusOnce() {
    BleClient client = connectBonded();
    // Connected, with the settings subscription queued but not yet answered.
    while (!client.connected()) shadowOf(Looper.getMainLooper()).runOneTask();
    // A second wifi_status sent on unlocking would take id 2 and push this command to 3.
    client.unlockSettings();
    phone.act("wait 1");
    // Only the one wifi_status, id 1, went out before this command.
    assertEquals(2, client.command("wifi_status", null));
  }
}
