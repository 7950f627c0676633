// Stand-in for the Epson ePOS2 SDK's discovery FilterOption, set through reflection by
// EpsonSdkPrinterBridge before Discovery.start.
package com.epson.epos2.discovery;

/**
 * The stored values are never read, so discovery here ignores the filter, which the SDK applies to
 * its search.
 */
public class FilterOption {
    private int portType;
    private int deviceType;
    private int epsonFilter;
    private String broadcast;

    public void setPortType(int portType) {
        this.portType = portType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setEpsonFilter(int epsonFilter) {
        this.epsonFilter = epsonFilter;
    }

    public void setBroadcast(String broadcast) {
        this.broadcast = broadcast;
    }
}
