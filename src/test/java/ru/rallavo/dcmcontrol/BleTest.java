/*
 * Exercises the DcmBackground plugin's "ble" call and Node's bleCall messages against a DCM
 * controller simulated with Robolectric's Bluetooth shadows. Tests post plugin calls through
 * AppHarness and then play the controller: gatt() waits for the app's GATT client, accept() offers
 * the UART service and reports the connection, notifyRx() injects received bytes, and
 * bluetoothOff() broadcasts the adapter going off. Answers are read from the recorded bridge
 * scripts and from "bleEvent" listener events, so a listener is registered before the step it
 * watches. connect() bundles the whole handshake and relies on the plugin's connect call still
 * waiting while the controller accepts.
 */
package ru.rallavo.dcmcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;

import com.capacitorjs.community.plugins.bluetoothle.ConversionKt;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import io.capawesome.capacitorjs.plugins.nodejs.NodejsPlugin;
import io.capawesome.capacitorjs.plugins.nodejs.classes.events.MessageEvent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 6-12: the BLE link to a DCM controller, played by Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHarness.ShadowServiceWorkerController.class, AppHarness.RecordingWebView.class})
public class BleTest {
  // Service and characteristic ids the simulated controller offers; TX and RX are added under the
  // UART service in accept().
  static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
  static final UUID TX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
  static final UUID RX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
  // The controller's address in upper case; some tests pass it in lower case to check
  // normalisation.
  static final String DCM = "AA:BB:CC:DD:EE:01";

  // Turns the shadow adapter on at every call, so any test that reaches Bluetooth through this
  // helper sees it enabled.
  static BluetoothAdapter adapter() {
    BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    return adapter;
  }

  /** Waits for the new GATT client that the app opens to a device. */
  static BluetoothGatt gatt(String address) throws Exception {
    // getRemoteDevice accepts only upper-case addresses, so a lower-case address is upper-cased
    // before the shadow device is looked up.
    List<BluetoothGatt> gatts = shadowOf(adapter().getRemoteDevice(address.toUpperCase())).getBluetoothGatts();
    for (int i = 0; i < 500; i++) {
      BluetoothGatt last = gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
      // Only a client that is neither connected nor closed counts as new, so an earlier link's
      // client to the same address is skipped. Polling gives up after 500 rounds of 10 ms, about
      // five seconds.
      if (last != null && !shadowOf(last).isConnected() && !shadowOf(last).isClosed()) return last;
      AppHarness.idle();
      Thread.sleep(10);
    }
    throw new AssertionError("No GATT connection to " + address);
  }

