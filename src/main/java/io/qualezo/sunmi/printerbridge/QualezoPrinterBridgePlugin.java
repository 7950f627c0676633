/*
 * Exposes receipt printers to a Capacitor web layer over USB and Bluetooth Classic. JavaScript
 * calls list printers, connect, print raw base64 bytes, save profiles and pick a default printer,
 * and the transport encoded in the printer ID decides which branch handles each call. Open links
 * live in two concurrent maps keyed by the caller's printer ID. Per-ID status, reason, presence,
 * permission and resolved-ID maps are written only through setStatus, which fires
 * connectionStatusChanged and then re-derives the default printer's state for
 * activePrinterStateChanged. A repeating watchdog reconciles the default printer, while broadcast
 * receivers handle USB attach and detach, Bluetooth link and discovery events, and USB permission
 * replies that settle parked calls.
 */
package io.qualezo.sunmi.printerbridge;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two aliases split by API level. "bluetooth" (connect and scan) is only requested on S and
 * later. "bluetoothLegacyLocation" is only requested below S, where discovering nearby devices
 * needs fine location. The two gates are requiresBluetoothRuntimePermission and
 * requiresBluetoothDiscoveryLocationPermission.
 */
@CapacitorPlugin(
    name = "QualezoPrinterBridge",
    permissions = {
        @Permission(
            alias = "bluetooth",
            strings = {
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            }
        ),
        @Permission(
            alias = "bluetoothLegacyLocation",
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION
            }
        )
    }
)
public class QualezoPrinterBridgePlugin extends Plugin {
    private static final String TAG = "QualezoPrinterBridge";
    // Action of the broadcast that answers a USB permission dialog. requestUsbPermission pins the
    // intent to this package and adds a "printerId" extra; the permission receiver ignores every
    // other action.
    private static final String USB_PERMISSION_ACTION = "io.qualezo.sunmi.USB_PERMISSION";
    // The delay between the end of one watchdog pass and the start of the next, not a fixed rate.
    // A slow Bluetooth open stretches the period.
    private static final long ACTIVE_PRINTER_WATCHDOG_INTERVAL_MS = 2500L;

    // Taken from usbPrinterManager in load(). Every USB path checks it for null and treats a null
    // manager as "permission required" or USB_OPEN_FAILED.
    private UsbManager usbManager;
    private UsbPrinterManager usbPrinterManager;
    private BluetoothClassicPrinterManager bluetoothPrinterManager;
    private PrinterProfileStore profileStore;
    private UsbPrintQueue usbPrintQueue;
    private BluetoothClassicPrintQueue bluetoothPrintQueue;

    // Each receiver has a registered flag, so register and unregister calls can repeat without
    // registering twice or unregistering a receiver the context no longer holds.
    private BroadcastReceiver permissionReceiver;
    private boolean permissionReceiverRegistered = false;
    private BroadcastReceiver bluetoothDiscoveryReceiver;
    private boolean bluetoothDiscoveryReceiverRegistered = false;
    private BroadcastReceiver connectionReceiver;
    private boolean connectionReceiverRegistered = false;
    // Wall-clock time of the last discovery start that the adapter accepted. It stays 0 until
    // then, so the first unforced discovery always passes the 15-second throttle.
    private long lastBluetoothDiscoveryStartAtMs = 0L;

    // Keyed by the printer ID the caller connected with, which can differ from the ID derived from
    // the device. findTrackedUsbPrinterId and findTrackedUsbPrinterIdForDevice bridge the two
    // through profiles and aliases. Plugin calls, the watchdog and main-thread receivers all touch
    // these maps, hence concurrent maps.
    private final Map<String, UsbPrinterConnection> activeUsbConnections = new ConcurrentHashMap<>();
    private final Map<String, BluetoothClassicConnection> activeBluetoothConnections = new ConcurrentHashMap<>();
    // The five maps below hold one status record per printer ID. setStatus replaces all five
    // fields at once, and a missing entry means the field was last set to null.
    private final Map<String, String> connectionStates = new ConcurrentHashMap<>();
    private final Map<String, String> connectionReasons = new ConcurrentHashMap<>();
    private final Map<String, Boolean> connectionDevicePresence = new ConcurrentHashMap<>();
    private final Map<String, Boolean> connectionPermissionRequirements = new ConcurrentHashMap<>();
    private final Map<String, String> connectionResolvedPrinterIds = new ConcurrentHashMap<>();
    // Devices seen during the current discovery round, keyed by upper-cased address so
    // resolveBluetoothDevice can look them up whatever case the printer ID carries. A new round
    // clears the map.
    private final Map<String, BluetoothDevice> discoveredBluetoothDevices = new ConcurrentHashMap<>();
    // Calls parked while a USB permission dialog is open, keyed by the printer ID sent in the
    // permission intent. Connect calls are resolved or rejected when the reply arrives.
    // Ensure-ready calls are always resolved with a state payload.
    private final Map<String, List<PluginCall>> pendingConnectCalls = new ConcurrentHashMap<>();
    private final Map<String, List<PluginCall>> pendingEnsureReadyCalls = new ConcurrentHashMap<>();
    // Whether the eventual open after a permission grant uses force. requestUsbPermission makes a
    // single forced caller win over unforced ones for the same ID.
    private final Map<String, Boolean> pendingForceFlags = new ConcurrentHashMap<>();
    // IDs with a permission dialog already outstanding. Later requests for the same ID only park
    // their call and wait for the single reply.
    private final Set<String> pendingPermissionRequests = ConcurrentHashMap.newKeySet();

    // Runs on the main looper only so it can post and cancel the watchdog; the pass itself is
    // handed to the plugin thread.
    private final Handler activePrinterWatchdogHandler = new Handler(Looper.getMainLooper());
    private volatile boolean activePrinterWatchdogStarted = false;
    // The fields of the last activePrinterStateChanged payload sent. They all start null, so the
    // first emit always differs (for example a null lastActiveStatus against "disconnected") and
    // always fires.
    private String lastActivePrinterId = null;
    private String lastActiveTransport = null;
    private String lastActiveStatus = null;
    private String lastActiveReason = null;
    private Boolean lastActiveDevicePresent = null;
    private Boolean lastActiveRequiresPermission = null;
    private String lastActiveResolvedPrinterId = null;

    // Posted on the main looper; reconciles the default printer every
    // ACTIVE_PRINTER_WATCHDOG_INTERVAL_MS on the plugin thread, as plugin calls run, since
    // reopening a Bluetooth link blocks. It reschedules itself in finally, so one failed pass
    // does not stop the loop.
    private final Runnable activePrinterWatchdogRunnable = new Runnable() {
        @Override
        public void run() {
            getBridge().execute(() -> {
                // stopActivePrinterWatchdog can clear the flag after this runnable was posted but
                // before the plugin thread runs it. Returning here also skips the reschedule,
                // which ends the loop.
                if (!activePrinterWatchdogStarted) {
                    return;
                }

                // Exceptions are only logged, so a failing profile read or device lookup cannot
                // kill the plugin-thread task.
                try {
                    reconcileSavedPrinterState();
                } catch (Exception e) {
                    Log.w(TAG, "Active printer watchdog failed", e);
                } finally {
                    scheduleActivePrinterWatchdog(ACTIVE_PRINTER_WATCHDOG_INTERVAL_MS);
                }
            });
        }
    };

    @Override
    public void load() {
        // Managers and queues are built before any receiver is registered or the watchdog starts,
        // since their callbacks use them at once. usbManager must come from usbPrinterManager, so
        // that line follows its constructor.
        super.load();
        usbPrinterManager = new UsbPrinterManager(getContext());
        usbManager = usbPrinterManager.getUsbManager();
        bluetoothPrinterManager = new BluetoothClassicPrinterManager(getContext());
        profileStore = new PrinterProfileStore(getContext());
        usbPrintQueue = new UsbPrintQueue();
        bluetoothPrintQueue = new BluetoothClassicPrintQueue();
        registerPermissionReceiver();
        registerBluetoothDiscoveryReceiver();
        registerConnectionReceiver();
        startActivePrinterWatchdog();
    }

    // Receivers and the watchdog stop first so no broadcast or new pass reopens a connection while
    // connections are being closed. The queues shut down afterward.
    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        unregisterPermissionReceiver();
        unregisterBluetoothDiscoveryReceiver();
        unregisterConnectionReceiver();
        stopActivePrinterWatchdog();

        // Each link is closed before its map is cleared. Clearing first would drop the only
        // references to the open connections.
        for (UsbPrinterConnection connection : activeUsbConnections.values()) {
            connection.close();
        }
        activeUsbConnections.clear();

        for (BluetoothClassicConnection connection : activeBluetoothConnections.values()) {
            connection.close();
        }
        activeBluetoothConnections.clear();

