/*
 * Drives a customer-facing LCD through the LCD methods of the Sunmi printer service, reached
 * through InnerPrinterManager. bindService must succeed before the display methods, which reject
 * with SUNMI_NOT_BOUND otherwise. Bind calls made while a bind is under way wait in
 * pendingBindCalls and are settled together when the connection callback arrives or the attempt
 * fails. Text and digit requests resolve through a one-shot LCD callback, while plain commands
 * resolve as soon as the remote call returns. Destroying the plugin unbinds the service.
 */
package io.qualezo.sunmi.display;

import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.sunmi.peripheral.printer.InnerLcdCallback;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "SunmiCustomerDisplay")
public class SunmiCustomerDisplayPlugin extends Plugin {
    private static final String TAG = "SunmiDisplay";

    /**
     * Used only to ask the package manager whether the service can be resolved before trying to
     * bind.
     */
    private static final String SUNMI_PRINTER_PACKAGE = "woyou.aidlservice.jiuiv5";
    private static final String SUNMI_PRINTER_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";

    /**
     * Passed unchanged to sendLCDCommand by init, wake, sleep and clear.
     */
    private static final int LCD_COMMAND_INIT = 1;
    private static final int LCD_COMMAND_WAKE = 2;
    private static final int LCD_COMMAND_SLEEP = 3;
    private static final int LCD_COMMAND_CLEAR = 4;

    private final InnerPrinterManager printerManager = InnerPrinterManager.getInstance();
    /**
     * Bind calls waiting for one shared binding attempt. All of them are resolved or rejected
     * together, then the list is cleared. Guarded by this plugin: bindService runs on the plugin
     * thread, the connection callback on the main thread.
     */
    private final List<PluginCall> pendingBindCalls = new ArrayList<>();

    private SunmiPrinterService printerService;
    /**
     * True from the start of a bind until the callback or a failure, so that concurrent
     * bindService calls queue instead of starting a second bind.
     */
    private boolean bindingInProgress = false;

