/*
 * A Capacitor plugin that tells the web layer how the app was installed, opens store listings or
 * download URLs, and drives Google Play in-app updates. Every update call goes through
 * getUpdateManager. It returns the fake manager while a debug simulation is on, and otherwise a
 * real Play manager created on first use. Both managers share one listener that forwards install
 * state to JavaScript as "playUpdateState" events. startPlayUpdate fetches update info and then
 * hands it to startUpdateFlow, which launches the flow on the UI thread. In simulation, timed
 * ticks on the main handler stand in for the download, and restartAfterSimulatedInstall ends the
 * simulation and recreates the activity.
 */
package io.qualezo.dashboard;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Distribution helpers for the Qualezo Android shell.
 *
 * <p>Opens store listings or APK download URLs, wraps Google Play in-app
 * updates, and sends the user to the Android screen that allows installing
 * unknown apps.
 */
@CapacitorPlugin(name = "QualezoAppDistribution")
public class QualezoAppDistributionPlugin extends Plugin {

    /**
     * Event name used both by the shared install-state listener and by the simulated progress
     * ticks, so JavaScript listens on one channel for real and fake updates.
     */
    private static final String PLAY_UPDATE_STATE_EVENT = "playUpdateState";
    /**
     * Package used by openPlayStoreListing when the caller passes no packageName; it also feeds
     * the default https fallback URL.
     */
    private static final String DEFAULT_PLAY_STORE_PACKAGE = "io.qualezo.dashboard";

    /** Simulated APK download: total bytes and number of progress ticks. */
    private static final long SIMULATED_DOWNLOAD_BYTES = 48L * 1024L * 1024L;
    /**
     * Tick n fires n * SIMULATED_STEP_MS after the flow starts. With 5 steps of 700 ms, the
     * download finishes at 3500 ms and each tick adds one fifth of the 48 MiB total.
     */
    private static final int SIMULATED_DOWNLOAD_STEPS = 5;
    private static final long SIMULATED_STEP_MS = 700L;

    /**
     * Bound to the main looper so delayed ticks and the activity recreate run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Created lazily by getUpdateManager only when no simulation is active, then kept for the
     * plugin's lifetime; its listener is removed in handleOnDestroy.
     */
    private AppUpdateManager playUpdateManager;

    /** Non-null while the debug-only simulation is toggled on. */
    private FakeAppUpdateManager simulatedUpdateManager;

    /**
     * Registered on the real manager and on each fake, so any install-state change from either one
     * becomes a JS event built by installStatePayload.
     */
    private final InstallStateUpdatedListener installStateListener = state ->
        notifyListeners(PLAY_UPDATE_STATE_EVENT, installStatePayload(state));

    /**
     * Unregisters the shared listener so no events are sent from a destroyed plugin.
     * stopSimulation clears the fake, so any ticks still queued see a mismatch and return without
     * acting.
     */
    @Override
    protected void handleOnDestroy() {
        if (playUpdateManager != null) {
            playUpdateManager.unregisterListener(installStateListener);
        }
        stopSimulation();
        super.handleOnDestroy();
    }

    /**
     * While simulation is on, distributionSource is forced to "google-play" whatever the real
     * installer is. A failed package lookup leaves appVersion and appBuild null instead of failing
     * the call.
     */
    @PluginMethod
    public void getDistributionInfo(PluginCall call) {
        JSObject result = new JSObject();
        String packageName = getContext().getPackageName();
        String installer = getInstallerPackageName(packageName);

        boolean simulated = simulatedUpdateManager != null;
        result.put("platform", "android");
        result.put("packageName", packageName);
        result.put("installerPackageName", installer);
        result.put("distributionSource", simulated ? "google-play" : classifyDistributionSource(installer));
        result.put("canRequestPackageInstalls", canRequestPackageInstalls());
        // Reported as true unconditionally; it does not depend on the installer or on Play being
        // present.
        result.put("playInAppUpdates", true);
        result.put("playUpdateSimulation", simulated);

        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(packageName, 0);
            result.put("appVersion", info.versionName);
            result.put("appBuild", String.valueOf(getLongVersionCode(info)));
        } catch (PackageManager.NameNotFoundException ignored) {
            result.put("appVersion", null);
            result.put("appBuild", null);
        }

