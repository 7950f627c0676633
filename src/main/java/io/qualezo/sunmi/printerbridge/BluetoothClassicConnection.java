/*
 * Wraps an already connected Bluetooth socket, taking its input and output streams once at
 * construction. write sends and flushes one slice under the object's lock, isConnected layers
 * socket, stream and device checks, and close releases the streams and the socket.
 */
package io.qualezo.sunmi.printerbridge;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class BluetoothClassicConnection {
    private final BluetoothDevice device;
    private final BluetoothSocket socket;
    private final InputStream inputStream;
    private final OutputStream outputStream;

    /**
     * Throws IOException if either stream cannot be obtained, so a built object always holds both
     * streams.
     */
    public BluetoothClassicConnection(BluetoothDevice device, BluetoothSocket socket) throws IOException {
        this.device = device;
        this.socket = socket;
        this.inputStream = socket.getInputStream();
        this.outputStream = socket.getOutputStream();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Write and flush run under one lock, so slices sent from different threads do not interleave.
     */
    public synchronized void write(byte[] data, int offset, int length) throws IOException {
        outputStream.write(data, offset, length);
        outputStream.flush();
    }

    public boolean isConnected() {
        if (socket == null || !socket.isConnected()) {
            return false;
        }

        try {
            // Used as a probe: a closed or broken stream throws here, which counts as
            // disconnected.
            inputStream.available();
        } catch (IOException exception) {
            return false;
        }

        // With no device, the socket and stream checks alone decide.
        if (device == null) {
            return true;
        }

        // Hidden BluetoothDevice#isConnected(); if it can't be queried, trust the socket checks above.
        try {
            Method method = device.getClass().getMethod("isConnected");
            return (Boolean) method.invoke(device);
        } catch (Exception exception) {
            return true;
        }
    }

    public synchronized void close() {
        // Each close has its own try, so one failure does not skip the rest.
        try {
            inputStream.close();
        } catch (Exception ignored) {
            // Best-effort cleanup.
        }

        try {
            outputStream.close();
        } catch (Exception ignored) {
            // Best-effort cleanup.
        }

        try {
            socket.close();
        } catch (Exception ignored) {
            // Best-effort cleanup.
        }
    }
}
