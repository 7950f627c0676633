// Stand-in for the Epson ePOS2 SDK's discovery DeviceInfo: one device found by Discovery. A test
// makes one (target such as "TCP:127.0.0.1", IP address, device name) for Discovery.addDevice.
package com.epson.epos2.discovery;

public class DeviceInfo {
    private final String target;
    private final String ipAddress;
    private final String deviceName;

    public DeviceInfo(String target, String ipAddress, String deviceName) {
        this.target = target;
        this.ipAddress = ipAddress;
        this.deviceName = deviceName;
    }

    public String getTarget() {
        return target;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
