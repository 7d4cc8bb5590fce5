/*
 * Keeps a Node backend running under an Android foreground service and reports its health. start
 * and stop persist the enabled flag and start or release the service. serviceStarted creates and
 * starts the engine. handleMessage reacts to engine events: bootstrapped triggers a start command,
 * replies are matched to the pending start, stop or probe id, and bleCall is routed to the BLE
 * controller. The watchdog Runnable, re-armed through schedule, checks the stopping, bootstrap,
 * start and probe deadlines and sends periodic status probes. Most state changes end in publish,
 * which pushes one snapshot to every listener and to the service notification.
 */
package ru.rallavo.dcmcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native owner of the Node runtime.
 *
 * The foreground Service carries the Android lifecycle and WakeLock. The
 * persisted "enabled" preference holds the user's intent, and a watchdog
 * probes Node over the local control channel.
 */
final class DcmNodeManager {
  private static final String TAG = "DcmBackground";
  /**
   * This is the interval between routine probes and the retry delay after recover. It is also the
   * base of the start backoff and the time allowed for a stop reply.
   */
  private static final long POLL_MS = 15_000L;
  private static final long PROBE_TIMEOUT_MS = 10_000L;
  private static final long SCHEDULER_GRACE_MS = 5_000L;
  /**
   * A confirmation older than this makes the node unavailable in snapshot. It is also the deadline
   * for bootstrap and for a start reply.
   */
  private static final long STALE_MS = 45_000L;

  interface Listener {
    void onStatus(JSObject status);
  }

  interface BleListener {
    void onBleEvent(JSObject event);
  }

  private static DcmNodeManager instance;
  /**
   * The application context is used, so the singleton never holds an Activity.
   */
  static synchronized DcmNodeManager get(Context context) {
    if (instance == null) instance = new DcmNodeManager(context.getApplicationContext());
    return instance;
  }

  private final Context context;
  private final SharedPreferences preferences;
  /**
   * Engine messages, engine fatal callbacks and the watchdog all run on this main-looper handler.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Set<Listener> listeners = new HashSet<>();
  private final Set<BleListener> bleListeners = new HashSet<>();
  private final NodeEngine.Factory engineFactory;
  private DcmBleController ble;

  private NodeEngine engine;
  private DcmBackgroundService service;

  private boolean bootstrapped;
  private boolean engineStarted;
  private long serviceStartedAt;
  /**
   * Incremented for each command, so request ids run "1", "2" and so on. startId, stopId and
   * probeId hold the outstanding ids, and null means none is pending.
   */
  private int sequence;
  private String startId;
  private String stopId;
  private String probeId;
  /**
   * Holds one of stopped, starting, checking, running, recovering, stopping or error.
   */
  private String state = "stopped";
  private String error;
  private long lastSeen;
  private JSONObject node;

  /**
   * Deadlines use uptimeMillis, the same clock Handler.postDelayed uses. lastSeen and lastVerified
   * use elapsedRealtime, which keeps counting in deep sleep.
   */
  private long deadline;
  private long probeDeadline;
  private long lastVerified;
  private int timeoutCount;
  private int recoveryCount;
  /**
   * recover sets this flag, and the next reply reporting running increments recoveryCount once.
   */
  private boolean recoveryPending;
  private String lastIssue;
  private long lastIssueAt;
  private long nextStartAt;
  private int startFailures;
  private long nextProbeAt;

  private DcmNodeManager(Context context) {
    this(context, CapacitorNodeEngine::new);
  }

  DcmNodeManager(Context context, NodeEngine.Factory engineFactory) {
    this.engineFactory = engineFactory;
    this.context = context.getApplicationContext();
    preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
  }

  boolean isEnabled() {
    // Defaults to true when the preference was never written.
    return preferences.getBoolean("enabled", true);
  }

  void addListener(Listener listener) {
    // Set changes are posted to the handler, where engine messages and the watchdog publish from.
    handler.post(() -> listeners.add(listener));
  }

  void removeListener(Listener listener) {
    handler.post(() -> listeners.remove(listener));
  }

  void addBleListener(BleListener listener) {
    handler.post(() -> bleListeners.add(listener));
  }