    private final InnerPrinterCallback printerCallback = new InnerPrinterCallback() {
        @Override
        protected void onConnected(SunmiPrinterService service) {
            printerService = service;
            bindingInProgress = false;
            Log.i(TAG, "Connected to Sunmi printer service for customer display.");
            resolvePendingBindCalls();
        }

        @Override
        protected void onDisconnected() {
            printerService = null;
            bindingInProgress = false;
            Log.w(TAG, "Disconnected from Sunmi printer service for customer display.");
        }
    };

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        unbindServiceIfNeeded();
    }

    @PluginMethod
    public synchronized void bindService(PluginCall call) {
        // When already bound, the call resolves at once and is never queued.
        if (printerService != null) {
            call.resolve();
            return;
        }

        // Queued before the in-progress check so that a call arriving during a bind joins it.
        // Example: three calls during one bind: the first starts it, the other two return here,
        // and onConnected resolves all three.
        pendingBindCalls.add(call);
        if (bindingInProgress) {
            return;
        }

        bindingInProgress = true;
        try {
            // queryIntentServices returns an empty list when the service is not installed or
            // hidden by package visibility rules, and then every waiting call is rejected.
            if (!isSunmiServiceVisible()) {
                bindingInProgress = false;
                rejectPendingBindCalls(
                        "Sunmi printer service not visible. Check <queries> for package '" + SUNMI_PRINTER_PACKAGE + "'.",
                        "SUNMI_SERVICE_NOT_VISIBLE"
                );
                return;
            }
            boolean bindStarted = printerManager.bindService(getContext(), printerCallback);
            // A false return means no bind was started and no callback will come, so the queue is
            // failed here.
            if (!bindStarted) {
                bindingInProgress = false;
                rejectPendingBindCalls("Could not bind to Sunmi printer service.", "SUNMI_BIND_FAILED");
            }
        } catch (InnerPrinterException exception) {
            bindingInProgress = false;
            rejectPendingBindCalls("Sunmi printer service binding failed.", "SUNMI_BIND_FAILED");
            Log.e(TAG, "bindService failed", exception);
        }
    }

    @PluginMethod
    public void init(PluginCall call) {
        Log.i(TAG, "init()");
        sendLcdCommand(call, LCD_COMMAND_INIT);
    }

    @PluginMethod
    public void wake(PluginCall call) {
        Log.i(TAG, "wake()");
        sendLcdCommand(call, LCD_COMMAND_WAKE);
    }

    @PluginMethod
    public void sleep(PluginCall call) {
        Log.i(TAG, "sleep()");
        sendLcdCommand(call, LCD_COMMAND_SLEEP);
    }

    @PluginMethod
    public void clear(PluginCall call) {
        Log.i(TAG, "clear()");
        sendLcdCommand(call, LCD_COMMAND_CLEAR);
    }

    @PluginMethod
    public void showDigital(PluginCall call) {
        if (!ensureBound(call)) {
            return;
        }

        String value = call.getString("value");
        if (value == null || value.isEmpty()) {
            call.reject("Missing required 'value' field.", "INVALID_DISPLAY_VALUE");
            return;
        }

        try {
            Log.i(TAG, "showDigital(value=" + value + ")");
            // The value is upper-cased before sending, so "12.5a" goes out as "12.5A".
            printerService.sendLCDDigital(value.toUpperCase(), createLcdCallback(call));
        } catch (RemoteException exception) {
            call.reject("Failed to send digital value to customer display.", "SUNMI_NATIVE_EXCEPTION", exception);
        }
    }

    @PluginMethod
    public void showText(PluginCall call) {
        if (!ensureBound(call)) {
            return;
        }

        String text = call.getString("text");
        if (text == null || text.isEmpty()) {
            call.reject("Missing required 'text' field.", "INVALID_DISPLAY_TEXT");
            return;
        }

        // Size defaults to 16 and fill to true when the caller omits them.
        int size = call.getInt("size", 16);
        boolean fill = call.getBoolean("fill", true);
        try {
            Log.i(TAG, "showText(size=" + size + ", fill=" + fill + ")");
            printerService.sendLCDFillString(text, size, fill, createLcdCallback(call));
        } catch (RemoteException exception) {
            call.reject("Failed to send text to customer display.", "SUNMI_NATIVE_EXCEPTION", exception);
        }
    }

    @PluginMethod
    public void probe(PluginCall call) {
        if (!ensureBound(call)) {
            return;
        }
        try {
            // Probing sends "0" and reports whether the display ran it. A remote exception is
            // resolved, not rejected, with available false and the message as reason.
            printerService.sendLCDDigital("0", new InnerLcdCallback() {
                @Override
                public void onRunResult(boolean isSuccess) {
                    JSObject result = new JSObject();
                    result.put("available", isSuccess);
                    Log.i(TAG, "probe() available=" + isSuccess);
                    call.resolve(result);
                }
            });
        } catch (RemoteException exception) {
            JSObject result = new JSObject();
            result.put("available", false);
            result.put("reason", safeString(exception.getMessage()));
            Log.w(TAG, "probe() failed", exception);
            call.resolve(result);
        }
    }

    private void sendLcdCommand(PluginCall call, int command) {
        if (!ensureBound(call)) {
            return;
        }
        try {
            // This command has no result callback, so success means only that the remote call
            // returned without an exception.
            printerService.sendLCDCommand(command);
            call.resolve();
        } catch (RemoteException exception) {
            call.reject("Failed to send LCD command.", "SUNMI_NATIVE_EXCEPTION", exception);
        }
    }

    private InnerLcdCallback createLcdCallback(PluginCall call) {
        return new InnerLcdCallback() {
            // Ensures the plugin call is settled once, even if the service invokes the callback
            // more than once.
            private boolean handled = false;

            private boolean canHandle() {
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
                    Log.i(TAG, "LCD callback success");
                    call.resolve();
                } else {
                    Log.w(TAG, "LCD callback failure");
                    call.reject("Customer display operation returned failure.", "SUNMI_DISPLAY_FAILED");
                }
            }
        };
    }

    /**
     * Rejects the call itself on failure, so callers only need to return.
     */
    private boolean ensureBound(PluginCall call) {
        if (printerService != null) {
            return true;
        }
        call.reject("Display service is not bound. Call bindService() first.", "SUNMI_NOT_BOUND");
        return false;
    }

    /**
     * Clears the list after settling it, so the next bind attempt starts with an empty queue.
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
        // Nothing is unbound unless a service is held or a bind is pending; the finally block
        // resets both fields even if unbinding throws.
        if (printerService == null && !bindingInProgress) {
            return;
        }
        try {
            printerManager.unBindService(getContext(), printerCallback);
        } catch (InnerPrinterException exception) {
            Log.w(TAG, "Display service unbind failed.", exception);
        } finally {
            printerService = null;
            bindingInProgress = false;
        }
    }

    private boolean isSunmiServiceVisible() {
        Intent intent = new Intent(SUNMI_PRINTER_ACTION);
        intent.setPackage(SUNMI_PRINTER_PACKAGE);
        return !getContext().getPackageManager().queryIntentServices(intent, 0).isEmpty();
    }

    /**
     * Converts a null message to an empty string so the reason field is always a string.
     */
    private String safeString(String value) {
        return value == null ? "" : value;
    }
}