        // The queues are null-checked because destroy can follow a load() that failed before they
        // were created.
        if (usbPrintQueue != null) {
            usbPrintQueue.shutdown();
        }
        if (bluetoothPrintQueue != null) {
            bluetoothPrintQueue.shutdown();
        }
    }

    // Reopens the saved default printer only when auto-connect is on for it. The call is resolved
    // in every case and failures appear only as status. A Bluetooth default may first need the
    // runtime permission; the call is then owned by handleBluetoothInitializePermission, which
    // runs initialize again after a grant.
    @PluginMethod
    public void initialize(PluginCall call) {
        String printerId = PrinterBridgePolicy.normalizePrinterId(profileStore.getDefaultPrinterId());
        if (!PrinterBridgePolicy.hasDefaultPrinter(printerId)) {
            call.resolve();
            return;
        }
        if (!profileStore.isAutoConnectEnabled(printerId)) {
            call.resolve();
            return;
        }
        if (PrinterBridgePolicy.isUsbPrinter(printerId)) {
            initializeUsbPrinter(printerId);
            call.resolve();
            return;
        }
        if (PrinterBridgePolicy.isBluetoothPrinter(printerId)) {
            // A false return means a permission prompt is showing and the call belongs to the
            // callback, so nothing here may resolve it.
            if (!ensureBluetoothPermission(call, "handleBluetoothInitializePermission")) {
                return;
            }
            initializeBluetoothPrinter(printerId);
            call.resolve();
            return;
        }
        call.resolve();
    }

    // Both flags default to false, so a plain call lists without prompting. On any API level at
    // most one of the two gates can prompt, because each returns true on the other side of the S
    // boundary. A prompted call comes back through its callback, which calls listPrinters again
    // and then passes the same gate.
    @PluginMethod
    public void listPrinters(PluginCall call) {
        boolean requestBluetoothPermission = call.getBoolean("requestBluetoothPermission", false);
        boolean startBluetoothDiscovery = call.getBoolean("startBluetoothDiscovery", false);
        if (requestBluetoothPermission && !ensureBluetoothPermission(call, "handleBluetoothListPermission")) {
            return;
        }
        if (startBluetoothDiscovery && !ensureBluetoothDiscoveryPermission(call, "handleBluetoothDiscoveryPermission")) {
            return;
        }
        if (startBluetoothDiscovery) {
            // Forced discovery bypasses the 15-second throttle. Its results arrive asynchronously
            // through the discovery receiver, so devices found by this call usually appear only in
            // a later listing.
            startBluetoothDiscoveryIfNeeded(true);
        }

        JSArray printers = new JSArray();
        // USB descriptors always come first in the array, then Bluetooth ones.
        addUsbPrinterDescriptors(printers);
        addBluetoothPrinterDescriptors(printers);

        JSObject result = new JSObject();
        result.put("printers", printers);
        call.resolve(result);
    }

    // The printer ID alone picks the transport. A USB connect without device permission parks the
    // call until the permission broadcast arrives. A Bluetooth connect may first detour through a
    // runtime permission prompt. Any other ID is rejected with PRINTER_NOT_FOUND.
    @PluginMethod
    public void connect(PluginCall call) {
        String printerId = PrinterBridgePolicy.normalizePrinterId(call.getString("printerId", ""));
        boolean force = call.getBoolean("force", false);
        Log.i(TAG, "Connect requested for printerId=" + printerId + " force=" + force);

        if (PrinterBridgePolicy.isUsbPrinter(printerId)) {
            connectUsb(call, printerId, force);
            return;
        }
        if (PrinterBridgePolicy.isBluetoothPrinter(printerId)) {
            if (!ensureBluetoothPermission(call, "handleBluetoothConnectPermission")) {
                return;
            }
            connectBluetooth(call, printerId, force);
            return;
        }

        call.reject("Unsupported printerId.", "PRINTER_NOT_FOUND");
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // Both close helpers ignore IDs with no open link, so disconnect resolves even for unknown
        // or unconnected printers. setStatus ignores an empty ID.
        String printerId = PrinterBridgePolicy.normalizePrinterId(call.getString("printerId", ""));
        Log.i(TAG, "Disconnect requested for printerId=" + printerId);
        if (PrinterBridgePolicy.isUsbPrinter(printerId)) {
            closeUsbConnection(printerId);
        } else if (PrinterBridgePolicy.isBluetoothPrinter(printerId)) {
            closeBluetoothConnection(printerId);
        }
        setStatus(printerId, "disconnected", null);
        call.resolve();
    }

    // Bluetooth IDs need the runtime permission before forgetPrinterInternal looks up the bonded
    // device and removes its bond. USB IDs go straight through.
    @PluginMethod
    public void forgetPrinter(PluginCall call) {
        String printerId = PrinterBridgePolicy.normalizePrinterId(call.getString("printerId", ""));
        if (printerId.isEmpty()) {
            call.reject("Missing required 'printerId'.", "PRINTER_NOT_FOUND");
            return;
        }

        if (PrinterBridgePolicy.isBluetoothPrinter(printerId)) {
            if (!ensureBluetoothPermission(call, "handleBluetoothForgetPermission")) {
                return;
            }
        }

        forgetPrinterInternal(printerId);
        call.resolve();
    }

    // Prints only over a link already opened by connect, initialize, ensurePrinterReady or the
    // watchdog; it never opens one itself. The timeout defaults to 20000 ms and passes through
    // PrinterBridgePolicy.normalizeJobTimeoutMs before reaching the queue.
    @PluginMethod
    public void printRaw(PluginCall call) {
        String printerId = PrinterBridgePolicy.normalizePrinterId(call.getString("printerId", ""));
        String base64 = call.getString("data", "");
        int timeoutMs = call.getInt("timeoutMs", 20_000);

        if (printerId.isEmpty()) {
            call.reject("Missing required 'printerId'.", "PRINTER_NOT_FOUND");
            return;
        }
        // The empty check runs before decoding, so a missing field gets its own message instead of
        // a decode of nothing.
        if (base64.isEmpty()) {
            call.reject("Missing required 'data' base64 payload.", "INVALID_BASE64");
            return;
        }

        final byte[] payload;
        try {
            // Android's Base64.decode throws IllegalArgumentException on malformed input such as
            // bad padding, which the catch turns into INVALID_BASE64.
            payload = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            call.reject("Invalid base64 payload.", "INVALID_BASE64", e);
            return;
        }

        int safeTimeoutMs = PrinterBridgePolicy.normalizeJobTimeoutMs(timeoutMs);
        Log.i(TAG, "printRaw requested for printerId=" + printerId + " bytes=" + payload.length + " timeoutMs=" + safeTimeoutMs);

        if (PrinterBridgePolicy.isUsbPrinter(printerId)) {
            // The lookup uses the exact key the connection was stored under. A printer connected
            // under an alias must print under that same alias, or this rejects with
            // PRINTER_NOT_CONNECTED.
            UsbPrinterConnection connection = activeUsbConnections.get(printerId);
            if (connection == null) {
                call.reject("Printer is not connected.", "PRINTER_NOT_CONNECTED");
                return;
            }

            usbPrintQueue.enqueue(
                printerId,
                connection,
                payload,
                safeTimeoutMs,
                new UsbPrintQueue.QueueCallback() {
                    @Override
                    public void onSuccess() {
                        Log.i(TAG, "USB printRaw succeeded for printerId=" + printerId + " bytes=" + payload.length);
                        // A successful job re-marks the printer connected and clears any reason
                        // left by an earlier failure.
                        setStatus(printerId, "connected", null);
                        call.resolve();
                    }

                    @Override
                    public void onError(String code, String message) {
                        Log.e(TAG, "USB printRaw failed for printerId=" + printerId + " code=" + code + " message=" + message);
                        // The link is dropped before setStatus so that the active-printer payload
                        // built inside setStatus no longer sees it. The next ensurePrinterReady or
                        // watchdog pass then opens a fresh link instead of reusing the failed one.
                        closeUsbConnection(printerId);
                        setStatus(printerId, "error", code);
                        call.reject(message, code);
                    }
                }
            );
            return;
        }
        if (PrinterBridgePolicy.isBluetoothPrinter(printerId)) {
            BluetoothClassicConnection connection = activeBluetoothConnections.get(printerId);
            if (connection == null) {
                call.reject("Printer is not connected.", "PRINTER_NOT_CONNECTED");
                return;
            }

            bluetoothPrintQueue.enqueue(
                printerId,
                connection,
                payload,
                safeTimeoutMs,
                new BluetoothClassicPrintQueue.QueueCallback() {
                    @Override
                    public void onSuccess() {
                        Log.i(TAG, "Bluetooth printRaw succeeded for printerId=" + printerId + " bytes=" + payload.length);
                        setStatus(printerId, "connected", null);
                        call.resolve();
                    }

                    @Override
                    public void onError(String code, String message) {
                        Log.e(TAG, "Bluetooth printRaw failed for printerId=" + printerId + " code=" + code + " message=" + message);
                        // Same order as the USB branch: close first so the state emitted by
                        // setStatus reflects the dropped link.
                        closeBluetoothConnection(printerId);
                        setStatus(printerId, "error", code);
                        call.reject(message, code);
                    }
                }
            );
            return;
        }

        call.reject("Unsupported printerId.", "PRINTER_NOT_FOUND");
    }

    @PluginMethod
    public void getConnectionStatus(PluginCall call) {
        String printerId = PrinterBridgePolicy.normalizePrinterId(call.getString("printerId", ""));
        ConnectionSnapshot snapshot = resolveCurrentStatusSnapshot(printerId);

        JSObject result = new JSObject();
        result.put("status", snapshot.status);
        // reason and resolvedPrinterId are omitted when empty, while devicePresent and
        // requiresPermission are always present because the snapshot holds them as primitives.
        if (snapshot.reason != null && !snapshot.reason.isEmpty()) {
            result.put("reason", snapshot.reason);
        }
        result.put("devicePresent", snapshot.devicePresent);
        result.put("requiresPermission", snapshot.requiresPermission);
        if (snapshot.resolvedPrinterId != null && !snapshot.resolvedPrinterId.isEmpty()) {
            result.put("resolvedPrinterId", snapshot.resolvedPrinterId);
        }
        call.resolve(result);
    }

    @PluginMethod
    public void getActivePrinterState(PluginCall call) {
        // A null preferred ID makes the payload describe the saved default printer.
        call.resolve(buildActivePrinterStatePayload(null));
    }

    // Unlike connect, this never rejects: every outcome, including failures, resolves with the
    // active-printer payload for the chosen ID. An empty printerId falls back to the saved
    // default, and with no default the payload reports a null printer. allowPermissionPrompt
    // defaults to false, so a missing permission is reported instead of prompted.
    @PluginMethod
    public void ensurePrinterReady(PluginCall call) {
        String printerId = PrinterBridgePolicy.normalizePrinterId(call.getString("printerId", ""));
        boolean allowPermissionPrompt = call.getBoolean("allowPermissionPrompt", false);

        if (printerId.isEmpty()) {
            printerId = PrinterBridgePolicy.normalizePrinterId(profileStore.getDefaultPrinterId());
        }

        if (printerId.isEmpty()) {
            call.resolve(buildActivePrinterStatePayload(null));
            return;
        }

        if (PrinterBridgePolicy.isUsbPrinter(printerId)) {
            ensureUsbPrinterReady(call, printerId, allowPermissionPrompt);
            return;
        }

        if (PrinterBridgePolicy.isBluetoothPrinter(printerId)) {
            // Without a prompt, ensureBluetoothPrinterReady still runs and reports
            // BLUETOOTH_PERMISSION_DENIED itself, so the caller gets a payload either way.
            if (allowPermissionPrompt && !ensureBluetoothPermission(call, "handleBluetoothEnsureReadyPermission")) {
                return;
            }
            ensureBluetoothPrinterReady(call, printerId);
            return;
        }

        call.resolve(buildActivePrinterStatePayload(printerId));
    }

    @PluginMethod
    public void saveProfile(PluginCall call) {
        // Only printerId and language are checked here; the rest of the object is persisted as
        // given. The profile's printerId is not normalized, unlike IDs taken from call arguments.
        JSObject profile = call.getObject("profile");
        if (profile == null) {
            call.reject("Missing required 'profile' object.", "INVALID_PROFILE");
            return;
        }

        String printerId = profile.optString("printerId", "");
        String language = profile.optString("language", "");
        if (printerId.isEmpty() || language.isEmpty()) {
            call.reject("profile.printerId and profile.language are required.", "INVALID_PROFILE");
            return;
        }

        try {
            profileStore.saveProfile(profile);
            // The saved profile can change which aliases and devices match the default printer, so
            // the active state is re-derived at once instead of waiting for the watchdog.
            emitActivePrinterStateChangedIfNeeded();
            call.resolve();
        } catch (JSONException e) {
            call.reject("Failed to persist profile.", "INVALID_PROFILE", e);
        }
    }

    @PluginMethod
    public void getProfile(PluginCall call) {
        // The ID is passed through without normalization, so lookups here must use the exact
        // stored form.
        String printerId = call.getString("printerId", "");
        JSONObject profile = profileStore.getProfile(printerId);

        JSObject result = new JSObject();
        if (profile == null) {
            result.put("profile", JSONObject.NULL);
        } else {
            result.put("profile", profile);
        }
        call.resolve(result);
    }

    @PluginMethod
    public void setDefaultPrinter(PluginCall call) {
        String printerId = PrinterBridgePolicy.normalizePrinterId(call.getString("printerId", ""));
        if (printerId.isEmpty()) {
            call.reject("Missing required 'printerId'.", "PRINTER_NOT_FOUND");
            return;
        }

        profileStore.setDefaultPrinterId(printerId);
        // Emitting here lets listeners see the new default immediately. The watchdog picks it up
        // for reconnection on its next pass.
        emitActivePrinterStateChangedIfNeeded();
        call.resolve();
    }

    @PluginMethod
    public void getDefaultPrinter(PluginCall call) {
        JSObject result = new JSObject();
        // Returns the raw stored value, not a normalized one. Both null and empty come back as
        // JSON null.
        String printerId = profileStore.getDefaultPrinterId();
        if (printerId == null || printerId.isEmpty()) {
            result.put("printerId", JSONObject.NULL);
        } else {
            result.put("printerId", printerId);
        }
        call.resolve(result);
    }

    @PermissionCallback
    private void handleBluetoothListPermission(PluginCall call) {
        // Runs listPrinters again after the prompt. Both permission gates are re-checked there,
        // and after a grant the Bluetooth gate passes without prompting.
        if (!hasBluetoothPermission()) {
            call.reject("Bluetooth permission denied by user.", "BLUETOOTH_PERMISSION_DENIED");
            return;
        }
        listPrinters(call);
    }

    @PermissionCallback
    private void handleBluetoothConnectPermission(PluginCall call) {
        // A denial is also recorded as this printer's error status, so status listeners see why
        // the connect failed.
        if (!hasBluetoothPermission()) {
            String printerId = PrinterBridgePolicy.normalizePrinterId(call.getString("printerId", ""));
            setStatus(printerId, "error", "BLUETOOTH_PERMISSION_DENIED");
            call.reject("Bluetooth permission denied by user.", "BLUETOOTH_PERMISSION_DENIED");
            return;
        }
        // Permission callbacks run on the main thread; opening the link blocks, so the re-run goes
        // to the plugin thread, as plugin calls do.
        getBridge().execute(() -> connect(call));
    }

    @PermissionCallback
    private void handleBluetoothForgetPermission(PluginCall call) {
        String printerId = PrinterBridgePolicy.normalizePrinterId(call.getString("printerId", ""));
        if (!hasBluetoothPermission()) {
            setStatus(printerId, "error", "BLUETOOTH_PERMISSION_DENIED");
            call.reject("Bluetooth permission denied by user.", "BLUETOOTH_PERMISSION_DENIED");
            return;
        }
        // After a grant, forgetPrinter runs again from the top and now passes its Bluetooth gate.
        forgetPrinter(call);
    }

    @PermissionCallback
    private void handleBluetoothInitializePermission(PluginCall call) {
        // initialize takes no printer ID, so the default is read again here rather than from the
        // call.
        String printerId = PrinterBridgePolicy.normalizePrinterId(profileStore.getDefaultPrinterId());

        // A denial still resolves, matching initialize, which never rejects. The error status is
        // set only when the default is actually a Bluetooth printer.
        if (!hasBluetoothPermission()) {
            if (PrinterBridgePolicy.isBluetoothPrinter(printerId)) {
                setStatus(printerId, "error", "BLUETOOTH_PERMISSION_DENIED");
            }
            call.resolve();
            return;
        }

        // Reopening the default printer blocks, so it runs on the plugin thread, not the main one.
        getBridge().execute(() -> initialize(call));
    }

    @PermissionCallback
    private void handleBluetoothDiscoveryPermission(PluginCall call) {
        // Below S, this is the location gate that listPrinters applies before starting discovery.
        if (!hasBluetoothDiscoveryPermission()) {
            call.reject("Location permission denied by user. This is required on older Android versions to discover nearby Bluetooth printers.", "BLUETOOTH_PERMISSION_DENIED");
            return;
        }
        listPrinters(call);
    }

    @PermissionCallback
    private void handleBluetoothEnsureReadyPermission(PluginCall call) {
        String printerId = PrinterBridgePolicy.normalizePrinterId(call.getString("printerId", ""));
        // A denial resolves rather than rejects, so ensurePrinterReady keeps its contract of
        // always returning a state payload. The status records that the device is present but
        // needs permission.
        if (!hasBluetoothPermission()) {
            setStatus(printerId, "error", "BLUETOOTH_PERMISSION_DENIED", Boolean.TRUE, Boolean.TRUE, printerId);
            call.resolve(buildActivePrinterStatePayload(printerId));
            return;
        }
        // Permission is now granted, so this re-run passes ensureBluetoothPermission without a
        // second prompt. Opening the link blocks, so it runs on the plugin thread.
        getBridge().execute(() -> ensurePrinterReady(call));
    }

    // Reopens a saved USB default at startup without ever showing a permission dialog; missing
    // permission is only recorded as USB_PERMISSION_REQUIRED. Statuses fan out to every known ID
    // of the printer (the ID, the profile's printerId and its aliases), so listeners tracking any
    // of them see the change.
    private void initializeUsbPrinter(String printerId) {
        JSONObject profile = profileStore.getProfile(printerId);
        UsbPrinterManager.PrinterMatch match = usbPrinterManager.findBestDevice(printerId, profile);
        if (match == null) {
            setStatusForKnownPrinterIds(printerId, profile, "disconnected", "PRINTER_NOT_FOUND", Boolean.FALSE, Boolean.FALSE, null);
            return;
        }

        // exactMatch false means findBestDevice chose a device through a fallback rather than an
        // exact ID match. It is only logged; the device is used the same way.
        if (!match.exactMatch) {
            Log.i(TAG, "Resolved USB printer via fallback match during initialize for printerId=" + printerId);
        }

        UsbDevice device = match.device;
        String resolvedPrinterId = PrinterIdCodec.buildUsbPrinterId(device);
        if (usbManager == null || !usbManager.hasPermission(device)) {
            setStatusForKnownPrinterIds(printerId, profile, "disconnected", "USB_PERMISSION_REQUIRED", Boolean.TRUE, Boolean.TRUE, resolvedPrinterId);
            return;
        }

        // Opened with force true, so a device not classified as a printer is still tried for an
        // auto-connect default.
        UsbPrinterManager.OpenResult result = connectUsbDevice(printerId, device, true);
        if (!result.isSuccess()) {
            setStatusForKnownPrinterIds(printerId, profile, "error", result.errorCode, Boolean.TRUE, Boolean.FALSE, resolvedPrinterId);
        }
    }

    // Startup looks only among bonded devices, unlike connect, which also tries discovered devices
    // and a device built from the address. An unpaired default therefore stays at
    // BLUETOOTH_DEVICE_NOT_FOUND until paired.
    private void initializeBluetoothPrinter(String printerId) {
        if (bluetoothPrinterManager == null || !bluetoothPrinterManager.isAvailable()) {
            setStatus(printerId, "error", "BLUETOOTH_UNAVAILABLE");
            return;
        }
        if (!bluetoothPrinterManager.isEnabled()) {
            setStatus(printerId, "error", "BLUETOOTH_ADAPTER_DISABLED");
            return;
        }

        BluetoothDevice device = bluetoothPrinterManager.findBondedDeviceByPrinterId(printerId);
        if (device == null) {
            setStatus(printerId, "disconnected", "BLUETOOTH_DEVICE_NOT_FOUND");
            return;
        }

        BluetoothClassicPrinterManager.OpenResult result = connectBluetoothDevice(printerId, device, true);
        if (!result.isSuccess()) {
            setStatus(printerId, "error", result.errorCode);
        }
    }

    private void addUsbPrinterDescriptors(JSArray printers) {
        final List<UsbPrinterManager.Candidate> candidates = usbPrinterManager.listCandidates();
        for (UsbPrinterManager.Candidate candidate : candidates) {
            // Only devices the manager classifies as likely printers are listed. connect with
            // force can still open an unlisted device if the caller knows its ID.
            if (!candidate.inspection.likelyPrinter) {
                continue;
            }

            final UsbDevice device = candidate.device;
            final String printerId = PrinterIdCodec.buildUsbPrinterId(device);
            JSObject descriptor = new JSObject();
            descriptor.put("printerId", printerId);
            descriptor.put("transport", "usb");
            descriptor.put("name", buildUsbDeviceName(device));
            // True when any held connection maps to this device, directly by its derived ID or
            // through a saved profile match, not only when the connection key equals printerId.
            descriptor.put("connected", isUsbDeviceConnected(device));
            descriptor.put("manufacturerName", safeUsbManufacturerName(device));
            descriptor.put("productName", safeUsbProductName(device));
            descriptor.put("serialNumber", safeUsbSerialNumber(device));
            // Set while the app lacks access to the device, or when there is no USB manager.
            // connect then starts a permission request instead of opening.
            descriptor.put("requiresPermission", usbManager == null || !usbManager.hasPermission(device));
            descriptor.put("usbVendorId", device.getVendorId());
            descriptor.put("usbProductId", device.getProductId());
            descriptor.put("usbDeviceClass", candidate.inspection.interfaceClass);
            descriptor.put("isLikelyPrinter", candidate.inspection.likelyPrinter);
            printers.put(descriptor);
        }
    }

    private void addBluetoothPrinterDescriptors(JSArray printers) {
        if (bluetoothPrinterManager == null || !bluetoothPrinterManager.isAvailable()) {
            return;
        }
        // Without the runtime permission no Bluetooth entries are returned at all; the USB part of
        // the listing is unaffected.
        if (!hasBluetoothPermission()) {
            return;
        }

        List<BluetoothClassicPrinterManager.Candidate> candidates = bluetoothPrinterManager.listCandidates();
        // When nothing is bonded, an unforced discovery is started, throttled to once per 15
        // seconds. Its finds feed later listings through discoveredBluetoothDevices.
        if (candidates.isEmpty()) {
            startBluetoothDiscoveryIfNeeded(false);
        }

        // Keyed by printer ID with insertion order kept: bonded candidates first, then discovered
        // devices. putIfAbsent keeps the bonded entry when the same ID appears in both sources.
        Map<String, BluetoothDevice> discoveredByPrinterId = new LinkedHashMap<>();
        for (BluetoothClassicPrinterManager.Candidate candidate : candidates) {
            BluetoothDevice device = candidate.device;
            discoveredByPrinterId.put(PrinterIdCodec.buildBluetoothPrinterId(device), device);
        }

        for (BluetoothDevice device : discoveredBluetoothDevices.values()) {
            if (device == null) {
                continue;
            }
            String printerId = PrinterIdCodec.buildBluetoothPrinterId(device);
            discoveredByPrinterId.putIfAbsent(printerId, device);
        }

        for (BluetoothDevice device : discoveredByPrinterId.values()) {
            final String printerId = PrinterIdCodec.buildBluetoothPrinterId(device);
            BluetoothClassicPrinterManager.Inspection inspection = bluetoothPrinterManager.inspectDevice(device);
            boolean activeConnection = activeBluetoothConnections.containsKey(printerId);
            // A device not classified as a printer is still listed while a link to it is held, for
            // example after a forced connect, so the caller can see and disconnect it.
            if (!inspection.likelyPrinter && !activeConnection) {
                continue;
            }

            JSObject descriptor = new JSObject();
            descriptor.put("printerId", printerId);
            descriptor.put("transport", "bluetooth-classic");
            descriptor.put("name", buildBluetoothDeviceName(device));
            descriptor.put("connected", activeConnection);
            descriptor.put("manufacturerName", JSONObject.NULL);
            descriptor.put("productName", resolveBluetoothProductName(device));
            descriptor.put("requiresPermission", !hasBluetoothPermission());
            descriptor.put("btAddress", safe(device.getAddress()));
            descriptor.put("btBonded", inspection.bonded);
            descriptor.put("btType", bluetoothPrinterManager.getTypeLabel(inspection.btType));
            descriptor.put("btMajorClass", inspection.btMajorClass);
            descriptor.put("btDeviceClass", inspection.btDeviceClass);
            descriptor.put("isLikelyPrinter", inspection.likelyPrinter);
            printers.put(descriptor);
        }
    }

    // The force flag lets a device not recognized as a printer through the classification check
    // and is carried into any permission request. Without permission, the call is parked and
    // settled by the permission receiver after the user answers.
    private void connectUsb(PluginCall call, String printerId, boolean force) {
        JSONObject profile = profileStore.getProfile(printerId);
        UsbPrinterManager.PrinterMatch match = usbPrinterManager.findBestDevice(printerId, profile);
        // The call is rejected before the status is set. Status listeners therefore fire after the
        // promise has already failed.
        if (match == null) {
            call.reject("Printer not found. Ensure device is attached.", "PRINTER_NOT_FOUND");
            setStatus(printerId, "disconnected", "PRINTER_NOT_FOUND");
            return;
        }

        final UsbDevice device = match.device;
        UsbPrinterManager.Inspection inspection = match.inspection;
        if (!match.exactMatch) {
            Log.i(
                TAG,
                "Resolved USB printer via fallback match for printerId=" + printerId +
                    " device=" + buildUsbDeviceName(device)
            );
        }

        if (!inspection.likelyPrinter && !force) {
            call.reject("Device is not recognized as a printer. Retry with force=true to attempt connection.", "USB_INTERFACE_NOT_FOUND");
            setStatus(printerId, "error", "USB_INTERFACE_NOT_FOUND");
            return;
        }

        if (usbManager == null) {
            call.reject("USB manager unavailable on this device.", "USB_OPEN_FAILED");
            setStatus(printerId, "error", "USB_OPEN_FAILED");
            return;
        }

        if (!usbManager.hasPermission(device)) {
            // The call is now owned by pendingConnectCalls; returning without resolving is
            // intended.
            requestUsbPermission(printerId, device, force, call);
            return;
        }

        UsbPrinterManager.OpenResult result = connectUsbDevice(printerId, device, force);
        if (result.isSuccess()) {
            call.resolve();
        } else {
            call.reject(result.errorMessage, result.errorCode);
        }
    }

    // Pairing is not completed here. For an unbonded device a bond request is started, and if it
    // starts, the call resolves without any link while the status stays BLUETOOTH_NOT_BONDED. The
    // caller must call connect again once pairing is confirmed on the device.
    private void connectBluetooth(PluginCall call, String printerId, boolean force) {
        if (bluetoothPrinterManager == null || !bluetoothPrinterManager.isAvailable()) {
            call.reject("Bluetooth adapter is unavailable on this device.", "BLUETOOTH_UNAVAILABLE");
            setStatus(printerId, "error", "BLUETOOTH_UNAVAILABLE");
            return;
        }
        if (!bluetoothPrinterManager.isEnabled()) {
            call.reject("Bluetooth adapter is disabled.", "BLUETOOTH_ADAPTER_DISABLED");
            setStatus(printerId, "error", "BLUETOOTH_ADAPTER_DISABLED");
            return;
        }

        BluetoothDevice device = resolveBluetoothDevice(printerId);
        if (device == null) {
            call.reject("Bluetooth printer not found.", "BLUETOOTH_DEVICE_NOT_FOUND");
            setStatus(printerId, "disconnected", "BLUETOOTH_DEVICE_NOT_FOUND");
            return;
        }

        BluetoothClassicPrinterManager.Inspection inspection = bluetoothPrinterManager.inspectDevice(device);
        if (!inspection.bonded) {
            boolean pairingRequested = false;
            try {
                // createBond may throw, for instance a SecurityException without the connect
                // permission. Any exception is treated as a request that did not start.
                pairingRequested = device.createBond();
            } catch (Exception ignored) {
                pairingRequested = false;
            }

            String message = pairingRequested
                ? "Bluetooth device is not paired. Pairing has been requested; confirm on device and retry connect."
                : "Bluetooth device is not paired. Pair it in Android Bluetooth settings, then retry.";
            setStatus(printerId, "error", "BLUETOOTH_NOT_BONDED");
            if (pairingRequested) {
                call.resolve();
            } else {
                call.reject(message, "BLUETOOTH_NOT_BONDED");
            }
            return;
        }

        // Classification is checked only after bonding, so an unbonded device always gets the
        // pairing path whatever force says.
        if (!inspection.likelyPrinter && !force) {
            call.reject("Device is not recognized as a printer. Retry with force=true to attempt connection.", "BLUETOOTH_DEVICE_NOT_FOUND");
            setStatus(printerId, "error", "BLUETOOTH_DEVICE_NOT_FOUND");
            return;
        }

        BluetoothClassicPrinterManager.OpenResult result = connectBluetoothDevice(printerId, device, force);
        if (result.isSuccess()) {
            call.resolve();
        } else {
            call.reject(result.errorMessage, result.errorCode);
        }
    }

    // Any earlier link under the same ID is closed first, so reconnecting never leaves two open
    // handles for one key. The new link is stored under the caller's printerId, while
    // resolvedPrinterId is always derived from the device. A failure fans an error status out to
    // every known ID of the printer.
    private UsbPrinterManager.OpenResult connectUsbDevice(String printerId, UsbDevice device, boolean force) {
        closeUsbConnection(printerId);
        JSONObject profile = profileStore.getProfile(printerId);
        String resolvedPrinterId = PrinterIdCodec.buildUsbPrinterId(device);
        Log.i(TAG, "Opening USB printer connection for printerId=" + printerId + " device=" + buildUsbDeviceName(device) + " force=" + force);
        UsbPrinterManager.OpenResult result = usbPrinterManager.openConnection(device, force);
        if (!result.isSuccess()) {
            Log.e(TAG, "USB connection failed for printerId=" + printerId + " code=" + result.errorCode + " message=" + result.errorMessage);
            setStatusForKnownPrinterIds(printerId, profile, "error", result.errorCode, Boolean.TRUE, Boolean.FALSE, resolvedPrinterId);
            return result;
        }

        activeUsbConnections.put(printerId, result.connection);
        Log.i(TAG, "USB connection established for printerId=" + printerId);
        setStatusForKnownPrinterIds(printerId, profile, "connected", null, Boolean.TRUE, Boolean.FALSE, resolvedPrinterId);
        return result;
    }

    // Blocks the calling thread: one open, and for BLUETOOTH_CONNECT_FAILED only, a 350 ms sleep
    // and a second open. Any other error code is returned after the first attempt. For Bluetooth
    // the resolved ID is the requested printerId itself.
    private BluetoothClassicPrinterManager.OpenResult connectBluetoothDevice(String printerId, BluetoothDevice device, boolean force) {
        closeBluetoothConnection(printerId);
        Log.i(TAG, "Opening Bluetooth printer connection for printerId=" + printerId + " device=" + buildBluetoothDeviceName(device) + " force=" + force);
        BluetoothClassicPrinterManager.OpenResult result = bluetoothPrinterManager.openConnection(device, force);
        if ("BLUETOOTH_CONNECT_FAILED".equals(result.errorCode)) {
            Log.w(TAG, "Bluetooth connection failed on first attempt for printerId=" + printerId + ", retrying once");
            SystemClock.sleep(350L);
            closeBluetoothConnection(printerId);
            result = bluetoothPrinterManager.openConnection(device, force);
        }
        if (!result.isSuccess()) {
            Log.e(TAG, "Bluetooth connection failed for printerId=" + printerId + " code=" + result.errorCode + " message=" + result.errorMessage);
            setStatusForKnownPrinterIds(printerId, profileStore.getProfile(printerId), "error", result.errorCode, Boolean.TRUE, Boolean.FALSE, printerId);
            return result;
        }

        activeBluetoothConnections.put(printerId, result.connection);
        Log.i(TAG, "Bluetooth connection established for printerId=" + printerId);
        setStatusForKnownPrinterIds(printerId, profileStore.getProfile(printerId), "connected", null, Boolean.TRUE, Boolean.FALSE, printerId);
        return result;
    }

    private void closeUsbConnection(String printerId) {
        // remove returns the connection to only one caller, so two threads closing the same ID
        // cannot both close it. Closing after removal means no lookup can find a closed link.
        UsbPrinterConnection existing = activeUsbConnections.remove(printerId);
        if (existing != null) {
            existing.close();
        }
    }

    private void closeBluetoothConnection(String printerId) {
        BluetoothClassicConnection existing = activeBluetoothConnections.remove(printerId);
        if (existing != null) {
            existing.close();
        }
    }

    // Used for the "connected" flag in USB descriptors.
    private boolean isUsbDeviceConnected(UsbDevice device) {
        return findTrackedUsbPrinterIdForDevice(device) != null;
    }

    // The profile is read before deleteProfile because the alias list comes from it. Links are
    // closed under every known ID on both transports, since an alias can key a link under either
    // map. Example: forgetting "A" whose profile lists alias "B" while "B" is the default closes
    // links under both and also clears the default.
    private void forgetPrinterInternal(String printerId) {
        JSONObject profile = profileStore.getProfile(printerId);
        List<String> printerIds = getKnownPrinterIds(printerId, profile);

        for (String knownPrinterId : printerIds) {
            closeUsbConnection(knownPrinterId);
            closeBluetoothConnection(knownPrinterId);
        }

        // The bond is looked up by the requested ID only, not by its aliases.
        if (PrinterBridgePolicy.isBluetoothPrinter(printerId) && bluetoothPrinterManager != null) {
            BluetoothDevice device = bluetoothPrinterManager.findBondedDeviceByPrinterId(printerId);
            if (device != null) {
                bluetoothPrinterManager.removeBond(device);
            }
        }

        profileStore.deleteProfile(printerId);
        String currentDefaultPrinterId = PrinterBridgePolicy.normalizePrinterId(profileStore.getDefaultPrinterId());
        if (printerIds.contains(currentDefaultPrinterId)) {
            profileStore.clearDefaultPrinterId();
        }
        for (String knownPrinterId : printerIds) {
            setStatus(knownPrinterId, "disconnected", null);
        }
        // Clearing the default does not call setStatus for the new empty default, so the
        // active-printer change is emitted explicitly.
        emitActivePrinterStateChangedIfNeeded();
    }

    // An existing link counts only if it is keyed by this exact ID and its device is still in the
    // USB device list. Without permission, the call is either resolved at once or, when prompting
    // is allowed, parked in pendingEnsureReadyCalls. The request then passes a null call, so the
    // permission reply resolves it with a payload and never rejects it.
    private void ensureUsbPrinterReady(PluginCall call, String printerId, boolean allowPermissionPrompt) {
        JSONObject profile = profileStore.getProfile(printerId);
        UsbPrinterManager.PrinterMatch match = usbPrinterManager.findBestDevice(printerId, profile);
        if (match == null) {
            setStatusForKnownPrinterIds(printerId, profile, "disconnected", "PRINTER_NOT_FOUND", Boolean.FALSE, Boolean.FALSE, null);
            call.resolve(buildActivePrinterStatePayload(printerId));
            return;
        }

        UsbDevice device = match.device;
        String resolvedPrinterId = PrinterIdCodec.buildUsbPrinterId(device);
        if (activeUsbConnections.containsKey(printerId) && isUsbDeviceStillAttached(device)) {
            setStatusForKnownPrinterIds(printerId, profile, "connected", null, Boolean.TRUE, Boolean.FALSE, resolvedPrinterId);
            call.resolve(buildActivePrinterStatePayload(printerId));
            return;
        }

        if (usbManager == null) {
            setStatusForKnownPrinterIds(printerId, profile, "error", "USB_OPEN_FAILED", Boolean.TRUE, Boolean.FALSE, resolvedPrinterId);
            call.resolve(buildActivePrinterStatePayload(printerId));
            return;
        }

        if (!usbManager.hasPermission(device)) {
            setStatusForKnownPrinterIds(printerId, profile, "disconnected", "USB_PERMISSION_REQUIRED", Boolean.TRUE, Boolean.TRUE, resolvedPrinterId);
            if (!allowPermissionPrompt) {
                call.resolve(buildActivePrinterStatePayload(printerId));
                return;
            }

            pendingEnsureReadyCalls.computeIfAbsent(printerId, key -> new ArrayList<>()).add(call);
            // force is true so that the open after a grant tries the device even if it is not
            // classified as a printer.
            requestUsbPermission(printerId, device, true, null);
            return;
        }

        // connectUsbDevice has already written the error status on failure, so both outcomes only
        // need to report the current payload.
        UsbPrinterManager.OpenResult result = connectUsbDevice(printerId, device, true);
        if (!result.isSuccess()) {
            call.resolve(buildActivePrinterStatePayload(printerId));
            return;
        }

        call.resolve(buildActivePrinterStatePayload(printerId));
    }

    // Checks run in a fixed order: adapter available, permission, adapter enabled, device
    // resolvable, link already held. The first failing check becomes the reported reason. An
    // existing map entry is reused without probing the socket; the watchdog pass is what drops
    // dead sockets.
    private void ensureBluetoothPrinterReady(PluginCall call, String printerId) {
        if (bluetoothPrinterManager == null || !bluetoothPrinterManager.isAvailable()) {
            setStatus(printerId, "error", "BLUETOOTH_UNAVAILABLE", Boolean.FALSE, Boolean.FALSE, printerId);
            call.resolve(buildActivePrinterStatePayload(printerId));
            return;
        }

        if (!hasBluetoothPermission()) {
            setStatus(printerId, "error", "BLUETOOTH_PERMISSION_DENIED", Boolean.TRUE, Boolean.TRUE, printerId);
            call.resolve(buildActivePrinterStatePayload(printerId));
            return;
        }

        if (!bluetoothPrinterManager.isEnabled()) {
            setStatus(printerId, "error", "BLUETOOTH_ADAPTER_DISABLED", Boolean.TRUE, Boolean.FALSE, printerId);
            call.resolve(buildActivePrinterStatePayload(printerId));
            return;
        }

        BluetoothDevice device = resolveBluetoothDevice(printerId);
        if (device == null) {
            setStatus(printerId, "disconnected", "BLUETOOTH_DEVICE_NOT_FOUND", Boolean.FALSE, Boolean.FALSE, printerId);
            call.resolve(buildActivePrinterStatePayload(printerId));
            return;
        }

        if (activeBluetoothConnections.containsKey(printerId)) {
            setStatus(printerId, "connected", null, Boolean.TRUE, Boolean.FALSE, printerId);
            call.resolve(buildActivePrinterStatePayload(printerId));
            return;
        }

        BluetoothClassicPrinterManager.OpenResult result = connectBluetoothDevice(printerId, device, true);
        if (!result.isSuccess()) {
            call.resolve(buildActivePrinterStatePayload(printerId));
            return;
        }

        call.resolve(buildActivePrinterStatePayload(printerId));
    }

    // The precedence is: a held USB link (found even under another key through profiles and
    // aliases), then a held Bluetooth link, then an attached USB device, then a resolvable
    // Bluetooth device, then stored state. Stale links found along the way are closed and
    // setStatus is called, which can emit events while a payload is being built.
    private ConnectionSnapshot resolveCurrentStatusSnapshot(String printerId) {
        if (printerId == null || printerId.isEmpty()) {
            return new ConnectionSnapshot("disconnected", null, false, false, null);
        }

        String trackedPrinterId = findTrackedUsbPrinterId(printerId);
        UsbPrinterConnection activeUsbConnection = trackedPrinterId == null ? null : activeUsbConnections.get(trackedPrinterId);
        if (activeUsbConnection != null) {
            UsbDevice device = activeUsbConnection.getDevice();
            JSONObject profile = profileStore.getProfile(printerId);
            // With no USB manager available, the held link is assumed to still match the requested
            // printer. Only attachment is then checked.
            if (isUsbDeviceStillAttached(device) && (usbPrinterManager == null || usbPrinterManager.matchesDeviceByPrinterIdOrProfile(device, printerId, profile))) {
                return new ConnectionSnapshot(
                    "connected",
                    null,
                    true,
                    false,
                    PrinterIdCodec.buildUsbPrinterId(device)
                );
            }

            Log.i(TAG, "USB printer no longer attached for printerId=" + printerId + ", marking disconnected");
            // The connection is closed under the key it was tracked by, which may differ from
            // printerId, while statuses go to printerId's known IDs.
            closeUsbConnection(trackedPrinterId);
            setStatusForKnownPrinterIds(printerId, profile, "disconnected", null, Boolean.FALSE, Boolean.FALSE, null);
            return new ConnectionSnapshot("disconnected", null, false, false, null);
        }

        BluetoothClassicConnection activeBluetoothConnection = activeBluetoothConnections.get(printerId);
        if (activeBluetoothConnection != null) {
            if (!activeBluetoothConnection.isConnected()) {
                Log.i(TAG, "Bluetooth socket no longer connected for printerId=" + printerId + ", marking disconnected");
                closeBluetoothConnection(printerId);
                setStatus(printerId, "disconnected", null, Boolean.FALSE, Boolean.FALSE, printerId);
                return new ConnectionSnapshot("disconnected", null, false, false, printerId);
            }
            return new ConnectionSnapshot("connected", null, true, false, printerId);
        }

        if (PrinterBridgePolicy.isUsbPrinter(printerId)) {
            JSONObject profile = profileStore.getProfile(printerId);
            UsbPrinterManager.PrinterMatch match = usbPrinterManager.findBestDevice(printerId, profile);
            if (match == null) {
                return new ConnectionSnapshot("disconnected", null, false, false, null);
            }

            String resolvedPrinterId = PrinterIdCodec.buildUsbPrinterId(match.device);
            boolean requiresPermission = usbManager == null || !usbManager.hasPermission(match.device);
            // A missing permission overrides any stored reason. Otherwise, the last reason
            // recorded for this ID, such as an open failure, is reported with the device present.
            String reason = requiresPermission ? "USB_PERMISSION_REQUIRED" : connectionReasons.get(printerId);
            return new ConnectionSnapshot("disconnected", reason, true, requiresPermission, resolvedPrinterId);
        }

        if (PrinterBridgePolicy.isBluetoothPrinter(printerId)) {
            BluetoothDevice device = resolveBluetoothDevice(printerId);
            if (device != null) {
                return new ConnectionSnapshot("disconnected", connectionReasons.get(printerId), true, false, printerId);
            }
        }

        // Reached for IDs of neither transport, or when neither transport finds a device: the
        // stored status, or "disconnected" if none, with devicePresent false.
        return new ConnectionSnapshot(
            resolveStoredStatus(printerId, "disconnected"),
            connectionReasons.get(printerId),
            false,
            false,
            null
        );
    }

    private String resolveStoredStatus(String printerId, String fallbackStatus) {
        String storedStatus = connectionStates.get(printerId);
        // An empty stored status counts as missing and yields the fallback.
        return storedStatus == null || storedStatus.isEmpty() ? fallbackStatus : storedStatus;
    }

    // All three must hold: a default exists, it is exactly this ID, and auto-connect is on for it.
    // A printer reached only through an alias of the default does not qualify here.
    private boolean shouldAutoReconnectPrinter(String printerId) {
        String defaultPrinterId = PrinterBridgePolicy.normalizePrinterId(profileStore.getDefaultPrinterId());
        return PrinterBridgePolicy.hasDefaultPrinter(defaultPrinterId)
            && defaultPrinterId.equals(printerId)
            && profileStore.isAutoConnectEnabled(printerId);
    }

    private void startActivePrinterWatchdog() {
        // The flag makes a second start a no-op, so a repeated load() cannot create a second loop.
        if (activePrinterWatchdogStarted) {
            return;
        }
        activePrinterWatchdogStarted = true;
        // With zero delay, the first pass starts on a later main-looper turn rather than inside
        // load().
        scheduleActivePrinterWatchdog(0L);
    }

    private void stopActivePrinterWatchdog() {
        // The flag is cleared before removeCallbacks. A pass already handed to the plugin thread
        // then returns at its own flag check instead of rescheduling.
        activePrinterWatchdogStarted = false;
        activePrinterWatchdogHandler.removeCallbacks(activePrinterWatchdogRunnable);
    }

    private void scheduleActivePrinterWatchdog(long delayMs) {
        if (!activePrinterWatchdogStarted) {
            return;
        }
        // Removing first keeps at most one post pending. An early reschedule replaces the timer
        // rather than adding a second loop. Math.max clamps a negative delay to an immediate post.
        activePrinterWatchdogHandler.removeCallbacks(activePrinterWatchdogRunnable);
        activePrinterWatchdogHandler.postDelayed(activePrinterWatchdogRunnable, Math.max(0L, delayMs));
    }

    // Only the saved default printer is reconciled; links to other printers are checked only when
    // getConnectionStatus or a receiver touches them. For a default of neither transport, or no
    // default at all, nothing calls setStatus, so the active state is re-emitted explicitly.
    private void reconcileSavedPrinterState() {
        String printerId = PrinterBridgePolicy.normalizePrinterId(profileStore.getDefaultPrinterId());
        if (!PrinterBridgePolicy.hasDefaultPrinter(printerId)) {
            emitActivePrinterStateChangedIfNeeded();
            return;
        }

        if (PrinterBridgePolicy.isUsbPrinter(printerId)) {
            reconcileUsbActivePrinter(printerId);
            return;
        }

        if (PrinterBridgePolicy.isBluetoothPrinter(printerId)) {
            reconcileBluetoothActivePrinter(printerId);
            return;
        }

        emitActivePrinterStateChangedIfNeeded();
    }

    // Walks from device lookup to possible reopen. A missing device reports "disconnected" with no
    // reason. A live link only refreshes the status. A missing permission is only recorded, never
    // prompted. A reopen happens only when auto-connect is still on for this default.
    private void reconcileUsbActivePrinter(String printerId) {
        JSONObject profile = profileStore.getProfile(printerId);
        UsbPrinterManager.PrinterMatch match = usbPrinterManager.findBestDevice(printerId, profile);
        if (match == null) {
            setStatusForKnownPrinterIds(printerId, profile, "disconnected", null, Boolean.FALSE, Boolean.FALSE, null);
            return;
        }

        UsbDevice device = match.device;
        String resolvedPrinterId = PrinterIdCodec.buildUsbPrinterId(device);
        String trackedPrinterId = findTrackedUsbPrinterId(printerId);
        UsbPrinterConnection activeConnection = trackedPrinterId == null ? null : activeUsbConnections.get(trackedPrinterId);
        if (activeConnection != null && isUsbDeviceStillAttached(device)) {
            setStatusForKnownPrinterIds(printerId, profile, "connected", null, Boolean.TRUE, Boolean.FALSE, resolvedPrinterId);
            return;
        }

        // Reaching here with a tracked link means its device is no longer in the USB device list,
        // so the handle is dropped before a fresh open is considered.
        if (trackedPrinterId != null && activeConnection != null) {
            closeUsbConnection(trackedPrinterId);
        }

        if (usbManager == null) {
            setStatusForKnownPrinterIds(printerId, profile, "error", "USB_OPEN_FAILED", Boolean.TRUE, Boolean.FALSE, resolvedPrinterId);
            return;
        }

        if (!usbManager.hasPermission(device)) {
            setStatusForKnownPrinterIds(printerId, profile, "disconnected", "USB_PERMISSION_REQUIRED", Boolean.TRUE, Boolean.TRUE, resolvedPrinterId);
            return;
        }

        if (!shouldAutoReconnectPrinter(printerId)) {
            setStatusForKnownPrinterIds(printerId, profile, "disconnected", null, Boolean.TRUE, Boolean.FALSE, resolvedPrinterId);
            return;
        }

        UsbPrinterManager.OpenResult result = connectUsbDevice(printerId, device, true);
        if (!result.isSuccess()) {
            setStatusForKnownPrinterIds(printerId, profile, "error", result.errorCode, Boolean.TRUE, Boolean.FALSE, resolvedPrinterId);
        }
    }

    // Unlike ensureBluetoothPrinterReady, this probes isConnected and drops a dead socket before
    // deciding whether to reopen. A missing permission is reported here as "disconnected" with a
    // reason, not as "error".
    private void reconcileBluetoothActivePrinter(String printerId) {
        if (bluetoothPrinterManager == null || !bluetoothPrinterManager.isAvailable()) {
            setStatus(printerId, "error", "BLUETOOTH_UNAVAILABLE", Boolean.FALSE, Boolean.FALSE, printerId);
            return;
        }

        if (!hasBluetoothPermission()) {
            setStatus(printerId, "disconnected", "BLUETOOTH_PERMISSION_DENIED", Boolean.TRUE, Boolean.TRUE, printerId);
            return;
        }

        if (!bluetoothPrinterManager.isEnabled()) {
            setStatus(printerId, "error", "BLUETOOTH_ADAPTER_DISABLED", Boolean.TRUE, Boolean.FALSE, printerId);
            return;
        }

        BluetoothDevice device = resolveBluetoothDevice(printerId);
        if (device == null) {
            setStatus(printerId, "disconnected", "BLUETOOTH_DEVICE_NOT_FOUND", Boolean.FALSE, Boolean.FALSE, printerId);
            return;
        }

        BluetoothClassicConnection activeConnection = activeBluetoothConnections.get(printerId);
        if (activeConnection != null && activeConnection.isConnected()) {
            setStatus(printerId, "connected", null, Boolean.TRUE, Boolean.FALSE, printerId);
            return;
        }

        if (activeConnection != null) {
            closeBluetoothConnection(printerId);
        }

        if (!shouldAutoReconnectPrinter(printerId)) {
            setStatus(printerId, "disconnected", null, Boolean.TRUE, Boolean.FALSE, printerId);
            return;
        }

        // connectBluetoothDevice blocks for up to two opens and a 350 ms pause; this is why the
        // watchdog pass runs on the plugin thread.
        BluetoothClassicPrinterManager.OpenResult result = connectBluetoothDevice(printerId, device, true);
        if (!result.isSuccess()) {
            setStatus(printerId, "error", result.errorCode, Boolean.TRUE, Boolean.FALSE, printerId);
        }
    }

    // Called from the attach broadcast. It returns early when the ID is not the auto-connect
    // default or a link is already held under it, so repeated attach events do not reopen a
    // working link.
    private void reconnectUsbPrinterIfEligible(String printerId, UsbDevice device) {
        if (!shouldAutoReconnectPrinter(printerId) || activeUsbConnections.containsKey(printerId)) {
            return;
        }

        Log.i(TAG, "USB printer became available again for printerId=" + printerId + ", attempting reconnect");
        JSONObject profile = profileStore.getProfile(printerId);
        String resolvedPrinterId = PrinterIdCodec.buildUsbPrinterId(device);
        if (usbManager == null || !usbManager.hasPermission(device)) {
            setStatusForKnownPrinterIds(printerId, profile, "disconnected", "USB_PERMISSION_REQUIRED", Boolean.TRUE, Boolean.TRUE, resolvedPrinterId);
            return;
        }

        UsbPrinterManager.OpenResult result = connectUsbDevice(printerId, device, true);
        if (!result.isSuccess()) {
            Log.w(TAG, "USB auto reconnect failed for printerId=" + printerId + " code=" + result.errorCode);
            setStatusForKnownPrinterIds(printerId, profile, "error", result.errorCode, Boolean.TRUE, Boolean.FALSE, resolvedPrinterId);
        }
    }

    // Two paths lead to a reconnect target. Either the ID derived from the device is itself the
    // auto-connect default, or the default is an auto-connect USB printer whose ID or profile
    // matches this device, which covers a default saved under a different ID. Otherwise this
    // returns null and the attach is only reported.
    private String resolveAutoReconnectUsbPrinterId(UsbDevice device) {
        String resolvedPrinterId = PrinterIdCodec.buildUsbPrinterId(device);
        if (shouldAutoReconnectPrinter(resolvedPrinterId)) {
            return resolvedPrinterId;
        }

        String defaultPrinterId = PrinterBridgePolicy.normalizePrinterId(profileStore.getDefaultPrinterId());
        if (!PrinterBridgePolicy.isUsbPrinter(defaultPrinterId) || !profileStore.isAutoConnectEnabled(defaultPrinterId)) {
            return null;
        }

        JSONObject profile = profileStore.getProfile(defaultPrinterId);
        return usbPrinterManager != null && usbPrinterManager.matchesDeviceByPrinterIdOrProfile(device, defaultPrinterId, profile)
            ? defaultPrinterId
            : null;
    }

    // Tries the device's derived ID as a direct key, then scans held links for one whose saved
    // profile matches the device. The scan returns the first match in the map's iteration order,
    // which a ConcurrentHashMap does not fix.
    private String findTrackedUsbPrinterIdForDevice(UsbDevice device) {
        String directPrinterId = PrinterIdCodec.buildUsbPrinterId(device);
        if (activeUsbConnections.containsKey(directPrinterId)) {
            return directPrinterId;
        }

        for (Map.Entry<String, UsbPrinterConnection> entry : activeUsbConnections.entrySet()) {
            String trackedPrinterId = entry.getKey();
            JSONObject profile = profileStore.getProfile(trackedPrinterId);
            if (usbPrinterManager != null && usbPrinterManager.matchesDeviceByPrinterIdOrProfile(device, trackedPrinterId, profile)) {
                return trackedPrinterId;
            }
        }

        return null;
    }

    // The reverse of the device lookup, starting from a printer ID. It tries an exact key, then a
    // held key named in this ID's profile as printerId or alias, then a held link whose device
    // matches this ID or profile.
    private String findTrackedUsbPrinterId(String printerId) {
        if (activeUsbConnections.containsKey(printerId)) {
            return printerId;
        }

        JSONObject profile = profileStore.getProfile(printerId);
        for (Map.Entry<String, UsbPrinterConnection> entry : activeUsbConnections.entrySet()) {
            String trackedPrinterId = entry.getKey();
            if (profileContainsPrinterId(profile, trackedPrinterId)) {
                return trackedPrinterId;
            }

            UsbDevice trackedDevice = entry.getValue().getDevice();
            if (usbPrinterManager != null && usbPrinterManager.matchesDeviceByPrinterIdOrProfile(trackedDevice, printerId, profile)) {
                return trackedPrinterId;
            }
        }

        return null;
    }

    // Attachment is judged by the device's name being a key in the current device list. With no
    // USB manager, no device counts as attached.
    private boolean isUsbDeviceStillAttached(UsbDevice device) {
        if (device == null || usbManager == null) {
            return false;
        }
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        return devices.containsKey(device.getDeviceName());
    }

    // Matches against the profile's printerId and each alias by exact string equality. Null and
    // empty inputs never match.
    private boolean profileContainsPrinterId(JSONObject profile, String printerId) {
        if (profile == null || printerId == null || printerId.isEmpty()) {
            return false;
        }

        if (printerId.equals(profile.optString("printerId", ""))) {
            return true;
        }

        JSONArray aliases = profile.optJSONArray("aliases");
        if (aliases == null) {
            return false;
        }

        for (int i = 0; i < aliases.length(); i += 1) {
            if (printerId.equals(aliases.optString(i, ""))) {
                return true;
            }
        }

        return false;
    }

    // Returns the deduplicated list in first-seen order: the ID, the profile's printerId, then its
    // aliases, skipping empty ones. Example: "A" with profile printerId "A" and aliases ["B", "",
    // "C"] gives [A, B, C]. With an empty ID and a null profile, the list is empty and no status
    // is written.
    private List<String> getKnownPrinterIds(String printerId, JSONObject profile) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        if (printerId != null && !printerId.isEmpty()) {
            ids.add(printerId);
        }

        if (profile != null) {
            String profilePrinterId = profile.optString("printerId", "");
            if (!profilePrinterId.isEmpty()) {
                ids.add(profilePrinterId);
            }

            JSONArray aliases = profile.optJSONArray("aliases");
            if (aliases != null) {
                for (int i = 0; i < aliases.length(); i += 1) {
                    String alias = aliases.optString(i, "");
                    if (!alias.isEmpty()) {
                        ids.add(alias);
                    }
                }
            }
        }

        return new ArrayList<>(ids);
    }

    private void setStatusForKnownPrinterIds(String printerId, JSONObject profile, String status, String reason) {
        setStatusForKnownPrinterIds(printerId, profile, status, reason, null, null, null);
    }

    private void setStatusForKnownPrinterIds(String printerId, JSONObject profile, String status, String reason, Boolean devicePresent, Boolean requiresPermission, String resolvedPrinterId) {
        for (String knownPrinterId : getKnownPrinterIds(printerId, profile)) {
            setStatus(knownPrinterId, status, reason, devicePresent, requiresPermission, resolvedPrinterId);
        }
    }

    private void setStatus(String printerId, String status, String reason) {
        setStatus(printerId, status, reason, null, null, null);
    }

    // Overwrites all five fields for the ID. Null or empty values remove the entry, so the
    // three-argument overload also clears presence, permission and resolved ID.
    // connectionStatusChanged fires only when at least one field differs from before, but the
    // active-printer check runs on every call, because the default's derived state can change
    // without this ID's record changing.
    private void setStatus(String printerId, String status, String reason, Boolean devicePresent, Boolean requiresPermission, String resolvedPrinterId) {
        if (printerId == null || printerId.isEmpty()) {
            return;
        }
        String previousStatus = connectionStates.get(printerId);
        String previousReason = connectionReasons.get(printerId);
        Boolean previousDevicePresent = connectionDevicePresence.get(printerId);
        Boolean previousRequiresPermission = connectionPermissionRequirements.get(printerId);
        String previousResolvedPrinterId = connectionResolvedPrinterIds.get(printerId);
        connectionStates.put(printerId, status);
        if (reason == null || reason.isEmpty()) {
            connectionReasons.remove(printerId);
        } else {
            connectionReasons.put(printerId, reason);
        }
        if (devicePresent == null) {
            connectionDevicePresence.remove(printerId);
        } else {
            connectionDevicePresence.put(printerId, devicePresent);
        }
        if (requiresPermission == null) {
            connectionPermissionRequirements.remove(printerId);
        } else {
            connectionPermissionRequirements.put(printerId, requiresPermission);
        }
        if (resolvedPrinterId == null || resolvedPrinterId.isEmpty()) {
            connectionResolvedPrinterIds.remove(printerId);
        } else {
            connectionResolvedPrinterIds.put(printerId, resolvedPrinterId);
        }

        // A first write for an ID always counts as a status change, since there is no previous
        // status.
        boolean statusChanged = previousStatus == null || !previousStatus.equals(status);
        boolean reasonChanged = previousReason == null ? reason != null : !previousReason.equals(reason);
        boolean devicePresentChanged = previousDevicePresent == null ? devicePresent != null : !previousDevicePresent.equals(devicePresent);
        boolean permissionChanged = previousRequiresPermission == null ? requiresPermission != null : !previousRequiresPermission.equals(requiresPermission);
        boolean resolvedPrinterChanged = previousResolvedPrinterId == null ? resolvedPrinterId != null : !previousResolvedPrinterId.equals(resolvedPrinterId);
        if (!statusChanged && !reasonChanged && !devicePresentChanged && !permissionChanged && !resolvedPrinterChanged) {
            emitActivePrinterStateChangedIfNeeded();
            return;
        }
        Log.i(TAG, "Status updated for printerId=" + printerId + " status=" + status + " reason=" + (reason == null ? "" : reason));

        JSObject eventData = new JSObject();
        eventData.put("printerId", printerId);
        eventData.put("status", status);
        // Optional fields are added only when set, so listeners must treat a missing key as
        // unknown or cleared.
        if (reason != null && !reason.isEmpty()) {
            eventData.put("reason", reason);
        }
        if (devicePresent != null) {
            eventData.put("devicePresent", devicePresent);
        }
        if (requiresPermission != null) {
            eventData.put("requiresPermission", requiresPermission);
        }
        if (resolvedPrinterId != null && !resolvedPrinterId.isEmpty()) {
            eventData.put("resolvedPrinterId", resolvedPrinterId);
        }
        notifyListeners("connectionStatusChanged", eventData);
        emitActivePrinterStateChangedIfNeeded();
    }

    // A null or empty preferred ID falls back to the saved default. Without a usable default, a
    // fixed "disconnected" payload with null printer and transport is returned and no snapshot is
    // taken. Otherwise the live snapshot is used, with its possible side effects.
    private JSObject buildActivePrinterStatePayload(String preferredPrinterId) {
        String printerId = preferredPrinterId;
        if (printerId == null || printerId.isEmpty()) {
            printerId = profileStore.getDefaultPrinterId();
        }
        printerId = PrinterBridgePolicy.normalizePrinterId(printerId);

        JSObject result = new JSObject();
        if (!PrinterBridgePolicy.hasDefaultPrinter(printerId)) {
            result.put("printerId", JSONObject.NULL);
            result.put("transport", JSONObject.NULL);
            result.put("status", "disconnected");
            result.put("devicePresent", false);
            result.put("requiresPermission", false);
            return result;
        }

        ConnectionSnapshot snapshot = resolveCurrentStatusSnapshot(printerId);
        result.put("printerId", printerId);
        result.put("transport", resolveTransportLabel(printerId));
        result.put("status", snapshot.status);
        result.put("devicePresent", snapshot.devicePresent);
        result.put("requiresPermission", snapshot.requiresPermission);
        if (snapshot.reason != null && !snapshot.reason.isEmpty()) {
            result.put("reason", snapshot.reason);
        }
        if (snapshot.resolvedPrinterId != null && !snapshot.resolvedPrinterId.isEmpty()) {
            result.put("resolvedPrinterId", snapshot.resolvedPrinterId);
        }
        return result;
    }

    // Returns null for IDs of neither transport; the payload then carries a JSON null transport.
    private String resolveTransportLabel(String printerId) {
        if (PrinterBridgePolicy.isUsbPrinter(printerId)) {
            return "usb";
        }
        if (PrinterBridgePolicy.isBluetoothPrinter(printerId)) {
            return "bluetooth-classic";
        }
        return null;
    }

    // Emits activePrinterStateChanged only when some field of the active payload differs from the
    // last one sent. Building the payload calls resolveCurrentStatusSnapshot, which may call
    // setStatus and reach this method again before the comparison below. Plugin calls and
    // receivers emit from different threads, so the compare and the update hold the plugin's lock.
    private synchronized void emitActivePrinterStateChangedIfNeeded() {
        JSObject payload = buildActivePrinterStatePayload(null);

        // isNull is needed because the payload without a default holds JSON null for both keys,
        // not missing keys.
        String printerId = payload.isNull("printerId") ? null : payload.getString("printerId");
        String transport = payload.isNull("transport") ? null : payload.getString("transport");
        String status = payload.getString("status");
        String reason = payload.has("reason") ? payload.getString("reason") : null;
        Boolean devicePresent = payload.optBoolean("devicePresent", false);
        Boolean requiresPermission = payload.optBoolean("requiresPermission", false);
        String resolvedPrinterId = payload.has("resolvedPrinterId") ? payload.getString("resolvedPrinterId") : null;

        // All seven fields are compared. The payload sent is the same object getActivePrinterState
        // would return, so listeners and polling callers see one shape.
        if (safeEquals(lastActivePrinterId, printerId) &&
            safeEquals(lastActiveTransport, transport) &&
            safeEquals(lastActiveStatus, status) &&
            safeEquals(lastActiveReason, reason) &&
            safeEquals(lastActiveDevicePresent, devicePresent) &&
            safeEquals(lastActiveRequiresPermission, requiresPermission) &&
            safeEquals(lastActiveResolvedPrinterId, resolvedPrinterId)) {
            return;
        }

        lastActivePrinterId = printerId;
        lastActiveTransport = transport;
        lastActiveStatus = status;
        lastActiveReason = reason;
        lastActiveDevicePresent = devicePresent;
        lastActiveRequiresPermission = requiresPermission;
        lastActiveResolvedPrinterId = resolvedPrinterId;
        notifyListeners("activePrinterStateChanged", payload);
    }

    // Null equals only null; otherwise equals decides, so Boolean and String fields compare by
    // value.
    private boolean safeEquals(Object left, Object right) {
        if (left == null) {
            return right == null;
        }
        return left.equals(right);
    }

    // Collects devices from broadcasts into discoveredBluetoothDevices for later listings and
    // lookups. A discovery start clears the map, so it holds only the current round's finds; a
    // finished round leaves them in place until the next start.
    private void registerBluetoothDiscoveryReceiver() {
        if (bluetoothDiscoveryReceiverRegistered) {
            return;
        }

        bluetoothDiscoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }

                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    discoveredBluetoothDevices.clear();
                    Log.d(TAG, "Bluetooth discovery started");
                    return;
                }

                if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    Log.d(TAG, "Bluetooth discovery finished. Discovered devices=" + discoveredBluetoothDevices.size());
                    return;
                }

                if (!BluetoothDevice.ACTION_FOUND.equals(action)) {
                    return;
                }

                BluetoothDevice discoveredDevice;
                // On TIRAMISU and later, the typed getParcelableExtra overload is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    discoveredDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
                } else {
                    discoveredDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                }
                if (discoveredDevice == null) {
                    Log.d(TAG, "Bluetooth ACTION_FOUND received without device extra");
                    return;
                }

                String address = safe(discoveredDevice.getAddress());
                // The address is the map key, so a device without one cannot be stored.
                if (address.isEmpty()) {
                    Log.d(TAG, "Bluetooth ACTION_FOUND received with empty address");
                    return;
                }
                discoveredBluetoothDevices.put(address.toUpperCase(Locale.ROOT), discoveredDevice);
                Log.d(TAG, "Bluetooth device discovered: " + buildBluetoothDeviceName(discoveredDevice));
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);

        // On TIRAMISU and later, registration must state an export flag explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(bluetoothDiscoveryReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            getContext().registerReceiver(bluetoothDiscoveryReceiver, filter);
        }

        bluetoothDiscoveryReceiverRegistered = true;
    }

    private void unregisterBluetoothDiscoveryReceiver() {
        if (!bluetoothDiscoveryReceiverRegistered || bluetoothDiscoveryReceiver == null) {
            return;
        }

        // The finally clears the flag even when the context reports the receiver as already gone,
        // so a later register starts cleanly.
        try {
            getContext().unregisterReceiver(bluetoothDiscoveryReceiver);
        } catch (IllegalArgumentException ignored) {
            // Already unregistered.
        } finally {
            bluetoothDiscoveryReceiverRegistered = false;
        }
    }

    // Every gate must pass: adapter present and enabled, connect permission, and the legacy
    // location permission below S. A running discovery is never restarted, even when forced.
    // Unforced starts are throttled: after a start at t=0, a request at t=10000 is skipped, and
    // one at t=15000 proceeds because 15000 < 15000 is false.
    private void startBluetoothDiscoveryIfNeeded(boolean force) {
        if (bluetoothPrinterManager == null || !bluetoothPrinterManager.isAvailable() || !bluetoothPrinterManager.isEnabled()) {
            return;
        }
        if (!hasBluetoothPermission()) {
            Log.d(TAG, "Bluetooth discovery skipped: bluetooth permission not granted");
            return;
        }
        if (!hasBluetoothDiscoveryPermission()) {
            Log.d(TAG, "Bluetooth discovery skipped: legacy location permission not granted");
            return;
        }

        long now = System.currentTimeMillis();
        if (bluetoothPrinterManager.isDiscovering()) {
            Log.d(TAG, "Bluetooth discovery skipped: already discovering");
            return;
        }
        if (!force && now - lastBluetoothDiscoveryStartAtMs < 15_000L) {
            Log.d(TAG, "Bluetooth discovery skipped: throttle window");
            return;
        }

        if (bluetoothPrinterManager.startDiscovery()) {
            // The throttle clock moves only when the adapter accepts the start, so a refused
            // request can be retried at once.
            lastBluetoothDiscoveryStartAtMs = now;
            Log.d(TAG, "Bluetooth discovery requested");
        } else {
            Log.d(TAG, "Bluetooth discovery request failed");
        }
    }

    // One receiver covers USB attach and detach and Bluetooth link events. Its USB branches open
    // and close links directly on the receiving thread; only the Bluetooth reconnect is handed to
    // the plugin thread.
    private void registerConnectionReceiver() {
        if (connectionReceiverRegistered) {
            return;
        }

        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }

                String action = intent.getAction();

                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    UsbDevice device = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class)
                        : intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device == null) {
                        return;
                    }

                    // An attached device that is the auto-connect target is reopened. Otherwise,
                    // if it matches the default printer, it is only reported as present, with a
                    // permission reason when access is still missing.
                    String autoReconnectPrinterId = resolveAutoReconnectUsbPrinterId(device);
                    if (autoReconnectPrinterId != null) {
                        reconnectUsbPrinterIfEligible(autoReconnectPrinterId, device);
                        return;
                    }

                    String attachedDefaultPrinterId = PrinterBridgePolicy.normalizePrinterId(profileStore.getDefaultPrinterId());
                    JSONObject attachedDefaultProfile = profileStore.getProfile(attachedDefaultPrinterId);
                    if (PrinterBridgePolicy.isUsbPrinter(attachedDefaultPrinterId)
                        && usbPrinterManager != null
                        && usbPrinterManager.matchesDeviceByPrinterIdOrProfile(device, attachedDefaultPrinterId, attachedDefaultProfile)) {
                        setStatusForKnownPrinterIds(
                            attachedDefaultPrinterId,
                            attachedDefaultProfile,
                            "disconnected",
                            usbManager == null || !usbManager.hasPermission(device) ? "USB_PERMISSION_REQUIRED" : null,
                            Boolean.TRUE,
                            usbManager == null || !usbManager.hasPermission(device),
                            PrinterIdCodec.buildUsbPrinterId(device)
                        );
                    }
                    return;
                }

                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    UsbDevice device = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class)
                        : intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device == null) {
                        return;
                    }

                    // Detaching a device with no held link changes nothing. For a held one, the
                    // link is closed and every known ID of that printer is marked disconnected and
                    // absent.
                    String trackedPrinterId = findTrackedUsbPrinterIdForDevice(device);
                    if (trackedPrinterId != null) {
                        Log.i(TAG, "USB device detached for printerId=" + trackedPrinterId);
                        closeUsbConnection(trackedPrinterId);
                        setStatusForKnownPrinterIds(trackedPrinterId, profileStore.getProfile(trackedPrinterId), "disconnected", null, Boolean.FALSE, Boolean.FALSE, null);
                    }
                    return;
                }

                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)
                    || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
                    || BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                    BluetoothDevice device = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class)
                        : intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device == null) {
                        return;
                    }

                    // The printer ID is derived from the device, so link events are matched only
                    // against connections held under exactly that ID; a link held under an alias
                    // is not closed here.
                    String printerId = PrinterIdCodec.buildBluetoothPrinterId(device);
                    if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                        // Only the default auto-connect printer is reopened. The check and the
                        // open run on the plugin thread, after any connect call in progress, so
                        // the containsKey check keeps an ACL event for a link already held from
                        // opening a second socket.
                        getBridge().execute(() -> {
                            if (shouldAutoReconnectPrinter(printerId) && !activeBluetoothConnections.containsKey(printerId)) {
                                Log.i(TAG, "Bluetooth link available again for printerId=" + printerId + ", attempting reconnect");
                                BluetoothClassicPrinterManager.OpenResult result = connectBluetoothDevice(printerId, device, true);
                                if (!result.isSuccess()) {
                                    Log.w(TAG, "Bluetooth auto reconnect failed for printerId=" + printerId + " code=" + result.errorCode);
                                }
                            }
                        });
                        return;
                    }

                    // Both disconnect actions are handled alike: a held link is closed and marked
                    // disconnected. The three-argument setStatus also clears its presence and
                    // permission fields.
                    if (activeBluetoothConnections.containsKey(printerId)) {
                        Log.i(TAG, "Bluetooth device disconnected for printerId=" + printerId);
                        closeBluetoothConnection(printerId);
                        setStatus(printerId, "disconnected", null);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(connectionReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            getContext().registerReceiver(connectionReceiver, filter);
        }

        connectionReceiverRegistered = true;
    }

    private void unregisterConnectionReceiver() {
        if (!connectionReceiverRegistered || connectionReceiver == null) {
            return;
        }

        try {
            getContext().unregisterReceiver(connectionReceiver);
        } catch (IllegalArgumentException ignored) {
            // Already unregistered.
        } finally {
            connectionReceiverRegistered = false;
        }
    }

    // Lookup order: bonded devices, then this session's discovery results, then a device the
    // manager builds from the address in the printer ID. An ID without an extractable address
    // yields null.
    private BluetoothDevice resolveBluetoothDevice(String printerId) {
        BluetoothDevice bonded = bluetoothPrinterManager.findBondedDeviceByPrinterId(printerId);
        if (bonded != null) {
            return bonded;
        }

        String address = PrinterIdCodec.extractBluetoothAddress(printerId);
        if (address.isEmpty()) {
            return null;
        }

        BluetoothDevice discovered = discoveredBluetoothDevices.get(address.toUpperCase(Locale.ROOT));
        if (discovered != null) {
            return discovered;
        }

        return bluetoothPrinterManager.getRemoteDevice(address);
    }

    // Settles USB permission requests. The result opens the link, then resolves or rejects parked
    // connect calls and resolves parked ensure-ready calls. On TIRAMISU and later the receiver is
    // not exported; the request intent is also pinned to this package.
    private void registerPermissionReceiver() {
        if (permissionReceiverRegistered) {
            return;
        }

        permissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || !USB_PERMISSION_ACTION.equals(intent.getAction())) {
                    return;
                }

                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }

                // The "printerId" extra carries the ID the request was made for, so the pending
                // maps are hit under the same key. Without it, the device-derived ID is used,
                // which matches only if the request used that ID too.
                String printerId = intent.getStringExtra("printerId");
                if (printerId == null || printerId.isEmpty()) {
                    printerId = PrinterIdCodec.buildUsbPrinterId(device);
                }
                // Clearing the in-flight marker first lets a later connect raise a new dialog even
                // if this open fails.
                pendingPermissionRequests.remove(printerId);

                // The flag is consumed here, so the next request for this ID starts from unforced
                // unless its own caller forces.
                boolean force = pendingForceFlags.getOrDefault(printerId, false);
                pendingForceFlags.remove(printerId);

                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (!granted) {
                    Log.w(TAG, "USB permission denied for printerId=" + printerId);
                    // The status is recorded before the parked calls are settled, so the payloads
                    // built for ensure-ready calls already see it.
                    setStatus(printerId, "disconnected", "USB_PERMISSION_DENIED", Boolean.TRUE, Boolean.TRUE, PrinterIdCodec.buildUsbPrinterId(device));
                    rejectPendingConnectCalls(printerId, "USB permission denied by user.", "USB_PERMISSION_DENIED", null);
                    resolvePendingEnsureReadyCalls(printerId);
                    return;
                }

                Log.i(TAG, "USB permission granted for printerId=" + printerId);
                // The grant is acted on immediately with the merged force flag; connectUsbDevice
                // writes the success or error status itself.
                UsbPrinterManager.OpenResult result = connectUsbDevice(printerId, device, force);
                if (result.isSuccess()) {
                    resolvePendingConnectCalls(printerId);
                    resolvePendingEnsureReadyCalls(printerId);
                } else {
                    setStatus(printerId, "error", result.errorCode, Boolean.TRUE, Boolean.FALSE, PrinterIdCodec.buildUsbPrinterId(device));
                    rejectPendingConnectCalls(printerId, result.errorMessage, result.errorCode, null);
                    resolvePendingEnsureReadyCalls(printerId);
                }
            }
        };

        IntentFilter filter = new IntentFilter(USB_PERMISSION_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(permissionReceiver, filter);
        }

        permissionReceiverRegistered = true;
    }

    private void unregisterPermissionReceiver() {
        if (!permissionReceiverRegistered || permissionReceiver == null) {
            return;
        }

        try {
            getContext().unregisterReceiver(permissionReceiver);
        } catch (IllegalArgumentException ignored) {
            // Already unregistered.
        } finally {
            permissionReceiverRegistered = false;
        }
    }

    // Parks the call, if any, and merges the force flag: true always sticks, and false is set only
    // when nothing is stored. Example: connect(force=false) then connect(force=true) before the
    // reply leaves the flag true, and both calls share one dialog and one outcome. Only the first
    // request per ID raises a dialog.
    private void requestUsbPermission(String printerId, UsbDevice device, boolean force, PluginCall call) {
        if (call != null) {
            pendingConnectCalls.computeIfAbsent(printerId, key -> new ArrayList<>()).add(call);
        }
        if (force) {
            pendingForceFlags.put(printerId, true);
        } else {
            pendingForceFlags.putIfAbsent(printerId, false);
        }

        if (usbManager == null) {
            // Without a USB manager, parked connect calls are rejected at once; parked
            // ensure-ready calls are not settled on this path.
            rejectPendingConnectCalls(printerId, "USB manager unavailable on this device.", "USB_OPEN_FAILED", null);
            return;
        }
        if (pendingPermissionRequests.contains(printerId)) {
            return;
        }

        pendingPermissionRequests.add(printerId);
        try {
            Log.i(TAG, "Requesting USB permission for printerId=" + printerId + " device=" + buildUsbDeviceName(device));
            Intent intent = new Intent(USB_PERMISSION_ACTION);
            intent.setPackage(getContext().getPackageName());
            intent.putExtra("printerId", printerId);

            // The system fills in the device and grant extras, so the intent must stay mutable.
            int pendingIntentFlags;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntentFlags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            } else {
                pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            }

            // The request code is printerId.hashCode(), so each ID gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes the extras when the same ID asks again.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                getContext(),
                printerId.hashCode(),
                intent,
                pendingIntentFlags
            );
            usbManager.requestPermission(device, pendingIntent);
        } catch (Exception e) {
            pendingPermissionRequests.remove(printerId);
            setStatus(printerId, "disconnected", "USB_PERMISSION_REQUIRED", Boolean.TRUE, Boolean.TRUE, PrinterIdCodec.buildUsbPrinterId(device));
            rejectPendingConnectCalls(printerId, "USB permission request failed.", "USB_PERMISSION_REQUIRED", e);
            resolvePendingEnsureReadyCalls(printerId);
        }
    }

    private void resolvePendingConnectCalls(String printerId) {
        // The list is removed atomically before iterating, so each parked call is settled exactly
        // once even if two replies race.
        List<PluginCall> calls = pendingConnectCalls.remove(printerId);
        if (calls == null) {
            return;
        }
        for (PluginCall call : calls) {
            call.resolve();
        }
    }

    private void rejectPendingConnectCalls(String printerId, String message, String code, Exception e) {
        List<PluginCall> calls = pendingConnectCalls.remove(printerId);
        if (calls == null) {
            return;
        }
        for (PluginCall call : calls) {
            if (e == null) {
                call.reject(message, code);
            } else {
                call.reject(message, code, e);
            }
        }
    }

    private void resolvePendingEnsureReadyCalls(String printerId) {
        List<PluginCall> calls = pendingEnsureReadyCalls.remove(printerId);
        if (calls == null) {
            return;
        }

        // One payload is built and shared by every waiting call. All of them see the same state,
        // and the snapshot with its side effects runs once.
        JSObject payload = buildActivePrinterStatePayload(printerId);
        for (PluginCall call : calls) {
            call.resolve(payload);
        }
    }

    // Returns true when no prompt is needed: below S, when the alias's permissions are not
    // declared, or when already granted. Otherwise it starts a request whose result goes to the
    // named @PermissionCallback method and returns false. The caller must then stop without
    // settling the call.
    private boolean ensureBluetoothPermission(PluginCall call, String callbackMethodName) {
        if (!requiresBluetoothRuntimePermission()) {
            return true;
        }
        if (!isPermissionDeclared("bluetooth")) {
            return true;
        }
        if (hasBluetoothPermission()) {
            return true;
        }
        requestPermissionForAlias("bluetooth", call, callbackMethodName);
        return false;
    }

    private boolean hasBluetoothPermission() {
        if (!requiresBluetoothRuntimePermission()) {
            return true;
        }
        // Below S, this always reports granted, so Bluetooth code on older devices is never gated
        // here.
        return getPermissionState("bluetooth") == PermissionState.GRANTED;
    }

    private boolean requiresBluetoothRuntimePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    // Mirrors ensureBluetoothPermission for the location alias, which is only required below S.
    private boolean ensureBluetoothDiscoveryPermission(PluginCall call, String callbackMethodName) {
        if (!requiresBluetoothDiscoveryLocationPermission()) {
            return true;
        }
        if (!isPermissionDeclared("bluetoothLegacyLocation")) {
            return true;
        }
        if (hasBluetoothDiscoveryPermission()) {
            return true;
        }
        requestPermissionForAlias("bluetoothLegacyLocation", call, callbackMethodName);
        return false;
    }

    private boolean hasBluetoothDiscoveryPermission() {
        if (!requiresBluetoothDiscoveryLocationPermission()) {
            return true;
        }
        return getPermissionState("bluetoothLegacyLocation") == PermissionState.GRANTED;
    }

    private boolean requiresBluetoothDiscoveryLocationPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
    }

    // Vendor and product IDs are printed in decimal. Example: vendor 1234, product 5, serial "ABC"
    // gives "USB 1234:5 #ABC"; without a readable serial the " #" part is left out.
    private String buildUsbDeviceName(UsbDevice device) {
        String serial = safeUsbSerialNumber(device);
        String base = "USB " + device.getVendorId() + ":" + device.getProductId();
        if (!serial.isEmpty()) {
            return base + " #" + serial;
        }
        return base;
    }

    // Falls back from the name to the alias, whose SecurityException is swallowed. The result
    // reads "BT name (address)", or "BT address" when neither is available.
    private String buildBluetoothDeviceName(BluetoothDevice device) {
        String name = safe(device.getName());
        if (name.isEmpty()) {
            try {
                name = safe(device.getAlias());
            } catch (SecurityException ignored) {
                // Keep empty.
            }
        }
        String address = safe(device.getAddress());
        if (name.isEmpty()) {
            return "BT " + address;
        }
        return "BT " + name + " (" + address + ")";
    }

    // These USB getters can throw SecurityException when the app has no access to the device. They
    // map that, and null, to an empty string, so listings still work before permission is granted.
    private String safeUsbManufacturerName(UsbDevice device) {
        try {
            return safe(device.getManufacturerName());
        } catch (SecurityException ignored) {
            return "";
        }
    }

    private String safeUsbProductName(UsbDevice device) {
        try {
            return safe(device.getProductName());
        } catch (SecurityException ignored) {
            return "";
        }
    }

    private String safeUsbSerialNumber(UsbDevice device) {
        try {
            return safe(device.getSerialNumber());
        } catch (SecurityException ignored) {
            return "";
        }
    }

    // Same name and alias lookup as buildBluetoothDeviceName, but an empty result becomes JSON
    // null so the descriptor carries a null productName rather than an empty string.
    private Object resolveBluetoothProductName(BluetoothDevice device) {
        String name = safe(device.getName());
        if (name.isEmpty()) {
            try {
                name = safe(device.getAlias());
            } catch (SecurityException ignored) {
                // Keep empty.
            }
        }
        if (name.isEmpty()) {
            return JSONObject.NULL;
        }
        return name;
    }

    // Turns null into an empty string, so callers can test isEmpty without a null check.
    private String safe(String value) {
        return value == null ? "" : value;
    }

    // An immutable result of resolveCurrentStatusSnapshot. The two flags are primitives, so every
    // payload built from it always carries devicePresent and requiresPermission, while a null
    // reason or resolved ID is left out of the payload.
    private static final class ConnectionSnapshot {
        final String status;
        final String reason;
        final boolean devicePresent;
        final boolean requiresPermission;
        final String resolvedPrinterId;

        ConnectionSnapshot(String status, String reason, boolean devicePresent, boolean requiresPermission, String resolvedPrinterId) {
            this.status = status;
            this.reason = reason;
            this.devicePresent = devicePresent;
            this.requiresPermission = requiresPermission;
            this.resolvedPrinterId = resolvedPrinterId;
        }
    }
}
