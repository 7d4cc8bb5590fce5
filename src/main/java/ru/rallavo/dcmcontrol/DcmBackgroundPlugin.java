/*
 * Exposes the shared DcmNodeManager to JavaScript as the "DcmBackground" Capacitor plugin. Each
 * plugin method resolves its call with the manager's snapshot or a BLE result. Manager work runs
 * on the UI thread. Starting first requests any missing Bluetooth and notification permissions,
 * then rechecks them in a permission callback before calling manager.start(). The plugin registers
 * for the manager's status and BLE callbacks on load, re-emits them to JavaScript as "status" and
 * "bleEvent", and unregisters on destroy.
 */
package ru.rallavo.dcmcontrol;

import android.Manifest;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

@CapacitorPlugin(
  name = "DcmBackground",
  permissions = {
    @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS}),
    @Permission(alias = "bluetooth", strings = {Manifest.permission.BLUETOOTH_CONNECT}),
    @Permission(alias = "scan", strings = {Manifest.permission.BLUETOOTH_SCAN}),
    @Permission(alias = "legacyScan", strings = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
  }
)
public class DcmBackgroundPlugin extends Plugin implements DcmNodeManager.Listener, DcmNodeManager.BleListener {
  private DcmNodeManager manager;

  @Override
  public void load() {
    // The manager comes from DcmNodeManager.get rather than being created here, so the background
    // service works on the same instance.
    manager = DcmNodeManager.get(getContext());
    manager.addListener(this);
    manager.addBleListener(this);
  }

  @PluginMethod
  public void prepareBle(PluginCall call) {
    // API 31 and later use the runtime Bluetooth connect and scan permissions. Older versions need
    // location permission to scan.
    String[] selected = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
      ? new String[]{"bluetooth", "scan"}
      : new String[]{"legacyScan"};
    ArrayList<String> required = new ArrayList<>();
    for (String alias : selected) {
      PermissionState state = getPermissionState(alias);
      // Only aliases still open to a prompt are requested. Granted or denied aliases are skipped,
      // so if nothing is promptable the call resolves at once.
      if (state == PermissionState.PROMPT || state == PermissionState.PROMPT_WITH_RATIONALE) required.add(alias);
    }
    if (!required.isEmpty()) requestPermissionForAliases(required.toArray(new String[0]), call, "blePermissionsResult");
    else call.resolve();
  }

  // Resolves whatever the user chose, without a result payload.
  @PermissionCallback private void blePermissionsResult(PluginCall call) { call.resolve(); }

  @PluginMethod
  public void ble(PluginCall call) {
    // The BLE request reports its outcome through resolve or reject. Any events it produces are
    // pushed to all JavaScript listeners as "bleEvent".
    getActivity().runOnUiThread(() -> manager.ble().call(
      call.getData(), call::resolve, call::reject, this::onBleEvent));
  }

  @PluginMethod
  public void initialize(PluginCall call) {
    // When the manager is not enabled, initialize only reports the current snapshot and requests
    // no permissions.
    if (!manager.isEnabled()) {
      call.resolve(manager.snapshot());
      return;
    }
    startWithPermissions(call);
  }

  @PluginMethod
  public void start(PluginCall call) { startWithPermissions(call); }

  private void startWithPermissions(PluginCall call) {
    ArrayList<String> required = new ArrayList<>();
    // Bluetooth is requested whenever it is not granted, but notifications only while still in the
    // PROMPT state.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState("bluetooth") != PermissionState.GRANTED) required.add("bluetooth");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") == PermissionState.PROMPT) required.add("notifications");
    if (!required.isEmpty()) requestPermissionForAliases(required.toArray(new String[0]), call, "permissionsResult");
    else completeStart(call);
  }

  @PermissionCallback private void permissionsResult(PluginCall call) { completeStart(call); }

  private void completeStart(PluginCall call) {
    // Only Bluetooth is required. If notification permission is refused, start still goes ahead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState("bluetooth") != PermissionState.GRANTED) {
      call.reject("Для фоновой службы разрешите доступ к устройствам Bluetooth");
      return;
    }
    // Start runs on the UI thread, and the snapshot is read after start() returns.
    getActivity().runOnUiThread(() -> {
      manager.start();
      call.resolve(manager.snapshot());
    });
  }

  @PluginMethod
  public void stop(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      manager.stop();
      call.resolve(manager.snapshot());
    });
  }

  @PluginMethod
  public void getStatus(PluginCall call) {
    getActivity().runOnUiThread(() -> call.resolve(manager.snapshot()));
  }

  @PluginMethod
  public void refresh(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // The call resolves with the snapshot as it is right after the request, without waiting for
      // any reply. Later status reaches JavaScript through onStatus.
      manager.requestStatus();
      call.resolve(manager.snapshot());
    });
  }

  @Override public void onStatus(JSObject status) { notifyListeners("status", status); }
  @Override public void onBleEvent(JSObject event) { notifyListeners("bleEvent", event); }

  @Override
  protected void handleOnDestroy() {
    // Without this, the shared manager would keep references to this plugin and deliver events to
    // it after destruction.
    manager.removeListener(this);
    manager.removeBleListener(this);
    super.handleOnDestroy();
  }
}
