/*
 * Holds an opened UsbDeviceConnection together with its claimed interface and bulk OUT endpoint,
 * as built by UsbPrinterManager.openConnection. write and close are synchronized on the instance,
 * so writes from several threads never overlap and close cannot run in the middle of a transfer.
 */
package io.qualezo.sunmi.printerbridge;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class UsbPrinterConnection {
    private final UsbDevice device;
    private final UsbInterface usbInterface;
    private final UsbEndpoint outEndpoint;
    private final UsbDeviceConnection connection;

    public UsbPrinterConnection(
            UsbDevice device,
            UsbInterface usbInterface,
            UsbEndpoint outEndpoint,
            UsbDeviceConnection connection
    ) {
        this.device = device;
        this.usbInterface = usbInterface;
        this.outEndpoint = outEndpoint;
        this.connection = connection;
    }

    public UsbDevice getDevice() {
        return device;
    }

    /**
     * The fallback of 64 matches the default that UsbPrintQueue.withLeadingNulPacket uses.
     */
    public int getPacketSize() {
        int endpointPacketSize = outEndpoint.getMaxPacketSize();
        return endpointPacketSize > 0 ? endpointPacketSize : 64;
    }

    /**
     * Returns the bulkTransfer result: the number of bytes sent, or a negative value on failure.
     * UsbPrintQueue counts zero or less as a failed attempt.
     */
    public synchronized int write(byte[] data, int offset, int length, int timeoutMs) {
        return connection.bulkTransfer(outEndpoint, data, offset, length, timeoutMs);
    }

    /**
     * Releases the interface before closing the connection; each step's exception is swallowed, so
     * the second step runs even when the first throws.
     */
    public synchronized void close() {
        try {
            connection.releaseInterface(usbInterface);
        } catch (Exception ignored) {}
        try {
            connection.close();
        } catch (Exception ignored) {}
    }
}
