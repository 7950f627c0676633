/*
 * Runs a single-connection TCP server on the local network and connects it to the JavaScript side.
 * listen binds the server and starts acceptLoop on the accept thread. acceptLoop admits one
 * private IPv4 peer at a time and hands it to readLoop on the read thread. readLoop answers each
 * stray ENQ byte with ACK and emits every other byte as a base64 "data" event. send writes decoded
 * bytes on the write thread. The server, socket, port and allowedRemoteAddress fields are shared
 * across these threads under lock, and stop or destroy tears them down; send only succeeds after
 * listen has accepted a peer.
 */
package io.qualezo.localterminal;

import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "LocalTerminalListener")
public class LocalTerminalListenerPlugin extends Plugin {
    // Strips ENQ bytes received outside a STX..ETX frame (plus its LRC byte) and counts them.
    static final class EnqFilter {
        private static final int IDLE = 0;
        private static final int FRAME = 1;
        private static final int LRC = 2;

        /**
         * State survives between push calls, so a frame split across two reads is still tracked;
         * readLoop makes one filter per connection so state never leaks between peers.
         */
        private int state = IDLE;

        static final class Result {
            final byte[] forward;
            final int enquiries;

            Result(byte[] forward, int enquiries) {
                this.forward = forward;
                this.enquiries = enquiries;
            }
        }

        /**
         * Only the first length bytes of input are read. Example in IDLE: bytes 05 02 41 05 03 7F
         * 05 give enquiries 2 (the first and last 05) and forward 02 41 05 03 7F, because the
         * middle 05 sits inside the frame.
         */
        Result push(byte[] input, int length) {
            byte[] forward = new byte[length];
            int forwardLength = 0;
            int enquiries = 0;
            for (int index = 0; index < length; index++) {
                byte value = input[index];
                int byteValue = value & 0xff;
                // Outside a frame an ENQ is counted and dropped, while an STX is kept and opens a
                // frame.
                if (state == IDLE) {
                    if (byteValue == 0x05) {
                        enquiries++;
                        continue;
                    }
                    if (byteValue == 0x02) {
                        state = FRAME;
                    }
                } else if (state == FRAME) {
                    if (byteValue == 0x03) {
                        state = LRC;
                    }
                } else {
                    state = IDLE;
                }
                forward[forwardLength++] = value;
            }
            // The buffer was sized for the worst case of no dropped bytes, so it is cut down to
            // the bytes actually kept.
            byte[] trimmed = new byte[forwardLength];
            System.arraycopy(forward, 0, trimmed, 0, forwardLength);
            return new Result(trimmed, enquiries);
        }
    }

    private static final String TAG = "LocalTerminalListener";
    /**
     * Each executor has one thread, so accepts, reads and writes each run strictly one at a time
     * and in submission order.
     */
    private final ExecutorService acceptExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService readExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();
    /**
     * Guards server, socket, port and allowedRemoteAddress, which the plugin, accept, read and
     * write threads all touch.
     */
    private final Object lock = new Object();

    private ServerSocket server;
    private Socket socket;
    private Integer port;
    private String allowedRemoteAddress;

