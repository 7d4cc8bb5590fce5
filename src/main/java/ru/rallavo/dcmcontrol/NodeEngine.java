/*
 * Abstracts the Node runtime. The factory wires the message and fatal callbacks, start launches
 * the runtime and send delivers control messages. By default, post accepts only the control event
 * and throws for any other name.
 */
package ru.rallavo.dcmcontrol;

import android.content.Context;

import com.getcapacitor.JSObject;

import java.util.function.Consumer;

interface NodeEngine {
  interface Factory {
    NodeEngine create(
      Context context,
      Consumer<JSObject> onMessage,
      Consumer<String> onFatal
    );
  }

  void start() throws Exception;

  void send(JSObject message) throws Exception;

  default void post(String eventName, JSObject data) throws Exception {
    if (eventName.equals("control")) send(data);
    else throw new UnsupportedOperationException(eventName);
  }
}
