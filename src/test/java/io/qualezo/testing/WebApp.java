/*
 * Drives MainActivity under Robolectric for tests. start() gives the WebView shadow an installed
 * package and, when asked, swaps the Capacitor config for one with another server URL before the
 * activity is set up. post() and send() hand PluginCalls to the bridge with unique callback ids,
 * and the Replies handler captures each answer instead of passing it to JavaScript. reply(),
 * call() and until() poll those answers or a condition. Posted work advances only when idle()
 * drains the loopers, so every wait runs idle() between looks.
 */
package io.qualezo.testing;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;
import io.qualezo.dashboard.MainActivity;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity under Robolectric and calls its plugins the way the web app does: a
 * PluginCall handed to the bridge, answered through a MessageHandler that keeps the replies.
 */
public final class WebApp {
  /**
   * Static, so ids "cb1", "cb2", … never repeat across WebApp instances in one JVM, and one test's
   * replies cannot match another call.
   */
  private static final AtomicInteger CALLBACK_IDS = new AtomicInteger();

  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  public final Bridge bridge;
  /**
   * Every PluginCall made by post() is built with this handler, so all plugin answers land in its
   * list.
   */
  private final Replies handler;

  private WebApp(ActivityController<MainActivity> controller) {
    this.controller = controller;
    this.activity = controller.get();
    this.bridge = activity.getBridge();
    this.handler = new Replies(bridge);
  }

  public static WebApp start() {
    return start(null, null);
  }

  /** Starts MainActivity with the config's server.url replaced by appUrl (a local test server). */
  public static WebApp start(String appUrl) {
    return start(null, appUrl);
  }

  /**
   * Starts MainActivity as Android launches it with {@code launch} (null: from the launcher), with
   * the config's server.url replaced by {@code serverUrl} (null: as configured), e.g. a local server.
   */
  public static WebApp start(Intent launch, String serverUrl) {
    // Gives Robolectric's WebView shadow a current WebView package before the activity exists, so
    // code that asks for the installed WebView package during setup finds one.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // buildActivity only constructs the activity. The config must be swapped before setup() runs
    // onCreate, which is why the reflection happens between the two.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch);
    if (serverUrl != null) {
      try {
        // Loads the default config with the activity as context, overwrites its private serverUrl,
        // and puts the result into BridgeActivity's private config field. A renamed field fails
        // start() with IllegalStateException.
        CapConfig config = CapConfig.loadDefault(controller.get());
        Field url = CapConfig.class.getDeclaredField("serverUrl");
        url.setAccessible(true);
        url.set(config, serverUrl);
        Field field = BridgeActivity.class.getDeclaredField("config");
        field.setAccessible(true);
        field.set(controller.get(), config);
      } catch (ReflectiveOperationException error) {
        throw new IllegalStateException(error);
      }
    }
    // setup() drives the activity through create, start, post-create, resume and visible before
    // the WebApp reads its bridge.
    return new WebApp(controller.setup());
  }

  /** One answer of a plugin call: resolved with data, or rejected with a message and a code. */
  public static final class Reply {
    public final boolean success;
    public final JSObject data;
    public final String message;
    public final String code;

    /**
     * Reads "data" when success is true and "error" otherwise. A missing body becomes an empty
     * JSObject, so message and code are then null. Example:
     * {"success":false,"error":{"message":"No paper","code":"E1"}} gives success false, message
     * "No paper" and code "E1".
     */
    Reply(JSObject response) throws Exception {
      success = response.getBoolean("success");
      JSONObject body = response.optJSONObject(success ? "data" : "error");
      data = body == null ? new JSObject() : JSObject.fromJSONObject(body);
      message = data.optString("message", null);
      code = data.optString("code", null);
    }

    @Override
    public String toString() {
      return (success ? "resolved " : "rejected ") + data;
    }
  }

