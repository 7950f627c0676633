/*
 * Connects a web layer to on-device barcode scanning and NFC through three one-shot paths and one
 * event stream. startScan takes one of two routes. If a "posmanager" system binder is found, it
 * uses a broadcast handshake whose result arrives in a receiver and settles a single pending call,
 * guarded by a main-thread timeout. Otherwise it launches an external scanner activity and parses
 * its result extras. startLoyaltyScan launches an in-app activity and maps its result.
 * setHardwareScanning starts a session-scoped stream that, while the activity is resumed, turns
 * scan broadcasts and NFC ISO-DEP taps into hardwareScan and nfcTap events tagged with the session
 * id.
 */
package io.qualezo.sunmi.scanner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

@CapacitorPlugin(name = "QualezoScanner")
public class QualezoScannerPlugin extends Plugin {
	private static final String TAG = "QualezoScanner";
	private static final String ACTION_NEW_SCANNER = "com.sunmi.scanner.qrscanner";
	private static final String ACTION_OLD_SCANNER = "com.summi.scan";
	private static final String POS_SERVICE = "posmanager";
	private static final String ACTION_CIONTEK_TRIGGER_SCAN = "ACTION_BAR_TRIGSCAN";
	private static final String ACTION_CIONTEK_SCAN_CONFIG = "ACTION_BAR_SCANCFG";
	private static final String ACTION_CIONTEK_SCAN = "ACTION_BAR_SCAN";
	private static final String EXTRA_SCAN_POWER = "EXTRA_SCAN_POWER";
	private static final String EXTRA_SCAN_MODE = "EXTRA_SCAN_MODE";
	private static final String EXTRA_SCAN_AUTO_ENTER = "EXTRA_SCAN_AUTOENT";
	private static final String EXTRA_SCAN_DATA = "EXTRA_SCAN_DATA";
	private static final String EXTRA_SCAN_LENGTH = "EXTRA_SCAN_LENGTH";
	private static final String EXTRA_SCAN_ENCODE_MODE = "EXTRA_SCAN_ENCODE_MODE";
	private static final String ACTION_SUNMI_DATA = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED";
	private static final String NFC_TAP_EVENT = "nfcTap";
	/**
	 * Applied to each IsoDep exchange through setTimeout, so a stalled card fails after three
	 * seconds instead of blocking the callback.
	 */
	private static final int NFC_TRANSCEIVE_TIMEOUT_MS = 3_000;
	// Poll NFC-A and NFC-B only, skipping the NDEF check and the platform sounds.
	private static final int NFC_READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A
		| NfcAdapter.FLAG_READER_NFC_B
		| NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
		| NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;
	private static final int CIONTEK_SCAN_MODE_DEFAULT = 1;
	/**
	 * Sent by configureCiontekScannerForApiMode on every vendor scan; on destroy,
	 * restoreCiontekScannerDefaults puts CIONTEK_SCAN_MODE_DEFAULT back.
	 */
	private static final int CIONTEK_SCAN_MODE_API_BROADCAST = 3;
	private static final int CIONTEK_TRIGGER_MODE_DEFAULT = 0;
	private static final int CIONTEK_RAW_ENCODE_MODE = 3;

	/**
	 * At most one vendor scan call waits at a time. It is cleared before it is resolved or
	 * rejected, so each call settles once.
	 */
	private PluginCall pendingCiontekScanCall;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Runnable pendingCiontekTimeout;
	private BroadcastReceiver ciontekScanReceiver;
	private BroadcastReceiver hardwareScanReceiver;
	/**
	 * Null means hardware scanning is off. Every emitted event carries this id so the web layer
	 * can tell which session it belongs to.
	 */
	private String hardwareScanSession;
	/**
	 * Both registering and delivering events require this flag, so nothing is emitted while the
	 * activity is not resumed.
	 */
	private boolean hardwareScanForeground;
	/**
	 * Makes enabling and disabling reader mode idempotent, since resume, setHardwareScanning and
	 * pause can each ask for it.
	 */
	private boolean nfcReaderModeActive;
	private boolean ciontekReceiverRegistered = false;

