/*
 * Stand-in for the Node.js mobile runtime of @capawesome/capacitor-nodejs, whose own Nodejs class
 * loads nodejs-mobile's Android native libraries, which can't load here. It plays the app's Node
 * backend plainly: start succeeds once, then the engine is ready and the backend says
 * "bootstrapped"; a "control" message {id, action} is answered with a "reply" from the backend's
 * own lifecycle ("start" makes it running, "stop" stopped, "status" leaves it). Other events are
 * taken as delivered. Everything reaches the app through NodejsPlugin.notifyMessageListeners.
 */
package io.capawesome.capacitorjs.plugins.nodejs;

import android.content.Context;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import io.capawesome.capacitorjs.plugins.nodejs.classes.CustomExceptions;
import io.capawesome.capacitorjs.plugins.nodejs.classes.events.MessageEvent;
import io.capawesome.capacitorjs.plugins.nodejs.classes.options.SendOptions;
import io.capawesome.capacitorjs.plugins.nodejs.classes.options.StartOptions;
import io.capawesome.capacitorjs.plugins.nodejs.interfaces.EmptyCallback;

import org.json.JSONObject;

public class Nodejs {
    private final NodejsPlugin plugin;
    private boolean started;
    private boolean ready;
    private String lifecycle = "stopped";

    public Nodejs(NodejsPlugin plugin, Context context, NodejsConfig config) {
        this.plugin = plugin;
    }

    public void start(StartOptions options, EmptyCallback callback) {
        if (started) {
            callback.error(CustomExceptions.NODE_ALREADY_RUNNING);
            return;
        }
        started = true;
        callback.success();
        ready = true;
        plugin.notifyReadyListeners();
        emit("bootstrapped", new JSArray());
    }

    public boolean isReady() {
        return ready;
    }

    public void send(SendOptions options) throws Exception {
        if (!ready) throw CustomExceptions.NODE_NOT_READY;
        if (!options.getEventName().equals("control")) return;
        JSONObject command = options.getArgs().getJSONObject(0);
        JSObject reply = new JSObject().put("id", command.optString("id"));
        switch (command.optString("action")) {
            case "start" -> lifecycle = "running";
            case "stop" -> lifecycle = "stopped";
            case "status" -> { }
            default -> reply.put("error", "Unknown control action: " + command.optString("action"));
        }
        if (!reply.has("error")) {
            reply.put("result", new JSObject().put("lifecycle", lifecycle).put("hub", new JSObject().put("connected", false)));
        }
        JSArray args = new JSArray();
        args.put(reply);
        emit("reply", args);
    }

    public void handleOnPause() {}

    public void handleOnResume() {}

    private void emit(String eventName, JSArray args) {
        plugin.notifyMessageListeners(new MessageEvent(eventName, args));
    }
}
