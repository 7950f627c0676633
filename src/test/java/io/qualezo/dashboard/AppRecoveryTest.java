/*
 * Tests what the app does when the web app cannot load. It covers a JavaScript interface and a
 * plugin that probe the server, reload or open the fallback page, and keep the offline-ready flag.
 * It also covers the WebViewClient's handling of main-frame failures, the cached POS shell served
 * by request interception, and the start-up watchdog. A loopback HttpServer, started before each
 * test, answers every path with the status held in health and logs "METHOD uri" into requests, so
 * tests can choose the probe result and count probes. network switches the shadow connectivity
 * online or offline, and request and error build minimal WebView objects.
 */
package io.qualezo.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;
import io.qualezo.testing.ShadowServiceWorkerController;
import io.qualezo.testing.ShadowUiThreadWebView;
import io.qualezo.testing.WebApp;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUiThreadWebView.class)
public class AppRecoveryTest {
  private static final String RECOVERY = "QualezoRecoveryAndroidInterface";
  private static final String POS = "https://dashboard.posapp.example/pos";
  private static final String ERROR_PAGE = "https://localhost/capacitor-fallback.html";
  /**
   * A page that marks itself as a ready POS shell with verified hydration and loads a script from
   * the build folder, so it is accepted for caching.
   */
  private static final String SHELL = "<html lang=\"en\"><head><title>Qualezo POS</title>"
    + "<script src=\"/_next/static/chunks/main.js\"></script></head><body data-offline-pos-shell-ready=\"true\""
    + " data-offline-pos-hydration-source=\"verified\"><h1>Point of sale</h1></body></html>";
  /**
   * Attribute that a served shell carries when it was served because the app could not be reached.
   */
  private static final String UNREACHABLE_MARK = "data-qualezo-app-unreachable=\"true\"";

  private HttpServer server;
  /**
   * Status sent for every request, 200 until a test changes it; atomic because the server's
   * handler thread reads it.
   */
  private final AtomicInteger health = new AtomicInteger(200);
  /**
   * Thread-safe because the server thread appends while the test thread reads.
   */
  private final List<String> requests = new CopyOnWriteArrayList<>();
  private String appUrl;