        call.resolve(result);
    }

    /**
     * A blank or missing URL resolves with opened false rather than rejecting, unlike
     * openApkDownload.
     */
    @PluginMethod
    public void openAppStoreListing(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.trim().isEmpty()) {
            call.resolve(opened(false));
            return;
        }

        call.resolve(opened(openUrl(url)));
    }

    @PluginMethod
    public void openPlayStoreListing(PluginCall call) {
        String packageName = call.getString("packageName", DEFAULT_PLAY_STORE_PACKAGE);
        String fallbackUrl = call.getString("url", "https://play.google.com/store/apps/details?id=" + packageName);
        String marketUrl = "market://details?id=" + packageName;

        boolean opened = openUrl(marketUrl);
        if (!opened) {
            opened = openUrl(fallbackUrl);
        }
        call.resolve(opened(opened));
    }

    /**
     * The only URL opener that rejects, with code APP_DISTRIBUTION_MISSING_URL, when the URL is
     * null or blank.
     */
    @PluginMethod
    public void openApkDownload(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.trim().isEmpty()) {
            call.reject("url is required.", "APP_DISTRIBUTION_MISSING_URL");
            return;
        }

        call.resolve(opened(openUrl(url)));
    }

    // ── Google Play in-app updates (Play Core wrapper) ──

    /** Reports the current Play update state. */
    @PluginMethod
    public void getPlayUpdateInfo(PluginCall call) {
        // A failed query still resolves, with availability and installStatus set to "unknown" and
        // the error message, so callers need not handle a rejection.
        AppUpdateManager manager = getUpdateManager();
        manager.getAppUpdateInfo()
            .addOnSuccessListener(info -> call.resolve(updateInfoPayload(info)))
            .addOnFailureListener(error -> {
                JSObject result = new JSObject();
                result.put("availability", "unknown");
                result.put("installStatus", "unknown");
                result.put("error", error.getMessage());
                call.resolve(result);
            });
    }

    /** Starts the Play Core update flow and resolves with its outcome. */
    @PluginMethod
    public void startPlayUpdate(PluginCall call) {
        // Any mode other than exactly "immediate", including a missing one, selects a flexible
        // update.
        boolean immediate = "immediate".equals(call.getString("mode"));
        int updateType = immediate ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE;

        AppUpdateManager manager = getUpdateManager();
        // The same manager instance goes to startUpdateFlow so it can tell whether this info came
        // from the active fake.
        manager.getAppUpdateInfo()
            .addOnSuccessListener(info -> startUpdateFlow(call, manager, info, updateType))
            .addOnFailureListener(error -> call.resolve(updateOutcome("failed", error.getMessage())));
    }

    /** Installs a downloaded flexible update. */
    @PluginMethod
    public void completePlayUpdate(PluginCall call) {
        AppUpdateManager manager = getUpdateManager();
        // Read into a local so the callbacks keep a reference to this fake even after
        // restartAfterSimulatedInstall clears the field.
        FakeAppUpdateManager simulated = simulatedUpdateManager;
        // The simulated path skips Play entirely. Once the fake accepts the completion it
        // finishes the install, resolves, and then recreates the activity.
        if (simulated != null) {
            simulated.completeUpdate()
                .addOnSuccessListener(unused -> {
                    // Moves the fake to its installed state before the simulation is torn down.
                    simulated.installCompletes();
                    call.resolve(updateOutcome("accepted", null));
                    // Called after resolve, and recreate is then delayed by a further step, so
                    // JavaScript receives the outcome before the activity is rebuilt.
                    restartAfterSimulatedInstall();
                })
                .addOnFailureListener(error -> call.resolve(updateOutcome("failed", error.getMessage())));
            return;
        }
        manager.completeUpdate()
            .addOnSuccessListener(unused -> call.resolve(updateOutcome("accepted", null)))
            .addOnFailureListener(error -> call.resolve(updateOutcome("failed", error.getMessage())));
    }

    /**
     * Debug-only: toggles Play Core simulation. Enabling swaps in a
     * {@link FakeAppUpdateManager} that reports an available update.
     */
    @PluginMethod
    public void setPlayUpdateSimulation(PluginCall call) {
        // Allowed only when the app carries FLAG_DEBUGGABLE; release builds reject with
        // APP_DISTRIBUTION_SIMULATION_UNAVAILABLE.
        if (!isDebuggable()) {
            call.reject("Play update simulation is only available in debug builds.", "APP_DISTRIBUTION_SIMULATION_UNAVAILABLE");
            return;
        }

        // Clears any earlier fake first. Toggling again starts fresh, and ticks still queued from
        // the old fake stop at their identity check.
        stopSimulation();
        // A missing enabled flag counts as true, so a bare call turns simulation on.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", true));
        if (enabled) {
            FakeAppUpdateManager fake = new FakeAppUpdateManager(getContext());
            Integer availableVersionCode = call.getInt("availableVersionCode");
            // Without availableVersionCode the fake advertises one above the installed code;
            // installed 42 gives 43, and a failed lookup (0) gives 1.
            fake.setUpdateAvailable(availableVersionCode != null
                ? availableVersionCode
                : 1 + (int) getInstalledVersionCode());
            fake.registerListener(installStateListener);
            simulatedUpdateManager = fake;
        }

        JSObject result = new JSObject();
        result.put("enabled", enabled);
        call.resolve(result);
    }

    /**
     * Continues only for an available update or a developer-triggered update already in progress;
     * any other availability resolves "not-available". The requested type must then be allowed and
     * an activity must exist, or the call resolves "not-allowed" or "failed".
     */
    private void startUpdateFlow(PluginCall call, AppUpdateManager manager, AppUpdateInfo info, int updateType) {
        if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE
            && info.updateAvailability() != UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            call.resolve(updateOutcome("not-available", null));
            return;
        }

        AppUpdateOptions options = AppUpdateOptions.defaultOptions(updateType);
        if (!info.isUpdateTypeAllowed(options)) {
            call.resolve(updateOutcome("not-allowed", null));
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            call.resolve(updateOutcome("failed", "No activity to show the Play update flow."));
            return;
        }

        // The fake-only steps run only when the manager that produced this info is still the
        // active fake.
        FakeAppUpdateManager simulated = simulatedUpdateManager != null && manager == simulatedUpdateManager
            ? simulatedUpdateManager
            : null;
        // The update flow is launched from the UI thread.
        activity.runOnUiThread(() -> {
            if (simulated != null) {
                simulated.startUpdateFlow(info, activity, options);
                // Stands in for the user accepting the Play dialog. The call resolves "accepted"
                // at once, and the download ticks follow afterwards.
                simulated.userAcceptsUpdate();
                call.resolve(updateOutcome("accepted", null));
                simulateDownload(simulated, updateType);
                return;
            }
            // The real flow resolves with the activity result mapped by describeResult; a task
            // failure resolves "failed" with its message.
            manager.startUpdateFlow(info, activity, options)
                .addOnSuccessListener(result -> call.resolve(updateOutcome(describeResult(result), null)))
                .addOnFailureListener(error -> call.resolve(updateOutcome("failed", error.getMessage())));
        });
    }

    /** Ticks the fake manager through a download; immediate updates also install. */
    private void simulateDownload(FakeAppUpdateManager fake, int updateType) {
        // All ticks are posted up front with growing delays. Multiplying before dividing keeps the
        // byte counts exact enough; step 2 gives 50331648 * 2 / 5 = 20132659 bytes.
        fake.downloadStarts();
        fake.setTotalBytesToDownload(SIMULATED_DOWNLOAD_BYTES);
        for (int step = 1; step <= SIMULATED_DOWNLOAD_STEPS; step++) {
            final long bytes = SIMULATED_DOWNLOAD_BYTES * step / SIMULATED_DOWNLOAD_STEPS;
            final boolean finished = step == SIMULATED_DOWNLOAD_STEPS;
            mainHandler.postDelayed(() -> {
                // Checked by identity, so ticks from a replaced or stopped fake do nothing.
                if (simulatedUpdateManager != fake) {
                    return; // Simulation was toggled off mid-flow.
                }
                fake.setBytesDownloaded(bytes);
                if (!finished) {
                    // Only the ticks before the last emit an explicit progress event; the final
                    // tick marks the download complete instead.
                    notifyListeners(PLAY_UPDATE_STATE_EVENT, installProgressPayload("downloading", bytes, SIMULATED_DOWNLOAD_BYTES));
                    return;
                }
                // A flexible update stops here in the downloaded state until completePlayUpdate is
                // called.
                fake.downloadCompletes();
                // Immediate updates install without a separate completion
                // call; fake the relaunch by recreating the activity.
                if (updateType == AppUpdateType.IMMEDIATE) {
                    fake.installCompletes();
                    restartAfterSimulatedInstall();
                }
            }, step * SIMULATED_STEP_MS);
        }
    }

    /**
     * Stops the simulation before recreating, so after the rebuild getUpdateManager hands out the
     * real manager again. Recreate waits one step delay.
     */
    private void restartAfterSimulatedInstall() {
        stopSimulation();
        Activity activity = getActivity();
        if (activity != null) {
            mainHandler.postDelayed(activity::recreate, SIMULATED_STEP_MS);
        }
    }

    /**
     * Removes the shared listener from the fake and clears the field; the tick identity check and
     * getUpdateManager both rely on this null.
     */
    private void stopSimulation() {
        FakeAppUpdateManager fake = simulatedUpdateManager;
        if (fake != null) {
            fake.unregisterListener(installStateListener);
            simulatedUpdateManager = null;
        }
    }

    /**
     * The fake takes priority over the real manager. The real one is built and given the shared
     * listener only once, on first need.
     */
    private AppUpdateManager getUpdateManager() {
        if (simulatedUpdateManager != null) {
            return simulatedUpdateManager;
        }
        if (playUpdateManager == null) {
            playUpdateManager = AppUpdateManagerFactory.create(getContext());
            playUpdateManager.registerListener(installStateListener);
        }
        return playUpdateManager;
    }

    private boolean isDebuggable() {
        return (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    private long getInstalledVersionCode() {
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            return getLongVersionCode(info);
        } catch (PackageManager.NameNotFoundException exception) {
            return 0L;
        }
    }

    /**
     * Extends the progress payload with availability, version, allowed types, priority and
     * staleness, in the shape getPlayUpdateInfo resolves with.
     */
    private JSObject updateInfoPayload(AppUpdateInfo info) {
        JSObject result = installProgressPayload(
            describeInstallStatus(info.installStatus()),
            info.bytesDownloaded(),
            info.totalBytesToDownload()
        );
        result.put("availability", describeAvailability(info.updateAvailability()));
        result.put("availableVersionCode", info.availableVersionCode());
        result.put("flexibleAllowed", info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE));
        result.put("immediateAllowed", info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE));
        result.put("updatePriority", info.updatePriority());
        result.put("clientVersionStalenessDays", info.clientVersionStalenessDays());
        return result;
    }

    /**
     * Shape of each playUpdateState event: progress fields plus the Play install error code.
     */
    private JSObject installStatePayload(InstallState state) {
        JSObject result = installProgressPayload(
            describeInstallStatus(state.installStatus()),
            state.bytesDownloaded(),
            state.totalBytesToDownload()
        );
        result.put("installErrorCode", state.installErrorCode());
        return result;
    }

    private JSObject installProgressPayload(String status, long bytesDownloaded, long totalBytesToDownload) {
        JSObject result = new JSObject();
        result.put("installStatus", status);
        result.put("bytesDownloaded", bytesDownloaded);
        result.put("totalBytesToDownload", totalBytesToDownload);
        return result;
    }

    /**
     * The error key is omitted when there is no message, so success payloads carry only outcome.
     */
    private JSObject updateOutcome(String outcome, String error) {
        JSObject result = new JSObject();
        result.put("outcome", outcome);
        if (error != null) {
            result.put("error", error);
        }
        return result;
    }

    /**
     * Any code other than the three known ones maps to "unknown".
     */
    private String describeAvailability(int availability) {
        if (availability == UpdateAvailability.UPDATE_AVAILABLE) {
            return "available";
        }
        if (availability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            return "in-progress";
        }
        if (availability == UpdateAvailability.UPDATE_NOT_AVAILABLE) {
            return "not-available";
        }
        return "unknown";
    }

    private String describeInstallStatus(int installStatus) {
        switch (installStatus) {
            case InstallStatus.PENDING:
                return "pending";
            case InstallStatus.DOWNLOADING:
                return "downloading";
            case InstallStatus.DOWNLOADED:
                return "downloaded";
            case InstallStatus.INSTALLING:
                return "installing";
            case InstallStatus.INSTALLED:
                return "installed";
            case InstallStatus.FAILED:
                return "failed";
            case InstallStatus.CANCELED:
                return "canceled";
            case InstallStatus.REQUIRES_UI_INTENT:
                return "requires-ui";
            default:
                return "unknown";
        }
    }

    /**
     * Any result other than OK or an in-app update failure, such as a user cancel, maps to
     * "cancelled".
     */
    private String describeResult(int result) {
        if (result == Activity.RESULT_OK) {
            return "accepted";
        }
        if (result == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
            return "failed";
        }
        return "cancelled";
    }

    /**
     * Opens the per-app setting for installing unknown apps. It resolves opened false if no
     * activity handles that intent.
     */
    @PluginMethod
    public void openInstallUnknownAppsSettings(PluginCall call) {
        Intent intent = new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + getContext().getPackageName())
        );
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            getContext().startActivity(intent);
            call.resolve(opened(true));
        } catch (ActivityNotFoundException exception) {
            call.resolve(opened(false));
        }
    }

    /**
     * Prefers the installing package and falls back to the initiating one when it is null or
     * blank. Any exception from the lookup yields null, which classifyDistributionSource treats as
     * "direct-apk".
     */
    private String getInstallerPackageName(String packageName) {
        PackageManager packageManager = getContext().getPackageManager();
        try {
            InstallSourceInfo sourceInfo = packageManager.getInstallSourceInfo(packageName);
            String installingPackage = sourceInfo.getInstallingPackageName();
            if (installingPackage != null && !installingPackage.trim().isEmpty()) {
                return installingPackage;
            }
            return sourceInfo.getInitiatingPackageName();
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * A SecurityException from the check reports false rather than failing getDistributionInfo.
     */
    private boolean canRequestPackageInstalls() {
        try {
            return getContext().getPackageManager().canRequestPackageInstalls();
        } catch (SecurityException exception) {
            return false;
        }
    }

    private long getLongVersionCode(PackageInfo info) {
        return info.getLongVersionCode();
    }

    /**
     * Trims and lowercases before comparing, so " COM.ANDROID.VENDING " still counts as
     * google-play. Known system installers and file apps, unknown installers and blank values all
     * give "direct-apk". Names containing "esper" or "shoonya" give "esper".
     */
    private String classifyDistributionSource(String installerPackageName) {
        if (installerPackageName == null || installerPackageName.trim().isEmpty()) {
            return "direct-apk";
        }

        String installer = installerPackageName.trim().toLowerCase();
        if (installer.equals("com.android.vending") || installer.equals("com.google.android.feedback")) {
            return "google-play";
        }

        if (
            installer.equals("com.android.shell") ||
            installer.equals("com.android.packageinstaller") ||
            installer.equals("com.google.android.packageinstaller") ||
            installer.equals("com.google.android.apps.docs") ||
            installer.equals("com.google.android.documentsui")
        ) {
            return "direct-apk";
        }

        if (installer.contains("esper") || installer.contains("shoonya")) {
            return "esper";
        }

        return "direct-apk";
    }

    /**
     * Returns false only when no activity handles the intent; any other exception from parsing or
     * starting propagates to the caller.
     */
    private boolean openUrl(String rawUrl) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rawUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException exception) {
            return false;
        }
    }

    private JSObject opened(boolean value) {
        JSObject result = new JSObject();
        result.put("opened", value);
        return result;
    }
}
