/*
 * Logs why earlier processes of the app ended, but only in two named package builds and at most
 * once per process. It reads up to 32 exit records on a background thread. The first call that
 * passes the package check starts the reader. The reader tags each record as the main, tap-to-pay
 * or other process and writes one Info line for it. freezerCause turns a freezer kill's
 * description into a short label by checking substrings in a fixed order.
 */
package io.qualezo.dashboard;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

final class QualezoProcessExitDiagnostics {
    /**
     * Set by the first call that passes the package check, so later calls return early even if
     * that first read threw.
     */
    private static final AtomicBoolean logged = new AtomicBoolean();

    private QualezoProcessExitDiagnostics() {
    }

    static void logPreviousExits(Context context) {
        final String packageName = context.getPackageName();
        if (!"io.qualezo.dashboard.dev".equals(packageName)
                && !"io.qualezo.dashboard.local".equals(packageName)) {
            return;
        }
        // compareAndSet makes the check and set one atomic step, so concurrent callers still start
        // at most one reader thread.
        if (!logged.compareAndSet(false, true)) {
            return;
        }
        // The thread captures the application context instead of the caller's, so it does not keep
        // a shorter-lived context such as an Activity alive.
        final Context applicationContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                ActivityManager manager =
                        applicationContext.getSystemService(ActivityManager.class);
                if (manager == null) {
                    return;
                }
                List<ApplicationExitInfo> exits =
                        manager.getHistoricalProcessExitReasons(packageName, 0, 32);
                for (ApplicationExitInfo exit : exits) {
                    String processName = exit.getProcessName();
                    String role;
                    if (packageName.equals(processName)) {
                        role = "main";
                    } else if ((packageName + ":tap_to_pay_process").equals(processName)) {
                        role = "tap-to-pay";
                    } else {
                        role = "other";
                    }
                    Log.i("QualezoProcessExit", "process=" + role
                            + " pid=" + exit.getPid()
                            + " timestampMs=" + exit.getTimestamp()
                            + " reason=" + exit.getReason()
                            + " freezerCause=" + freezerCause(exit)
                            + " status=" + exit.getStatus()
                            + " importance=" + exit.getImportance()
                            + " pssKb=" + exit.getPss()
                            + " rssKb=" + exit.getRss());
                }
            } catch (RuntimeException ignored) {
                // A runtime failure anywhere in the loop ends the loop, so records after the
                // failing one are not logged.
                Log.w("QualezoProcessExit", "Previous process exit records unavailable");
            }
        }, "QualezoProcessExitRead").start();
    }

    private static String freezerCause(ApplicationExitInfo exit) {
        // Descriptions are classified only for freezer kills on API 33 or higher; every other
        // record gets not-applicable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || exit.getReason() != ApplicationExitInfo.REASON_FREEZER) {
            return "not-applicable";
        }
        String description = exit.getDescription();
        if (description == null) {
            return "unavailable";
        }
        // Lowercasing with the root locale keeps the matches independent of the device language.
        String value = description.toLowerCase(Locale.ROOT);
        if (value.contains("sync transaction while in frozen state")) {
            return "sync-binder-while-frozen";
        }
        // The specific async-full marker also matches the generic async/binder check below.
        if (value.contains("[freezer binder async full]")) {
            return "async-binder-buffer-full";
        }
        // This catches async binder descriptions that lack the buffer-full marker.
        if (value.contains("async") && value.contains("binder")) {
            return "async-binder-pressure";
        }
        if (value.contains("unable to query binder frozen")) {
            return "binder-frozen-query-failed";
        }
        if (value.contains("unable to freeze")) {
            return "binder-freeze-failed";
        }
        if (value.contains("unable to unfreeze")) {
            return "binder-unfreeze-failed";
        }
        if (value.contains("[freezer binder transaction]")) {
            return "binder-transaction";
        }
        if (value.contains("[freezer binder ioctl]")) {
            return "binder-ioctl";
        }
        // A description that passes none of the checks above is labelled unclassified.
        return "unclassified";
    }
}
