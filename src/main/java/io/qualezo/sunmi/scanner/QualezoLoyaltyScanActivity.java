/*
 * Runs one scan session that ends with the first NFC tag ID or camera barcode value, or with a
 * cancel, timeout or error, returned to the caller as an activity result. onCreate reads the
 * intent options, builds the view tree in code, looks up the NFC adapter and starts camera
 * permission and CameraX binding; onResume and onPause switch NFC reader mode and the camera
 * binding on and off around each visible period. Every finishing path goes through finishSuccess
 * or finishCancelled, and the delivered flag they set makes the first one win while later NFC,
 * barcode, retry and timeout callbacks return early.
 */
package io.qualezo.sunmi.scanner;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QualezoLoyaltyScanActivity extends ComponentActivity {

  /**
   * Input extras: both channels default to on and the timeout to 20000 ms, as read in onCreate.
   */
  public static final String EXTRA_ENABLE_NFC = "enableNfc";
  public static final String EXTRA_ENABLE_CAMERA = "enableCamera";
  public static final String EXTRA_TIMEOUT_MS = "timeoutMs";
  public static final String EXTRA_PROMPT = "prompt";

  /**
   * Output extras: finishSuccess sets the three result keys with RESULT_OK, finishCancelled the
   * two error keys with RESULT_CANCELED.
   */
  public static final String EXTRA_RESULT_TYPE = "resultType";
  public static final String EXTRA_RESULT_VALUE = "resultValue";
  public static final String EXTRA_RESULT_SOURCE = "resultSource";
  public static final String EXTRA_ERROR_CODE = "errorCode";
  public static final String EXTRA_ERROR_MESSAGE = "errorMessage";

  private static final String TAG = "QualezoLoyaltyScan";
  private static final int REQUEST_CAMERA = 9191;
  /**
   * With the check in bindCamera's failure path, this allows three bind attempts in all, separated
   * by two 350 ms retry delays.
   */
  private static final int MAX_CAMERA_BIND_ATTEMPTS = 3;
  private static final long CAMERA_BIND_RETRY_DELAY_MS = 350;

  /**
   * Main-looper handler, so the timeout and the camera retry run on the UI thread and can be
   * removed in onDestroy.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable timeoutRunnable = () -> finishCancelled(
      "SUNMI_LOYALTY_SCAN_TIMEOUT",
      "No NFC tag or QR/barcode was detected before timeout."
  );

  /**
   * Skips the rebind if a result was delivered during the retry delay.
   */
  private final Runnable cameraRetryRunnable = () -> {
    if (this.delivered) return;
    bindCamera();
  };

  private Typeface geistMedium;
  private Typeface geistBold;

  private NfcAdapter nfcAdapter;
  private ProcessCameraProvider cameraProvider;
  private BarcodeScanner barcodeScanner;
  private ExecutorService cameraExecutor;

  private int timeoutMs;
  private boolean enableNfc;
  private boolean enableCamera;
  /**
   * Set by the first finish call; every later result path checks it and returns.
   */
  private boolean delivered;
  /**
   * The permission dialog pauses and resumes the activity, so without this flag onResume would ask
   * again while the first request is pending.
   */
  private boolean cameraPermissionRequestInFlight;
  /**
   * True while ML Kit processes a frame; analyzeImage drops frames until the completion listener
   * clears it.
   */
  private boolean frameInFlight;
  /**
   * Counts consecutive failed binds; reset to zero on success.
   */
  private int cameraBindAttempts;

  private PreviewView previewView;
  private View scanFrame;
  private ObjectAnimator pulseAnimator;
  private TextView statusView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    loadFonts();

    Intent intent = getIntent();
    enableNfc = intent.getBooleanExtra(EXTRA_ENABLE_NFC, true);
    enableCamera = intent.getBooleanExtra(EXTRA_ENABLE_CAMERA, true);
    // Negative values clamp to 0, and 0 disables the timeout below.
    timeoutMs = Math.max(0, intent.getIntExtra(EXTRA_TIMEOUT_MS, 20000));

    // Finishes before any UI or hardware setup, so nothing needs undoing.
    if (!enableNfc && !enableCamera) {
      finishCancelled(
          "SUNMI_LOYALTY_SCAN_INVALID_OPTIONS",
          "No active scan channel was requested."
      );
      return;
    }

    String prompt = intent.getStringExtra(EXTRA_PROMPT);
    if (TextUtils.isEmpty(prompt)) {
      if (enableNfc && enableCamera) {
        prompt = "Tap NFC tag or show QR/barcode";
      } else if (enableNfc) {
        prompt = "Tap NFC tag";
      } else {
        prompt = "Show QR/barcode to camera";
      }
    }

    buildUi(prompt);

    if (enableNfc) {
      nfcAdapter = NfcAdapter.getDefaultAdapter(this);
      // With no adapter, nfcAdapter stays null and enableNfcReader does nothing, leaving the
      // camera as the only channel.
      if (nfcAdapter == null) {
        Log.w(TAG, "NFC adapter not available on this device.");
        if (!enableCamera) {
          finishCancelled("SUNMI_NFC_NOT_AVAILABLE", "NFC is not available on this device.");
          return;
        }
        setStatus("NFC unavailable, camera scan active");
      }
    }

    if (enableCamera) {
      barcodeScanner = BarcodeScanning.getClient();
      // Created before ensureCameraStarted because bindCamera hands it to the image analyzer.
      cameraExecutor = Executors.newSingleThreadExecutor();
      ensureCameraStarted();
    }

    // The timeout counts from creation, not from when the camera is ready.
    if (timeoutMs > 0) {
      handler.postDelayed(timeoutRunnable, timeoutMs);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reader mode is turned on again on each resume because onPause turns it off.
    enableNfcReader();
    // onPause clears cameraProvider, so null here means the camera must be bound again; after a
    // denied permission enableCamera is false and this is skipped.
    if (enableCamera && cameraProvider == null && !delivered) {
      ensureCameraStarted();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    disableNfcReader();
    if (cameraProvider != null) {
      cameraProvider.unbindAll();
      // Clearing the provider is what makes onResume rebind.
      cameraProvider = null;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Removes pending callbacks so neither the timeout nor a camera retry runs after destruction.
    handler.removeCallbacks(timeoutRunnable);
    handler.removeCallbacks(cameraRetryRunnable);
    if (pulseAnimator != null) {
      pulseAnimator.cancel();
    }

    if (barcodeScanner != null) {
      barcodeScanner.close();
      barcodeScanner = null;
    }

    if (cameraProvider != null) {
      cameraProvider.unbindAll();
      cameraProvider = null;
    }

    if (cameraExecutor != null) {
      // Stops the analyzer thread; bindCamera creates a new executor if it finds none.
      cameraExecutor.shutdownNow();
      cameraExecutor = null;
    }
  }

  /**
   * Fonts are looked up by name at runtime, so a missing resource gives id 0 and is skipped; a
   * face still null afterwards falls back to a system typeface.
   */
  private void loadFonts() {
    try {
      int mediumId = getResources().getIdentifier("geist_medium", "font", getPackageName());
      int boldId = getResources().getIdentifier("geist_bold", "font", getPackageName());
      if (mediumId != 0) geistMedium = getResources().getFont(mediumId);
      if (boldId != 0) geistBold = getResources().getFont(boldId);
    } catch (RuntimeException error) {
      Log.w(TAG, "Could not load Geist fonts", error);
    }
    if (geistMedium == null) geistMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    if (geistBold == null) geistBold = Typeface.create("sans-serif", Typeface.BOLD);
  }

  private void buildUi(String prompt) {
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.parseColor("#0C0C0E"));

    // Created even without the camera but added only when the camera is on; bindCamera takes its
    // surface provider.
    previewView = new PreviewView(this);
    previewView.setLayoutParams(new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
    ));
    if (enableCamera) {
      root.addView(previewView);
    }

    // Scrim overlay — semi-transparent dark overlay over camera
    View overlay = new View(this);
    overlay.setBackgroundColor(Color.parseColor("#99000000"));
    overlay.setLayoutParams(new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
    ));
    root.addView(overlay);

    // Scan frame — centered rounded rect with translucent stroke + pulse
    if (enableCamera) {
      int frameSize = dp(220);
      scanFrame = new View(this);
      FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(frameSize, frameSize);
      frameParams.gravity = Gravity.CENTER;
      scanFrame.setLayoutParams(frameParams);

      GradientDrawable frameBg = new GradientDrawable();
      frameBg.setColor(Color.TRANSPARENT);
      frameBg.setStroke(dp(3), Color.parseColor("#80FFFFFF"));
      frameBg.setCornerRadius(dp(16));
      scanFrame.setBackground(frameBg);
      scanFrame.setAlpha(0.6f);

      root.addView(scanFrame);

      // Pulse animation — oscillate alpha
      pulseAnimator = ObjectAnimator.ofFloat(scanFrame, "alpha", 0.3f, 0.8f);
      pulseAnimator.setDuration(1200);
      pulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
      pulseAnimator.setRepeatMode(ObjectAnimator.REVERSE);
      // Pulses until bindCamera succeeds, which cancels it and fixes the alpha at 0.8.
      pulseAnimator.start();
    }

    // Bottom panel
    LinearLayout bottom = new LinearLayout(this);
    bottom.setOrientation(LinearLayout.VERTICAL);
    bottom.setGravity(Gravity.CENTER_HORIZONTAL);
    int bottomPadH = dp(24);
    int bottomPadV = dp(24);
    bottom.setPadding(bottomPadH, 0, bottomPadH, bottomPadV);

    FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
    );
    bottomParams.gravity = Gravity.BOTTOM;
    bottom.setLayoutParams(bottomParams);

    TextView title = new TextView(this);
    title.setText(prompt);
    title.setTextColor(Color.WHITE);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
    title.setTypeface(geistMedium);
    title.setGravity(Gravity.CENTER_HORIZONTAL);

    statusView = new TextView(this);
    statusView.setTextColor(Color.parseColor("#8899AA"));
    statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
    statusView.setTypeface(geistMedium);
    statusView.setGravity(Gravity.CENTER_HORIZONTAL);
    statusView.setPadding(0, dp(8), 0, dp(20));
    // Starting text; bindCamera and the NFC and permission fallbacks replace it through setStatus.
    statusView.setText(enableCamera ? "Starting camera..." : "Waiting for NFC tag");

    TextView cancel = new TextView(this);
    cancel.setText("Cancel");
    cancel.setTextColor(Color.parseColor("#8899AA"));
    cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
    cancel.setTypeface(geistMedium);
    cancel.setGravity(Gravity.CENTER);
    int cPadH = dp(32);
    int cPadV = dp(14);
    cancel.setPadding(cPadH, cPadV, cPadH, cPadV);
    GradientDrawable cancelBg = new GradientDrawable();
    cancelBg.setColor(Color.parseColor("#1A1D24"));
    cancelBg.setCornerRadius(dp(8));
    cancel.setBackground(cancelBg);
    // Goes through finishCancelled, so a tap after a result has no effect.
    cancel.setOnClickListener(v -> finishCancelled(
        "SUNMI_LOYALTY_SCAN_CANCELLED",
        "Scan cancelled by operator."
    ));

    bottom.addView(title);
    bottom.addView(statusView);
    bottom.addView(cancel);

    root.addView(bottom);

    setContentView(root);
  }

  private void ensureCameraStarted() {
    if (!enableCamera || delivered) return;

    int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
    if (permission != PackageManager.PERMISSION_GRANTED) {
      // Asks at most once while a request is pending; the binding then waits for
      // onRequestPermissionsResult.
      if (!cameraPermissionRequestInFlight) {
        cameraPermissionRequestInFlight = true;
        ActivityCompat.requestPermissions(
            this,
            new String[] {Manifest.permission.CAMERA},
            REQUEST_CAMERA
        );
      }
      return;
    }

    bindCamera();
  }

  private void bindCamera() {
    if (cameraExecutor == null) {
      cameraExecutor = Executors.newSingleThreadExecutor();
    }

    // Counted before the async result: attempts 1 and 2 fail into a retry, a third failure gives
    // up.
    cameraBindAttempts++;
    ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(this);
    // Runs on the main executor, so fields and views are touched on the UI thread; returns early
    // if a result arrived while the provider was loading.
    providerFuture.addListener(() -> {
      if (delivered) return;

      try {
        cameraProvider = providerFuture.get();

        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // Keep-only-latest lets CameraX drop frames while one is still being analyzed.
        ImageAnalysis analysis = new ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build();
        analysis.setAnalyzer(cameraExecutor, this::analyzeImage);

        // Unbinding first keeps a rebind from stacking use cases on a previous binding.
        cameraProvider.unbindAll();
        CameraSelector selector = resolveCameraSelector(cameraProvider);
        cameraProvider.bindToLifecycle(this, selector, preview, analysis);
        cameraBindAttempts = 0;
        if (pulseAnimator != null) {
          pulseAnimator.cancel();
        }
        if (scanFrame != null) {
          scanFrame.setAlpha(0.8f);
        }
        setStatus("Scanning...");
      } catch (Exception error) {
        Log.e(TAG, "bindCamera failed", error);
        if (cameraBindAttempts < MAX_CAMERA_BIND_ATTEMPTS) {
          setStatus("Starting camera...");
          handler.removeCallbacks(cameraRetryRunnable);
          handler.postDelayed(cameraRetryRunnable, CAMERA_BIND_RETRY_DELAY_MS);
          return;
        }
        // After the last attempt a camera-only session ends with an error; with NFC on, the
        // session continues on NFC alone.
        if (!enableNfc) {
          finishCancelled("SUNMI_CAMERA_BIND_FAILED", "Unable to start camera scanner.");
        } else {
          setStatus("Camera unavailable, waiting for NFC tag");
        }
      }
    }, ContextCompat.getMainExecutor(this));
  }

  /**
   * Prefers the back camera, then the front one; if neither probe reports a camera or both throw,
   * returns the back selector and leaves any failure to bindToLifecycle, whose exception
   * bindCamera catches.
   */
  private CameraSelector resolveCameraSelector(ProcessCameraProvider provider) {
    try {
      if (provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
        return CameraSelector.DEFAULT_BACK_CAMERA;
      }
    } catch (Exception error) {
      Log.w(TAG, "resolveCameraSelector: back camera probe failed", error);
    }

    // Fall back to the front camera when no back camera is reported.
    try {
      if (provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)) {
        Log.i(TAG, "resolveCameraSelector: using front camera fallback");
        return CameraSelector.DEFAULT_FRONT_CAMERA;
      }
    } catch (Exception error) {
      Log.w(TAG, "resolveCameraSelector: front camera probe failed", error);
    }

    // Neither probe succeeded; use the back camera selector anyway.
    return CameraSelector.DEFAULT_BACK_CAMERA;
  }

  /**
   * Runs on cameraExecutor. A skipped frame is closed at once, since CameraX delivers no further
   * frames until the current proxy is closed.
   */
  private void analyzeImage(ImageProxy imageProxy) {
    if (delivered || frameInFlight) {
      imageProxy.close();
      return;
    }

    if (imageProxy.getImage() == null) {
      imageProxy.close();
      return;
    }

    frameInFlight = true;
    InputImage input = InputImage.fromMediaImage(
        imageProxy.getImage(),
        imageProxy.getImageInfo().getRotationDegrees()
    );

    // The proxy is closed only in the completion listener, after success or failure, because the
    // media image must stay open while ML Kit reads it.
    barcodeScanner.process(input)
        .addOnSuccessListener(this::handleBarcodeResult)
        .addOnFailureListener(error -> Log.w(TAG, "barcode process failed", error))
        .addOnCompleteListener(task -> {
          frameInFlight = false;
          imageProxy.close();
        });
  }

  /**
   * Takes the first barcode with a non-empty raw value and reports it as type QR_CODE whatever its
   * format; an empty list leaves the session running.
   */
  private void handleBarcodeResult(List<Barcode> barcodes) {
    if (delivered || barcodes == null || barcodes.isEmpty()) return;

    for (Barcode barcode : barcodes) {
      String raw = barcode.getRawValue();
      if (TextUtils.isEmpty(raw)) continue;
      finishSuccess("QR_CODE", raw, "camera");
      return;
    }
  }

  private void enableNfcReader() {
    if (!enableNfc || nfcAdapter == null || delivered) return;

    // Reader-mode callbacks arrive off the UI thread, so the tag is passed to runOnUiThread and
    // checked against delivered there; with the NDEF check skipped, only the tag ID is used.
    nfcAdapter.enableReaderMode(this, tag -> runOnUiThread(() -> {
      if (delivered) return;
      String tagValue = toTagValue(tag);
      finishSuccess("NFC_TAG", tagValue, "nfc");
    }), NfcAdapter.FLAG_READER_NFC_A
        | NfcAdapter.FLAG_READER_NFC_B
        | NfcAdapter.FLAG_READER_NFC_F
        | NfcAdapter.FLAG_READER_NFC_V
        | NfcAdapter.FLAG_READER_NFC_BARCODE
        | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
  }

  private void disableNfcReader() {
    if (!enableNfc || nfcAdapter == null) return;
    try {
      nfcAdapter.disableReaderMode(this);
    } catch (Exception error) {
      Log.w(TAG, "disableReaderMode failed", error);
    }
  }

  /**
   * Formats the tag ID as uppercase hex, two characters per byte: bytes 0x04, 0xA1, 0x3F give
   * 04A13F. A null tag, null ID or empty ID gives NFC_TAG_UNKNOWN.
   */
  private String toTagValue(Tag tag) {
    if (tag == null || tag.getId() == null || tag.getId().length == 0) {
      return "NFC_TAG_UNKNOWN";
    }

    byte[] id = tag.getId();
    StringBuilder sb = new StringBuilder(id.length * 2);
    for (byte b : id) {
      // Locale.US keeps the digits ASCII on every device locale.
      sb.append(String.format(Locale.US, "%02X", b));
    }
    return sb.toString();
  }

  private void finishSuccess(String type, String value, String source) {
    // The first finish call wins: it sets delivered and removes the pending timeout before
    // finishing.
    if (delivered) return;
    delivered = true;
    handler.removeCallbacks(timeoutRunnable);

    Intent result = new Intent();
    result.putExtra(EXTRA_RESULT_TYPE, type);
    result.putExtra(EXTRA_RESULT_VALUE, value);
    result.putExtra(EXTRA_RESULT_SOURCE, source);
    setResult(RESULT_OK, result);
    finish();
  }

  /**
   * Shared by the timeout, the cancel button and every error path.
   */
  private void finishCancelled(String code, String message) {
    if (delivered) return;
    delivered = true;
    handler.removeCallbacks(timeoutRunnable);

    Intent result = new Intent();
    result.putExtra(EXTRA_ERROR_CODE, code);
    result.putExtra(EXTRA_ERROR_MESSAGE, message);
    setResult(RESULT_CANCELED, result);
    finish();
  }

  private void setStatus(String message) {
    if (statusView != null) statusView.setText(message);
  }

  /**
   * Converts dp to pixels and truncates: dp(220) at density 2.0 gives 440 px.
   */
  private int dp(int value) {
    return (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value,
        getResources().getDisplayMetrics()
    );
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      String[] permissions,
      int[] grantResults
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode != REQUEST_CAMERA) return;

    cameraPermissionRequestInFlight = false;
    // An empty grant array means the request was interrupted, so the current permission state
    // decides.
    boolean denied = grantResults.length > 0
        ? grantResults[0] != PackageManager.PERMISSION_GRANTED
        : ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED;

    if (denied) {
      if (!enableNfc) {
        finishCancelled("SUNMI_CAMERA_PERMISSION_DENIED", "Camera permission denied.");
        return;
      }
      // The camera channel ends here, so the resume after the dialog asks no second time.
      enableCamera = false;
      setStatus("Camera permission denied, waiting for NFC tag");
      return;
    }

    // Binds directly, since permission is now granted; skipped if a provider is already set or a
    // result arrived.
    if (cameraProvider == null && !delivered) {
      bindCamera();
    }
  }
}
