/*
 * Exposes a Sunmi built-in printer to a Capacitor app: bindService connects to the vendor print
 * service through InnerPrinterManager, and the other plugin methods forward work to the bound
 * SunmiPrinterService. Bind requests made while a bind is under way are queued in pendingBindCalls
 * and settled together, by the connection callback on success or by bindService itself on failure.
 * Print, cut and drawer calls each get a one-shot result callback that settles the plugin call,
 * while status and device-info queries answer directly from the service. Operations that reach the
 * service reject with SUNMI_NOT_BOUND until it is connected, and connection changes are pushed to
 * listeners as onStatusChanged events.
 */
package io.qualezo.sunmi.printer;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Bound state and the pending-call list are updated from both plugin calls and the service
 * callback; bindService and the settling of pending calls hold the plugin's lock.
 */
@CapacitorPlugin(name = "SunmiPrinter")
public class SunmiPrinterPlugin extends Plugin {

    private static final String TAG = "SunmiPrinter";
    private static final String SUNMI_PRINTER_PACKAGE = "woyou.aidlservice.jiuiv5";
    private static final String SUNMI_PRINTER_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";

    private final InnerPrinterManager printerManager = InnerPrinterManager.getInstance();
    /**
     * resolvePendingBindCalls and rejectPendingBindCalls settle every queued entry and then clear
     * the list.
     */
    private final List<PluginCall> pendingBindCalls = new ArrayList<>();

    private SunmiPrinterService printerService;
    /**
     * Set when bindService asks for a connection and cleared by onConnected, onDisconnected, a
     * bind failure or unbind; while it is set, further bindService calls only queue.
     */
    private boolean bindingInProgress = false;