  void removeBleListener(BleListener listener) {
    handler.post(() -> bleListeners.remove(listener));
  }

  /**
   * Created on first use. Each event goes to the BLE listeners and, once Node has bootstrapped and
   * the manager is enabled, is also forwarded to Node as bleEvent.
   */
  DcmBleController ble() {
    if (ble == null) {
      ble = new DcmBleController(
        context,
        event -> {
          for (BleListener listener : bleListeners) listener.onBleEvent(event);
          if (bootstrapped && isEnabled()) postToNode("bleEvent", event);
        }
      );
    }
    return ble;
  }

  private void postToNode(String eventName, JSObject payload) {
    try {
      engine.post(eventName, payload);
    } catch (Exception error) {
      // A delivery failure is only logged and does not change state.
      Log.w(TAG, "Could not deliver " + eventName + " to Node", error);
    }
  }

  JSObject snapshot() {
    long now = SystemClock.elapsedRealtime();
    // Node counts as available only when enabled, its lifecycle is running, a probe confirmed it
    // under 45 s ago, and no check or recovery is in progress. For example, a confirmation 30 s
    // old passes, while one 45 s old does not.
    boolean available =
      isEnabled() &&
      node != null &&
      "running".equals(node.optString("lifecycle")) &&
      lastVerified > 0 &&
      now - lastVerified < STALE_MS &&
      !state.equals("checking") &&
      !state.equals("recovering");
    JSObject status = new JSObject();
    status.put("enabled", isEnabled());
    status.put("state", state);
    status.put("foreground", service != null);
    status.put("nodeAvailable", available);
    status.put("nodeAgeMs", lastSeen == 0 ? JSONObject.NULL : now - lastSeen);
    status.put("startedAt", serviceStartedAt == 0 ? JSONObject.NULL : serviceStartedAt);
    status.put("error", error == null ? JSONObject.NULL : error);
    status.put("node", node == null ? JSONObject.NULL : node);
    status.put(
      "watchdog",
      new JSObject()
        .put("side", "android-native")
        .put("pendingRequestId", probeId == null ? JSONObject.NULL : probeId)
        .put("confirmedAgeMs", lastVerified == 0 ? JSONObject.NULL : now - lastVerified)
        .put("timeoutCount", timeoutCount)
        .put("recoveryCount", recoveryCount)
        .put("lastIssue", lastIssue == null ? JSONObject.NULL : lastIssue)
        .put("lastIssueAt", lastIssueAt == 0 ? JSONObject.NULL : lastIssueAt)
    );
    return status;
  }

  private void publish() {
    JSObject status = snapshot();
    for (Listener listener : listeners) listener.onStatus(status);
    if (service != null) service.updateNotification(status);
  }

  private void schedule(long delayMs) {
    // Removing first keeps at most one watchdog queued. Without a service, the watchdog is only
    // re-armed while stopping, so the stop deadline still fires after release.
    handler.removeCallbacks(watchdog);
    if (service == null && !state.equals("stopping")) return;
    handler.postDelayed(watchdog, Math.max(1, delayMs));
  }

  /** Returns when Android has received the start command, not when Node finishes its initialization. */
  void start() {
    preferences.edit().putBoolean("enabled", true).apply();
    // With a live service, a pending stop is cancelled by switching to checking, then Node is
    // probed rather than restarted.
    if (service != null) {
      if (state.equals("stopping")) {
        cancelRequests();
        state = "checking";
      }
      requestStatus();
      return;
    }

    cancelRequests();
    startFailures = 0;
    nextStartAt = 0;
    state = "starting";
    error = null;
    deadline = SystemClock.uptimeMillis() + STALE_MS;
    publish();
    try {
      // The flow continues in serviceStarted once Android creates the service. A failure here goes
      // straight to fatal.
      ContextCompat.startForegroundService(context, new Intent(context, DcmBackgroundService.class));
    } catch (Exception exception) {
      fatal(exception.getMessage());
    }
  }

