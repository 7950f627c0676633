/*
 * A Capacitor plugin that reloads the web app and saves an offline copy of the POS page.
 * cacheOfflinePosShell either takes HTML and a base URL from the caller or reads the current
 * page's outerHTML from the WebView on the main thread. Both paths end in
 * writeOfflinePosShellCache, which writes on a background thread, marks the shell ready on success
 * and resolves with a cached flag. The readiness flag lives in MainActivity, so the methods report
 * false or reject when the current activity is not a MainActivity.
 */
package io.qualezo.dashboard;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONTokener;

@CapacitorPlugin(name = "QualezoAppRecovery")
public class QualezoAppRecoveryPlugin extends Plugin {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The reload is posted to the WebView, and the call resolves before the page has loaded.
     */
    @PluginMethod
    public void reloadApp(PluginCall call) {
        bridge.getWebView().post(() -> bridge.getWebView().loadUrl(bridge.getAppUrl()));
        call.resolve();
    }

    @PluginMethod
    public void getAppUrl(PluginCall call) {
        JSObject result = new JSObject();
        result.put("url", bridge != null ? bridge.getAppUrl() : null);
        call.resolve(result);
    }

    @PluginMethod
    public void cacheOfflinePosShell(PluginCall call) {
        MainActivity activity = getMainActivity();
        if (activity == null) {
            resolveCached(call, false);
            return;
        }

        String html = call.getString("html");
        String baseUrl = call.getString("baseUrl");
        // If either value is supplied, both must be present and the base URL must pass
        // isHostedPosShellUrl. Otherwise the result is cached false, with no fallback to reading
        // the WebView.
        if (html != null || baseUrl != null) {
            if (html == null || baseUrl == null || !QualezoBridgeWebViewClient.isHostedPosShellUrl(baseUrl)) {
                resolveCached(call, false);
                return;
            }
            writeOfflinePosShellCache(call, activity, baseUrl, html, call.getString("appVersion"));
            return;
        }

        if (bridge == null || bridge.getWebView() == null) {
            resolveCached(call, false);
            return;
        }

        // WebView access and evaluateJavascript run on the main thread.
        mainHandler.post(() -> cacheOfflinePosShellOnMainThread(call, activity));
    }

    @PluginMethod
    public void markOfflinePosReady(PluginCall call) {
        MainActivity activity = getMainActivity();
        if (activity == null) {
            // Rejects when there is no MainActivity, whereas hasOfflinePosReady just reports
            // false.
            call.reject("MainActivity unavailable");
            return;
        }
        activity.markOfflinePosReady();
        call.resolve();
    }

    @PluginMethod
    public void hasOfflinePosReady(PluginCall call) {
        MainActivity activity = getMainActivity();
        JSObject result = new JSObject();
        result.put("ready", activity != null && activity.hasOfflinePosReady());
        call.resolve(result);
    }

    private MainActivity getMainActivity() {
        if (getActivity() instanceof MainActivity) {
            return (MainActivity) getActivity();
        }
        return null;
    }

    private void cacheOfflinePosShellOnMainThread(PluginCall call, MainActivity activity) {
        // Checked again because the bridge or WebView may be gone by the time the posted task
        // runs.
        if (bridge == null || bridge.getWebView() == null) {
            resolveCached(call, false);
            return;
        }

        WebView webView = bridge.getWebView();
        // The cache is keyed to the URL currently loaded, which must pass the same hosted-shell
        // check as a caller-supplied one.
        String baseUrl = webView.getUrl();
        if (!QualezoBridgeWebViewClient.isHostedPosShellUrl(baseUrl)) {
            resolveCached(call, false);
            return;
        }

        ValueCallback<String> callback = encodedHtml -> writeDecodedOfflinePosShellCache(call, activity, baseUrl, encodedHtml);
        // evaluateJavascript returns its result JSON-encoded. The HTML arrives as a quoted,
        // escaped string, or as "null" when there is no document element.
        webView.evaluateJavascript(
            "document.documentElement && document.documentElement.outerHTML",
            callback
        );
    }

    private void writeDecodedOfflinePosShellCache(PluginCall call, MainActivity activity, String baseUrl, String encodedHtml) {
        String html = decodeJavaScriptString(encodedHtml);
        writeOfflinePosShellCache(call, activity, baseUrl, html, null);
    }

    /**
     * The file write runs on a named background thread. Null HTML resolves cached false without
     * writing, and appVersion is null on the WebView path.
     */
    private void writeOfflinePosShellCache(PluginCall call, MainActivity activity, String baseUrl, String html, String appVersion) {
        new Thread(
            () -> {
                boolean cached = html != null && QualezoOfflinePosShellCache.write(
                    activity.getApplicationContext(),
                    html,
                    baseUrl,
                    appVersion
                );
                if (cached) {
                    activity.markOfflinePosReady();
                }
                resolveCached(call, cached);
            },
            "QualezoOfflinePosShellCache"
        ).start();
    }

    private void resolveCached(PluginCall call, boolean cached) {
        JSObject result = new JSObject();
        result.put("cached", cached);
        call.resolve(result);
    }

    /**
     * Parses the JSON string literal back to raw text; "\"<p>a\\n</p>\"" becomes <p>a, a newline,
     * </p>. "null", a non-string value or a parse error gives null.
     */
    private String decodeJavaScriptString(String encodedHtml) {
        if (encodedHtml == null || "null".equals(encodedHtml)) {
            return null;
        }
        try {
            Object decoded = new JSONTokener(encodedHtml).nextValue();
            return decoded instanceof String ? (String) decoded : null;
        } catch (Exception ignored) {
            return null;
        }
    }
}