  /**
   * Overrides how MessageHandler delivers answers and records each one. The list is copy-on-write
   * because plugin threads may append while the test thread iterates it in repliesTo.
   */
  private static final class Replies extends MessageHandler {
    final List<JSObject> responses = new CopyOnWriteArrayList<>();

    Replies(Bridge bridge) {
      super(bridge, bridge.getWebView());
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult successResult, PluginResult errorResult) {
      try {
        JSObject response = new JSObject();
        response.put("callbackId", call.getCallbackId());
        // Success means only that there is no error result. A call answered with neither result is
        // recorded with just its callbackId and success true.
        response.put("success", errorResult == null);
        // As Capacitor's MessageHandler does: the result's own JSON is the data or the error.
        if (errorResult != null) {
          // Re-parses the result's JSON text. A parse failure surfaces as IllegalStateException on
          // the thread that answered.
          response.put("error", new JSObject(errorResult.toString()));
        } else if (successResult != null) {
          response.put("data", new JSObject(successResult.toString()));
        }
        responses.add(response);
      } catch (Exception error) {
        throw new IllegalStateException(error);
      }
    }

    /**
     * Returns every recorded answer for the id, in arrival order. A listener id collects one reply
     * per event.
     */
    List<Reply> repliesTo(String callbackId) {
      List<Reply> replies = new ArrayList<>();
      for (JSObject response : responses) {
        if (callbackId.equals(response.getString("callbackId"))) {
          try {
            replies.add(new Reply(response));
          } catch (Exception error) {
            throw new IllegalStateException(error);
          }
        }
      }
      return replies;
    }
  }

  /** Sends a call and returns its callback id; the answers come with {@link #replies}. */
  public String send(String pluginId, String methodName, JSObject data) {
    String callbackId = post(pluginId, methodName, data);
    // Runs the loopers once so that work the call posted, and often its answer, is done before
    // send returns.
    idle();
    return callbackId;
  }

  /** Like {@link #send}, but runs no looper: what the call posts to the main thread waits for {@link #idle}. */
  public String post(String pluginId, String methodName, JSObject data) {
    String callbackId = "cb" + CALLBACK_IDS.incrementAndGet();
    // Null data becomes an empty JSObject, so plugins always get an object.
    PluginCall call = new PluginCall(handler, pluginId, callbackId, methodName, data == null ? new JSObject() : data);
    bridge.callPluginMethod(pluginId, methodName, call);
    return callbackId;
  }

  public List<Reply> replies(String callbackId) {
    return handler.repliesTo(callbackId);
  }

  /** Calls a method and waits (running every looper) up to timeoutMs for its first answer. */
  public Reply call(String pluginId, String methodName, JSObject data, long timeoutMs) {
    String callbackId = send(pluginId, methodName, data);
    try {
      return reply(callbackId, timeoutMs);
    } catch (AssertionError noAnswer) {
      throw new AssertionError("no answer from " + pluginId + "." + methodName);
    }
  }