	/**
	 * Reflects into ServiceManager.getService("posmanager") and returns true only for a live
	 * binder. Any reflection failure counts as absent. The result is not cached, so each caller
	 * probes again.
	 */
	private boolean hasCiontekScanner() {
		try {
			Class<?> serviceManager = Class.forName("android.os.ServiceManager");
			Object service = serviceManager.getMethod("getService", String.class).invoke(null, POS_SERVICE);
			return service instanceof IBinder;
		} catch (Exception e) {
			Log.w(TAG, "Failed to probe Ciontek POS service", e);
			return false;
		}
	}

	/**
	 * Maps null to "" so callers need only isEmpty checks.
	 */
	private String safeString(String value) {
		return value == null ? "" : value;
	}

	@PluginMethod
	public void playLoyaltyAcceptedSound(PluginCall call) {
		Log.d(TAG, "Playing loyalty acceptance sound");
		LoyaltyAcceptedSound.play();
		call.resolve();
	}

	@PluginMethod
	public void setHardwareScanning(final PluginCall call) {
		String sessionId = call.getString("sessionId", "");
		boolean enabled = call.getBoolean("enabled", false);
		if (!sessionId.matches("[A-Za-z0-9_-]{1,80}")) {
			call.reject("A scanner session is required.", "SCANNER_INVALID_SESSION");
			return;
		}
		// Runs on the UI thread because it reads the activity lifecycle and drives NFC reader
		// mode, which needs the activity.
		getActivity().runOnUiThread(() -> {
			if (enabled) {
				hardwareScanSession = sessionId;
				// Reads the resumed state now, because handleOnResume may already have run while
				// no session existed and so registered nothing.
				hardwareScanForeground = getActivity().getLifecycle()
					.getCurrentState()
					.isAtLeast(Lifecycle.State.RESUMED);
				try {
					registerHardwareScanReceiver();
				} catch (RuntimeException error) {
					// Clears the session and tears down any reader mode that was enabled before
					// registration threw, so no half-started state remains.
					hardwareScanSession = null;
					unregisterHardwareScanReceiver();
					call.reject("Hardware scanner unavailable.", "SCANNER_UNAVAILABLE");
					return;
				}
			} else if (sessionId.equals(hardwareScanSession)) {
				hardwareScanSession = null;
				unregisterHardwareScanReceiver();
			}
			call.resolve();
		});
	}

	@Override
	protected void handleOnResume() {
		super.handleOnResume();
		// Re-arms the receiver and reader mode after a pause. registerHardwareScanReceiver returns
		// at once if no session is set.
		hardwareScanForeground = true;
		try {
			registerHardwareScanReceiver();
		} catch (RuntimeException error) {
			unregisterHardwareScanReceiver();
			Log.w(TAG, "Hardware scanner receiver unavailable");
		}
	}

	@Override
	protected void handleOnPause() {
		// Drops the receiver and reader mode but keeps the session id, so the next resume restores
		// scanning without a new call.
		hardwareScanForeground = false;
		unregisterHardwareScanReceiver();
		super.handleOnPause();
	}