  /** Asks Node to stop; the Service is released once Node confirms or the deadline passes. */
  void stop() {
    preferences.edit().putBoolean("enabled", false).apply();
    if (ble != null) ble.reset("Фоновая служба остановлена");
    cancelRequests();
    state = "stopping";
    error = null;
    deadline = SystemClock.uptimeMillis() + POLL_MS;
    publish();
    // If Node is bootstrapped, it is asked to stop. If the engine never started, the manager
    // finishes at once. Otherwise the bootstrapped handler sends stop because enabled is now
    // false, and the watchdog calls fatal if no reply arrives within POLL_MS.
    if (bootstrapped) {
      sendStop();
    } else if (!engineStarted) {
      finishStopped();
    }
    schedule(1_000);
  }

  void serviceStarted(DcmBackgroundService next) {
    // Receiving the same instance again keeps the original startedAt.
    boolean restarted = service == next;
    service = next;
    if (!restarted) serviceStartedAt = System.currentTimeMillis();
    // If the user disabled the manager while the service was starting, stop runs instead of
    // starting the engine.
    if (!isEnabled()) {
      stop();
      return;
    }

    state = "starting";
    error = null;
    deadline = SystemClock.uptimeMillis() + STALE_MS;
    try {
      if (engine == null) {
        engine = engineFactory.create(
          context,
          message -> handler.post(() -> handleMessage(message)),
          reason -> handler.post(() -> {
            // Clearing engineStarted lets the next serviceStarted start the engine again, and it
            // has to bootstrap anew.
            engineStarted = false;
            bootstrapped = false;
            fatal(reason);
          })
        );
      }
      // The engine is started only once. If it is already bootstrapped, a status probe is sent
      // instead.
      if (!engineStarted) {
        engine.start();
        engineStarted = true;
      } else if (bootstrapped) {
        requestStatus();
      }
    } catch (LinkageError | Exception exception) {
      fatal(exception.getMessage());
    }
    publish();
    schedule(1_000);
  }

  private String sendCommand(String action) throws Exception {
    // The pre-increment makes the first id "1".
    String id = Integer.toString(++sequence);
    engine.send(new JSObject().put("id", id).put("action", action));
    Log.i(TAG, "control " + action + " #" + id);
    return id;
  }

  private void sendStop() {
    try {
      stopId = sendCommand("stop");
    } catch (Exception exception) {
      fatal(exception.getMessage());
    }
  }

  private void startBackend() {
    // At most one start request is outstanding at a time.
    if (service == null || !isEnabled() || startId != null) return;
    state = "starting";
    error = null;
    deadline = SystemClock.uptimeMillis() + STALE_MS;
    try {
      startId = sendCommand("start");
    } catch (Exception exception) {
      startId = null;
      recover("Не удалось отправить запуск Node.js: " + exception.getMessage());
    }
    publish();
    schedule(1_000);
  }

  private void beginProbe() {
    // probeId is cleared first, so a failed send leaves no probe pending.
    probeId = null;
    if (!bootstrapped || !isEnabled()) return;
    if (service != null) service.renewWakeLock();
    // The state moves to checking only when the last confirmation is missing or stale, or after a
    // failure. A node confirmed 20 s ago stays running during a routine probe.
    if ((state.equals("recovering") || state.equals("error") || lastVerified == 0 ||
      SystemClock.elapsedRealtime() - lastVerified >= STALE_MS) && service != null) {
      state = "checking";
    }
    try {
      probeId = sendCommand("status");
      probeDeadline = SystemClock.uptimeMillis() + PROBE_TIMEOUT_MS;
      schedule(PROBE_TIMEOUT_MS);
    } catch (Exception exception) {
      recover("Ошибка локального канала Node.js: " + exception.getMessage());
    }
    publish();
  }