  /** The DCM controller answers the connection: UART service with TX and notifying RX. */
  static BluetoothGatt accept(String address) throws Exception {
    BluetoothGatt gatt = gatt(address);
    BluetoothGattService uart = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
      BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
      BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    rx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
      BluetoothGattDescriptor.PERMISSION_WRITE));
    uart.addCharacteristic(tx);
    uart.addCharacteristic(rx);
    // The service is made discoverable and RX is allowed to notify before the connection is
    // reported, so the app's discovery after the connection finds both characteristics.
    shadowOf(gatt).addDiscoverableService(uart);
    shadowOf(gatt).allowCharacteristicNotification(rx);
    shadowOf(gatt).notifyConnection(address.toUpperCase());
    return gatt;
  }

  // Enables the adapter and grants connect, scan and notification permissions before launch, so no
  // step hits a prompt unless the test removes a permission.
  static AppHarness app() {
    adapter();
    AppHarness.grant(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
      Manifest.permission.POST_NOTIFICATIONS);
    return AppHarness.launch();
  }

  static JSObject ble(String action) {
    return new JSObject().put("action", action);
  }

  // Fails with the whole answer as the message if the call succeeded; otherwise returns the error
  // text.
  static String error(JSObject answer) throws Exception {
    assertFalse(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  /** Connects the app to the DCM controller through the plugin, as the web app does. */
  static BluetoothGatt connect(AppHarness app, String address) throws Exception {
    // The call is posted without waiting, because its answer only comes after the controller
    // accepts.
    String call = app.post("ble", ble("connect").put("deviceId", address));
    BluetoothGatt gatt = accept(address);
    // Advancing the clock 200 ms lets anything the app scheduled within that time after the
    // connection run before the answer is awaited.
    AppHarness.advance(200);
    assertTrue(app.await(call).getBoolean("success"));
    return gatt;
  }

  /** The controller notifies bytes on RX. */
  static void notifyRx(BluetoothGatt gatt, byte[] data) {
    // Calls the app's GATT callback directly, as the stack would when RX notifies, then drains the
    // main looper so the forwarded event is recorded.
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, gatt.getService(UART).getCharacteristic(RX), data);
    AppHarness.idle();
  }

  static void bluetoothOff() {
    // Only the broadcast is sent; the shadow adapter's enabled flag is left as it is, so the app
    // reacts to the state change alone.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
      .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    AppHarness.idle();
  }

  static List<JSONObject> events(String listener, String event) {
    List<JSONObject> found = new ArrayList<>();
    // Keeps only the listener events whose "event" field matches, in the order they arrived.
    for (JSONObject data : AppHarness.events(listener)) if (event.equals(data.optString("event"))) found.add(data);
    return found;
  }

  @Test
  public void prepareBleAsksOnlyForPromptableAliases() throws Exception {
    adapter();
    // Only BLUETOOTH_CONNECT is granted, so prepareBle must prompt for BLUETOOTH_SCAN alone.
    AppHarness.grant(Manifest.permission.BLUETOOTH_CONNECT);
    AppHarness app = AppHarness.launch();

    String call = app.post("prepareBle", new JSObject());
    ShadowActivity.PermissionsRequest prompt = app.prompt();
    assertEquals(List.of(Manifest.permission.BLUETOOTH_SCAN), Arrays.asList(prompt.requestedPermissions));
    app.answerPermissions(true);
    assertTrue(app.await(call).getBoolean("success"));

    // A second prepareBle, with everything granted, succeeds without a new prompt; the last
    // request is still the first one.
    assertTrue(app.call("prepareBle").getBoolean("success"));
    assertSame(prompt, shadowOf(app.activity).getLastRequestedPermission());
  }

  @Test
  public void infoWithoutLinkReportsDisconnected() throws Exception {
    JSONObject info = app().call("ble", ble("info")).getJSONObject("data");

    assertFalse(info.getBoolean("connected"));
    assertTrue(info.isNull("connectedDeviceId"));
    // linkId is present only while a link exists.
    assertFalse(info.has("linkId"));
  }

  @Test
  public void scanReportsEachAddressOnceUntilTenSecondsPass() throws Exception {
    AppHarness app = app();
    // With scan denied, scan fails with the settings message instead of opening a prompt.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
    assertEquals("Разрешите поиск Bluetooth-устройств в настройках приложения",
      error(app.call("ble", ble("scan").put("id", "s0"))));
    AppHarness.grant(Manifest.permission.BLUETOOTH_SCAN);
    String listener = app.listen("bleEvent");

    String call = app.post("ble", ble("scan").put("id", "s1"));
    ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
    // Waits up to about five seconds for the app's scan callback to register with the shadow
    // scanner.
    for (int i = 0; i < 500 && scanner.getScanCallbacks().isEmpty(); i++) {
      Thread.sleep(10);
      AppHarness.idle();
    }
    ScanCallback callback = scanner.getScanCallbacks().iterator().next();
    // The assertions below expect this record to give the name "DCM-1", manufacturer data "0102"
    // under key 0x1234, no service uuids or data, and the whole record as upper-case hex.
    byte[] record = {6, 9, 'D', 'C', 'M', '-', '1', 5, (byte) 0xff, 0x34, 0x12, 1, 2};
    // The same address arrives twice with RSSI -60 and -61, plus a second address. Exactly two
    // results must reach the listener, and the first must keep RSSI -60.
    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(DCM, record, -60));
    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(DCM, record, -61));
    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("AA:BB:CC:DD:EE:02", new byte[] {2, 1, 6}, -70));
    AppHarness.idle();
    // A second scan is refused while one is running.
    assertEquals("Поиск BLE уже выполняется", error(app.call("ble", ble("scan").put("id", "s2"))));
    // After 9 s the scan call is still unanswered; one more second reaches ten seconds, and the
    // scan ends with success.
    AppHarness.advance(9_000);
    assertTrue(AppHarness.answers(call).isEmpty());
    AppHarness.advance(1_000);
    assertTrue(app.await(call).getBoolean("success"));

    List<JSONObject> found = events(listener, "scanResult");
    assertEquals(2, found.size());
    JSONObject first = found.get(0);
    assertEquals("s1", first.getString("id"));
    JSONObject advertisement = first.getJSONObject("result");
    assertEquals(DCM, advertisement.getJSONObject("device").getString("deviceId"));
    assertEquals("DCM-1", advertisement.getJSONObject("device").getString("name"));
    assertEquals(-60, advertisement.getInt("rssi"));
    assertEquals(0, advertisement.getJSONArray("uuids").length());
    assertEquals(0, advertisement.getJSONObject("serviceData").length());
    assertEquals("0102", advertisement.getJSONObject("manufacturerData").getString(String.valueOf(0x1234)));
    assertEquals("060944434D2D3105FF34120102", advertisement.getString("rawAdvertisement"));
  }

  // Wraps the address, the parsed record and the RSSI in a ScanResult with timestamp 0.
  static ScanResult result(String address, byte[] record, int rssi) {
    return new ScanResult(adapter().getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi, 0);
  }

  @Test
  public void connectMakesTheLinkReadyAndForwardsReceivedBytes() throws Exception {
    AppHarness app = app();
    // A device name is refused as the connect target; only a MAC address is accepted.
    assertEquals("Укажите MAC-адрес DCM", error(app.call("ble", ble("connect").put("deviceId", "DCM-1"))));
    String listener = app.listen("bleEvent");

    // The lower-case address connects, and the update event reports it in upper case.
    BluetoothGatt gatt = connect(app, DCM.toLowerCase());

    JSONObject update = events(listener, "update").get(0).getJSONObject("result");
    assertTrue(update.getBoolean("connected"));
    assertEquals(DCM, update.getString("connectedDeviceId"));
    JSONObject info = app.call("ble", ble("info")).getJSONObject("data");
    assertTrue(info.getBoolean("connected"));
    // The first link gets id 1, and the link reports an MTU of 512.
    assertEquals(1, info.getLong("linkId"));
    assertEquals(512, info.getInt("mtu"));
    // Bytes 01 AB notified on RX reach the listener as hex "01AB", tagged with link id 1.
    notifyRx(gatt, new byte[] {0x01, (byte) 0xAB});
    JSONObject received = events(listener, "received").get(0);
    assertEquals("01AB", received.getString("hex"));
    assertEquals(1, received.getLong("linkId"));
  }

  @Test
  public void sendWritesTxInMtuChunksInOrder() throws Exception {
    AppHarness app = app();
    // Send without a link is refused before any hex is checked.
    assertEquals("Контроллер BLE не подключён", error(app.call("ble", ble("send").put("hex", "00"))));
    BluetoothGatt gatt = connect(app, DCM);
    // "abc" has an odd length and "zz" is not hex, so both are refused as malformed packets.
    for (String bad : new String[] {"abc", "zz"}) {
      assertEquals("Некорректный BLE-пакет", error(app.call("ble", ble("send").put("hex", bad))));
    }
    // A linkId other than the current link's 1 is refused as a closed session.
    assertEquals("Сеанс BLE закрыт", error(app.call("ble", ble("send").put("hex", "00").put("linkId", 2))));

    // A 1200-byte payload whose values run 0..255 and wrap, so chunk order is visible in the
    // result.
    byte[] payload = new byte[1200];
    for (int i = 0; i < payload.length; i++) payload[i] = (byte) i;
    List<byte[]> chunks = new ArrayList<>();
    // Starts from the array already written, so only new writes count. getLatestWrittenBytes shows
    // only the newest array, so writes are told apart by reference.
    byte[] last = shadowOf(gatt).getLatestWrittenBytes();
    String call = app.post("ble", ble("send").put("hex", ConversionKt.bytesToString(payload)).put("linkId", 1));
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    // Runs the main looper one task at a time so each write is seen before the next replaces it,
    // and sleeps only when the looper is idle so the plugin thread can post more work.
    for (int i = 0; i < 500 && AppHarness.answers(call).isEmpty(); i++) {
      if (main.isIdle()) Thread.sleep(10);
      else main.runOneTask();
      byte[] written = shadowOf(gatt).getLatestWrittenBytes();
      if (written != last) chunks.add(last = written);
    }

    assertTrue(app.await(call).getBoolean("success"));
    // Each chunk holds 509 bytes, three fewer than the 512 MTU: 509 + 509 + 182 = 1200. Joined in
    // write order, the chunks must equal the payload.
    assertEquals(List.of(509, 509, 182), chunks.stream().map(chunk -> chunk.length).toList());
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    for (byte[] chunk : chunks) sent.write(chunk);
    assertArrayEquals(payload, sent.toByteArray());
  }

  @Test
  public void disconnectAndBluetoothOffCloseTheLink() throws Exception {
    AppHarness app = app();
    connect(app, DCM);
    String listener = app.listen("bleEvent");

    // Disconnect publishes an update with connected false and the disconnect reason.
    assertTrue(app.call("ble", ble("disconnect")).getBoolean("success"));
    JSONObject closed = events(listener, "update").get(0).getJSONObject("result");
    assertFalse(closed.getBoolean("connected"));
    assertEquals("BLE отключён", closed.getString("reason"));

    connect(app, DCM);
    // The scan is posted without waiting; the answered info call after it shows that the plugin
    // thread took the scan before Bluetooth goes off.
    String scan = app.post("ble", ble("scan").put("id", "s1"));
    app.call("ble", ble("info"));
    bluetoothOff();

    // Bluetooth off fails the running scan and closes the link, and the last update carries the
    // same reason.
    assertEquals("Bluetooth выключен", error(app.await(scan)));
    List<JSONObject> updates = events(listener, "update");
    assertEquals("Bluetooth выключен", updates.get(updates.size() - 1).getJSONObject("result").getString("reason"));
    assertFalse(app.call("ble", ble("info")).getJSONObject("data").getBoolean("connected"));
  }

  @Test
  public void queueHoldsSixteenCallsAndBluetoothOffFailsThemAll() throws Exception {
    AppHarness app = app();
    // The connect stays waiting: its GATT client opens but is never accepted, so later sends queue
    // behind it.
    String connect = app.post("ble", ble("connect").put("deviceId", DCM));
    gatt(DCM);
    List<String> sends = new ArrayList<>();
    for (int i = 0; i < 17; i++) sends.add(app.post("ble", ble("send").put("hex", "00")));

    // The seventeenth send is refused at once as busy, while the first sixteen stay unanswered in
    // the queue.
    assertEquals("Bluetooth занят", error(app.await(sends.get(16))));
    for (int i = 0; i < 16; i++) assertTrue(AppHarness.answers(sends.get(i)).isEmpty());
    // Bluetooth off fails the waiting connect and each of the sixteen queued sends with the same
    // message.
    bluetoothOff();
    assertEquals("Bluetooth выключен", error(app.await(connect)));
    for (int i = 0; i < 16; i++) assertEquals("Bluetooth выключен", error(app.await(sends.get(i))));
  }

  @Test
  public void resultsOfAReplacedLinkAreDropped() throws Exception {
    AppHarness app = app();
    BluetoothGatt old = connect(app, DCM);
    String listener = app.listen("bleEvent");

    // Connecting to a second address replaces the first link; the first update names the device
    // change as the reason.
    connect(app, "AA:BB:CC:DD:EE:02");
    // Bytes from the old client are not forwarded, and the new link has id 2.
    notifyRx(old, new byte[] {0x01});

    assertEquals("Смена BLE-устройства", events(listener, "update").get(0).getJSONObject("result").getString("reason"));
    assertTrue(events(listener, "received").isEmpty());
    assertEquals(2, app.call("ble", ble("info")).getJSONObject("data").getLong("linkId"));
  }

  @Test
  public void nodeBleCallsAreAnsweredToNode() throws Exception {
    adapter();
    AppHarness.grant(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
    List<JSObject> toNode = new ArrayList<>();
    // A one-element array holds the engine created inside the lambda, so the wrapper's methods can
    // reach it. The wrapper forwards every call to the real engine and records each post to Node.
    CapacitorNodeEngine[] engine = new CapacitorNodeEngine[1];
    AppHarness app = AppHarness.launch((context, onMessage, onFatal) -> {
      engine[0] = new CapacitorNodeEngine(context, onMessage, onFatal);
      return new NodeEngine() {
        @Override public void start() { engine[0].start(); }
        @Override public void send(JSObject message) throws Exception { engine[0].send(message); }
        @Override public void post(String eventName, JSObject data) throws Exception {
          toNode.add(new JSObject().put("eventName", eventName).put("data", data));
          engine[0].post(eventName, data);
        }
      };
    });
    app.call("start");
    app.startService();
    // Node's messages reach the app through the runtime's plugin, as the Node.js runtime delivers them.
    NodejsPlugin node = ReflectionHelpers.getField(ReflectionHelpers.getField(engine[0], "runtime"), "plugin");

    // An info call is answered to Node as "bleReply" with the same id and a disconnected result.
    node.notifyMessageListeners(bleCall(new JSObject().put("id", "n1").put("action", "info")));
    AppHarness.idle();
    JSONObject reply = toNode.get(0).getJSONObject("data");
    assertEquals("bleReply", toNode.get(0).getString("eventName"));
    assertEquals("n1", reply.getString("id"));
    assertFalse(reply.getJSONObject("result").getBoolean("connected"));

    // For connect, Node first gets a "bleEvent" with connected true, then the "bleReply" for n2
    // with a result.
    node.notifyMessageListeners(bleCall(new JSObject().put("id", "n2").put("action", "connect").put("deviceId", DCM)));
    AppHarness.idle();
    accept(DCM);
    AppHarness.advance(200);
    assertEquals("bleEvent", toNode.get(1).getString("eventName"));
    assertTrue(toNode.get(1).getJSONObject("data").getJSONObject("result").getBoolean("connected"));
    assertEquals("n2", toNode.get(2).getJSONObject("data").getString("id"));
    assertTrue(toNode.get(2).getJSONObject("data").has("result"));

    // An unknown action is answered to Node with an error.
    node.notifyMessageListeners(bleCall(new JSObject().put("id", "n3").put("action", "fly")));
    AppHarness.idle();
    assertEquals("Неизвестная команда BLE", toNode.get(3).getJSONObject("data").getString("error"));

    // After stop, Node's calls are refused with the service-stopped error, still carrying the
    // call's id.
    app.call("stop");
    node.notifyMessageListeners(bleCall(new JSObject().put("id", "n4").put("action", "info")));
    AppHarness.idle();
    JSONObject refused = toNode.get(toNode.size() - 1).getJSONObject("data");
    assertEquals("n4", refused.getString("id"));
    assertEquals("Фоновая служба остановлена", refused.getString("error"));
  }

  // Wraps a call as a "bleCall" message whose single argument is the call object.
  static MessageEvent bleCall(JSObject call) {
    JSArray args = new JSArray();
    args.put(call);
    return new MessageEvent("bleCall", args);
  }
}
