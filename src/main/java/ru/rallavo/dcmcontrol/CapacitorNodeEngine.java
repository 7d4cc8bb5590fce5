/*
 * Wraps a Node.js runtime from the Capawesome Capacitor plugin so native code can run it outside a
 * WebView plugin call. The constructor builds the runtime in manual start mode and passes in an
 * anonymous NodejsPlugin whose overrides log readiness and forward every incoming message to the
 * supplied consumer. start() launches the engine and reports startup failures through the error
 * consumer. Outgoing data goes through post(), which wraps it in an envelope the runtime's send
 * expects.
 */
package ru.rallavo.dcmcontrol;

import android.content.Context;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import io.capawesome.capacitorjs.plugins.nodejs.Nodejs;
import io.capawesome.capacitorjs.plugins.nodejs.NodejsConfig;
import io.capawesome.capacitorjs.plugins.nodejs.NodejsPlugin;
import io.capawesome.capacitorjs.plugins.nodejs.classes.events.MessageEvent;
import io.capawesome.capacitorjs.plugins.nodejs.classes.options.SendOptions;
import io.capawesome.capacitorjs.plugins.nodejs.classes.options.StartOptions;
import io.capawesome.capacitorjs.plugins.nodejs.interfaces.EmptyCallback;

import java.util.function.Consumer;

final class CapacitorNodeEngine implements NodeEngine {
  private final Nodejs runtime;
  private final Consumer<String> error;
  /**
   * The anonymous NodejsPlugin replaces the usual listener notification, so Node messages reach
   * only the message consumer. Manual start mode means the engine is launched only by the
   * runtime.start call in start().
   */
  CapacitorNodeEngine(Context context, Consumer<JSObject> message, Consumer<String> error) { this.error = error; NodejsConfig config = new NodejsConfig(); config.setStartMode("manual"); runtime = new Nodejs(new NodejsPlugin() { @Override public void notifyReadyListeners() { Log.i("DcmBackground", "Node bridge ready"); } @Override public void notifyMessageListeners(MessageEvent event) { message.accept(event.toJSObject()); } }, context.getApplicationContext(), config); }
  /**
   * Only the exception message is passed on, so a failure whose message is null reaches the
   * consumer as null.
   */
  @Override public void start() { runtime.start(new StartOptions(), new EmptyCallback() { @Override public void success() { Log.i("DcmBackground", "Node engine thread started"); } @Override public void error(Exception e) { CapacitorNodeEngine.this.error.accept(e.getMessage()); } }); }
  /**
   * Every send goes out under the fixed event name "control".
   */
  @Override public void send(JSObject message) throws Exception { post("control", message); }
  /**
   * Builds {"eventName": name, "args": [data]} as the data of a synthetic PluginCall, so the
   * payload becomes the single argument of the named event.
   */
  @Override public void post(String eventName, JSObject data) throws Exception { JSArray args = new JSArray(); args.put(data); JSObject envelope = new JSObject(); envelope.put("eventName", eventName); envelope.put("args", args); runtime.send(new SendOptions(new PluginCall(null, "DcmBackground", "internal", "send", envelope))); }
}