  private void handleMessage(JSObject message) {
    String event = message.optString("eventName");
    // Once bootstrapped, Node is either asked to stop or asked to start, depending on the enabled
    // flag.
    if (event.equals("bootstrapped")) {
      bootstrapped = true;
      Log.i(TAG, "Node backend bootstrapped");
      if (!isEnabled()) {
        sendStop();
      } else if (service != null) {
        startBackend();
      }
      return;
    }

    JSONArray args = message.optJSONArray("args");
    // The payload is the first element of args, and messages without it are dropped.
    JSONObject data = args == null ? null : args.optJSONObject(0);
    if (data == null) return;
    if (event.equals("bleCall")) {
      // The reply carries the call's id. When disabled, the call is answered with an error instead
      // of reaching BLE.
      JSObject response = new JSObject().put("id", data.optString("id"));
      if (!isEnabled()) {
        postToNode(
          "bleReply",
          response.put("error", "Фоновая служба остановлена")
        );
        return;
      }

      // result, failure and scan events are all routed back to Node. The reply object carries the
      // call id plus either result or error.
      ble().call(
        data,
        result -> postToNode("bleReply", response.put("result", result)),
        failure -> postToNode("bleReply", response.put("error", failure)),
        scanEvent -> postToNode("bleEvent", scanEvent)
      );
      return;
    }

    if (event.equals("status")) {
      node = data;
      lastSeen = SystemClock.elapsedRealtime();
      publish();
      return;
    }
    if (!event.equals("reply")) return;

    String id = data.optString("id");
    if (id.equals(stopId)) {
      stopId = null;
      // A stop reply that arrives after the user re-enabled is ignored.
      if (isEnabled()) return;
      if (data.has("error")) fatal(data.optString("error"));
      else {
        recordNode(data.optJSONObject("result"));
        finishStopped();
      }
      return;
    }

    boolean start = id.equals(startId);
    boolean probe = id.equals(probeId);
    // Replies whose id matches no outstanding request are left over from cancelled or superseded
    // requests.
    if (!start && !probe) {
      Log.d(TAG, "Ignored old reply #" + id);
      return;
    }
    Log.i(TAG, "Confirmed local reply #" + id);
    if (start) startId = null;
    if (probe) probeId = null;
    // The ids are cleared before this check, so late replies after disabling are consumed without
    // effect.
    if (!isEnabled()) return;

    if (data.has("error")) {
      if (start) {
        startFailures++;
        // The delay doubles per consecutive failure and is capped: 1 failure gives 15 s, 2 give 30
        // s, and 3 or more give 60 s.
        long delay = POLL_MS * (1L << Math.min(startFailures - 1, 2));
        nextStartAt = SystemClock.uptimeMillis() + Math.min(60_000L, delay);
      }
      recover(data.optString("error"));
      return;
    }

    JSONObject result = data.optJSONObject("result");
    if (result == null || !result.has("lifecycle")) {
      recover("Некорректный ответ Node.js на локальную проверку");
      return;
    }
    recordNode(result);
    lastVerified = SystemClock.elapsedRealtime();
    String lifecycle = result.optString("lifecycle");
    // A running lifecycle confirms both pending kinds, so both ids are cleared and the backoff
    // resets.
    if (lifecycle.equals("running")) {
      probeId = null;
      startId = null;
      if (recoveryPending) recoveryCount++;
      recoveryPending = false;
      if (service != null) {
        state = "running";
        error = null;
      }
      startFailures = 0;
      nextStartAt = 0;
    } else if (service != null) {
      state = "recovering";
      if (lifecycle.equals("error")) error = result.optString("error", "Ошибка бэкенда Node.js");
      // A restart happens only when no start is pending, the backoff has elapsed, and Node reports
      // stopped or error. Other lifecycles just keep being probed.
      if (startId == null && SystemClock.uptimeMillis() >= nextStartAt &&
        (lifecycle.equals("stopped") || lifecycle.equals("error"))) {
        startBackend();
        return;
      }
    }

    // The next routine probe is set POLL_MS after this reply.
    nextProbeAt = SystemClock.uptimeMillis() + POLL_MS;
    publish();
    schedule(POLL_MS);
  }

  private void recordNode(JSONObject received) {
    if (received == null) return;
    node = received;
    lastSeen = SystemClock.elapsedRealtime();
  }

  void requestStatus() {
    if (bootstrapped && isEnabled() && (probeId == null || SystemClock.uptimeMillis() >= probeDeadline)) {
      beginProbe();
    }
  }

  boolean owns(DcmBackgroundService candidate) {
    return service == candidate;
  }

