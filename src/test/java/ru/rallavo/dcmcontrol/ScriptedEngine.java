package ru.rallavo.dcmcontrol;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A Node engine written in the test, for the rules that need Node to stay silent or answer with
 * an error: it records what it is sent and answers each control command with what the test says.
 */
final class ScriptedEngine implements NodeEngine {
  final List<JSObject> commands = new ArrayList<>();
  final List<Long> commandTimes = new ArrayList<>();
  boolean bootstraps = true;
  /** Thrown once by the next start, then cleared. */
  RuntimeException startFailure;
  /** The reply data for a control command, or null to stay silent. */
  Function<JSObject, JSObject> answer = command -> lifecycle(command, "stop".equals(command.optString("action")) ? "stopped" : "running");
  private Consumer<JSObject> onMessage;

  NodeEngine.Factory factory() {
    return (context, onMessage, onFatal) -> {
      this.onMessage = onMessage;
      return this;
    };
  }

  static JSObject lifecycle(JSObject command, String lifecycle) {
    return new JSObject().put("id", command.optString("id"))
      .put("result", new JSObject().put("lifecycle", lifecycle));
  }

  @Override
  public void start() {
    RuntimeException failure = startFailure;
    startFailure = null;
    if (failure != null) throw failure;
    if (bootstraps) emit("bootstrapped", new JSArray());
  }

  @Override
  public void send(JSObject command) {
    commands.add(command);
    commandTimes.add(SystemClock.uptimeMillis());
    JSObject reply = answer.apply(command);
    if (reply == null) return;
    JSArray args = new JSArray();
    args.put(reply);
    emit("reply", args);
  }

  private void emit(String eventName, JSArray args) {
    onMessage.accept(new JSObject().put("eventName", eventName).put("args", args));
  }
}
