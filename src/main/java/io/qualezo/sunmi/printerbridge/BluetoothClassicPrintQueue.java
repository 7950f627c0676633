/*
 * Sends payloads to Bluetooth printers in 1024-byte chunks under a per-job deadline. enqueue puts
 * a job on that printer's single-thread executor, and runJob hands each chunk to a shared cached
 * pool as a WriteChunk and waits on its Future with a bounded timeout. Each job reports through
 * its callback: onSuccess after the last chunk, or onError with a code on timeout, interruption or
 * write failure, after which the rest of the payload is not sent.
 */
package io.qualezo.sunmi.printerbridge;

import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BluetoothClassicPrintQueue {
    public interface QueueCallback {
        void onSuccess();

        void onError(String code, String message);
    }

    private static final int CHUNK_SIZE = 1024;
    /**
     * Upper bound for one wait on a chunk; the wait is shorter when less time remains before the
     * job deadline.
     */
    private static final int CHUNK_TIMEOUT_MS = 1500;
    /**
     * Allows up to two waits per chunk write: the first wait plus one retry.
     */
    private static final int MAX_RETRIES = 1;

    /**
     * One single-thread executor per printer id. Jobs for the same printer run in order, while
     * different printers print in parallel.
     */
    private final Map<String, ExecutorService> executors = new ConcurrentHashMap<>();
    /**
     * Writes run here rather than on the printer's executor, so the job thread can stop waiting
     * after a timeout while a write is still blocked.
     */
    private final ExecutorService writeExecutor = Executors.newCachedThreadPool();

    public void enqueue(
        String printerId,
        BluetoothClassicConnection connection,
        byte[] payload,
        int requestedTimeoutMs,
        QueueCallback callback
    ) {
        // computeIfAbsent on a ConcurrentHashMap creates the executor once per id, so concurrent
        // enqueues for one printer share it.
        ExecutorService executor = executors.computeIfAbsent(printerId, key -> Executors.newSingleThreadExecutor());
        executor.execute(() -> runJob(connection, payload, requestedTimeoutMs, callback));
    }

    /**
     * Queued jobs are dropped without their callbacks; a job waiting on a write is interrupted and
     * reports BLUETOOTH_WRITE_FAILED.
     */
    public void shutdown() {
        for (ExecutorService executor : executors.values()) {
            executor.shutdownNow();
        }
        executors.clear();
        writeExecutor.shutdownNow();
    }

    private void runJob(
        BluetoothClassicConnection connection,
        byte[] payload,
        int requestedTimeoutMs,
        QueueCallback callback
    ) {
        // At least one second: a requested 0 or 500 becomes 1000 ms, while 5000 stays 5000.
        long deadline = SystemClock.elapsedRealtime() + Math.max(1000, requestedTimeoutMs);
        int offset = 0;

        while (offset < payload.length) {
            long remainingMs = deadline - SystemClock.elapsedRealtime();
            if (remainingMs <= 0) {
                callback.onError("BLUETOOTH_WRITE_TIMEOUT", "Bluetooth print job timed out.");
                return;
            }

            // A 3000-byte payload goes out as 1024, 1024 and 952 bytes.
            int chunkLength = Math.min(CHUNK_SIZE, payload.length - offset);
            boolean chunkWritten = false;
            int retries = 0;
            // With 800 ms left the wait is 800 ms rather than 1500.
            int waitTimeMs = (int) Math.min(CHUNK_TIMEOUT_MS, remainingMs);

            // A retry waits once more for the same write, again for waitTimeMs: an interrupt does
            // not stop a socket write, so sending the chunk again could print it twice. The job
            // deadline is checked again only once the chunk is done.
            Future<Void> future = writeExecutor.submit(new WriteChunk(connection, payload, offset, chunkLength));
            while (!chunkWritten && retries <= MAX_RETRIES) {
                try {
                    future.get(waitTimeMs, TimeUnit.MILLISECONDS);
                    // The offset advances only once the write has completed, so the next pass
                    // starts at the following chunk.
                    offset += chunkLength;
                    chunkWritten = true;
                } catch (TimeoutException timeoutException) {
                    retries += 1;
                    if (retries > MAX_RETRIES) {
                        // Interrupts the writer thread; a blocked socket write ends when the
                        // caller closes the failed job's connection.
                        future.cancel(true);
                        callback.onError("BLUETOOTH_WRITE_TIMEOUT", "Bluetooth write timed out.");
                        return;
                    }
                } catch (InterruptedException interruptedException) {
                    // Restores the interrupt flag so the executor thread still sees it after this
                    // job ends.
                    Thread.currentThread().interrupt();
                    callback.onError("BLUETOOTH_WRITE_FAILED", "Bluetooth write interrupted.");
                    return;
                } catch (ExecutionException executionException) {
                    // The cause is the exception thrown by connection.write, such as an
                    // IOException.
                    callback.onError("BLUETOOTH_WRITE_FAILED", "Bluetooth write failed: " + safeMessage(executionException.getCause()));
                    return;
                }
            }
        }

        callback.onSuccess();
    }

    /**
     * Captures one slice of the shared payload, so the task writes exactly that chunk.
     */
    private static class WriteChunk implements Callable<Void> {
        private final BluetoothClassicConnection connection;
        private final byte[] payload;
        private final int offset;
        private final int length;

        WriteChunk(BluetoothClassicConnection connection, byte[] payload, int offset, int length) {
            this.connection = connection;
            this.payload = payload;
            this.offset = offset;
            this.length = length;
        }

        @Override
        public Void call() throws Exception {
            connection.write(payload, offset, length);
            return null;
        }
    }

    /**
     * Falls back to "unknown error" for a null throwable or a null or empty message.
     */
    private String safeMessage(Throwable throwable) {
        if (throwable == null || throwable.getMessage() == null || throwable.getMessage().isEmpty()) {
            return "unknown error";
        }
        return throwable.getMessage();
    }
}
