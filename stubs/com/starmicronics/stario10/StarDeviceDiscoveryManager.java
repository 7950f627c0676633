// Stand-in for StarIO10's StarDeviceDiscoveryManager (Star Micronics printer discovery). It sends
// nothing on any network or bus: startDiscovery reports, on a thread of its own, the printers a
// test added with addPrinter whose interface type ("lan", "bluetooth", "usb") was asked for, then
// onDiscoveryFinished once the discovery time has passed. It finds nothing otherwise. After
// stopDiscovery nothing more is reported.
package com.starmicronics.stario10;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class StarDeviceDiscoveryManager {
    public interface Callback {
        void onPrinterFound(FoundPrinter printer);

        void onDiscoveryFinished();
    }

    public static final class FoundPrinter {
        private final String interfaceType;
        private final String identifier;
        private final String model;

        FoundPrinter(String interfaceType, String identifier, String model) {
            this.interfaceType = interfaceType;
            this.identifier = identifier;
            this.model = model;
        }

        public String getInterfaceType() {
            return interfaceType;
        }

        /**
         * The IP address for "lan", the device address or name otherwise.
         */
        public String getIdentifier() {
            return identifier;
        }

        public String getModel() {
            return model;
        }
    }

    private static final List<FoundPrinter> printers = new ArrayList<>();

    private final List<String> interfaceTypes;
    private final CountDownLatch stopped = new CountDownLatch(1);
    private int discoveryTimeMs = 10_000;
    private Callback callback;

    public StarDeviceDiscoveryManager(List<String> interfaceTypes) {
        this.interfaceTypes = new ArrayList<>(interfaceTypes);
    }

    public void setDiscoveryTime(int discoveryTimeMs) {
        this.discoveryTimeMs = discoveryTimeMs;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void startDiscovery() {
        final List<FoundPrinter> found = new ArrayList<>();
        synchronized (StarDeviceDiscoveryManager.class) {
            for (FoundPrinter printer : printers) {
                if (interfaceTypes.contains(printer.interfaceType)) {
                    found.add(printer);
                }
            }
        }
        final Callback target = callback;
        new Thread(() -> {
            for (FoundPrinter printer : found) {
                if (stopped.getCount() == 0) {
                    return;
                }
                target.onPrinterFound(printer);
            }
            try {
                if (stopped.await(Math.max(0, discoveryTimeMs), TimeUnit.MILLISECONDS)) {
                    return;
                }
            } catch (InterruptedException interrupted) {
                return;
            }
            target.onDiscoveryFinished();
        }, "StarDiscovery").start();
    }

    public void stopDiscovery() {
        stopped.countDown();
    }

    // What a test sets.

    public static synchronized void addPrinter(String interfaceType, String identifier, String model) {
        printers.add(new FoundPrinter(interfaceType, identifier, model));
    }

    public static synchronized void clearPrinters() {
        printers.clear();
    }
}
