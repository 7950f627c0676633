/*
 * Runs a foreground service for the length of one card payment, owned by at most one Lease at a
 * time. start records a new Lease as current and starts the service with the lease's id.
 * onStartCommand accepts only the start whose id matches current; it then goes foreground and
 * completes the lease's ready future, or fails it. close stops the service for its own lease, and
 * onDestroy fails ready and lost of a lease that is still current, so the lease's holder learns
 * the service went away.
 */
package io.qualezo.sunmi.sumup;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import io.qualezo.dashboard.R;

import java.math.BigDecimal;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

public final class SumUpPaymentService extends Service {
    private static final Object LOCK = new Object();
    /**
     * Lease ids start at 1, so the -1 default in onStartCommand never matches a lease.
     */
    private static final AtomicLong sequence = new AtomicLong();
    private static final String EXTRA_LEASE = "lease";
    private static final String CHANNEL = "sumup_payment";
    private static final int NOTIFICATION_ID = 7306;
    /**
     * Lease owning the service, or null; changed only under LOCK, and start refuses a second lease
     * while this is set.
     */
    private static Lease current;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Lease this service instance accepted; onDestroy fails it only if it is still current.
     */
    private Lease owner;

    public static final class Lease implements AutoCloseable {
        private final long id = sequence.incrementAndGet();
        private final Context context;
        /**
         * ready completes when the service is in the foreground, or exceptionally if that fails,
         * if the lease closes first or if the service is destroyed. In this code lost only ever
         * completes exceptionally, when the service is destroyed while the lease is current.
         */
        public final CompletableFuture<Void> ready = new CompletableFuture<>();
        public final CompletableFuture<Void> lost = new CompletableFuture<>();

        private Lease(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        public void close() {
            synchronized (LOCK) {
                // A second close, or a close of a lease that is no longer current, does nothing;
                // if ready already completed normally, the exceptional completion has no effect.
                if (current != this) return;
                current = null;
                ready.completeExceptionally(new IllegalStateException("Payment service closed"));
                context.stopService(new Intent(context, SumUpPaymentService.class));
            }
        }

        /**
         * Shows the amount, the tip and the on-device step of the running payment in the service's
         * notification. Amounts are in minor units.
         */
        public void updateModal(long amount, long tipAmount, Object uiState) {
            // Example: amount 1250 and tip 150 give Amount 12.50, tip 1.50, followed by a colon
            // and the state when uiState is not null.
            show("Amount " + BigDecimal.valueOf(amount, 2).toPlainString()
                    + ", tip " + BigDecimal.valueOf(tipAmount, 2).toPlainString()
                    + (uiState == null ? "" : ": " + uiState));
        }

        /**
         * Shows the payment's final event in the service's notification until the lease closes.
         */
        public void completeWithEvent(String event) {
            show(event);
        }

        /**
         * Like close, acts only for the current lease, so a late event of a closed lease changes
         * nothing.
         */
        private void show(String text) {
            synchronized (LOCK) {
                if (current != this) return;
                context.getSystemService(NotificationManager.class)
                        .notify(NOTIFICATION_ID, notification(context, text));
            }
        }
    }

    private static Notification notification(Context context, String text) {
        // Same channel, icon and title as the foreground notification; posted under
        // NOTIFICATION_ID, it replaces that notification, and setOnlyAlertOnce keeps updates from
        // alerting again.
        return new Notification.Builder(context, CHANNEL)
                .setSmallIcon(io.qualezo.customerdisplay.R.drawable.ic_contactless)
                .setContentTitle(context.getString(R.string.sumup_payment_notification_title))
                .setContentText(text)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    public static Lease start(Context context) {
        synchronized (LOCK) {
            if (current != null) throw new IllegalStateException("Payment service already owned");
            Lease result = new Lease(context);
            current = result;
            // If starting the service throws, current is cleared so the next start is not refused.
            try {
                context.startForegroundService(new Intent(context, SumUpPaymentService.class)
                        .putExtra(EXTRA_LEASE, result.id));
            } catch (RuntimeException exception) {
                current = null;
                throw exception;
            }
            return result;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (LOCK) {
            // A null intent, no current lease, or a different id, such as a start left over from a
            // closed lease, stops just this start request without touching current.
            if (intent == null || current == null
                    || intent.getLongExtra(EXTRA_LEASE, -1L) != current.id) {
                stopSelfResult(startId);
                return START_NOT_STICKY;
            }
            owner = current;
            try {
                // The channel must exist before startForeground posts to it; creating it again on
                // later starts is allowed.
                getSystemService(NotificationManager.class).createNotificationChannel(
                        new NotificationChannel(
                                CHANNEL,
                                getString(R.string.sumup_payment_channel),
                                NotificationManager.IMPORTANCE_LOW));
                startForeground(
                        NOTIFICATION_ID,
                        new Notification.Builder(this, CHANNEL)
                        .setSmallIcon(io.qualezo.customerdisplay.R.drawable.ic_contactless)
                        .setContentTitle(getString(R.string.sumup_payment_notification_title))
                        .setContentText(getString(R.string.sumup_payment_notification_body))
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .build(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
                Log.i("QualezoSumUpPaymentService", "foregroundReady");
                // Only for the two listed package names, logs the process importance 75 seconds
                // after going foreground; any earlier post is removed first so only one log is
                // pending.
                if ("io.qualezo.dashboard.dev".equals(getPackageName())
                        || "io.qualezo.dashboard.local".equals(getPackageName())) {
                    handler.removeCallbacks(logImportance);
                    handler.postDelayed(logImportance, 75_000L);
                }
                owner.ready.complete(null);
            } catch (RuntimeException exception) {
                // Stopping here leads to onDestroy, which finds owner still current, clears
                // current and also fails lost.
                owner.ready.completeExceptionally(exception);
                stopSelfResult(startId);
            }
            return START_NOT_STICKY;
        }
    }

    private final Runnable logImportance = () -> {
        ActivityManager.RunningAppProcessInfo information =
                new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(information);
        Log.i("QualezoSumUpPaymentService", "activeAfter75Seconds importance="
                + information.importance);
    };

    @Override
    public void onTimeout(int startId, int foregroundServiceType) {
        // Stops the service; onDestroy then fails the lease that still owns it.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(logImportance);
        synchronized (LOCK) {
            // A lease that already closed has cleared current, so its futures are left alone here.
            if (owner != null && current == owner) {
                current = null;
                IllegalStateException exception =
                        new IllegalStateException("Payment service stopped");
                owner.ready.completeExceptionally(exception);
                owner.lost.completeExceptionally(exception);
            }
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        Log.i("QualezoSumUpPaymentService", "foregroundStopped");
        super.onDestroy();
    }
}
