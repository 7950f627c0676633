package io.qualezo.testing;

import android.content.pm.PackageInfo;
import android.os.Looper;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;
import io.qualezo.dashboard.MainActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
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
  private static final AtomicInteger CALLBACK_IDS = new AtomicInteger();

  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  public final Bridge bridge;
  private final Replies handler;

  private WebApp(ActivityController<MainActivity> controller) {
    this.controller = controller;
    this.activity = controller.get();
    this.bridge = activity.getBridge();
    this.handler = new Replies(bridge);
  }

  public static WebApp start() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return new WebApp(Robolectric.buildActivity(MainActivity.class).setup());
  }

  /** One answer of a plugin call: resolved with data, or rejected with a message and a code. */
  public static final class Reply {
    public final boolean success;
    public final JSObject data;
    public final String message;
    public final String code;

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
        response.put("success", errorResult == null);
        if (errorResult != null) {
          response.put("error", errorResult.getWrappedResult());
        } else if (successResult != null) {
          response.put("data", successResult.getWrappedResult());
        }
        responses.add(response);
      } catch (Exception error) {
        throw new IllegalStateException(error);
      }
    }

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
    String callbackId = "cb" + CALLBACK_IDS.incrementAndGet();
    PluginCall call = new PluginCall(handler, pluginId, callbackId, methodName, data == null ? new JSObject() : data);
    bridge.callPluginMethod(pluginId, methodName, call);
    idle();
    return callbackId;
  }

  public List<Reply> replies(String callbackId) {
    return handler.repliesTo(callbackId);
  }

  /** Calls a method and waits (running every looper) up to timeoutMs for its first answer. */
  public Reply call(String pluginId, String methodName, JSObject data, long timeoutMs) {
    String callbackId = send(pluginId, methodName, data);
    long deadline = System.currentTimeMillis() + timeoutMs;
    while (true) {
      idle();
      List<Reply> replies = replies(callbackId);
      if (!replies.isEmpty()) {
        return replies.get(0);
      }
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("no answer from " + pluginId + "." + methodName);
      }
      sleep(10);
    }
  }

  public Reply call(String pluginId, String methodName, JSObject data) {
    return call(pluginId, methodName, data, 5_000);
  }

  /** Adds an event listener as the web app does; the events arrive as replies to the returned id. */
  public String listen(String pluginId, String eventName) {
    JSObject data = new JSObject();
    data.put("eventName", eventName);
    String callbackId = "cb" + CALLBACK_IDS.incrementAndGet();
    PluginCall call = new PluginCall(handler, pluginId, callbackId, "addListener", data);
    bridge.callPluginMethod(pluginId, "addListener", call);
    idle();
    return callbackId;
  }

  /** Runs every looper (the main one and Capacitor's plugin thread) until none has work due. */
  public static void idle() {
    for (int round = 0; round < 20; round++) {
      boolean ran = false;
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        ShadowLooper shadow = Shadows.shadowOf(looper);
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
      Thread.sleep(ms);
    } catch (InterruptedException error) {
      Thread.currentThread().interrupt();
    }
  }

  /** The messages that the app logged under a tag, oldest first. */
  public static List<String> logs(String tag) {
    List<String> messages = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
      messages.add(item.msg);
    }
    return messages;
  }
}