  void serviceFailed(Exception error) {
    fatal(error.getMessage());
  }

  private void cancelRequests() {
    stopId = null;
    startId = null;
    probeId = null;
    // Zeroing lastVerified makes the next probe show checking and marks Node unavailable until it
    // is confirmed again.
    lastVerified = 0;
    recoveryPending = false;
    handler.removeCallbacks(watchdog);
  }

  private void recover(String message) {
    Log.w(TAG, message);
    error = message;
    lastIssue = message;
    recoveryPending = true;
    lastIssueAt = System.currentTimeMillis();
    // With a service and the enabled flag on, the manager keeps the service and retries after
    // POLL_MS. Otherwise it lands in error without a retry.
    if (service != null && isEnabled()) {
      state = "recovering";
      probeId = null;
      nextProbeAt = SystemClock.uptimeMillis() + POLL_MS;
      publish();
      schedule(POLL_MS);
    } else {
      state = "error";
      publish();
    }
  }

  private void finishStopped() {
    cancelRequests();
    state = "stopped";
    error = null;
    releaseService();
    publish();
  }

  /**
   * A null message gets a generic text. The service is released, and nothing is retried until
   * start or serviceStarted runs again.
   */
  private void fatal(String message) {
    Log.e(TAG, message == null ? "Native service error" : message);
    error = message == null ? "Ошибка Android-службы" : message;
    lastIssue = error;
    lastIssueAt = System.currentTimeMillis();
    state = "error";
    startId = null;
    probeId = null;
    releaseService();
    publish();
  }

  private void releaseService() {
    handler.removeCallbacks(watchdog);
    DcmBackgroundService current = service;
    // service is cleared before finish, so a later serviceDestroyed for this instance sees no
    // owner and returns early.
    service = null;
    serviceStartedAt = 0;
    if (current != null) current.finish();
  }

  void serviceDestroyed(DcmBackgroundService current) {
    // Only the owning service counts. The engine is left running, so a later serviceStarted
    // re-probes it instead of starting it again.
    if (service != current) return;
    service = null;
    serviceStartedAt = 0;
    handler.removeCallbacks(watchdog);
    startId = null;
    probeId = null;
    state = "error";
    lastIssue = "Android остановил фоновую службу";
    error = "Android остановил фоновую службу";
    lastIssueAt = System.currentTimeMillis();
    publish();
  }

  private final Runnable watchdog = new Runnable() {
    @Override
    public void run() {
      long now = SystemClock.uptimeMillis();
      // The stopping check comes first because it must run even after the service is gone.
      if (state.equals("stopping")) {
        if (now >= deadline) {
          fatal("Нет ответа от Node.js при остановке");
        } else {
          schedule(deadline - now);
        }
        return;
      }
      if (service == null || !isEnabled()) return;
      service.renewWakeLock();
      // The manager waits for bootstrap, polling each second, until the start deadline. After that
      // it enters recovery.
      if (!bootstrapped) {
        if (now >= deadline) recover("Ожидание готовности Node.js после запуска");
        else schedule(1_000);
        return;
      }
      // A start reply overdue past the deadline is abandoned, and a status probe decides what to
      // do next.
      if (startId != null) {
        if (now < deadline) schedule(deadline - now);
        else {
          startId = null;
          state = "checking";
          beginProbe();
        }
        return;
      }
      if (probeId != null) {
        if (now < probeDeadline) {
          schedule(probeDeadline - now);
          return;
        }
        // The timer fired long after the probe deadline, so the device was likely paused; probe again instead of counting a timeout
        if (now - probeDeadline > SCHEDULER_GRACE_MS) {
          Log.i(TAG, "Delayed Android timer; issue a fresh Node probe after pause");
          state = "checking";
          beginProbe();
          return;
        }
        // A timely timer with no reply counts as a real timeout.
        probeId = null;
        timeoutCount++;
        recover("Нет ответа на локальную проверку Node.js. Проверка будет повторена");
        return;
      }
      // No request is pending, so the watchdog waits for the next routine probe time.
      if (now < nextProbeAt) {
        schedule(nextProbeAt - now);
        return;
      }
      beginProbe();
    }
  };
}
