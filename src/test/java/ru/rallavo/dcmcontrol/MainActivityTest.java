/*
 * Checks that launching MainActivity registers the DcmBackground plugin on the Capacitor bridge,
 * so that a getStatus call answers with a stopped service that is still enabled.
 */
package ru.rallavo.dcmcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHarness.ShadowServiceWorkerController.class, AppHarness.RecordingWebView.class})
public class MainActivityTest {
  @Test
  public void launchRegistersDcmBackgroundOnTheBridge() throws Exception {
    AppHarness app = AppHarness.launch();

    JSObject answer = app.call("getStatus");
    // The README's start command shows this answer.
    System.out.println("DcmBackground.getStatus -> " + answer.getJSONObject("data"));

    // A fresh launch reports the service as stopped but enabled.
    assertTrue(answer.getBoolean("success"));
    JSONObject status = answer.getJSONObject("data");
    assertEquals("stopped", status.getString("state"));
    assertTrue(status.getBoolean("enabled"));
  }
}
