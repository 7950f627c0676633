// Stand-in for the Epson ePOS2 SDK's Discovery (network search for Epson printers). It sends
// nothing on the network: start reports, on a thread of its own, the devices a test added with
// addDevice, and finds nothing otherwise. stop ends the reports.
package com.epson.epos2.discovery;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Discovery {
    public static final int PORTTYPE_TCP = 1;
    public static final int TYPE_PRINTER = 1;
    public static final int FILTER_NAME = 0;

    private static final List<DeviceInfo> devices = new ArrayList<>();
    private static DiscoveryListener activeListener;

    /**
     * Declares no Epos2Exception, unlike the SDK's start and stop, which report their failures
     * through it.
     */
    public static void start(Context context, FilterOption filter, DiscoveryListener listener) {
        final List<DeviceInfo> found;
        synchronized (Discovery.class) {
            activeListener = listener;
            found = new ArrayList<>(devices);
        }
        new Thread(() -> {
            for (DeviceInfo deviceInfo : found) {
                synchronized (Discovery.class) {
                    if (activeListener != listener) {
                        return;
                    }
                }
                listener.onDiscovery(deviceInfo);
            }
        }, "EpsonDiscovery").start();
    }

    public static synchronized void stop() {
        activeListener = null;
    }

    // What a test sets.

    public static synchronized void addDevice(DeviceInfo deviceInfo) {
        devices.add(deviceInfo);
    }

    public static synchronized void clearDevices() {
        devices.clear();
    }
}
