package ru.rallavo.dcmcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Launches MainActivity under Robolectric and talks to its Capacitor bridge the way the web app
 * does: messages go into the "androidBridge" MessageHandler, answers come back as the
 * window.Capacitor.fromNative scripts that the WebView evaluates.
 */
final class AppHarness {
  /** The host's Android System WebView: its service worker controller has no provider here. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    public static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** Keeps every script the WebView evaluates, not only the last one. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    static final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  final MainActivity activity;
  /** The service Android started last. */
  ServiceController<DcmBackgroundService> service;
  private final MessageHandler bridge;
  private int callbacks;

  private AppHarness(MainActivity activity) {
    this.activity = activity;
    WebView webView = activity.getBridge().getWebView();
    bridge = (MessageHandler) ((ShadowWebView) shadowOf(webView)).getJavascriptInterface("androidBridge");
  }

  /** Launches the app with a fresh process-wide DcmNodeManager running the real Node engine. */
  static AppHarness launch() {
    ReflectionHelpers.setStaticField(DcmNodeManager.class, "instance", null);
    return start();
  }

  /** Launches the app with a DcmNodeManager whose Node engine the test writes. */
  static AppHarness launch(NodeEngine.Factory engines) {
    ReflectionHelpers.setStaticField(DcmNodeManager.class, "instance",
      new DcmNodeManager(RuntimeEnvironment.getApplication(), engines));
    return start();
  }

  private static AppHarness start() {
    RecordingWebView.scripts.clear();
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    return new AppHarness(controller.get());
  }

  /**
   * Plays Android's part after DcmNodeManager asked for the foreground service: builds
   * DcmBackgroundService with the intent it was handed and runs its start command.
   */
  ServiceController<DcmBackgroundService> startService() {
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    if (intent == null) throw new AssertionError("No service was started");
    service = Robolectric.buildService(DcmBackgroundService.class, intent).create().startCommand(0, 1);
    idle();
    return service;
  }

  /** Runs what is due on the main looper. */
  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets the clock run on, with everything that falls due on the way. */
  static void advance(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** The current status, through the plugin's getStatus. */
  JSONObject status() {
    return call("getStatus").optJSONObject("data");
  }

  /** Grants runtime permissions as the user would have earlier. */
  static void grant(String... permissions) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
  }

  /** Waits for the permission prompt that a plugin call opens. */
  ShadowActivity.PermissionsRequest prompt() throws InterruptedException {
    for (int i = 0; i < 500; i++) {
      idle();
      ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      if (request != null) return request;
      Thread.sleep(10);
    }
    throw new AssertionError("No permission prompt");
  }

  /** Answers the permission prompt that is open, as Android does when the user chooses. */
  void answerPermissions(boolean granted) throws InterruptedException {
    ShadowActivity.PermissionsRequest request = prompt();
    int[] results = new int[request.requestedPermissions.length];
    if (granted) grant(request.requestedPermissions);
    else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
    Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
  }

  /** Posts a plugin call and returns its callback id without waiting for the answer. */
  String post(String method, JSObject options) {
    String callbackId = "cb" + ++callbacks;
    bridge.postMessage(new JSObject().put("type", "message").put("callbackId", callbackId)
      .put("pluginId", "DcmBackground").put("methodName", method).put("options", options).toString());
    return callbackId;
  }

  /** Calls a plugin method and waits for its answer: {success, data} or {success:false, error}. */
  JSObject call(String method, JSObject options) {
    String callbackId = post(method, options);
    return await(callbackId);
  }

  JSObject call(String method) {
    return call(method, new JSObject());
  }

  /** Waits until the plugin thread and the main looper have answered the given call. */
  JSObject await(String callbackId) {
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      List<JSObject> answers = answers(callbackId);
      if (!answers.isEmpty()) return answers.get(answers.size() - 1);
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("No answer to " + callbackId);
  }

  /** Registers a JavaScript listener for a plugin event; its events come under the returned id. */
  String listen(String eventName) {
    String callbackId = post("addListener", new JSObject().put("eventName", eventName));
    // addListener gives no answer: a later call answered means the plugin thread took it.
    call("getStatus");
    RecordingWebView.scripts.clear();
    return callbackId;
  }

  /** Every answer the WebView got for a callback id, oldest first. */
  static List<JSObject> answers(String callbackId) {
    List<JSObject> found = new ArrayList<>();
    for (String script : new ArrayList<>(RecordingWebView.scripts)) {
      if (!script.startsWith("window.Capacitor.fromNative(")) continue;
      try {
        JSObject answer = new JSObject(script.substring(28, script.length() - 1));
        if (callbackId.equals(answer.optString("callbackId"))) found.add(answer);
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    }
    return found;
  }

  /** The data of the events a listener got, oldest first. */
  static List<JSONObject> events(String listenerId) {
    List<JSONObject> data = new ArrayList<>();
    for (JSObject answer : answers(listenerId)) data.add(answer.optJSONObject("data"));
    return data;
  }
}
