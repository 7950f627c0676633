package io.qualezo.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.WindowInsetsController;
import android.webkit.WebView;
import com.getcapacitor.JSObject;
import io.qualezo.testing.ShadowServiceWorkerController;
import io.qualezo.testing.WebApp;
import java.util.concurrent.TimeUnit;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
  private static final String[] PLUGINS = {
    "QualezoLaunchTransition", "QualezoNotifications", "QualezoAppDistribution", "QualezoAppRecovery",
    "CiontekPrinter", "SunmiPrinter", "QualezoPrinterBridge", "QualezoSdkPrinter", "QualezoScanner",
    "SunmiCustomerDisplay", "QualezoSecondaryDisplay", "SumUpPayment", "VivaPayment", "VivaLocalTerminal",
    "LocalTerminalListener",
  };

  private static boolean webContentReadyLogged() {
    return WebApp.logs("QualezoStartup").stream().anyMatch(line -> line.startsWith("stage=web-content-ready"));
  }

  @Test
  public void startsTheBridgeHoldsTheSplashAndRegistersEveryPlugin() {
    WebApp app = WebApp.start();

    List<String> stages = WebApp.logs("QualezoStartup");
    String[] expected = {"splash-installed", "plugins-registered", "bridge-created", "sumup-initialized", "native-splash-held"};
    for (int i = 0; i < expected.length; i++) {
      assertTrue(stages.get(i), stages.get(i).startsWith("stage=" + expected[i] + " "));
    }
    for (String plugin : PLUGINS) {
      assertNotNull(plugin, app.bridge.getPlugin(plugin));
    }
    assertNull(app.bridge.getPlugin("QualezoMicrophone"));
    assertEquals("https://dashboard.posapp.example/pos", app.bridge.getAppUrl());
    assertEquals("https://localhost/capacitor-fallback.html", app.bridge.getErrorUrl());

    WebView webView = app.bridge.getWebView();
    assertEquals(100, webView.getSettings().getTextZoom());
    assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
    assertNotNull(shadowOf(webView).getJavascriptInterface("QualezoRecoveryAndroidInterface"));
    assertNotNull(shadowOf(webView).getJavascriptInterface("QualezoStatusBarAndroidInterface"));
    assertTrue(app.bridge.getWebViewClient() instanceof QualezoBridgeWebViewClient);
    assertNotNull(ShadowServiceWorkerController.client());
    assertTrue(WebApp.logs("QualezoSecondaryDisplay").contains("Startup customer display skipped because startup is disabled"));

    // System bars: edge to edge, bars shown again by a swipe (the status bar hidden by default).
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
      app.activity.getWindow().getInsetsController().getSystemBarsBehavior());

    // The splash stays until the web app reports content, or the 12 s safety timeout.
    ShadowLooper.idleMainLooper(11_900, TimeUnit.MILLISECONDS);
    assertFalse(webContentReadyLogged());
    ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    assertTrue(WebApp.logs("QualezoStartup").get(stages.size()).contains("route=safety-timeout"));

    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.microphone", true);
    WebApp withMicrophone = WebApp.start();
    assertEquals("prompt", withMicrophone.call("QualezoMicrophone", "checkPermissions", new JSObject()).data.getString("microphone"));
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    assertEquals("granted", withMicrophone.call("QualezoMicrophone", "checkPermissions", new JSObject()).data.getString("microphone"));
  }

  @Test
  public void contentReadyFromTheWebAppReleasesTheSplash() {
    WebApp app = WebApp.start();
    assertFalse(webContentReadyLogged());

    JSObject timings = new JSObject();
    timings.put("route", "/pos");
    timings.put("webReadyElapsedMs", 850);
    timings.put("firstContentfulPaintMs", 420.5);
    assertTrue(app.call("QualezoLaunchTransition", "contentReady", timings).success);

    List<String> stages = WebApp.logs("QualezoStartup");
    assertTrue(stages.get(stages.size() - 1).endsWith(
      "route=/pos webReadyElapsedMs=850.0 firstContentfulPaintMs=420.5"));
    // The later safety timeout finds the splash released and logs nothing more.
    ShadowLooper.idleMainLooper(13, TimeUnit.SECONDS);
    assertEquals(stages.size(), WebApp.logs("QualezoStartup").size());
  }
}