    @PluginMethod
    public void listen(PluginCall call) {
        Integer requestedPort = call.getInt("port");
        String expectedAddress = call.getString("allowedRemoteAddress");
        // getInt yields null when the port is absent or not an integer, so both cases fall into
        // this rejection.
        if (requestedPort == null || requestedPort < 1024 || requestedPort > 65535) {
            call.reject("Terminal listener port must be an integer between 1024 and 65535");
            return;
        }
        // A null address means any private IPv4 peer may connect.
        if (expectedAddress != null && !isPrivateIpv4(expectedAddress)) {
            call.reject("Terminal address must be a private IPv4 address");
            return;
        }

        synchronized (lock) {
            // A repeat listen with the same port and address on an open server just reports
            // status, keeping the current connection alive.
            if (server != null && !server.isClosed() && requestedPort.equals(port)) {
                boolean sameAddress = (expectedAddress == null && allowedRemoteAddress == null) || (expectedAddress != null && expectedAddress.equals(allowedRemoteAddress));
                if (sameAddress) {
                    call.resolve(status());
                    return;
                }
            }
        }

        // Any other request first closes the old connection and server before binding anew.
        stopInternal();
        try {
            // The old server holds the port until its accept thread has left accept, so wait for it.
            acceptExecutor.submit(() -> { }).get();
            ServerSocket serverSocket = new ServerSocket();
            // Must be set before bind so a port whose old connections are still in TIME_WAIT can
            // be rebound.
            serverSocket.setReuseAddress(true);
            try {
                // Binds every interface; which peers are admitted is decided in acceptLoop, not
                // here.
                serverSocket.bind(new InetSocketAddress("0.0.0.0", requestedPort));
            } catch (IOException exc) {
                // A socket that failed to bind is closed so it does not hold a descriptor before
                // the error propagates.
                serverSocket.close();
                throw exc;
            }
            synchronized (lock) {
                server = serverSocket;
                port = requestedPort;
                allowedRemoteAddress = expectedAddress;
            }
            // The loop is given this exact socket, so it ends when that socket closes even if the
            // field has already been replaced.
            acceptExecutor.execute(() -> acceptLoop(serverSocket));
            call.resolve(status());
        } catch (IOException | InterruptedException | ExecutionException exc) {
            call.reject("Could not listen on port " + requestedPort + ": " + exc.getMessage());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        stopInternal();
        call.resolve();
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(status());
    }

    @PluginMethod
    public void send(PluginCall call) {
        String encoded = call.getString("data");
        if (encoded == null) {
            call.reject("send needs base64 data");
            return;
        }
        byte[] bytes;
        try {
            bytes = Base64.decode(encoded, Base64.NO_WRAP);
        } catch (IllegalArgumentException exc) {
            call.reject("send needs base64 data");
            return;
        }

        // The socket is read when the task runs, so a send queued before a disconnect is rejected
        // rather than written to a closed socket.
        writeExecutor.execute(() -> {
            Socket connected;
            synchronized (lock) {
                connected = socket;
            }
            if (connected == null || connected.isClosed()) {
                call.reject("No terminal is connected");
                return;
            }

            try {
                OutputStream output = connected.getOutputStream();
                output.write(bytes);
                output.flush();
                call.resolve();
            } catch (IOException exc) {
                call.reject("Could not write to the terminal: " + exc.getMessage());
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        stopInternal();
        // Shut down on the plugin thread, after the calls already queued there. The accept loop,
        // which ends now that the server is closed, hands connections to the read thread, so
        // that one is shut down from the accept thread after it.
        getBridge().execute(() -> {
            acceptExecutor.execute(readExecutor::shutdown);
            acceptExecutor.shutdown();
            writeExecutor.shutdown();
        });
        super.handleOnDestroy();
    }

    /**
     * accept throws once stopInternal closes the socket, which is what ends this loop.
     */
    private void acceptLoop(ServerSocket listening) {
        while (!listening.isClosed()) {
            Socket incoming;
            try {
                incoming = listening.accept();
            } catch (IOException exc) {
                return;
            }

            String remoteAddress = remoteAddress(incoming);
            String expectedAddress;
            synchronized (lock) {
                expectedAddress = allowedRemoteAddress;
            }
            // Rejects IPv6 peers (remoteAddress returns null), public addresses, and any peer
            // other than the configured one.
            if (remoteAddress == null || !isPrivateIpv4(remoteAddress) || (expectedAddress != null && !expectedAddress.equals(remoteAddress))) {
                closeQuietly(incoming);
                continue;
            }

            // A newly admitted peer replaces the current one: the old socket is closed and its
            // disconnect event is sent before the new connect event.
            dropSocket();
            try {
                incoming.setTcpNoDelay(true);
                incoming.setKeepAlive(true);
            } catch (IOException ignored) {
                // Socket options are best effort.
            }
            synchronized (lock) {
                socket = incoming;
            }
            notifyConnection(true, remoteAddress);
            // With one read thread, this readLoop starts only after the previous one exits, which
            // the close in dropSocket forces by making its read fail.
            readExecutor.execute(() -> readLoop(incoming, remoteAddress));
        }
    }

    /**
     * Reads until end of stream or an I/O error, running each chunk through the filter; afterwards
     * it closes the socket and reports the disconnect.
     */
    private void readLoop(Socket incoming, String remoteAddress) {
        EnqFilter filter = new EnqFilter();
        byte[] buffer = new byte[4096];
        try {
            InputStream input = incoming.getInputStream();
            while (true) {
                int read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                EnqFilter.Result result = filter.push(buffer, read);
                if (result.enquiries > 0) {
                    OutputStream output = incoming.getOutputStream();
                    // One ACK byte (0x06) per counted ENQ, so a chunk holding two stray ENQs gets
                    // two ACKs in one flush.
                    for (int index = 0; index < result.enquiries; index++) {
                        output.write(0x06);
                    }
                    output.flush();
                }
                if (result.forward.length > 0) {
                    JSObject event = new JSObject();
                    event.put("data", Base64.encodeToString(result.forward, Base64.NO_WRAP));
                    notifyListeners("data", event);
                }
            }
        } catch (IOException exc) {
            Log.i(TAG, "Terminal connection ended: " + exc.getMessage());
        }

        boolean clearCurrent;
        synchronized (lock) {
            // Only the still-current socket is cleared and reported; if dropSocket already swapped
            // it out, that method sent the disconnect event, and repeating it here would report it
            // twice.
            clearCurrent = socket == incoming;
            if (clearCurrent) {
                socket = null;
            }
        }
        closeQuietly(incoming);
        if (clearCurrent) {
            notifyConnection(false, remoteAddress);
        }
    }

    /**
     * Drops the peer before closing the server, and clears port and address so status reports the
     * listener as stopped.
     */
    private void stopInternal() {
        dropSocket();
        ServerSocket current;
        synchronized (lock) {
            current = server;
            server = null;
            port = null;
            allowedRemoteAddress = null;
        }
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
                // Closing the listener is best effort during shutdown.
            }
        }
    }

    private void dropSocket() {
        Socket current;
        // Taking and nulling the field under the lock means only one caller closes a given socket
        // and sends its disconnect event.
        synchronized (lock) {
            current = socket;
            socket = null;
        }
        if (current != null) {
            String remoteAddress = remoteAddress(current);
            closeQuietly(current);
            notifyConnection(false, remoteAddress);
        }
    }

    private void notifyConnection(boolean connected, String remoteAddress) {
        JSObject event = new JSObject();
        event.put("connected", connected);
        event.put("remoteAddress", remoteAddress);
        notifyListeners("connection", event);
    }

    /**
     * remoteAddress is filled only while a live socket exists; localAddresses lets the JavaScript
     * side show which addresses a peer can dial.
     */
    private JSObject status() {
        JSObject result = new JSObject();
        synchronized (lock) {
            result.put("listening", server != null && !server.isClosed());
            result.put("port", port);
            boolean connected = socket != null && !socket.isClosed();
            result.put("connected", connected);
            result.put("remoteAddress", connected ? remoteAddress(socket) : null);
        }
        JSArray addresses = new JSArray();
        for (String address : localPrivateIpv4Addresses()) {
            addresses.put(address);
        }
        result.put("localAddresses", addresses);
        return result;
    }

    /**
     * Returns null for non-IPv4 peers, which acceptLoop treats as not allowed.
     */
    private static String remoteAddress(Socket candidate) {
        InetAddress address = candidate.getInetAddress();
        if (address instanceof Inet4Address) {
            return address.getHostAddress();
        }
        return null;
    }

    private static void closeQuietly(Socket candidate) {
        try {
            candidate.close();
        } catch (IOException ignored) {
            // Closing a socket is best effort during teardown.
        }
    }

    static boolean isPrivateIpv4(String address) {
        String[] segments = address.split("\\.");
        if (segments.length != 4) {
            return false;
        }
        int[] octets = new int[4];
        for (int index = 0; index < 4; index++) {
            if (!segments[index].matches("\\d{1,3}")) {
                return false;
            }
            octets[index] = Integer.parseInt(segments[index]);
            if (octets[index] > 255) {
                return false;
            }
        }
        return octets[0] == 10
            || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
            || (octets[0] == 192 && octets[1] == 168)
            || (octets[0] == 169 && octets[1] == 254);
    }

    /**
     * Collects the private IPv4 addresses of interfaces that are up and not loopback; if listing
     * fails, the error is logged and whatever was gathered so far is returned.
     */
    private static List<String> localPrivateIpv4Addresses() {
        List<String> result = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && isPrivateIpv4(address.getHostAddress())) {
                        result.add(address.getHostAddress());
                    }
                }
            }
        } catch (Exception exc) {
            Log.w(TAG, "Could not list network addresses", exc);
        }
        return result;
    }
}
