/*
 * Drives one Bluetooth LE link to a UART-style GATT service for a JavaScript bridge, taking JSON
 * requests and answering through ok/fail callbacks. Info and scan requests are handled at once,
 * while connect, send and disconnect go through a FIFO queue with at most one active Call; each is
 * finished by complete(), which starts the next one. The single current Link carries a sequence
 * id, and every device callback checks it against the current link so callbacks from a replaced
 * link are dropped. Device and scan callbacks are reposted to the main-thread handler, so active,
 * queue, link and scan are only changed on that thread. Notifications and status changes go out
 * through the event consumer, and a Bluetooth-off broadcast resets everything.
 */
package ru.rallavo.dcmcontrol;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.capacitorjs.community.plugins.bluetoothle.ConversionKt;
import com.capacitorjs.community.plugins.bluetoothle.Device;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONObject;

final class DcmBleController {
    private static final String TAG = "DcmBle";
    /**
     * Timeout in milliseconds passed to every connect, notification, write and disconnect call on
     * the device.
     */
    private static final long GATT_TIMEOUT = 10_000;
    /**
     * After this many milliseconds the scan's timeout runnable ends the scan as a success.
     */
    private static final long SCAN_MS = 10_000;
    private static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Used only as a service-data scan filter while the screen is off.
     */
    private static final ParcelUuid DCM_MARKER = ParcelUuid.fromString("52f6b017-fc34-4404-824e-a564cadc5890");

    private final Context context;
    /**
     * All callbacks are reposted here, so the controller's mutable state is only touched from the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pending connect/send/disconnect calls; call() rejects new ones once 16 are waiting.
     */
    private final ArrayDeque<Call> queue = new ArrayDeque<>();
    private final Consumer<JSObject> event;
    /**
     * The call now being run, or null when idle; callbacks compare against it so a late result for
     * a finished call is ignored.
     */
    private Call active;
    private Link link;
    /**
     * Pre-incremented for each new link, so real link ids start at 1 and a linkId of 0 in a
     * request can mean "whatever link is current".
     */
    private long linkSequence;
    private Scan scan;

