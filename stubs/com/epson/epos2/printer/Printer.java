// Stand-in for the Epson ePOS2 SDK's Printer, driven through reflection by EpsonSdkPrinterBridge.
// connect("TCP:<host>", timeout) opens a TCP connection to the host's raw print port 9100;
// addCommand buffers bytes; sendData writes the buffer to that connection on a thread of its own
// and then reports to the ReceiveListener (CODE_SUCCESS, or CODE_ERR_DISCONNECT when the write
// fails). The status is taken from the connection: online while it is open; cover, paper and
// error are always fine. A local listener on port 9100 receives exactly the added command bytes.
package com.epson.epos2.printer;

import android.content.Context;

import com.epson.epos2.Epos2CallbackCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Printer {
    public static final int FALSE = 0;
    public static final int TRUE = 1;
    public static final int PAPER_OK = 0;
    public static final int PAPER_NEAR_END = 1;
    public static final int PAPER_EMPTY = 2;
    public static final int NO_ERR = 0;
    public static final int MODEL_ANK = 0;
    public static final int TM_M30 = 1;
    public static final int TM_M30II = 2;
    public static final int TM_M30III = 3;
    public static final int TM_P80 = 4;
    public static final int TM_T20 = 5;
    public static final int TM_T70 = 6;
    public static final int TM_T88 = 7;
    public static final int TM_U220 = 8;

    private static final String TCP_PREFIX = "TCP:";
    private static final int RAW_PORT = 9100;

    private final int series;
    private final int model;
    private final Context context;
    private final ByteArrayOutputStream commandBuffer = new ByteArrayOutputStream();
    private ReceiveListener receiveListener;
    private Socket socket;

    public Printer(int series, int model, Context context) {
        this.series = series;
        this.model = model;
        this.context = context;
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        synchronized (this) {
            receiveListener = listener;
        }
    }

    /**
     * Only TCP targets to port 9100 work here; the SDK also accepts other target kinds and reports
     * failures as Epos2Exception rather than these exceptions.
     */
    public void connect(String target, int timeout) throws IOException {
        if (target == null || !target.startsWith(TCP_PREFIX)) {
            throw new IllegalArgumentException("Unsupported Epson target: " + target);
        }
        String host = target.substring(TCP_PREFIX.length()).trim();
        synchronized (this) {
            if (socket != null) {
                throw new IllegalStateException("Epson printer is already connected.");
            }
        }
        Socket connected = new Socket();
        try {
            connected.connect(new InetSocketAddress(host, RAW_PORT), timeout);
        } catch (IOException error) {
            connected.close();
            throw error;
        }
        synchronized (this) {
            socket = connected;
        }
    }

    public synchronized void beginTransaction() {
        if (socket == null) {
            throw new IllegalStateException("Epson printer is not connected.");
        }
    }

    /**
     * Empty here, while the SDK's version ends the transaction that beginTransaction began.
     */
    public void endTransaction() {
        // Nothing is held per transaction here.
    }

    public void disconnect() throws IOException {
        Socket connected;
        synchronized (this) {
            connected = socket;
            socket = null;
        }
        if (connected != null) {
            connected.close();
        }
    }

    public synchronized void addCommand(byte[] data) {
        commandBuffer.write(data, 0, data.length);
    }

    public synchronized void clearCommandBuffer() {
        commandBuffer.reset();
    }

    /**
     * The timeout is ignored here; the SDK bounds the print job by it.
     */
    public void sendData(int timeout) throws IOException {
        final Socket connected;
        final byte[] data;
        synchronized (this) {
            if (socket == null || socket.isClosed()) {
                throw new IOException("Epson printer is not connected.");
            }
            connected = socket;
            data = commandBuffer.toByteArray();
            commandBuffer.reset();
        }
        new Thread(() -> {
            int code = Epos2CallbackCode.CODE_SUCCESS;
            try {
                OutputStream output = connected.getOutputStream();
                output.write(data);
                output.flush();
            } catch (IOException error) {
                code = Epos2CallbackCode.CODE_ERR_DISCONNECT;
                try {
                    connected.close();
                } catch (IOException ignored) {
                    // Already unusable.
                }
            }
            ReceiveListener listener;
            synchronized (this) {
                listener = receiveListener;
            }
            if (listener != null) {
                listener.onPtrReceive(this, code, getStatus());
            }
        }, "EpsonSendData").start();
    }

    public synchronized PrinterStatusInfo getStatus() {
        boolean online = socket != null && socket.isConnected() && !socket.isClosed();
        return new PrinterStatusInfo(online ? TRUE : FALSE, FALSE, PAPER_OK, NO_ERR);
    }
}
