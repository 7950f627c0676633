// Stand-in for the Sunmi printer library's InnerPrinterManager: binds to the Sunmi printer service
// (package woyou.aidlservice.jiuiv5, action woyou.aidlservice.jiuiv5.IWoyouService). As on a
// device, the bind succeeds only when the PackageManager resolves that service; the connect
// callback then arrives later on the main looper with the device's SunmiPrinterService
// (getPrinterService(); a test may put in a fresh one with setPrinterService).
package com.sunmi.peripheral.printer;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class InnerPrinterManager {
    private static final String SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5";
    private static final String SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";

    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<InnerPrinterCallback> boundCallbacks = new HashSet<>();
    private SunmiPrinterService printerService = new SunmiPrinterService();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns false when the service is not installed (not visible to the PackageManager);
     * otherwise the callback's onConnected follows on the main looper.
     */
    public boolean bindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage(SERVICE_PACKAGE);
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
            return false;
        }
        final SunmiPrinterService service;
        synchronized (this) {
            boundCallbacks.add(callback);
            service = printerService;
        }
        mainHandler.post(() -> {
            synchronized (this) {
                // An unbind before the connection came up cancels the callback.
                if (!boundCallbacks.contains(callback)) {
                    return;
                }
            }
            callback.onConnected(service);
        });
        return true;
    }

    /**
     * Like Context.unbindService: no disconnect callback, and an error for a callback never bound.
     */
    public void unBindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        synchronized (this) {
            if (!boundCallbacks.remove(callback)) {
                throw new InnerPrinterException("Sunmi printer service is not bound for this callback.");
            }
        }
    }

    // What a test reads and sets.

    public synchronized SunmiPrinterService getPrinterService() {
        return printerService;
    }

    public synchronized void setPrinterService(SunmiPrinterService printerService) {
        this.printerService = printerService;
    }
}
