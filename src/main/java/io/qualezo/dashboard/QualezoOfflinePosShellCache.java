/*
 * Keeps one copy of a hosted POS page's HTML, plus a small JSON metadata file, in the app's
 * private files directory, and rewrites that HTML so it can be shown when the app cannot be
 * reached. Before anything is stored, write strips runtime scripts and attributes. It then saves
 * the HTML only if the page looks like a fully loaded POS shell and not a hosting error page. read
 * runs the same check again and needs both files to load. markAppUnreachable and
 * addMissingAssetGuard only change strings; they inject scripts whose markers the sanitizer
 * removes again. Every file operation goes through the two paths built from DIRECTORY_NAME.
 */
package io.qualezo.dashboard;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class QualezoOfflinePosShellCache {

  private static final String LOG_TAG = "QualezoRecovery";
  private static final String DIRECTORY_NAME = "QualezoOfflinePosShell";
  private static final String HTML_FILE_NAME = "pos.html";
  private static final String METADATA_FILE_NAME = "metadata.json";
  /**
   * The guard script's own attribute name; addMissingAssetGuard looks for it as plain text so the
   * guard is added at most once.
   */
  private static final String MISSING_ASSET_GUARD_MARKER = "data-qualezo-cached-shell-asset-guard";

  /**
   * The lazy [\s\S]*? stops at the first closing script tag, so each overlay script is removed on
   * its own and the content between two of them is kept.
   */
  private static final Pattern NEXT_DEV_OVERLAY_SCRIPT_PATTERN = Pattern.compile(
      "<script\\b[^>]*\\bdata-nextjs-dev-overlay=[\"'][^\"']*[\"'][^>]*>[\\s\\S]*?</script>",
      Pattern.CASE_INSENSITIVE);

  /**
   * Matches all three scripts that markAppUnreachable injects (values "true", "head" and
   * "debug-channel"), so sanitizing removes every copy.
   */
  private static final Pattern NATIVE_APP_UNREACHABLE_SCRIPT_PATTERN = Pattern.compile(
      "<script\\b[^>]*\\bdata-qualezo-native-app-unreachable=[\"'][^\"']*[\"'][^>]*>[\\s\\S]*?</script>",
      Pattern.CASE_INSENSITIVE);

  /**
   * Consumes the leading whitespace too, so `<html lang="en" data-qualezo-network-offline="true">`
   * becomes `<html lang="en">`.
   */
  private static final Pattern OFFLINE_RUNTIME_ATTRIBUTE_PATTERN = Pattern.compile(
      "\\sdata-qualezo-(?:app-unreachable|network-offline)=[\"'][^\"']*[\"']",
      Pattern.CASE_INSENSITIVE);

  /**
   * Matches only the tag name, so replaceFirst puts the new attributes right after "<html" and
   * leaves the existing attributes after them.
   */
  private static final Pattern HTML_TAG_PATTERN = Pattern.compile(
      "<html\\b",
      Pattern.CASE_INSENSITIVE);

  /**
   * The whole start tag including attributes; replacements re-emit it with $0 and then add the
   * script, so the script becomes the first child of head.
   */
  private static final Pattern HEAD_START_TAG_PATTERN = Pattern.compile(
      "<head\\b[^>]*>",
      Pattern.CASE_INSENSITIVE);

  private static final Pattern BODY_END_TAG_PATTERN = Pattern.compile(
      "</body>",
      Pattern.CASE_INSENSITIVE);

  private static final Pattern HTML_START_TAG_PATTERN = Pattern.compile(
      "<html\\b[^>]*>",
      Pattern.CASE_INSENSITIVE);

  /**
   * Matches an id of cf-wrapper or cf-error-details, or a class list that contains cf-error-type,
   * cf-error-code or cf-error-overview.
   */
  private static final Pattern CLOUDFLARE_ERROR_MARKUP_PATTERN = Pattern.compile(
      "\\bid\\s*=\\s*[\"']?cf-(?:wrapper|error-details)\\b|\\bclass\\s*=\\s*[\"'][^\"'<>]*\\bcf-error-(?:type|code|overview)\\b",
      Pattern.CASE_INSENSITIVE);

  /**
   * Group 1 is the inner content of the first title only, because the match is lazy.
   */
  private static final Pattern TITLE_PATTERN = Pattern.compile(
      "<title\\b[^>]*>([\\s\\S]*?)</title>",
      Pattern.CASE_INSENSITIVE);

  private static final Pattern H1_PATTERN = Pattern.compile(
      "<h1\\b[^>]*>([\\s\\S]*?)</h1>",
      Pattern.CASE_INSENSITIVE);

  /**
   * Used to turn inner tags into spaces, so "<h1><span>502</span> Bad Gateway</h1>" is read as "
   * 502  Bad Gateway".
   */
  private static final Pattern TAG_PATTERN = Pattern.compile("<[^>]*>");

  /**
   * Only 5xx and 10xx codes count, so "error 404" does not match. The ^ branch matches text that
   * begins with "502: ".
   */
  private static final Pattern HOSTING_ERROR_CODE_PATTERN = Pattern.compile(
      "\\berror(?:\\s+code)?\\s+(?:5\\d\\d|10\\d\\d)\\b|(?:^|\\|)\\s*5\\d\\d:\\s");

  private static final Pattern MISSING_ASSET_GUARD_SCRIPT_PATTERN = Pattern.compile(
      "<script\\b[^>]*\\bdata-qualezo-cached-shell-asset-guard=[\"'][^\"']*[\"'][^>]*>[\\s\\S]*?</script>",
      Pattern.CASE_INSENSITIVE);

  /**
   * Group 1 captures the whole script with id "_R_" that assigns self.__next_r, so it can be
   * written back with the debug-channel script after it.
   */
  private static final Pattern NEXT_REQUEST_ID_SCRIPT_PATTERN = Pattern.compile(
      "(<script\\b[^>]*\\bid=[\"']_R_[\"'][^>]*>\\s*self\\.__next_r\\s*=\\s*[\"'][^\"']+[\"']\\s*</script>)",
      Pattern.CASE_INSENSITIVE);

  /**
   * Only a value of exactly "true" counts; the debug-channel script this class injects uses a
   * different attribute, so this pattern never matches it.
   */
  private static final Pattern NEXT_DEBUG_CHANNEL_BOOTSTRAP_PATTERN = Pattern.compile(
      "<script\\b[^>]*\\bdata-qualezo-offline-next-debug-channel=[\"']true[\"']",
      Pattern.CASE_INSENSITIVE);

  /**
   * Sets both offline flags on the root element, shows the offline bar, hides the loading
   * indicator and sets the bottom inset. It runs again at DOMContentLoaded, on each online event
   * and on observed changes while the unreachable flag stays set, so page code that clears
   * network-offline is overridden. The loop stops because apply sets network-offline only when it
   * is not already "true".
   */
  private static final String APP_UNREACHABLE_BOOTSTRAP =
      "<script data-qualezo-native-app-unreachable=\"true\">"
          + "(function(){"
          + "var root=document.documentElement;"
          + "function apply(){"
          + "root.setAttribute('data-qualezo-app-unreachable','true');"
          + "if(root.getAttribute('data-qualezo-network-offline')!=='true'){"
          + "root.setAttribute('data-qualezo-network-offline','true');"
          + "}"
          + "var layout=document.querySelector('.pos-offline-layout');"
          + "var bar=document.querySelector('.pos-offline-mode-bar');"
          + "var loader=document.querySelector('.pos-loading-more-items-indicator');"
          + "if(layout){layout.style.setProperty('--qualezo-dashboard-bottom-inset',"
          + "'calc(1.75rem + var(--qualezo-safe-area-bottom))');}"
          + "if(bar){bar.style.display='flex';}"
          + "if(loader){loader.style.display='none';}"
          + "}"
          + "apply();"
          + "if(document.readyState==='loading'){"
          + "document.addEventListener('DOMContentLoaded',apply,{once:true});"
          + "}"
          + "window.addEventListener('online',apply);"
          + "new MutationObserver(function(){"
          + "if(root.getAttribute('data-qualezo-app-unreachable')==='true'){apply();}"
          + "}).observe(root,{attributes:true,attributeFilter:['data-qualezo-network-offline'],"
          + "childList:true,subtree:true});"
          + "})();"
          + "</script>";

  /**
   * Puts '[]' under the key '__next_debug_channel:' plus the request id when that key is missing.
   * Storage errors are swallowed so the page keeps loading.
   */
  private static final String NEXT_DEV_CACHED_DEBUG_CHANNEL_BOOTSTRAP =
      "<script data-qualezo-native-app-unreachable=\"debug-channel\">"
          + "try{"
          + "if(self.__next_r){"
          + "var k='__next_debug_channel:'+self.__next_r;"
          + "if(!sessionStorage.getItem(k)){"
          + "sessionStorage.setItem(k,'[]');"
          + "}"
          + "}"
          + "}catch(e){}"
          + "</script>";

  /**
   * Runs first in head so window.WebSocket is wrapped before later scripts open a socket. Only
   * /_next/webpack-hmr URLs get an inert stub that never connects; other URLs get a real socket,
   * because a constructor that returns an object replaces this. The __qualezoOfflineGuard flag stops
   * a second copy from wrapping the wrapper.
   */
  private static final String APP_UNREACHABLE_HEAD_BOOTSTRAP =
      "<script data-qualezo-native-app-unreachable=\"head\">"
          + "(function(){"
          + "try{"
          + "var Native=window.WebSocket;"
          + "if(!Native||Native.__qualezoOfflineGuard){return;}"
          + "function Guard(url,protocols){"
          + "var target=String(url||'');"
          + "if(target.indexOf('/_next/webpack-hmr')!==-1){"
          + "Object.defineProperties(this,{"
          + "url:{value:target},"
          + "readyState:{value:0,writable:true},"
          + "bufferedAmount:{value:0},"
          + "extensions:{value:''},"
          + "protocol:{value:''},"
          + "binaryType:{value:'blob',writable:true},"
          + "onopen:{value:null,writable:true},"
          + "onerror:{value:null,writable:true},"
          + "onclose:{value:null,writable:true},"
          + "onmessage:{value:null,writable:true}"
          + "});"
          + "this.send=function(){};"
          + "this.close=function(){this.readyState=3;};"
          + "this.addEventListener=function(){};"
          + "this.removeEventListener=function(){};"
          + "this.dispatchEvent=function(){return true;};"
          + "return;"
          + "}"
          + "return protocols===undefined?new Native(url):new Native(url,protocols);"
          + "}"
          + "Guard.prototype=Native.prototype;"
          + "Guard.CONNECTING=0;Guard.OPEN=1;Guard.CLOSING=2;Guard.CLOSED=3;"
          + "Guard.__qualezoOfflineGuard=true;"
          + "Guard.__qualezoNative=Native;"
          + "window.WebSocket=Guard;"
          + "}catch(e){}"
          + "})();"
          + "</script>";

  /**
   * Listens in the capture phase because resource load errors do not bubble. Only failed
   * stylesheets or scripts under /_next/static/ count: any of them before DOMContentLoaded, and
   * after it only the elements marked at that moment. On the first hit it hides the page and asks
   * the Android interface to discard the shell. If that call throws, the page is shown again. The
   * listener is removed at load.
   */
  private static final String MISSING_ASSET_GUARD =
      "<script data-qualezo-cached-shell-asset-guard=\"true\">"
          + "(function(){"
          + "try{"
          + "var root=document.documentElement;"
          + "var tripped=false;"
          + "function assetUrl(el){"
          + "if(!el||!el.tagName){return '';}"
          + "if(el.tagName==='LINK'){return /(^|\\s)stylesheet(\\s|$)/i.test(el.rel||'')?(el.href||''):'';}"
          + "return el.tagName==='SCRIPT'?(el.src||''):'';"
          + "}"
          + "function onError(event){"
          + "var el=event.target;"
          + "var url=assetUrl(el);"
          + "if(tripped||url.indexOf('/_next/static/')===-1){return;}"
          + "if(document.readyState!=='loading'&&!el.__qualezoShellAsset){return;}"
          + "var recovery=window.QualezoRecoveryAndroidInterface;"
          + "if(!recovery||typeof recovery.discardOfflinePosShell!=='function'){return;}"
          + "tripped=true;"
          + "root.style.visibility='hidden';"
          + "try{recovery.discardOfflinePosShell(url);}"
          + "catch(e){root.style.visibility='';}"
          + "}"
          + "window.addEventListener('error',onError,true);"
          + "document.addEventListener('DOMContentLoaded',function(){"
          + "var nodes=document.querySelectorAll('link[rel~=\"stylesheet\"],script[src]');"
          + "for(var i=0;i<nodes.length;i++){nodes[i].__qualezoShellAsset=true;}"
          + "},{once:true});"
          + "window.addEventListener('load',function(){window.removeEventListener('error',onError,true);},{once:true});"
          + "}catch(e){}"
          + "})();"
          + "</script>";

  /**
   * Only static members; not meant to be instantiated.
   */
  private QualezoOfflinePosShellCache() {
  }

  /**
   * With no version, the metadata has no appVersion key and read reports it as "".
   */
  static boolean write(Context context, String html, String baseUrl) {
    return write(context, html, baseUrl, null);
  }

  /**
   * Checks the sanitized text, not the raw input, so a null html gives a null result and returns
   * false. The HTML file is written before the metadata. Any exception from either write or from
   * JSON building is logged and turns into false.
   */
  static boolean write(Context context, String html, String baseUrl, String appVersion) {
    final String sanitizedHtml = sanitizeHostedPosShellHtmlForCache(html);
    if (context == null || sanitizedHtml == null || baseUrl == null || !isCacheableHostedPosShell(sanitizedHtml)) {
      return false;
    }

    try {
      final File directory = getDirectory(context);
      if (!directory.exists() && !directory.mkdirs()) {
        return false;
      }

      final File htmlFile = getHtmlFile(context);
      final File metadataFile = getMetadataFile(context);
      byte[] htmlBytes = sanitizedHtml.getBytes(StandardCharsets.UTF_8);
      Files.write(htmlFile.toPath(), htmlBytes);

      final JSONObject metadata = new JSONObject();
      metadata.put("baseUrl", baseUrl);
      // Wall-clock time in epoch milliseconds.
      metadata.put("savedAt", System.currentTimeMillis());
      // The version is trimmed; a blank one is left out.
      if (appVersion != null && !appVersion.trim().isEmpty()) {
        metadata.put("appVersion", appVersion.trim());
      }
      Files.write(metadataFile.toPath(), metadata.toString().getBytes(StandardCharsets.UTF_8));

      return true;
    } catch (Exception error) {
      Log.w(LOG_TAG, "Failed to cache Android POS shell", error);
      return false;
    }
  }

  /**
   * Returns null on any failure: a missing file, an unreadable file, bad JSON, HTML that now fails
   * the shell checks, or a blank baseUrl. savedAt falls back to 0 when the key is missing.
   */
  static CachedShell read(Context context) {
    if (context == null) {
      return null;
    }

    try {
      final String html = new String(Files.readAllBytes(getHtmlFile(context).toPath()), StandardCharsets.UTF_8);
      if (!isCacheableHostedPosShell(html)) {
        return null;
      }

      final String metadataJson =
          new String(Files.readAllBytes(getMetadataFile(context).toPath()), StandardCharsets.UTF_8);
      final JSONObject metadata = new JSONObject(metadataJson);
      final String baseUrl = metadata.optString("baseUrl", "");
      if (baseUrl.trim().isEmpty()) {
        return null;
      }
      return new CachedShell(
          html, baseUrl, metadata.optLong("savedAt", 0), metadata.optString("appVersion", ""));
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Reads and validates both files in full, so it costs as much as read.
   */
  static boolean hasCachedShell(Context context) {
    return read(context) != null;
  }

  /**
   * Because || short-circuits, the metadata file is not touched when deleting the HTML file fails.
   * The directory itself is kept.
   */
  static void discard(Context context) {
    if (context == null) {
      return;
    }

    final File htmlFile = getHtmlFile(context);
    final File metadataFile = getMetadataFile(context);
    if ((htmlFile.exists() && !htmlFile.delete()) || (metadataFile.exists() && !metadataFile.delete())) {
      Log.w(LOG_TAG, "Failed to discard Android POS shell");
    }
  }

  /**
   * getFilesDir is app-private internal storage.
   */
  private static File getDirectory(Context context) {
    return new File(context.getFilesDir(), DIRECTORY_NAME);
  }

  private static File getHtmlFile(Context context) {
    return new File(getDirectory(context), HTML_FILE_NAME);
  }

  private static File getMetadataFile(Context context) {
    return new File(getDirectory(context), METADATA_FILE_NAME);
  }

  /**
   * html must not be null, because toLowerCase is called at once. Example: a page with a "Welcome
   * back" h1 and terminal-ready="true" but no verified hydration source is rejected; the same page
   * with data-offline-pos-hydration-source="verified" is accepted.
   */
  static boolean isCacheableHostedPosShell(String html) {
    final String lower = html.toLowerCase();
    final boolean hasHydratedTab = lower.contains("data-offline-pos-hydration-source=\"verified\"");
    // A terminal-ready flag does not count while skeleton markup is still present.
    final boolean hasTerminalState =
        lower.contains("data-offline-pos-terminal-ready=\"true\"") && !lower.contains("pos-terminal-skeleton-root");
    // A "welcome back" heading marks the login screen; it is only accepted with a verified hydration source
    final boolean isLoginPage =
        lower.matches("(?s).*<h1\\b[^>]*>\\s*welcome back\\s*</h1>.*");
    return lower.contains("<html")
        && lower.contains("/_next/static/")
        && lower.contains("data-offline-pos-shell-ready=\"true\"")
        && (hasHydratedTab || hasTerminalState)
        && (hasHydratedTab || !isLoginPage)
        && !isHostingErrorPage(html);
  }

  /**
   * Checks the Cloudflare markup first. Otherwise only the first title and the first h1 are
   * tested; text deeper in the body is ignored.
   */
  static boolean isHostingErrorPage(String html) {
    if (html == null) {
      return false;
    }
    // Cloudflare error pages carry distinctive markup.
    if (CLOUDFLARE_ERROR_MARKUP_PATTERN.matcher(html).find()) {
      return true;
    }
    return isHostingErrorText(firstElementText(TITLE_PATTERN, html))
        || isHostingErrorText(firstElementText(H1_PATTERN, html));
  }

  /**
   * Returns null when there is no such element, which isHostingErrorText treats as "not an error".
   */
  private static String firstElementText(Pattern elementPattern, String html) {
    final Matcher matcher = elementPattern.matcher(html);
    if (!matcher.find()) {
      return null;
    }
    return TAG_PATTERN.matcher(matcher.group(1)).replaceAll(" ");
  }

  // Recognises generic CDN/origin failure titles ("502 Bad Gateway", "Gateway Timeout", …).
  private static boolean isHostingErrorText(String text) {
    if (text == null) {
      return false;
    }
    // Entity forms of the em dash are unified so "Qualezo &mdash; Offline" matches "qualezo —
    // offline".
    String normalized = text
        .replace("&mdash;", "—")
        .replace("&#8212;", "—")
        .replaceAll("\\s+", " ")
        .toLowerCase(Locale.ROOT);
    // Codes as in "error 502", "error code 1020" or "| 502: Bad gateway".
    return normalized.contains("cloudflare")
        || normalized.contains("bad gateway")
        || normalized.contains("gateway timeout")
        || normalized.contains("service unavailable")
        || normalized.contains("qualezo — offline")
        || HOSTING_ERROR_CODE_PATTERN.matcher(normalized).find();
  }

  /**
   * Removal order: dev overlay, injected native scripts, asset guard, then the runtime offline
   * attributes on any element. Running it on its own output changes nothing, so a page captured
   * while offline is stored without those flags.
   */
  static String sanitizeHostedPosShellHtmlForCache(String html) {
    if (html == null) {
      return null;
    }

    final String withoutOverlay = NEXT_DEV_OVERLAY_SCRIPT_PATTERN.matcher(html).replaceAll("");
    final String withoutNativeScripts =
        NATIVE_APP_UNREACHABLE_SCRIPT_PATTERN.matcher(withoutOverlay).replaceAll("");
    final String withoutMissingAssetGuard =
        MISSING_ASSET_GUARD_SCRIPT_PATTERN.matcher(withoutNativeScripts).replaceAll("");
    return OFFLINE_RUNTIME_ATTRIBUTE_PATTERN.matcher(withoutMissingAssetGuard)
        .replaceAll("");
  }

  /**
   * Insertion point, in order of preference: after the head start tag, else after the html start
   * tag, else at the very start. replaceFirst resets the matcher, so the earlier find only picks
   * the branch.
   */
  static String addMissingAssetGuard(String html) {
    if (html == null || html.contains(MISSING_ASSET_GUARD_MARKER)) {
      return html;
    }

    final Matcher headMatcher = HEAD_START_TAG_PATTERN.matcher(html);
    if (headMatcher.find()) {
      return headMatcher.replaceFirst("$0" + Matcher.quoteReplacement(MISSING_ASSET_GUARD));
    }

    final Matcher htmlMatcher = HTML_START_TAG_PATTERN.matcher(html);
    if (htmlMatcher.find()) {
      return html.substring(0, htmlMatcher.end()) + MISSING_ASSET_GUARD + html.substring(htmlMatcher.end());
    }

    return MISSING_ASSET_GUARD + html;
  }

  /**
   * Old injected scripts and flags are stripped first, so repeated calls do not stack copies.
   * Example: '<html lang="en" data-qualezo-network-offline="true">' becomes '<html
   * data-qualezo-app-unreachable="true" data-qualezo-network-offline="true" lang="en">'. Without
   * an html tag, no attributes are added.
   */
  static String markAppUnreachable(String html) {
    if (html == null) {
      return null;
    }

    final String sanitized =
        NATIVE_APP_UNREACHABLE_SCRIPT_PATTERN.matcher(html).replaceAll("");
    final String withoutStaleOfflineAttributes =
        OFFLINE_RUNTIME_ATTRIBUTE_PATTERN.matcher(sanitized).replaceAll("");
    final String withOfflineAttributes =
        HTML_TAG_PATTERN.matcher(withoutStaleOfflineAttributes)
            .replaceFirst("<html data-qualezo-app-unreachable=\"true\" data-qualezo-network-offline=\"true\"");
    // With no head tag, the WebSocket wrapper is put at the very start so it still runs before
    // other scripts.
    final String withAppUnreachableHeadBootstrap =
        HEAD_START_TAG_PATTERN.matcher(withOfflineAttributes).find()
            ? HEAD_START_TAG_PATTERN
                .matcher(withOfflineAttributes)
                .replaceFirst("$0" + Matcher.quoteReplacement(APP_UNREACHABLE_HEAD_BOOTSTRAP))
            : APP_UNREACHABLE_HEAD_BOOTSTRAP + withOfflineAttributes;
    // The debug-channel script is inserted right after the script that sets self.__next_r, because
    // it reads that value. It is skipped when a data-qualezo-offline-next-debug-channel="true"
    // script is present or no request-id script is found.
    final Matcher debugChannelMatcher =
        NEXT_REQUEST_ID_SCRIPT_PATTERN.matcher(withAppUnreachableHeadBootstrap);
    // group(1) is read after find() has succeeded. quoteReplacement stops any $ or backslash in
    // the captured script from being read as a group reference.
    final String withCachedDebugChannel =
        !NEXT_DEBUG_CHANNEL_BOOTSTRAP_PATTERN.matcher(withAppUnreachableHeadBootstrap).find()
            && debugChannelMatcher.find()
            ? debugChannelMatcher.replaceFirst(
                Matcher.quoteReplacement(
                    debugChannelMatcher.group(1)
                        + NEXT_DEV_CACHED_DEBUG_CHANNEL_BOOTSTRAP))
            : withAppUnreachableHeadBootstrap;

    // Only the first </body> gets the bootstrap in front of it; without one, the script is
    // appended at the end.
    final Matcher matcher = BODY_END_TAG_PATTERN.matcher(withCachedDebugChannel);
    if (matcher.find()) {
      return matcher.replaceFirst(Matcher.quoteReplacement(
          APP_UNREACHABLE_BOOTSTRAP + "</body>"));
    }

    return withCachedDebugChannel + APP_UNREACHABLE_BOOTSTRAP;
  }

  /**
   * Holds the result of read: savedAt is 0 and appVersion is "" when the metadata lacks them, and
   * baseUrl is never blank.
   */
  static final class CachedShell {
    final String html;
    final String baseUrl;
    final long savedAt;
    final String appVersion;

    CachedShell(String html, String baseUrl, long savedAt, String appVersion) {
      this.html = html;
      this.baseUrl = baseUrl;
      this.savedAt = savedAt;
      this.appVersion = appVersion;
    }
  }
}
