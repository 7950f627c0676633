/*
 * Extends the Capacitor bridge's WebView client so that main-frame failures and stalled loads of
 * the hosted POS page are recovered by serving a cached offline shell or the bridge's error page.
 * Network errors, retryable HTTP statuses, Chromium error pages, a 7-second check of the POS
 * page's document and an initial-navigation timeout all lead to loadCachedPosShellOrFallback,
 * either directly when no network transport exists or after up to three reachability probes on a
 * background thread. Each cancel or reschedule bumps a generation counter, and probe and watchdog
 * results carrying an older generation are discarded. The two volatile fields are read from
 * shouldInterceptRequest, which WebView calls off the UI thread; the other fields are changed from
 * WebView callbacks and tasks posted to the main looper.
 */
package io.qualezo.dashboard;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class QualezoBridgeWebViewClient extends BridgeWebViewClient {
  private static final String LOG_TAG = "QualezoRecovery";
  /**
   * Three probes with 1,200 ms sleeps between them, so a failing run sleeps at most 2 × 1,200 =
   * 2,400 ms plus the probe time before the fallback loads.
   */
  private static final int RECOVERY_PROBE_ATTEMPTS = 3;
  private static final long RECOVERY_PROBE_RETRY_DELAY_MS = 1_200L;
  /**
   * Time after a hosted POS page starts before its document is inspected for a stalled splash.
   */
  private static final long POS_SHELL_LOAD_WATCHDOG_DELAY_MS = 7_000L;
  /**
   * Window in which prepareCachedPosShellLoad forces the next hosted POS request to be answered
   * from the cache.
   */
  private static final long FORCED_CACHED_SHELL_REQUEST_TTL_MS = 10_000L;

  private final Bridge bridge;
  private final MainActivity activity;
  /**
   * Created by watchInitialNavigation; null until then, so onWebContentReady checks for it.
   */
  private QualezoInitialNavigationWatchdog initialNavigationWatchdog;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private Runnable pendingFallbackRunnable;
  /**
   * URL of a main-frame HTTP error still awaiting recovery; onPageFinished for this URL keeps the
   * pending fallback instead of cancelling it.
   */
  private String pendingRecoverableHttpErrorUrl;
  /**
   * Bumped by every schedule and cancel; a probe result whose captured value no longer matches is
   * ignored.
   */
  private int recoveryGeneration = 0;
  private Runnable pendingPosShellLoadWatchdogRunnable;
  private String pendingPosShellLoadWatchdogUrl;
  private int posShellLoadWatchdogGeneration = 0;
  /**
   * Volatile because shouldInterceptRequest reads and clears these on a WebView worker thread
   * while prepareCachedPosShellLoad sets them elsewhere.
   */
  private volatile String forcedCachedPosShellUrl;
  private volatile long forcedCachedPosShellExpiresAtMs;

  public QualezoBridgeWebViewClient(Bridge bridge, MainActivity activity) {
    super(bridge);
    this.bridge = bridge;
    this.activity = activity;
  }

  /**
   * The scheduler adapter posts to the main looper and returns a Runnable that removes that task,
   * which is how the watchdog cancels it; the timeout action stops the stuck load and then tries
   * the cached shell for the bridge's app URL.
   */
  void watchInitialNavigation(WebView webView) {
    initialNavigationWatchdog = new QualezoInitialNavigationWatchdog(
      (delayMs, task) -> {
        mainHandler.postDelayed(task, delayMs);
        return () -> mainHandler.removeCallbacks(task);
      },
      activity::isRecoveryUiAllowed,
      () -> {
        activity.logStartupStage(
          "initial-navigation-timeout",
          "progress=" + webView.getProgress() + " hasUrl=" + (webView.getUrl() != null)
        );
        // Abandon the stalled navigation before recovering.
        webView.stopLoading();
        loadCachedPosShellOrFallback(webView, "initial-navigation-timeout", bridge.getAppUrl());
      }
    );
    initialNavigationWatchdog.start();
  }

  /**
   * Only disarms the initial-navigation watchdog; page start and finish call it too, so any page
   * event counts as progress.
   */
  void onWebContentReady() {
    if (initialNavigationWatchdog != null) {
      initialNavigationWatchdog.cancel();
    }
  }

  /**
   * Cancelling first bumps both generation counters, so a probe thread still running posts a
   * result that is dropped as stale; the final removeCallbacksAndMessages also clears any watchdog
   * rechecks left on the handler.
   */
  void destroy() {
    onWebContentReady();
    cancelPendingFallback("destroy");
    cancelPendingPosShellLoadWatchdog("destroy");
    mainHandler.removeCallbacksAndMessages(null);
  }

  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    super.onReceivedError(view, request, error);

    // Subresource failures never trigger recovery.
    if (request == null || !request.isForMainFrame()) return;

    Uri failingUrl = request.getUrl();
    // A missing error gives -1, which is not in the recoverable list, so it is logged and ignored.
    int errorCode = error != null ? error.getErrorCode() : -1;
    Log.w(LOG_TAG, "Main-frame onReceivedError code=" + errorCode + " url=" + failingUrl + " description=" + (error != null ? error.getDescription() : null));

    if (!isRecoverableMainFrameError(errorCode)) {
      Log.i(LOG_TAG, "Ignoring non-network main-frame error code=" + errorCode + " url=" + failingUrl);
      return;
    }

    scheduleFallbackRecovery(view, "onReceivedError", failingUrl != null ? failingUrl.toString() : null, errorCode);
  }

  @Override
  public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
    super.onReceivedHttpError(view, request, errorResponse);

    if (request == null || !request.isForMainFrame()) return;

    Uri failingUrl = request.getUrl();
    // A missing response gives -1, which fails the status check below and is ignored.
    int statusCode = errorResponse != null ? errorResponse.getStatusCode() : -1;
    Log.w(LOG_TAG, "Main-frame onReceivedHttpError status=" + statusCode + " url=" + failingUrl);

    if (!isRecoverableMainFrameHttpStatus(statusCode)) {
      Log.i(LOG_TAG, "Ignoring non-retryable main-frame HTTP status=" + statusCode + " url=" + failingUrl);
      return;
    }

    // Recorded so that onPageFinished for the error page served at this URL does not cancel the
    // recovery; scheduleReachabilityChecks sets it again after its own cancel clears it.
    pendingRecoverableHttpErrorUrl = failingUrl != null ? failingUrl.toString() : null;
    scheduleFallbackRecovery(view, "onReceivedHttpError", pendingRecoverableHttpErrorUrl, statusCode);
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    // The cached shell, when chosen, takes precedence over the bridge's own request handling.
    WebResourceResponse cachedPosShell = interceptCachedPosShellRequest(request);
    if (cachedPosShell != null) {
      return cachedPosShell;
    }

    return super.shouldInterceptRequest(view, request);
  }

  /**
   * Serves the cached shell only for a hosted POS URL and only when a forced load is active or the
   * request is main-frame with no network transport; returns null in every other case, including
   * when no shell is cached.
   */
  WebResourceResponse interceptCachedPosShellRequest(WebResourceRequest request) {
    if (request == null) {
      return null;
    }

    Uri url = request.getUrl();
    String urlString = url != null ? url.toString() : null;
    // Evaluated before the host check so an expired force is cleared on any request, not only POS
    // ones.
    boolean forceCachedPosShell = shouldForceCachedPosShell(urlString);
    if (forcedCachedPosShellUrl != null) {
      Log.i(
        LOG_TAG,
        "Evaluating forced cached shell request url=" + urlString
          + " expectedUrl=" + forcedCachedPosShellUrl
          + " force=" + forceCachedPosShell
      );
    }
    if (!isHostedPosShellUrl(urlString)) {
      return null;
    }

    // Example: a main-frame POS request with network available and no active force returns null
    // and goes to the network.
    if (!forceCachedPosShell
      && (!request.isForMainFrame() || activity.isNetworkTransportAvailable())) {
      return null;
    }

    QualezoOfflinePosShellCache.CachedShell cachedShell =
      QualezoOfflinePosShellCache.read(activity.getApplicationContext());
    if (cachedShell == null) {
      return null;
    }

    // Cleared only after a shell was actually read, so the force covers a single served request;
    // with no cached shell it stays armed until it expires.
    if (forceCachedPosShell) {
      forcedCachedPosShellUrl = null;
      forcedCachedPosShellExpiresAtMs = 0L;
    }

    Log.i(
      LOG_TAG,
      "Serving cached Android POS shell for main-frame request url=" + urlString
        + " savedAt=" + cachedShell.savedAt
        + " appVersion=" + cachedShell.appVersion
        + " baseUrl=" + cachedShell.baseUrl
    );

    String html = QualezoOfflinePosShellCache.addMissingAssetGuard(
      forceCachedPosShell
        ? QualezoOfflinePosShellCache.markAppUnreachable(cachedShell.html)
        : cachedShell.html
    );
    // The bytes are encoded as UTF-8 to match the declared encoding.
    return new WebResourceResponse(
      "text/html",
      "utf-8",
      new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8))
    );
  }

  /**
   * Example: called at elapsedRealtime 50,000 ms, the force lasts until 60,000 ms; a request at
   * 60,001 ms clears it and is not forced.
   */
  void prepareCachedPosShellLoad(String url) {
    forcedCachedPosShellUrl = url;
    forcedCachedPosShellExpiresAtMs = SystemClock.elapsedRealtime()
      + FORCED_CACHED_SHELL_REQUEST_TTL_MS;
  }

  /**
   * Stops all native recovery once the web layer reports the offline POS as usable.
   */
  void onOfflinePosReady() {
    onWebContentReady();
    cancelPendingFallback("offline-pos-ready");
    cancelPendingPosShellLoadWatchdog("offline-pos-ready");
    Log.i(LOG_TAG, "Cancelled native recovery because offline POS is ready");
  }

  private boolean shouldForceCachedPosShell(String urlString) {
    String expectedUrl = forcedCachedPosShellUrl;
    if (expectedUrl == null) {
      return false;
    }
    // Uses elapsedRealtime, which is monotonic and not moved by wall-clock changes.
    if (SystemClock.elapsedRealtime() > forcedCachedPosShellExpiresAtMs) {
      forcedCachedPosShellUrl = null;
      forcedCachedPosShellExpiresAtMs = 0L;
      return false;
    }
    // Both URLs must be hosted POS URLs, but they are not compared with each other, so any hosted
    // POS request during the window is forced.
    return isHostedPosShellUrl(expectedUrl)
      && isHostedPosShellUrl(urlString);
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    // Runs before anything else so every page start disarms the initial-navigation watchdog.
    onWebContentReady();
    super.onPageStarted(view, url, favicon);
    activity.logStartupStage("webview-page-started", "url=" + url);
    if (url == null) return;

    // Chromium's error page is handled as a recoverable main-frame failure with code -1.
    if (url.startsWith("chrome-error://") || url.startsWith("about:neterror")) {
      Log.w(LOG_TAG, "Detected Chromium error page url=" + url);
      // Treat Chromium's error page as a recoverable main-frame failure.
      scheduleFallbackRecovery(view, "onPageStarted", url, -1);
      return;
    }

    // Only hosted POS pages arm the shell-load watchdog; any other page start disarms it.
    if (isHostedPosShellUrl(url)) {
      schedulePosShellLoadWatchdog(view, url);
    } else {
      cancelPendingPosShellLoadWatchdog("page-started:" + url);
    }

    // A pending fallback survives the start of the hosted POS page, the error page and the local
    // Capacitor fallback page; any other page start cancels it.
    if (!isHostedPosShellUrl(url) && !isErrorUrl(url) && !isCapacitorFallbackUrl(url)) {
      cancelPendingFallback("page-started:" + url);
    }
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    onWebContentReady();
    super.onPageFinished(view, url);
    activity.logStartupStage("webview-page-finished", "url=" + url);
    // Finishing the error page leaves recovery state untouched.
    if (url == null || isErrorUrl(url)) return;

    if (!isHostedPosShellUrl(url)) {
      cancelPendingPosShellLoadWatchdog("page-finished:" + url);
    }

    // An HTTP error response still finishes as a page; when it is the recorded failing URL, the
    // scheduled recovery must keep running.
    if (url.equals(pendingRecoverableHttpErrorUrl)) {
      Log.i(LOG_TAG, "Preserving pending fallback for recoverable HTTP error url=" + url);
      return;
    }

    cancelPendingFallback("page-finished:" + url);
  }

  /**
   * Loads the cached shell or fallback immediately when the network transport
   * is unavailable; otherwise schedules reachability probes after the resume
   * grace delay.
   */
  private void scheduleFallbackRecovery(WebView view, String trigger, String failingUrl, int errorCode) {
    // While the app is not interactive any pending recovery is dropped rather than delayed.
    if (!activity.isRecoveryUiAllowed()) {
      cancelPendingFallback("ui-not-allowed:" + trigger);
      Log.i(
        LOG_TAG,
        "Skipping fallback recovery while app is not interactive trigger=" + trigger
          + " errorCode=" + errorCode
          + " failingUrl=" + failingUrl
          + " sinceResumeMs=" + activity.getMillisSinceLastResume()
      );
      return;
    }

    if (activity.isNetworkTransportAvailable()) {
      // Probes wait out whatever remains of the post-resume grace period; this may be zero.
      long delayMs = activity.getResumeGraceRemainingMs();
      Log.i(
        LOG_TAG,
        "Scheduling fallback recovery trigger=" + trigger
          + " errorCode=" + errorCode
          + " failingUrl=" + failingUrl
          + " sinceResumeMs=" + activity.getMillisSinceLastResume()
          + " graceDelayMs=" + delayMs
      );
      scheduleReachabilityChecks(view, trigger, failingUrl, errorCode, delayMs);
      return;
    }

    Log.w(
      LOG_TAG,
      "Network transport unavailable, loading fallback immediately trigger=" + trigger
        + " errorCode=" + errorCode
        + " failingUrl=" + failingUrl
        + " sinceResumeMs=" + activity.getMillisSinceLastResume()
    );
    // Cancelled first so probes already queued cannot later act on top of the offline load.
    cancelPendingFallback("offline-immediate");
    loadCachedPosShellOrFallback(view, trigger + ":offline", failingUrl);
  }

  private void scheduleReachabilityChecks(
    WebView view,
    String trigger,
    String failingUrl,
    int errorCode,
    long delayMs
  ) {
    // A new schedule supersedes the old one; the cancel also clears
    // pendingRecoverableHttpErrorUrl, which the next step restores for HTTP errors.
    cancelPendingFallback("reschedule:" + trigger);

    if ("onReceivedHttpError".equals(trigger)) {
      pendingRecoverableHttpErrorUrl = failingUrl;
    }

    // Captured so the result can be checked against later cancels.
    final int generation = ++recoveryGeneration;
    pendingFallbackRunnable = () -> startReachabilityChecks(view, generation, trigger, failingUrl, errorCode);
    mainHandler.postDelayed(pendingFallbackRunnable, delayMs);
  }

  private void startReachabilityChecks(
    WebView view,
    int generation,
    String trigger,
    String failingUrl,
    int errorCode
  ) {
    // The posted task has fired, so there is nothing left for cancelPendingFallback to remove.
    pendingFallbackRunnable = null;
    if (!activity.isRecoveryUiAllowed()) {
      Log.i(
        LOG_TAG,
        "Skipping reachability checks while app is not interactive trigger=" + trigger
          + " errorCode=" + errorCode
          + " failingUrl=" + failingUrl
      );
      return;
    }
    // Probes run on a dedicated thread so the retry sleeps never block the UI thread.
    Thread probeThread = new Thread(() -> {
      boolean reachable = false;
      String lastProbeSummary = "probe_not_run";

      for (int attempt = 1; attempt <= RECOVERY_PROBE_ATTEMPTS; attempt++) {
        MainActivity.ReachabilityProbeResult result = activity.probeAppReachability(
          "webview-recovery trigger=" + trigger
            + " errorCode=" + errorCode
            + " attempt=" + attempt + "/" + RECOVERY_PROBE_ATTEMPTS
        );
        // Keeps only the last attempt's detail: its error summary when present, otherwise its
        // status code.
        lastProbeSummary = result.errorSummary != null
          ? result.errorSummary
          : "status=" + result.statusCode;

        if (result.reachable) {
          reachable = true;
          break;
        }

        // No sleep follows the last attempt.
        if (attempt < RECOVERY_PROBE_ATTEMPTS) {
          try {
            Thread.sleep(RECOVERY_PROBE_RETRY_DELAY_MS);
          } catch (InterruptedException error) {
            // Restores the interrupt flag, stops probing and reports the target as unreachable.
            Thread.currentThread().interrupt();
            lastProbeSummary = "interrupted";
            break;
          }
        }
      }

      final boolean reachableNow = reachable;
      final String probeDetailNow = lastProbeSummary;
      // Results return to the UI thread through the WebView's queue before any state is touched.
      view.post(() -> completeReachabilityChecks(view, generation, trigger, failingUrl, errorCode, reachableNow, probeDetailNow));
    }, "QualezoRecoveryProbe");
    probeThread.start();
  }

  private void completeReachabilityChecks(
    WebView view,
    int generation,
    String trigger,
    String failingUrl,
    int errorCode,
    boolean reachable,
    String probeDetail
  ) {
    // A cancel or reschedule happened while probing, so this result no longer applies.
    if (generation != recoveryGeneration) {
      Log.i(LOG_TAG, "Ignoring stale fallback recovery result trigger=" + trigger + " errorCode=" + errorCode + " failingUrl=" + failingUrl);
      return;
    }

    if (!activity.isRecoveryUiAllowed()) {
      Log.i(
        LOG_TAG,
        "Dropping fallback recovery result while app is not interactive trigger=" + trigger
          + " errorCode=" + errorCode
          + " failingUrl=" + failingUrl
      );
      return;
    }

    if (reachable) {
      pendingRecoverableHttpErrorUrl = null;
      Log.i(
        LOG_TAG,
        "Reachability restored before fallback trigger=" + trigger
          + " errorCode=" + errorCode
          + " failingUrl=" + failingUrl
          + " probeDetail=" + probeDetail
          + " sinceResumeMs=" + activity.getMillisSinceLastResume()
      );
      // A stalled POS page is reloaded once the backend answers; a failing URL that is not a
      // hosted POS URL reloads the app URL instead.
      if ("pos-shell-watchdog".equals(trigger)) {
        String reloadUrl = isHostedPosShellUrl(failingUrl) ? failingUrl : bridge.getAppUrl();
        Log.i(LOG_TAG, "Reloading stalled hosted POS shell after successful probe url=" + reloadUrl);
        view.loadUrl(reloadUrl);
        return;
      }

      // After an HTTP error the error response is showing, so the app URL is reloaded;
      // network-error triggers only clear state.
      if ("onReceivedHttpError".equals(trigger)) {
        view.loadUrl(bridge.getAppUrl());
      }
      return;
    }

    Log.w(
      LOG_TAG,
      "Reachability checks exhausted, loading fallback trigger=" + trigger
        + " errorCode=" + errorCode
        + " failingUrl=" + failingUrl
        + " probeDetail=" + probeDetail
        + " sinceResumeMs=" + activity.getMillisSinceLastResume()
    );
    loadCachedPosShellOrFallback(view, trigger + ":probe-exhausted", failingUrl);
  }

  /**
   * Always bumps the generation and clears the HTTP error URL, even with no task queued, so a
   * probe already in flight is invalidated.
   */
  private void cancelPendingFallback(String reason) {
    recoveryGeneration++;
    pendingRecoverableHttpErrorUrl = null;

    if (pendingFallbackRunnable == null) return;

    mainHandler.removeCallbacks(pendingFallbackRunnable);
    pendingFallbackRunnable = null;
    Log.i(LOG_TAG, "Cancelled pending fallback reason=" + reason);
  }

  /**
   * A repeated start of the same URL while a check is pending keeps the original deadline instead
   * of pushing it back.
   */
  private void schedulePosShellLoadWatchdog(WebView view, String url) {
    if (pendingPosShellLoadWatchdogRunnable != null
      && url.equals(pendingPosShellLoadWatchdogUrl)) {
      return;
    }

    cancelPendingPosShellLoadWatchdog("reschedule:" + url);

    final int generation = ++posShellLoadWatchdogGeneration;
    pendingPosShellLoadWatchdogUrl = url;
    pendingPosShellLoadWatchdogRunnable = () -> evaluatePosShellLoadWatchdog(view, generation, url);
    mainHandler.postDelayed(pendingPosShellLoadWatchdogRunnable, POS_SHELL_LOAD_WATCHDOG_DELAY_MS);
  }

  private void cancelPendingPosShellLoadWatchdog(String reason) {
    // Bumped unconditionally so an evaluateJavascript callback already in flight is ignored.
    posShellLoadWatchdogGeneration++;
    pendingPosShellLoadWatchdogUrl = null;

    if (pendingPosShellLoadWatchdogRunnable == null) return;

    mainHandler.removeCallbacks(pendingPosShellLoadWatchdogRunnable);
    pendingPosShellLoadWatchdogRunnable = null;
    Log.i(LOG_TAG, "Cancelled POS shell load watchdog reason=" + reason);
  }

  /**
   * Clears the pending fields because this task has fired, then bails out if cancelled since or if
   * the WebView has moved to another URL.
   */
  private void evaluatePosShellLoadWatchdog(WebView view, int generation, String expectedUrl) {
    pendingPosShellLoadWatchdogRunnable = null;
    pendingPosShellLoadWatchdogUrl = null;

    String currentUrl = view.getUrl();
    if (generation != posShellLoadWatchdogGeneration || !expectedUrl.equals(currentUrl)) {
      return;
    }

    // evaluateJavascript hands back the script result JSON-encoded, so the stringified object
    // arrives as a quoted string with escaped quotes; the page text is capped at 800 characters.
    view.evaluateJavascript(
      "JSON.stringify({"
        + "readyState:document.readyState,"
        + "text:(document.body&&document.body.innerText||'').slice(0,800),"
        + "href:location.href,"
        + "appUnreachable:document.documentElement&&document.documentElement.getAttribute('data-qualezo-app-unreachable')"
        + "})",
      (state) -> completePosShellLoadWatchdog(view, generation, expectedUrl, state)
    );
  }

  private void completePosShellLoadWatchdog(WebView view, int generation, String expectedUrl, String state) {
    // Checked again because navigation or a cancel may have happened while the script ran.
    String currentUrl = view.getUrl();
    if (generation != posShellLoadWatchdogGeneration
      || !expectedUrl.equals(currentUrl)
      || !isBlockedPosShellState(state)) {
      return;
    }

    Log.w(
      LOG_TAG,
      "Detected stalled hosted POS shell load url=" + expectedUrl
        + " state=" + state
        + " sinceResumeMs=" + activity.getMillisSinceLastResume()
    );

    if (!activity.isRecoveryUiAllowed()) {
      // The pending fields were cleared on firing, so this arms a fresh 7-second check instead of
      // returning early.
      schedulePosShellLoadWatchdog(view, expectedUrl);
      return;
    }

    if (!activity.isNetworkTransportAvailable()) {
      loadCachedPosShellOrFallback(view, "pos-shell-watchdog:offline", expectedUrl);
      return;
    }

    // Zero delay: the page has already waited for the watchdog, so probing starts at once.
    scheduleReachabilityChecks(view, "pos-shell-watchdog", expectedUrl, -1, 0);
  }

  /**
   * Blocked means a readyState of loading, interactive or complete, a body containing the splash
   * text without the POS text, and no offline or app-unreachable marker; a null result also counts
   * as blocked. Example: readyState complete with only the splash text gives true, and adding the
   * POS text gives false.
   */
  static boolean isBlockedPosShellState(String state) {
    if (state == null) {
      return true;
    }
    // Lowercased so every match below ignores case; each marker is checked in both escaped and
    // unescaped quote forms.
    String normalizedState = state.toLowerCase(Locale.ROOT);
    boolean stillLoading = normalizedState.contains("\\\"readystate\\\":\\\"loading\\\"")
      || normalizedState.contains("\"readystate\":\"loading\"");
    boolean hasParsedDocument = normalizedState.contains("\\\"readystate\\\":\\\"complete\\\"")
      || normalizedState.contains("\"readystate\":\"complete\"")
      || normalizedState.contains("\\\"readystate\\\":\\\"interactive\\\"")
      || normalizedState.contains("\"readystate\":\"interactive\"");
    boolean blankSplash = normalizedState.contains("welcome back")
      && !normalizedState.contains("point of sale");
    // Offline and app-unreachable documents are not treated as stalled.
    boolean offlineDocument = normalizedState.contains("qualezo \\u2014 offline")
      || normalizedState.contains("qualezo &mdash; offline");
    boolean appUnreachableDocument = normalizedState.contains("\\\"appunreachable\\\":\\\"true\\\"")
      || normalizedState.contains("\"appunreachable\":\"true\"");
    return (stillLoading || hasParsedDocument)
      && blankSplash
      && !offlineDocument
      && !appUnreachableDocument;
  }

  /**
   * The cached shell is only tried for a hosted POS URL and only counts when the activity reports
   * it loaded; otherwise the bridge's error page is used.
   */
  private void loadCachedPosShellOrFallback(WebView view, String trigger, String failingUrl) {
    pendingRecoverableHttpErrorUrl = null;
    if (isHostedPosShellUrl(failingUrl)
      && activity.loadCachedOfflinePosShell(view, trigger, failingUrl)) {
      return;
    }
    loadFallback(view, trigger, failingUrl);
  }

  private void loadFallback(WebView view, String trigger, String failingUrl) {
    if (!activity.isRecoveryUiAllowed()) {
      Log.i(
        LOG_TAG,
        "Skipping fallback load while app is not interactive trigger=" + trigger
          + " failingUrl=" + failingUrl
      );
      return;
    }

    // With no error URL configured there is nothing to fall back to.
    String errorUrl = bridge.getErrorUrl();
    if (errorUrl == null || errorUrl.trim().isEmpty()) {
      return;
    }

    // Skips a reload onto the error page itself when it is the failing URL or already showing.
    if (failingUrl != null && errorUrl.equals(failingUrl)) {
      Log.i(LOG_TAG, "Failing request is already fallback page, skipping reload trigger=" + trigger);
      return;
    }

    String currentUrl = view.getUrl();
    if (currentUrl != null && errorUrl.equals(currentUrl)) {
      Log.i(LOG_TAG, "Fallback page is already active, skipping reload trigger=" + trigger);
      return;
    }

    Log.i(
      LOG_TAG,
      "Loading fallback page trigger=" + trigger
        + " failingUrl=" + failingUrl
        + " currentUrl=" + currentUrl
        + " sinceResumeMs=" + activity.getMillisSinceLastResume()
        + " errorUrl=" + errorUrl
    );
    pendingRecoverableHttpErrorUrl = null;
    // Posted so the load runs on the WebView's thread after the current callback returns.
    view.post(() -> view.loadUrl(errorUrl));
  }

  private boolean isErrorUrl(String url) {
    String errorUrl = bridge.getErrorUrl();
    return errorUrl != null && errorUrl.equals(url);
  }

  /**
   * Requires https, a known host and a path of exactly "/pos"; an empty path becomes "/", so the
   * bare host fails, and "/pos/" fails on its trailing slash. Query strings are ignored, and a
   * parse failure returns false.
   */
  static boolean isHostedPosShellUrl(String urlString) {
    if (urlString == null) {
      return false;
    }

    try {
      Uri url = Uri.parse(urlString);
      String path = url.getPath();
      if (path == null || path.isEmpty()) {
        path = "/";
      }

      return "https".equalsIgnoreCase(url.getScheme())
        && isHostedAppHost(url.getHost())
        && "/pos".equals(path);
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Uses java.net.URI, which throws on malformed input; any exception returns false.
   */
  static boolean isCapacitorFallbackUrl(String urlString) {
    if (urlString == null) {
      return false;
    }
    try {
      URI url = new URI(urlString);
      String path = url.getPath();
      return "https".equalsIgnoreCase(url.getScheme())
        && "localhost".equalsIgnoreCase(url.getHost())
        && path != null
        && path.endsWith("/capacitor-fallback.html");
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Exact, case-sensitive match; other subdomains are not accepted.
   */
  static boolean isHostedAppHost(String host) {
    return "app-dev.posapp.example".equals(host)
      || "beta.dashboard.posapp.example".equals(host)
      || "dashboard.posapp.example".equals(host);
  }

  /**
   * Only these connection-level errors trigger recovery; any other code, such as
   * ERROR_FAILED_SSL_HANDSHAKE or -1, is ignored.
   */
  private boolean isRecoverableMainFrameError(int errorCode) {
    switch (errorCode) {
      case WebViewClient.ERROR_UNSAFE_RESOURCE:
      case WebViewClient.ERROR_TOO_MANY_REQUESTS:
      case WebViewClient.ERROR_HOST_LOOKUP:
      case WebViewClient.ERROR_REDIRECT_LOOP:
      case WebViewClient.ERROR_TIMEOUT:
      case WebViewClient.ERROR_IO:
      case WebViewClient.ERROR_CONNECT:
      case WebViewClient.ERROR_PROXY_AUTHENTICATION:
        return true;
      default:
        return false;
    }
  }

  /**
   * Accepts 408, 429 and any status of 500 or above; a 404 is ignored and a 503 starts recovery.
   */
  private boolean isRecoverableMainFrameHttpStatus(int statusCode) {
    return statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT
      || statusCode == 429
      || statusCode >= 500;
  }
}
