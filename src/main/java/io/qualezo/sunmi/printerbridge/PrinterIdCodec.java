package io.qualezo.sunmi.printerbridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;

import java.util.Locale;

/**
 * Builds and reads printer ids. A USB id is "usb:<vendorId>:<productId>:<deviceName>" with the ids
 * in decimal, e.g. "usb:1208:3605:/dev/bus/usb/001/002". A Bluetooth id is "bt:<address>", e.g.
 * "bt:00:11:22:AA:BB:CC".
 */
public final class PrinterIdCodec {
    static final String USB_PREFIX = "usb:";
    static final String BLUETOOTH_PREFIX = "bt:";

    private PrinterIdCodec() {
    }

    public static String buildUsbPrinterId(UsbDevice device) {
        return USB_PREFIX + device.getVendorId() + ":" + device.getProductId() + ":" + device.getDeviceName();
    }

    public static String buildBluetoothPrinterId(BluetoothDevice device) {
        return BLUETOOTH_PREFIX + device.getAddress();
    }

    /**
     * Returns the upper-cased address, or "" when the id is not a Bluetooth id or holds no valid
     * address.
     */
    public static String extractBluetoothAddress(String printerId) {
        if (printerId == null || !printerId.startsWith(BLUETOOTH_PREFIX)) {
            return "";
        }
        String address = printerId.substring(BLUETOOTH_PREFIX.length()).trim().toUpperCase(Locale.ROOT);
        return BluetoothAdapter.checkBluetoothAddress(address) ? address : "";
    }

    public static boolean matchesUsbPrinterId(UsbDevice device, String normalizedPrinterId) {
        return buildUsbPrinterId(device).equals(normalizedPrinterId);
    }

    /**
     * Same vendor and product ids whatever the device name, which changes when the printer is
     * plugged in again.
     */
    public static boolean matchesUsbFallbackPrinterId(UsbDevice device, String normalizedPrinterId) {
        if (normalizedPrinterId == null || !normalizedPrinterId.startsWith(USB_PREFIX)) {
            return false;
        }
        String[] parts = normalizedPrinterId.substring(USB_PREFIX.length()).split(":", 3);
        return parts.length >= 2
                && parts[0].equals(String.valueOf(device.getVendorId()))
                && parts[1].equals(String.valueOf(device.getProductId()));
    }
}
