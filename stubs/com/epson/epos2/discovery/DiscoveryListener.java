// Stand-in for the Epson ePOS2 SDK's DiscoveryListener, implemented by EpsonSdkPrinterBridge as a
// reflection proxy.
package com.epson.epos2.discovery;

public interface DiscoveryListener {
    void onDiscovery(DeviceInfo deviceInfo);
}