    /**
     * A single callback instance, handed to the manager both when binding and when unbinding.
     */
    private final InnerPrinterCallback printerCallback = new InnerPrinterCallback() {
        @Override
        protected void onConnected(SunmiPrinterService service) {
            // The service is stored before pending calls are resolved, so a caller whose bind
            // resolves can at once use methods guarded by ensureBound.
            printerService = service;
            bindingInProgress = false;
            Log.i(TAG, "Connected to Sunmi printer service.");
            resolvePendingBindCalls();
            notifyStatus("ready");
        }

        @Override
        protected void onDisconnected() {
            // Clearing the service makes later print and query calls reject with SUNMI_NOT_BOUND
            // until bindService succeeds again.
            printerService = null;
            bindingInProgress = false;
            Log.w(TAG, "Disconnected from Sunmi printer service.");
            notifyStatus("error");
        }
    };

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        // Releases the connection, or a bind still under way, when the plugin is torn down.
        unbindServiceIfNeeded();
    }

    @PluginMethod
    public synchronized void bindService(PluginCall call) {
        if (printerService != null) {
            call.resolve();
            return;
        }

        // The call is queued before the in-progress check, so a call made while binding waits for
        // the same outcome; two quick calls are both resolved by one onConnected.
        pendingBindCalls.add(call);
        if (bindingInProgress) {
            return;
        }
        bindingInProgress = true;

        try {
            // When the service cannot be resolved, the queued calls are rejected with
            // SUNMI_SERVICE_NOT_VISIBLE and no bind is attempted.
            if (!isSunmiServiceVisible()) {
                bindingInProgress = false;
                rejectPendingBindCalls(
                    "Sunmi printer service not visible. Check <queries> for package '" +
                    SUNMI_PRINTER_PACKAGE +
                    "' and confirm this device has SUNMI print service.",
                    "SUNMI_SERVICE_NOT_VISIBLE"
                );
                return;
            }
            // A true result only means the request was accepted; the queued calls stay pending
            // until printerCallback.onConnected resolves them.
            final boolean requested = printerManager.bindService(getContext(), printerCallback);
            // Each failure path clears bindingInProgress before rejecting, so a later bindService
            // starts a fresh attempt rather than only queuing.
            if (!requested) {
                bindingInProgress = false;
                rejectPendingBindCalls(
                    "Could not bind to Sunmi printer service. Device may not expose internal printer service.",
                    "SUNMI_BIND_FAILED"
                );
            }
        } catch (InnerPrinterException exception) {
            bindingInProgress = false;
            rejectPendingBindCalls("Sunmi printer service binding failed.", "SUNMI_BIND_FAILED");
            Log.e(TAG, "bindService failed", exception);
        }
    }

    @PluginMethod
    public void printRaw(PluginCall call) {
        String dataBase64 = call.getString("data");
        // An empty string is rejected like a missing one, so no zero-byte job is sent.
        if (dataBase64 == null || dataBase64.isEmpty()) {
            call.reject("Missing required 'data' base64 payload.", "INVALID_BASE64");
            return;
        }

        byte[] payload;
        try {
            // Malformed input makes Base64.decode throw IllegalArgumentException, which is
            // reported as INVALID_BASE64.
            payload = Base64.decode(dataBase64, Base64.DEFAULT);
        } catch (IllegalArgumentException exception) {
            call.reject("Invalid base64 payload.", "INVALID_BASE64", exception);
            return;
        }

        sendRawBytes(call, payload);
    }

    @PluginMethod
    public void printText(PluginCall call) {
        String text = call.getString("text");
        // Only null is rejected; an empty string still yields a payload of formatting commands
        // with no body.
        if (text == null) {
            call.reject("Missing required 'text' field.", "INVALID_PRINT_TEXT");
            return;
        }

        boolean bold = call.getBoolean("bold", false);
        // Defaults are not bold, size 0 and left alignment; out-of-range sizes are clamped in
        // buildTextPayload.
        int size = call.getInt("size", 0);
        String align = call.getString("align", "left");
        byte[] payload = buildTextPayload(text, bold, size, align);
        sendRawBytes(call, payload);
    }

    @PluginMethod
    public void cutPaper(PluginCall call) {
        if (!ensureBound(call)) {
            return;
        }

        try {
            // The call is settled later by the result callback, or here if the remote call itself
            // throws.
            printerService.cutPaper(createResultCallback(call));
        } catch (RemoteException exception) {
            call.reject("Failed to trigger paper cut.", "SUNMI_NATIVE_EXCEPTION", exception);
        }
    }

    @PluginMethod
    public void openDrawer(PluginCall call) {
        if (!ensureBound(call)) {
            return;
        }

        try {
            printerService.openDrawer(createResultCallback(call));
        } catch (RemoteException exception) {
            call.reject("Failed to open cash drawer.", "SUNMI_NATIVE_EXCEPTION", exception);
        }
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        if (!ensureBound(call)) {
            return;
        }

        try {
            // The raw code is both mapped to a status word and returned as rawCode, so callers can
            // tell apart codes the mapping folds into "error".
            int rawStatus = printerService.updatePrinterState();
            String status = mapPrinterStatus(rawStatus);
            JSObject result = new JSObject();
            result.put("status", status);
            // Paper is reported missing only for code 4, the code mapPrinterStatus maps to
            // "no_paper".
            result.put("paper", rawStatus != 4);
            result.put("rawCode", rawStatus);
            // The temperature field is present only for code 5, which mapPrinterStatus maps to
            // "overheat".
            if (rawStatus == 5) {
                // A fixed value; no temperature is read from the service.
                result.put("temperature", 100);
            }
            call.resolve(result);
            // The queried status is also broadcast, so onStatusChanged listeners see it as well as
            // this caller.
            notifyStatus(status);
        } catch (RemoteException exception) {
            call.reject("Failed to query printer status.", "SUNMI_STATUS_FAILED", exception);
        }
    }

    @PluginMethod
    public void getDeviceInfo(PluginCall call) {
        if (!ensureBound(call)) {
            return;
        }

        try {
            // safeString turns a null model or serial into "", so the result always carries
            // strings.
            String model = safeString(printerService.getPrinterModal());
            String serial = safeString(printerService.getPrinterSerialNo());
            int paperCode = printerService.getPrinterPaper();
            int paperWidth = inferPaperWidth(model, paperCode);
            Log.i(
                TAG,
                "Device info model=" +
                model +
                " serial=" +
                serial +
                " paperCode=" +
                paperCode +
                " resolvedWidth=" +
                paperWidth
            );

            JSObject result = new JSObject();
            result.put("model", model);
            result.put("serial", serial);
            result.put("paperWidth", paperWidth);
            result.put("paperCode", paperCode);
            call.resolve(result);
        } catch (RemoteException exception) {
            call.reject("Failed to query printer device info.", "SUNMI_DEVICE_INFO_FAILED", exception);
        }
    }

    /**
     * Shared guard: rejects the call and returns false when no service is connected, so callers
     * return without touching printerService.
     */
    private boolean ensureBound(PluginCall call) {
        if (printerService != null) {
            return true;
        }
        call.reject("Printer service is not bound. Call bindService() first.", "SUNMI_NOT_BOUND");
        return false;
    }

    /**
     * Width comes from the model name first, then the paper code: model "X-80" gives 80, model
     * "V2" gives 58 with paperCode 1 and 80 with any other code, and a name holding both "80" and
     * "58" gives 80 because that test runs first.
     */
    private int inferPaperWidth(String model, int paperCode) {
        String normalizedModel = model == null ? "" : model.toLowerCase();
        if (normalizedModel.contains("80")) {
            return 80;
        }
        if (normalizedModel.contains("58")) {
            return 58;
        }

        // No width hint in the model name; fall back to the paper code.
        if (paperCode == 1) {
            return 58;
        }
        return 80;
    }

    /**
     * Common sink for printRaw and printText; the bound check runs after their input checks, so
     * bad input is reported even when the service is not bound.
     */
    private void sendRawBytes(PluginCall call, byte[] data) {
        if (!ensureBound(call)) {
            return;
        }

        try {
            printerService.sendRAWData(data, createResultCallback(call));
        } catch (RemoteException exception) {
            call.reject("Failed to dispatch raw data to printer.", "SUNMI_NATIVE_EXCEPTION", exception);
        }
    }

    /**
     * Settles the call at most once: whichever of onRunResult, onRaiseException or onPrintResult
     * arrives first wins, and later ones are ignored, because a PluginCall is resolved or rejected
     * only once.
     */
    private InnerResultCallback createResultCallback(PluginCall call) {
        return new InnerResultCallback() {
            private boolean handled = false;

            private boolean canHandle() {
                // Test-and-set under the callback's own lock, so two result methods arriving on
                // different threads cannot both pass.
                synchronized (this) {
                    if (handled) {
                        return false;
                    }
                    handled = true;
                    return true;
                }
            }

            @Override
            public void onRunResult(boolean isSuccess) {
                if (!canHandle()) {
                    return;
                }
                if (isSuccess) {
                    call.resolve();
                } else {
                    call.reject("Sunmi printer operation returned failure.", "SUNMI_OPERATION_FAILED");
                }
            }

            @Override
            public void onReturnString(String result) {
            }

            @Override
            public void onRaiseException(int code, String msg) {
                if (!canHandle()) {
                    return;
                }
                String message = msg == null ? "Sunmi printer raised an exception." : msg;
                call.reject(message, "SUNMI_NATIVE_EXCEPTION");
            }

            @Override
            public void onPrintResult(int code, String msg) {
                if (!canHandle()) {
                    return;
                }
                // Zero is success; any other code rejects with msg, or with a default text when
                // msg is null.
                if (code == 0) {
                    call.resolve();
                    return;
                }
                String message = msg == null ? "Sunmi printer returned a non-zero result." : msg;
                call.reject(message, "SUNMI_PRINT_RESULT_ERROR");
            }
        };
    }

    /**
     * Writes three three-byte commands carrying alignMode, the bold flag and the size byte, then
     * the UTF-8 text, then the bold and size commands again with 0, so formatting does not carry
     * into later prints.
     */
    private byte[] buildTextPayload(String text, boolean bold, int size, String align) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Null or unknown align values give 0, the same as "left".
        int alignMode = "center".equals(align) ? 1 : "right".equals(align) ? 2 : 0;
        // Clamped to 0..7, so 10 becomes 7 and -3 becomes 0.
        int normalizedSize = Math.max(0, Math.min(size, 7));

        output.write(0x1B);
        output.write(0x61);
        output.write(alignMode);

        output.write(0x1B);
        output.write(0x45);
        output.write(bold ? 1 : 0);

        output.write(0x1D);
        output.write(0x21);
        // The size fills both nibbles: size 3 gives 0x33 (51), size 7 gives 0x77 (119), size 0
        // gives 0.
        output.write(normalizedSize | (normalizedSize << 4));

        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        output.write(body, 0, body.length);

        output.write(0x1B);
        output.write(0x45);
        output.write(0);

        output.write(0x1D);
        output.write(0x21);
        output.write(0);

        return output.toByteArray();
    }

    /**
     * Only codes 1, 4 and 5 have names; every other code, including 0 and negatives, becomes
     * "error".
     */
    private String mapPrinterStatus(int rawCode) {
        if (rawCode == 1) {
            return "ready";
        }
        if (rawCode == 4) {
            return "no_paper";
        }
        if (rawCode == 5) {
            return "overheat";
        }
        return "error";
    }

    /**
     * Sends onStatusChanged to JavaScript listeners on connect, on disconnect and after each
     * getStatus.
     */
    private void notifyStatus(String status) {
        JSObject data = new JSObject();
        data.put("status", status);
        notifyListeners("onStatusChanged", data);
    }

    /**
     * Synchronized on the plugin, the lock bindService also takes, so bindService cannot add to
     * the list while it is iterated and cleared.
     */
    private synchronized void resolvePendingBindCalls() {
        for (PluginCall call : pendingBindCalls) {
            call.resolve();
        }
        pendingBindCalls.clear();
    }

    private synchronized void rejectPendingBindCalls(String message, String code) {
        for (PluginCall call : pendingBindCalls) {
            call.reject(message, code);
        }
        pendingBindCalls.clear();
    }

    private void unbindServiceIfNeeded() {
        // Nothing to release when neither connected nor binding.
        if (printerService == null && !bindingInProgress) {
            return;
        }
        try {
            printerManager.unBindService(getContext(), printerCallback);
        } catch (InnerPrinterException exception) {
            Log.w(TAG, "Printer service unbind failed.", exception);
        } finally {
            // State is cleared in finally, so a failed unbind still leaves the plugin ready for a
            // fresh bindService.
            printerService = null;
            bindingInProgress = false;
        }
    }

    private String safeString(String value) {
        return value == null ? "" : value;
    }

    /**
     * Asks the package manager for a service answering SUNMI_PRINTER_ACTION inside
     * SUNMI_PRINTER_PACKAGE; an empty list means it is absent or, under Android package visibility
     * rules, hidden from this app, which the <queries> hint in the rejection refers to.
     */
    private boolean isSunmiServiceVisible() {
        Intent intent = new Intent(SUNMI_PRINTER_ACTION);
        intent.setPackage(SUNMI_PRINTER_PACKAGE);
        List<ResolveInfo> services = getContext()
            .getPackageManager()
            .queryIntentServices(intent, 0);
        return !services.isEmpty();
    }
}