  @Before
  public void startServer() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
      // -1 sends the status with no body.
      exchange.sendResponseHeaders(health.get(), -1);
      exchange.close();
    });
    server.start();
    // The probe goes to /api/health on this origin.
    appUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/pos";
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  @Test
  public void theFallbackPageProbesReloadsAndDiscardsTheShellThroughTheRecoveryInterface() {
    WebApp app = WebApp.start(appUrl);
    WebView webView = app.bridge.getWebView();
    // Each reachability check sends one HEAD to /api/health and is true for 200 and false for 503.
    assertEquals(appUrl, app.js(RECOVERY, "getAppUrl"));
    assertEquals(true, app.js(RECOVERY, "checkAppReachability"));
    assertEquals(List.of("HEAD /api/health"), requests);
    health.set(503);
    assertEquals(false, app.js(RECOVERY, "checkAppReachability"));

    app.js(RECOVERY, "openOfflineFallback");
    assertEquals(ERROR_PAGE, webView.getUrl());
    app.js(RECOVERY, "reloadApp");
    assertEquals(appUrl, webView.getUrl());

    assertEquals(false, app.js(RECOVERY, "hasOfflinePosReady"));
    app.js(RECOVERY, "markOfflinePosReady");
    assertEquals(true, app.js(RECOVERY, "hasOfflinePosReady"));
    assertTrue(QualezoOfflinePosShellCache.write(app.activity, SHELL, POS));
    // A cached shell whose build file is gone is discarded (shell and flag), only while the POS shows.
    app.js(RECOVERY, "discardOfflinePosShell", "https://dashboard.posapp.example/_next/static/chunks/main.js");
    assertEquals(true, app.js(RECOVERY, "hasOfflinePosReady"));
    webView.loadUrl(POS);
    // With the POS page current, discarding clears the flag and moves to the fallback page.
    app.js(RECOVERY, "discardOfflinePosShell", "https://dashboard.posapp.example/_next/static/chunks/main.js");
    assertEquals(false, app.js(RECOVERY, "hasOfflinePosReady"));
    assertEquals(ERROR_PAGE, webView.getUrl());
  }

  @Test
  public void theAppRecoveryPluginReloadsOnTheUiThreadAndKeepsTheReadyFlag() {
    WebApp app = WebApp.start(appUrl);
    WebView webView = app.bridge.getWebView();
    // Starts from the fallback page so that reloadApp visibly moves back to appUrl.
    webView.loadUrl(ERROR_PAGE);
    assertTrue(app.call("QualezoAppRecovery", "reloadApp", null).success);
    assertEquals(appUrl, webView.getUrl());
    assertEquals(appUrl, app.call("QualezoAppRecovery", "getAppUrl", null).data.getString("url"));
    assertFalse(app.call("QualezoAppRecovery", "hasOfflinePosReady", null).data.getBool("ready"));
    assertTrue(app.call("QualezoAppRecovery", "markOfflinePosReady", null).success);
    assertTrue(app.call("QualezoAppRecovery", "hasOfflinePosReady", null).data.getBool("ready"));
  }

  @Test
  public void mainFrameFailuresAreProbedThenReloadedOrServedFromTheCachedShell() {
    WebApp app = WebApp.start(appUrl);
    // Recovery only runs while the window has focus, as the unfocused failure below shows.
    app.controller.windowFocusChanged(true);
    network(app, true);
    WebViewClient client = app.bridge.getWebViewClient();
    WebView webView = app.bridge.getWebView();
    // Subresource failures, non-network errors and failures while the window has no focus start
    // no recovery (checked past the 4.5 s resume grace).
    client.onReceivedError(webView, request(POS + "/app.js", false), error(WebViewClient.ERROR_HOST_LOOKUP));
    client.onReceivedError(webView, request(POS, true), error(WebViewClient.ERROR_UNSUPPORTED_SCHEME));
    app.controller.windowFocusChanged(false);
    client.onReceivedError(webView, request(POS, true), error(WebViewClient.ERROR_HOST_LOOKUP));
    app.controller.windowFocusChanged(true);
    // Idling past the 4.5 s grace, plus a short wait, leaves time for any probe to reach the
    // server; an empty request log proves none did.
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    WebApp.sleep(200);
    assertTrue(requests.isEmpty());

    // Capacitor shows the error page at once; three failed probes of /api/health later, the
    // cached POS shell is loaded instead.
    assertTrue(QualezoOfflinePosShellCache.write(app.activity, SHELL, POS));
    health.set(503);
    // The fallback page shows at once. After three probes answered 503, the cached shell is loaded
    // at the POS address; until polls for up to 10 s.
    client.onReceivedError(webView, request(POS, true), error(WebViewClient.ERROR_HOST_LOOKUP));
    assertEquals(ERROR_PAGE, webView.getUrl());
    WebApp.until(() -> POS.equals(webView.getUrl()), 10_000);
    assertEquals(3, requests.size());

    // A 5xx page still finishes loading; the server answers again, so the app URL is reloaded.
    health.set(200);
    requests.clear();
    // An HTTP 503 on the main frame is still followed by onPageFinished. The fallback page then
    // shows, one probe gets 200, and appUrl is reloaded.
    client.onReceivedHttpError(webView, request(appUrl, true),
      new WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", Map.of(), null));
    client.onPageFinished(webView, appUrl);
    assertEquals(ERROR_PAGE, webView.getUrl());
    WebApp.until(() -> appUrl.equals(webView.getUrl()), 5_000);
    assertEquals(List.of("HEAD /api/health"), requests);
  }

  @Test
  public void offlineTheCachedShellIsServedByInterceptionAndCachedAgainClean() throws Exception {
    WebApp app = WebApp.start();
    app.controller.windowFocusChanged(true);
    network(app, false);
    WebViewClient client = app.bridge.getWebViewClient();
    WebView webView = app.bridge.getWebView();
    JSObject shell = new JSObject().put("html", SHELL).put("baseUrl", POS).put("appVersion", "4.2.0");
    // A look-alike error page and a shell whose base is not the POS path are both refused and
    // leave the ready flag unset. put returns the same object, so the third call sends the shell
    // with the POS base.
    JSObject errorPage = new JSObject().put("baseUrl", POS).put("html", SHELL.replace("Qualezo POS", "502 Bad Gateway"));
    assertFalse(app.call("QualezoAppRecovery", "cacheOfflinePosShell", errorPage).data.getBool("cached"));
    assertFalse(app.call("QualezoAppRecovery", "cacheOfflinePosShell", shell.put("baseUrl", appUrl)).data.getBool("cached"));
    assertFalse(app.call("QualezoAppRecovery", "hasOfflinePosReady", null).data.getBool("ready"));
    assertTrue(app.call("QualezoAppRecovery", "cacheOfflinePosShell", shell.put("baseUrl", POS)).data.getBool("cached"));

    // Offline, the service worker's main-frame request for /pos gets the shell as stored.
    String offline = html(ShadowServiceWorkerController.client().shouldInterceptRequest(request(POS, true)));
    // The stored shell is served with a guard script injected first in the head, and with no
    // unreachable mark.
    assertTrue(offline.startsWith("<html lang=\"en\"><head><script data-qualezo-cached-shell-asset-guard=\"true\">"));
    assertFalse(offline.contains(UNREACHABLE_MARK));
    // Only main-frame requests are answered from the cache; a subresource gets null and goes to
    // the network.
    assertNull(client.shouldInterceptRequest(webView, request(POS, false)));

    // A main-frame failure reloads /pos, served once from the cache and marked unreachable.
    client.onReceivedError(webView, request(POS, true), error(WebViewClient.ERROR_CONNECT));
    WebApp.idle();
    assertEquals(POS, webView.getUrl());
    String served = html(client.shouldInterceptRequest(webView, request(POS, true)));
    assertEquals(1, count(served, UNREACHABLE_MARK));

    // The web app caches the page it shows now; the stored copy drops the offline markings.
    String call = app.send("QualezoAppRecovery", "cacheOfflinePosShell", null);
    shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(served));
    assertTrue(app.reply(call, 5_000).data.getBool("cached"));
    // Re-caching the marked page stores it clean: it is served again exactly as the first offline
    // copy.
    assertEquals(offline, html(client.shouldInterceptRequest(webView, request(POS, true))));
    client.onReceivedError(webView, request(POS, true), error(WebViewClient.ERROR_CONNECT));
    WebApp.idle();
    String again = html(client.shouldInterceptRequest(webView, request(POS, true)));
    // A second failure gives the same marked page, with one mark, not two.
    assertEquals(served, again);
  }

  @Test
  public void theInitialNavigationWatchdogRecoversAStartThatNeverLoads() {
    WebApp app = WebApp.start();
    // Without window focus the watchdog waits, so 13 s later the WebView is still on POS.
    ShadowLooper.idleMainLooper(13, TimeUnit.SECONDS);
    assertEquals(POS, app.bridge.getWebView().getUrl());
    // It waits for the window to be in front, then leaves the stalled navigation for the error page.
    app.controller.windowFocusChanged(true);
    // Once the window has focus, the stalled navigation times out within a second: the watchdog
    // logs the timeout and loads the fallback page.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertTrue(WebApp.logs("QualezoStartup").stream().anyMatch(line -> line.startsWith("stage=initial-navigation-timeout")));
    assertEquals(ERROR_PAGE, app.bridge.getWebView().getUrl());

    // Any page start counts as progress.
    WebApp started = WebApp.start();
    started.controller.windowFocusChanged(true);
    // A page start, even with no finish, keeps the watchdog from firing in the same 13 s.
    started.bridge.getWebViewClient().onPageStarted(started.bridge.getWebView(), POS, null);
    ShadowLooper.idleMainLooper(13, TimeUnit.SECONDS);
    assertEquals(POS, started.bridge.getWebView().getUrl());
  }

  private static void network(WebApp app, boolean online) {
    ConnectivityManager connectivity = app.activity.getSystemService(ConnectivityManager.class);
    // Offline is a capabilities object with no transport or capability. Online adds Wi-Fi,
    // internet and validated.
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    if (online) {
      shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
  }

  private static WebResourceRequest request(String url, boolean mainFrame) {
    // Only the URL and the main-frame flag vary; every request is a GET with no headers, gesture
    // or redirect.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  private static WebResourceError error(int code) {
    // Only the error code matters here; the description is a fixed string.
    return new WebResourceError() {
      @Override public int getErrorCode() { return code; }
      @Override public CharSequence getDescription() { return "net::ERR"; }
    };
  }

  private static String html(WebResourceResponse response) throws Exception {
    // Reads the whole body as UTF-8; the response must not be null, and its stream is used up.
    return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
  }

  private static int count(String text, String part) {
    // Pattern.quote matches the mark literally, and the -1 limit keeps trailing empty pieces, so a
    // mark at the very end still counts. For example, "AxA" split on "A" gives three pieces, so
    // the count is 2.
    return text.split(Pattern.quote(part), -1).length - 1;
  }
}
