/*
 * Drives the DcmBackground plugin through AppHarness to check that start, stop, initialize and
 * refresh move the foreground service, its notification, its wake lock and the reported status
 * together. Each test launches MainActivity and posts plugin calls. It plays Android's part by
 * starting DcmBackgroundService with the intent the app asked for, then reads the call answers and
 * the events a "status" listener received. running() is the shared setup for tests that need the
 * service already up. A listener must be registered before the step it watches, since listen
 * clears the recorded scripts.
 */
package ru.rallavo.dcmcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.PowerManager;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

/** Jobs 2-4: start, stop and status of the background service, from the plugin call. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHarness.ShadowServiceWorkerController.class, AppHarness.RecordingWebView.class})
public class BackgroundServiceTest {
  // Reduces a status listener's events to their state strings, oldest first, so a test can check
  // the order of transitions.
  static List<String> states(String listener) {
    List<String> states = new ArrayList<>();
    for (JSONObject status : AppHarness.events(listener)) states.add(status.optString("state"));
    return states;
  }

  // Reads the text of the notification posted under id 201; if nothing was posted under that id,
  // the test fails with a NullPointerException.
  static String notificationText() {
    NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    Notification shown = shadowOf(notifications).getNotification(201);
    return shown.extras.getString(Notification.EXTRA_TEXT);
  }

  // Both permissions are granted before launch so that start opens no prompt; start only asks for
  // the service, so startService must follow before the service runs.
  static AppHarness running() {
    AppHarness.grant(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
    AppHarness app = AppHarness.launch();
    app.call("start");
    app.startService();
    return app;
  }

  @Test
  public void startBringsNodeToRunningInTheForeground() throws Exception {
    AppHarness.grant(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
    AppHarness app = AppHarness.launch();
    String listener = app.listen("status");

    // Start answers at once with "starting"; "running" appears only after the service's start
    // command has run in startService.
    JSObject answer = app.call("start");
    assertTrue(answer.getBoolean("success"));
    assertEquals("starting", answer.getJSONObject("data").getString("state"));
    ServiceController<DcmBackgroundService> service = app.startService();

    JSONObject status = app.status();
    assertEquals("running", status.getString("state"));
    assertTrue(status.getBoolean("nodeAvailable"));
    assertTrue(status.getBoolean("foreground"));
    // The listener must have seen "starting" and ended on "running", so states published on the
    // way reach listeners in order.
    assertTrue(states(listener).contains("starting"));
    assertEquals("running", states(listener).get(states(listener).size() - 1));
    Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals(R.drawable.ic_dcm_service, foreground.getSmallIcon().getResId());
    assertEquals("DCM Control Node", foreground.extras.getString(Notification.EXTRA_TITLE));
    // The newest wake lock created must still be held while the service is running.
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());
  }

  @Test
  public void startIsRefusedWithoutBluetoothPermission() throws Exception {
    // No permissions are granted here, so start has to ask, and the test refuses the prompt.
    AppHarness app = AppHarness.launch();
    String call = app.post("start", new JSObject());
    app.answerPermissions(false);

    JSObject answer = app.await(call);
    assertFalse(answer.getBoolean("success"));
    // The refusal comes back as the call's error, and no service start was requested.
    assertEquals("Для фоновой службы разрешите доступ к устройствам Bluetooth",
      answer.getJSONObject("error").getString("message"));
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
  }

  @Test
  public void initializeWhileDisabledOnlyReports() throws Exception {
    // Stopping first leaves the service disabled when initialize runs.
    AppHarness app = AppHarness.launch();
    app.call("stop");

    JSObject answer = app.call("initialize");

    assertFalse(answer.getJSONObject("data").getBoolean("enabled"));
    assertEquals("stopped", answer.getJSONObject("data").getString("state"));
    // While the service is disabled, initialize neither prompts for permissions nor starts the
    // service.
    assertNull(shadowOf(app.activity).getLastRequestedPermission());
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
  }

  @Test
  public void stopEndsTheServiceAndStartBringsItBack() throws Exception {
    AppHarness app = running();
    DcmBackgroundService first = app.service.get();
    String listener = app.listen("status");

    // Stop answers with the intermediate "stopping"; "stopped" is what the next status call reads.
    assertEquals("stopping", app.call("stop").getJSONObject("data").getString("state"));

    JSONObject status = app.status();
    assertEquals("stopped", status.getString("state"));
    assertFalse(status.getBoolean("foreground"));
    // Exactly two transitions, with no repeats, were published for the stop.
    assertEquals(List.of("stopping", "stopped"), states(listener));
    assertTrue(shadowOf(first).isStoppedBySelf());
    // The wake lock taken for the first run is released on stop.
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

    app.call("start");
    app.startService();
    assertEquals("running", app.status().getString("state"));

    // The notification's "Остановить" action, delivered by Android to the running service.
    Notification.Action action = shadowOf(app.service.get()).getLastForegroundNotification().actions[0];
    // The first notification action is the stop button. Sending its PendingIntent queues a service
    // start, which startCommand with start id 2 then delivers to the running service.
    assertEquals("Остановить", action.title.toString());
    action.actionIntent.send();
    app.service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
    AppHarness.idle();
    assertEquals("stopped", app.status().getString("state"));
    assertTrue(shadowOf(app.service.get()).isStoppedBySelf());
  }

  @Test
  public void refreshProbesNodeAndEveryPublishReachesListenersAndNotification() throws Exception {
    AppHarness app = running();
    // With no hub connected, the notification shows the no-hub text right from the start.
    assertEquals("Нет соединения с хабом", notificationText());
    String listener = app.listen("status");
    // After five seconds without a probe, the watchdog's last confirmation is at least 5000 ms
    // old.
    AppHarness.advance(5_000);
    assertTrue(app.status().getJSONObject("watchdog").getLong("confirmedAgeMs") >= 5_000);

    JSObject answer = app.call("refresh");

    // refresh answers while its probe is still pending, so the answer carries a pendingRequestId.
    // By the next status call Node has replied, which resets the confirmation age to 0 and clears
    // the pending id.
    assertFalse(answer.getJSONObject("data").getJSONObject("watchdog").isNull("pendingRequestId"));
    JSONObject status = app.status();
    assertEquals(0, status.getJSONObject("watchdog").getLong("confirmedAgeMs"));
    assertTrue(status.getJSONObject("watchdog").isNull("pendingRequestId"));
    assertEquals("running", status.getJSONObject("node").getString("lifecycle"));
    assertFalse(status.getJSONObject("node").getJSONObject("hub").getBoolean("connected"));
    // The publishes reached the listener, and the notification keeps the no-hub text because the
    // hub is still disconnected.
    assertFalse(AppHarness.events(listener).isEmpty());
    assertEquals("Нет соединения с хабом", notificationText());
  }
}
