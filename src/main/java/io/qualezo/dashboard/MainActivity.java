/*
 * Hosts the web app inside a Capacitor bridge activity and manages its launch splash, system bars
 * and offline recovery. onCreate registers native plugins before super.onCreate builds the bridge,
 * then tunes the WebView, adds two JavaScript interfaces and installs a bridge WebView client that
 * also answers service worker requests. The splash stays up until markWebContentReady sets
 * webContentReady, either from a caller reporting readiness or from a 12-second safety timeout.
 * Resume time, focus and screen state sit in volatile fields that the recovery checks read. The
 * offline-ready flag lives in shared preferences beside a cached shell that the client can load
 * when the hosted URL fails.
 */
package io.qualezo.dashboard;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import io.qualezo.ciontek.printer.CiontekPrinterPlugin;
import io.qualezo.localterminal.LocalTerminalListenerPlugin;
import io.qualezo.sunmi.display.SunmiCustomerDisplayPlugin;
import io.qualezo.sunmi.printer.SunmiPrinterPlugin;
import io.qualezo.sunmi.printerbridge.QualezoPrinterBridgePlugin;
import io.qualezo.sunmi.printerbridge.QualezoSdkPrinterPlugin;
import io.qualezo.sunmi.scanner.QualezoScannerPlugin;
import io.qualezo.sunmi.secondary.QualezoSecondaryDisplayPlugin;
import io.qualezo.sunmi.sumup.SumUpPaymentPlugin;
import io.qualezo.sunmi.sumup.SumUpSdkInitializer;
import io.qualezo.sunmi.viva.VivaLocalTerminalPlugin;
import io.qualezo.sunmi.viva.VivaPaymentPlugin;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Package-private members expose recovery state to other classes in this package: resume grace,
 * network transport, reachability and offline readiness.
 */
public class MainActivity extends BridgeActivity {
    private static final String RECOVERY_LOG_TAG = "QualezoRecovery";
    /**
     * Used for both the connect and the read timeout, so one probe can block for about 9000 ms
     * (4500 + 4500) before it fails.
     */
    static final int REACHABILITY_TIMEOUT_MS = 4500;
    /**
     * A resume counts as recent for this long. For example, 1000 ms after a resume there are 3500
     * ms of grace left.
     */
    static final long RESUME_GRACE_WINDOW_MS = 4500L;
    /**
     * Releases the splash after 12 s even if the web side never reports ready.
     */
    private static final long LAUNCH_SAFETY_TIMEOUT_MS = 12_000L;
    private static final String RECOVERY_INTERFACE_NAME = "QualezoRecoveryAndroidInterface";
    private static final String STATUS_BAR_INTERFACE_NAME = "QualezoStatusBarAndroidInterface";
    private static final String OFFLINE_POS_PREFS_NAME = "qualezo_offline_pos";
    private static final String OFFLINE_POS_READY_KEY = "offline_pos_ready";
    private static final String UI_PREFERENCES_NAME = "qualezo.ui.preferences";
    private static final String STATUS_BAR_HIDDEN_PREFERENCE_KEY = "statusBarHidden";
    /**
     * The status bar stays hidden unless a saved preference says otherwise.
     */
    private static final boolean DEFAULT_STATUS_BAR_HIDDEN = true;

    /**
     * Captured when the instance is built, before onCreate, and used as the zero point for every
     * startup log line.
     */
    private final long launchStartedAtElapsedRealtimeMs = SystemClock.elapsedRealtime();
    /**
     * Bound to the main looper, so the safety timeout runs on the UI thread. onDestroy clears it.
     */
    private final Handler launchHandler = new Handler(Looper.getMainLooper());

