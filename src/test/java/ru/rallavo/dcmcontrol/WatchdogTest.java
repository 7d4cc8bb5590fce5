/*
 * Drives DcmNodeManager through AppHarness with a ScriptedEngine in place of Node, then moves
 * Robolectric's clock forward and checks the reported state, error text and watchdog counters. The
 * timing checks use the gaps between the moments each command reached the engine. Each test
 * changes what node answers, or whether it answers at all, to reach timeouts, failed starts,
 * missing bootstrap, unanswered stops and a destroyed service.
 */
package ru.rallavo.dcmcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 5: DcmNodeManager's watchdog and recovery, on Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHarness.ShadowServiceWorkerController.class, AppHarness.RecordingWebView.class})
public class WatchdogTest {
  // Shared by started() and gaps(): the harness is launched with its factory, so every command the
  // manager sends is recorded here.
  private final ScriptedEngine node = new ScriptedEngine();

  // Grants the permissions before launch, then calls the plugin's start and starts the service, so
  // each test begins from a running backend unless node is scripted otherwise.
  private AppHarness started() {
    AppHarness.grant(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
    AppHarness app = AppHarness.launch(node.factory());
    app.call("start");
    app.startService();
    return app;
  }

  // Uses the uptime recorded per command at send, so n matching commands give n-1 gaps; for
  // example, status commands at 15000, 30000 and 45000 give [15000, 15000].
  private List<Long> gaps(String action) {
    List<Long> times = new ArrayList<>();
    for (int i = 0; i < node.commands.size(); i++) {
      if (node.commands.get(i).optString("action").equals(action)) times.add(node.commandTimes.get(i));
    }
    List<Long> gaps = new ArrayList<>();
    for (int i = 1; i < times.size(); i++) gaps.add(times.get(i) - times.get(i - 1));
    return gaps;
  }

  @Test
  public void probesEveryFifteenSecondsAndRecoversFromATimeout() throws Exception {
    AppHarness app = started();
    assertEquals("running", app.status().getString("state"));
    AppHarness.advance(45_000);
    assertEquals(List.of(15_000L, 15_000L), gaps("status"));

    // With no reply, the probe sent 15 s later goes unanswered, and 10 s after that the manager
    // reports recovering with one timeout.
    node.answer = command -> null;
    AppHarness.advance(15_000 + 10_000);
    JSONObject status = app.status();
    assertEquals("recovering", status.getString("state"));
    assertEquals(1, status.getJSONObject("watchdog").getInt("timeoutCount"));

    // Replies come back as running, so within the next 15 s the manager returns to running and
    // counts one recovery.
    node.answer = command -> ScriptedEngine.lifecycle(command, "running");
    AppHarness.advance(15_000);
    status = app.status();
    assertEquals("running", status.getString("state"));
    assertEquals(1, status.getJSONObject("watchdog").getInt("recoveryCount"));
  }

  @Test
  public void failedStartsBackOffFifteenThirtyThenSixtySeconds() throws Exception {
    // Start always fails with an error while every other command reports stopped, so no start ever
    // succeeds.
    node.answer = command -> command.optString("action").equals("start")
      ? new JSObject().put("id", command.optString("id")).put("error", "Порт занят")
      : ScriptedEngine.lifecycle(command, "stopped");
    AppHarness app = started();
    assertEquals("Порт занят", app.status().getString("error"));

    // Retries land at 15, 45, 105 and 165 s after the first start, so 170 s holds four gaps, with
    // the wait staying at 60 s once it gets there.
    AppHarness.advance(170_000);

    assertEquals(List.of(15_000L, 30_000L, 60_000L, 60_000L), gaps("start"));
    assertEquals("recovering", app.status().getString("state"));
  }

  @Test
  public void nodeThatNeverBootstrapsIsRecoveredAfterFortyFiveSeconds() throws Exception {
    node.bootstraps = false;
    AppHarness app = started();
    // Still starting at 44 s; the extra second reaches the 45 s limit.
    AppHarness.advance(44_000);
    assertEquals("starting", app.status().getString("state"));

    AppHarness.advance(1_000);

    JSONObject status = app.status();
    assertEquals("recovering", status.getString("state"));
    assertEquals("Ожидание готовности Node.js после запуска", status.getString("error"));
  }

  @Test
  public void engineWhoseStartThrewStartsAgainOnTheNextStart() throws Exception {
    // The failure is thrown by the first engine start only; startFailure is cleared, so the second
    // start succeeds.
    node.startFailure = new IllegalStateException("Нет библиотеки Node.js");
    AppHarness app = started();
    assertEquals("Нет библиотеки Node.js", app.status().getString("error"));

    app.call("start");
    app.startService();

    assertEquals("running", app.status().getString("state"));
  }

  @Test
  public void unansweredStopEndsInErrorAfterFifteenSeconds() throws Exception {
    AppHarness app = started();
    // Silenced before the stop, so the stop never gets a reply and the manager stays in stopping
    // until the 15 s limit ends it in error with foreground off.
    node.answer = command -> null;
    assertEquals("stopping", app.call("stop").getJSONObject("data").getString("state"));
    assertEquals("Остановка бэкенда", BackgroundServiceTest.notificationText());

    AppHarness.advance(15_000);

    JSONObject status = app.status();
    assertEquals("error", status.getString("state"));
    assertEquals("Нет ответа от Node.js при остановке", status.getString("error"));
    assertFalse(status.getBoolean("foreground"));
  }

  @Test
  public void serviceDestroyedByAndroidIsAnError() throws Exception {
    AppHarness app = started();

    app.service.destroy();
    AppHarness.idle();

    JSONObject status = app.status();
    assertEquals("error", status.getString("state"));
    assertEquals("Android остановил фоновую службу", status.getString("error"));
    assertTrue(status.getJSONObject("watchdog").getString("lastIssue").startsWith("Android"));
  }
}
