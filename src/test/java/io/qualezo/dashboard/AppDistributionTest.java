/*
 * Checks the app-distribution plugin through the bridge. It covers how the plugin reports the
 * install source and version, and which Intents it starts to open the store listing, an APK link
 * and the unknown-sources setting. It also runs the debug-only store update simulation through
 * download, install and relaunch. Started Intents are popped from the shadow activity by started,
 * which also requires each to start a new task.
 */
package io.qualezo.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import com.getcapacitor.JSObject;
import io.qualezo.testing.WebApp;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppDistributionTest {
  private static final String PLUGIN = "QualezoAppDistribution";
  /**
   * Web address of the store listing, used when no store app can take the market link.
   */
  private static final String PLAY_WEB = "https://play.google.com/store/apps/details?id=io.qualezo.dashboard";

  private static Intent started(WebApp app) {
    // Pops the next queued Intent; if none was started, the getFlags call below throws.
    Intent intent = shadowOf(app.activity).getNextStartedActivity();
    assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    return intent;
  }

  @Test
  public void reportsThePlayInstallAndOpensTheStoreTheApkAndTheInstallSetting() {
    WebApp app = WebApp.start();
    // With both installer fields set to the store package, the plugin reports the source as
    // google-play.
    shadowOf(app.activity.getPackageManager()).setInstallSourceInfo("io.qualezo.dashboard", "com.android.vending", "com.android.vending");
    shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
    JSObject info = app.call(PLUGIN, "getDistributionInfo", null).data;
    assertEquals("io.qualezo.dashboard", info.getString("packageName"));
    assertEquals("com.android.vending", info.getString("installerPackageName"));
    assertEquals("google-play", info.getString("distributionSource"));
    assertEquals("1.0.0", info.getString("appVersion"));
    assertEquals("1", info.getString("appBuild"));
    assertTrue(info.getBool("canRequestPackageInstalls"));
    assertFalse(info.getBool("playUpdateSimulation"));

    assertTrue(app.call(PLUGIN, "openPlayStoreListing", null).data.getBool("opened"));
    Intent market = started(app);
    assertEquals(Intent.ACTION_VIEW, market.getAction());
    assertEquals(Uri.parse("market://details?id=io.qualezo.dashboard"), market.getData());
    String apk = "https://downloads.posapp.example/qualezo.apk";
    assertTrue(app.call(PLUGIN, "openApkDownload", new JSObject().put("url", apk)).data.getBool("opened"));
    assertEquals(Uri.parse(apk), started(app).getData());
    // A URL of only whitespace is refused with a code rather than opened.
    assertEquals("APP_DISTRIBUTION_MISSING_URL", app.call(PLUGIN, "openApkDownload", new JSObject().put("url", " ")).code);
    assertTrue(app.call(PLUGIN, "openInstallUnknownAppsSettings", null).data.getBool("opened"));
    Intent settings = started(app);
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals(Uri.parse("package:io.qualezo.dashboard"), settings.getData());

    // No store app: the listing opens in a browser; nothing to open an APK link with: not opened.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "org.browser";
    browser.activityInfo.name = "org.browser.Main";
    shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_WEB)), browser);
    assertTrue(app.call(PLUGIN, "openPlayStoreListing", null).data.getBool("opened"));
    assertEquals(Uri.parse(PLAY_WEB), started(app).getData());
    assertFalse(app.call(PLUGIN, "openApkDownload", new JSObject().put("url", apk)).data.getBool("opened"));
  }

  @Test
  public void thePlayUpdateSimulationDownloadsAndInstallsThroughTheFakeManager() {
    WebApp app = WebApp.start();
    // The simulation is refused until the app is flagged debuggable.
    assertEquals("APP_DISTRIBUTION_SIMULATION_UNAVAILABLE", app.call(PLUGIN, "setPlayUpdateSimulation", null).code);
    app.activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    assertTrue(app.call(PLUGIN, "setPlayUpdateSimulation", null).data.getBool("enabled"));
    JSObject info = app.call(PLUGIN, "getPlayUpdateInfo", null).data;
    assertEquals("available", info.getString("availability"));
    assertEquals(2, (int) info.getInteger("availableVersionCode"));
    assertTrue(info.getBool("flexibleAllowed"));

    // Returns an id under which every playUpdateState event is collected.
    String events = app.listen(PLUGIN, "playUpdateState");
    assertEquals("accepted", app.call(PLUGIN, "startPlayUpdate", new JSObject().put("mode", "flexible")).data.getString("outcome"));
    // 3.5 s of main-looper time lets the simulated download reach downloaded before
    // completePlayUpdate is called.
    ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
    assertEquals("downloaded", app.call(PLUGIN, "getPlayUpdateInfo", null).data.getString("installStatus"));
    assertEquals("accepted", app.call(PLUGIN, "completePlayUpdate", null).data.getString("outcome"));
    // Progress comes as playUpdateState events, through to the install.
    List<String> states = app.replies(events).stream()
      .map(reply -> reply.data.getString("installStatus")).distinct().collect(Collectors.toList());
    assertEquals(List.of("pending", "downloading", "downloaded", "installing", "installed"), states);
    // 50,331,648 bytes is 48 MiB; at least one event reports the download as complete.
    assertTrue(app.replies(events).stream().anyMatch(reply -> reply.data.optLong("bytesDownloaded") == 50_331_648L
      && reply.data.optLong("totalBytesToDownload") == 50_331_648L));
    // The installed app is relaunched: the activity is made again, with a new bridge.
    ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
    assertTrue(app.activity.isDestroyed());
    assertEquals(2, WebApp.logs("QualezoStartup").stream().filter(line -> line.startsWith("stage=bridge-created")).count());
  }
}