  /** Waits (running every looper) up to timeoutMs for the first answer to a sent call. */
  public Reply reply(String callbackId, long timeoutMs) {
    // Each round idles first, so an answer already queued is found without sleeping. The deadline
    // is checked only after a look, so a timeout of 0 still idles and checks once. The 10 ms sleep
    // lets plugin threads make progress between rounds.
    long deadline = System.currentTimeMillis() + timeoutMs;
    while (true) {
      idle();
      List<Reply> replies = replies(callbackId);
      if (!replies.isEmpty()) {
        return replies.get(0);
      }
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("no answer to " + callbackId);
      }
      sleep(10);
    }
  }

  public Reply call(String pluginId, String methodName, JSObject data) {
    // Default wait of 5000 ms.
    return call(pluginId, methodName, data, 5_000);
  }

  /** Adds an event listener as the web app does; the events arrive as replies to the returned id. */
  public String listen(String pluginId, String eventName) {
    // Every event arrives under the returned id: replies() gives them all, while reply() gives
    // only the first.
    return send(pluginId, "addListener", json("eventName", eventName));
  }

  /** A JSObject of key, value pairs: the data of a call as the web app sends it. */
  public static JSObject json(Object... pairs) {
    JSObject object = new JSObject();
    // Arguments alternate key, value: json("eventName", "tap") gives {"eventName":"tap"}. An odd
    // count throws ArrayIndexOutOfBoundsException, and a key that is not a String throws
    // ClassCastException.
    for (int i = 0; i < pairs.length; i += 2) {
      object.put((String) pairs[i], pairs[i + 1]);
    }
    return object;
  }

  /**
   * Calls a method of a JavaScript interface that the app added to its WebView, on a thread of its
   * own as WebView does, then runs every looper. Returns what the method returned.
   */
  public Object js(String interfaceName, String methodName, Object... args) {
    // Null when no interface has that name. The thread then fails at target.getClass(), and js()
    // throws IllegalStateException.
    Object target = Shadows.shadowOf(bridge.getWebView()).getJavascriptInterface(interfaceName);
    AtomicReference<Object> result = new AtomicReference<>();
    AtomicReference<Throwable> failure = new AtomicReference<>();
    Thread thread = new Thread(() -> {
      try {
        // The first declared method with that name and argument count wins. Argument types are not
        // checked, and inherited methods are not searched.
        for (Method method : target.getClass().getDeclaredMethods()) {
          if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
            method.setAccessible(true);
            result.set(method.invoke(target, args));
            return;
          }
        }
        throw new NoSuchMethodException(interfaceName + "." + methodName);
      } catch (InvocationTargetException error) {
        // Unwraps the reflection wrapper, so the caller sees the exception the interface method
        // threw.
        failure.set(error.getCause());
      } catch (Throwable error) {
        failure.set(error);
      }
    }, "JavaBridge");
    thread.start();
    try {
      // Waits for the method to finish before idle(), so whatever it posted to the main looper
      // runs before js() returns. A failure is rethrown only after that idle.
      thread.join();
    } catch (InterruptedException error) {
      Thread.currentThread().interrupt();
    }
    idle();
    if (failure.get() != null) {
      throw new IllegalStateException(failure.get());
    }
    return result.get();
  }

  /** Runs every looper until the condition holds, failing after timeoutMs. */
  public static void until(BooleanSupplier condition, long timeoutMs) {
    // Same polling as reply(): idle, check, then sleep 10 ms until the deadline passes.
    long deadline = System.currentTimeMillis() + timeoutMs;
    while (true) {
      idle();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("condition not met in " + timeoutMs + " ms");
      }
      sleep(10);
    }
  }

  /** Runs every looper (the main one and Capacitor's plugin thread) until none has work due. */
  public static void idle() {
    // At most 20 rounds. A round in which no looper had work ends early. Work that keeps posting
    // more work simply stops after the 20th round without failing.
    for (int round = 0; round < 20; round++) {
      boolean ran = false;
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        // A looper whose thread died (a plugin method that threw) has nothing left to run.
        if (!looper.getThread().isAlive()) {
          continue;
        }
        ShadowLooper shadow = Shadows.shadowOf(looper);
        // ShadowLooper.idle() runs only tasks due at the current clock time and does not advance
        // the clock, so delayed posts stay queued.
        if (!shadow.isIdle()) {
          ran = true;
          shadow.idle();
        }
      }
      if (!ran) {
        return;
      }
    }
  }

  public static void sleep(long ms) {
    try {
      // Restores the interrupt flag instead of throwing, so an interrupted wait just ends the
      // sleep early.
      Thread.sleep(ms);
    } catch (InterruptedException error) {
      Thread.currentThread().interrupt();
    }
  }

  /** The messages that the app logged under a tag, oldest first. */
  public static List<String> logs(String tag) {
    List<String> messages = new ArrayList<>();
    // Keeps only the message text, in the order ShadowLog recorded it, dropping level and
    // throwable.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
      messages.add(item.msg);
    }
    return messages;
  }
}