	private void registerHardwareScanReceiver() {
		if (hardwareScanSession == null || !hardwareScanForeground) {
			return;
		}
		// Runs before the receiver check so reader mode comes back even when the receiver already
		// exists.
		enableNfcReaderMode();
		if (hardwareScanReceiver != null) {
			return;
		}
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Re-checks session and foreground state when each broadcast is delivered, not
				// only at registration.
				if (!hardwareScanForeground || hardwareScanSession == null || intent == null
					|| !ACTION_SUNMI_DATA.equals(intent.getAction())) {
					return;
				}
				String value = intent.getStringExtra("data");
				// Values that are missing, empty or longer than 128 characters are dropped without
				// any event.
				if (value == null || value.isEmpty() || value.length() > 128) {
					return;
				}
				JSObject payload = new JSObject();
				payload.put("type", "UNKNOWN");
				payload.put("value", value);
				payload.put("source", "sunmi");
				payload.put("sessionId", hardwareScanSession);
				notifyListeners("hardwareScan", payload);
			}
		};
		IntentFilter filter = new IntentFilter(ACTION_SUNMI_DATA);
		// Scan broadcasts come from the scanner service app, so the receiver is exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getContext().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			getContext().registerReceiver(receiver, filter);
		}
		hardwareScanReceiver = receiver;
	}

	private void unregisterHardwareScanReceiver() {
		// Always disables reader mode, even when no receiver exists, because reader mode can be on
		// by itself.
		disableNfcReaderMode();
		if (hardwareScanReceiver == null) {
			return;
		}
		// unregisterReceiver throws IllegalArgumentException for an unknown receiver. It is
		// swallowed so the field is always cleared.
		try {
			getContext().unregisterReceiver(hardwareScanReceiver);
		} catch (IllegalArgumentException ignored) {
			// Receiver was not registered.
		}
		hardwareScanReceiver = null;
	}

	/**
	 * Returns without setting the flag when there is no activity or NFC adapter, or when enabling
	 * throws, so a later call tries again. The presence check runs every 250 ms.
	 */
	private void enableNfcReaderMode() {
		if (nfcReaderModeActive) {
			return;
		}
		AppCompatActivity activity = getActivity();
		NfcAdapter adapter = activity == null ? null : NfcAdapter.getDefaultAdapter(activity);
		if (adapter == null) {
			return;
		}
		Bundle options = new Bundle();
		options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
		try {
			adapter.enableReaderMode(activity, this::onNfcTagDiscovered, NFC_READER_FLAGS, options);
			nfcReaderModeActive = true;
		} catch (RuntimeException error) {
			Log.w(TAG, "NFC reader mode unavailable");
		}
	}

	private void disableNfcReaderMode() {
		if (!nfcReaderModeActive) {
			return;
		}
		// Cleared before the adapter lookup, so the flag reads off even if the activity is gone or
		// disabling throws.
		nfcReaderModeActive = false;
		AppCompatActivity activity = getActivity();
		NfcAdapter adapter = activity == null ? null : NfcAdapter.getDefaultAdapter(activity);
		if (adapter == null) {
			return;
		}
		try {
			adapter.disableReaderMode(activity);
		} catch (RuntimeException ignored) {
		}
	}

	private void onNfcTagDiscovered(Tag tag) {
		Log.d(TAG, "NFC tag discovered");
		// Snapshots the session before the blocking exchange so the check after it can detect a
		// session change or disable.
		String sessionId = hardwareScanSession;
		if (!hardwareScanForeground || sessionId == null || tag == null) {
			Log.d(TAG, "NFC tag ignored: no active scanner session");
			return;
		}
		IsoDep isoDep = IsoDep.get(tag);
		if (isoDep == null) {
			Log.d(TAG, "NFC tag is not ISO-DEP");
			// A tag without ISO-DEP produces an "unsupported" nfcTap, so the web layer still
			// learns that a tap happened.
			notifyNfcTap("unsupported", sessionId);
			return;
		}
		QualezoHceProtocol.Result result = null;
		try {
			isoDep.connect();
			isoDep.setTimeout(NFC_TRANSCEIVE_TIMEOUT_MS);
			// The APDU sequence is delegated to QualezoHceProtocol.read, with isoDep.transceive
			// passed as the send function.
			result = QualezoHceProtocol.read(isoDep::transceive);
		} catch (IOException | RuntimeException error) {
			Log.w(TAG, "NFC APDU exchange failed: " + error.getClass().getSimpleName());
			return;
		} finally {
			try {
				isoDep.close();
			} catch (IOException | RuntimeException ignored) {
			}
		}
		// Drops the result if the activity paused or the session changed or ended during the
		// exchange.
		if (result == null || !hardwareScanForeground || !sessionId.equals(hardwareScanSession)) {
			Log.d(TAG, "NFC result ignored: scanner session changed");
			return;
		}
		Log.d(TAG, "NFC exchange result: " + result.status);
		// CREDENTIAL becomes a hardwareScan event of type NFC_HCE. NO_CREDENTIAL becomes nfcTap
		// "noCredential", and any other status becomes nfcTap "unsupported".
		if (result.status == QualezoHceProtocol.Status.CREDENTIAL) {
			JSObject payload = new JSObject();
			payload.put("type", "NFC_HCE");
			payload.put("value", result.credential);
			payload.put("source", "nfc");
			payload.put("sessionId", sessionId);
			notifyListeners("hardwareScan", payload);
			return;
		}
		notifyNfcTap(result.status == QualezoHceProtocol.Status.NO_CREDENTIAL
			? "noCredential"
			: "unsupported", sessionId);
	}

	private void notifyNfcTap(String status, String sessionId) {
		JSObject payload = new JSObject();
		payload.put("status", status);
		payload.put("sessionId", sessionId);
		notifyListeners(NFC_TAP_EVENT, payload);
	}

	@Override
	public void load() {
		super.load();
		// Registers the vendor result receiver at load so broadcasts are caught from the start. It
		// does nothing when the binder probe fails.
		registerCiontekReceiverIfNeeded();
	}

	@Override
	protected void handleOnDestroy() {
		hardwareScanForeground = false;
		// The session is cleared before teardown so any late broadcast or NFC result is ignored.
		// The pending vendor call is rejected, its receiver removed and the scanner config
		// restored.
		hardwareScanSession = null;
		unregisterHardwareScanReceiver();
		super.handleOnDestroy();
		clearPendingCiontekScan("Scanner destroyed", "CIONTEK_SCANNER_DESTROYED");
		unregisterCiontekReceiverIfNeeded();
		restoreCiontekScannerDefaults();
	}

	@PluginMethod
	public void startScan(PluginCall call) {
		if (hasCiontekScanner()) {
			startCiontekScan(call);
			return;
		}
		Intent intent = buildScanIntent();
		if (intent == null) {
			Log.w(TAG, "startScan failed: no scanner activity available");
			call.reject(
				"Sunmi scanner app is not available. Ensure scanner packages are installed and visible in AndroidManifest <queries>.",
				"SUNMI_SCANNER_NOT_AVAILABLE"
			);
			return;
		}

		// Each option becomes an intent extra with the default shown; QR decoding is always on.
		intent.putExtra("PLAY_SOUND", call.getBoolean("playSound", true));
		intent.putExtra("PLAY_VIBRATE", call.getBoolean("playVibrate", false));
		intent.putExtra("IDENTIFY_MORE_CODE", call.getBoolean("identifyMoreCode", false));
		intent.putExtra("IS_SHOW_SETTING", call.getBoolean("showSetting", true));
		intent.putExtra("IS_SHOW_ALBUM", call.getBoolean("showAlbum", true));
		intent.putExtra("IS_QR_CODE_ENABLE", true);

		Log.i(TAG, "startScan launching action=" + intent.getAction());
		startActivityForResult(call, intent, "handleScanResult");
	}

	@PluginMethod
	public void startLoyaltyScan(PluginCall call) {
		boolean nfcEnabled = call.getBoolean("enableNfc", true);
		boolean cameraEnabled = call.getBoolean("enableCamera", true);
		int timeoutMs = call.getInt("timeoutMs", 20000);
		String prompt = safeString(call.getString("prompt"));

		if (!nfcEnabled && !cameraEnabled) {
			call.reject(
				"At least one input must be enabled (NFC or camera).",
				"SUNMI_LOYALTY_SCAN_INVALID_OPTIONS"
			);
			return;
		}

		Intent intent = new Intent(getActivity(), QualezoLoyaltyScanActivity.class);
		intent.putExtra("enableNfc", nfcEnabled);
		intent.putExtra("enableCamera", cameraEnabled);
		intent.putExtra("timeoutMs", timeoutMs);
		intent.putExtra("prompt", prompt);

		Log.i(TAG, "startLoyaltyScan launching in-app scanner. nfc=" + nfcEnabled + " camera=" + cameraEnabled + " timeoutMs=" + timeoutMs);
		startActivityForResult(call, intent, "handleLoyaltyScanResult");
	}

	@PluginMethod
	public void getCapabilities(PluginCall call) {
		Intent scannerIntent = buildScanIntent();
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getContext());
		// Starts from the package-manager feature flag. A non-null CameraManager overrides it with
		// whether any camera id exists, and a probe exception keeps the feature value.
		boolean hasCamera = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
		try {
			CameraManager cameraManager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
			if (cameraManager != null) {
				String[] cameras = cameraManager.getCameraIdList();
				hasCamera = cameras != null && cameras.length > 0;
			}
		} catch (Exception error) {
			Log.w(TAG, "getCapabilities: camera probe failed", error);
		}

		JSObject result = new JSObject();
		result.put("hasSunmiScanner", scannerIntent != null);
		result.put("hasCiontekScanner", hasCiontekScanner());
		// Prefers "ciontek", then "sunmi", and gives null when neither scanner path is available.
		result.put("internalScannerVendor", hasCiontekScanner() ? "ciontek" : (scannerIntent != null ? "sunmi" : null));
		result.put("hasNfc", nfcAdapter != null);
		result.put("nfcEnabled", nfcAdapter != null && nfcAdapter.isEnabled());
		result.put("hasCamera", hasCamera);
		call.resolve(result);
	}

	@ActivityCallback
	private void handleScanResult(PluginCall savedCall, ActivityResult activityResult) {
		if (savedCall == null) {
			return;
		}

		if (activityResult == null) {
			Log.w(TAG, "handleScanResult: activityResult is null");
			savedCall.reject("No scan result received.", "SUNMI_SCAN_NO_RESULT");
			return;
		}

		int resultCode = activityResult.getResultCode();
		if (resultCode != Activity.RESULT_OK) {
			Log.w(TAG, "handleScanResult: resultCode=" + resultCode);
			savedCall.reject("Scan cancelled or failed.", "SUNMI_SCAN_CANCELLED");
			return;
		}

		JSArray results = parseScanResults(activityResult.getData());
		if (results.length() == 0) {
			Log.w(TAG, "handleScanResult: empty payload");
			savedCall.reject("Scan completed but returned no payload.", "SUNMI_SCAN_EMPTY_RESULT");
			return;
		}

		Log.i(TAG, "handleScanResult: parsed count=" + results.length());

		JSObject response = new JSObject();
		response.put("results", results);
		response.put("count", results.length());
		savedCall.resolve(response);
	}

	@ActivityCallback
	private void handleLoyaltyScanResult(PluginCall savedCall, ActivityResult activityResult) {
		if (savedCall == null) {
			return;
		}

		if (activityResult == null) {
			Log.w(TAG, "handleLoyaltyScanResult: activityResult is null");
			savedCall.reject("No loyalty scan result received.", "SUNMI_LOYALTY_SCAN_NO_RESULT");
			return;
		}

		Intent data = activityResult.getData();
		int resultCode = activityResult.getResultCode();

		if (resultCode != Activity.RESULT_OK) {
			// Non-OK results use the activity's errorCode and errorMessage extras, falling back to
			// defaults when they are missing or empty. For example, a cancel with no data rejects
			// with SUNMI_LOYALTY_SCAN_CANCELLED.
			String cancelCode = data == null ? null : data.getStringExtra("errorCode");
			String cancelMessage = data == null ? null : data.getStringExtra("errorMessage");
			String code = safeString(cancelCode).isEmpty() ? "SUNMI_LOYALTY_SCAN_CANCELLED" : safeString(cancelCode);
			String message = safeString(cancelMessage).isEmpty() ? "Loyalty scan cancelled or failed." : safeString(cancelMessage);
			Log.w(TAG, "handleLoyaltyScanResult: cancelled code=" + code + " message=" + message);
			savedCall.reject(message, code);
			return;
		}

		String type = safeString(data == null ? null : data.getStringExtra("resultType"));
		String value = safeString(data == null ? null : data.getStringExtra("resultValue"));
		String source = safeString(data == null ? null : data.getStringExtra("resultSource"));

		// An empty resultValue rejects even on RESULT_OK. An empty type becomes UNKNOWN, and
		// source is included only when present.
		if (value.isEmpty()) {
			savedCall.reject("Loyalty scan completed with empty payload.", "SUNMI_LOYALTY_SCAN_EMPTY_RESULT");
			return;
		}

		JSObject item = new JSObject();
		item.put("type", type.isEmpty() ? "UNKNOWN" : type);
		item.put("value", value);
		if (!source.isEmpty()) {
			item.put("source", source);
		}

		JSArray results = new JSArray();
		results.put(item);

		JSObject response = new JSObject();
		response.put("results", results);
		response.put("count", 1);
		savedCall.resolve(response);
	}

	/**
	 * Tries ACTION_NEW_SCANNER first, then ACTION_OLD_SCANNER, and returns null if neither
	 * resolves to an activity. On newer Android, resolution depends on package visibility declared
	 * in the manifest.
	 */
	private Intent buildScanIntent() {
		Intent newScanner = new Intent(ACTION_NEW_SCANNER);
		if (newScanner.resolveActivity(getContext().getPackageManager()) != null) {
			return newScanner;
		}

		Intent oldScanner = new Intent(ACTION_OLD_SCANNER);
		if (oldScanner.resolveActivity(getContext().getPackageManager()) != null) {
			return oldScanner;
		}

		Log.w(TAG, "No scanner activity could be resolved for known Sunmi actions.");
		return null;
	}

	private JSArray parseScanResults(Intent resultData) {
		JSArray output = new JSArray();
		if (resultData == null) {
			return output;
		}

		Bundle extras = resultData.getExtras();
		if (extras == null) {
			return output;
		}

		// Expects an ArrayList of HashMaps keyed "VALUE" and "TYPE". Rows that are not maps or
		// lack VALUE are skipped, and a missing TYPE becomes "". For example, one map {VALUE:
		// "123"} gives one item with type "".
		Object mapList = extras.getSerializable("data");
		if (mapList instanceof ArrayList<?>) {
			ArrayList<?> rawList = (ArrayList<?>) mapList;
			for (Object row : rawList) {
				if (!(row instanceof HashMap<?, ?>)) {
					continue;
				}
				HashMap<?, ?> map = (HashMap<?, ?>) row;
				Object value = map.get("VALUE");
				if (value == null) {
					continue;
				}

				JSObject item = new JSObject();
				Object type = map.get("TYPE");
				item.put("type", type == null ? "" : String.valueOf(type));
				item.put("value", String.valueOf(value));
				item.put("source", "sunmi");
				output.put(item);
			}
		}

		// Only when the list gave nothing does it fall back to the string extra "VALUE", then
		// "SCAN_RESULT", each tagged UNKNOWN.
		if (output.length() == 0) {
			String value = safeString(resultData.getStringExtra("VALUE"));
			if (value.isEmpty()) {
				value = safeString(resultData.getStringExtra("SCAN_RESULT"));
			}
			if (!value.isEmpty()) {
				JSObject item = new JSObject();
				item.put("type", "UNKNOWN");
				item.put("value", value);
				item.put("source", "sunmi");
				output.put(item);
			}
		}

		return output;
	}

	private void startCiontekScan(PluginCall call) {
		// Probes again because this method relies on the binder being present rather than on the
		// caller's check.
		if (!hasCiontekScanner()) {
			call.reject("Ciontek scanner service is not available.", "CIONTEK_SCANNER_NOT_AVAILABLE");
			return;
		}

		// Order matters: ensure the receiver, set API broadcast mode, reject any earlier call,
		// store this call, then trigger. A result can only settle the call after it is stored.
		registerCiontekReceiverIfNeeded();
		configureCiontekScannerForApiMode();
		clearPendingCiontekScan("Scanner interrupted by a new request.", "CIONTEK_SCAN_REPLACED");
		pendingCiontekScanCall = call;

		int timeout = call.getInt("timeout", 6);
		Intent trigger = new Intent(ACTION_CIONTEK_TRIGGER_SCAN);
		trigger.putExtra("timeout", timeout);
		getContext().sendBroadcast(trigger);

		pendingCiontekTimeout = () -> clearPendingCiontekScan("Ciontek scan timed out.", "CIONTEK_SCAN_TIMEOUT");
		// The local timer fires one second after the timeout sent to the scanner. For example, the
		// default 6 gives a trigger extra of 6 and a 7000 ms timer.
		mainHandler.postDelayed(pendingCiontekTimeout, (timeout + 1L) * 1000L);
	}

	private void handleCiontekScanResult(Intent intent) {
		PluginCall call = pendingCiontekScanCall;
		// A broadcast with no pending call, such as one arriving after a timeout, is ignored.
		if (call == null) {
			return;
		}

		cancelPendingCiontekTimeout();
		int encodeMode = intent.getIntExtra(EXTRA_SCAN_ENCODE_MODE, 1);
		String value = "";
		// Encoding mode defaults to 1. Mode 3 reads a byte array trimmed to min(EXTRA_SCAN_LENGTH,
		// array length) and decodes it as ISO-8859-1, so each byte maps to one char; for example,
		// length 5 with an 8-byte array keeps 5 bytes. Other modes read a string extra.
		if (encodeMode == CIONTEK_RAW_ENCODE_MODE) {
			byte[] rawData = intent.getByteArrayExtra(EXTRA_SCAN_DATA);
			int rawLength = intent.getIntExtra(EXTRA_SCAN_LENGTH, 0);
			if (rawData != null && rawLength > 0) {
				int length = Math.min(rawLength, rawData.length);
				value = new String(rawData, 0, length, StandardCharsets.ISO_8859_1);
			}
		} else {
			value = safeString(intent.getStringExtra(EXTRA_SCAN_DATA));
		}

		if (value.isEmpty()) {
			// An empty payload rejects through clearPendingCiontekScan, which also clears the
			// pending call.
			clearPendingCiontekScan("Ciontek scan completed with no payload.", "CIONTEK_SCAN_EMPTY_RESULT");
			return;
		}

		JSObject item = new JSObject();
		item.put("type", "UNKNOWN");
		item.put("value", value);
		item.put("source", "ciontek");

		JSArray results = new JSArray();
		results.put(item);

		JSObject response = new JSObject();
		response.put("results", results);
		response.put("count", 1);

		pendingCiontekScanCall = null;
		call.resolve(response);
	}

	/**
	 * Cancels the timer even when no call is pending; the call is detached before rejecting so it
	 * settles once.
	 */
	private void clearPendingCiontekScan(String message, String code) {
		cancelPendingCiontekTimeout();
		PluginCall call = pendingCiontekScanCall;
		pendingCiontekScanCall = null;
		if (call != null) {
			call.reject(message, code);
		}
	}

	private void cancelPendingCiontekTimeout() {
		if (pendingCiontekTimeout != null) {
			mainHandler.removeCallbacks(pendingCiontekTimeout);
			pendingCiontekTimeout = null;
		}
	}

	private void configureCiontekScannerForApiMode() {
		// Sent before every vendor scan so results come back as ACTION_BAR_SCAN broadcasts, with
		// auto-enter off.
		Intent intent = new Intent(ACTION_CIONTEK_SCAN_CONFIG);
		intent.putExtra(EXTRA_SCAN_POWER, 1);
		intent.putExtra(EXTRA_SCAN_MODE, CIONTEK_SCAN_MODE_API_BROADCAST);
		intent.putExtra(EXTRA_SCAN_AUTO_ENTER, 0);
		getContext().sendBroadcast(intent);
	}

	private void restoreCiontekScannerDefaults() {
		if (!hasCiontekScanner()) {
			return;
		}

		Intent intent = new Intent(ACTION_CIONTEK_SCAN_CONFIG);
		// Uses the literal key "EXTRA_TRIG_MODE" and turns auto-enter back on; skipped when the
		// binder probe fails.
		intent.putExtra("EXTRA_TRIG_MODE", CIONTEK_TRIGGER_MODE_DEFAULT);
		intent.putExtra(EXTRA_SCAN_MODE, CIONTEK_SCAN_MODE_DEFAULT);
		intent.putExtra(EXTRA_SCAN_AUTO_ENTER, 1);
		getContext().sendBroadcast(intent);
	}

	private void registerCiontekReceiverIfNeeded() {
		// The flag prevents double registration between load and each startCiontekScan.
		if (ciontekReceiverRegistered || !hasCiontekScanner()) {
			return;
		}

		ciontekScanReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent == null || !ACTION_CIONTEK_SCAN.equals(intent.getAction())) {
					return;
				}
				handleCiontekScanResult(intent);
			}
		};

		IntentFilter filter = new IntentFilter(ACTION_CIONTEK_SCAN);
		// Registered as exported, like the hardware receiver, so result broadcasts from other apps
		// reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getContext().registerReceiver(ciontekScanReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			getContext().registerReceiver(ciontekScanReceiver, filter);
		}
		ciontekReceiverRegistered = true;
	}

	private void unregisterCiontekReceiverIfNeeded() {
		// The flag and the field are reset even when unregistering throws, so a later load can
		// register again.
		if (!ciontekReceiverRegistered || ciontekScanReceiver == null) {
			return;
		}
		try {
			getContext().unregisterReceiver(ciontekScanReceiver);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Ciontek receiver already unregistered", e);
		}
		ciontekReceiverRegistered = false;
		ciontekScanReceiver = null;
	}
}