    DcmBleController(Context context, Consumer<JSObject> event) {
        this.context = context;
        this.event = event;
        // Bluetooth turning off or already off fails every pending call, ends any scan and drops
        // the link via reset().
        ContextCompat.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                    reset("Bluetooth выключен");
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * Info is answered synchronously and scan runs beside the queue; the other three actions are
     * queued, and any exception thrown here, such as a full queue or a denied scan permission,
     * goes to fail.
     */
    void call(JSONObject request, Consumer<JSObject> ok, Consumer<String> fail,
            Consumer<JSObject> scanEvent) {
        String action = request.optString("action");
        Log.d(TAG, "BLE " + action);
        try {
            switch (action) {
                case "info" -> ok.accept(info());
                case "scan" -> startScan(request.optString("id"), ok, fail, scanEvent);
                case "connect", "disconnect", "send" -> {
                    // The active call is not in the queue, so one running call plus 16 waiting
                    // ones are accepted and the next is refused.
                    if (queue.size() >= 16) throw new IllegalStateException("Bluetooth занят");
                    queue.add(new Call(request, ok, fail));
                    next();
                }
                default -> fail.accept("Неизвестная команда BLE");
            }
        } catch (Exception e) {
            fail.accept(message(e));
        }
    }

    /**
     * Does nothing while a call is active; complete() calls back into this, so the queue drains
     * one call at a time.
     */
    private void next() {
        if (active != null) return;
        Call job = queue.poll();
        if (job == null) return;
        active = job;
        try {
            switch (job.request.optString("action")) {
                case "connect" -> connect(job);
                case "send" -> send(job);
                case "disconnect" -> {
                    // A missing linkId reads as 0 and disconnects whatever link exists; a
                    // non-matching id leaves the link alone but the call still succeeds.
                    long requested = job.request.optLong("linkId");
                    if (requested == 0 || link != null && link.id == requested) closeLink("BLE отключён");
                    complete(job, null);
                }
            }
        } catch (Exception e) {
            complete(job, message(e));
        }
    }

    /**
     * The identity check makes completion happen once: a connection-loss callback arriving after a
     * call already succeeded or failed is ignored.
     */
    private void complete(Call job, String error) {
        if (active != job) return;
        active = null;
        if (error == null) job.ok.accept(new JSObject());
        else {
            Log.w(TAG, job.request.optString("action") + ": " + error);
            job.fail.accept(error);
        }
        next();
    }

    private void connect(Call job) {
        BluetoothAdapter adapter = adapter();
        // Upper-cased because checkBluetoothAddress rejects lower-case hex digits, so
        // "aa:bb:cc:dd:ee:ff" becomes valid.
        String address = job.request.optString("deviceId").trim().toUpperCase(Locale.ROOT);
        if (!BluetoothAdapter.checkBluetoothAddress(address)) throw new IllegalArgumentException("Укажите MAC-адрес DCM");
        // Reconnecting to the same ready, connected device succeeds at once without touching the
        // link.
        if (link != null && link.ready && link.device.isConnected() && link.device.getId().equals(address)) {
            complete(job, null);
            return;
        }
        // Any other link is closed first, so at most one link exists at a time.
        closeLink("Смена BLE-устройства");
        Link pending = new Link(++linkSequence);
        // On connection loss the link is closed only if it is still current, and the connect call
        // fails only if it is still running.
        pending.device = new Device(context, adapter, address, () -> {
            handler.post(() -> {
                if (link == pending) closeLink("Соединение BLE потеряно");
                if (active == job) complete(job, "Соединение BLE потеряно");
            });
            return kotlin.Unit.INSTANCE;
        });
        link = pending;
        try {
            pending.device.connect(GATT_TIMEOUT, false, connected -> {
                handler.post(() -> {
                    if (active != job || link != pending) return;
                    if (!connected.getSuccess()) {
                        connectFailed(job, connected.getValue());
                        return;
                    }
                    // Notifications are enabled 150 ms after a successful connect; the stale-call
                    // check is repeated inside enableNotifications because the link may change
                    // during the delay.
                    handler.postDelayed(() -> enableNotifications(job, pending), 150);
                });
                return kotlin.Unit.INSTANCE;
            });
        } catch (Exception e) {
            connectFailed(job, message(e));
        }
    }

    /**
     * The link becomes ready only after the RX subscription succeeds; received values are
     * forwarded only while this link is current and ready, tagged with its id.
     */
    private void enableNotifications(Call job, Link pending) {
        if (active != job || link != pending) return;
        try {
            pending.device.setNotifications(UART, RX, true, received -> {
                handler.post(() -> {
                    if (pending == link && pending.ready && received.getSuccess()) {
                        event.accept(new JSObject().put("event", "received")
                                .put("linkId", pending.id).put("hex", received.getValue()));
                    }
                });
                return kotlin.Unit.INSTANCE;
            }, GATT_TIMEOUT, enabled -> {
                handler.post(() -> {
                    if (active != job || link != pending) return;
                    if (!enabled.getSuccess()) {
                        connectFailed(job, enabled.getValue());
                        return;
                    }
                    // Ready must be set before publish(), otherwise info() would report the link
                    // as not connected.
                    pending.ready = true;
                    Log.i(TAG, "GATT ready, MTU=" + pending.device.getMtu());
                    publish();
                    complete(job, null);
                });
                return kotlin.Unit.INSTANCE;
            });
        } catch (Exception e) {
            connectFailed(job, message(e));
        }
    }

    /**
     * Closing the link first emits the update event with the error as reason before the call's
     * fail callback runs.
     */
    private void connectFailed(Call job, String error) {
        closeLink(error);
        complete(job, error);
    }

    /**
     * The adapter check is only for its permission and enabled checks; an empty hex string passes
     * validation and completes without any write because offset 0 already equals the length.
     */
    private void send(Call job) {
        adapter();
        String hex = job.request.optString("hex");
        if ((hex.length() & 1) != 0 || !hex.matches("[a-fA-F0-9]*")) {
            throw new IllegalArgumentException("Некорректный BLE-пакет");
        }
        if (link == null || !link.ready) throw new IllegalStateException("Контроллер BLE не подключён");
        long expected = job.request.optLong("linkId");
        // A linkId of 0 sends on the current link; any other value must match it exactly, so a
        // send aimed at a replaced link fails.
        if (expected != 0 && link.id != expected) throw new IllegalStateException("Сеанс BLE закрыт");
        write(job, link, hex, 0);
    }

    /**
     * Writes the hex string in chunks, waiting for each write callback before sending the next;
     * the link and connection are rechecked before every chunk, so losing the link mid-packet
     * fails the call.
     */
    private void write(Call job, Link bound, String hex, int offset) {
        if (active != job) return;
        if (link != bound || !bound.device.isConnected()) {
            complete(job, "Соединение BLE потеряно");
            return;
        }
        if (offset == hex.length()) {
            complete(job, null);
            return;
        }
        // Two hex characters per byte, payload limited by the negotiated MTU
        int chunk = Math.max(20, bound.device.getMtu() - 3) * 2;
        int end = Math.min(offset + chunk, hex.length());
        try {
            bound.device.write(UART, TX, hex.substring(offset, end), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, GATT_TIMEOUT, sent -> {
                handler.post(() -> {
                    if (sent.getSuccess()) write(job, bound, hex, end);
                    else complete(job, sent.getValue());
                });
                return kotlin.Unit.INSTANCE;
            });
        } catch (Exception e) {
            complete(job, message(e));
        }
    }

    /**
     * The ok or fail callback is called only when the scan ends, by timeout, failure or reset;
     * results stream through scanEvent tagged with the request id. Only one scan may run at a
     * time.
     */
    private void startScan(String id, Consumer<JSObject> ok, Consumer<String> fail,
            Consumer<JSObject> scanEvent) {
        BluetoothAdapter adapter = adapter();
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_SCAN
                : Manifest.permission.ACCESS_FINE_LOCATION;
        checkPermission(permission, "Разрешите поиск Bluetooth-устройств в настройках приложения");
        if (scan != null) throw new IllegalStateException("Поиск BLE уже выполняется");
        BluetoothLeScanner bleScanner = adapter.getBluetoothLeScanner();
        if (bleScanner == null) throw new IllegalStateException("Сканер BLE недоступен");
        // Scanning with the screen off requires filters
        boolean interactive = context.getSystemService(PowerManager.class).isInteractive();
        // With the screen on no filter is used; with it off a device must advertise either the
        // marker service data or the UART service UUID.
        List<ScanFilter> filters = interactive ? Collections.emptyList() : Arrays.asList(
                new ScanFilter.Builder().setServiceData(DCM_MARKER, new byte[0]).build(),
                new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UART)).build());
        Scan current = new Scan(bleScanner, id, ok, fail, scanEvent);
        scan = current;
        try {
            bleScanner.startScan(filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build(), current);
        } catch (Exception e) {
            // finishScan clears scan and reports the failure; its own stopScan error is only
            // logged.
            finishScan(current, message(e));
            return;
        }
        // The timeout is posted only after startScan succeeded, since the failure path above has
        // already finished the scan.
        handler.postDelayed(current.timeout, SCAN_MS);
    }

    /**
     * One object per scan; it is also the callback handed to the scanner, so stopScan(done) stops
     * exactly this scan.
     */
    private final class Scan extends ScanCallback {
        final Runnable timeout = () -> finishScan(this, null);
        /**
         * Addresses already reported in this scan; each device is reported once, and the count is
         * logged when the scan ends.
         */
        final Set<String> seen = new HashSet<>();
        final BluetoothLeScanner scanner;
        final String id;
        final Consumer<JSObject> ok;
        final Consumer<String> fail;
        final Consumer<JSObject> scanEvent;

        Scan(BluetoothLeScanner scanner, String id, Consumer<JSObject> ok,
                Consumer<String> fail, Consumer<JSObject> scanEvent) {
            this.scanner = scanner;
            this.id = id;
            this.ok = ok;
            this.fail = fail;
            this.scanEvent = scanEvent;
        }

        @Override
        public void onScanResult(int type, ScanResult result) {
            handler.post(() -> {
                // Results that arrive after this scan finished, or repeat an address, are dropped.
                if (scan != this || !seen.add(result.getDevice().getAddress())) return;
                try {
                    scanEvent.accept(new JSObject().put("event", "scanResult")
                            .put("id", id).put("result", advertisement(result)));
                } catch (Exception e) {
                    finishScan(this, message(e));
                }
            });
        }

        @Override
        public void onScanFailed(int error) {
            handler.post(() -> finishScan(this, "Ошибка поиска BLE: " + error));
        }
    }

    /**
     * The name is taken from the scan record, falling back to the device name; without a scan
     * record only device, name, rssi and txPower (API 26 and up) are returned.
     */
    private static JSObject advertisement(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        String name = record == null ? null : record.getDeviceName();
        if (name == null) name = result.getDevice().getName();
        JSObject device = new JSObject()
                .put("deviceId", result.getDevice().getAddress()).put("name", name);
        JSObject value = new JSObject().put("device", device)
                .put("localName", name).put("rssi", result.getRssi());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) value.put("txPower", result.getTxPower());
        if (record == null) return value;

        JSArray uuids = new JSArray();
        if (record.getServiceUuids() != null) {
            for (ParcelUuid uuid : record.getServiceUuids()) uuids.put(uuid.toString());
        }
        JSObject serviceData = new JSObject();
        JSObject manufacturerData = new JSObject();
        record.getServiceData().forEach((uuid, data) ->
                serviceData.put(uuid.toString(), ConversionKt.bytesToString(data)));
        SparseArray<byte[]> manufacturer = record.getManufacturerSpecificData();
        // Manufacturer data is keyed by its numeric company id, written as a decimal string key.
        for (int i = 0; i < manufacturer.size(); i++) {
            manufacturerData.put(String.valueOf(manufacturer.keyAt(i)),
                    ConversionKt.bytesToString(manufacturer.valueAt(i)));
        }
        return value.put("uuids", uuids).put("serviceData", serviceData)
                .put("manufacturerData", manufacturerData)
                .put("rawAdvertisement", ConversionKt.bytesToString(record.getBytes()));
    }

    /**
     * The identity check lets the timeout, a scan failure and reset race without finishing the
     * same scan twice; the timeout is removed so it cannot fire later.
     */
    private void finishScan(Scan done, String error) {
        if (scan != done) return;
        scan = null;
        handler.removeCallbacks(done.timeout);
        try {
            done.scanner.stopScan(done);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to stop BLE scan", e);
        }
        Log.i(TAG, "BLE scan finished, found=" + done.seen.size());
        if (error == null) done.ok.accept(new JSObject());
        else done.fail.accept(error);
    }

    /**
     * On Android 12 and up the connect permission is checked first; a missing manager, missing
     * adapter or disabled Bluetooth all throw the same error.
     */
    private BluetoothAdapter adapter() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            checkPermission(Manifest.permission.BLUETOOTH_CONNECT,
                    "Разрешите доступ к устройствам Bluetooth");
        }
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) throw new IllegalStateException("Bluetooth выключен или недоступен");
        return adapter;
    }

    private void checkPermission(String permission, String message) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException(message);
        }
    }

    private JSObject info() {
        // Connected needs the link to be ready and the device still connected; linkId and mtu are
        // added only then.
        boolean connected = link != null && link.ready && link.device.isConnected();
        JSObject value = new JSObject().put("connected", connected)
                .put("connectedDeviceId", connected ? link.device.getId() : JSONObject.NULL);
        if (connected) value.put("linkId", link.id).put("mtu", link.device.getMtu());
        return value;
    }

    private void publish() {
        event.accept(new JSObject().put("event", "update").put("result", info()));
    }

    /**
     * The link is cleared before disconnecting and emitting, so the update reports connected false
     * and later callbacks for the old link see it is no longer current. The disconnect result is
     * ignored, and no event is sent when there was no link.
     */
    private void closeLink(String reason) {
        Link old = link;
        link = null;
        if (old != null) {
            old.device.disconnect(GATT_TIMEOUT, disconnected -> kotlin.Unit.INSTANCE);
            event.accept(new JSObject().put("event", "update")
                    .put("result", info().put("reason", reason)));
        }
    }

    /**
     * Active is cleared before its fail callback runs, so a complete() arriving later for that
     * call is ignored; every queued call then fails with the same reason before the scan and link
     * are closed.
     */
    void reset(String reason) {
        Call current = active;
        active = null;
        if (current != null) current.fail.accept(reason);
        while (!queue.isEmpty()) queue.remove().fail.accept(reason);
        if (scan != null) finishScan(scan, reason);
        closeLink(reason);
    }

    /**
     * Falls back to the exception's class name when it has no message.
     */
    private static String message(Exception e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    private record Call(JSONObject request,
            Consumer<JSObject> ok, Consumer<String> fail) {
    }

    /**
     * The device is set after construction because its disconnect callback refers to this Link
     * object; ready goes from false to true once, after notifications are enabled.
     */
    private static final class Link {
        final long id;
        Device device;
        boolean ready;

        Link(long id) {
            this.id = id;
        }
    }
}