    private QualezoBridgeWebViewClient qualezoBridgeWebViewClient;
    /**
     * Volatile because JavaScript interface calls and the splash condition read these fields
     * outside the code paths that write them.
     */
    private volatile boolean webContentReady = false;
    /**
     * Zero means no resume has been recorded yet, and getMillisSinceLastResume treats that as
     * infinitely long ago.
     */
    private volatile long lastResumeElapsedRealtimeMs = 0L;
    private volatile boolean isAppResumed = false;
    private volatile boolean hasWindowFocus = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The splash screen must be installed before super.onCreate for the AndroidX splash API to
        // take over the launch theme.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        logStartupStage("splash-installed", "native-launch-started");
        // The splash checks this condition before each draw, so it stays on screen until
        // webContentReady turns true.
        splashScreen.setKeepOnScreenCondition(() -> !webContentReady);
        splashScreen.setOnExitAnimationListener((SplashScreenViewProvider splashScreenViewProvider) -> {
            View splashView = splashScreenViewProvider.getView();
            boolean animatorsEnabled = ValueAnimator.areAnimatorsEnabled();
            // A 220 ms fade-and-shrink when system animators are on, and an 80 ms plain fade
            // otherwise.
            long duration = animatorsEnabled ? 220L : 80L;

            // The splash view is removed in the end action, so it is detached only after its fade
            // has finished.
            if (animatorsEnabled) {
                splashView.animate()
                    .alpha(0f)
                    .scaleX(0.97f)
                    .scaleY(0.97f)
                    .setDuration(duration)
                    .withEndAction(splashScreenViewProvider::remove)
                    .start();
            } else {
                splashView.animate()
                    .alpha(0f)
                    .setDuration(duration)
                    .withEndAction(splashScreenViewProvider::remove)
                    .start();
            }
        });
        // Plugins must be registered before super.onCreate so the bridge it creates includes them.
        registerPlugin(QualezoLaunchTransitionPlugin.class);
        registerPlugin(QualezoNotificationsPlugin.class);
        registerPlugin(QualezoAppDistributionPlugin.class);
        registerPlugin(QualezoAppRecoveryPlugin.class);
        registerPlugin(CiontekPrinterPlugin.class);
        registerPlugin(SunmiPrinterPlugin.class);
        registerPlugin(QualezoPrinterBridgePlugin.class);
        registerPlugin(QualezoSdkPrinterPlugin.class);
        registerPlugin(QualezoScannerPlugin.class);
        registerPlugin(SunmiCustomerDisplayPlugin.class);
        registerPlugin(QualezoSecondaryDisplayPlugin.class);
        registerPlugin(SumUpPaymentPlugin.class);
        registerPlugin(VivaPaymentPlugin.class);
        registerPlugin(VivaLocalTerminalPlugin.class);
        registerPlugin(LocalTerminalListenerPlugin.class);
        // On devices that report no microphone, the microphone plugin is never added to the
        // bridge.
        if (getPackageManager().hasSystemFeature("android.hardware.microphone")) {
            registerPlugin(QualezoMicrophonePlugin.class);
        }
        logStartupStage("plugins-registered", "capacitor-plugins-ready");

        // The bridge and its WebView exist only after this call, and every getBridge() use below
        // depends on it.
        super.onCreate(savedInstanceState);
        QualezoProcessExitDiagnostics.logPreviousExits(getApplicationContext());
        logStartupStage("bridge-created", "capacitor-super-onCreate-complete");
        // The SDK initialisation is timed so its cost shows up as durationMs in the startup log.
        long sumUpInitStartedAtMs = SystemClock.elapsedRealtime();
        SumUpSdkInitializer.ensureInitialized(getApplicationContext());
        logStartupStage("sumup-initialized", "durationMs=" + (SystemClock.elapsedRealtime() - sumUpInitStartedAtMs));

        WebView webView = this.getBridge().getWebView();
        WebSettings webSettings = webView.getSettings();
        // Media may autoplay without a user gesture, and a fixed 100% text zoom stops the system
        // font scale from resizing the web layout.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setTextZoom(100);
        configureDevWebViewCache(webView, webSettings);
        // JavaScript interfaces become visible to pages loaded after this call.
        webView.addJavascriptInterface(new QualezoRecoveryJsInterface(), RECOVERY_INTERFACE_NAME);
        webView.addJavascriptInterface(new QualezoStatusBarJsInterface(), STATUS_BAR_INTERFACE_NAME);

