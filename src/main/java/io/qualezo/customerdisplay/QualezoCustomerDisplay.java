/*
 * Drives a customer-facing screen on a secondary Android display. Public methods validate
 * DisplayCall fields on the calling thread and pack them into value objects. Then, on the main
 * thread, they get or create the single static CustomerPresentation and ask it to render one
 * screen: idle brand, blank, awaiting tap, summary, payment result, receipt QR or item preview.
 * The presentation and the loyalty card are static and shared by every instance; the presentation
 * is rebuilt when the display id or the stored content scale changes. Background media are cached
 * on disk and downloaded and decoded on two shared single-thread executors, and a generation
 * counter drops stale results.
 */
package io.qualezo.customerdisplay;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QualezoCustomerDisplay {
    private static final String TAG = "QualezoSecondaryDisplay";
    private static final String STARTUP_PREFERENCES_NAME = "qualezo_secondary_display";
    /**
     * A missing key means no explicit choice was made; isStartupEnabled then falls back to the
     * hardware check, and hasExplicitStartupPreference reports the difference.
     */
    private static final String STARTUP_ENABLED_PREFERENCE_KEY = "customer_display_startup_enabled";
    /**
     * Holds the already-clamped float scale. It is read in the presentation constructor, so a
     * change only takes effect on a new presentation.
     */
    private static final String CONTENT_SCALE_PREFERENCE_KEY = "customer_display_content_scale";
    private static final String DEFAULT_BRAND = "QUALEZO";
    private static final String SUNMI_USB_SCREEN_ACTION_HOST = "com.sunmi.usbscreen.ACTION_HOST";
    private static final String SUNMI_USB_SCREEN_ACTION_START = "com.sunmi.usbscreen.ACTION_START";
    private static final String SUNMI_USB_SCREEN_PACKAGE = "com.sunmi.usbscreen";
    /**
     * Minimum gap between USB screen start broadcasts. A call within 10 000 ms of the last request
     * reports a start as pending but sends nothing.
     */
    private static final long SUNMI_USB_SCREEN_START_THROTTLE_MS = 10000L;
    /**
     * Used as the connect timeout for every fetch and as the read timeout for bitmap fetches. It
     * is cast to int for HttpURLConnection.
     */
    private static final long FETCH_TIMEOUT_MS = 4000L;
    /**
     * Read timeout for carousel media downloads in downloadToFile. Bitmap fetches use the shorter
     * FETCH_TIMEOUT_MS instead.
     */
    private static final long CAROUSEL_DOWNLOAD_TIMEOUT_MS = 8000L;
    /**
     * Delay after a background video starts before the photo still shown behind it is hidden. The
     * rendering-start info event can hide it sooner.
     */
    private static final long CACHE_VIDEO_FIRST_FRAME_WAIT_MS = 600L;

    /** Result of selecting a display for the customer-facing presentation. */
    private static class DisplaySelection {
        final Display display;
        /**
         * The selection mode is reported back in getStatus and in log lines. A null display comes
         * with a fallback or starting mode, never with "real".
         */
        final String mode;

        DisplaySelection(Display display, String mode) {
            this.display = display;
            this.mode = mode;
        }
    }

    /**
     * Theme, background colour, font family and optional palette for one screen. A fresh instance
     * is built per call by parsePresentationStyle.
     */
    private static class PresentationStyle {
        final String theme;
        final String backgroundColor;
        final String fontFamily;
        final DisplayPalette palette;

        /**
         * Shorthand with the "modern" font family and no palette, used for the dark startup blank
         * and for colour lookups in clearValue.
         */
        PresentationStyle(String theme, String backgroundColor) {
            this(theme, backgroundColor, "modern");
        }

        PresentationStyle(String theme, String backgroundColor, String fontFamily) {
            this(theme, backgroundColor, fontFamily, null);
        }

        PresentationStyle(String theme, String backgroundColor, String fontFamily, DisplayPalette palette) {
            // A palette, when given, overrides the theme and background color
            if (palette != null) {
                this.theme = palette.light ? "light" : "dark";
                // The palette's background wins, so the backgroundColor argument is ignored
                // whenever a palette is present.
                this.backgroundColor = palette.background;
            } else {
                // Any theme other than "light" in any case, including an empty string, becomes
                // "dark".
                this.theme = "light".equalsIgnoreCase(theme) ? "light" : "dark";
                this.backgroundColor = backgroundColor;
            }
            // The font family is normalized either way.
            this.fontFamily = normalizeFontFamily(fontFamily);
            this.palette = palette;
        }
    }

    /**
     * Provider label, logo and split breakdown shown under the awaiting-tap amount. Fields stay
     * empty rather than null, so callers can test them with isEmpty.
     */
    private static class PaymentDetailsData {
        String providerLabel = "";
        String providerLogoUrl = "";
        /**
         * parsePaymentDetails adds only rows that have both a label and a value, and
         * createPaymentDetailsCard shows at most the first four.
         */
        final List<PaymentBreakdownItem> breakdown = new ArrayList<>();

        /**
         * True only when label, logo url and breakdown are all empty. The fields start as ""
         * rather than null so this check can run on a fresh instance.
         * When this is true, parsePaymentDetails returns null instead of an empty object.
         */
        boolean isEmpty() {
            return providerLabel.isEmpty() && providerLogoUrl.isEmpty() && breakdown.isEmpty();
        }
    }

    /**
     * Loyalty state posted by setLoyaltyCard, shown as a corner card, a summary banner or a full
     * member screen on the idle view.
     */
    private static final class LoyaltyCard {
        final String label;
        final String title;
        final String detail;
        /**
         * True when the posted tone is exactly "success". Through centredOnIdle it also decides
         * whether the card fills the idle screen.
         */
        final boolean success;
        // True when the posted `brand` is exactly "cluby".
        final boolean cluby;
        final String greeting;
        final String caption;
        final String badge;
        final String banner;

        LoyaltyCard(
            String label, String title, String detail, boolean success,
            boolean cluby, String greeting, String caption, String badge, String banner
        ) {
            this.label = label;
            this.title = title;
            this.detail = detail;
            this.success = success;
            this.cluby = cluby;
            this.greeting = greeting;
            this.caption = caption;
            this.badge = badge;
            this.banner = banner;
        }

        /** Successful cards are shown centred on the idle screen. */
        boolean centredOnIdle() {
            return success;
        }

        /**
         * With a greeting present, the greeting and the caption replace the title and the detail.
         * For example, greeting "Hi" gives headline "Hi" and the caption as subline, even when the
         * caption is empty.
         */
        String headline() {
            return greeting.isEmpty() ? title : greeting;
        }

        String subline() {
            return greeting.isEmpty() ? detail : caption;
        }
    }

    /**
     * Single-thread executors run downloads one at a time and photo decodes one at a time.
     * Downloads run in the order they were requested.
     */
    private static final ExecutorService BACKGROUND_MEDIA_DOWNLOADER = Executors.newSingleThreadExecutor();
    /**
     * Listeners waiting on each queued download, keyed by the cache file's absolute path. Access
     * is synchronized on the map itself, because the main thread adds entries and the downloader
     * thread removes them. An existing key means a download is already queued, so later requests
     * only join its list.
     */
    private static final Map<String, List<Consumer<Boolean>>> BACKGROUND_MEDIA_DOWNLOADS = new HashMap<>();
    /**
     * Decodes cached photos off the main thread, one at a time. Each result is handed back through
     * rootView.post.
     */
    private static final ExecutorService BACKGROUND_PHOTO_DECODER = Executors.newSingleThreadExecutor();
    /**
     * Entry limit of the decoded-photo LruCache in each presentation.
     */
    private static final int MAX_DECODED_BACKGROUND_PHOTOS = 3;
    /**
     * Elapsed-realtime stamp of the last USB screen start request, shared across instances. It
     * starts at 0, so a call in the first 10 s after boot is treated as already throttled.
     */
    private static long lastSunmiUsbScreenStartMs = 0L;

    /**
     * One free-layout element from parseLayoutElements, with percentages already clamped.
     * renderBrandLayoutElements positions it over the idle screen.
     */
    private static class LayoutElement {
        final String id;
        final String type;
        /**
         * xPct is the horizontal centre as a percent of the layout width. yPct is the vertical
         * anchor as a percent of the overlay height: the centre for logos, and the top (shifted
         * upward) for text.
         */
        final float xPct;
        final float yPct;
        final float widthPct;
        final float fontSizePct;
        final String align;
        final String color;
        final String fontWeight;
        /**
         * A hidden element is skipped by the renderer, yet it still counts toward the four
         * custom-text limit during parsing.
         */
        final boolean visible;
        final String text;

        LayoutElement(String id, String type, float xPct, float yPct, float widthPct,
                      float fontSizePct, String align, String color, String fontWeight, boolean visible, String text) {
            this.id = id;
            this.type = type;
            this.xPct = xPct;
            this.yPct = yPct;
            this.widthPct = widthPct;
            this.fontSizePct = fontSizePct;
            this.align = align;
            this.color = color;
            this.fontWeight = fontWeight;
            this.visible = visible;
            this.text = text;
        }
    }

    /**
     * Static, so the card and the presentation are shared by every instance of this class.
     * A null value hides the banner and the overlay. While it is non-null, updateIdleLoyaltyTap
     * hides the idle loyalty tap zone instead of showing it.
     */
    private static LoyaltyCard loyaltyCard;
    /**
     * Context passed to every static helper and to new presentations; preferences always go
     * through its application context.
     */
    private final Context context;
    /**
     * Posts work to the main looper when a caller is on another thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only showStartupBlank and ensurePresentation create it, and dismissPresentation clears it
     * after dismissing.
     */
    private static CustomerPresentation presentation;

    public QualezoCustomerDisplay(Context context) {
        this.context = context;
    }

    /**
     * Runs inline when already on the main looper, so the effect is visible before the caller
     * returns. Otherwise it posts, and the DisplayCall is resolved later from inside the runnable.
     */
    private void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }

        mainHandler.post(runnable);
    }

    /**
     * Returns an empty list for a null array. Entries without a positive id or a url are skipped,
     * and a malformed entry is logged without failing the rest of the list.
     */
    private List<BackgroundMediaItem> parseBackgroundMediaItems(JSONArray rawItems) {
        List<BackgroundMediaItem> items = new ArrayList<>();
        if (rawItems == null) {
            return items;
        }

        for (int index = 0; index < rawItems.length(); index += 1) {
            try {
                JSONObject raw = rawItems.getJSONObject(index);
                int id = raw.optInt("id", 0);
                String url = safeString(raw.optString("url", ""));
                if (id <= 0 || url.isEmpty()) {
                    continue;
                }
                // Clamps to 2..60 seconds with a default of 6. For example, 0 becomes 2 and 120
                // becomes 60.
                int durationSeconds = Math.max(2, Math.min(60, raw.optInt("durationSeconds", 6)));
                // Loop count is clamped to 1..10 with a default of 1. It is used for videos in a
                // multi-item carousel.
                int loops = Math.max(1, Math.min(10, raw.optInt("loopCount", 1)));
                items.add(new BackgroundMediaItem(
                        id,
                        url,
                        safeString(raw.optString("type", "")),
                        safeString(raw.optString("contentType", "")),
                        raw.optInt("durationMs", 0),
                        safeString(raw.optString("mediaVersion", "")),
                        durationSeconds,
                        loops
                ));
            } catch (JSONException exception) {
                Log.w(TAG, "Invalid customer display background media item", exception);
            }
        }

        return items;
    }

    /**
     * Returns an empty list unless the object declares version 1. An empty list makes showBrand
     * fall back to the centred content panel instead of the free layout.
     */
    private List<LayoutElement> parseLayoutElements(DisplayObject raw) {
        List<LayoutElement> elements = new ArrayList<>();
        if (raw == null || raw.optInt("version", 0) != 1) {
            return elements;
        }
        JSONArray rawElements = raw.optJSONArray("elements");
        if (rawElements == null) {
            return elements;
        }

        int customTexts = 0;
        for (int index = 0; index < rawElements.length(); index += 1) {
            JSONObject element = rawElements.optJSONObject(index);
            if (element == null) {
                continue;
            }
            String type = safeString(element.optString("type", ""));
            // Only the four known element types are kept; anything else is dropped silently.
            if (!"logo".equals(type) && !"restaurant-name".equals(type) && !"idle-message".equals(type) && !"custom-text".equals(type)) {
                continue;
            }
            // At most four custom text elements are kept.
            if ("custom-text".equals(type)) {
                if (customTexts >= 4) {
                    continue;
                }
                customTexts += 1;
            }

            // The id defaults to type plus index, for example "logo-0". Positions clamp to 4..96
            // %. Width clamps to 8..92 %, with a default of 22 for logos and 70 otherwise. Font
            // size clamps to 2..14 %, with a default of 8 for the restaurant name and 4 otherwise.
            elements.add(new LayoutElement(
                    safeString(element.optString("id", type + "-" + index)),
                    type,
                    clampFloat((float) element.optDouble("xPct", 50), 4, 96),
                    clampFloat((float) element.optDouble("yPct", 50), 4, 96),
                    clampFloat((float) element.optDouble("widthPct", "logo".equals(type) ? 22 : 70), 8, 92),
                    clampFloat((float) element.optDouble("fontSizePct", "restaurant-name".equals(type) ? 8 : 4), 2, 14),
                    safeString(element.optString("align", "center")),
                    safeString(element.optString("color", "")),
                    safeString(element.optString("fontWeight", "medium")),
                    element.optBoolean("visible", true),
                    safeString(element.optString("text", ""))
            ));
        }

        return elements;
    }

    /**
     * NaN and both infinities map to the minimum, not to the nearest edge. For example,
     * clampFloat(120, 4, 96) is 96 and clampFloat(NaN, 4, 96) is 4.
     */
    private static float clampFloat(float value, float minimum, float maximum) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return minimum;
        }
        return Math.min(maximum, Math.max(minimum, value));
    }

    /**
     * One idle or success background item. Its id and version name the cache file, and key()
     * identifies it in the carousel list key.
     */
    private static class BackgroundMediaItem {
        final int id;
        final String url;
        final String type;
        final String contentType;
        final int durationMs;
        final String mediaVersion;
        final int durationSeconds;
        final int loopCount;

        BackgroundMediaItem(
            int id,
            String url,
            String type,
            String contentType,
            int durationMs,
            String mediaVersion,
            int durationSeconds,
            int loopCount
        ) {
            this.id = id;
            this.url = url;
            this.type = type;
            this.contentType = contentType;
            this.durationMs = durationMs;
            this.mediaVersion = mediaVersion;
            this.durationSeconds = durationSeconds;
            this.loopCount = loopCount;
        }

        /**
         * A video is recognised by type "video" or by a content type starting with "video/".
         * contentType must not be null, since startsWith is called on it.
         */
        boolean isVideo() {
            return "video".equals(type) || contentType.startsWith("video/");
        }

        /**
         * The key joins id, version and URL, so changing either the version or the URL gives a new
         * key. Example: id 5, version "3", URL "a.mp4" gives "5:3:a.mp4". Changing the id does
         * too, and any change to the key also gives a different list key.
         */
        String key() {
            return id + ":" + mediaVersion + ":" + url;
        }
    }

    /**
     * Trims the input and accepts only the four exact lowercase names. Anything else, including
     * null, "Serif" or "bold", becomes "modern".
     */
    private static String normalizeFontFamily(String value) {
        String fontFamily = safeString(value).trim();
        if ("modern".equals(fontFamily) || "rounded".equals(fontFamily) || "serif".equals(fontFamily) || "mono".equals(fontFamily)) {
            return fontFamily;
        }
        return "modern";
    }

    /**
     * Static entry that works without an instance. When startup is enabled it shows a dark blank
     * screen on the chosen display, reusing a showing presentation that is already on the same
     * display id. Selecting a display may send USB start broadcasts; when none is found it returns
     * without retrying.
     */
    public static void showStartupBlank(Context context) {
        if (context == null) {
            return;
        }

        if (!isStartupEnabled(context)) {
            Log.i(TAG, "Startup customer display skipped because startup is disabled");
            return;
        }

        DisplaySelection selection = getPresentationDisplay(context);
        Display display = selection.display;
        if (display == null) {
            return;
        }

        try {
            if (presentation != null && presentation.isShowing()) {
                // Same display id: reuse it and only reset the content. A different id means the
                // old presentation sits on the wrong screen, so it is replaced.
                if (presentation.getDisplay().getDisplayId() == display.getDisplayId()) {
                    presentation.showBlank(new PresentationStyle("dark", ""));
                    return;
                }

                dismissPresentation();
            }

            presentation = new CustomerPresentation(context, display);
            presentation.show();
            presentation.showBlank(new PresentationStyle("dark", ""));
            Log.i(TAG, "Startup blank shown on displayId=" + display.getDisplayId() + " name=" + display.getName() + " mode=" + selection.mode);
        } catch (WindowManager.InvalidDisplayException error) {
            Log.w(TAG, "showStartupBlank failed", error);
        }
    }

    public void getStartupSettings(DisplayCall call) {
        call.resolve(buildStartupSettingsPayload(context));
    }

    /**
     * The value is written with apply(), which persists asynchronously. Disabling also tears down
     * any presentation, while enabling shows nothing until the next display call.
     */
    public void setStartupEnabled(DisplayCall call) {
        // A null Boolean means the field was absent, which is rejected instead of being treated as
        // false.
        Boolean enabled = call.getBoolean("enabled");
        if (enabled == null) {
            call.reject("Missing required 'enabled' field.", "INVALID_SECONDARY_STARTUP_ENABLED");
            return;
        }

        getStartupPreferences(context).edit().putBoolean(STARTUP_ENABLED_PREFERENCE_KEY, enabled).apply();

        if (!enabled) {
            runOnUiThread(QualezoCustomerDisplay::dismissPresentation);
        }

        call.resolve();
    }

    /**
     * Rejects zero, negative, NaN and infinite input, then clamps through CarouselPlayback. Only a
     * clamped value that differs from the stored one is saved and dismisses the presentation,
     * because contentScale is fixed in its constructor. The clamped value is returned in both
     * cases.
     */
    public void setContentScale(DisplayCall call) {
        Double rawScale = call.getDouble("scale");
        if (rawScale == null || rawScale.isNaN() || rawScale.isInfinite() || rawScale <= 0) {
            call.reject("scale must be a positive number.", "INVALID_SECONDARY_CONTENT_SCALE");
            return;
        }

        float nextScale = CarouselPlayback.clampContentScale(rawScale.floatValue());
        float previousScale = getContentScale(context);
        if (nextScale != previousScale) {
            getStartupPreferences(context)
                    .edit()
                    .putFloat(CONTENT_SCALE_PREFERENCE_KEY, nextScale)
                    .apply();
            runOnUiThread(QualezoCustomerDisplay::dismissPresentation);
        }

        DisplayObject settings = new DisplayObject();
        settings.put("contentScale", (double) nextScale);
        call.resolve(settings);
    }

    /**
     * A blank title clears the card. The static field is replaced before the UI refresh is posted,
     * so a showing presentation rebuilds its summary card and overlay from the new value.
     */
    public void setLoyaltyCard(DisplayCall call) {
        String title = safeString(call.getString("title")).trim();
        loyaltyCard = title.isEmpty()
                ? null
                : new LoyaltyCard(
                safeString(call.getString("label")).trim(),
                title,
                safeString(call.getString("detail")).trim(),
                "success".equals(call.getString("tone")),
                "cluby".equals(call.getString("brand")),
                safeString(call.getString("greeting")).trim(),
                safeString(call.getString("caption")).trim(),
                safeString(call.getString("badge")).trim(),
                safeString(call.getString("banner")).trim()
        );
        // Does not create a presentation; the card is simply picked up by the next screen that
        // places the overlay.
        runOnUiThread(() -> {
            if (presentation != null && presentation.isShowing()) {
                presentation.refreshLoyaltyCard();
            }
        });
        call.resolve();
    }

    /**
     * Calls getPresentationDisplay, so checking the status can itself send USB start broadcasts.
     * Display id and name are added only when a display is found.
     */
    public void getStatus(DisplayCall call) {
        DisplaySelection selection = getPresentationDisplay(context);
        Display display = selection.display;
        DisplayObject status = new DisplayObject();
        status.put("available", display != null);
        status.put("active", presentation != null && presentation.isShowing());
        status.put("mode", selection.mode);
        status.put("contentScale", (double) getContentScale(context));

        if (display != null) {
            status.put("displayId", display.getDisplayId());
            status.put("displayName", display.getName());
        }

        Log.i(TAG, "getStatus available=" + (display != null) + " active=" + (presentation != null && presentation.isShowing()) + " mode=" + selection.mode + (display != null ? (" displayId=" + display.getDisplayId() + " name=" + display.getName()) : " displayId=none"));
        call.resolve(status);
    }

    /**
     * A screen update that may fail with a display or QR encoding error; runWithPresentation turns
     * each into its own reject code.
     */
    @FunctionalInterface
    private interface PresentationAction {
        void apply(CustomerPresentation presentation) throws WindowManager.InvalidDisplayException, WriterException;
    }

    /**
     * Everything runs on the main thread. When no display exists the call is rejected with a
     * mirror-only hint; otherwise the action runs and the call resolves after it returns. Each
     * checked failure is logged with the action name and rejected with its own code.
     */
    private void runWithPresentation(DisplayCall call, String action, PresentationAction runner) {
        runOnUiThread(() -> {
            try {
                CustomerPresentation targetPresentation = ensurePresentation();
                if (targetPresentation == null) {
                    call.reject(
                            "No dedicated secondary display was detected. Device may be in mirror-only mode.",
                            "SECONDARY_DISPLAY_NOT_AVAILABLE"
                    );
                    return;
                }

                runner.apply(targetPresentation);
                call.resolve();
            } catch (WriterException error) {
                Log.w(TAG, action + " failed to generate QR code", error);
                call.reject("Failed to generate receipt QR code.", "SECONDARY_DISPLAY_QR_ERROR", error);
            } catch (WindowManager.InvalidDisplayException error) {
                Log.w(TAG, action + " failed", error);
                call.reject("Secondary display is invalid or unavailable.", "SECONDARY_DISPLAY_INVALID", error);
            }
        });
    }

    /**
     * Note the argument order: the presentation's showValue takes (hint, title), so the posted
     * label becomes the small hint line and the value becomes the large title.
     */
    public void showValue(DisplayCall call) {
        String value = safeString(call.getString("value"));
        if (value.isEmpty()) {
            call.reject("Missing required 'value' field.", "INVALID_SECONDARY_VALUE");
            return;
        }

        String label = safeString(call.getString("label"));
        PresentationStyle style = parsePresentationStyle(call);
        runWithPresentation(call, "showValue", activePresentation -> activePresentation.showValue(label, value, style));
    }

    public void showBrand(DisplayCall call) {
        String title = safeString(call.getString("name"));
        if (title.isEmpty()) {
            call.reject("Missing required 'name' field.", "INVALID_SECONDARY_BRAND");
            return;
        }

        String subtitle = safeString(call.getString("subtitle"));
        // Visibility toggles default to true when absent, so an older caller gets name, message
        // and logo.
        boolean showIdleMessage = call.getBoolean("showIdleMessage", true);
        boolean showRestaurantName = call.getBoolean("showRestaurantName", true);
        boolean showRestaurantLogo = call.getBoolean("showRestaurantLogo", true);
        String logoImage = safeString(call.getString("logoUrl"));
        String theme = safeString(call.getString("theme"));
        // Normalized here as well as inside the presentation, so unknown families reach it as
        // "modern".
        String fontFamily = normalizeFontFamily(call.getString("fontFamily"));
        String textColor = safeString(call.getString("textColor"));
        String backgroundColor = safeString(call.getString("backgroundColor"));
        String backgroundFit = safeString(call.getString("backgroundFit"));
        String idleScreenLayout = safeString(call.getString("idleScreenLayout"));
        Integer backgroundMediaId = call.getInt("backgroundMediaId");
        String backgroundMediaUrl = safeString(call.getString("backgroundMediaUrl"));
        String backgroundMediaType = safeString(call.getString("backgroundMediaType"));
        String backgroundMediaContentType = safeString(call.getString("backgroundMediaContentType"));
        List<BackgroundMediaItem> backgroundMediaItems = parseBackgroundMediaItems(call.getArray("backgroundMediaItems"));
        List<LayoutElement> layoutElements = parseLayoutElements(call.getObject("layoutElements"));
        // Falls back to the single legacy background media fields when no item list is given.
        if (backgroundMediaItems.isEmpty()
                && backgroundMediaId != null
                && backgroundMediaId > 0
                && !backgroundMediaUrl.isEmpty()) {
            // A legacy item gets an empty version (named "legacy" in its cache file), a 6 second
            // duration and one loop, matching the parser's defaults.
            backgroundMediaItems.add(new BackgroundMediaItem(
                    backgroundMediaId,
                    backgroundMediaUrl,
                    backgroundMediaType,
                    backgroundMediaContentType,
                    0,
                    "",
                    6,
                    1
            ));
        }
        String tapLabel = safeString(call.getString("tapLabel"));
        DisplayPalette palette = DisplayPalette.parse(call.getObject("palette"));
        // The tap label and the idle palette are set before showBrand, because its transition
        // reads them through updateIdleLoyaltyTap and memberColor.
        runWithPresentation(call, "showBrand", activePresentation -> {
            activePresentation.setIdleTapLabel(tapLabel);
            activePresentation.setIdlePalette(palette);
            activePresentation.showBrand(title, subtitle, showIdleMessage, showRestaurantName, showRestaurantLogo, logoImage, theme, fontFamily, textColor, backgroundColor, backgroundFit, idleScreenLayout, layoutElements, backgroundMediaItems);
        });
    }

    public void showLogo(DisplayCall call) {
        PresentationStyle style = parsePresentationStyle(call);
        String tapLabel = safeString(call.getString("tapLabel"));
        // Sets the tap label and palette like showBrand, so the loading logo screen can offer the
        // same idle loyalty tap.
        runWithPresentation(call, "showLogo", activePresentation -> {
            activePresentation.setIdleTapLabel(tapLabel);
            activePresentation.setIdlePalette(style.palette);
            activePresentation.showLogo(style);
        });
    }

    public void showBlank(DisplayCall call) {
        PresentationStyle style = parsePresentationStyle(call);
        runWithPresentation(call, "showBlank", activePresentation -> activePresentation.showBlank(style));
    }

    /**
     * Parsing happens on the calling thread: a missing payload or items array surfaces as a
     * JSONException and becomes the reject. An empty totalValue is rejected separately, after
     * parsing.
     */
    public void showCartSummary(DisplayCall call) {
        final SummaryData summary;
        try {
            summary = parseSummary(call.getData(), false);
        } catch (JSONException error) {
            call.reject("Invalid cart summary payload.", "INVALID_SECONDARY_CART_SUMMARY", error);
            return;
        }

        if (summary.totalValue.isEmpty()) {
            call.reject("Missing required 'totalValue' field.", "INVALID_SECONDARY_CART_SUMMARY");
            return;
        }

        runWithPresentation(call, "showCartSummary", activePresentation -> activePresentation.showSummary(summary));
    }

    /**
     * Same flow as the cart summary, but splitMode lets the person label stand in for the title
     * and join the subtitle.
     */
    public void showSplitSummary(DisplayCall call) {
        final SummaryData summary;
        try {
            summary = parseSummary(call.getData(), true);
        } catch (JSONException error) {
            call.reject("Invalid split summary payload.", "INVALID_SECONDARY_SPLIT_SUMMARY", error);
            return;
        }

        if (summary.totalValue.isEmpty()) {
            call.reject("Missing required 'totalValue' field.", "INVALID_SECONDARY_SPLIT_SUMMARY");
            return;
        }

        runWithPresentation(call, "showSplitSummary", activePresentation -> activePresentation.showSummary(summary));
    }

    /**
     * A missing amount shows "--.--". Payment details and the cart or split recap are both parsed
     * up front, and inside the presentation a non-null recap takes precedence over the details.
     */
    public void showAwaitingTap(DisplayCall call) {
        String rawAmount = safeString(call.getString("amount"));
        String amount = rawAmount.isEmpty() ? "--.--" : rawAmount;

        String title = safeString(call.getString("title"));
        String subtitle = safeString(call.getString("hint"));
        String tapLabel = safeString(call.getString("tapLabel"));
        String paymentTarget = normalizePaymentTarget(call.getString("paymentTarget"));
        DisplayObject paymentDetailsSource = call.getObject("paymentDetails");
        // The progress label lives inside paymentDetails but is passed separately, so it shows
        // even when the rest of the details parse to null.
        String progressLabel = paymentDetailsSource == null
                ? ""
                : safeString(paymentDetailsSource.getString("progressLabel"));
        PaymentDetailsData paymentDetails = parsePaymentDetails(paymentDetailsSource);
        SummaryData tapRecap = parseAwaitingTapRecap(call);
        PresentationStyle style = parsePresentationStyle(call);
        runWithPresentation(
                call,
                "showAwaitingTap",
                activePresentation -> activePresentation.showAwaitingTap(
                        amount,
                        title,
                        subtitle,
                        tapLabel,
                        paymentTarget,
                        progressLabel,
                        paymentDetails,
                        tapRecap,
                        style
                )
        );
    }

    /**
     * Anything other than exactly "reader", including null, selects the on-screen tap zone flow.
     */
    private String normalizePaymentTarget(String value) {
        String paymentTarget = safeString(value);
        return "reader".equals(paymentTarget) ? "reader" : "customer-display";
    }

    /**
     * Absent fields become empty strings, which PresentationStyle turns into the dark theme and
     * the "modern" font.
     */
    private PresentationStyle parsePresentationStyle(DisplayCall call) {
        return new PresentationStyle(
                safeString(call.getString("theme")),
                safeString(call.getString("backgroundColor")),
                safeString(call.getString("fontFamily")),
                DisplayPalette.parse(call.getObject("palette"))
        );
    }

    /**
     * One cart line. parseSummary keeps it only when the name is non-empty; modifiers are
     * blank-filtered.
     */
    private static class SummaryItem {
        final List<String> modifiers = new ArrayList<>();

        String quantityLabel = "";
        String name = "";
        String lineTotal = "";
        String originalLineTotal = "";
        String discountLabel = "";
    }

    /**
     * isSubtotal is set only for the row built from subtotalLabel; createBreakdownStrip shows no
     * strip when that is the only row.
     */
    private static class SummaryFooterRow {
        final String label;
        final String value;
        final boolean isDiscount;
        final boolean isSubtotal;

        SummaryFooterRow(String label, String value, boolean isDiscount, boolean isSubtotal) {
            this.label = label;
            this.value = value;
            this.isDiscount = isDiscount;
            this.isSubtotal = isSubtotal;
        }
    }

    /**
     * A status of "active", or the emphasized flag, gets the stronger surface; "complete" adds a
     * check mark and dims the row to 0.68 alpha.
     */
    private static class PaymentBreakdownItem {
        String label = "";
        String value = "";
        String logoUrl = "";
        String status = "";
        boolean emphasized = false;
    }

    private static class ItemPreviewSection {
        String title = "";
        String hint = "";
        final List<ItemPreviewOption> items = new ArrayList<>();
    }

    private static class ItemPreviewOption {
        String name = "";
        String priceLabel = "";
    }

    /**
     * Parsed by parseItemPreview. fontFamily starts as "modern", so a fresh instance already
     * matches a normalized family.
     */
    private static class ItemPreviewData {
        String name = "";
        String priceLabel = "";
        String description = "";
        String imageUrl = "";
        String fontFamily = "modern";
        String theme = "";
        DisplayPalette palette = null;
        final List<String> badges = new ArrayList<>();
        final List<String> metadata = new ArrayList<>();
        final List<ItemPreviewSection> sections = new ArrayList<>();
    }

    /**
     * Mirrors showBrand's legacy media fallback, so the success screen can run its own background
     * carousel.
     */
    public void showPaymentSuccess(DisplayCall call) {
        final String amount = safeString(call.getString("amount"));
        final String title = safeString(call.getString("title"));
        final String hint = safeString(call.getString("hint"));
        final String textColor = safeString(call.getString("textColor"));
        final String backgroundFit = safeString(call.getString("backgroundFit"));
        final Integer backgroundMediaId = call.getInt("backgroundMediaId");
        final String backgroundMediaUrl = safeString(call.getString("backgroundMediaUrl"));
        final String backgroundMediaType = safeString(call.getString("backgroundMediaType"));
        final String backgroundMediaContentType = safeString(call.getString("backgroundMediaContentType"));
        final List<BackgroundMediaItem> backgroundMediaItems = parseBackgroundMediaItems(call.getArray("backgroundMediaItems"));
        if (
            backgroundMediaItems.isEmpty()
                && backgroundMediaId != null
                && backgroundMediaId > 0
                && !backgroundMediaUrl.isEmpty()
        ) {
            backgroundMediaItems.add(new BackgroundMediaItem(
                backgroundMediaId,
                backgroundMediaUrl,
                backgroundMediaType,
                backgroundMediaContentType,
                0,
                "", 6, 1
            ));
        }
        final PresentationStyle style = parsePresentationStyle(call);
        // The lambda parameter shadows the static presentation field; it is the instance returned
        // by ensurePresentation.
        runWithPresentation(call, "showPaymentSuccess", presentation ->
            presentation.showPaymentSuccess(amount, title, hint, textColor, backgroundFit, backgroundMediaItems, style));
    }

    public void showPaymentFailed(DisplayCall call) {
        final String amount = safeString(call.getString("amount"));
        final String title = safeString(call.getString("title"));
        final String hint = safeString(call.getString("hint"));
        final PresentationStyle style = parsePresentationStyle(call);
        runWithPresentation(call, "showPaymentFailed", presentation -> presentation.showPaymentFailed(amount, title, hint, style));
    }

    /**
     * Fields map to differently named parameters: receiptLabel becomes the amount line,
     * storeBadges the locale, tapLabel the NFC label, and textBelowCode true puts the QR code on
     * top.
     */
    public void showReceiptQR(DisplayCall call) {
        final String url = safeString(call.getString("url"));
        if (url.isEmpty()) {
            call.reject("Missing required 'url' field.", "INVALID_SECONDARY_RECEIPT_QR");
            return;
        }

        final String title = safeString(call.getString("title"));
        final String hint = safeString(call.getString("hint"));
        final String receiptLabel = safeString(call.getString("receiptLabel"));
        final String storeBadges = safeString(call.getString("storeBadges"));
        final String tapLabel = safeString(call.getString("tapLabel"));
        // Boolean.TRUE.equals treats a null result like false.
        final boolean showSuccessMark = Boolean.TRUE.equals(call.getBoolean("showSuccessMark", false));
        final boolean textBelowCode = Boolean.TRUE.equals(call.getBoolean("textBelowCode", false));
        final PresentationStyle style = parsePresentationStyle(call);
        runWithPresentation(
            call,
            "showReceiptQR",
            presentation ->
                presentation.showReceiptQR(
                    url,
                    receiptLabel,
                    title,
                    hint,
                    storeBadges,
                    tapLabel,
                    showSuccessMark,
                    textBelowCode,
                    style
                )
        );
    }

    /**
     * A null payload gives an empty preview, which fails the name check below instead of throwing.
     */
    public void showItemPreview(DisplayCall call) {
        final ItemPreviewData data;
        try {
            data = parseItemPreview(call.getData());
        } catch (JSONException error) {
            call.reject("Invalid item preview payload.", "INVALID_ITEM_PREVIEW", error);
            return;
        }

        if (data.name.isEmpty()) {
            call.reject("Missing required 'name' field.", "INVALID_ITEM_PREVIEW");
            return;
        }

        runWithPresentation(call, "showItemPreview", presentation -> presentation.showItemPreview(data));
    }

    /**
     * Resolves even when nothing is showing, and never creates a presentation.
     */
    public void clear(DisplayCall call) {
        runOnUiThread(() -> {
            final CustomerPresentation current = presentation;
            if (current != null && current.isShowing()) {
                current.clearValue();
            }
            call.resolve();
        });
    }

    public void hide(DisplayCall call) {
        runOnUiThread(() -> {
            dismissPresentation();
            call.resolve();
        });
    }

    /**
     * Fire-and-forget teardown without a call to resolve.
     */
    public void destroy() {
        runOnUiThread(QualezoCustomerDisplay::dismissPresentation);
    }

    /**
     * Runs on the main thread from runWithPresentation. A missing display also dismisses any
     * existing presentation, so a vanished screen clears the static reference.
     */
    private CustomerPresentation ensurePresentation() {
        final DisplaySelection selection = getPresentationDisplay(context);
        final Display selectedDisplay = selection.display;
        if (selectedDisplay == null) {
            dismissPresentation();
            return null;
        }

        if (presentation != null && presentation.isShowing()) {
            if (presentation.getDisplay().getDisplayId() == selectedDisplay.getDisplayId()) {
                return presentation;
            }
            dismissPresentation();
        }

        // show() may throw InvalidDisplayException, which runWithPresentation turns into a reject.
        presentation = new CustomerPresentation(context, selectedDisplay);
        presentation.show();
        Log.i(
            TAG,
            "Created presentation on displayId=" +
                selectedDisplay.getDisplayId() +
                " name=" +
                selectedDisplay.getName() +
                " mode=" +
                selection.mode
        );
        return presentation;
    }

    /**
     * When no display is found on hardware that looks like a USB-screen device, it requests a
     * start and searches once more right away. If that search still finds nothing, the starting
     * mode tells callers a display may appear later.
     */
    private static DisplaySelection getPresentationDisplay(Context context) {
        final DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // A missing DisplayManager is reported like an ordinary no-display case.
        if (displayManager == null) {
            return new DisplaySelection(null, "fallback");
        }

        DisplaySelection selection = findPresentationDisplay(displayManager);
        if (selection.display != null) {
            return selection;
        }
        if (maybeStartSunmiUsbScreen(context)) {
            selection = findPresentationDisplay(displayManager);
            if (selection.display != null) {
                return selection;
            }
            return new DisplaySelection(null, "sunmi-starting");
        }
        return new DisplaySelection(null, "fallback");
    }

    private static DisplaySelection findPresentationDisplay(DisplayManager displayManager) {
        // Prefer a secure presentation display that supports protected buffers.
        for (Display display : displayManager.getDisplays()) {
            final int flags = display.getFlags();
            final boolean isSecure = (flags & Display.FLAG_SECURE) != 0;
            final boolean supportsProtectedBuffers = (flags & Display.FLAG_SUPPORTS_PROTECTED_BUFFERS) != 0;
            final boolean isPresentation = (flags & Display.FLAG_PRESENTATION) != 0;
            if (isSecure && supportsProtectedBuffers && isPresentation) {
                return new DisplaySelection(display, "real");
            }
        }

        // Second pass: the first display in the presentation category that also carries the
        // presentation flag, reported as "fallback".
        final Display[] presentationDisplays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (presentationDisplays.length > 0) {
            for (Display display : presentationDisplays) {
                final int flags = display.getFlags();
                final boolean isPresentation = (flags & Display.FLAG_PRESENTATION) != 0;
                if (isPresentation) {
                    return new DisplaySelection(display, "fallback");
                }
            }
        }

        return new DisplaySelection(null, "fallback");
    }

    /**
     * Returns true while a start is believed to be in progress, including throttled calls that
     * send nothing. Returns false when the device does not match or when sending throws.
     */
    private static boolean maybeStartSunmiUsbScreen(Context context) {
        if (!hasSunmiSubDisplayInfo(context)) {
            return false;
        }

        final long now = SystemClock.elapsedRealtime();
        if (now - lastSunmiUsbScreenStartMs < SUNMI_USB_SCREEN_START_THROTTLE_MS) {
            return true;
        }
        // The stamp is taken before sending, so a failing broadcast still throttles the next
        // attempt for 10 s.
        lastSunmiUsbScreenStartMs = now;

        try {
            final Intent startIntent = new Intent(SUNMI_USB_SCREEN_ACTION_START)
                .setPackage(SUNMI_USB_SCREEN_PACKAGE);
            final Intent hostIntent = new Intent(SUNMI_USB_SCREEN_ACTION_HOST)
                .setPackage(SUNMI_USB_SCREEN_PACKAGE);
            context.sendBroadcast(startIntent);
            context.sendBroadcast(hostIntent);
            final Context appContext = context.getApplicationContext();
            final Handler handler = new Handler(Looper.getMainLooper());
            // Repeat the requests while the USB screen service comes up.
            handler.postDelayed(() -> appContext.sendBroadcast(hostIntent), 1200);
            handler.postDelayed(() -> appContext.sendBroadcast(hostIntent), 2500);
            handler.postDelayed(() -> {
                appContext.sendBroadcast(startIntent);
                appContext.sendBroadcast(hostIntent);
            }, 5000);
            handler.postDelayed(() -> appContext.sendBroadcast(hostIntent), 8000);
            Log.i(TAG, "Requested SUNMI USB customer display startup");
            return true;
        } catch (RuntimeException error) {
            Log.w(TAG, "Failed to request SUNMI USB customer display startup", error);
            return false;
        }
    }

    /**
     * Checks the same settings key in the system table, then in the global table, and falls back
     * to the hardware signature when both are empty or when reading throws.
     */
    private static boolean hasSunmiSubDisplayInfo(Context context) {
        try {
            final String systemSubDisplayInfo =
                Settings.System.getString(context.getContentResolver(), "sub_display_device_info");
            if (hasSettingsValue(systemSubDisplayInfo)) {
                return true;
            }

            final String globalSubDisplayInfo =
                Settings.Global.getString(context.getContentResolver(), "sub_display_device_info");
            if (hasSettingsValue(globalSubDisplayInfo)) {
                return true;
            }

            return isSunmiHardware();
        } catch (RuntimeException error) {
            Log.w(TAG, "Failed to read SUNMI sub display metadata", error);
            return isSunmiHardware();
        }
    }

    /**
     * Builds one lowercased string from manufacturer, brand, model and device, with null fields
     * treated as empty, and matches it against three substrings.
     */
    private static boolean isSunmiHardware() {
        final String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        final String brand = Build.BRAND == null ? "" : Build.BRAND;
        final String model = Build.MODEL == null ? "" : Build.MODEL;
        final String device = Build.DEVICE == null ? "" : Build.DEVICE;
        final String signature = (manufacturer + " " + brand + " " + model + " " + device).toLowerCase();
        return (
            signature.contains("sunmi") ||
            signature.contains("d3mini") ||
            signature.contains("d3 mini")
        );
    }

    /**
     * Empty text, whitespace, "[]" and "null" in any case all count as no value.
     */
    private static boolean hasSettingsValue(String value) {
        if (value == null) return false;
        final String normalized = value.trim();
        return !normalized.isEmpty() && !"[]".equals(normalized) && !"null".equalsIgnoreCase(normalized);
    }

    /**
     * Payload for getStartupSettings. hasExplicitStartupPreference lets the caller tell a stored
     * choice from the hardware default.
     */
    private static DisplayObject buildStartupSettingsPayload(Context context) {
        final DisplayObject data = new DisplayObject();
        data.put("startupEnabled", isStartupEnabled(context));
        data.put("hasExplicitStartupPreference", hasExplicitStartupPreference(context));
        data.put("isSunmiHardware", isSunmiHardware());
        return data;
    }

    /**
     * A stored preference wins. Without one, startup defaults to on only for matching hardware.
     */
    private static boolean isStartupEnabled(Context context) {
        final SharedPreferences preferences = getStartupPreferences(context);
        if (preferences.contains(STARTUP_ENABLED_PREFERENCE_KEY)) {
            return preferences.getBoolean(STARTUP_ENABLED_PREFERENCE_KEY, false);
        }
        return isSunmiHardware();
    }

    /**
     * Defaults to 1.0 and re-clamps on every read, so the constructor and getStatus see the same
     * bounded value.
     */
    private static float getContentScale(Context context) {
        return CarouselPlayback.clampContentScale(
            getStartupPreferences(context).getFloat(CONTENT_SCALE_PREFERENCE_KEY, 1.0F)
        );
    }

    private static boolean hasExplicitStartupPreference(Context context) {
        return getStartupPreferences(context).contains(STARTUP_ENABLED_PREFERENCE_KEY);
    }

    /**
     * Uses the application context, so the same file is read whichever context is passed in.
     */
    private static SharedPreferences getStartupPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(STARTUP_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Clears the static reference even when the presentation was not showing, so the next
     * ensurePresentation builds a fresh one.
     */
    private static void dismissPresentation() {
        if (presentation != null) {
            if (presentation.isShowing()) {
                presentation.dismiss();
            }
            presentation = null;
        }
    }

    /**
     * Turns null into "", so later isEmpty checks and string concatenation need no null guards.
     */
    private static String safeString(String value) {
        return value == null ? "" : value;
    }

    /**
     * Returns null both for a missing object and for one with nothing usable, so the presentation
     * hides the recap panel in either case.
     */
    private PaymentDetailsData parsePaymentDetails(DisplayObject paymentDetails) {
        if (paymentDetails == null) {
            return null;
        }

        final PaymentDetailsData data = new PaymentDetailsData();
        final DisplayObject provider = paymentDetails.getDisplayObject("provider");
        if (provider != null) {
            data.providerLabel = safeString(provider.getString("label")).trim();
            data.providerLogoUrl = safeString(provider.getString("logoUrl")).trim();
        }

        final JSONArray breakdown = paymentDetails.optJSONArray("breakdown");
        if (breakdown != null) {
            for (int index = 0; index < breakdown.length(); index += 1) {
                final JSONObject item = breakdown.optJSONObject(index);
                if (item == null) {
                    continue;
                }

                final PaymentBreakdownItem entry = new PaymentBreakdownItem();
                entry.label = readString(item, "label");
                entry.value = readString(item, "value");
                entry.logoUrl = readString(item, "logoUrl");
                entry.status = readString(item, "status");
                entry.emphasized = item.optBoolean("emphasized", false);
                // Rows missing a label or value are dropped instead of rendering half-empty.
                if (!entry.label.isEmpty() && !entry.value.isEmpty()) {
                    data.breakdown.add(entry);
                }
            }
        }

        return data.isEmpty() ? null : data;
    }

    /**
     * recapKind selects the summary field to parse. Any other kind, a missing payload or a parse
     * error gives null, so a bad recap does not reject the awaiting-tap call.
     */
    private SummaryData parseAwaitingTapRecap(DisplayCall call) {
        final String kind = safeString(call.getString("recapKind"));
        final DisplayObject payload;
        final boolean splitMode;
        if ("split".equals(kind)) {
            payload = call.getObject("splitSummary");
            splitMode = true;
        } else if ("cart".equals(kind)) {
            payload = call.getObject("cartSummary");
            splitMode = false;
        } else {
            return null;
        }
        if (payload == null) {
            return null;
        }
        try {
            return parseSummary(payload, splitMode);
        } catch (JSONException error) {
            Log.w(TAG, "Ignoring invalid awaiting-tap recap payload", error);
            return null;
        }
    }

    /**
     * Badges and metadata keep only non-blank trimmed strings. A section needs a title and at
     * least one named option, otherwise it is dropped.
     */
    private ItemPreviewData parseItemPreview(JSONObject payload) throws JSONException {
        final ItemPreviewData data = new ItemPreviewData();
        if (payload == null) {
            return data;
        }
        data.name = readString(payload, "name");
        data.priceLabel = readString(payload, "priceLabel");
        data.description = readString(payload, "description");
        data.imageUrl = readString(payload, "imageUrl");
        data.fontFamily = normalizeFontFamily(readString(payload, "fontFamily"));
        data.theme = readString(payload, "theme");
        data.palette = DisplayPalette.parse(payload.optJSONObject("palette"));

        final JSONArray badges = payload.optJSONArray("badges");
        if (badges != null) {
            for (int index = 0; index < badges.length(); index += 1) {
                // JSONArray.optString returns "" for a missing index, so non-string entries are
                // converted to text rather than skipped.
                final String value = safeString(badges.optString(index)).trim();
                if (!value.isEmpty()) {
                    data.badges.add(value);
                }
            }
        }

        final JSONArray metadata = payload.optJSONArray("metadata");
        if (metadata != null) {
            for (int index = 0; index < metadata.length(); index += 1) {
                final String value = safeString(metadata.optString(index)).trim();
                if (!value.isEmpty()) {
                    data.metadata.add(value);
                }
            }
        }

        final JSONArray sections = payload.optJSONArray("sections");
        if (sections != null) {
            for (int index = 0; index < sections.length(); index += 1) {
                final JSONObject sectionPayload = sections.optJSONObject(index);
                if (sectionPayload == null) {
                    continue;
                }
                final ItemPreviewSection section = new ItemPreviewSection();
                section.title = readString(sectionPayload, "title");
                section.hint = readString(sectionPayload, "hint");
                final JSONArray items = sectionPayload.optJSONArray("items");
                if (items != null) {
                    for (int itemIndex = 0; itemIndex < items.length(); itemIndex += 1) {
                        final JSONObject itemPayload = items.optJSONObject(itemIndex);
                        if (itemPayload == null) {
                            continue;
                        }
                        final ItemPreviewOption option = new ItemPreviewOption();
                        option.name = readString(itemPayload, "name");
                        option.priceLabel = readString(itemPayload, "priceLabel");
                        if (!option.name.isEmpty()) {
                            section.items.add(option);
                        }
                    }
                }
                if (!section.title.isEmpty() && !section.items.isEmpty()) {
                    data.sections.add(section);
                }
            }
        }

        return data;
    }

    /**
     * Throws when the payload or its items array is missing; every other field is optional and
     * defaults to an empty string. Items without a name are skipped. Footer rows are added in a
     * fixed order (subtotal, discount, tips, gift card), each only when both its label and its
     * value are present.
     */
    private SummaryData parseSummary(JSONObject payload, boolean splitMode) throws JSONException {
        if (payload == null) {
            throw new JSONException("Summary payload is missing");
        }

        final JSONArray itemsArray = payload.optJSONArray("items");
        if (itemsArray == null) {
            throw new JSONException("Summary items are missing");
        }

        final SummaryData data = new SummaryData(splitMode);
        data.title = readString(payload, "title");
        data.subtitle = readString(payload, "subtitle");
        data.splitModeLabel = readString(payload, "splitModeLabel");
        data.tableLabel = readString(payload, "tableLabel");
        data.personLabel = readString(payload, "personLabel");
        // Extra items the sender did not include; overflowText adds them to its count.
        data.overflowItemCount = payload.optInt("overflowItemCount", 0);
        data.overflowLabel = readString(payload, "overflowLabel");
        data.overflowLabelTemplate = readString(payload, "overflowLabelTemplate");
        data.totalLabel = readString(payload, "totalLabel");
        data.totalValue = readString(payload, "totalValue");
        data.logoUrl = readString(payload, "logoUrl");
        data.theme = readString(payload, "theme");
        data.backgroundColor = readString(payload, "backgroundColor");
        data.fontFamily = normalizeFontFamily(readString(payload, "fontFamily"));
        data.palette = DisplayPalette.parse(payload.optJSONObject("palette"));

        for (int index = 0; index < itemsArray.length(); index += 1) {
            final JSONObject itemPayload = itemsArray.optJSONObject(index);
            if (itemPayload == null) {
                continue;
            }
            final SummaryItem item = new SummaryItem();
            item.quantityLabel = readString(itemPayload, "quantityLabel");
            item.name = readString(itemPayload, "name");
            item.lineTotal = readString(itemPayload, "lineTotal");
            item.originalLineTotal = readString(itemPayload, "originalLineTotal");
            item.discountLabel = readString(itemPayload, "discountLabel");
            final JSONArray modifiersArray = itemPayload.optJSONArray("modifiers");
            if (modifiersArray != null) {
                for (int modifierIndex = 0; modifierIndex < modifiersArray.length(); modifierIndex += 1) {
                    final String modifier = safeString(modifiersArray.optString(modifierIndex));
                    if (!modifier.isEmpty()) {
                        item.modifiers.add(modifier);
                    }
                }
            }
            if (!item.name.isEmpty()) {
                data.items.add(item);
            }
        }

        addFooterRow(data, payload, "subtotalLabel", "subtotalValue", false);
        addFooterRow(data, payload, "discountLabel", "discountValue", true);
        addFooterRow(data, payload, "tipsLabel", "tipsValue", false);
        addFooterRow(data, payload, "giftCardLabel", "giftCardValue", false);

        return data;
    }

    private void addFooterRow(
        SummaryData data,
        JSONObject payload,
        String labelKey,
        String valueKey,
        boolean isDiscount
    ) {
        final String label = readString(payload, labelKey);
        final String value = readString(payload, valueKey);
        if (!label.isEmpty() && !value.isEmpty()) {
            // The subtotal flag comes from the label key, not from the text, so a localized label
            // still marks it.
            data.footerRows.add(new SummaryFooterRow(label, value, isDiscount, "subtotalLabel".equals(labelKey)));
        }
    }

    /**
     * An explicit JSON null is treated as missing. Without the isNull check, optString would
     * return the text "null".
     */
    private String readString(JSONObject payload, String key) {
        return payload == null || key == null || payload.isNull(key)
                ? ""
                : safeString(payload.optString(key, "")).trim();
    }

    private static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Skips blank parts and trims the rest. For example, ["Dine in", " ", " Table 4 "] gives "Dine
     * in • Table 4".
     */
    private static String joinParts(List<String> parts) {
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (!hasText(part)) continue;
            if (result.length() > 0) {
                result.append(" • ");
            }
            result.append(part.trim());
        }
        return result.toString();
    }


    /** Builds a rounded-square QR bitmap for {@code content} at the given pixel size. */
    private static Bitmap createQrCodeBitmap(String content, int sizePx,
            ErrorCorrectionLevel correctionLevel)
            throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        // margin is the quiet zone in modules
        hints.put(EncodeHintType.MARGIN, 2);
        hints.put(EncodeHintType.ERROR_CORRECTION, correctionLevel);

        // ZXing scales the code to sizePx by sizePx, so each matrix cell maps directly to one
        // output pixel in the loop below.
        BitMatrix matrix = new MultiFormatWriter()
                .encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints);

        int[] pixels = new int[sizePx * sizePx];
        for (int y = 0; y < sizePx; y++) {
            int row = y * sizePx;
            for (int x = 0; x < sizePx; x++) {
                pixels[row + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap source = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        source.setPixels(pixels, 0, sizePx, 0, 0, sizePx, sizePx);

        // Draw the code through a rounded-rect shader so the rounded corners are baked
        // into the returned bitmap.
        float cornerRadius = sizePx * 0.08F;
        Bitmap rounded = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rounded);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, sizePx, sizePx), cornerRadius, cornerRadius, paint);
        // The square source is recycled once it has been drawn, because only the rounded copy is
        // returned.
        source.recycle();
        return rounded;
    }

    /**
     * Parsed cart or split summary. splitSummary is fixed at construction and changes how the
     * title and subtitle fall back.
     */
    private static class SummaryData {
        final List<SummaryItem> items = new ArrayList<>();
        final List<SummaryFooterRow> footerRows = new ArrayList<>();
        String title = "";
        String subtitle = "";
        String splitModeLabel = "";
        String tableLabel = "";
        String personLabel = "";
        final boolean splitSummary;
        int overflowItemCount = 0;
        String overflowLabel = "";
        String overflowLabelTemplate = "";
        String totalLabel = "";
        String totalValue = "";
        String logoUrl = "";
        String theme = "";
        String backgroundColor = "";
        String fontFamily = "modern";
        DisplayPalette palette = null;

        SummaryData(boolean splitSummary) {
            this.splitSummary = splitSummary;
        }

        /**
         * Tries the title, then the person label for split summaries, then fixed English text.
         */
        String displayTitle() {
            if (hasText(title)) {
                return title;
            }
            if (splitSummary && hasText(personLabel)) {
                return personLabel;
            }
            return "Customer Display";
        }

        /**
         * Joins the subtitle, the table and, for splits, the person with bullets; empty when all
         * three are blank.
         */
        String displaySubtitle() {
            List<String> parts = new ArrayList<>();
            if (hasText(subtitle)) {
                parts.add(subtitle);
            }
            if (hasText(tableLabel)) {
                parts.add(tableLabel);
            }
            if (splitSummary && hasText(personLabel)) {
                parts.add(personLabel);
            }
            return joinParts(parts);
        }

        /**
         * Adds the caller's hidden count to the payload's overflowItemCount, and a fixed label
         * wins over the template. For example, hidden 0 and overflow 3 with template "+{count}
         * more" give "+3 more"; with both empty the default gives "+3 more items".
         */
        String overflowText(int hiddenCount) {
            int count = Math.max(0, hiddenCount) + Math.max(0, overflowItemCount);
            if (count <= 0) return "";
            if (hasText(overflowLabel)) return overflowLabel;
            if (hasText(overflowLabelTemplate)) {
                return overflowLabelTemplate.replace("{count}", String.valueOf(count));
            }
            return "+" + count + " more items";
        }
    }

    /**
     * ScrollView that never measures taller than a hard pixel ceiling.
     */
    private static final class MaxHeightScrollView extends ScrollView {
        private final int maxHeightPx;

        MaxHeightScrollView(Context context, int maxHeightPx) {
            super(context);
            // The ceiling is at least 1 px, even for zero or negative input. That keeps the
            // measure spec positive even when the computed maximum rounds to zero.
            this.maxHeightPx = Math.max(1, maxHeightPx);
        }

        /**
         * An unspecified height (for example inside another scroller) is bounded by the ceiling;
         * otherwise the smaller of the offered size and the ceiling wins. For example, a ceiling
         * of 300 under EXACTLY 500 measures AT_MOST 300.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int requestedHeight = MeasureSpec.getSize(heightMeasureSpec);
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            int cappedHeight = mode == MeasureSpec.UNSPECIFIED
                    ? maxHeightPx
                    : Math.min(requestedHeight, maxHeightPx);
            super.onMeasure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(cappedHeight, MeasureSpec.AT_MOST));
        }
    }


    /**
     * A Presentation bound to the customer-facing display, holding the views, media state and
     * caches of that screen.
     * Builds its whole view tree in code and switches screens through transitionTo or
     * applyImmediately.
     * Moves one set of shared views between the content panel and the free-layout overlay. All
     * methods touch views, so they belong on the UI thread.
     */
    private static class CustomerPresentation extends Presentation {
        /**
         * Height-open animation of a newly appearing breakdown strip. The summary list delays its
         * auto-scroll by 480 ms to start just after it.
         */
        private static final long BREAKDOWN_OPEN_MS = 420L;
        /**
         * Fade time shared by screen transitions and by the member overlay.
         */
        private static final long FADE_DURATION = 200L;
        private TextView amountView;
        /** Overlay behind [qualezoBrandView]. */
        private FrameLayout brandLayoutOverlayView;
        private ImageView cardIconView;
        private LinearLayout contentPanel;
        /**
         * The single pending delayed advance posted on rootView. It is removed before another is
         * scheduled and in clearIdleBackground.
         */
        private Runnable currentBackgroundAdvanceRunnable;
        /** Width/height of the resting restaurant logo, in pixels. */
        private int defaultLogoSizePx;
        /**
         * Root padding from onCreate, restored whenever a screen returns to the framed layout.
         */
        private int defaultRootPadHPx;
        private int defaultRootPadVPx;
        private ImageView qualezoBrandView;
        private TextView hintView;
        private FrameLayout idleBackgroundFrameView;
        private ImageView idleBackgroundImageView;
        private View idleBackgroundShadeView;
        private VideoView idleBackgroundVideoView;
        /**
         * Both auto-scroll animators are cancelled together by cancelItemPreviewAutoScroll at each
         * transition.
         */
        private ValueAnimator itemPreviewAutoScroll;
        private ValueAnimator listAutoScroll;
        private FrameLayout loyaltyOverlayView;
        private ImageView nfcIconView;
        private TextView nfcLabelView;
        private TextView progressLabelView;
        private ImageView readerIconView;
        private FrameLayout readerInstructionView;
        private LinearLayout recapPanelView;
        private ImageView restaurantLogoView;
        private FrameLayout rootView;
        private ImageView shownCartLogo;
        private SummaryData shownSummary;
        private View storeBadgeRow;
        private View tapGlowView;
        private ImageView tapLoyaltyIconView;
        private FrameLayout tapLoyaltyMarkView;
        private LinearLayout tapPaymentIconsView;
        private AnimatorSet tapPulseAnimator;
        private View tapPulseView;
        private FrameLayout tapZoneView;
        private TextView titleView;
        /**
         * An empty label means no idle loyalty tap zone, and it also makes idleTapZoneReserve
         * return 0.
         */
        private String idleTapLabel = "";
        // Text color used by the idle-screen loyalty tap.
        private int idleTapTextColor = -1;
        // Whether background media sits behind the idle screen.
        private boolean idleTapOverMedia = false;
        /**
         * Set once an idle brand or logo screen is drawn and reset by restoreBaseContent;
         * updateIdleLoyaltyTap does nothing while it is false.
         */
        private boolean idleScreenDrawn = false;
        // Re-runs the currently-displayed free-layout idle render. It is nulled
        // whenever the content panel takes over again.
        private Runnable redrawBrandLayout = null;
        // Width reserved for the idle tap zone when the free layout is rendered.
        private int brandLayoutReserve = 0;
        /**
         * Whether the current screen lets the loyalty overlay appear; set by placeLoyaltyCard.
         */
        private boolean loyaltyOverlayAllowed = false;
        /**
         * Footer rows of the last strip built. The next strip compares against them to fade in new
         * stats.
         */
        private List<SummaryFooterRow> shownBreakdown = new ArrayList<>();
        /**
         * True when a summary was already showing, so breakdown changes are animated instead of
         * appearing at once.
         */
        private boolean animateBreakdownChanges = false;
        /**
         * URL the asynchronous logo load must still match when it lands. Non-brand screens set it
         * to "", so late loads are ignored.
         */
        private String currentLogoUrl = "";
        /**
         * List key of the running carousel. Pending advances and callbacks compare against it and
         * stop when it has changed.
         */
        private String currentBackgroundMediaKey = "";
        private String currentIdleScreenLayout = "framed";
        private final List<BackgroundMediaItem> currentBackgroundMediaItems = new ArrayList<>();
        /**
         * File names needed by the idle and success screens. Their union becomes
         * activeBackgroundMediaFiles, which the download thread reads (hence volatile), and any
         * other file in the cache directory is deleted.
         */
        private Set<String> idleBackgroundMediaFiles = new HashSet<>();
        private Set<String> successBackgroundMediaFiles = new HashSet<>();
        private volatile Set<String> activeBackgroundMediaFiles = new HashSet<>();
        /**
         * Index of the item on screen; it wraps with the modulo in showBackgroundCarouselItem.
         */
        private int currentBackgroundMediaIndex = 0;
        /**
         * Completed plays of the current video, compared with its loopCount before advancing.
         */
        private int currentBackgroundVideoLoopCount = 0;
        /**
         * A generation counter for background items, which can tell a later item change apart from
         * an earlier one.
         * Raised on every shown item; pending callbacks compare against it to drop stale results.
         */
        private int backgroundItemGeneration = 0;
        /**
         * True when the running carousel came from an idle screen; only then is its position
         * remembered for resuming.
         */
        private boolean currentBackgroundIsIdle = false;
        /**
         * Remembers where an idle carousel was when it was replaced, so the same list can start
         * again from there.
         */
        private final CarouselPlayback.ResumePosition idleCarouselResume =
                new CarouselPlayback.ResumePosition();
        /**
         * Decoded background photos, keyed by source.
         * With the default entry size of 1, this holds at most three decoded photos, counted by
         * entries, not bytes.
         */
        private final LruCache<String, Drawable> decodedBackgroundPhotos =
                new LruCache<>(MAX_DECODED_BACKGROUND_PHOTOS);
        /**
         * Decoded cart logos, keyed by URL.
         * The default LruCache sizeOf counts entries, so at most two logo bitmaps are kept,
         * whatever their byte size.
         */
        private final LruCache<String, Bitmap> cartLogos =
                new LruCache<>(2);
        /**
         * Logos currently being loaded, by URL.
         * Guards against starting a second fetch for a url that is already loading. It is only
         * touched on the main thread.
         */
        private final Set<String> loadingCartLogos =
                new HashSet<>();
        // Pending decode callbacks by source.
        private final Map<String, List<Consumer<Drawable>>>
                pendingBackgroundPhotoDecodes = new HashMap<>();
        /**
         * Last valid #rrggbb background, lowercased, reused by clearValue; empty means the theme
         * default.
         */
        private String presentationBackgroundColor = "";
        private String presentationTheme = "dark";
        private boolean brandedScreenHasMedia = false;
        private boolean currentSummaryLightTheme = false;
        /**
         * Palette of the current non-idle screen; the themed colour helpers prefer it over the
         * light or dark defaults.
         */
        private DisplayPalette currentPalette = null;
        // Whether the idle view currently offers the loyalty tap zone.
        private boolean loyaltyOnIdleView = false;
        /**
         * Palette from the last idle screen call, used by memberColor for the member screen and
         * the idle card.
         */
        private DisplayPalette idlePalette = null;
        /**
         * Idle media held back while a member screen covers the idle view; resumeIdleCarousel
         * restarts it.
         */
        private List<BackgroundMediaItem> pausedIdleMediaItems = null;
        /**
         * Colour restored to the wordmark when no member screen is up.
         */
        private int idleWordmarkColor = -1;
        /**
         * Root background saved when a member screen first fills it, put back when it stops.
         */
        private Drawable idleRootBackground = null;
        private boolean memberFillsScreen = false;
        // Whether the idle screen uses the light theme.
        private boolean idleLightTheme = false;
        /**
         * The first transition applies its content without fading.
         */
        private boolean isFirstShow = true;
        /**
         * Set just after showPaymentSuccess, so the next summary fades in rather than jumping.
         */
        private boolean paymentSuccessVisible = false;
        /**
         * At least 1; it grows on displays wider than 800 dp and multiplies every scaledDp and
         * scaled size.
         */
        private float displayScale = 1.0F;
        /**
         * Initialized with the fields in the constructor, before onCreate, so it serves as a
         * placeholder logo from the start.
         */
        private final Drawable appIcon = loadAppIcon();
        // Per-role Geist typefaces resolved once at construction, falling back to the
        // system sans-serif when a font resource can't be resolved.
        private Typeface geistRegular, geistMedium, geistBold;

        // Active faces chosen per the customer screen's font family.
        private Typeface activeRegular, activeMedium, activeBold;

        // Pixel size of this secondary display.
        private int displayWidthPx;
        private int displayHeightPx;
        /**
         * Fixed for the life of the presentation; setContentScale dismisses the presentation so a
         * new one picks up a changed value.
         */
        private final float contentScale;

        /**
         * Loads fonts by resource name with system fallbacks, reads the display's real size, and
         * derives displayScale and contentScale once. Both feed scaledDp, so later size changes
         * need a new presentation.
         */
        CustomerPresentation(Context context, Display display) {
            super(context, display);
            float storedScale = getContentScale(context);

            try {
                // getIdentifier returns 0 for a missing resource, which the checks below skip.
                int regularId = context.getResources().getIdentifier("geist_regular", "font", context.getPackageName());
                int mediumId = context.getResources().getIdentifier("geist_medium", "font", context.getPackageName());
                int boldId = context.getResources().getIdentifier("geist_bold", "font", context.getPackageName());
                if (regularId != 0) geistRegular = context.getResources().getFont(regularId);
                if (mediumId != 0) geistMedium = context.getResources().getFont(mediumId);
                if (boldId != 0) geistBold = context.getResources().getFont(boldId);
            } catch (RuntimeException e) {
                Log.w(TAG, "Could not load Geist fonts, falling back to system sans-serif", e);
            }

            if (geistRegular == null) geistRegular = Typeface.create("sans-serif", Typeface.NORMAL);
            if (geistMedium == null) geistMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
            if (geistBold == null) geistBold = Typeface.create("sans-serif", Typeface.BOLD);
            activeRegular = geistRegular; activeMedium = geistMedium; activeBold = geistBold;
            Point size = new Point();
            // The real size includes system decorations, so it is the full panel the presentation
            // covers.
            display.getRealSize(size);
            displayWidthPx = size.x;
            displayHeightPx = size.y;

            // T2s_LITE takes its density from the presentation's own context.
            float layoutDensity;
            // One device model takes its density from the presentation's own context instead of
            // the passed one.
            if ("T2s_LITE".equalsIgnoreCase(Build.MODEL)) {
                layoutDensity = getContext().getResources().getDisplayMetrics().density;
            } else {
                layoutDensity = context.getResources().getDisplayMetrics().density;
            }
            // Scale up on displays wider than 800dp; cap content scale by a 360dp height.
            float widthDp = size.x / layoutDensity;
            // For example, 1920 px at density 1.5 is 1280 dp, giving a displayScale of 1.6; at 800
            // dp or less it stays 1.
            displayScale = Math.max(1f, widthDp / 800f);
            // The height in dp is divided by displayScale and then by 360, floored at 1 and capped
            // by storedScale. For example, 1080 / 1.0 / 2.4 / 360 = 1.25, so contentScale = min(storedScale, 1.25).
            contentScale = Math.min(storedScale, Math.max(1f, size.y / layoutDensity / displayScale / 360f));
        }

        /**
         * Builds the whole view tree once. The root frame holds, from back to front, a rounded
         * background frame (video, photo, shade), the content column, the free-layout overlay, the
         * wordmark, the tap zone and the loyalty overlay. It ends on a dark blank screen.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            int defaultRootPadH = scaledDp(24);
            int defaultRootPadV = scaledDp(24);
            defaultRootPadHPx = defaultRootPadH;
            defaultRootPadVPx = defaultRootPadV;

            rootView = new FrameLayout(getContext());
            rootView.setBackgroundColor(Color.parseColor("#0C0C0E"));
            rootView.setPadding(defaultRootPadH, defaultRootPadV, defaultRootPadH, defaultRootPadV);

            // Starts hidden at zero alpha; it becomes visible only when a background photo or
            // video is shown.
            idleBackgroundFrameView = new FrameLayout(getContext());
            idleBackgroundFrameView.setVisibility(View.GONE);
            idleBackgroundFrameView.setAlpha(0f);
            idleBackgroundFrameView.setClipToOutline(true);
            GradientDrawable idleFrameBg = new GradientDrawable();
            idleFrameBg.setColor(Color.parseColor("#0C0C0E"));
            idleFrameBg.setCornerRadius(scaledDp(30));
            idleBackgroundFrameView.setBackground(idleFrameBg);
            FrameLayout.LayoutParams idleBackgroundFrameLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            idleBackgroundFrameView.setLayoutParams(idleBackgroundFrameLp);

            idleBackgroundImageView = new ImageView(getContext());
            idleBackgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            idleBackgroundImageView.setVisibility(View.GONE);
            idleBackgroundImageView.setAlpha(0f);
            idleBackgroundImageView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            idleBackgroundVideoView = new VideoView(getContext());
            idleBackgroundVideoView.setVisibility(View.GONE);
            idleBackgroundVideoView.setAlpha(0f);
            idleBackgroundVideoView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            idleBackgroundShadeView = new View(getContext());
            idleBackgroundShadeView.setVisibility(View.GONE);
            idleBackgroundShadeView.setAlpha(0f);
            idleBackgroundShadeView.setBackgroundColor(Color.argb(130, 0, 0, 0));
            idleBackgroundShadeView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            contentPanel = new LinearLayout(getContext());
            contentPanel.setOrientation(LinearLayout.VERTICAL);
            contentPanel.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams contentLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            contentPanel.setLayoutParams(contentLp);

            restaurantLogoView = new ImageView(getContext());
            restaurantLogoView.setAdjustViewBounds(true);
            restaurantLogoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            restaurantLogoView.setPadding(0, 0, 0, 0);
            // The app icon stays as a placeholder until a remote logo arrives or another screen
            // replaces it.
            if (appIcon != null) restaurantLogoView.setImageDrawable(appIcon);
            defaultLogoSizePx = scaledDp(80);
            LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(defaultLogoSizePx, defaultLogoSizePx);
            logoLp.bottomMargin = scaledDp(16);
            restaurantLogoView.setLayoutParams(logoLp);

            titleView = new TextView(getContext());
            titleView.setTextColor(Color.WHITE);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaled(48f));
            titleView.setTypeface(activeBold);
            titleView.setLetterSpacing(-0.01f);
            titleView.setGravity(Gravity.CENTER);
            titleView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            amountView = new TextView(getContext());
            amountView.setTextColor(Color.parseColor("#ECECEC"));
            amountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaled(36f));
            amountView.setTypeface(activeMedium);
            amountView.setPadding(0, scaledDp(6), 0, scaledDp(4));
            amountView.setGravity(Gravity.CENTER);
            amountView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            hintView = new TextView(getContext());
            hintView.setTextColor(Color.parseColor("#636363"));
            hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaled(17f));
            hintView.setTypeface(activeRegular);
            hintView.setPadding(0, scaledDp(4), 0, 0);
            hintView.setGravity(Gravity.CENTER);
            hintView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            progressLabelView = new TextView(getContext());
            progressLabelView.setTextColor(Color.parseColor("#D8BE98"));
            progressLabelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaled(16f));
            progressLabelView.setTypeface(activeMedium);
            progressLabelView.setPadding(0, 0, 0, scaledDp(10));
            progressLabelView.setGravity(Gravity.CENTER);
            progressLabelView.setVisibility(View.GONE);
            progressLabelView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            recapPanelView = new LinearLayout(getContext());
            recapPanelView.setOrientation(LinearLayout.VERTICAL);
            recapPanelView.setPadding(0, scaledDp(16), 0, 0);
            recapPanelView.setVisibility(View.GONE);
            recapPanelView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            readerInstructionView = new FrameLayout(getContext());
            GradientDrawable readerBg = new GradientDrawable();
            readerBg.setColor(Color.parseColor("#1D1D1D"));
            readerBg.setStroke(dp(1), Color.parseColor("#3E3E3E"));
            readerBg.setCornerRadius(scaledDp(22));
            readerInstructionView.setBackground(readerBg);
            readerInstructionView.setVisibility(View.GONE);
            LinearLayout.LayoutParams readerLp = new LinearLayout.LayoutParams(scaledDp(108), scaledDp(108));
            readerLp.gravity = Gravity.CENTER_HORIZONTAL;
            readerLp.bottomMargin = scaledDp(18);
            readerInstructionView.setLayoutParams(readerLp);

            readerIconView = new ImageView(getContext());
            readerIconView.setAdjustViewBounds(true);
            readerIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            readerIconView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            // A missing drawable gives id 0, and getDrawable then throws a runtime exception that
            // is logged and swallowed, leaving the view empty.
            try {
                int resId = getContext().getResources().getIdentifier(
                        "ic_credit_card", "drawable", getContext().getPackageName());
                Drawable d = getContext().getResources().getDrawable(resId, null);
                if (d != null) readerIconView.setImageDrawable(d);
            } catch (RuntimeException e) {
                Log.w(TAG, "Could not load reader instruction icon", e);
            }
            FrameLayout.LayoutParams readerIconLp = new FrameLayout.LayoutParams(scaledDp(54), scaledDp(54));
            readerIconLp.gravity = Gravity.CENTER;
            readerIconView.setLayoutParams(readerIconLp);
            readerInstructionView.addView(readerIconView);

            // This child order is the base order that restoreBaseContent rebuilds for every
            // screen.
            contentPanel.addView(restaurantLogoView);
            contentPanel.addView(progressLabelView);
            contentPanel.addView(readerInstructionView);
            contentPanel.addView(titleView);
            contentPanel.addView(amountView);
            contentPanel.addView(hintView);
            contentPanel.addView(recapPanelView);

            brandLayoutOverlayView = new FrameLayout(getContext());
            brandLayoutOverlayView.setVisibility(View.GONE);
            brandLayoutOverlayView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            qualezoBrandView = new ImageView(getContext());
            qualezoBrandView.setAdjustViewBounds(true);
            qualezoBrandView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            try {
                int resId = getContext().getResources().getIdentifier(
                        "qualezo_logo", "drawable", getContext().getPackageName());
                Drawable qualezoLogo = getContext().getResources().getDrawable(resId, null);
                if (qualezoLogo != null) {
                    qualezoBrandView.setImageDrawable(qualezoLogo);
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "Could not load qualezo_logo drawable", e);
            }
            qualezoBrandView.setAlpha(1f);
            qualezoBrandView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            // The wordmark box is 2.15:1, for example 40 by 86 dp at scale 1, anchored
            // bottom-right.
            int brandSide = scaledDp(40);
            FrameLayout.LayoutParams brandLp = new FrameLayout.LayoutParams(
                    (int) (brandSide * 2.15f),
                    brandSide
            );
            brandLp.gravity = Gravity.END | Gravity.BOTTOM;
            qualezoBrandView.setLayoutParams(brandLp);

            tapZoneView = new FrameLayout(getContext());
            int tapZoneWidth = scaledDp(350);
            int tapZoneHeight = scaledDp(340);
            FrameLayout.LayoutParams tapZoneLp = new FrameLayout.LayoutParams(tapZoneWidth, tapZoneHeight);
            // On wide displays the tap zone is centred vertically; on the rest it sits in the
            // bottom-right corner.
            if (displayScale <= 1f) {
                tapZoneLp.gravity = Gravity.END | Gravity.BOTTOM;
                tapZoneLp.setMargins(0, 0, scaledDp(16), scaledDp(14));
            } else {
                tapZoneLp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                tapZoneLp.setMargins(0, 0, scaledDp(16), 0);
            }
            tapZoneView.setLayoutParams(tapZoneLp);
            GradientDrawable tapBg = new GradientDrawable();
            tapBg.setColor(Color.parseColor("#1D1D1D"));
            tapBg.setStroke(dp(2), Color.parseColor("#D3D3D3"));
            tapBg.setCornerRadius(dp(8));
            tapZoneView.setBackground(tapBg);

            tapGlowView = new View(getContext());
            GradientDrawable glowBg = new GradientDrawable();
            glowBg.setColor(Color.TRANSPARENT);
            glowBg.setStroke(dp(4), Color.parseColor("#FFFFFF"));
            glowBg.setCornerRadius(dp(10));
            tapGlowView.setBackground(glowBg);
            tapGlowView.setAlpha(0f);
            FrameLayout.LayoutParams glowLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            // Negative margins let the glow ring extend 3 scaled dp past the tap zone's edge.
            glowLp.setMargins(scaledDp(-3), scaledDp(-3), scaledDp(-3), scaledDp(-3));
            tapGlowView.setLayoutParams(glowLp);

            tapPulseView = new View(getContext());
            GradientDrawable tapPulseBg = new GradientDrawable();
            tapPulseBg.setColor(Color.TRANSPARENT);
            tapPulseBg.setStroke(dp(2), Color.parseColor("#ECECEC"));
            tapPulseBg.setCornerRadius(dp(8));
            tapPulseView.setBackground(tapPulseBg);
            tapPulseView.setAlpha(0f);
            tapPulseView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));

            LinearLayout paymentIconsRow = new LinearLayout(getContext());
            paymentIconsRow.setOrientation(LinearLayout.HORIZONTAL);
            paymentIconsRow.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams paymentIconsLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            paymentIconsLp.gravity = Gravity.CENTER;
            paymentIconsRow.setLayoutParams(paymentIconsLp);

            nfcIconView = new ImageView(getContext());
            nfcIconView.setAdjustViewBounds(true);
            nfcIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            try {
                int resId = getContext().getResources().getIdentifier(
                        "ic_contactless", "drawable", getContext().getPackageName());
                Drawable d = getContext().getResources().getDrawable(resId, null);
                if (d != null) nfcIconView.setImageDrawable(d);
            } catch (RuntimeException e) {
                Log.w(TAG, "Could not load ic_contactless drawable", e);
            }
            int nfcIconSize = scaledDp(72);
            LinearLayout.LayoutParams nfcIconLp = new LinearLayout.LayoutParams(nfcIconSize, nfcIconSize);
            nfcIconView.setLayoutParams(nfcIconLp);

            cardIconView = new ImageView(getContext());
            cardIconView.setAdjustViewBounds(true);
            cardIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            try {
                int resId = getContext().getResources().getIdentifier(
                        "ic_credit_card", "drawable", getContext().getPackageName());
                Drawable d = getContext().getResources().getDrawable(resId, null);
                if (d != null) cardIconView.setImageDrawable(d);
            } catch (RuntimeException e) {
                Log.w(TAG, "Could not load ic_credit_card drawable", e);
            }
            int cardIconSize = scaledDp(56);
            LinearLayout.LayoutParams cardIconLp = new LinearLayout.LayoutParams(cardIconSize, cardIconSize);
            cardIconLp.leftMargin = scaledDp(12);
            cardIconView.setLayoutParams(cardIconLp);

            paymentIconsRow.addView(cardIconView);
            paymentIconsRow.addView(nfcIconView);
            tapPaymentIconsView = paymentIconsRow;

            int tapMarkSize = scaledDp(88);
            float tapMarkSide = tapMarkSize;
            int tapOuterSide = AppClipOutlineView.outerSide(tapMarkSide);
            tapLoyaltyMarkView = new FrameLayout(getContext());
            FrameLayout.LayoutParams tapLoyaltyMarkLp = new FrameLayout.LayoutParams(
                    tapOuterSide,
                    tapOuterSide
            );
            tapLoyaltyMarkLp.gravity = Gravity.CENTER;
            tapLoyaltyMarkView.setLayoutParams(tapLoyaltyMarkLp);
            tapLoyaltyMarkView.setVisibility(View.GONE);

            tapLoyaltyMarkView.addView(
                    new AppClipOutlineView(getContext(), tapMarkSide, Color.parseColor("#FFC469")),
                    new FrameLayout.LayoutParams(
                            tapOuterSide,
                            tapOuterSide
                    ));

            tapLoyaltyIconView = new ImageView(getContext());
            tapLoyaltyIconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            tapLoyaltyIconView.setImageDrawable(loadQualezoConsumerAppIcon());
            GradientDrawable iconClip = new GradientDrawable();
            // Rounds the icon's corners to 0.2237 of its side, for example about 20 px on a 88 px
            // icon.
            iconClip.setCornerRadius(tapMarkSide * 0.2237f);
            tapLoyaltyIconView.setBackground(iconClip);
            tapLoyaltyIconView.setClipToOutline(true);
            FrameLayout.LayoutParams tapLoyaltyIconLp = new FrameLayout.LayoutParams(tapMarkSize, tapMarkSize);
            tapLoyaltyIconLp.gravity = Gravity.CENTER;
            tapLoyaltyMarkView.addView(tapLoyaltyIconView, tapLoyaltyIconLp);

            nfcLabelView = new TextView(getContext());
            nfcLabelView.setText("Tap to pay");
            nfcLabelView.setTextColor(Color.parseColor("#A7A7A7"));
            nfcLabelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaled(15f));
            nfcLabelView.setTypeface(activeMedium);
            nfcLabelView.setLetterSpacing(0.1f);
            nfcLabelView.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams nfcLabelLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            nfcLabelLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            nfcLabelLp.bottomMargin = scaledDp(16);
            nfcLabelLp.leftMargin = scaledDp(16);
            nfcLabelLp.rightMargin = scaledDp(16);
            nfcLabelView.setLayoutParams(nfcLabelLp);

            // Back to front: glow, pulse ring, payment icons, loyalty mark, label.
            // showTapZoneIcons toggles between the middle two.
            tapZoneView.addView(tapGlowView);
            tapZoneView.addView(tapPulseView);
            tapZoneView.addView(paymentIconsRow);
            tapZoneView.addView(tapLoyaltyMarkView);
            tapZoneView.addView(nfcLabelView);

            idleBackgroundFrameView.addView(idleBackgroundVideoView);
            idleBackgroundFrameView.addView(idleBackgroundImageView);
            idleBackgroundFrameView.addView(idleBackgroundShadeView);
            rootView.addView(idleBackgroundFrameView);
            rootView.addView(contentPanel);
            rootView.addView(brandLayoutOverlayView);
            rootView.addView(qualezoBrandView);
            rootView.addView(tapZoneView);

            loyaltyOverlayView = new FrameLayout(getContext());
            FrameLayout.LayoutParams loyaltyLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            loyaltyLp.gravity = Gravity.END | Gravity.TOP;
            loyaltyLp.topMargin = scaledDp(24);
            loyaltyLp.rightMargin = scaledDp(24);
            loyaltyOverlayView.setLayoutParams(loyaltyLp);
            loyaltyOverlayView.setVisibility(View.GONE);
            // Added last, so it sits above every other view unless bringToFront reorders them
            // later.
            rootView.addView(loyaltyOverlayView);

            setContentView(rootView);
            // Leaves a valid dark screen before any call arrives, and consumes isFirstShow, so the
            // next screen fades.
            showBlank(new PresentationStyle("dark", ""));
        }

        /**
         * Fades the content, wordmark and tap zone out, applies the new content in the tap zone's
         * end action, then fades back in only the views left visible. The first call applies at
         * once. The item preview auto-scroll is cancelled and the success flag cleared before any
         * fade.
         */
        private void transitionTo(Runnable applyContent) {
            cancelItemPreviewAutoScroll();
            paymentSuccessVisible = false;
            if (isFirstShow) {
                isFirstShow = false;
                applyContent.run();
                return;
            }
            contentPanel.animate().alpha(0f).setDuration(FADE_DURATION).start();
            qualezoBrandView.animate().alpha(0f).setDuration(100L).start();
            tapZoneView.animate()
                    .alpha(0f).setDuration(FADE_DURATION)
                    .withEndAction(() -> {
                        applyContent.run();
                        contentPanel.animate().alpha(1f).setDuration(FADE_DURATION).start();
                        // A tap zone hidden by the new content keeps alpha 0 until
                        // updateIdleLoyaltyTap or a payment screen resets it to 1.
                        if (tapZoneView.getVisibility() == View.VISIBLE) {
                            tapZoneView.animate().alpha(1f).setDuration(FADE_DURATION).start();
                        }
                        if (qualezoBrandView.getVisibility() == View.VISIBLE) {
                            qualezoBrandView.animate().alpha(1f).setDuration(100L).start();
                        } else {
                            qualezoBrandView.setAlpha(1f);
                        }
                    })
                    .start();
        }

        /**
         * Cancels running fades and snaps every alpha to 1 before applying. Used for item previews
         * and for summaries not leaving payment success.
         */
        private void applyImmediately(Runnable applyContent) {
            cancelItemPreviewAutoScroll();
            isFirstShow = false;
            paymentSuccessVisible = false;
            contentPanel.animate().cancel();
            tapZoneView.animate().cancel();
            qualezoBrandView.animate().cancel();
            contentPanel.setAlpha(1f);
            tapZoneView.setAlpha(1f);
            qualezoBrandView.setAlpha(1f);
            applyContent.run();
        }

        /**
         * Summaries usually swap instantly, but fade when they replace the payment success screen.
         */
        private void applyImmediatelyOrFadeFromPaymentSuccess(Runnable applyContent) {
            if (paymentSuccessVisible) {
                transitionTo(applyContent);
                return;
            }
            applyImmediately(applyContent);
        }

        void setIdleTapLabel(String tapLabel) {
            idleTapLabel = tapLabel == null ? "" : tapLabel;
        }

        void setIdlePalette(DisplayPalette palette) {
            idlePalette = palette;
        }

        /**
         * Returns the horizontal pixels the idle tap zone takes at the right edge: its width,
         * right margin and 24 scaled dp of gap. It returns 0 before onCreate, when there is no
         * tap label, or while a loyalty card is set. With the onCreate sizes this is about
         * scaledDp(350 + 16 + 24) = scaledDp(390).
         */
        private int idleTapZoneReserve() {
            if (tapZoneView == null || idleTapLabel.isEmpty() || loyaltyCard != null) {
                return 0;
            }
            FrameLayout.LayoutParams tapLp = (FrameLayout.LayoutParams) tapZoneView.getLayoutParams();
            return tapLp.width + tapLp.rightMargin + scaledDp(24);
        }

        /**
         * Does nothing unless an idle screen is drawn on the idle view. With a label and no
         * loyalty card it styles and shows the tap zone; otherwise it hides a tap zone that shows
         * the loyalty mark.
         */
        private void updateIdleLoyaltyTap() {
            if (!idleScreenDrawn || !loyaltyOnIdleView || tapZoneView == null) {
                return;
            }
            // Re-run the brand layout when the reserve it was drawn for has changed.
            if (redrawBrandLayout != null && brandLayoutOverlayView.getVisibility() == View.VISIBLE
                    && idleTapZoneReserve() != brandLayoutReserve) {
                redrawBrandLayout.run();
            }
            if (idleTapLabel.isEmpty() || loyaltyCard != null) {
                // No label, or a loyalty card is shown: hide the loyalty tap zone if it is up.
                if (tapZoneView.getVisibility() == View.VISIBLE && tapLoyaltyMarkView.getVisibility() == View.VISIBLE) {
                    tapZoneView.setVisibility(View.GONE);
                    contentPanel.setPadding(0, 0, 0, 0);
                    qualezoBrandView.setVisibility(View.VISIBLE);
                }
                return;
            }
            // Reserve the zone's width plus a gap on the content panel's right.
            FrameLayout.LayoutParams zoneParams = (FrameLayout.LayoutParams) tapZoneView.getLayoutParams();
            contentPanel.setPadding(0, 0, zoneParams.width + zoneParams.rightMargin + scaledDp(24), 0);
            qualezoBrandView.setVisibility(View.GONE);
            stopTapZonePulse();
            showTapZoneIcons(true);
            // Translucent fill with a border in the label color.
            GradientDrawable bg = (GradientDrawable) tapZoneView.getBackground();
            // Alpha 51 of 255 gives a fill of about 20 % grey.
            bg.setColor(Color.argb(51, 128, 128, 128));
            // The stroke keeps the label colour's RGB and sets alpha 0xB3 (179 of 255, about 70
            // %).
            bg.setStroke(dp(2), (idleTapTextColor & 0xFFFFFF) | 0xB3000000);
            // Light text over media gets a dark drop shadow.
            nfcLabelView.setTextColor(idleTapTextColor);
            // A shadow is added only over media and only for light text, with luminance above 0.5.
            if (idleTapOverMedia && Color.luminance(idleTapTextColor) > 0.5f) {
                nfcLabelView.setShadowLayer(scaledDp(6), 0, scaledDp(1), Color.argb(170, 0, 0, 0));
            } else {
                nfcLabelView.setShadowLayer(0, 0, 0, 0);
            }
            nfcLabelView.setText(idleTapLabel);
            tapZoneView.setAlpha(1f);
            tapZoneView.setVisibility(View.VISIBLE);
        }

        // Show the loyalty mark when requested and it has an icon, otherwise the payment icons.
        private void showTapZoneIcons(boolean showLoyalty) {
            // Falls back to the payment icons when the loyalty icon drawable failed to load.
            boolean loyalty = showLoyalty && tapLoyaltyIconView.getDrawable() != null;
            tapLoyaltyMarkView.setVisibility(loyalty ? View.VISIBLE : View.GONE);
            tapPaymentIconsView.setVisibility(loyalty ? View.GONE : View.VISIBLE);
        }

        // Repeating pulse on the tap zone's ring, glow and NFC icon.
        private void startTapZonePulse() {
            if (tapPulseView == null || tapGlowView == null || nfcIconView == null) {
                return;
            }
            // Does nothing while running, so repeated screens don't stack animators.
            if (tapPulseAnimator != null && tapPulseAnimator.isStarted()) {
                return;
            }

            tapPulseView.setAlpha(0.18f);
            tapPulseView.setScaleX(1f);
            tapPulseView.setScaleY(1f);
            tapGlowView.setAlpha(0f);
            tapGlowView.setScaleX(1f);
            tapGlowView.setScaleY(1f);
            nfcIconView.setAlpha(1f);

            ObjectAnimator pulseAlpha = ObjectAnimator.ofFloat(tapPulseView, View.ALPHA, 0.18f, 0.68f, 0.18f);
            ObjectAnimator pulseScaleX = ObjectAnimator.ofFloat(tapPulseView, View.SCALE_X, 1f, 1.045f, 1f);
            ObjectAnimator pulseScaleY = ObjectAnimator.ofFloat(tapPulseView, View.SCALE_Y, 1f, 1.045f, 1f);
            ObjectAnimator glowAlpha = ObjectAnimator.ofFloat(tapGlowView, View.ALPHA, 0f, 0.22f, 0f);
            ObjectAnimator glowScaleX = ObjectAnimator.ofFloat(tapGlowView, View.SCALE_X, 1f, 1.025f, 1f);
            ObjectAnimator glowScaleY = ObjectAnimator.ofFloat(tapGlowView, View.SCALE_Y, 1f, 1.025f, 1f);
            ObjectAnimator iconAlpha = ObjectAnimator.ofFloat(nfcIconView, View.ALPHA, 0.62f, 1f, 0.62f);

            ObjectAnimator[] animators = new ObjectAnimator[] {
                pulseAlpha, pulseScaleX, pulseScaleY, glowAlpha, glowScaleX, glowScaleY, iconAlpha,
            };
            for (ObjectAnimator animator : animators) {
                // Each animator goes there and back within 1350 ms, so an infinite restart is
                // seamless.
                animator.setDuration(1350);
                animator.setRepeatCount(ObjectAnimator.INFINITE);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
            }

            tapPulseAnimator = new AnimatorSet();
            tapPulseAnimator.playTogether(pulseAlpha, pulseScaleX, pulseScaleY, glowAlpha, glowScaleX, glowScaleY, iconAlpha);
            tapPulseAnimator.start();
        }

        /**
         * Cancels the set and resets every animated property, so the next screen starts from a
         * still tap zone.
         */
        private void stopTapZonePulse() {
            if (tapPulseAnimator != null) {
                tapPulseAnimator.cancel();
                tapPulseAnimator = null;
            }
            if (tapPulseView != null) {
                tapPulseView.setAlpha(0f);
                tapPulseView.setScaleX(1f);
                tapPulseView.setScaleY(1f);
            }
            if (tapGlowView != null) {
                tapGlowView.setAlpha(0f);
                tapGlowView.setScaleX(1f);
                tapGlowView.setScaleY(1f);
            }
            if (nfcIconView != null) {
                nfcIconView.setAlpha(1f);
            }
        }

        private void applyPresentationBackgroundColor(String backgroundColor) {
            applyPresentationBackgroundColor(backgroundColor, "dark", false);
        }

        /**
         * With media the root turns black and the stored background colour is left unchanged.
         * Otherwise only a #RRGGBB string is accepted: for example, "#fff" or "#AABBCCDD" fall
         * back to the theme colour and clear the stored one.
         */
        private void applyPresentationBackgroundColor(String backgroundColor, String theme, boolean hasRichMedia) {
            presentationTheme = "light".equalsIgnoreCase(theme) ? "light" : "dark";
            brandedScreenHasMedia = hasRichMedia;
            if (hasRichMedia) {
                // Media fills the frame; use a black root.
                rootView.setBackgroundColor(Color.BLACK);
                setIdleBackgroundFrameBackground("#0C0C0E", "#262626");
                return;
            }
            if (backgroundColor == null || !backgroundColor.matches("^#[0-9a-fA-F]{6}$")) {
                presentationBackgroundColor = "";
                String fallback = "light".equals(presentationTheme) ? "#F8FAFC" : "#0C0C0E";
                rootView.setBackgroundColor(Color.parseColor(fallback));
                setIdleBackgroundFrameBackground(fallback, fallback);
                return;
            }
            // Lowercased, so clearValue reuses the same string form.
            presentationBackgroundColor = backgroundColor.toLowerCase();
            rootView.setBackgroundColor(Color.parseColor(presentationBackgroundColor));
            setIdleBackgroundFrameBackground(presentationBackgroundColor, presentationBackgroundColor);
        }

        /**
         * Resets padding to the framed layout first, because setIdleBackgroundFrameBackground
         * reads the layout mode.
         */
        private void applySummaryOuterBackground(String theme) {
            applyDefaultRootPadding();
            presentationTheme = "light".equalsIgnoreCase(theme) ? "light" : "dark";
            brandedScreenHasMedia = false;
            if (currentPalette != null) {
                rootView.setBackgroundColor(Color.parseColor(currentPalette.background));
                setIdleBackgroundFrameBackground(currentPalette.background, currentPalette.background);
                return;
            }
            rootView.setBackgroundColor(Color.BLACK);
            setIdleBackgroundFrameBackground("#0C0C0E", "#262626");
        }

        /**
         * Reads currentIdleScreenLayout, so callers set the layout before styling the frame:
         * full-screen gets no stroke and no corner radius.
         */
        private void setIdleBackgroundFrameBackground(String color, String strokeColor) {
            GradientDrawable frameBg = new GradientDrawable();
            boolean fullScreen = "full-screen".equals(currentIdleScreenLayout);
            frameBg.setColor(Color.parseColor(color));
            frameBg.setStroke(fullScreen ? 0 : dp(1), Color.parseColor(strokeColor));
            frameBg.setCornerRadius(fullScreen ? 0 : scaledDp(30));
            idleBackgroundFrameView.setBackground(frameBg);
        }

        /**
         * Also resets the layout mode to framed, which the frame styling below depends on.
         */
        private void applyDefaultRootPadding() {
            currentIdleScreenLayout = "framed";
            rootView.setPadding(defaultRootPadHPx, defaultRootPadVPx, defaultRootPadHPx, defaultRootPadVPx);
            idleBackgroundFrameView.setClipToOutline(true);
        }

        /**
         * Anything other than "full-screen" falls back to the padded, framed layout.
         */
        private void applyIdleScreenLayout(String idleScreenLayout) {
            currentIdleScreenLayout = "full-screen".equals(idleScreenLayout) ? "full-screen" : "framed";
            if ("full-screen".equals(currentIdleScreenLayout)) {
                rootView.setPadding(0, 0, 0, 0);
            } else {
                rootView.setPadding(defaultRootPadHPx, defaultRootPadVPx, defaultRootPadHPx, defaultRootPadVPx);
            }
            idleBackgroundFrameView.setClipToOutline(true);
        }

        /**
         * Accepts only #RRGGBB; any other format returns the given default.
         */
        private int parseDisplayTextColor(String value, int defaultColor) {
            if (value == null || !value.matches("^#[0-9a-fA-F]{6}$")) {
                return defaultColor;
            }
            return Color.parseColor(value);
        }

        private boolean isLightPresentation(PresentationStyle style) {
            return style != null && "light".equals(style.theme);
        }

        /**
         * The padding reset must come before the background call, because it sets the framed mode
         * that the frame styling reads.
         */
        private void applyPresentationStyle(PresentationStyle style) {
            currentPalette = style == null ? null : style.palette;
            // The summary light flag changes only when a palette is present; otherwise it keeps
            // its previous value.
            if (currentPalette != null) currentSummaryLightTheme = currentPalette.light;
            applyDefaultRootPadding();
            applyPresentationFontFamily(style == null ? "modern" : style.fontFamily);
            applyPresentationBackgroundColor(
                style == null ? "" : style.backgroundColor,
                style == null ? "dark" : style.theme,
                false
            );
        }

        /**
         * Mono, serif and rounded use system families with medium mapped to normal weight; modern
         * uses the bundled or fallback faces. Only the five persistent text views are retyped
         * here; views built later read the active fields.
         */
        private void applyPresentationFontFamily(String fontFamily) {
            String family = normalizeFontFamily(fontFamily);
            if ("mono".equals(family)) {
                activeRegular = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
                activeMedium = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
                activeBold = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
            } else if ("serif".equals(family)) {
                activeRegular = Typeface.create("serif", Typeface.NORMAL);
                activeMedium = Typeface.create("serif", Typeface.NORMAL);
                activeBold = Typeface.create("serif", Typeface.BOLD);
            } else if ("rounded".equals(family)) {
                activeRegular = Typeface.create("sans-serif-rounded", Typeface.NORMAL);
                activeMedium = Typeface.create("sans-serif-rounded", Typeface.NORMAL);
                activeBold = Typeface.create("sans-serif-rounded", Typeface.BOLD);
            } else {
                activeRegular = geistRegular;
                activeMedium = geistMedium;
                activeBold = geistBold;
            }

            titleView.setTypeface(activeBold);
            amountView.setTypeface(activeMedium);
            hintView.setTypeface(activeRegular);
            progressLabelView.setTypeface(activeMedium);
            nfcLabelView.setTypeface(activeMedium);
        }

        private int primaryTextColor(PresentationStyle style) {
            if (style != null && style.palette != null) return Color.parseColor(style.palette.text);
            return Color.parseColor(isLightPresentation(style) ? "#171717" : "#FFFFFF");
        }

        private int secondaryTextColor(PresentationStyle style) {
            if (style != null && style.palette != null) return Color.parseColor(style.palette.textMuted);
            return Color.parseColor(isLightPresentation(style) ? "#525252" : "#AEAEAE");
        }

        /**
         * For example, at 1920x1080 the base is min(1200, 1080) / 1080 = 1.0; at 1280x800 it is
         * min(800, 800) / 1080 ≈ 0.74, before contentScale.
         */
        private float displayUnit() {
            // Scale relative to a 1080px-high reference, capped by width / 1.6, times contentScale.
            float base = Math.min(displayWidthPx / 1.6f, (float) displayHeightPx) / 1080f;
            return base * contentScale;
        }

        // `px` at 1080px-base, floored by `minDp` so it never shrinks below a readable size.
        private float displaySizePx(float px, float minDp) {
            return Math.max(minDp * getContext().getResources().getDisplayMetrics().density,
                px * displayUnit());
        }

        /**
         * A circle sized from a 92 px reference, at least 64 dp, with a check glyph at half that
         * size. The fill is the colour at alpha 0x1F and the ring at alpha 0x61.
         */
        private View createSuccessMark(int color) {
            int size = Math.round(displaySizePx(92f, 64f));
            TextView mark = new TextView(getContext());
            mark.setText("\u2713");
            mark.setGravity(Gravity.CENTER);
            mark.setTextColor(color);
            mark.setTypeface(activeBold);
            mark.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.5f);

            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor((0x1F << 24) | (color & 0xFFFFFF));
            shape.setStroke(Math.max(1, dp(1)), (0x61 << 24) | (color & 0xFFFFFF));
            mark.setBackground(shape);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.bottomMargin = scaledDp(14);
            mark.setLayoutParams(params);
            return mark;
        }

        /**
         * Picks a palette role when a palette is set, otherwise the given hex fallback.
         */
        private String colorOr(Function<DisplayPalette, String> pick, String fallback) {
            return currentPalette == null ? fallback : pick.apply(currentPalette);
        }

        /**
         * Undoes the idle loyalty styling (shadow, translucent fill) before payment screens reuse
         * the tap zone. Icon tint is cleared when there is no palette.
         */
        private void applyPaymentSurfaceColors() {
            int surface = Color.parseColor(colorOr(p -> p.surface, "#1D1D1D"));

            GradientDrawable tapBackground = (GradientDrawable) tapZoneView.getBackground();
            nfcLabelView.setShadowLayer(0, 0, 0, 0);
            tapBackground.setColor(surface);
            // Outline follows the palette text color.
            tapBackground.setStroke(dp(2), Color.parseColor(colorOr(p -> p.text, "#D3D3D3")));

            GradientDrawable readerBackground = (GradientDrawable) readerInstructionView.getBackground();
            readerBackground.setColor(surface);
            readerBackground.setStroke(dp(1), Color.parseColor(colorOr(p -> p.border, "#3E3E3E")));

            readerIconView.setColorFilter(Color.parseColor(colorOr(p -> p.text, "#FFFFFF")), PorterDuff.Mode.SRC_IN);
            ((GradientDrawable) tapGlowView.getBackground())
                .setStroke(dp(4), Color.parseColor(colorOr(p -> p.text, "#FFFFFF")));
            ((GradientDrawable) tapPulseView.getBackground())
                .setStroke(dp(2), Color.parseColor(colorOr(p -> p.text, "#ECECEC")));
            nfcLabelView.setTextColor(Color.parseColor(colorOr(p -> p.textMuted, "#A7A7A7")));

            if (currentPalette != null) {
                int icon = Color.parseColor(currentPalette.text);
                cardIconView.setColorFilter(icon, PorterDuff.Mode.SRC_IN);
                nfcIconView.setColorFilter(icon, PorterDuff.Mode.SRC_IN);
            } else {
                cardIconView.clearColorFilter();
                nfcIconView.clearColorFilter();
            }
        }

        /**
         * Tints the wordmark with the style's primary text colour.
         */
        private void applyWordmarkColor(PresentationStyle style) {
            qualezoBrandView.setColorFilter(primaryTextColor(style), PorterDuff.Mode.SRC_IN);
        }

        /**
         * An unknown or empty fit crops to fill.
         */
        private void applyBackgroundFit(String backgroundFit) {
            if ("fit-photo".equals(backgroundFit)) {
                idleBackgroundImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                return;
            }
            if ("stretch".equals(backgroundFit)) {
                idleBackgroundImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                return;
            }
            idleBackgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        /**
         * Shows or hides the photo layer. Showing also stops and hides the video, and the shade is
         * hidden in both cases.
         */
        private void setIdleBackgroundVisible(boolean visible) {
            idleBackgroundFrameView.setVisibility(visible ? View.VISIBLE : View.GONE);
            idleBackgroundFrameView.setAlpha(visible ? 1f : 0f);
            idleBackgroundImageView.setVisibility(visible ? View.VISIBLE : View.GONE);
            idleBackgroundImageView.setAlpha(visible ? 1f : 0f);
            if (visible) {
                idleBackgroundVideoView.stopPlayback();
                idleBackgroundVideoView.setVisibility(View.GONE);
                idleBackgroundVideoView.setAlpha(0f);
            }
            idleBackgroundShadeView.setVisibility(View.GONE);
            idleBackgroundShadeView.setAlpha(0f);
        }

        /**
         * Showing the video drops the photo drawable; hiding it stops playback.
         */
        private void setIdleBackgroundVideoVisible(boolean visible) {
            idleBackgroundFrameView.setVisibility(visible ? View.VISIBLE : View.GONE);
            idleBackgroundFrameView.setAlpha(visible ? 1f : 0f);
            idleBackgroundVideoView.setVisibility(visible ? View.VISIBLE : View.GONE);
            idleBackgroundVideoView.setAlpha(visible ? 1f : 0f);
            if (!visible) idleBackgroundVideoView.stopPlayback();
            if (visible) {
                idleBackgroundImageView.setImageDrawable(null);
                idleBackgroundImageView.setVisibility(View.GONE);
                idleBackgroundImageView.setAlpha(0f);
            }
        }

    /**
     * Records the idle carousel position first, because the fields it reads are reset below.
     */
    private void clearIdleBackground() {
      rememberIdleCarouselPosition();
      // Invalidates callbacks scheduled for the previous background item.
      backgroundItemGeneration++;
      currentBackgroundIsIdle = false;
      // Copied to a local before removal, so the field can be nulled after its callback is
      // cancelled.
      Runnable advanceRunnable = this.currentBackgroundAdvanceRunnable;
      if (advanceRunnable != null) {
        rootView.removeCallbacks(advanceRunnable);
        this.currentBackgroundAdvanceRunnable = null;
      }
      currentBackgroundMediaItems.clear();
      currentBackgroundMediaIndex = 0;
      currentBackgroundVideoLoopCount = 0;
      currentBackgroundMediaKey = "";
      idleBackgroundVideoView.stopPlayback();
      // Drops the completion listener, so a finishing video can no longer advance the cleared
      // list.
      idleBackgroundVideoView.setOnCompletionListener(null);
      setIdleBackgroundVideoVisible(false);
      setIdleBackgroundVisible(false);
    }

    private void animateVisibility(View view, int visibility, float targetAlpha) {
      if (visibility == View.VISIBLE) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0.0F);
        view.animate().alpha(targetAlpha).setDuration(FADE_DURATION).start();
        return;
      }
      view.setVisibility(View.GONE);
      view.setAlpha(0.0F);
    }

    /**
     * Rebuilds the content column in its base child order, detaching shared views from wherever a
     * previous screen placed them (summary card, receipt layout, free overlay). It also resets
     * text colours, widths and success animation state, and hides the free-layout overlay through
     * showContentPanel.
     */
    private void restoreBaseContent() {
      stopTapZonePulse();
      idleScreenDrawn = false;
      contentPanel.removeAllViews();
      // removeAllViews clears only contentPanel's own children. Views parented elsewhere must be
      // detached, because addView throws when a child already has a parent.
      detachFromParent(restaurantLogoView);
      detachFromParent(progressLabelView);
      detachFromParent(readerInstructionView);
      detachFromParent(titleView);
      detachFromParent(amountView);
      detachFromParent(hintView);
      detachFromParent(recapPanelView);
      // The store badge row is built per receipt and dropped here, so the next receipt builds a
      // new one.
      View badgeRow = this.storeBadgeRow;
      if (badgeRow != null) {
        detachFromParent(badgeRow);
        this.storeBadgeRow = null;
      }
      titleView.setTextColor(Color.WHITE);
      hintView.setTextColor(Color.parseColor("#636363"));
      titleView.setMaxWidth(Integer.MAX_VALUE);
      titleView.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
      hintView.setMaxWidth(Integer.MAX_VALUE);
      titleView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      amountView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      resetSuccessAnimationState();
      qualezoBrandView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
      brandedScreenHasMedia = false;
      showContentPanel();
      contentPanel.setOrientation(LinearLayout.VERTICAL);
      contentPanel.setPadding(0, 0, 0, 0);
      contentPanel.addView(restaurantLogoView);
      contentPanel.addView(progressLabelView);
      contentPanel.addView(readerInstructionView);
      contentPanel.addView(titleView);
      contentPanel.addView(amountView);
      contentPanel.addView(hintView);
      contentPanel.addView(recapPanelView);
      contentPanel.setPadding(0, 0, 0, 0);
      titleView.setMaxWidth(Integer.MAX_VALUE);
      amountView.setMaxWidth(Integer.MAX_VALUE);
      hintView.setMaxWidth(Integer.MAX_VALUE);
      readerInstructionView.setVisibility(View.GONE);
      recapPanelView.removeAllViews();
      recapPanelView.setVisibility(View.GONE);
    }

    /**
     * Clearing redrawBrandLayout keeps updateIdleLoyaltyTap from redrawing a free layout that is
     * no longer shown.
     */
    private void showContentPanel() {
      brandLayoutOverlayView.removeAllViews();
      brandLayoutOverlayView.setVisibility(View.GONE);
      redrawBrandLayout = null;
      contentPanel.setVisibility(View.VISIBLE);
      contentPanel.setAlpha(1.0F);
    }

    private void resetSuccessAnimationState() {
      titleView.animate().cancel();
      amountView.animate().cancel();
      hintView.animate().cancel();
      titleView.setAlpha(1.0F);
      amountView.setAlpha(1.0F);
      hintView.setAlpha(1.0F);
      titleView.setScaleX(1.0F);
      titleView.setScaleY(1.0F);
      amountView.setScaleX(1.0F);
      amountView.setScaleY(1.0F);
      hintView.setScaleX(1.0F);
      hintView.setScaleY(1.0F);
      titleView.setTranslationY(0.0F);
      amountView.setTranslationY(0.0F);
      hintView.setTranslationY(0.0F);
    }

    /**
     * Also run by showLogo after a post. The title ends at 400 ms, the amount at 430 ms and the
     * hint at 470 ms.
     */
    private void playPaymentSuccessAnimation() {
      titleView.animate().cancel();
      amountView.animate().cancel();
      hintView.animate().cancel();
      titleView.setAlpha(0.0F);
      titleView.setScaleX(0.94F);
      titleView.setScaleY(0.94F);
      titleView.setTranslationY(scaledDp(10));
      amountView.setAlpha(0.0F);
      amountView.setTranslationY(scaledDp(12));
      hintView.setAlpha(0.0F);
      hintView.setTranslationY(scaledDp(14));
      // Staggered fade/slide-in of title, amount and hint.
      titleView.animate().alpha(1.0F).scaleX(1.0F).scaleY(1.0F).translationY(0.0F).setStartDelay(40L)
          .setDuration(360L).setInterpolator(new AccelerateDecelerateInterpolator()).start();
      amountView.animate().alpha(1.0F).translationY(0.0F).setStartDelay(110L).setDuration(320L)
          .setInterpolator(new AccelerateDecelerateInterpolator()).start();
      hintView.animate().alpha(1.0F).translationY(0.0F).setStartDelay(170L).setDuration(300L)
          .setInterpolator(new AccelerateDecelerateInterpolator()).start();
    }

    private void setRestaurantLogoSize(int sizePx) {
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizePx, sizePx);
      params.bottomMargin = scaledDp(16);
      restaurantLogoView.setLayoutParams(params);
    }

    private void detachFromParent(View view) {
      ViewParent parent = view.getParent();
      if (parent instanceof ViewGroup) {
        ((ViewGroup) parent).removeView(view);
      }
    }

    /**
     * Base layout for the single-column screens: default logo size, centred gravity and the
     * standard text sizes.
     */
    private void centerContent() {
      restoreBaseContent();
      setRestaurantLogoSize(defaultLogoSizePx);
      contentPanel.setGravity(Gravity.CENTER);
      progressLabelView.setGravity(Gravity.CENTER);
      progressLabelView.setVisibility(View.GONE);
      titleView.setGravity(Gravity.CENTER);
      titleView.setVisibility(View.VISIBLE);
      titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaled(48.0F));
      amountView.setGravity(Gravity.CENTER);
      amountView.setVisibility(View.VISIBLE);
      amountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaled(36.0F));
      hintView.setGravity(Gravity.CENTER);
      hintView.setVisibility(View.VISIBLE);
      hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaled(17.0F));
      hintView.setTextColor(Color.parseColor("#636363"));
      hintView.setTypeface(activeRegular);
      hintView.setLetterSpacing(0.0F);
      hintView.setAllCaps(false);
      hintView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void centerBrandContent() {
      centerContent();
      // Moves the hint above the title and amount, just before the recap panel.
      detachFromParent(titleView);
      detachFromParent(amountView);
      detachFromParent(hintView);
      // Falls back to the end of the column if the recap panel is missing.
      int insertIndex = contentPanel.indexOfChild(recapPanelView);
      if (insertIndex < 0) {
        insertIndex = contentPanel.getChildCount();
      }
      contentPanel.addView(hintView, insertIndex);
      contentPanel.addView(titleView, insertIndex + 1);
      contentPanel.addView(amountView, insertIndex + 2);
      hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaled(15.0F));
      hintView.setTypeface(activeMedium);
      hintView.setLetterSpacing(0.12F);
      hintView.setAllCaps(true);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.bottomMargin = scaledDp(8);
      hintView.setLayoutParams(params);
    }

    /**
     * Idle brand screen. The loyalty placement is set before the transition, so the overlay
     * updates at once while the content fades.
     */
    void showBrand(String restaurantName, String idleMessage, boolean showIdleMessage, boolean showRestaurantName, boolean logoEnabled, String logoUrl, String theme, String fontFamily,
        String textColor, String backgroundColor, String backgroundFit, String idleScreenLayout, List<LayoutElement> layoutElements, List<BackgroundMediaItem> backgroundMediaItems) {
      idleLightTheme = "light".equalsIgnoreCase(theme);
      // Null summary, overlay allowed, on the idle view: the loyalty card may fill the idle
      // screen.
      placeLoyaltyCard(null, true, true);
      transitionTo(() -> {
        currentPalette = null;
        boolean lightTheme = "light".equalsIgnoreCase(theme);
        boolean hasMedia = backgroundMediaItems != null && !backgroundMediaItems.isEmpty();
        applyPresentationFontFamily(fontFamily);
        applyIdleScreenLayout(idleScreenLayout);
        applyPresentationBackgroundColor(backgroundColor, theme, hasMedia);
        // Resets the flag before applyMemberScreenFill, so the root background just set is the one
        // a member screen later saves and restores.
        memberFillsScreen = false;
        applyMemberScreenFill();
        applyBackgroundFit(backgroundFit);
        if (memberHasIdleScreen()) {
          // The member's idle screen wins; the media is kept for later.
          clearIdleBackground();
          pausedIdleMediaItems = backgroundMediaItems != null && !backgroundMediaItems.isEmpty() ? new ArrayList<>(backgroundMediaItems) : null;
        } else {
          configureIdleBackgroundMediaItems(backgroundMediaItems, false);
        }
        centerBrandContent();
        // A disabled logo clears the URL, so a still-loading fetch for the old logo is ignored
        // when it lands.
        currentLogoUrl = logoEnabled ? logoUrl : "";
        titleView.setText(showRestaurantName ? restaurantName : "");
        // A valid textColor overrides both the primary and the secondary colour; otherwise the
        // theme defaults apply.
        int primaryColor = parseDisplayTextColor(textColor,
            Color.parseColor(lightTheme ? "#171717" : "#FFFFFF"));
        int secondaryColor = parseDisplayTextColor(textColor,
            Color.parseColor(lightTheme ? "#525252" : "#D4D4D4"));
        titleView.setTextColor(primaryColor);
        titleView.setVisibility(showRestaurantName ? View.VISIBLE : View.GONE);
        idleTapTextColor = primaryColor;
        idleTapOverMedia = hasMedia;
        amountView.setText("");
        // For example, showIdleMessage true with an empty message shows "Welcome".
        hintView.setText(showIdleMessage ? idleMessage.isEmpty() ? "Welcome" : idleMessage : "");
        hintView.setTextColor(secondaryColor);
        hintView.setVisibility(showIdleMessage ? View.VISIBLE : View.GONE);
        restaurantLogoView.clearColorFilter();
        // White over media or a dark theme, dark only for a light theme without media.
        idleWordmarkColor = Color.parseColor(hasMedia || !lightTheme ? "#FFFFFF" : "#171717");
        applyIdleWordmarkColor();
        if (logoEnabled && !logoUrl.isEmpty()) {
          restaurantLogoView.setVisibility(View.VISIBLE);
          loadRemoteLogo(logoUrl);
        } else {
          restaurantLogoView.setImageDrawable(null);
          restaurantLogoView.setVisibility(View.GONE);
        }
        boolean usesFreeLayout = renderBrandLayoutElements(layoutElements, restaurantName, idleMessage, showIdleMessage, showRestaurantName, logoEnabled, logoUrl,
            primaryColor, secondaryColor);
        contentPanel.setVisibility(usesFreeLayout ? View.GONE : View.VISIBLE);
        qualezoBrandView.setVisibility(View.VISIBLE);
        // Hidden first, then updateIdleLoyaltyTap may show it again with the idle styling.
        tapZoneView.setVisibility(View.GONE);
        idleScreenDrawn = true;
        updateIdleLoyaltyTap();
      });
    }

    // Draws the free-layout elements over the idle screen; returns whether the
    // overlay is in use.
    private boolean renderBrandLayoutElements(List<LayoutElement> elements, String restaurantName, String idleMessage, boolean showIdleMessage, boolean showRestaurantName,
        boolean logoEnabled, String logoUrl, int primaryColor, int secondaryColor) {
      brandLayoutOverlayView.removeAllViews();
      brandLayoutOverlayView.setVisibility(View.GONE);
      if (elements != null && !elements.isEmpty()) {
        // Overlay size from the last layout pass; both are 0 before the first layout, which takes
        // the retry branch below.
        int width = brandLayoutOverlayView.getWidth();
        int height = brandLayoutOverlayView.getHeight();
        // Saved so updateIdleLoyaltyTap can redraw with a new tap reserve.
        redrawBrandLayout = () -> renderBrandLayoutElements(elements, restaurantName, idleMessage, showIdleMessage, showRestaurantName, logoEnabled, logoUrl, primaryColor, secondaryColor);
        if (width > 0 && height > 0) {
          brandLayoutReserve = idleTapZoneReserve();
          // For example, a 1920 px overlay with a 585 px reserve leaves 1335 px of layout width,
          // floored at 160 scaled dp.
          int layoutWidth = Math.max(scaledDp(160), width - brandLayoutReserve);
          boolean drewAny = false;
          for (LayoutElement element : elements) {
            if (element != null && element.visible) {
              int minElementWidth = scaledDp(42);
              float layoutWidthPx = layoutWidth;
              // For example, 70 % of 1335 px is 935 px, floored at 42 scaled dp.
              int elementWidth = Math.max(minElementWidth, Math.round(element.widthPct * layoutWidthPx / 100.0F));
              int centerX = Math.round(layoutWidthPx * element.xPct / 100.0F);
              float heightPx = height;
              int topY = Math.round(element.yPct * heightPx / 100.0F);
              // The left edge is clamped, so the element stays inside the layout width even when
              // its centre is near an edge.
              int left = Math.max(0, Math.min(layoutWidth - elementWidth, centerX - elementWidth / 2));
              if ("logo".equals(element.type)) {
                if (logoEnabled && logoUrl != null && !logoUrl.isEmpty()) {
                  // The logo height follows the wordmark's 2.15:1 ratio, with a floor of 24 scaled
                  // dp.
                  int logoHeight = Math.max(scaledDp(24), Math.round(elementWidth / 2.15F));
                  ImageView logoView = new ImageView(getContext());
                  logoView.setAdjustViewBounds(true);
                  logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                  // The tag lets loadRemoteImage drop a result if the view was reused for another
                  // URL.
                  logoView.setTag(logoUrl);
                  Drawable icon = this.appIcon;
                  if (icon != null) {
                    logoView.setImageDrawable(icon);
                  }
                  // Centres the logo on its anchor and clamps it inside the overlay height.
                  int logoTop = Math.max(0, Math.min(height - logoHeight, topY - logoHeight / 2));
                  FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(elementWidth, logoHeight);
                  params.leftMargin = left;
                  params.topMargin = logoTop;
                  brandLayoutOverlayView.addView(logoView, params);
                  loadRemoteImage(logoView, logoUrl, "restaurant logo");
                  drewAny = true;
                }
                continue;
              }
              String elementText = layoutElementText(element, restaurantName, idleMessage, showIdleMessage, showRestaurantName);
              if (elementText.isEmpty()) {
                continue;
              }
              TextView textView = new TextView(getContext());
              textView.setText(elementText);
              textView.setTextColor(layoutElementColor(element, primaryColor, secondaryColor));
              textView.setTypeface(layoutElementTypeface(element.fontWeight));
              // Font size is a percent of the overlay height: for example, 8 % of 1080 px is 86.4
              // px, floored at 11 scaled dp.
              textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(scaledDp(11), element.fontSizePct * heightPx / 100.0F));
              textView.setGravity(layoutElementGravity(element.align));
              textView.setIncludeFontPadding(false);
              // The restaurant name may use 2 lines and other text 4 before the size is shrunk.
              shrinkTextToFit(textView, elementWidth, "restaurant-name".equals(element.type) ? 2 : 4);
              FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(elementWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
              params.leftMargin = left;
              params.topMargin = Math.max(0, Math.min(height - scaledDp(18), topY));
              brandLayoutOverlayView.addView(textView, params);
              // Lifts text by fontSizePct × height / 160, for example 8 × 1080 / 160 = 54 px, at
              // least 8 scaled dp.
              textView.setTranslationY(-Math.max(scaledDp(8), element.fontSizePct * heightPx / 160.0F));
              drewAny = true;
            }
          }
          // When nothing visible was drawn, the content panel is shown instead.
          brandLayoutOverlayView.setVisibility(drewAny ? View.VISIBLE : View.GONE);
          return drewAny;
        }
        // Not measured yet: retry after layout and keep the overlay in use.
        brandLayoutOverlayView.post(() -> renderBrandLayoutElements(elements, restaurantName, idleMessage, showIdleMessage, showRestaurantName, logoEnabled, logoUrl, primaryColor, secondaryColor));
        // Kept visible while waiting, so showBrand hides the content panel instead of flashing it.
        brandLayoutOverlayView.setVisibility(View.VISIBLE);
        return true;
      }
      return false;
    }

    /**
     * Hidden toggles give "", which the renderer skips; custom text ignores both toggles.
     */
    private String layoutElementText(LayoutElement element, String restaurantName, String idleMessage, boolean showIdleMessage, boolean showRestaurantName) {
      if ("restaurant-name".equals(element.type)) {
        if (showRestaurantName) {
          return QualezoCustomerDisplay.safeString(restaurantName);
        }
        return "";
      }
      if ("idle-message".equals(element.type)) {
        if (showIdleMessage) {
          if (idleMessage != null && !idleMessage.isEmpty()) {
            return idleMessage;
          }
          return "Welcome";
        }
        return "";
      }
      if ("custom-text".equals(element.type)) {
        return QualezoCustomerDisplay.safeString(element.text);
      }
      return "";
    }

    /**
     * A valid #RRGGBB element colour wins; otherwise the idle message uses the secondary colour
     * and the rest the primary.
     */
    private int layoutElementColor(LayoutElement element, int primaryColor, int secondaryColor) {
      if (element.color != null && element.color.matches("^#[0-9a-fA-F]{6}$")) {
        return Color.parseColor(element.color);
      }
      if ("idle-message".equals(element.type)) {
        return secondaryColor;
      }
      return primaryColor;
    }

    /**
     * Any weight other than "bold" or "regular" uses the medium face.
     */
    private Typeface layoutElementTypeface(String fontWeight) {
      if ("bold".equals(fontWeight)) {
        return activeBold;
      }
      if ("regular".equals(fontWeight)) {
        return activeRegular;
      }
      return activeMedium;
    }

    private int layoutElementGravity(String align) {
      if ("left".equals(align)) {
        return Gravity.START;
      }
      if ("right".equals(align)) {
        return Gravity.END;
      }
      return Gravity.CENTER;
    }

    /**
     * Placeholder screen with the app icon and a loading title. It counts as an idle screen, so
     * the loyalty tap and member screen can appear on it.
     */
    void showLogo(PresentationStyle style) {
      idleLightTheme = isLightPresentation(style);
      placeLoyaltyCard(null, true, true);
      transitionTo(() -> {
        applyPresentationStyle(style);
        memberFillsScreen = false;
        applyMemberScreenFill();
        clearIdleBackground();
        showContentPanel();
        centerContent();
        currentLogoUrl = "";
        titleView.setText("Loading display");
        titleView.setTextColor(primaryTextColor(style));
        idleTapTextColor = primaryTextColor(style);
        idleTapOverMedia = false;
        amountView.setText("");
        hintView.setText("");
        Drawable icon = this.appIcon;
        if (icon != null) {
          restaurantLogoView.setImageDrawable(icon);
        }
        restaurantLogoView.setVisibility(View.VISIBLE);
        idleWordmarkColor = primaryTextColor(style);
        applyIdleWordmarkColor();
        qualezoBrandView.setVisibility(View.VISIBLE);
        tapZoneView.setVisibility(View.GONE);
        idleScreenDrawn = true;
        updateIdleLoyaltyTap();
        contentPanel.post(this::playPaymentSuccessAnimation);
      });
    }

        /**
         * Passing null and false hides the loyalty overlay and drops any paused idle media.
         */
        void showBlank(PresentationStyle style) {
            placeLoyaltyCard(null, false);
            transitionTo(() -> {
                applyPresentationStyle(style);
                clearIdleBackground();
                showContentPanel();
                centerContent();
                currentLogoUrl = "";
                titleView.setText("");
                amountView.setText("");
                hintView.setText("");
                restaurantLogoView.setVisibility(View.GONE);
                applyWordmarkColor(style);
                qualezoBrandView.setVisibility(View.VISIBLE);
                tapZoneView.setVisibility(View.GONE);
            });
        }

        /**
         * The on-screen mode reserves room for the tap zone and pulses it; reader mode shows the
         * card-reader tile instead. Sizes come from displaySizePx, so they follow the display, not
         * the dp scale.
         */
        void showAwaitingTap(String amount, String title, String hint, String nfcText, String paymentMode, String progressLabel, PaymentDetailsData paymentDetails, SummaryData summary, PresentationStyle style) {
            placeLoyaltyCard(null, false);
            transitionTo(() -> {
                applyPresentationStyle(style);
                clearIdleBackground();
                centerContent();
                currentLogoUrl = "";
                boolean reader = "reader".equals(paymentMode);
                if (!reader) {
                    FrameLayout.LayoutParams tapParams = (FrameLayout.LayoutParams) tapZoneView.getLayoutParams();
                    contentPanel.setPadding(0, 0, tapParams.width + tapParams.rightMargin + scaledDp(24), 0);
                }
                readerInstructionView.setVisibility(reader ? View.VISIBLE : View.GONE);
                // For example, at a unit of 0.74 the tile is 160 px, with a floor of 108 dp.
                readerInstructionView.getLayoutParams().width = Math.round(displaySizePx(216, 108));
                readerInstructionView.getLayoutParams().height = Math.round(displaySizePx(216, 108));
                readerIconView.getLayoutParams().width = Math.round(displaySizePx(108, 54));
                readerIconView.getLayoutParams().height = Math.round(displaySizePx(108, 54));
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, displaySizePx(88, 40));
                amountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, displaySizePx(40, 22));
                hintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, displaySizePx(28, 17));
                applyPaymentSurfaceColors();
                progressLabelView.setText(progressLabel);
                progressLabelView.setTextColor(secondaryTextColor(style));
                progressLabelView.setVisibility(progressLabel.isEmpty() ? View.GONE : View.VISIBLE);
                titleView.setText(title);
                titleView.setTextColor(primaryTextColor(style));
                // Two built-in placeholder texts are replaced with the reader prompt in reader
                // mode.
                boolean defaultReaderMessage = "Ready for payment".equals(amount) || "Valmis maksuun".equals(amount);
                amountView.setText(reader && (amount.isEmpty() || defaultReaderMessage) ? "Use the card reader" : amount);
                amountView.setTextColor(primaryTextColor(style));
                hintView.setText(hint.isEmpty() ? (reader ? "Pay on the card reader" : "Hold card on NFC area") : hint);
                hintView.setTextColor(secondaryTextColor(style));
                restaurantLogoView.setVisibility(View.GONE);
                qualezoBrandView.setVisibility(View.GONE);
                tapZoneView.setVisibility(reader ? View.GONE : View.VISIBLE);
                tapZoneView.setAlpha(1f);
                showTapZoneIcons(false);
                nfcLabelView.setText(nfcText.isEmpty() ? "Tap to pay" : nfcText);
                if (!reader) {
                    startTapZonePulse();
                }
                // A recap summary takes precedence; the payment details card shows only when there
                // is no recap.
                if (summary != null) applyRecapSummary(summary); else applyPaymentDetails(paymentDetails);
            });
        }

        /**
         * Runs the success carousel with isSuccess true, so its position is not remembered as an
         * idle position.
         */
        void showPaymentSuccess(String amount, String title, String hint, String textColor, String backgroundFit, List<BackgroundMediaItem> backgroundMedia, PresentationStyle style) {
            placeLoyaltyCard(null, false);
            transitionTo(() -> {
                currentPalette = style == null ? null : style.palette;
                applyDefaultRootPadding();
                boolean hasBackgroundMedia = backgroundMedia != null && !backgroundMedia.isEmpty();
                applyPresentationBackgroundColor(style == null ? "" : style.backgroundColor, style == null ? "dark" : style.theme, hasBackgroundMedia);
                applyBackgroundFit(backgroundFit);
                configureIdleBackgroundMediaItems(backgroundMedia, true);
                showContentPanel();
                centerContent();
                currentLogoUrl = "";
                // A valid textColor wins over the palette's success colour and the built-in green.
                int accent = parseDisplayTextColor(textColor, Color.parseColor(colorOr((p) -> p.success, "#4ADE80")));
                // Inserted at index 0, so the check mark sits above the logo slot and the title.
                contentPanel.addView(createSuccessMark(accent), 0);
                titleView.setText(title.isEmpty() ? "Payment complete" : title);
                titleView.setTextColor(accent);
                amountView.setText(amount);
                amountView.setVisibility(amount.isEmpty() ? View.GONE : View.VISIBLE);
                amountView.setTextColor(parseDisplayTextColor(textColor, primaryTextColor(style)));
                hintView.setText(hint.isEmpty() ? "Thank you" : hint);
                hintView.setTextColor(parseDisplayTextColor(textColor, secondaryTextColor(style)));
                restaurantLogoView.setVisibility(View.GONE);
                applyWordmarkColor(style);
                qualezoBrandView.setVisibility(View.VISIBLE);
                tapZoneView.setVisibility(View.GONE);
            });
            // Set after transitionTo, which clears the flag synchronously, so it stays true until
            // the next screen.
            paymentSuccessVisible = true;
        }

        void showPaymentFailed(String amount, String title, String hint, PresentationStyle style) {
            placeLoyaltyCard(null, false);
            transitionTo(() -> {
                applyPresentationStyle(style);
                clearIdleBackground();
                showContentPanel();
                centerContent();
                currentLogoUrl = "";
                titleView.setText(title.isEmpty() ? "Payment failed" : title);
                // Palette danger colour, or a built-in red without a palette.
                titleView.setTextColor(Color.parseColor(colorOr((p) -> p.danger, "#F87171")));
                amountView.setText(amount);
                amountView.setTextColor(primaryTextColor(style));
                hintView.setText(hint.isEmpty() ? "Please try again" : hint);
                hintView.setTextColor(secondaryTextColor(style));
                restaurantLogoView.setVisibility(View.GONE);
                applyWordmarkColor(style);
                qualezoBrandView.setVisibility(View.VISIBLE);
                tapZoneView.setVisibility(View.GONE);
            });
        }

        /**
         * Whether to animate is decided before placeLoyaltyCard overwrites shownSummary, so it is
         * true only when a summary was already on screen.
         */
        void showSummary(SummaryData summary) {
            animateBreakdownChanges = shownSummary != null;
            // Set before placing the loyalty card, so the overlay colours follow this summary's
            // palette.
            currentPalette = summary.palette;
            placeLoyaltyCard(summary, false);
            applyImmediatelyOrFadeFromPaymentSuccess(() -> {
                currentPalette = summary.palette;
                currentSummaryLightTheme = "light".equalsIgnoreCase(summary.theme);
                applySummaryOuterBackground(summary.theme);
                applyPresentationFontFamily(summary.fontFamily);
                clearIdleBackground();
                showContentPanel();
                currentLogoUrl = "";
                contentPanel.removeAllViews();
                contentPanel.setOrientation(LinearLayout.VERTICAL);
                contentPanel.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                contentPanel.addView(createSummaryCard(summary, false));
                restaurantLogoView.setVisibility(View.GONE);
                progressLabelView.setVisibility(View.GONE);
                qualezoBrandView.setVisibility(View.GONE);
                tapZoneView.setVisibility(View.GONE);
            });
        }

        void showItemPreview(ItemPreviewData item) {
            // Overlay allowed but not on the idle view, so the loyalty card shows as a corner
            // card.
            placeLoyaltyCard(null, true);
            applyImmediately(() -> {
                currentPalette = item.palette;
                currentSummaryLightTheme = item.palette != null ? item.palette.light : "light".equalsIgnoreCase(item.theme);
                applyDefaultRootPadding();
                applyPresentationFontFamily(item.fontFamily);
                // A null background makes the theme fallback colour apply.
                applyPresentationBackgroundColor(item.palette == null ? null : item.palette.background, currentSummaryLightTheme ? "light" : "dark", false);
                clearIdleBackground();
                showContentPanel();
                currentLogoUrl = "";
                contentPanel.removeAllViews();
                contentPanel.setOrientation(LinearLayout.VERTICAL);
                contentPanel.setGravity(Gravity.CENTER);

                ImageView itemImageView = null;
                if (!item.imageUrl.isEmpty()) {
                    itemImageView = new ImageView(getContext());
                    itemImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    roundImageView(itemImageView, 26);
                    loadRemoteImage(itemImageView, item.imageUrl, "item preview");
                }

                LinearLayout detailsColumn = new LinearLayout(getContext());
                detailsColumn.setOrientation(LinearLayout.VERTICAL);
                detailsColumn.addView(createItemPreviewHeader(item));
                View itemDetails = createItemPreviewDetails(item);
                if (itemDetails != null) {
                    detailsColumn.addView(itemDetails);
                }
                // The section list takes the remaining height and auto-scrolls when it overflows.
                if (!item.sections.isEmpty()) {
                    ScrollView sectionScrollView = new ScrollView(getContext());
                    sectionScrollView.setVerticalScrollBarEnabled(false);
                    sectionScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                    sectionScrollView.setVerticalFadingEdgeEnabled(true);
                    sectionScrollView.setFadingEdgeLength(scaledDp(28));
                    LinearLayout.LayoutParams sectionScrollParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1f
                    );
                    sectionScrollParams.topMargin = scaledDp(16);
                    sectionScrollView.setLayoutParams(sectionScrollParams);
                    LinearLayout sectionList = new LinearLayout(getContext());
                    sectionList.setOrientation(LinearLayout.VERTICAL);
                    for (ItemPreviewSection section : item.sections) {
                        sectionList.addView(createItemPreviewSection(section));
                    }
                    sectionScrollView.addView(sectionList);
                    detailsColumn.addView(sectionScrollView);
                    startItemPreviewAutoScroll(sectionScrollView, sectionList);
                }

                Point displaySize = new Point();
                try {
                    getDisplay().getRealSize(displaySize);
                } catch (RuntimeException ignored) {
                    // Use portrait fallback when display size is unavailable.
                }
                // Landscape means width ≥ 1.15 × height: 1280x800 is landscape (1280 ≥ 920),
                // 800x1280 is not. A failed size read leaves 0x0 and gives the portrait layout.
                boolean landscape = displaySize.x > 0 && displaySize.x >= (int) (displaySize.y * 1.15f);
                LinearLayout splitLayout = new LinearLayout(getContext());
                splitLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                splitLayout.setPadding(scaledDp(12), scaledDp(12), scaledDp(12), scaledDp(12));
                // The image and the details share the width 0.85 : 1.15.
                if (itemImageView != null && landscape) {
                    splitLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.85f);
                    imageParams.rightMargin = scaledDp(32);
                    itemImageView.setLayoutParams(imageParams);
                    splitLayout.addView(itemImageView);
                    detailsColumn.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.15f));
                    splitLayout.addView(detailsColumn);
                } else {
                    splitLayout.setOrientation(LinearLayout.VERTICAL);
                    if (itemImageView != null) {
                        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scaledDp(220));
                        imageParams.bottomMargin = scaledDp(16);
                        itemImageView.setLayoutParams(imageParams);
                        splitLayout.addView(itemImageView);
                    }
                    detailsColumn.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1f
                    ));
                    splitLayout.addView(detailsColumn);
                }
                contentPanel.addView(splitLayout);
                restaurantLogoView.setVisibility(View.GONE);
                progressLabelView.setVisibility(View.GONE);
                qualezoBrandView.setVisibility(View.GONE);
                tapZoneView.setVisibility(View.GONE);
            });
        }

        private View createItemPreviewHeader(ItemPreviewData item) {
            LinearLayout header = new LinearLayout(getContext());
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // The name takes all remaining width, so a long name wraps instead of pushing the
            // price off screen.
            TextView title = createText(item.name, themedPrimaryTextColor(), 30, activeBold);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            title.setLayoutParams(titleParams);
            header.addView(title);

            if (!item.priceLabel.isEmpty()) {
                TextView price = createText(item.priceLabel, themedPrimaryTextColor(), 24, activeBold);
                price.setSingleLine(true);
                price.setPadding(scaledDp(14), scaledDp(8), scaledDp(14), scaledDp(8));
                price.setBackground(createRoundedBackground(themedTopTotalBackgroundColor(false), themedTopTotalBorderColor(false), 1, 16));
                LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                );
                priceParams.leftMargin = scaledDp(16);
                price.setLayoutParams(priceParams);
                header.addView(price);
            }
            return header;
        }

        /**
         * Returns null when there is nothing to show, so no empty block or margin is added.
         */
        private View createItemPreviewDetails(ItemPreviewData item) {
            if (item.description.isEmpty() && item.badges.isEmpty() && item.metadata.isEmpty()) {
                return null;
            }

            LinearLayout details = new LinearLayout(getContext());
            details.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            detailsParams.topMargin = scaledDp(16);
            details.setLayoutParams(detailsParams);

            if (!item.description.isEmpty()) {
                details.addView(createItemPreviewLabel("Description", false));
                TextView description = createText(item.description, themedSecondaryTextColor(), 16, activeRegular);
                description.setPadding(0, scaledDp(6), 0, 0);
                details.addView(description);
            }

            if (!item.badges.isEmpty()) {
                // A label gets a top margin only when a group above it was shown.
                details.addView(createItemPreviewLabel("Dietary restrictions", !item.description.isEmpty()));
                details.addView(createItemPreviewChipRow(item.badges));
            }

            if (!item.metadata.isEmpty()) {
                details.addView(createItemPreviewLabel("Details", !item.description.isEmpty() || !item.badges.isEmpty()));
                details.addView(createItemPreviewChipRow(item.metadata));
            }
            return details;
        }

        private TextView createItemPreviewLabel(String text, boolean topMargin) {
            TextView label = createText(text, themedTertiaryTextColor(), 13, activeBold);
            label.setAllCaps(true);
            label.setLetterSpacing(0.08f);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.topMargin = topMargin ? scaledDp(16) : 0;
            label.setLayoutParams(params);
            return label;
        }

        /**
         * The row does not wrap, so many chips run past its width.
         */
        private View createItemPreviewChipRow(List<String> values) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.topMargin = scaledDp(8);
            row.setLayoutParams(params);

            for (String value : values) {
                TextView chip = createText(value, themedSecondaryTextColor(), 13, activeMedium);
                chip.setPadding(scaledDp(12), scaledDp(6), scaledDp(12), scaledDp(6));
                chip.setBackground(createRoundedBackground(themedCardBackgroundColor(false), themedBorderColor(false), 1, 999));
                LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                );
                chipParams.rightMargin = scaledDp(8);
                chip.setLayoutParams(chipParams);
                row.addView(chip);
            }
            return row;
        }

        private View createItemPreviewSection(ItemPreviewSection section) {
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(scaledDp(16), scaledDp(14), scaledDp(16), scaledDp(14));
            layout.setBackground(createRoundedBackground(
                colorOr((p) -> p.surface, themedElevatedCardBackgroundColor(false)),
                themedBorderColor(false),
                1,
                18
            ));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.bottomMargin = scaledDp(12);
            layout.setLayoutParams(params);

            TextView title = createText(section.title, themedTertiaryTextColor(), 14, activeBold);
            title.setAllCaps(true);
            title.setLetterSpacing(0.08f);
            layout.addView(title);
            if (!section.hint.isEmpty()) {
                TextView hint = createText(section.hint, themedTertiaryTextColor(), 13, activeRegular);
                hint.setPadding(0, scaledDp(4), 0, 0);
                layout.addView(hint);
            }

            for (ItemPreviewOption item : section.items) {
                LinearLayout row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                );
                rowParams.topMargin = scaledDp(8);
                row.setLayoutParams(rowParams);

                TextView itemName = createText(item.name, themedSecondaryTextColor(), 15, activeMedium);
                itemName.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                row.addView(itemName);

                if (!item.priceLabel.isEmpty()) {
                    TextView itemPrice = createText(item.priceLabel, themedPrimaryTextColor(), 15, activeBold);
                    itemPrice.setSingleLine(true);
                    itemPrice.setPadding(scaledDp(10), 0, 0, 0);
                    row.addView(itemPrice);
                }
                layout.addView(row);
            }
            return layout;
        }

        /**
         * The outline provider clips the image to rounded corners, while the background draws the
         * border behind it.
         */
        private void roundImageView(ImageView imageView, int radiusDp) {
            float radius = scaledDp(radiusDp);
            imageView.setClipToOutline(true);
            imageView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            });
            imageView.setBackground(createRoundedBackground(
                themedCardBackgroundColor(false),
                themedBorderColor(false),
                1,
                radiusDp
            ));
        }

    /**
     * Waits for the first layout where both views have height, then bounces between top and bottom
     * forever. The duration is 16 ms per pixel of overflow, at least 4 s: for example, 400 px
     * gives 6.4 s per direction.
     */
    private void startItemPreviewAutoScroll(ScrollView scrollView, View content) {
      // Holder so the listener can unregister itself once the views have been measured
      ViewTreeObserver.OnGlobalLayoutListener[] listeners = new ViewTreeObserver.OnGlobalLayoutListener[1];
      ViewTreeObserver.OnGlobalLayoutListener listener = listeners[0] = () -> {
        if (scrollView.getHeight() > 0 && content.getHeight() > 0) {
          if (listeners[0] != null) {
            scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(listeners[0]);
            listeners[0] = null;
          }
          int overflow = content.getHeight() - scrollView.getHeight();
          if (overflow > scaledDp(8)) {
            // Cancels any earlier animator first, so only one scroll drives the view.
            cancelItemPreviewAutoScroll();
            ValueAnimator animator = ValueAnimator.ofInt(0, overflow);
            animator.setDuration(Math.max(4000L, overflow * 16L));
            // The start delay applies only before the first run; later reversals follow each other
            // directly.
            animator.setStartDelay(900L);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(update -> scrollView.scrollTo(0, (Integer) update.getAnimatedValue()));
            itemPreviewAutoScroll = animator;
            animator.start();
          }
        }
      };
      scrollView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    private void cancelItemPreviewAutoScroll() {
      if (itemPreviewAutoScroll != null) {
        itemPreviewAutoScroll.cancel();
        itemPreviewAutoScroll = null;
      }
      if (listAutoScroll != null) {
        listAutoScroll.cancel();
        listAutoScroll = null;
      }
    }

    /**
     * The whole cycle is one linear animator whose fraction is mapped to: pause at the top, ease
     * down, pause at the bottom, ease up.
     */
    private void startListAutoScroll(ScrollView scrollView, View content) {
      if (listAutoScroll != null) {
        listAutoScroll.cancel();
        listAutoScroll = null;
      }
      ViewTreeObserver.OnGlobalLayoutListener[] listeners = new ViewTreeObserver.OnGlobalLayoutListener[1];
      ViewTreeObserver.OnGlobalLayoutListener listener = listeners[0] = () -> {
        if (scrollView.getHeight() > 0 && content.getHeight() > 0) {
          if (listeners[0] != null) {
            scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(listeners[0]);
            listeners[0] = null;
          }
          int overflow = content.getHeight() - scrollView.getHeight();
          // Overflow of 2 px or less is treated as fitting, to skip rounding noise.
          if (overflow > 2) {
            // Scroll at about 40dp per second, at least 3 seconds per direction
            long scrollDurationMs = Math.max(3000L,
              (long) (overflow / (getContext().getResources().getDisplayMetrics().density * 40.0F) * 1000.0F));
            // One cycle: pause at top, scroll down, pause at bottom, scroll up
            long cycleDurationMs = (2200L + scrollDurationMs) * 2L;
            AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
            ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
            animator.setDuration(cycleDurationMs);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            // A null interpolator makes ValueAnimator linear, so the fraction tracks elapsed time.
            animator.setInterpolator(null);
            animator.addUpdateListener(update -> {
              long elapsedMs = (long) (update.getAnimatedFraction() * cycleDurationMs);
              float progress = elapsedMs < 2200L ? 0.0F
                : elapsedMs < scrollDurationMs + 2200L
                  ? interpolator.getInterpolation((float) (elapsedMs - 2200L) / scrollDurationMs)
                : elapsedMs < scrollDurationMs + 4400L ? 1.0F
                : 1.0F - interpolator.getInterpolation((float) (elapsedMs - 4400L - scrollDurationMs) / scrollDurationMs);
              // The content height is re-read on each frame, so a list that grows or shrinks
              // scrolls to its new end.
              int contentHeight = content.getHeight();
              scrollView.scrollTo(0, Math.round(Math.max(0, contentHeight - scrollView.getHeight()) * progress));
            });
            this.listAutoScroll = animator;
            animator.start();
          }
        }
      };
      scrollView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    /**
     * The QR bitmap is built before the transition, so an encoding error reaches
     * runWithPresentation as a WriterException instead of happening inside the fade. Sizes come
     * from the width left after the tap zone.
     */
    void showReceiptQR(String qrContent, String amount, String title, String hint, String locale, String nfcLabel,
      boolean showSuccessMark, boolean qrOnTop, PresentationStyle style) throws WriterException {
      placeLoyaltyCard(null, false);
      // Only these locales get the tap zone and drop the hint line
      boolean supportedLocale = "en".equals(locale) || "fi".equals(locale);
      boolean showTapZone = supportedLocale && !nfcLabel.isEmpty();
      FrameLayout.LayoutParams tapZoneParams = (FrameLayout.LayoutParams) tapZoneView.getLayoutParams();
      int reservedWidth = showTapZone ? tapZoneParams.width + tapZoneParams.rightMargin + scaledDp(24) : 0;
      float density = getContext().getResources().getDisplayMetrics().density;
      float availableWidth = displayWidthPx - reservedWidth;
      // For example, 1920x1080 with no tap zone gives min(1.92, 1.0) = 1.0 before contentScale.
      float scale = Math.min(availableWidth / 1000.0F, displayHeightPx / 1080.0F) * contentScale;
      // For example, at scale 1.0 the code below the text is min(450, 540) = 450 px, or 520 px
      // when the QR is on top.
      int qrSize = Math.round(Math.min((qrOnTop ? 520 : 450) * scale, displayHeightPx * 0.5F));
      int maxTextWidth = Math.round(Math.min(availableWidth - 96.0F * density, 900.0F * scale));
      // Supported locales use the stronger M level; other locales use L.
      Bitmap qrBitmap = QualezoCustomerDisplay.createQrCodeBitmap(qrContent, qrSize,
        supportedLocale ? ErrorCorrectionLevel.M : ErrorCorrectionLevel.L);
      // The receipt is always themed dark, keeping only the font family and palette from the
      // caller.
      PresentationStyle receiptStyle = new PresentationStyle("dark", "", style == null ? "modern" : style.fontFamily,
        style != null ? style.palette : null);
      transitionTo(() -> {
        applyPresentationStyle(receiptStyle);
        clearIdleBackground();
        showContentPanel();
        centerContent();
        currentLogoUrl = "";
        titleView.setText(title.isEmpty() ? "Receipt ready" : title);
        titleView.setTextColor(primaryTextColor(receiptStyle));
        amountView.setText(amount);
        amountView.setTextColor(primaryTextColor(receiptStyle));
        amountView.setVisibility(amount.isEmpty() ? View.GONE : View.VISIBLE);
        hintView.setText(hint.isEmpty() ? "Scan for your receipt" : hint);
        hintView.setVisibility(supportedLocale ? View.GONE : View.VISIBLE);
        hintView.setTextColor(secondaryTextColor(receiptStyle));
        // The logo view is reused to hold the QR bitmap.
        restaurantLogoView.setImageBitmap(qrBitmap);
        restaurantLogoView.setVisibility(View.VISIBLE);
        progressLabelView.setVisibility(View.GONE);
        applyWordmarkColor(receiptStyle);
        recapPanelView.removeAllViews();
        recapPanelView.setVisibility(View.GONE);
        // Rebuilds the column by hand, because the receipt order differs from the base order.
        contentPanel.removeAllViews();
        detachFromParent(titleView);
        detachFromParent(amountView);
        detachFromParent(hintView);
        detachFromParent(restaurantLogoView);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(30.0F * density, 60.0F * scale));
        titleView.setMaxWidth(maxTextWidth);
        titleView.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
        float amountTextSize = scale * 36.0F;
        amountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(20.0F * density, amountTextSize));
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(17.0F * density, 28.0F * scale));
        hintView.setMaxWidth(maxTextWidth);
        if (showTapZone) {
          qualezoBrandView.setVisibility(View.GONE);
          contentPanel.setPadding(0, 0, reservedWidth, 0);
          applyPaymentSurfaceColors();
          showTapZoneIcons(true);
          nfcLabelView.setText(nfcLabel);
          tapZoneView.setVisibility(View.VISIBLE);
          tapZoneView.setAlpha(1.0F);
          startTapZonePulse();
        } else {
          qualezoBrandView.setVisibility(View.VISIBLE);
          tapZoneView.setVisibility(View.GONE);
        }
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER_HORIZONTAL;
        LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(titleParams);
        amountParams.topMargin = Math.round(8.0F * scale);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(titleParams);
        hintParams.topMargin = Math.round(12.0F * scale);
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(qrSize, qrSize);
        qrParams.gravity = Gravity.CENTER_HORIZONTAL;
        if (qrOnTop) {
          amountParams.topMargin = 0;
          hintParams.topMargin = 0;
        }
        (qrOnTop ? titleParams : qrParams).topMargin = Math.round(amountTextSize);
        if (qrOnTop) {
          contentPanel.addView(restaurantLogoView, 0, qrParams);
        }
        int textOffset = qrOnTop ? 1 : 0;
        contentPanel.addView(titleView, textOffset, titleParams);
        contentPanel.addView(amountView, textOffset + 1, amountParams);
        contentPanel.addView(hintView, textOffset + 2, hintParams);
        if (!qrOnTop) {
          // Index 3 follows title, amount and hint.
          contentPanel.addView(restaurantLogoView, 3, qrParams);
        }
        View badgeRow = createStoreBadgeRow(locale, Math.round(Math.max(density * 36.0F, 56.0F * scale)),
          Math.round(14.0F * scale), maxTextWidth);
        storeBadgeRow = badgeRow;
        if (badgeRow != null) {
          ((LinearLayout.LayoutParams) badgeRow.getLayoutParams()).topMargin = Math.round(24.0F * scale);
          // Index 4 is the end of the four-view column in both orders.
          contentPanel.addView(storeBadgeRow, 4);
        }
        // Inserted last at index 0, so the check sits above everything else.
        if (showSuccessMark) {
          contentPanel.addView(createSuccessMark(Color.parseColor(colorOr(palette -> palette.success,
            "#4ADE80"))), 0);
        }
      });
    }

    void showValue(String hint, String title, PresentationStyle style) {
      placeLoyaltyCard(null, true);
      transitionTo(() -> {
        applyPresentationStyle(style);
        clearIdleBackground();
        showContentPanel();
        centerContent();
        currentLogoUrl = "";
        titleView.setTextColor(primaryTextColor(style));
        titleView.setText(title);
        amountView.setText("");
        // The conditional changes nothing: an empty hint stays empty.
        hintView.setText(hint.isEmpty() ? "" : hint);
        hintView.setTextColor(secondaryTextColor(style));
        restaurantLogoView.setVisibility(View.GONE);
        applyWordmarkColor(style);
        qualezoBrandView.setVisibility(View.VISIBLE);
        tapZoneView.setVisibility(View.GONE);
      });
    }

    /**
     * Empties the screen but keeps the stored theme and background colour instead of taking a new
     * style.
     */
    void clearValue() {
      transitionTo(() -> {
        applyDefaultRootPadding();
        applyPresentationBackgroundColor(presentationBackgroundColor, presentationTheme, false);
        clearIdleBackground();
        showContentPanel();
        centerContent();
        currentLogoUrl = "";
        titleView.setTextColor(primaryTextColor(new PresentationStyle(presentationTheme,
          presentationBackgroundColor)));
        titleView.setText("");
        amountView.setText("");
        hintView.setText("");
        restaurantLogoView.setVisibility(View.GONE);
        applyWordmarkColor(new PresentationStyle(presentationTheme, presentationBackgroundColor));
        qualezoBrandView.setVisibility(View.VISIBLE);
        tapZoneView.setVisibility(View.GONE);
      });
    }

    /**
     * A null summary hides the panel; otherwise it shows the compact recap card.
     */
    private void applyRecapSummary(SummaryData data) {
      recapPanelView.removeAllViews();
      if (data == null) {
        recapPanelView.setVisibility(View.GONE);
        return;
      }
      recapPanelView.addView(createSummaryCard(data, true));
      recapPanelView.setVisibility(View.VISIBLE);
    }

    /**
     * Shown only on wide displays, where displayScale is above 1; elsewhere the panel stays
     * hidden.
     */
    private void applyPaymentDetails(PaymentDetailsData data) {
      recapPanelView.removeAllViews();
      if (!(displayScale <= 1.0F) && data != null && !data.isEmpty()) {
        recapPanelView.addView(createPaymentDetailsCard(data));
        recapPanelView.setVisibility(View.VISIBLE);
        return;
      }
      recapPanelView.setVisibility(View.GONE);
    }

    private LinearLayout createPaymentDetailsCard(PaymentDetailsData data) {
      LinearLayout card = new LinearLayout(getContext());
      card.setOrientation(LinearLayout.VERTICAL);
      card.setPadding(scaledDp(14), scaledDp(12), scaledDp(14), scaledDp(12));
      // The card uses palette roles when present, otherwise fixed dark colours.
      card.setBackground(createRoundedBackground(colorOr(palette -> palette.surface, "#171717"),
        colorOr(palette -> palette.border, "#2E2E2E"), 1, 20));
      card.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
      if (!data.providerLabel.isEmpty() || !data.providerLogoUrl.isEmpty()) {
        LinearLayout providerRow = new LinearLayout(getContext());
        providerRow.setOrientation(LinearLayout.HORIZONTAL);
        providerRow.setGravity(Gravity.CENTER);
        providerRow.setPadding(0, 0, 0, scaledDp(8));
        providerRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
        if (!data.providerLogoUrl.isEmpty()) {
          ImageView logoView = new ImageView(getContext());
          logoView.setAdjustViewBounds(true);
          logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
          LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(scaledDp(76), scaledDp(24));
          // The gap after the logo is added only when a label follows it.
          logoParams.rightMargin = data.providerLabel.isEmpty() ? 0 : scaledDp(10);
          logoView.setLayoutParams(logoParams);
          // Starts hidden; loadRemoteImage reveals it once a bitmap arrives.
          logoView.setVisibility(View.GONE);
          providerRow.addView(logoView);
          loadRemoteImage(logoView, data.providerLogoUrl, "payment provider logo");
        }
        if (!data.providerLabel.isEmpty()) {
          providerRow.addView(createText(data.providerLabel, colorOr(palette -> palette.text, "#FFFFFF"), 15.0F,
            activeBold));
        }
        card.addView(providerRow);
      }
      LinearLayout breakdownList = new LinearLayout(getContext());
      breakdownList.setOrientation(LinearLayout.VERTICAL);
      breakdownList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
      // At most four breakdown rows are shown
      int rowCount = Math.min(data.breakdown.size(), 4);
      for (int index = 0; index < rowCount; index++) {
        breakdownList.addView(createPaymentBreakdownRow(data.breakdown.get(index)));
      }
      card.addView(breakdownList);
      return card;
    }

    private View createPaymentBreakdownRow(PaymentBreakdownItem item) {
      LinearLayout row = new LinearLayout(getContext());
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(scaledDp(10), scaledDp(8), scaledDp(10), scaledDp(8));
      // An emphasized row or one with status "active" gets the stronger surface.
      row.setBackground(createRoundedBackground(!item.emphasized && !"active".equals(item.status)
          ? colorOr(palette -> palette.surface, "#1B1B1B")
          : colorOr(palette -> palette.surfaceStrong, "#272727"),
        colorOr(palette -> palette.border, "#2E2E2E"), 1, 14));
      row.setAlpha("complete".equals(item.status) ? 0.68F : 1.0F);
      LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
      rowParams.bottomMargin = scaledDp(7);
      row.setLayoutParams(rowParams);
      LinearLayout labelGroup = new LinearLayout(getContext());
      labelGroup.setOrientation(LinearLayout.HORIZONTAL);
      labelGroup.setGravity(Gravity.CENTER_VERTICAL);
      labelGroup.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
      if ("complete".equals(item.status)) {
        TextView checkView = createText("\u2713", colorOr(palette -> palette.success, "#4ADE80"), 13.0F, activeBold);
        checkView.setGravity(Gravity.CENTER);
        checkView.setBackground(createRoundedBackground(colorOr(palette -> palette.surfaceStrong, "#153723"),
          colorOr(palette -> palette.border, "#23593A"), 1, 999));
        LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(scaledDp(24), scaledDp(24));
        checkParams.rightMargin = scaledDp(8);
        checkView.setLayoutParams(checkParams);
        labelGroup.addView(checkView);
      }
      if (!item.logoUrl.isEmpty()) {
        ImageView logoView = new ImageView(getContext());
        logoView.setAdjustViewBounds(true);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(scaledDp(58), scaledDp(20));
        logoParams.rightMargin = scaledDp(8);
        logoView.setLayoutParams(logoParams);
        logoView.setVisibility(View.GONE);
        labelGroup.addView(logoView);
        loadRemoteImage(logoView, item.logoUrl, "payment breakdown logo");
      }
      TextView labelView = createText(item.label, colorOr(palette -> palette.textMuted, "#B2B2B2"), 13.0F,
        activeMedium);
      labelView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
      labelGroup.addView(labelView);
      TextView valueView = createText(item.value, colorOr(palette -> palette.text, "#FFFFFF"), 15.0F, activeBold);
      valueView.setGravity(Gravity.END);
      valueView.setSingleLine(true);
      valueView.setPadding(scaledDp(10), 0, 0, 0);
      row.addView(labelGroup);
      row.addView(valueView);
      return row;
    }

    /**
     * The stroke width uses plain dp while the radius uses scaledDp; a radius of 999 gives a pill
     * shape.
     */
    private GradientDrawable createRoundedBackground(String backgroundColor, String strokeColor, int strokeWidthDp,
      int radiusDp) {
      GradientDrawable background = new GradientDrawable();
      background.setColor(Color.parseColor(backgroundColor));
      background.setStroke(dp(strokeWidthDp), Color.parseColor(strokeColor));
      background.setCornerRadius(scaledDp(radiusDp));
      return background;
    }

    /**
     * Palette text first, then a light or dark default chosen by currentSummaryLightTheme.
     */
    private String themedPrimaryTextColor() {
      if (currentPalette != null) {
        return currentPalette.text;
      }
      if (currentSummaryLightTheme) {
        return "#171717";
      }
      return "#FFFFFF";
    }

    private String themedSecondaryTextColor() {
      if (currentPalette != null) {
        return currentPalette.textMuted;
      }
      if (currentSummaryLightTheme) {
        return "#525252";
      }
      return "#B2B2B2";
    }

    private String themedTertiaryTextColor() {
      if (currentPalette != null) {
        return currentPalette.textMuted;
      }
      if (currentSummaryLightTheme) {
        return "#737373";
      }
      return "#939393";
    }

    private String themedCardBackgroundColor(boolean elevated) {
      if (currentPalette != null) {
        return currentPalette.surface;
      }
      if (currentSummaryLightTheme) {
        if (elevated) {
          return "#FFFFFF";
        }
        return "#F1F5F9";
      }
      if (elevated) {
        return "#1E1E1E";
      }
      return "#202020";
    }

        /**
         * opening tells createSummaryCard to delay the list auto-scroll until the strip has
         * finished opening.
         */
        private final class BreakdownStrip {
            final View view;
            final boolean opening;

            BreakdownStrip(View view, boolean opening) {
                this.view = view;
                this.opening = opening;
            }
        }

        /**
         * The welcome flag means the compact recap card, which uses the surface colour; the full
         * card uses the background.
         */
        private String themedElevatedCardBackgroundColor(boolean welcome) {
            DisplayPalette palette = currentPalette;
            if (palette != null) {
                return welcome ? palette.surface : palette.background;
            }
            if (currentSummaryLightTheme) {
                return welcome ? "#FFFFFF" : "#F8FAFC";
            }
            return welcome ? "#171717" : "#151515";
        }

        private String themedTopTotalBackgroundColor(boolean welcome) {
            DisplayPalette palette = currentPalette;
            if (palette != null) {
                return palette.surfaceStrong;
            }
            if (currentSummaryLightTheme) {
                return welcome ? "#F8FAFC" : "#E7EBF0";
            }
            return "#252525";
        }

        private String themedTopTotalBorderColor(boolean welcome) {
            DisplayPalette palette = currentPalette;
            if (palette != null) {
                return palette.border;
            }
            if (currentSummaryLightTheme) {
                return welcome ? "#D4D4D4" : "#CBD5E1";
            }
            return "#3E3E3E";
        }

        private String themedBorderColor(boolean welcome) {
            DisplayPalette palette = currentPalette;
            if (palette != null) {
                return palette.border;
            }
            if (currentSummaryLightTheme) {
                return welcome ? "#E5E7EB" : "#D4D4D4";
            }
            return "#2E2E2E";
        }

        /**
         * With welcome true it builds the compact recap for the awaiting-tap screen. With false it
         * builds the full summary, adding the breakdown strip, loyalty banner, separator and
         * footer logo.
         */
        private LinearLayout createSummaryCard(SummaryData summary, boolean welcome) {
            LinearLayout card = new LinearLayout(getContext());
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(
                    welcome ? scaledDp(14) : Math.round(displaySizePx(44f, 24f)),
                    welcome ? scaledDp(12) : Math.round(displaySizePx(44f, 24f)),
                    welcome ? scaledDp(14) : Math.round(displaySizePx(44f, 24f)),
                    scaledDp(welcome ? 12 : 11)
            );
            card.setBackground(createRoundedBackground(
                    themedElevatedCardBackgroundColor(welcome),
                    themedBorderColor(welcome),
                    welcome ? 1 : 0,
                    welcome ? 18 : 26
            ));
            // The compact card wraps its content; the full card fills the panel and lets the list scroll.
            card.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    welcome ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT));

            LinearLayout header = new LinearLayout(getContext());
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.TOP);
            header.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));

            // Cart label + order subtitle on the left; the running total rides on the right.
            LinearLayout labelColumn = new LinearLayout(getContext());
            labelColumn.setOrientation(LinearLayout.VERTICAL);
            labelColumn.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            // Split summaries name the split mode above the cart label.
            if (summary.splitSummary && !summary.splitModeLabel.isEmpty()) {
                TextView splitLabel = createText(summary.splitModeLabel, colorOr(p -> p.accent, "#D8BE98"),
                        welcome ? 11f : 13f, activeMedium);
                splitLabel.setAllCaps(true);
                labelColumn.addView(splitLabel);
            }

            labelColumn.addView(createCartText(
                    summary.displayTitle(),
                    themedPrimaryTextColor(),
                    welcome,
                    14f,
                    42f,
                    22f,
                    activeMedium
            ));

            String subtitle = summary.displaySubtitle();
            if (!subtitle.isEmpty()) {
                TextView subtitleView = createCartText(
                        subtitle,
                        themedTertiaryTextColor(),
                        welcome,
                        11f,
                        28f,
                        15f,
                        activeRegular
                );
                // A little air between the cart label and the subtitle.
                subtitleView.setPadding(0, scaledDp(4), 0, 0);
                labelColumn.addView(subtitleView);
            }

            header.addView(labelColumn);

            LinearLayout totalColumn = new LinearLayout(getContext());
            totalColumn.setOrientation(LinearLayout.VERTICAL);
            totalColumn.setGravity(Gravity.END);
            LinearLayout.LayoutParams totalParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            totalParams.leftMargin = scaledDp(welcome ? 10 : 18);
            totalColumn.setLayoutParams(totalParams);
            TextView totalTextView = createCartText(
                    summary.totalValue,
                    themedPrimaryTextColor(),
                    welcome,
                    17f,
                    58f,
                    31f,
                    activeMedium
            );
            // Tabular figures keep the digits aligned.
            totalTextView.setFontFeatureSettings("tnum");
            totalTextView.setGravity(Gravity.END);
            totalTextView.setSingleLine(true);
            totalTextView.setIncludeFontPadding(false);
            totalColumn.addView(totalTextView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            header.addView(totalColumn);
            card.addView(header);

            // The full card adds the breakdown strip under the total, the loyalty banner and a separator.
            boolean breakdownAppeared = false;
            if (!welcome) {

                BreakdownStrip footerStrip = createBreakdownStrip(summary);
                if (footerStrip != null) {
                    totalColumn.addView(footerStrip.view);
                    breakdownAppeared = footerStrip.opening;
                }

                // Loyalty member banner above the separator.
                if (loyaltyCard != null) {
                    View banner = createLoyaltyBannerView(loyaltyCard);
                    LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    bannerParams.topMargin = scaledDp(14);
                    card.addView(banner, bannerParams);
                }

                View separator = new View(getContext());
                separator.setBackgroundColor(Color.parseColor(themedBorderColor(false)));
                LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, scaledDp(1) / 2));
                separatorParams.topMargin = Math.round(displaySizePx(28f, 16f));
                card.addView(separator, separatorParams);
            }

            // Every row shares one quantity-column width so item names line up in a single column.
            int qtyColumnWidthPx = measureQuantityColumn(summary.items, welcome);
            LinearLayout itemsColumn = new LinearLayout(getContext());
            itemsColumn.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < summary.items.size(); i++) {
                itemsColumn.addView(createSummaryItemRow(
                        summary.items.get(i), welcome, qtyColumnWidthPx, i == 0));
            }
            // Passes 0 hidden items, so only the payload's own overflow count produces a row.
            String overflowText = summary.overflowText(0);
            if (!overflowText.isEmpty()) {
                itemsColumn.addView(createSummaryOverflowRow(overflowText, welcome));
            }

            // The compact list is capped at 32 % of the display height, for example 346 px on a
            // 1080 px panel.
            ScrollView itemsScrollView = welcome
                    ? new MaxHeightScrollView(getContext(), Math.round(displayHeightPx * 0.32f))
                    : new ScrollView(getContext());
            itemsScrollView.setVerticalScrollBarEnabled(false);
            itemsScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            // Soft fade above and below the scrolling list so partial rows melt at the edges.
            itemsScrollView.setVerticalFadingEdgeEnabled(true);
            itemsScrollView.setFadingEdgeLength(scaledDp(28));
            itemsScrollView.addView(itemsColumn, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            LinearLayout.LayoutParams itemsParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    welcome ? ViewGroup.LayoutParams.WRAP_CONTENT : 0,
                    welcome ? 0f : 1f
            );
            itemsParams.topMargin = scaledDp(welcome ? 10 : 14);
            itemsScrollView.setLayoutParams(itemsParams);
            card.addView(itemsScrollView);

            // While the breakdown strip is opening, the auto-scroll waits until its animation is done.
            if (breakdownAppeared) {
                itemsScrollView.postDelayed(
                        () -> startListAutoScroll(itemsScrollView, itemsColumn), 480L);
            } else {
                startListAutoScroll(itemsScrollView, itemsColumn);
            }

            // The full card ends with the faint Qualezo wordmark; with a cart logo both share a
            // footer row. Split summaries never carry the logo.
            if (!welcome) {
                View brandMark = createFaintQualezoLogo(15);
                String footerLogoUrl = summary.splitSummary ? "" : summary.logoUrl;
                // Only http or https URLs get a footer logo; any other value shows the wordmark
                // alone.
                boolean hasFooterLogo = footerLogoUrl.startsWith("https://") || footerLogoUrl.startsWith("http://");
                if (hasFooterLogo) {
                    LinearLayout footer = new LinearLayout(getContext());
                    footer.setOrientation(LinearLayout.HORIZONTAL);
                    footer.setGravity(Gravity.CENTER_VERTICAL);

                    // The logo box is 72 px at unit 1 with a floor of 36 dp, and may be up to
                    // 240/72 (3.33×) as wide.
                    int logoBoxPx = Math.round(displaySizePx(72f, 36f));
                    ImageView cartLogoView = new ImageView(getContext());
                    cartLogoView.setAdjustViewBounds(true);
                    cartLogoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    cartLogoView.setMaxHeight(logoBoxPx);
                    cartLogoView.setMaxWidth(Math.round(logoBoxPx * 240f / 72f));
                    // A soft rounded square.
                    float cornerRadiusPx = logoBoxPx * 0.225f;
                    cartLogoView.setClipToOutline(true);
                    cartLogoView.setOutlineProvider(new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outline) {
                            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadiusPx);
                        }
                    });
                    footer.addView(cartLogoView, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, logoBoxPx));
                    // A weighted empty view pushes the wordmark to the right edge.
                    footer.addView(new View(getContext()), new LinearLayout.LayoutParams(
                            0, 0, 1f));

                    LinearLayout.LayoutParams markParams = (LinearLayout.LayoutParams) brandMark.getLayoutParams();
                    markParams.gravity = Gravity.CENTER_VERTICAL;
                    footer.addView(brandMark, markParams);
                    LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    footerParams.topMargin = Math.round(displaySizePx(20f, 10f));
                    card.addView(footer, footerParams);

                    showCartLogo(cartLogoView, footerLogoUrl, logoBoxPx);
                } else {
                    ((LinearLayout.LayoutParams) brandMark.getLayoutParams()).topMargin = scaledDp(6);
                    card.addView(brandMark);
                }
            }

            return card;
        }

        /** Loads the cart logo on a background thread, caching it per url, and shows it only
         *  if that url is still the logo on screen. */
        private void showCartLogo(ImageView view, String url, int boxPx) {
            view.setTag(url);
            // Remembers the newest logo view; an older fetch landing later is cached but not
            // shown.
            shownCartLogo = view;
            Bitmap cached = cartLogos.get(url);
            if (cached != null) {
                view.setImageBitmap(cached);
                return;
            }
            // A second request for a URL already loading only updates the tag and view; the first
            // fetch fills it when it lands.
            if (!loadingCartLogos.add(url)) {
                return;
            }
            // Cap the kept bitmap at twice the slot height.
            final int maxRasterHeight = Math.max(boxPx * 2, 1);
            new Thread(() -> {
                Bitmap bitmap = fetchBitmap(url);
                Bitmap capped = bitmap;
                if (bitmap != null && bitmap.getHeight() > maxRasterHeight) {
                    float scale = (float) maxRasterHeight / bitmap.getHeight();
                    // For example, a 72 px box caps height at 144 px, so a 600x400 logo is scaled
                    // to 216x144.
                    int cappedWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
                    capped = Bitmap.createScaledBitmap(bitmap, cappedWidth, maxRasterHeight, true);
                }
                final Bitmap result = capped;
                // The cache, the loading set and the view are only changed back on the main
                // thread. The HashSet and views must not be touched from the fetch thread. A
                // detached view would hold the result back, so it goes to the main looper.
                new Handler(Looper.getMainLooper()).post(() -> {
                    loadingCartLogos.remove(url);
                    ImageView current = shownCartLogo;
                    if (current != null && url.equals(current.getTag())) {
                        if (result != null) {
                            cartLogos.put(url, result);
                            current.setImageBitmap(result);
                        } else {
                            current.setVisibility(View.GONE);
                        }
                    } else if (result != null) {
                        // Cached even while off screen, so a later cart with this logo needs no fetch.
                        cartLogos.put(url, result);
                    }
                });
            }).start();
        }

        /**
         * Builds the small strip of footer stats under the total. Returns null when there is
         * nothing beyond the subtotal to show.
         */
        private BreakdownStrip createBreakdownStrip(SummaryData summary) {
            // The whole footer is shown as soon as any row is more than a subtotal.
            List<SummaryFooterRow> shownTotals = new ArrayList<>();
            // One non-subtotal row is enough to show every footer row, including the subtotal.
            for (SummaryFooterRow row : summary.footerRows) {
                if (!row.isSubtotal) {
                    shownTotals.addAll(summary.footerRows);
                    break;
                }
            }
            List<SummaryFooterRow> previousTotals = shownBreakdown;
            boolean animateStats = animateBreakdownChanges;
            // Updated even when empty, so the next strip knows there was none and opens with an
            // animation.
            shownBreakdown = shownTotals;
            if (shownTotals.isEmpty()) {
                return null;
            }

            LinearLayout breakdown = new LinearLayout(getContext());
            breakdown.setOrientation(LinearLayout.HORIZONTAL);
            breakdown.setGravity(Gravity.END);
            for (int i = 0; i < shownTotals.size(); i++) {
                SummaryFooterRow row = shownTotals.get(i);
                // Each stat stacks a small label over its value.
                LinearLayout stat = new LinearLayout(getContext());
                stat.setOrientation(LinearLayout.VERTICAL);
                stat.setGravity(Gravity.END);

                // Discount rows are inked in the palette's success colour.
                String inkOverride = row.isDiscount
                        ? colorOr(p -> p.success, "#4ADE80") : null;
                TextView label = createCartText(row.label,
                        inkOverride != null ? inkOverride : themedSecondaryTextColor(),
                        false, 12f, 24f, 13f, activeRegular);
                label.setSingleLine(true);
                label.setGravity(Gravity.END);
                stat.addView(label);

                TextView value = createCartText(row.value,
                        inkOverride != null ? inkOverride : themedPrimaryTextColor(),
                        false, 15f, 30f, 16f, activeMedium);
                value.setFontFeatureSettings("tnum");
                value.setSingleLine(true);
                value.setGravity(Gravity.END);
                stat.addView(value);

                LinearLayout.LayoutParams statParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (i > 0) {
                    statParams.leftMargin = Math.round(displaySizePx(40f, 20f));
                }
                breakdown.addView(stat, statParams);

                // A stat that was not on the previous strip fades and slides in.
                if (animateStats && !previousTotals.isEmpty() && !containsSameStat(previousTotals, row)) {
                    stat.setAlpha(0f);
                    stat.setTranslationY(-scaledDp(6));
                    stat.animate().alpha(1f).translationY(0f)
                            .setDuration(420L).setInterpolator(new DecelerateInterpolator()).start();
                }
            }
            int breakdownTopMargin = scaledDp(6);
            LinearLayout.LayoutParams breakdownParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            breakdownParams.topMargin = breakdownTopMargin;
            breakdown.setLayoutParams(breakdownParams);

            // When the previous card had no strip at all, the strip opens from zero height.
            boolean opening = animateStats && previousTotals.isEmpty();
            if (opening) {
                // Measured unbounded to learn its full height before collapsing it to 0.
                breakdown.measure(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int fullHeight = breakdown.getMeasuredHeight();
                breakdownParams.height = 0;
                breakdownParams.topMargin = 0;
                // Fade the numbers in while the row grows so the text does not spill out of it.
                breakdown.setAlpha(0f);
                ValueAnimator rowOpen = ValueAnimator.ofFloat(0f, 1f);
                rowOpen.setDuration(BREAKDOWN_OPEN_MS);
                rowOpen.setInterpolator(new DecelerateInterpolator());
                rowOpen.addUpdateListener(a -> {
                    float t = (float) a.getAnimatedValue();
                    // The last frame returns to WRAP_CONTENT, so later content changes can resize
                    // the strip.
                    breakdownParams.height = t >= 1f ? ViewGroup.LayoutParams.WRAP_CONTENT
                            : Math.round(fullHeight * t);
                    breakdownParams.topMargin = Math.round(breakdownTopMargin * t);
                    breakdown.setAlpha(t);
                    breakdown.setLayoutParams(breakdownParams);
                });
                // Post-layout, so the collapsed first frame is painted before the animation starts.
                breakdown.post(rowOpen::start);
            }
            return new BreakdownStrip(breakdown, opening);
        }

        /** Match on label and value. */
        private boolean containsSameStat(List<SummaryFooterRow> rows, SummaryFooterRow candidate) {
            for (SummaryFooterRow row : rows) {
                if (row.label.equals(candidate.label) && row.value.equals(candidate.value)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Records the summary on screen, whether the overlay may appear, and whether it sits on
         * the idle view. Leaving the idle view drops paused idle media and the member fill flag.
         */
        private void placeLoyaltyCard(SummaryData summary, boolean loyaltyVisible) {
            placeLoyaltyCard(summary, loyaltyVisible, false);
        }

        private void placeLoyaltyCard(SummaryData summary, boolean loyaltyVisible, boolean centredOnIdle) {
            shownSummary = summary;
            loyaltyOverlayAllowed = loyaltyVisible;
            loyaltyOnIdleView = centredOnIdle;
            if (!centredOnIdle) {
                pausedIdleMediaItems = null;
                memberFillsScreen = false;
            }
            updateLoyaltyOverlay();
        }

        /** Rebuilds the shown summary card, if any, and the loyalty overlay. */
        void refreshLoyaltyCard() {
            SummaryData summary = shownSummary;
            // Rebuilds only while content is present, and cancels the old list scroll before
            // replacing the card.
            if (summary != null && contentPanel.getChildCount() > 0) {
                animateBreakdownChanges = true;
                cancelItemPreviewAutoScroll();
                contentPanel.removeAllViews();
                contentPanel.addView(createSummaryCard(summary, false));
            }
            updateLoyaltyOverlay();
        }

        /**
         * Does nothing before onCreate. Otherwise it refreshes the idle tap, the member fill and
         * the wordmark, then shows the full member screen, a corner card, or nothing.
         */
        private void updateLoyaltyOverlay() {
            if (loyaltyOverlayView == null) {
                return;
            }
            updateIdleLoyaltyTap();

            loyaltyOverlayView.removeAllViews();
            // Computed before any change, so the fill and wordmark updates below use the same
            // decision.
            boolean fullMember = memberHasIdleScreen();

            if (loyaltyOnIdleView) {
                applyIdleWordmarkColor();
                applyMemberScreenFill();
            }
            if (!fullMember && loyaltyOnIdleView) {
                // No member screen covers the idle view, so the carousel runs again.
                resumeIdleCarousel();
            }

            if (loyaltyCard == null || !loyaltyOverlayAllowed) {
                loyaltyOverlayView.setVisibility(View.GONE);
                return;
            }

            // A full member screen covers the root; a corner card wraps its content at the top
            // right.
            FrameLayout.LayoutParams loyaltyParams = new FrameLayout.LayoutParams(
                    fullMember ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                    fullMember ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT
            );
            loyaltyParams.gravity = fullMember ? Gravity.CENTER : (Gravity.TOP | Gravity.END);
            loyaltyParams.topMargin = fullMember ? 0 : scaledDp(24);
            loyaltyParams.rightMargin = fullMember ? 0 : scaledDp(24);
            loyaltyOverlayView.setLayoutParams(loyaltyParams);
            if (fullMember) {
                // The member screen covers the idle view with an opaque background.
                loyaltyOverlayView.setBackgroundColor(
                        memberColor(p -> p.background, "#F8FAFC", "#0C0C0E"));
                View fullView = createCentredMemberView(loyaltyCard);
                FrameLayout.LayoutParams fullParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                fullParams.gravity = Gravity.CENTER;
                loyaltyOverlayView.addView(fullView, fullParams);
                // Keep the wordmark above the member screen.
                qualezoBrandView.bringToFront();
            } else {
                loyaltyOverlayView.bringToFront();
                loyaltyOverlayView.setBackgroundColor(Color.TRANSPARENT);
                View cardView = createLoyaltyCardView(loyaltyCard);
                // The width is the smaller of 320 scaled dp and 40 % of the display width.
                cardView.setLayoutParams(new FrameLayout.LayoutParams(
                        Math.min(
                                scaledDp(320),
                                Math.round(displayWidthPx * 0.40f)
                        ),
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                loyaltyOverlayView.addView(cardView);
            }
            // Read before making the overlay visible, so the fade runs only when the member screen
            // first appears.
            boolean wasHidden = loyaltyOverlayView.getVisibility() != View.VISIBLE;
            loyaltyOverlayView.setVisibility(View.VISIBLE);
            // A newly shown member screen fades in, and the carousel behind it pauses once it is opaque.
            if (fullMember && wasHidden && !reducedMotion()) {
                loyaltyOverlayView.setAlpha(0f);
                loyaltyOverlayView.animate().alpha(1f).setDuration(FADE_DURATION)
                        .withEndAction(this::pauseIdleCarousel).start();
            } else {
                loyaltyOverlayView.setAlpha(1f);
                if (fullMember) {
                    pauseIdleCarousel();
                }
            }
        }

        /** Whether the member fills the idle screen instead of showing as a corner card. */
        private boolean memberHasIdleScreen() {
            return loyaltyOnIdleView && loyaltyOverlayAllowed && loyaltyCard != null
                    && loyaltyCard.centredOnIdle();
        }

        /**
         * Saves the idle root background once, when a member screen first fills, and restores it
         * when that stops; the flag keeps the member colour itself from being saved.
         */
        private void applyMemberScreenFill() {
            boolean hasIdle = memberHasIdleScreen();
            if (hasIdle) {
                if (!memberFillsScreen) {
                    idleRootBackground = rootView.getBackground();
                    memberFillsScreen = true;
                }
                rootView.setBackground(new ColorDrawable(memberColor(palette -> palette.background, "#F8FAFC", "#0C0C0E")));
            } else if (memberFillsScreen) {
                rootView.setBackground(idleRootBackground);
                idleRootBackground = null;
                memberFillsScreen = false;
            }
        }

        /**
         * Uses the member text colour while a member screen is up, otherwise the idle colour.
         */
        private void applyIdleWordmarkColor() {
            int color = memberHasIdleScreen()
                ? memberColor(palette -> palette.text, "#171717", "#FFFFFF")
                : idleWordmarkColor;
            qualezoBrandView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        /**
         * Idle palette first, then a light or dark fallback by idle theme; the summary palette is
         * not consulted.
         */
        private int memberColor(Function<DisplayPalette, String> roleHex, String lightFallback, String darkFallback) {
            String hex;
            if (idlePalette != null) hex = roleHex.apply(idlePalette);
            else hex = idleLightTheme ? lightFallback : darkFallback;
            return Color.parseColor(hex);
        }

        /**
         * Pauses only when a member screen is up and an idle carousel with items is running. It
         * stores the items, then clears the background.
         */
        private void pauseIdleCarousel() {
            if (!memberHasIdleScreen()
                || !currentBackgroundIsIdle
                || currentBackgroundMediaItems.isEmpty()) return;
            pausedIdleMediaItems = new ArrayList<>(currentBackgroundMediaItems);
            clearIdleBackground();
        }

        /**
         * Takes the paused list and clears the field before restarting, so a second call does
         * nothing.
         */
        private void resumeIdleCarousel() {
            if (pausedIdleMediaItems == null) return;
            List<BackgroundMediaItem> items = pausedIdleMediaItems;
            pausedIdleMediaItems = null;
            configureIdleBackgroundMediaItems(items, false);
        }

        /**
         * Treats an animator duration scale of 0 as a request for reduced motion; unreadable
         * settings count as motion allowed.
         */
        private boolean reducedMotion() {
            try {
                float scale = Settings.Global.getFloat(
                    getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
                return scale == 0f;
            } catch (RuntimeException ignored) {
                return false;
            }
        }

        private View createCentredMemberView(LoyaltyCard card) {
            int primaryText = memberColor(palette -> palette.text, "#171717", "#FFFFFF");
            int mutedText = memberColor(palette -> palette.textMuted, "#525252", "#A6A6A6");
            int accent = memberColor(palette -> palette.success, "#15803D", "#4ADE80");

            LinearLayout root = new LinearLayout(getContext());
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER_HORIZONTAL);

            View icon = null;
            // Brand cards show the brand mark, or nothing if it is missing; other cards show the
            // app icon.
            if (card.cluby) {
                Drawable mark = loadClubyMark();
                if (mark != null) {
                    ImageView logo = new ImageView(getContext());
                    logo.setImageDrawable(mark);
                    icon = logo;
                }
            } else {
                icon = createQualezoAppIcon(64);
            }
            if (icon != null) {
                int iconSize = scaledDp(64);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
                iconParams.gravity = Gravity.CENTER_HORIZONTAL;
                iconParams.bottomMargin = scaledDp(18);
                root.addView(icon, iconParams);
                // The icon pops from 0.6 to full size with an overshoot, skipped under reduced
                // motion.
                if (!reducedMotion()) {
                    icon.setScaleX(0.6f);
                    icon.setScaleY(0.6f);
                    icon.animate().scaleX(1f).scaleY(1f)
                        .setDuration(520)
                        .setInterpolator(new OvershootInterpolator(2.2f))
                        .start();
                }
            }

            TextView headline = createText(card.headline(), "#FFFFFF", 44f, activeBold);
            headline.setTextColor(primaryText);
            headline.setGravity(Gravity.CENTER_HORIZONTAL);
            root.addView(headline, centredWrap(0));

            String subline = card.subline();
            if (!subline.isEmpty()) {
                TextView sub = createText(subline, "#FFFFFF", 18f, activeRegular);
                sub.setTextColor(mutedText);
                sub.setGravity(Gravity.CENTER_HORIZONTAL);
                root.addView(sub, centredWrap(scaledDp(10)));
            }

            if (!card.badge.isEmpty()) {
                TextView badge = createText(card.badge, "#FFFFFF", 17f, activeMedium);
                badge.setTextColor(accent);
                GradientDrawable chip = new GradientDrawable();
                // The chip fill is the accent at alpha 0x1A, and the stroke the accent at 0x59.
                chip.setColor((accent & 0x00FFFFFF) | 0x1A000000);
                chip.setStroke(Math.max(1, scaledDp(1)), (accent & 0x00FFFFFF) | 0x59000000);
                chip.setCornerRadius(scaledDp(999));
                badge.setBackground(chip);
                badge.setPadding(scaledDp(18), scaledDp(8), scaledDp(18), scaledDp(8));
                LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                badgeParams.gravity = Gravity.CENTER_HORIZONTAL;
                badgeParams.topMargin = scaledDp(22);
                root.addView(badge, badgeParams);
            }

            return root;
        }

        private LinearLayout.LayoutParams centredWrap(int topMargin) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.topMargin = topMargin;
            return params;
        }

        /**
         * Tinted row with the mark and the banner text in the success colour; a palette overrides
         * fill, stroke and text colour.
         */
        private View createClubyBannerView(LoyaltyCard card) {
            LinearLayout banner = new LinearLayout(getContext());
            banner.setOrientation(LinearLayout.HORIZONTAL);
            banner.setGravity(Gravity.CENTER_VERTICAL);
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.parseColor(colorOr(
                palette -> palette.surface,
                currentSummaryLightTheme ? "#1416A34A" : "#144ADE80")));
            background.setStroke(Math.max(1, scaledDp(1)), Color.parseColor(colorOr(
                palette -> palette.border,
                currentSummaryLightTheme ? "#3816A34A" : "#384ADE80")));
            background.setCornerRadius(scaledDp(10));
            banner.setBackground(background);
            banner.setPadding(scaledDp(12), scaledDp(9), scaledDp(12), scaledDp(9));
            Drawable mark = loadClubyMark();
            if (mark != null) {
                ImageView badge = new ImageView(getContext());
                badge.setImageDrawable(mark);
                int iconSize = scaledDp(20);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
                iconParams.rightMargin = scaledDp(10);
                banner.addView(badge, iconParams);
            }
            String accent = colorOr(
                palette -> palette.success,
                currentSummaryLightTheme ? "#15803D" : "#4ADE80");
            banner.addView(createText(card.banner, accent, 14f, activeMedium));
            return banner;
        }

        /**
         * Brand cards with banner text use the tinted banner. Otherwise it builds one spannable
         * line (optional mark, label, title, detail) next to the app icon.
         */
        private View createLoyaltyBannerView(LoyaltyCard card) {
            if (card.cluby && !card.banner.isEmpty()) return createClubyBannerView(card);

            SpannableStringBuilder line = new SpannableStringBuilder();
            Drawable clubyMark = card.cluby ? loadClubyMark() : null;
            if (clubyMark != null) {
                int smallMark = scaledDp(16);
                clubyMark.setBounds(0, 0, smallMark, smallMark);
                // The non-breaking space at index 0 is drawn as the mark through the ImageSpan;
                // the two spaces after it form the gap.
                line.append("\u00A0  ");
                line.setSpan(new ImageSpan(clubyMark, ImageSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (!card.label.isEmpty()) {
                int start = line.length();
                line.append(card.label).append("   ");
                // The label uses the success colour for successful cards, otherwise the muted
                // colour.
                int color = card.success
                    ? Color.parseColor(colorOr(palette -> palette.success, "#4ADE80"))
                    : Color.parseColor(themedSecondaryTextColor());
                line.setSpan(new ForegroundColorSpan(color), start, start + card.label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            int titleStart = line.length();
            line.append(card.title);
            line.setSpan(
                new ForegroundColorSpan(Color.parseColor(themedPrimaryTextColor())),
                titleStart,
                line.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            if (!card.detail.isEmpty()) {
                // Adding 3 skips the separator spaces, so only the detail text is coloured.
                int detailStart = line.length() + 3;
                line.append("   ").append(card.detail);
                line.setSpan(
                    new ForegroundColorSpan(Color.parseColor(themedSecondaryTextColor())),
                    detailStart,
                    line.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }

            TextView text = createText("", themedPrimaryTextColor(), 14f, activeMedium);
            text.setText(line);
            LinearLayout stack = new LinearLayout(getContext());
            stack.setOrientation(LinearLayout.HORIZONTAL);
            stack.setGravity(Gravity.CENTER_VERTICAL);
            View appIcon = card.cluby ? null : createQualezoAppIcon(44);
            if (appIcon != null) {
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(scaledDp(44), scaledDp(44));
                iconParams.rightMargin = scaledDp(10);
                stack.addView(appIcon, iconParams);
            }
            stack.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            return stack;
        }

        /**
         * Lays out the app icon and up to two locale-specific store badges in one row, as tall as
         * possible up to targetHeight while the row fits containerWidth. Returns null for other
         * locales or when no badge exists.
         */
        private View createStoreBadgeRow(String locale, int targetHeight, int gapPx, int containerWidth) {
            if (!"en".equals(locale) && !"fi".equals(locale)) return null;
            boolean finnish = "fi".equals(locale);
            String[][] specs = {
                {"store_badge_app_store_" + locale, finnish ? "Lataa App Storesta" : "Download on the App Store"},
                {"store_badge_google_play_" + locale, finnish ? "Lataa se Google Playsta" : "Get it on Google Play"}
            };
            List<ImageView> views = new ArrayList<>();
            View primaryIcon = createQualezoAppIcon(0);
            if (primaryIcon instanceof ImageView) views.add((ImageView) primaryIcon);
            // Only store badges count; the app icon alone is not worth a row.
            int badgeCount = 0;
            for (String[] spec : specs) {
                int resourceId = getContext().getResources().getIdentifier(spec[0], "drawable", getContext().getPackageName());
                if (resourceId == 0) continue;
                try {
                    Drawable drawable = getContext().getResources().getDrawable(resourceId, null);
                    ImageView image = new ImageView(getContext());
                    image.setImageDrawable(drawable);
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    image.setContentDescription(spec[1]);
                    views.add(image);
                    badgeCount++;
                } catch (RuntimeException ex) {
                    Log.w(TAG, "Could not load " + spec[0] + " drawable", ex);
                }
            }
            if (badgeCount == 0) return null;
            float widthAtTargetHeight = 0;
            for (ImageView image : views) widthAtTargetHeight += widthPerHeight(image, primaryIcon);
            // For example, ratios 1.0 + 3.0 + 3.4 = 7.4. A 900 px container with two 14 px gaps
            // gives (900 − 28) / 7.4 ≈ 118, capped at a target of 56.
            int rowHeight = Math.max(1, Math.min(targetHeight, Math.round((containerWidth - gapPx * (views.size() - 1)) / widthAtTargetHeight)));
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            for (ImageView image : views) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    Math.round(rowHeight * widthPerHeight(image, primaryIcon)),
                    rowHeight);
                if (row.getChildCount() > 0) params.leftMargin = gapPx;
                row.addView(image, params);
            }
            // The icon was built with sizeDp 0, so its rounded mask gets its real radius here once
            // the row height is known. It uses the same 0.225 ratio as createQualezoAppIcon.
            if (primaryIcon != null && primaryIcon.getBackground() instanceof GradientDrawable) {
                ((GradientDrawable) primaryIcon.getBackground()).setCornerRadius(rowHeight * 0.225f);
            }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.gravity = Gravity.CENTER_HORIZONTAL;
            row.setLayoutParams(rowParams);
            return row;
        }

        /**
         * The icon is square. For the rest, the intrinsic height is floored at 1, so drawables
         * without an intrinsic size don't divide by zero.
         */
        private static float widthPerHeight(ImageView image, View primaryIcon) {
            if (image == primaryIcon) return 1f;
            Drawable drawable = image.getDrawable();
            return (float) drawable.getIntrinsicWidth() / Math.max(1, drawable.getIntrinsicHeight());
        }

        private Drawable loadQualezoConsumerAppIcon() {
            int resourceId = getContext().getResources().getIdentifier(
                "qualezo_consumer_app_icon",
                "drawable",
                getContext().getPackageName());
            if (resourceId == 0) return null;
            try {
                return getContext().getResources().getDrawable(resourceId, null);
            } catch (RuntimeException ex) {
                Log.w(TAG, "Could not load qualezo_consumer_app_icon drawable", ex);
                return null;
            }
        }

        /** The consumer app's icon, clipped to rounded corners. */
        private View createQualezoAppIcon(int sizeDp) {
            Drawable icon = loadQualezoConsumerAppIcon();
            // A missing drawable gives null, and callers skip the icon.
            if (icon == null) return null;
            ImageView view = new ImageView(getContext());
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setImageDrawable(icon);
            GradientDrawable mask = new GradientDrawable();
            mask.setCornerRadius(scaledDp(sizeDp) * 0.225f);
            view.setBackground(mask);
            view.setClipToOutline(true);
            return view;
        }

        /**
         * Corner card. Brand cards with banner text use the tinted banner, except on the idle
         * view.
         */
        private View createLoyaltyCardView(LoyaltyCard card) {
            if (card.cluby && !card.banner.isEmpty() && !loyaltyOnIdleView) return createClubyBannerView(card);
            LinearLayout cardLayout = new LinearLayout(getContext());
            cardLayout.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable background = new GradientDrawable();
            background.setColor(overlayColor(palette -> palette.background, "#F8FAFC", "#0C0C0E"));
            background.setStroke(Math.max(1, dp(1)), overlayColor(palette -> palette.border, "#D4D4D4", "#2E2E2E"));
            background.setCornerRadius(scaledDp(20));
            cardLayout.setBackground(background);
            cardLayout.setElevation(scaledDp(8));
            cardLayout.setPadding(scaledDp(18), scaledDp(16), scaledDp(18), scaledDp(16));

            // Round-trips through an int, so both palette and fallback colours end up as #RRGGBB
            // for createText.
            String titleColor = hexColor(overlayColor(
                palette -> palette.text, "#171717", "#FFFFFF"));
            String mutedColor = hexColor(overlayColor(
                palette -> palette.textMuted, "#525252", "#B2B2B2"));

            LinearLayout content = new LinearLayout(getContext());
            content.setOrientation(LinearLayout.HORIZONTAL);
            content.setGravity(Gravity.CENTER_VERTICAL);
            View appIcon = card.cluby ? null : createQualezoAppIcon(56);
            if (appIcon != null) {
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(scaledDp(56), scaledDp(56));
                iconParams.rightMargin = scaledDp(12);
                content.addView(appIcon, iconParams);
            }

            LinearLayout text = new LinearLayout(getContext());
            text.setOrientation(LinearLayout.VERTICAL);

            Drawable clubyMark = card.cluby ? loadClubyMark() : null;
            if (clubyMark != null || !card.label.isEmpty()) {
                LinearLayout labelLine = new LinearLayout(getContext());
                labelLine.setOrientation(LinearLayout.HORIZONTAL);
                labelLine.setGravity(Gravity.CENTER_VERTICAL);
                if (clubyMark != null) {
                    ImageView mark = new ImageView(getContext());
                    mark.setImageDrawable(clubyMark);
                    int markSize = scaledDp(18);
                    LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(markSize, markSize);
                    markParams.rightMargin = scaledDp(8);
                    labelLine.addView(mark, markParams);
                }
                if (!card.label.isEmpty()) {
                    labelLine.addView(createText(
                        card.label,
                        card.success
                            ? colorOr(palette -> palette.success, "#4ADE80")
                            : mutedColor,
                        12f,
                        activeMedium
                    ));
                }
                text.addView(labelLine);
            }
            TextView title = createText(card.title, titleColor, 16f, activeMedium);
            title.setPadding(0, scaledDp(4), 0, 0);
            text.addView(title);
            if (!card.detail.isEmpty()) {
                TextView detail = createText(card.detail, mutedColor, 14f, activeRegular);
                detail.setPadding(0, scaledDp(4), 0, 0);
                text.addView(detail);
            }

            content.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            cardLayout.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
            return cardLayout;
        }

        /** The transient loyalty overlay follows the frame it sits on. */
        private int overlayColor(Function<DisplayPalette, String> roleHex, String lightFallback, String darkFallback) {
            if (loyaltyOnIdleView) return memberColor(roleHex, lightFallback, darkFallback);
            if (currentPalette != null) {
                return Color.parseColor(roleHex.apply(currentPalette));
            }
            return Color.parseColor(currentSummaryLightTheme ? lightFallback : darkFallback);
        }

        /**
         * Drops the alpha byte; for example, 0xFF171717 becomes "#171717".
         */
        private static String hexColor(int color) {
            return String.format("#%06X", 0xFFFFFF & color);
        }

        /** Loads a mutable copy of the Cluby mark, or null when it is unavailable. */
        private Drawable loadClubyMark() {
            try {
                int resourceId = getContext().getResources().getIdentifier(
                    "ic_cluby_mark",
                    "drawable",
                    getContext().getPackageName());
                if (resourceId == 0) return null;
                Drawable mark = getContext().getResources().getDrawable(resourceId, null);
                // mutate() gives this copy its own state, so setBounds on it leaves other users of
                // the drawable alone.
                return mark.mutate();
            } catch (RuntimeException ex) {
                Log.w(TAG, "Could not load ic_cluby_mark drawable", ex);
                return null;
            }
        }

        /**
         * The wordmark is tinted with the primary text colour at 0.32 alpha and sized 2.15:1 from
         * heightDp.
         */
        private View createFaintQualezoLogo(int heightDp) {
            ImageView image = new ImageView(getContext());
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.FIT_END);
            try {
                int resourceId = getContext().getResources().getIdentifier("qualezo_logo", "drawable", getContext().getPackageName());
                if (resourceId != 0) image.setImageDrawable(getContext().getResources().getDrawable(resourceId, null));
            } catch (RuntimeException ex) {
                Log.w(TAG, "Could not load qualezo_logo drawable", ex);
            }
            image.setColorFilter(Color.parseColor(themedPrimaryTextColor()), PorterDuff.Mode.SRC_IN);
            image.setAlpha(0.32f);
            int height = scaledDp(heightDp);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                Math.round(height * 2.15f),
                height
            );
            params.gravity = Gravity.END;
            image.setLayoutParams(params);
            return image;
        }

        /**
         * Measures each quantity label with a throwaway TextView styled like the real ones, so the
         * width matches. Labels are measured on one line and the result is rounded up.
         */
        private int measureQuantityColumn(final List<SummaryItem> items, final boolean compact) {
            final TextView measure = createCartText(
                    "",
                    themedTertiaryTextColor(),
                    compact,
                    12f,
                    34f,
                    18f,
                    activeRegular);
            measure.setFontFeatureSettings("tnum");

            float maxWidth = 0f;
            for (final SummaryItem item : items) {
                maxWidth = Math.max(maxWidth, measure.getPaint().measureText(item.quantityLabel));
            }

            return (int) Math.ceil(maxWidth);
        }

        private View createSummaryItemRow(final SummaryItem item,
                                          final boolean compact,
                                          final int quantityMinWidth,
                                          final boolean noTopPadding) {
            final LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setBaselineAligned(true);
            final int vertPad = compact ? scaledDp(6) : Math.round(displaySizePx(20f, 11f));

            // The first row of the full card has no top padding, so the list starts flush under
            // the separator.
            row.setPadding(0, noTopPadding && !compact ? 0 : vertPad, 0, vertPad);

            row.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            if (!item.quantityLabel.isEmpty()) {
                final TextView quantity = createCartText(
                        item.quantityLabel,
                        themedTertiaryTextColor(),
                        compact,
                        12f,
                        34f,
                        18f,
                        activeRegular);
                quantity.setFontFeatureSettings("tnum");
                quantity.setSingleLine(true);
                quantity.setPadding(0, 0, compact ? scaledDp(8) : Math.round(displaySizePx(22f, 12f)), 0);
                // The minimum width includes the right padding, so every name starts at the same
                // x.
                quantity.setMinWidth(quantityMinWidth + quantity.getPaddingRight());
                row.addView(quantity);
            }

            final LinearLayout nameBlock = new LinearLayout(getContext());
            nameBlock.setOrientation(LinearLayout.VERTICAL);
            final LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f);
            nameBlock.setLayoutParams(nameParams);

            final TextView name = createCartText(
                    item.name,
                    colorOr(palette -> palette.text, currentSummaryLightTheme ? "#262626" : "#ECECEC"),
                    compact,
                    12f,
                    34f,
                    18f,
                    activeMedium);
            nameBlock.addView(name);
            // Baseline alignment uses the name, not the modifiers below it.
            nameBlock.setBaselineAlignedChildIndex(0);

            // Modifiers appear only on the full card.
            if (!compact) {
                for (final String modifier : item.modifiers) {
                    final LinearLayout modifierRow = new LinearLayout(getContext());
                    modifierRow.setOrientation(LinearLayout.HORIZONTAL);

                    final TextView marker = createCartText(
                            "–",
                            themedTertiaryTextColor(),
                            compact,
                            14f,
                            28f,
                            15f,
                            activeRegular);
                    marker.setPadding(0, 0, scaledDp(6), 0);
                    modifierRow.addView(marker);

                    final TextView modifierText = createCartText(
                            modifier,
                            themedSecondaryTextColor(),
                            compact,
                            14f,
                            28f,
                            15f,
                            activeRegular);
                    final LinearLayout.LayoutParams modifierParams = new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1f);
                    modifierRow.addView(modifierText, modifierParams);

                    final LinearLayout.LayoutParams modifierRowParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    modifierRowParams.topMargin = scaledDp(4);
                    nameBlock.addView(modifierRow, modifierRowParams);
                }
            }

            row.addView(nameBlock);

            final LinearLayout priceBlock = new LinearLayout(getContext());
            priceBlock.setOrientation(LinearLayout.VERTICAL);
            priceBlock.setGravity(Gravity.END);
            priceBlock.setPadding(scaledDp(12), 0, 0, 0);

            // For example, an original of "€4.00" with no discount label and a line total of
            // "Free" (no digit) is coloured with the success colour.
            final boolean isFreeLineItem = !item.originalLineTotal.isEmpty()
                    && item.discountLabel.isEmpty()
                    && !item.lineTotal.matches(".*[0-9].*");
            final TextView lineTotal = createCartText(
                    item.lineTotal,
                    isFreeLineItem
                            ? colorOr(palette -> palette.success, "#4ADE80")
                            : themedPrimaryTextColor(),
                    compact,
                    12f,
                    34f,
                    18f,
                    activeMedium);
            lineTotal.setFontFeatureSettings("tnum");
            lineTotal.setGravity(Gravity.END);
            lineTotal.setSingleLine(true);
            priceBlock.addView(lineTotal);
            priceBlock.setBaselineAlignedChildIndex(0);

            if (!item.discountLabel.isEmpty() || !item.originalLineTotal.isEmpty()) {
                final LinearLayout discountRow = new LinearLayout(getContext());
                discountRow.setOrientation(LinearLayout.HORIZONTAL);
                discountRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                discountRow.setPadding(0, scaledDp(3), 0, 0);

                if (!item.discountLabel.isEmpty()) {
                    final TextView badge = createCartText(
                            item.discountLabel,
                            colorOr(palette -> palette.success, "#4ADE80"),
                            compact,
                            11f,
                            26f,
                            14f,
                            activeRegular);
                    badge.setSingleLine(true);
                    discountRow.addView(badge);
                }

                if (!item.originalLineTotal.isEmpty()) {
                    final TextView original = createCartText(
                            item.originalLineTotal,
                            themedTertiaryTextColor(),
                            compact,
                            11f,
                            26f,
                            14f,
                            activeRegular);
                    original.setFontFeatureSettings("tnum");
                    // Adds the strike-through flag without clearing the paint flags already set.
                    original.setPaintFlags(original.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    original.setSingleLine(true);
                    final LinearLayout.LayoutParams originalParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    originalParams.leftMargin = item.discountLabel.isEmpty() ? 0 : scaledDp(6);
                    discountRow.addView(original, originalParams);
                }

                priceBlock.addView(discountRow);
            }

            row.addView(priceBlock);

            return row;
        }

        private View createSummaryOverflowRow(final String text,
                                              final boolean compact) {
            final TextView row = createCartText(
                    text,
                    themedTertiaryTextColor(),
                    compact,
                    11f,
                    26f,
                    14f,
                    activeMedium);
            row.setPadding(
                    scaledDp(compact ? 10 : 16),
                    scaledDp(compact ? 8 : 12),
                    scaledDp(compact ? 10 : 16),
                    scaledDp(compact ? 8 : 12));
            row.setBackground(createRoundedBackground(
                    themedCardBackgroundColor(compact),
                    themedBorderColor(compact),
                    1,
                    compact ? 14 : 18));
            final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    0f);
            rowParams.bottomMargin = scaledDp(compact ? 6 : 10);
            row.setLayoutParams(rowParams);
            return row;
        }

        /**
         * For example, 86 px text steps by ×0.92 (79, 73, 67 …) until it fits in maxLines, and
         * stops at a floor of 34.4 px (40 %).
         */
        private void shrinkTextToFit(final TextView view,
                                     final int outerWidthPx,
                                     final int maxLines) {
            final CharSequence text = view.getText();
            final int width = outerWidthPx - view.getPaddingLeft() - view.getPaddingRight();
            if (text == null || text.length() == 0 || width <= 0) {
                return;
            }

            // Step the size down until the text fits in maxLines, never below 40%.
            final TextPaint paint = new TextPaint(view.getPaint());
            float size = view.getTextSize();
            final float floor = size * 0.4f;
            while (size > floor) {
                paint.setTextSize(size);

                final StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                        .setIncludePad(view.getIncludeFontPadding())
                        .build();
                if (layout.getLineCount() <= maxLines) {
                    break;
                }

                size *= 0.92f;
            }

            // The floor keeps the last step from going under 40 %.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, floor));
        }

        /**
         * The compact form uses bodyDp as a scaled sp size; the full form replaces it with
         * displaySizePx(compactBaseDp, compactSelectedDp), for example 34 px at unit 1, floored at
         * 18 dp.
         */
        private TextView createCartText(final String text,
                                        final String color,
                                        final boolean compact,
                                        final float bodyDp,
                                        final float compactBaseDp,
                                        final float compactSelectedDp,
                                        final Typeface typeface) {
            final TextView textView = createText(text, color, bodyDp, typeface);
            if (!compact) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, displaySizePx(compactBaseDp, compactSelectedDp));
            }
            return textView;
        }

        /**
         * The size is in sp multiplied by displayScale and contentScale, and font padding is
         * included.
         */
        private TextView createText(final String text,
                                    final String color,
                                    final float size,
                                    final Typeface typeface) {
            final TextView view = new TextView(getContext());
            view.setText(text);
            view.setTextColor(Color.parseColor(color));
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaled(size));
            view.setTypeface(typeface);
            view.setIncludeFontPadding(true);
            return view;
        }

        /**
         * A failure returns null, and the views then keep no placeholder.
         */
        private Drawable loadAppIcon() {
            try {
                final PackageManager packageManager = getContext().getPackageManager();
                return getContext().getApplicationInfo().loadIcon(packageManager);
            } catch (RuntimeException e) {
                Log.w(TAG, "Failed to load app icon for secondary display", e);
                return null;
            }
        }

        /**
         * Starts a raw thread per call. The result is applied on the logo view's thread only if
         * currentLogoUrl still equals this URL, so a screen change drops it.
         */
        private void loadRemoteLogo(final String logoUrl) {
            new Thread(() -> {
                final Bitmap bitmap = fetchBitmap(logoUrl);
                
                restaurantLogoView.post(() -> {
                    if (!logoUrl.equals(currentLogoUrl)) {
                        return;
                    }
                    
                    if (bitmap != null) {
                        restaurantLogoView.setImageBitmap(bitmap);
                        restaurantLogoView.setVisibility(View.VISIBLE);
                    } else {
                        restaurantLogoView.setVisibility(View.GONE);
                    }
                });
            }).start();
        }

        /**
         * Tags the view with the URL and ignores the result if the tag changed meanwhile; a failed
         * fetch hides the view.
         */
        private void loadRemoteImage(final ImageView target,
                                     final String imageUrl,
                                     final String contextLabel) {
            if (target == null || imageUrl == null || imageUrl.isEmpty()) {
                return;
            }

            target.setTag(imageUrl);

            new Thread(() -> {
                final Bitmap bitmap = fetchBitmap(imageUrl, contextLabel);

                target.post(() -> {
                    final Object expectedUrl = target.getTag();
                    if (!(expectedUrl instanceof String) || !imageUrl.equals(expectedUrl)) {
                        return;
                    }

                    if (bitmap != null) {
                        target.setImageBitmap(bitmap);
                        target.setVisibility(View.VISIBLE);
                    } else {
                        target.setVisibility(View.GONE);
                    }
                });
            }).start();
        }

        /**
         * An empty list clears the background. The same list key keeps the running playback.
         * Otherwise it replaces the list, records which files must stay, prunes the cache,
         * prefetches, and starts at the remembered index.
         */
        private void configureIdleBackgroundMediaItems(final List<BackgroundMediaItem> backgroundMedia,
                                                       final boolean isSuccess) {
            if (backgroundMedia == null || backgroundMedia.isEmpty()) {
                clearIdleBackground();
                return;
            }

            final String nextKey = buildBackgroundMediaListKey(backgroundMedia);
            if (!currentBackgroundMediaItems.isEmpty() && nextKey.equals(currentBackgroundMediaKey)) {
                // Same sequence again: keep the current position; a non-success
                // delivery marks the running carousel as idle.
                currentBackgroundIsIdle = currentBackgroundIsIdle || !isSuccess;
                return;
            }

            // Saves the outgoing idle position before the fields are overwritten.
            rememberIdleCarouselPosition();

            if (currentBackgroundAdvanceRunnable != null) {
                rootView.removeCallbacks(currentBackgroundAdvanceRunnable);
                currentBackgroundAdvanceRunnable = null;
            }

            currentBackgroundMediaItems.clear();
            currentBackgroundMediaItems.addAll(backgroundMedia);
            currentBackgroundMediaIndex = 0;
            currentBackgroundVideoLoopCount = 0;
            currentBackgroundMediaKey = buildBackgroundMediaListKey(currentBackgroundMediaItems);
            currentBackgroundIsIdle = !isSuccess;

            final Set<String> mediaFiles = new HashSet<>();
            for (final BackgroundMediaItem item : currentBackgroundMediaItems) {
                mediaFiles.add(getBackgroundMediaCacheFile(item).getName());
            }
            if (isSuccess) {
                successBackgroundMediaFiles = mediaFiles;
            } else {
                idleBackgroundMediaFiles = mediaFiles;
            }

            // Must run before prefetching, because it publishes the active file set that downloads
            // check before fetching.
            cleanupBackgroundMediaCache();
            prefetchBackgroundMediaItems(currentBackgroundMediaItems);
            showBackgroundCarouselItem(
                    idleCarouselResume.startIndex(currentBackgroundMediaKey, currentBackgroundMediaItems.size()),
                    currentBackgroundMediaKey);
        }

        private void rememberIdleCarouselPosition() {
            if (!currentBackgroundIsIdle) {
                return;
            }
            idleCarouselResume.remember(currentBackgroundMediaKey, currentBackgroundMediaIndex, currentBackgroundMediaItems.size());
        }

        /**
         * For example, id 5, version "3", URL "a.mp4", 6 s and 1 loop give "5:3:a.mp4|6|1;". Any
         * change in timing also changes the key.
         */
        private String buildBackgroundMediaListKey(final List<BackgroundMediaItem> mediaItems) {
            final StringBuilder key = new StringBuilder();
            for (final BackgroundMediaItem item : mediaItems) {
                key.append(item.key())
                        .append('|')
                        .append(item.durationSeconds)
                        .append('|')
                        .append(item.loopCount)
                        .append(';');
            }
            return key.toString();
        }

        /**
         * A call for a list that is no longer current does nothing, which stops stale advances.
         */
        private void showBackgroundCarouselItem(final int index,
                                                final String mediaKey) {
            if (!mediaKey.equals(currentBackgroundMediaKey) || currentBackgroundMediaItems.isEmpty()) {
                return;
            }
            if (currentBackgroundAdvanceRunnable != null) {
                rootView.removeCallbacks(currentBackgroundAdvanceRunnable);
                currentBackgroundAdvanceRunnable = null;
            }
            final int mediaCount = currentBackgroundMediaItems.size();
            // The modulo wraps both the advance and a resume index beyond the end.
            currentBackgroundMediaIndex = index % mediaCount;
            currentBackgroundVideoLoopCount = 0;
            // Any advance cancels whatever was in flight: capture-and-compare by
            // generation so a stale download/decode never paints over a newer index.
            final int generation = ++backgroundItemGeneration;
            final BackgroundMediaItem item = currentBackgroundMediaItems.get(currentBackgroundMediaIndex);
            // Warm the decode of the next photo while this one is shown.
            if (mediaCount > 1) {
                predecodeBackgroundPhoto(currentBackgroundMediaItems.get((currentBackgroundMediaIndex + 1) % mediaCount));
            }

            // A cached video plays from disk. Otherwise it downloads first and streams from the
            // URL if the download fails.
            if (item.isVideo()) {
                final File cachedVideo = getBackgroundMediaCacheFile(item);
                if (cachedVideo.exists() && cachedVideo.length() > 0) {
                    playIdleBackgroundVideo(
                            cachedVideo,
                            item.loopCount,
                            () -> advanceBackgroundCarousel(mediaKey));
                    return;
                }

                // The listener runs on the downloader thread, so it posts to the video view before
                // checking the generation.
                downloadBackgroundMedia(item, downloaded -> idleBackgroundVideoView.post(() -> {
                    if (generation != backgroundItemGeneration) {
                        return;
                    }

                    if (downloaded) {
                        playIdleBackgroundVideo(
                                cachedVideo,
                                item.loopCount,
                                () -> advanceBackgroundCarousel(mediaKey));
                    } else {
                        playIdleBackgroundVideo(item.url, item.loopCount, () -> advanceBackgroundCarousel(mediaKey));
                    }
                }));
                return;
            }

            final BackgroundMediaItem photoItem = item;
            final File cached = getBackgroundMediaCacheFile(photoItem);
            if (cached.exists() && cached.length() > 0) {
                // Cached file: decode, then show unless a newer item took over.
                decodeBackgroundPhoto(cached, photoDrawable -> {
                    if (generation != backgroundItemGeneration) {
                        return; // superseded while decoding — drop the stale frame
                    }
                    if (photoDrawable != null) {
                        showBackgroundPhoto(photoDrawable, mediaKey, photoItem.durationSeconds);
                    } else {
                        clearIdleBackground();
                    }
                });
                return;
            }

            // Copied to locals for the background callback below.
            final int displayWidth = displayWidthPx;
            final int displayHeight = displayHeightPx;
            // The decode, or the remote fetch, runs on the downloader thread inside this listener;
            // only the result is posted.
            downloadBackgroundMedia(photoItem, downloaded -> {
                final Drawable drawable = loadCachedOrRemoteBackgroundMedia(
                        photoItem,
                        downloaded,
                        displayWidth,
                        displayHeight);
                idleBackgroundImageView.post(() -> {
                    if (generation != backgroundItemGeneration) {
                        return;
                    }

                    if (drawable != null) {
                        showBackgroundPhoto(drawable, mediaKey, photoItem.durationSeconds);
                    } else {
                        clearIdleBackground();
                    }
                });
            });
        }

        private void showBackgroundPhoto(final Drawable drawable,
                                         final String mediaKey,
                                         final int durationSeconds) {
            // The new drawable is set before the old frame is retired.
            idleBackgroundImageView.setImageDrawable(drawable);
            startAnimatedDrawable(drawable);
            idleBackgroundFrameView.setVisibility(View.VISIBLE);
            idleBackgroundFrameView.setAlpha(1f);
            idleBackgroundImageView.setVisibility(View.VISIBLE);
            idleBackgroundImageView.setAlpha(1f);
            idleBackgroundShadeView.setVisibility(View.GONE);
            idleBackgroundShadeView.setAlpha(0f);

            // A visible video is stopped and hidden after a short delay,
            // unless another item has been shown meanwhile.
            if (idleBackgroundVideoView.getVisibility() == View.VISIBLE) {
                // Captures the generation, so a later item cancels the delayed video hide.
                final int generation = backgroundItemGeneration;
                rootView.postDelayed(() -> {
                    if (generation != backgroundItemGeneration) {
                        return;
                    }
                    idleBackgroundVideoView.stopPlayback();
                    idleBackgroundVideoView.setVisibility(View.GONE);
                    idleBackgroundVideoView.setAlpha(0f);
                }, 150L);
            }

            scheduleBackgroundCarouselAdvance(mediaKey, durationSeconds);
        }

        private void hideBackgroundPhoto() {
            idleBackgroundImageView.setVisibility(View.GONE);
            idleBackgroundImageView.setAlpha(0f);
            idleBackgroundImageView.setImageDrawable(null);
        }

        private void scheduleBackgroundCarouselAdvance(final String mediaKey,
                                                       final int durationSeconds) {
            if (currentBackgroundAdvanceRunnable != null) {
                rootView.removeCallbacks(currentBackgroundAdvanceRunnable);
                currentBackgroundAdvanceRunnable = null;
            }

            // A single item never advances: photos stay, and a lone video loops.
            if (currentBackgroundMediaItems.size() <= 1) {
                return;
            }

            // Each photo stays between 2 and 60 seconds.
            currentBackgroundAdvanceRunnable = () -> advanceBackgroundCarousel(mediaKey);
            rootView.postDelayed(
                    currentBackgroundAdvanceRunnable,
                    Math.max(2, Math.min(60, durationSeconds)) * 1000L);
        }

        /**
         * Ignores an advance for a list that has been replaced.
         */
        private void advanceBackgroundCarousel(final String mediaKey) {
            if (!mediaKey.equals(currentBackgroundMediaKey) || currentBackgroundMediaItems.isEmpty()) {
                return;
            }

            showBackgroundCarouselItem(
                    (currentBackgroundMediaIndex + 1) % currentBackgroundMediaItems.size(),
                    mediaKey);
        }

        /**
         * Decodes only cached photos; videos and missing files are skipped.
         */
        private void predecodeBackgroundPhoto(final BackgroundMediaItem item) {
            if (!item.isVideo()) {
                final File cached = getBackgroundMediaCacheFile(item);
                if (cached.exists() && cached.length() > 0) {
                    decodeBackgroundPhoto(cached, null);
                }
            }
        }

        /**
         * Serves from the LruCache, joins an in-flight decode for the same file, or starts a new
         * one. Listeners are called on the main thread through rootView.post; a null listener only
         * warms the cache.
         */
        private void decodeBackgroundPhoto(File file, Consumer<Drawable> listener) {
            String key = file.getAbsolutePath();
            Drawable cached = decodedBackgroundPhotos.get(key);
            if (cached != null) {
                if (listener != null) listener.accept(cached);
                return;
            }
            List<Consumer<Drawable>> pending = pendingBackgroundPhotoDecodes.get(key);
            if (pending != null) {
                if (listener != null) pending.add(listener);
                return;
            }

            List<Consumer<Drawable>> listeners = new ArrayList<>();
            if (listener != null) listeners.add(listener);
            pendingBackgroundPhotoDecodes.put(key, listeners);

            int targetWidth = displayWidthPx;
            int targetHeight = displayHeightPx;
            BACKGROUND_PHOTO_DECODER.execute(() -> {
                Drawable drawable = decodeCachedBackgroundMedia(file, targetWidth, targetHeight);
                rootView.post(() -> {
                    List<Consumer<Drawable>> completedListeners = pendingBackgroundPhotoDecodes.remove(key);
                    // Animated drawables are not cached, so each display gets its own playback
                    // state.
                    if (drawable != null && !(drawable instanceof AnimatedImageDrawable)) {
                        decodedBackgroundPhotos.put(key, drawable);
                    }
                    if (completedListeners == null) return;
                    for (Consumer<Drawable> completedListener : completedListeners) {
                        completedListener.accept(drawable);
                    }
                });
            });
        }

        /**
         * Decodes with ImageDecoder at the size CarouselPlayback asks for, and leaves the size
         * unchanged when it returns null. An IOException falls back to a full BitmapFactory
         * decode.
         */
        private Drawable decodeCachedBackgroundMedia(File file, int targetWidth, int targetHeight) {
            if (!file.exists() || file.length() <= 0) return null;
            try {
                ImageDecoder.Source source = ImageDecoder.createSource(file);
                return ImageDecoder.decodeDrawable(source, (decoder, info, src) -> {
                    int[] decodeSize = CarouselPlayback.coverDecodeSize(
                            info.getSize().getWidth(),
                            info.getSize().getHeight(),
                            targetWidth,
                            targetHeight
                    );
                    if (decodeSize == null) {
                        return;
                    }
                    decoder.setTargetSize(decodeSize[0], decodeSize[1]);
                });
            } catch (IOException error) {
                Log.w(TAG, "Failed to decode cached customer display background media", error);
                Bitmap fallback = BitmapFactory.decodeFile(file.getAbsolutePath());
                return fallback == null ? null : new BitmapDrawable(getContext().getResources(), fallback);
            }
        }

        /**
         * Decodes the cached file when the download reported one, otherwise fetches the URL as a
         * bitmap.
         */
        private Drawable loadCachedOrRemoteBackgroundMedia(BackgroundMediaItem item, boolean hasCachedFile, int targetWidth, int targetHeight) {
            Drawable drawable = hasCachedFile
                    ? decodeCachedBackgroundMedia(getBackgroundMediaCacheFile(item), targetWidth, targetHeight)
                    : null;
            if (drawable != null) return drawable;

            Bitmap remoteBitmap = fetchBitmap(item.url, "customer display background");
            return remoteBitmap == null ? null : new BitmapDrawable(getContext().getResources(), remoteBitmap);
        }

        private void startAnimatedDrawable(Drawable drawable) {
            if (drawable instanceof AnimatedImageDrawable) {
                ((AnimatedImageDrawable) drawable).start();
            }
        }

        private void playIdleBackgroundVideo(File file, int loopCount, Runnable advanceBackgroundMedia) {
            playIdleBackgroundVideo(Uri.fromFile(file), loopCount, advanceBackgroundMedia);
        }

        private void playIdleBackgroundVideo(String url, int loopCount, Runnable advanceBackgroundMedia) {
            playIdleBackgroundVideo(Uri.parse(url), loopCount, advanceBackgroundMedia);
        }

        /**
         * The generation is captured, so listeners from this play don't act after the carousel
         * moves on.
         */
        private void playIdleBackgroundVideo(Uri videoUri, int loopCount, Runnable advanceBackgroundMedia) {
            int generation = backgroundItemGeneration;
            idleBackgroundVideoView.setOnInfoListener((mediaPlayer, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START &&
                        generation == backgroundItemGeneration) {
                    hideBackgroundPhoto();
                }
                return false;
            });
            idleBackgroundVideoView.setVideoURI(videoUri);
            idleBackgroundVideoView.setOnPreparedListener(mediaPlayer -> {
                // With one item, the player loops natively and the completion listener never
                // advances.
                mediaPlayer.setLooping(currentBackgroundMediaItems.size() <= 1);
                mediaPlayer.setVolume(0f, 0f);
                idleBackgroundVideoView.start();
                rootView.postDelayed(() -> {
                    if (generation == backgroundItemGeneration) {
                        hideBackgroundPhoto();
                    }
                }, CACHE_VIDEO_FIRST_FRAME_WAIT_MS);
            });
            // For example, loopCount 3 in a two-item list plays three times, then advances.
            idleBackgroundVideoView.setOnCompletionListener(mediaPlayer -> {
                currentBackgroundVideoLoopCount++;
                if (currentBackgroundMediaItems.size() > 1 &&
                        currentBackgroundVideoLoopCount >= Math.max(1, loopCount)) {
                    advanceBackgroundMedia.run();
                    return;
                }
                idleBackgroundVideoView.seekTo(0);
                idleBackgroundVideoView.start();
            });
            // A playback error clears the whole background, not just this item.
            idleBackgroundVideoView.setOnErrorListener((mediaPlayer, what, extra) -> {
                Log.w(TAG, "Customer display background video failed what=" + what + " extra=" + extra);
                clearIdleBackground();
                return true;
            });
            idleBackgroundFrameView.setVisibility(View.VISIBLE);
            idleBackgroundFrameView.setAlpha(1f);
            idleBackgroundVideoView.setVisibility(View.VISIBLE);
            idleBackgroundVideoView.setAlpha(1f);
        }

        /**
         * Queues downloads for every uncached item without listeners, so later items are ready in
         * time.
         */
        private void prefetchBackgroundMediaItems(List<BackgroundMediaItem> items) {
            for (BackgroundMediaItem item : items) {
                File file = getBackgroundMediaCacheFile(item);
                if (!file.exists() || file.length() <= 0) {
                    downloadBackgroundMedia(item, null);
                }
            }
        }

        /**
         * Deduplicates by cache path: later requests join the queued download's listeners. Each
         * listener gets true when a non-empty file exists after the attempt.
         */
        private void downloadBackgroundMedia(BackgroundMediaItem item, Consumer<Boolean> listener) {
            File file = getBackgroundMediaCacheFile(item);
            String key = file.getAbsolutePath();
            synchronized (BACKGROUND_MEDIA_DOWNLOADS) {
                List<Consumer<Boolean>> pending = BACKGROUND_MEDIA_DOWNLOADS.get(key);
                if (pending != null) {
                    if (listener != null) pending.add(listener);
                    return;
                }
                List<Consumer<Boolean>> listeners = new ArrayList<>();
                if (listener != null) listeners.add(listener);
                BACKGROUND_MEDIA_DOWNLOADS.put(key, listeners);
            }

            BACKGROUND_MEDIA_DOWNLOADER.execute(() -> {
                // Re-checked on the executor; a file dropped from the active set by the time its
                // turn comes is not downloaded.
                boolean success = file.exists() && file.length() > 0;
                if (!success && activeBackgroundMediaFiles.contains(file.getName())) {
                    success = downloadToFile(item.url, file);
                }

                final boolean downloadSucceeded = success;
                List<Consumer<Boolean>> listeners;
                synchronized (BACKGROUND_MEDIA_DOWNLOADS) {
                    listeners = BACKGROUND_MEDIA_DOWNLOADS.remove(key);
                }
                if (listeners == null) return;
                for (Consumer<Boolean> completedListener : listeners) {
                    completedListener.accept(downloadSucceeded);
                }
            });
        }

        /**
         * Publishes the union of idle and success files as the active set, then deletes every
         * other file in the cache directory.
         */
        private void cleanupBackgroundMediaCache() {
            File cacheDir = new File(getContext().getCacheDir(), "customer-display-media");
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                Log.w(TAG, "Failed to create customer display media cache directory");
            }
            File[] files = cacheDir.listFiles();
            if (files == null) return;
            Set<String> activeFiles = new HashSet<>(idleBackgroundMediaFiles);
            activeFiles.addAll(successBackgroundMediaFiles);
            activeBackgroundMediaFiles = activeFiles;
            for (File file : files) {
                String fileName = file.getName();
                // Temporary downloads are named "<cache file>.<thread id>.tmp"; keep those of active files.
                int temporaryIndex = fileName.endsWith(".tmp")
                        ? fileName.lastIndexOf('.', fileName.length() - 5)
                        : -1;
                boolean isActiveTemporaryFile = temporaryIndex > 0 &&
                        activeFiles.contains(fileName.substring(0, temporaryIndex));
                if (!isActiveTemporaryFile && !activeFiles.contains(fileName) && !file.delete()) {
                    Log.w(TAG, "Failed to remove stale customer display media cache file");
                }
            }
        }

        /**
         * For example, "v1.2/x" becomes "v1_2_x". An empty or null version becomes "legacy", and
         * results are cut to 80 characters.
         */
        private String safeCacheSegment(String value) {
            String safe = value == null || value.isEmpty() ? "legacy" : value;
            safe = safe.replaceAll("[^a-zA-Z0-9_-]", "_");
            return safe.length() > 80 ? safe.substring(0, 80) : safe;
        }

        /**
         * A video type or an mp4 content type gives "mp4"; other unknown content types give
         * "media".
         */
        private String getBackgroundMediaCacheExtension(BackgroundMediaItem item) {
            if (item.isVideo() || "video/mp4".equals(item.contentType)) return "mp4";
            if ("image/webp".equals(item.contentType)) return "webp";
            if ("image/png".equals(item.contentType)) return "png";
            if ("image/jpeg".equals(item.contentType) || "image/jpg".equals(item.contentType)) {
                return "jpg";
            }
            return "media";
        }

        /**
         * The name is "id-version.ext", for example "5-3.mp4". The URL is not part of it, so items
         * with the same id and version share one file.
         */
        private File getBackgroundMediaCacheFile(BackgroundMediaItem item) {
            File cacheDir = new File(getContext().getCacheDir(), "customer-display-media");
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                Log.w(TAG, "Failed to create customer display media cache directory");
            }
            String extension = getBackgroundMediaCacheExtension(item);
            return new File(cacheDir, item.id + "-" + safeCacheSegment(item.mediaVersion) + "." + extension);
        }

        /**
         * Writes to a temp file tagged with the thread id and renames it into place. Readers see
         * either no file or a complete one, and a failure deletes the partial temp file.
         */
        private boolean downloadToFile(String url, File target) {
            HttpURLConnection connection = null;
            File tempFile = new File(target.getAbsolutePath() + "." + Thread.currentThread().getId() + ".tmp");
            try {
                File parent = target.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    throw new IOException("Failed to create customer display media cache directory");
                }

                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout((int) FETCH_TIMEOUT_MS);
                connection.setReadTimeout((int) CAROUSEL_DOWNLOAD_TIMEOUT_MS);
                connection.setDoInput(true);
                connection.connect();
                // Any status of 400 or above counts as failure without reading the body.
                if (connection.getResponseCode() >= 400) {
                    return false;
                }

                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(tempFile)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                }
                // The old file is removed first, because the rename does not replace an existing
                // target here.
                if (target.exists() && !target.delete()) {
                    throw new IOException("Failed to replace existing cached background media");
                }
                if (!tempFile.renameTo(target)) {
                    throw new IOException("Failed to move cached background media into place");
                }
                return true;
            } catch (Exception error) {
                Log.w(TAG, "Failed to cache customer display background media", error);
                if (tempFile.exists() && !tempFile.delete()) {
                    Log.w(TAG, "Failed to remove partial customer display media cache file");
                }
                return false;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        private Bitmap fetchBitmap(String urlString) {
            return fetchBitmap(urlString, "restaurant logo");
        }

        /**
         * Returns null on an HTTP error, an exception, or data BitmapFactory cannot decode;
         * callers hide the target in that case.
         */
        private Bitmap fetchBitmap(String urlString, String contextLabel) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(urlString).openConnection();
                connection.setConnectTimeout((int) FETCH_TIMEOUT_MS);
                connection.setReadTimeout((int) FETCH_TIMEOUT_MS);
                connection.setDoInput(true);
                connection.connect();
                if (connection.getResponseCode() >= 400) {
                    return null;
                }
                try (InputStream input = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(input);
                }
            } catch (Exception error) {
                Log.w(TAG, "Failed to load remote " + contextLabel, error);
                return null;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        /**
         * Plain dp, unaffected by displayScale and contentScale; used for strokes and fixed radii.
         */
        private int dp(int value) {
            return (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    value,
                    getContext().getResources().getDisplayMetrics()
            );
        }

        /**
         * For example, 24 dp at displayScale 1.6, contentScale 1 and density 1.5 is 24 × 1.6 × 1.5
         * = 57.6, truncated to 57 px.
         */
        private int scaledDp(int value) {
            return (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    value * displayScale * contentScale,
                    getContext().getResources().getDisplayMetrics()
            );
        }

        /**
         * Scales sp text sizes by the same two factors as scaledDp.
         */
        private float scaled(float value) {
            return value * displayScale * contentScale;
        }
    }
}
