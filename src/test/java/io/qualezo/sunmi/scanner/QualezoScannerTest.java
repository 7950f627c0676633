/*
 * Exercises the QualezoScanner plugin end to end under Robolectric. Each test sets up device
 * features (scanner app, posmanager binder service, back camera, NFC hardware), starts the app
 * through start() so ML Kit is initialised, then calls plugin methods and plays Android's part by
 * handing results, broadcasts and NFC tags back to MainActivity or the scan activity. Replies are
 * read per callback id only after the loopers are run, through WebApp.idle or idleMainLooper.
 * Process-wide state such as HcePhone.reply, the ML Kit context, the CameraX provider and the
 * posmanager entry outlives a test, so the tests set, shut down or remove it themselves.
 */
package io.qualezo.sunmi.scanner;

import static io.qualezo.testing.WebApp.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.IInterface;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.test.platform.app.InstrumentationRegistry;
import com.getcapacitor.JSObject;
import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import io.qualezo.testing.WebApp;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QualezoScannerTest {
  private static final String PLUGIN = "QualezoScanner";

  /** The phone on the reader: answers the app's ISO-DEP exchange with the reply the test sets. */
  @Implements(IsoDep.class)
  public static class HcePhone extends ShadowIsoDep {
    /**
     * Static, so the test can change the reply between tag dispatches; it keeps its value across
     * tests, and while it is null transceive returns null.
     */
    static byte[] reply;

    @Implementation
    @Override
    protected byte[] transceive(byte[] command) {
      // The same bytes are returned whatever command is sent; only the test that names this shadow
      // in @Config installs it.
      return reply;
    }
  }

  /**
   * Starts the app as Android starts its process: the manifest's ML Kit provider first, which
   * Robolectric does not start. Its context is process-wide, so it is started once.
   */
  private static WebApp start() {
    try {
      // getInstance throws IllegalStateException until the provider has run, and that is how a
      // context that has not started is detected.
      MlKitContext.getInstance();
    } catch (IllegalStateException notStarted) {
      Robolectric.buildContentProvider(MlKitInitProvider.class).create();
    }
    return WebApp.start();
  }

  private static void withNfc() {
    ShadowNfcAdapter.setNfcHardwareExists(true);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
  }

  /**
   * Runs queued work, then requires exactly one reply for the callback, so a missing answer or a
   * second resolve fails the test.
   */
  private static WebApp.Reply answer(WebApp app, String callbackId) {
    WebApp.idle();
    List<WebApp.Reply> replies = app.replies(callbackId);
    assertEquals(1, replies.size());
    return replies.get(0);
  }

  private static void installScannerApp(Context context) {
    // Registers a Sunmi scanner activity for the com.sunmi.scanner.qrscanner action in the default
    // category, which implicit activity resolution requires; without it startScan reports
    // SUNMI_SCANNER_NOT_AVAILABLE.
    ComponentName scanner = new ComponentName("com.sunmi.scanner", "com.sunmi.scanner.ScanActivity");
    IntentFilter filter = new IntentFilter("com.sunmi.scanner.qrscanner");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(context.getPackageManager()).addActivityIfNotPresent(scanner);
    shadowOf(context.getPackageManager()).addIntentFilterForActivity(scanner, filter);
  }

  private static void addBackCamera(Context context) {
    // Camera "0" faces back at FULL hardware level with two sizes in each format, so CameraX can
    // find a back camera and getCapabilities reports hasCamera.
    CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
    shadowOf(camera).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
    shadowOf(camera).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
    StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
    // Internal formats: YUV_420_888, PRIVATE (0x22) and BLOB (0x21, JPEG).
    for (int format : new int[] {ImageFormat.YUV_420_888, 0x22, 0x21}) {
      sizes.addOutputSize(format, new Size(320, 240)).addOutputSize(format, new Size(640, 480));
    }
    shadowOf(camera).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
    shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", camera);
  }

  /** The scan screen's texts in order: prompt, status, Cancel. */
  private static List<TextView> texts(View view, List<TextView> found) {
    // Depth-first with each parent before its children, so the list follows the view tree and
    // callers can index prompt 0, status 1 and Cancel 2.
    if (view instanceof TextView) {
      found.add((TextView) view);
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      texts(((ViewGroup) view).getChildAt(i), found);
    }
    return found;
  }

  private static List<TextView> texts(Activity activity) {
    return texts(activity.getWindow().getDecorView(), new ArrayList<>());
  }

  /** Runs the loopers until the condition holds (CameraX works on threads of its own). */
  private static void waitFor(BooleanSupplier condition) {
    // Each round idles the main looper 50 ms and sleeps 10 ms so other threads can progress; once
    // 5 seconds pass without the condition, the assertion fails the test.
    for (long deadline = System.currentTimeMillis() + 5_000; !condition.getAsBoolean(); WebApp.sleep(10)) {
      assertTrue(System.currentTimeMillis() < deadline);
      ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }
  }

  /** Android denies at once a runtime permission, and NFC reader mode, that the manifest lacks. */
  private static boolean declares(Context context, String permission) throws Exception {
    // requestedPermissions holds the uses-permission entries of the app's manifest.
    String[] declared = context.getPackageManager()
        .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
    return Arrays.asList(declared).contains(permission);
  }

  private static Tag tag(byte[] id, int tech) {
    // A tag with one technology, an empty extras bundle and handle 0; its id is the UID the scan
    // reports as hex.
    return Tag.createMockTag(id, new int[] {tech}, new Bundle[] {new Bundle()}, 0L);
  }

  /**
   * startLoyaltyScan as the web app calls it: the scan activity MainActivity started is run, the
   * operator acts on it, and its result goes back to MainActivity as Android returns it.
   */
  private static WebApp.Reply loyaltyScan(WebApp app, JSObject options, Consumer<QualezoLoyaltyScanActivity> operator) {
    // send returns the callback id without waiting, because the reply comes only after the scan
    // activity has finished.
    String callbackId = app.send(PLUGIN, "startLoyaltyScan", options);
    Intent started = shadowOf(app.activity).getNextStartedActivityForResult().intent;
    // Android starts only an activity that the manifest declares.
    assertEquals(QualezoLoyaltyScanActivity.class.getName(),
        app.activity.getPackageManager().resolveActivity(started, 0).activityInfo.name);
    // setup takes the activity through create, start and resume, as Android does on launch.
    ActivityController<QualezoLoyaltyScanActivity> scan =
        Robolectric.buildActivity(QualezoLoyaltyScanActivity.class, started).setup();
    // The operator callback runs on the resumed activity and must make it finish, by cancel, tag,
    // timeout or a refused permission.
    operator.accept(scan.get());
    WebApp.idle();
    // The result code and intent are read only once the activity is finishing, when they can no
    // longer change.
    assertTrue(scan.get().isFinishing());
    shadowOf(app.activity).receiveResult(started, shadowOf(scan.get()).getResultCode(), shadowOf(scan.get()).getResultIntent());
    // Drives the rest of the lifecycle, as Android does after finish, before the next scan in the
    // same test.
    scan.pause().stop().destroy();
    return answer(app, callbackId);
  }

  @Test
  public void startScanOpensTheScannerAppAndReturnsItsCodes() throws Exception {
    WebApp app = start();
    // Without a resolvable scanner activity the call fails at once.
    assertEquals("SUNMI_SCANNER_NOT_AVAILABLE", app.call(PLUGIN, "startScan", null).code);

    installScannerApp(app.activity);
    String callbackId = app.send(PLUGIN, "startScan", json("playSound", false));
    Intent scan = shadowOf(app.activity).getNextStartedActivityForResult().intent;
    assertEquals("com.sunmi.scanner.qrscanner", scan.getAction());
    // playSound false reaches the scanner as PLAY_SOUND false, and QR codes are switched on in the
    // same intent.
    assertFalse(scan.getBooleanExtra("PLAY_SOUND", true));
    assertTrue(scan.getBooleanExtra("IS_QR_CODE_ENABLE", false));

    // The scanner returns its codes under the data extra as a list of maps with TYPE and VALUE
    // keys; each becomes a result with source sunmi, in the same order, so index 1 is the QR code.
    ArrayList<HashMap<String, String>> codes = new ArrayList<>();
    codes.add(new HashMap<>(Map.of("TYPE", "EAN-13", "VALUE", "4006381333931")));
    codes.add(new HashMap<>(Map.of("TYPE", "QR_CODE", "VALUE", "CLUB-7")));
    shadowOf(app.activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("data", codes));
    WebApp.Reply reply = answer(app, callbackId);
    assertEquals(2, reply.data.getInteger("count").intValue());
    assertEquals("{\"type\":\"QR_CODE\",\"value\":\"CLUB-7\",\"source\":\"sunmi\"}",
        reply.data.getJSONArray("results").optJSONObject(1).toString());

    callbackId = app.send(PLUGIN, "startScan", null);
    scan = shadowOf(app.activity).getNextStartedActivityForResult().intent;
    // A cancelled result without data becomes SUNMI_SCAN_CANCELLED.
    shadowOf(app.activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
    assertEquals("SUNMI_SCAN_CANCELLED", answer(app, callbackId).code);
  }

  @Test
  public void startScanOnACiontekUsesTheScanHeadBroadcastsAndTimesOut() throws Exception {
    // A binder service named posmanager makes the plugin take the Ciontek path; the entry is
    // removed in finally because the registry is static.
    ShadowServiceManager.addBinderService("posmanager", IInterface.class, () -> null);
    try {
      WebApp app = start();
      // Earlier broadcasts are cleared so the configuration broadcast sits at index 0 and the
      // trigger at index 1.
      shadowOf(app.activity).clearBroadcastIntents();
      String callbackId = app.send(PLUGIN, "startScan", json("timeout", 3));
      List<Intent> sent = shadowOf(app.activity).getBroadcastIntents();
      assertEquals("ACTION_BAR_SCANCFG", sent.get(0).getAction());
      // The scan mode is set to 3, and the requested timeout of 3 travels on the trigger
      // broadcast.
      assertEquals(3, sent.get(0).getIntExtra("EXTRA_SCAN_MODE", 0));
      assertEquals("ACTION_BAR_TRIGSCAN", sent.get(1).getAction());
      assertEquals(3, sent.get(1).getIntExtra("timeout", 0));

      // The scan head sends raw bytes (encode mode 3); only EXTRA_SCAN_LENGTH of them count.
      app.activity.sendBroadcast(new Intent("ACTION_BAR_SCAN")
          .putExtra("EXTRA_SCAN_ENCODE_MODE", 3)
          .putExtra("EXTRA_SCAN_DATA", "4006381333931\r\n".getBytes(StandardCharsets.ISO_8859_1))
          .putExtra("EXTRA_SCAN_LENGTH", 13));
      WebApp.Reply reply = answer(app, callbackId);
      // Counting 13 bytes drops the trailing CR LF, and the value is reported with type UNKNOWN
      // and source ciontek.
      assertEquals("{\"type\":\"UNKNOWN\",\"value\":\"4006381333931\",\"source\":\"ciontek\"}",
          reply.data.getJSONArray("results").optJSONObject(0).toString());

      callbackId = app.send(PLUGIN, "startScan", json("timeout", 3));
      // The plugin waits one second past the scan head's own timeout.
      ShadowLooper.idleMainLooper(3900, TimeUnit.MILLISECONDS);
      // After 3.9 s of a 3 s scan plus the one-second margin nothing has answered; the next 100 ms
      // reaches 4 s and brings the timeout reply.
      assertTrue(app.replies(callbackId).isEmpty());
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
      assertEquals("CIONTEK_SCAN_TIMEOUT", answer(app, callbackId).code);
    } finally {
      // Reads the private static map by name, since ShadowServiceManager offers no call that
      // removes an entry.
      ReflectionHelpers.<Map<String, ?>>getStaticField(ShadowServiceManager.class, "binderServices").remove("posmanager");
    }
  }

  @Test
  public void loyaltyScanRunsTheCameraUntilTheOperatorCancels() throws Exception {
    WebApp app = start();
    addBackCamera(app.activity);
    // Granted up front, so the scan opens the camera without a permission dialog.
    shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    // With NFC off, the camera is the only input and only Cancel can end the scan.
    WebApp.Reply reply = loyaltyScan(app, json("enableNfc", false, "prompt", "Show your card"), scan -> {
      // CameraX binds the preview and the ML Kit analyser to the camera; Robolectric gives the
      // preview no surface, so no frame reaches the barcode scanner.
      List<TextView> screen = texts(scan);
      assertEquals("Show your card", screen.get(0).getText().toString());
      // Waits until the status text reads Scanning..., then presses the third text, Cancel.
      waitFor(() -> "Scanning...".contentEquals(screen.get(1).getText()));
      screen.get(2).performClick();
    });
    assertEquals("SUNMI_LOYALTY_SCAN_CANCELLED", reply.code);
    assertEquals("Scan cancelled by operator.", reply.message);
    // The CameraX provider is process-wide; it is shut down so its threads stop before the next
    // test.
    ProcessCameraProvider.getInstance(app.activity).get().shutdownAsync().get(5, TimeUnit.SECONDS);
  }

  @Test
  public void loyaltyScanReturnsTheNfcTagUidOrTimesOut() throws Exception {
    // Set before start, because NfcAdapter keeps the first answer it gives.
    withNfc();
    WebApp app = start();
    assertTrue(declares(app.activity, Manifest.permission.NFC));
    WebApp.Reply reply = loyaltyScan(app, json("enableCamera", false), scan ->
        shadowOf(NfcAdapter.getDefaultAdapter(scan)).dispatchTagDiscovered(
            tag(new byte[] {0x04, (byte) 0xA1, (byte) 0xFF}, TagTechnology.NFC_A)));
    // The UID bytes 04 A1 FF come back as upper-case hex without separators, with type NFC_TAG and
    // source nfc.
    assertEquals("{\"type\":\"NFC_TAG\",\"value\":\"04A1FF\",\"source\":\"nfc\"}",
        reply.data.getJSONArray("results").optJSONObject(0).toString());

    reply = loyaltyScan(app, json("enableCamera", false, "timeoutMs", 1500), scan -> {
      // With timeoutMs 1500 the activity is still open at 1200 ms and finishes once the looper
      // passes 1500 ms.
      ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
      assertFalse(scan.isFinishing());
      ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    });
    assertEquals("SUNMI_LOYALTY_SCAN_TIMEOUT", reply.code);

    // Both channels: a refused camera leaves the scan on NFC, and the resume after the permission
    // dialog asks no second time.
    reply = loyaltyScan(app, new JSObject(), scan -> {
      // Empty options leave both camera and NFC on, so the scan opens by asking for the camera.
      ShadowActivity.PermissionsRequest asked = shadowOf(scan).getLastRequestedPermission();
      scan.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
      InstrumentationRegistry.getInstrumentation().callActivityOnPause(scan);
      InstrumentationRegistry.getInstrumentation().callActivityOnResume(scan);
      // The same request object after pause and resume shows that the resume issued no new
      // request.
      assertSame(asked, shadowOf(scan).getLastRequestedPermission());
      shadowOf(NfcAdapter.getDefaultAdapter(scan)).dispatchTagDiscovered(tag(new byte[] {0x04, 0x2B}, TagTechnology.NFC_A));
    });
    // The scan still finished through NFC after the camera was refused.
    assertEquals("042B", reply.data.getJSONArray("results").optJSONObject(0).getString("value"));
  }

  @Test
  public void loyaltyScanEndsWhenNoInputCanRun() throws Exception {
    WebApp app = start();
    // With both inputs off, the call itself is rejected and no scan activity is started.
    assertEquals("SUNMI_LOYALTY_SCAN_INVALID_OPTIONS",
        app.call(PLUGIN, "startLoyaltyScan", json("enableNfc", false, "enableCamera", false)).code);
    // Without NFC hardware the scan activity ends by itself with SUNMI_NFC_NOT_AVAILABLE, so the
    // operator does nothing.
    assertEquals("SUNMI_NFC_NOT_AVAILABLE", loyaltyScan(app, json("enableCamera", false), scan -> { }).code);

    // The operator refuses the camera permission that the scan asks for.
    JSObject cameraOnly = json("enableNfc", false);
    // Checked first because Android refuses an undeclared permission without showing a dialog,
    // which would leave no request to answer.
    assertTrue(declares(app.activity, Manifest.permission.CAMERA));
    assertEquals("SUNMI_CAMERA_PERMISSION_DENIED", loyaltyScan(app, cameraOnly, scan -> {
      // The scan asks for the camera permission alone.
      assertEquals(Manifest.permission.CAMERA, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
      scan.onRequestPermissionsResult(shadowOf(scan).getLastRequestedPermission().requestCode,
          new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
    }).code);

    // Granted, but the device has no camera: CameraX finds none, and the scan gives up after three binds.
    shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    // waitFor keeps the loopers running while CameraX retries on its own threads, until the
    // activity finishes.
    assertEquals("SUNMI_CAMERA_BIND_FAILED", loyaltyScan(app, cameraOnly, scan -> waitFor(scan::isFinishing)).code);
    ProcessCameraProvider.getInstance(app.activity).get().shutdownAsync().get(5, TimeUnit.SECONDS);
  }

  @Test
  @Config(shadows = HcePhone.class)
  public void hardwareScanningForwardsScanHeadAndNfcReadsWhileInFront() throws Exception {
    // Hardware scanning runs inside MainActivity with no scan activity; the two listeners collect
    // hardwareScan and nfcTap events.
    withNfc();
    WebApp app = start();
    String scans = app.listen(PLUGIN, "hardwareScan");
    String taps = app.listen(PLUGIN, "nfcTap");
    // A session id containing a space is refused as SCANNER_INVALID_SESSION; till-1 is accepted
    // and switches on reader mode.
    assertEquals("SCANNER_INVALID_SESSION", app.call(PLUGIN, "setHardwareScanning", json("sessionId", "till 1", "enabled", true)).code);
    assertTrue(app.call(PLUGIN, "setHardwareScanning", json("sessionId", "till-1", "enabled", true)).success);
    ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(app.activity));
    assertTrue(nfc.isInReaderMode());

    // The Sunmi scan head delivers its code as a string data extra.
    Intent scanHead = new Intent("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED").putExtra("data", "4006381333931");
    app.activity.sendBroadcast(scanHead);
    WebApp.idle();
    // A phone holding the loyalty card answers the app's SELECT with the credential, then without.
    HcePhone.reply = new byte[] {'C', 'L', 'U', 'B', '7', (byte) 0x90, 0x00};
    // An ISO-DEP tag whose phone answers with the credential becomes a hardwareScan event of type
    // NFC_HCE.
    nfc.dispatchTagDiscovered(tag(new byte[] {1, 2, 3, 4}, TagTechnology.ISO_DEP));
    HcePhone.reply = new byte[] {0x69, (byte) 0x85};
    // A 6985 reply and then a plain NFC-A tag without ISO-DEP become nfcTap events, noCredential
    // and unsupported, in that order.
    nfc.dispatchTagDiscovered(tag(new byte[] {1, 2, 3, 4}, TagTechnology.ISO_DEP));
    nfc.dispatchTagDiscovered(tag(new byte[] {5, 6, 7, 8}, TagTechnology.NFC_A));
    // Every event carries the session id; replace strips the prefix that Reply.toString puts
    // before each entry.
    assertEquals("[{\"type\":\"UNKNOWN\",\"value\":\"4006381333931\",\"source\":\"sunmi\",\"sessionId\":\"till-1\"}, "
        + "{\"type\":\"NFC_HCE\",\"value\":\"CLUB7\",\"source\":\"nfc\",\"sessionId\":\"till-1\"}]",
        app.replies(scans).toString().replace("resolved ", ""));
    assertEquals("[{\"status\":\"noCredential\",\"sessionId\":\"till-1\"}, {\"status\":\"unsupported\",\"sessionId\":\"till-1\"}]",
        app.replies(taps).toString().replace("resolved ", ""));

    // In the background nothing is read; back in front the session goes on; switched off, it ends.
    app.controller.pause();
    // Paused, reader mode is off, and the scan-head broadcast adds no event, so the count stays at
    // 2.
    assertFalse(nfc.isInReaderMode());
    app.activity.sendBroadcast(scanHead);
    WebApp.idle();
    assertEquals(2, app.replies(scans).size());
    // Resume restarts forwarding without another setHardwareScanning call.
    app.controller.resume();
    app.activity.sendBroadcast(scanHead);
    WebApp.idle();
    assertEquals(3, app.replies(scans).size());
    assertTrue(app.call(PLUGIN, "setHardwareScanning", json("sessionId", "till-1", "enabled", false)).success);
    // Switching off ends reader mode and scan-head forwarding alike, so the count stays at 3.
    assertFalse(nfc.isInReaderMode());
    app.activity.sendBroadcast(scanHead);
    WebApp.idle();
    assertEquals(3, app.replies(scans).size());
  }

  @Test
  public void getCapabilitiesReportsScannerNfcAndCamera() {
    withNfc();
    WebApp app = start();
    installScannerApp(app.activity);
    shadowOf(NfcAdapter.getDefaultAdapter(app.activity)).setEnabled(true);
    addBackCamera(app.activity);
    // With the Sunmi scanner app, enabled NFC and a back camera every flag is true; no posmanager
    // service is registered here, and hasCiontekScanner is false.
    assertEquals("{\"hasSunmiScanner\":true,\"hasCiontekScanner\":false,\"internalScannerVendor\":\"sunmi\","
        + "\"hasNfc\":true,\"nfcEnabled\":true,\"hasCamera\":true}",
        app.call(PLUGIN, "getCapabilities", null).data.toString());
  }

  @Test
  public void playLoyaltyAcceptedSoundPlaysTheTone() {
    List<String> written = new ArrayList<>();
    // Robolectric hands each AudioTrack write to this listener, recorded as its byte length and
    // sample rate.
    ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> written.add(pcm.length + " bytes at " + format.getSampleRate()));
    WebApp app = start();
    assertTrue(app.call(PLUGIN, "playLoyaltyAcceptedSound", null).success);
    // Playback runs on its own, so the test waits for the plugin's log line; then 22050 × 0.3 =
    // 6615 samples × 2 bytes = 13230 bytes, in one write.
    waitFor(() -> WebApp.logs("QualezoLoyaltySound").contains("Acceptance audio playback started on media output"));
    // 300 ms of 16-bit mono samples at 22050 Hz.
    assertEquals("[13230 bytes at 22050]", written.toString());
  }
}