        // Replaces Capacitor's default client. The field keeps it so onDestroy and the service
        // worker hook can reach it.
        qualezoBridgeWebViewClient = new QualezoBridgeWebViewClient(this.getBridge(), this);
        this.getBridge().setWebViewClient(qualezoBridgeWebViewClient);
        qualezoBridgeWebViewClient.watchInitialNavigation(webView);
        // The service worker client is process-wide. Returning null lets the request load
        // normally, which is what happens once onDestroy clears the field.
        ServiceWorkerController.getInstance().setServiceWorkerClient(
            new ServiceWorkerClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                    // A local copy keeps the null check and the call on the same reference even if
                    // onDestroy clears the field in between.
                    QualezoBridgeWebViewClient client = qualezoBridgeWebViewClient;
                    return client != null ? client.interceptCachedPosShellRequest(request) : null;
                }
            }
        );
        // Launch also counts as a resume, so the grace window starts at creation.
        markResumedNow();
        lockOrientationForPhones();
        QualezoSecondaryDisplayPlugin.showStartupBlank(this);
        installTabletStatusBarSpaceReservation();
        applySystemUiMode();
        logStartupStage("native-splash-held", "waiting-for-web-content");
        // The -1 timings mark that no web measurements exist. The "safety-timeout" route skips the
        // client notification in markWebContentReady.
        launchHandler.postDelayed(() -> markWebContentReady("safety-timeout", -1, -1), LAUNCH_SAFETY_TIMEOUT_MS);
    }

    @Override
    public void onDestroy() {
        // Drops the pending safety timeout so it cannot fire after the activity is gone.
        launchHandler.removeCallbacksAndMessages(null);
        QualezoBridgeWebViewClient client = qualezoBridgeWebViewClient;
        if (client != null) {
            client.destroy();
        }
        // The process-wide service worker client reads this field, so it stops routing here.
        qualezoBridgeWebViewClient = null;
        super.onDestroy();
    }

    /**
     * Runs on the UI thread. Every route except the safety timeout notifies the client, even after
     * the content is ready, but only the first call releases the splash and logs. For example, if
     * the timeout fires at 12 s and the web reports at 13 s, the client is still notified but
     * nothing is logged a second time.
     */
    void markWebContentReady(String route, double webReadyElapsedMs, double firstContentfulPaintMs) {
        runOnUiThread(() -> {
            QualezoBridgeWebViewClient client = qualezoBridgeWebViewClient;
            if (!"safety-timeout".equals(route) && client != null) {
                client.onWebContentReady();
            }

            if (webContentReady) {
                return;
            }

            webContentReady = true;
            logStartupStage(
                "web-content-ready",
                "route=" + route
                    + " webReadyElapsedMs=" + webReadyElapsedMs
                    + " firstContentfulPaintMs=" + firstContentfulPaintMs
            );
        });
    }

    void logStartupStage(String stage, String details) {
        // Clamped so the logged elapsed time is never negative.
        long elapsedMs = Math.max(0, SystemClock.elapsedRealtime() - launchStartedAtElapsedRealtimeMs);
        Log.i("QualezoStartup", "stage=" + stage + " elapsedMs=" + elapsedMs + " " + details);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set after super.onResume and cleared before super.onPause, so isRecoveryUiAllowed is
        // true only while the activity is fully resumed.
        isAppResumed = true;
        markResumedNow();
        // The bar visibility is re-applied on every resume and every focus gain.
        applySystemUiMode();
    }

    @Override
    public void onPause() {
        isAppResumed = false;
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Tracked for isRecoveryUiAllowed. Only a gain of focus re-applies the bars.
        hasWindowFocus = hasFocus;

        if (hasFocus) {
            applySystemUiMode();
        }
    }

    private void lockOrientationForPhones() {
        Resources resources = getResources();
        int smallestScreenWidthDp = resources.getConfiguration().smallestScreenWidthDp;
        // A smallest width under 600 dp is treated as a phone. A 411 dp phone is locked to
        // portrait, while an 800 dp tablet keeps free rotation.
        if (smallestScreenWidthDp < 600) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void installTabletStatusBarSpaceReservation() {
        Resources resources = getResources();
        int smallestScreenWidthDp = resources.getConfiguration().smallestScreenWidthDp;
        // The status bar space is reserved on tablets only.
        if (smallestScreenWidthDp < 600) {
            return;
        }

        View contentView = findViewById(android.R.id.content);
        if (contentView == null) {
            return;
        }

        ViewCompat.setOnApplyWindowInsetsListener(
            contentView,
            (view, insets) -> {
                // Pads the content by the status bar height so the web view sits below the bar
                // while the decor draws edge to edge. When the bar is hidden the top inset is 0,
                // the padding becomes 0 and the insets pass through unchanged.
                int statusBarTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
                view.setPadding(view.getPaddingLeft(), statusBarTop, view.getPaddingRight(), view.getPaddingBottom());

                if (statusBarTop == 0) {
                    return insets;
                }

                // The padding already reserves the status bar space, so children see no status bar inset.
                return new WindowInsetsCompat.Builder(insets)
                    .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 0, 0, 0))
                    .build();
            }
        );
    }

    private void applySystemUiMode() {
        Window window = getWindow();
        if (window == null) {
            return;
        }

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        if (controller == null) {
            return;
        }

        // Draws edge to edge, which is why tablets add the padding reservation above.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        // A swipe shows the bars for a moment, and they hide again on their own.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        // The navigation bar is always hidden. Only the status bar follows the preference.
        controller.hide(WindowInsetsCompat.Type.navigationBars());

        if (isStatusBarHiddenPreferenceEnabled()) {
            controller.hide(WindowInsetsCompat.Type.statusBars());
        } else {
            controller.show(WindowInsetsCompat.Type.statusBars());
        }
    }

    private boolean isStatusBarHiddenPreferenceEnabled() {
        return getUiPreferences().getBoolean(STATUS_BAR_HIDDEN_PREFERENCE_KEY, DEFAULT_STATUS_BAR_HIDDEN);
    }

    private void setStatusBarHiddenPreference(boolean hidden) {
        // apply updates the in-memory value at once, so the applySystemUiMode call that follows
        // sees the new value even before the disk write ends.
        getUiPreferences().edit().putBoolean(STATUS_BAR_HIDDEN_PREFERENCE_KEY, hidden).apply();
    }

    private SharedPreferences getUiPreferences() {
        return getSharedPreferences(UI_PREFERENCES_NAME, MODE_PRIVATE);
    }

    private void configureDevWebViewCache(WebView webView, WebSettings webSettings) {
        // Only the dev and local package variants disable and clear the WebView cache. Any other
        // package keeps default caching.
        if (!isDevOrLocalShell()) {
            return;
        }

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);
        Log.i(RECOVERY_LOG_TAG, "Disabled WebView HTTP cache and cleared memory/disk cache for dev/local Capacitor shell");
    }

    private boolean isDevOrLocalShell() {
        String packageName = getPackageName();
        return "io.qualezo.dashboard.dev".equals(packageName) || "io.qualezo.dashboard.local".equals(packageName);
    }

    private void markResumedNow() {
        lastResumeElapsedRealtimeMs = SystemClock.elapsedRealtime();
        Log.i(RECOVERY_LOG_TAG, "Marked activity resume at elapsedMs=" + lastResumeElapsedRealtimeMs);
    }

    /**
     * Returns Long.MAX_VALUE before any resume, so getResumeGraceRemainingMs computes 4500 minus
     * MAX, which is negative, and clamps it to 0.
     */
    long getMillisSinceLastResume() {
        long lastResumeMs = lastResumeElapsedRealtimeMs;
        if (lastResumeMs <= 0) {
            return Long.MAX_VALUE;
        }

        // Clamped to 0 in case the clock reads earlier than the stored mark.
        return Math.max(0L, SystemClock.elapsedRealtime() - lastResumeMs);
    }

    long getResumeGraceRemainingMs() {
        // For example, 1200 ms since the last resume leaves 3300 ms, while 6000 ms leaves 0 and
        // ends the grace window.
        return Math.max(0L, RESUME_GRACE_WINDOW_MS - getMillisSinceLastResume());
    }

    boolean isWithinResumeGraceWindow() {
        return getResumeGraceRemainingMs() > 0L;
    }

    /**
     * Returns true when the connectivity service is missing, so that case is not treated as
     * offline. Otherwise the active network must have validated internet on Wi-Fi, cellular,
     * Ethernet or VPN. An unvalidated Wi-Fi network returns false.
     */
    boolean isNetworkTransportAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            Log.w(RECOVERY_LOG_TAG, "ConnectivityManager unavailable during recovery check");
            return true;
        }

        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            return false;
        }

        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        if (capabilities == null) {
            return false;
        }

        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
    }

    boolean isRecoveryUiAllowed() {
        // All three conditions must hold. The screen counts as interactive when PowerManager is
        // unavailable.
        return isAppResumed && hasWindowFocus && isScreenInteractive();
    }

    /**
     * May be called from a JavaScript thread. The flag is persisted first, then the client is
     * notified on the UI thread.
     */
    void markOfflinePosReady() {
        getSharedPreferences(OFFLINE_POS_PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putBoolean(OFFLINE_POS_READY_KEY, true)
            .apply();
        QualezoBridgeWebViewClient client = qualezoBridgeWebViewClient;
        if (client != null) {
            runOnUiThread(client::onOfflinePosReady);
        }
        Log.i(RECOVERY_LOG_TAG, "Marked offline POS cache ready for native recovery");
    }

    void clearOfflinePosReady() {
        getSharedPreferences(OFFLINE_POS_PREFS_NAME, MODE_PRIVATE)
            .edit()
            .remove(OFFLINE_POS_READY_KEY)
            .apply();
    }

    boolean hasOfflinePosReady() {
        // Either the persisted flag or an existing cached shell is enough to count as ready.
        return getSharedPreferences(OFFLINE_POS_PREFS_NAME, MODE_PRIVATE).getBoolean(OFFLINE_POS_READY_KEY, false)
            || QualezoOfflinePosShellCache.hasCachedShell(getApplicationContext());
    }

    /**
     * Returns false when no shell is cached or no client is attached. Otherwise it reloads the
     * cached base URL so the client can answer that request from the cache.
     */
    boolean loadCachedOfflinePosShell(WebView webView, String trigger, String failingUrl) {
        QualezoOfflinePosShellCache.CachedShell cachedShell = QualezoOfflinePosShellCache.read(getApplicationContext());
        if (cachedShell == null) {
            return false;
        }

        String targetUrl = cachedShell.baseUrl;
        Log.i(
            RECOVERY_LOG_TAG,
            "Reloading hosted POS URL through cached shell interception trigger="
                + trigger
                + " sourceUrl="
                + failingUrl
                + " savedAt="
                + cachedShell.savedAt
                + " baseUrl="
                + cachedShell.baseUrl
                + " reloadUrl="
                + targetUrl
        );
        QualezoBridgeWebViewClient client = qualezoBridgeWebViewClient;
        if (client == null) {
            return false;
        }

        // The client is prepared before the load is posted, so it is ready when the request for
        // targetUrl arrives.
        client.prepareCachedPosShellLoad(targetUrl);
        // The load is posted to the WebView's queue so it runs on the UI thread after the current
        // callback returns.
        webView.post(() -> webView.loadUrl(targetUrl));
        return true;
    }

    private boolean isScreenInteractive() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return powerManager == null || powerManager.isInteractive();
    }

    /**
     * Blocks the calling thread on a HEAD request. Because the path begins with a slash, an app
     * URL with path /pos/x resolves to /api/health on the same host.
     */
    ReachabilityProbeResult probeAppReachability(String reason) {
        if (getBridge() == null) {
            return ReachabilityProbeResult.failure("Bridge unavailable", null, reason);
        }

        HttpURLConnection connection = null;
        URL healthUrl = null;

        try {
            healthUrl = new URL(new URL(getBridge().getAppUrl()), "/api/health");
            connection = (HttpURLConnection) healthUrl.openConnection();
            connection.setConnectTimeout(REACHABILITY_TIMEOUT_MS);
            connection.setReadTimeout(REACHABILITY_TIMEOUT_MS);
            connection.setRequestMethod("HEAD");
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);

            int statusCode = connection.getResponseCode();
            // Only a 2xx answer counts as healthy, and redirects have already been followed. A 404
            // or 500 still returns the real status with reachable false.
            boolean isHealthy = statusCode >= 200 && statusCode < 300;
            Log.i(
                RECOVERY_LOG_TAG,
                "Native reachability probe reachable=" + isHealthy
                    + " status=" + statusCode
                    + " reason=" + reason
                    + " sinceResumeMs=" + getMillisSinceLastResume()
                    + " url=" + healthUrl
            );
            return new ReachabilityProbeResult(isHealthy, statusCode, healthUrl.toString(), null, reason);
        } catch (Exception error) {
            Log.w(
                RECOVERY_LOG_TAG,
                "Native reachability probe failed reason=" + reason
                    + " sinceResumeMs=" + getMillisSinceLastResume()
                    + " url=" + (healthUrl != null ? healthUrl.toString() : null),
                error
            );
            return ReachabilityProbeResult.failure(error.getClass().getSimpleName(), healthUrl != null ? healthUrl.toString() : null, reason);
        } finally {
            // Disconnects in every outcome, so the connection is not held after the probe.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Holds a probe outcome. errorSummary is set and statusCode is -1 only when no HTTP response
     * was obtained.
     */
    static final class ReachabilityProbeResult {
        final boolean reachable;
        final int statusCode;
        final String url;
        final String errorSummary;
        final String reason;

        ReachabilityProbeResult(boolean reachable, int statusCode, String url, String errorSummary, String reason) {
            this.reachable = reachable;
            this.statusCode = statusCode;
            this.url = url;
            this.errorSummary = errorSummary;
            this.reason = reason;
        }

        static ReachabilityProbeResult failure(String errorSummary, String url, String reason) {
            return new ReachabilityProbeResult(false, -1, url, errorSummary, reason);
        }
    }

    /**
     * WebView calls these methods on a background thread, so any WebView work is posted with
     * runOnUiThread.
     */
    private class QualezoRecoveryJsInterface {
        @JavascriptInterface
        public void reloadApp() {
            Log.i(RECOVERY_LOG_TAG, "Reload requested from capacitor fallback page");
            runOnUiThread(() -> {
                if (getBridge() != null) {
                    String appUrl = getBridge().getAppUrl();
                    Log.i(RECOVERY_LOG_TAG, "Loading app URL from capacitor fallback page target=" + appUrl);
                    getBridge().getWebView().loadUrl(appUrl);
                }
            });
        }

        @JavascriptInterface
        public boolean checkAppReachability() {
            // Blocks the calling JavaScript for as long as the probe's timeouts allow.
            return probeAppReachability("fallback-page").reachable;
        }

        @JavascriptInterface
        public void openOfflineFallback() {
            Log.i(RECOVERY_LOG_TAG, "Offline fallback requested from web app");
            runOnUiThread(() -> {
                if (getBridge() != null) {
                    String errorUrl = getBridge().getErrorUrl();
                    // A null or blank error URL leaves the current page as it is.
                    if (errorUrl != null && !errorUrl.trim().isEmpty()) {
                        getBridge().getWebView().loadUrl(errorUrl);
                    }
                }
            });
        }

        @JavascriptInterface
        public void discardOfflinePosShell(String assetPath) {
            runOnUiThread(() -> {
                if (getBridge() == null || getBridge().getWebView() == null) {
                    return;
                }

                WebView webView = getBridge().getWebView();
                // Discards only while the POS shell URL is showing, and logs and ignores the
                // request on any other page.
                if (!QualezoBridgeWebViewClient.isHostedPosShellUrl(webView.getUrl())) {
                    Log.w(RECOVERY_LOG_TAG, "Ignoring cached POS shell discard outside POS url=" + webView.getUrl());
                    return;
                }

                Log.w(RECOVERY_LOG_TAG, "Discarding cached POS shell with a missing build file asset=" + assetPath);
                // Both the cached shell and the flag are cleared, so hasOfflinePosReady becomes
                // false before the error page loads.
                QualezoOfflinePosShellCache.discard(getApplicationContext());
                clearOfflinePosReady();

                String errorUrl = getBridge().getErrorUrl();
                if (errorUrl != null && !errorUrl.trim().isEmpty()) {
                    webView.loadUrl(errorUrl);
                }
            });
        }

        @JavascriptInterface
        public String getAppUrl() {
            // Returns null when the bridge is not available.
            return getBridge() != null ? getBridge().getAppUrl() : null;
        }

        @JavascriptInterface
        public void markOfflinePosReady() {
            MainActivity.this.markOfflinePosReady();
        }

        @JavascriptInterface
        public boolean hasOfflinePosReady() {
            return MainActivity.this.hasOfflinePosReady();
        }
    }

    private class QualezoStatusBarJsInterface {
        @JavascriptInterface
        public void setStatusBarHidden(boolean hidden) {
            // Saves the preference on the JavaScript thread, then applies the bars on the UI
            // thread.
            setStatusBarHiddenPreference(hidden);
            runOnUiThread(MainActivity.this::applySystemUiMode);
        }
    }
}
