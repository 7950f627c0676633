/*
 * Runs USB print jobs one at a time per device key: each key gets its own single-thread executor,
 * so jobs for one device keep their submission order while different devices print in parallel. A
 * job places the payload after one all-NUL packet, writes it in chunks of at most 4096 bytes
 * through UsbPrinterConnection.write under an overall deadline, and reports one outcome to the
 * callback on the executor thread.
 */
package io.qualezo.sunmi.printerbridge;

import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbPrintQueue {
    public interface QueueCallback {
        void onSuccess();
        void onError(String errorCode, String errorMessage);
    }

    private static final int CHUNK_SIZE = 4096;
    private static final int CHUNK_TIMEOUT_MS = 1500;
    /**
     * One retry means up to two attempts per chunk when a transfer returns zero or a negative
     * count.
     */
    private static final int MAX_RETRIES = 1;

    /**
     * computeIfAbsent on the ConcurrentHashMap makes concurrent first enqueues for the same key
     * share one executor; executors live until shutdown.
     */
    private final Map<String, ExecutorService> executors = new ConcurrentHashMap<>();

    public void enqueue(
            String deviceKey,
            UsbPrinterConnection connection,
            byte[] payload,
            int timeoutMs,
            QueueCallback callback
    ) {
        ExecutorService executor = executors.computeIfAbsent(
                deviceKey,
                key -> Executors.newSingleThreadExecutor()
        );
        executor.execute(() -> runJob(connection, payload, timeoutMs, callback));
    }

    /**
     * shutdownNow interrupts the running job and drops queued ones without calling their
     * callbacks. Because the map is cleared, a later enqueue creates fresh executors.
     */
    public void shutdown() {
        for (ExecutorService executor : executors.values()) {
            executor.shutdownNow();
        }
        executors.clear();
    }

    static byte[] withLeadingNulPacket(byte[] payload, int packetSize) {
        // Example: a 100-byte payload with packet size 512 becomes a 612-byte array with the
        // payload starting at index 512; a packet size of zero or less uses 64.
        int nulPacketSize = packetSize > 0 ? packetSize : 64;
        byte[] wrapped = new byte[payload.length + nulPacketSize];
        // The first packet stays all NUL bytes; the payload follows it.
        System.arraycopy(payload, 0, wrapped, nulPacketSize, payload.length);
        return wrapped;
    }

    private void runJob(
            UsbPrinterConnection connection,
            byte[] payload,
            int timeoutMs,
            QueueCallback callback
    ) {
        byte[] wrapped = withLeadingNulPacket(payload, connection.getPacketSize());
        // The deadline is at least one second away even when timeoutMs is zero or negative.
        long deadlineMs = SystemClock.elapsedRealtime() + Math.max(1000, timeoutMs);

        int offset = 0;
        while (offset < wrapped.length) {
            long remainingBudget = deadlineMs - SystemClock.elapsedRealtime();
            if (remainingBudget <= 0) {
                callback.onError("USB_WRITE_TIMEOUT", "USB print job timed out.");
                return;
            }

            int remaining = wrapped.length - offset;
            int chunkLength = Math.min(CHUNK_SIZE, remaining);
            // Each attempt waits at most 1500 ms or the remaining budget, whichever is smaller;
            // with 400 ms left it gets 400.
            int chunkTimeout = (int) Math.min(CHUNK_TIMEOUT_MS, remainingBudget);
            boolean wrote = false;
            int attempts = 0;

            // Retries use the same chunk timeout and do not recheck the deadline, so a chunk can
            // run up to two chunk timeouts past it.
            while (!wrote && attempts <= MAX_RETRIES) {
                try {
                    int result = connection.write(wrapped, offset, chunkLength, chunkTimeout);
                    // A transfer may send fewer bytes than asked; offset moves by the count
                    // actually sent, and the outer loop sends the rest as a new chunk with fresh
                    // attempts.
                    if (result > 0) {
                        wrote = true;
                        offset += result;
                    } else {
                        attempts++;
                    }
                } catch (Exception e) {
                    callback.onError("USB_WRITE_FAILED", "USB write failed: " + e.getMessage());
                    return;
                }
            }

            if (!wrote) {
                callback.onError("USB_WRITE_TIMEOUT", "USB write failed or timed out.");
                return;
            }
        }

        callback.onSuccess();
    }
}
