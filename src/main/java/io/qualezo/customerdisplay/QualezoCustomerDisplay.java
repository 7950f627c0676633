package io.qualezo.customerdisplay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import com.google.zxing.WriterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QualezoCustomerDisplay {
    private static final String TAG = "QualezoSecondaryDisplay";
    private static final String STARTUP_PREFERENCES_NAME = "qualezo_secondary_display";
    private static final String STARTUP_ENABLED_PREFERENCE_KEY = "customer_display_startup_enabled";
    private static final String CONTENT_SCALE_PREFERENCE_KEY = "customer_display_content_scale";
    private static final String DEFAULT_BRAND = "QUALEZO";
    private static final String SUNMI_USB_SCREEN_ACTION_HOST = "com.sunmi.usbscreen.ACTION_HOST";
    private static final String SUNMI_USB_SCREEN_ACTION_START = "com.sunmi.usbscreen.ACTION_START";
    private static final String SUNMI_USB_SCREEN_PACKAGE = "com.sunmi.usbscreen";
    private static final long SUNMI_USB_SCREEN_START_THROTTLE_MS = 10000L;

    private static class DisplaySelection {
        final Display display;
        final String mode;

        DisplaySelection(Display display, String mode) {
            this.display = display;
            this.mode = mode;
        }
    }

    private static class PresentationStyle {
        final String theme;
        final String backgroundColor;
        final String fontFamily;

        final DisplayPalette palette;

        PresentationStyle(String theme, String backgroundColor) {
            this(theme, backgroundColor, "modern");
        }

        PresentationStyle(String theme, String backgroundColor, String fontFamily) {
            this(theme, backgroundColor, fontFamily, null);
        }

        PresentationStyle(String theme, String backgroundColor, String fontFamily, DisplayPalette palette) {
            // A palette overrides both the theme and the background colour passed in. The theme
            // then follows the palette's light flag.
            if (palette != null) {
                this.theme = palette.light ? "light" : "dark";
                this.backgroundColor = palette.background;
            } else {
                // Only "light" (any case) selects the light theme. Empty or unknown values fall
                // back to dark.
                this.theme = "light".equalsIgnoreCase(theme) ? "light" : "dark";
                this.backgroundColor = backgroundColor;
            }
            this.fontFamily = normalizeFontFamily(fontFamily);
            this.palette = palette;
        }
    }

    private static class PaymentDetailsData {
        String providerLabel = "";
        String providerLogoUrl = "";
        final List<PaymentBreakdownItem> breakdown = new ArrayList<>();

        boolean isEmpty() {
            // Empty only when no label, no logo URL and no breakdown rows are present.
            return providerLabel.isEmpty() && providerLogoUrl.isEmpty() && breakdown.isEmpty();
        }
    }

    private static final class LoyaltyCard {
        final String label;
        final String title;
        final String detail;
        final boolean success;
        // True when the posted `brand` is exactly "cluby".
        final boolean cluby;
        final String greeting;
        final String caption;
        final String badge;
        final String banner;

        LoyaltyCard(String label, String title, String detail, boolean success, boolean cluby,
                    String greeting, String caption, String badge, String banner) {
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

        boolean centredOnIdle() {
            return success;
        }

        // A card with a greeting shows the greeting and caption in place of title and detail.
        String headline() {
            return greeting.isEmpty() ? title : greeting;
        }

        String subline() {
            return greeting.isEmpty() ? detail : caption;
        }
    }

    /**
     * Single-thread executors run downloads one at a time and photo decodes one at a time.
     */
    private static final ExecutorService BACKGROUND_MEDIA_DOWNLOADER = Executors.newSingleThreadExecutor();
    private static final Map<String, List<Consumer<Boolean>>> BACKGROUND_MEDIA_DOWNLOADS = new HashMap<>();
    private static final ExecutorService BACKGROUND_PHOTO_DECODER = Executors.newSingleThreadExecutor();
    private static long lastSunmiUsbScreenStartMs = 0L;

    private static class LayoutElement {
        final String id;
        final String type;
        final float xPct;
        final float yPct;
        final float widthPct;
        final float fontSizePct;
        final String align;
        final String color;
        final String fontWeight;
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
     */
    private static LoyaltyCard loyaltyCard;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static CustomerPresentation presentation;

    public QualezoCustomerDisplay(Context context) {
        this.context = context;
    }

    private void runOnUiThread(Runnable runnable) {
        // Already on the main thread the runnable runs synchronously. Otherwise it is posted and
        // runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }

        mainHandler.post(runnable);
    }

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
                // Items without a positive id or a URL are skipped. The remaining entries are
                // still parsed.
                if (id <= 0 || url.isEmpty()) {
                    continue;
                }
                // Out-of-range values are clamped instead of rejected. For example, a
                // durationSeconds of 0 becomes 2, 90 becomes 60, and a missing value becomes 6. A
                // loopCount of 0 becomes 1 and 25 becomes 10.
                int durationSeconds = Math.max(2, Math.min(60, raw.optInt("durationSeconds", 6)));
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
                // One malformed entry is logged and dropped, so it never fails the whole list.
                Log.w(TAG, "Invalid customer display background media item", exception);
            }
        }

        return items;
    }

    private List<LayoutElement> parseLayoutElements(DisplayObject raw) {
        List<LayoutElement> elements = new ArrayList<>();
        // Only layout version 1 is understood. Any other version, or a missing object, gives an
        // empty list.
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
            // Unknown element types are dropped without an error.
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

    private static float clampFloat(float value, float minimum, float maximum) {
        // NaN or infinite input collapses to the minimum. For example, a NaN xPct becomes 4.
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return minimum;
        }
        return Math.min(maximum, Math.max(minimum, value));
    }

    private static class BackgroundMediaItem {
        final int id;
        final String url;
        final String type;
        final String contentType;
        final int durationMs;
        final String mediaVersion;
        final int durationSeconds;
        final int loopCount;

        BackgroundMediaItem(int id, String url, String type, String contentType, int durationMs, String mediaVersion, int durationSeconds, int loopCount) {
            this.id = id;
            this.url = url;
            this.type = type;
            this.contentType = contentType;
            this.durationMs = durationMs;
            this.mediaVersion = mediaVersion;
            this.durationSeconds = durationSeconds;
            this.loopCount = loopCount;
        }

        boolean isVideo() {
            return "video".equals(type) || contentType.startsWith("video/");
        }

        String key() {
            // Changing the id, the mediaVersion or the URL yields a new key. For example, id 7
            // with version "b" and URL u gives "7:b:u".
            return id + ":" + mediaVersion + ":" + url;
        }
    }

    private static String normalizeFontFamily(String value) {
        String fontFamily = safeString(value).trim();
        // Only the four known families are accepted, after trimming. Anything else, including
        // null, becomes "modern".
        if ("modern".equals(fontFamily) || "rounded".equals(fontFamily) || "serif".equals(fontFamily) || "mono".equals(fontFamily)) {
            return fontFamily;
        }
        return "modern";
    }

    /**
     * Static so it can run before any instance exists. It does nothing when startup is disabled or
     * no presentation display is found.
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
                // The presentation is reused when it is already on the chosen display, so only its
                // content is reset.
                if (presentation.getDisplay().getDisplayId() == display.getDisplayId()) {
                    presentation.showBlank(new PresentationStyle("dark", ""));
                    return;
                }

                // A presentation on a different display is dismissed before a new one is created
                // for the chosen display.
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

    public void setStartupEnabled(DisplayCall call) {
        // Null means the field was absent, which is rejected rather than treated as false.
        Boolean enabled = call.getBoolean("enabled");
        if (enabled == null) {
            call.reject("Missing required 'enabled' field.", "INVALID_SECONDARY_STARTUP_ENABLED");
            return;
        }

        getStartupPreferences(context).edit().putBoolean(STARTUP_ENABLED_PREFERENCE_KEY, enabled).apply();

        // Disabling also takes down a visible presentation. Enabling shows nothing until a later
        // call.
        if (!enabled) {
            runOnUiThread(QualezoCustomerDisplay::dismissPresentation);
        }

        call.resolve();
    }

    public void setContentScale(DisplayCall call) {
        Double rawScale = call.getDouble("scale");
        // Zero, negative, NaN and infinite scales are rejected before clamping.
        if (rawScale == null || rawScale.isNaN() || rawScale.isInfinite() || rawScale <= 0) {
            call.reject("scale must be a positive number.", "INVALID_SECONDARY_CONTENT_SCALE");
            return;
        }

        float nextScale = CarouselPlayback.clampContentScale(rawScale.floatValue());
        float previousScale = getContentScale(context);
        // The presentation is dismissed only when the stored scale actually changes. The response
        // carries the clamped value, which may differ from the requested one.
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

    public void setLoyaltyCard(DisplayCall call) {
        String title = safeString(call.getString("title")).trim();
        // A blank title, after trimming, clears the card instead of storing one.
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
        // Only a visible presentation is refreshed. Otherwise the stored card waits for the next
        // screen.
        runOnUiThread(() -> {
            if (presentation != null && presentation.isShowing()) {
                presentation.refreshLoyaltyCard();
            }
        });
        call.resolve();
    }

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

    @FunctionalInterface
    private interface PresentationAction {
        void apply(CustomerPresentation targetPresentation) throws WindowManager.InvalidDisplayException, WriterException;
    }

    /**
     * All presentation work runs on the main thread. The call is rejected with
     * SECONDARY_DISPLAY_NOT_AVAILABLE when no presentation can be obtained.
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

    public void showValue(DisplayCall call) {
        String value = safeString(call.getString("value"));
        // The value is required. The label may be empty.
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
        // Each visibility flag defaults to true when omitted.
        boolean showIdleMessage = call.getBoolean("showIdleMessage", true);
        boolean showRestaurantName = call.getBoolean("showRestaurantName", true);
        boolean showRestaurantLogo = call.getBoolean("showRestaurantLogo", true);
        String logoImage = safeString(call.getString("logoUrl"));
        String theme = safeString(call.getString("theme"));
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
            // The defaults here mirror the item parser: no durationMs, no version, 6 seconds and 1
            // loop.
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
        runWithPresentation(call, "showBrand", activePresentation -> {
            // Tap label and palette are applied before the brand screen is drawn.
            activePresentation.setIdleTapLabel(tapLabel);
            activePresentation.setIdlePalette(palette);
            activePresentation.showBrand(title, subtitle, showIdleMessage, showRestaurantName, showRestaurantLogo, logoImage, theme, fontFamily, textColor, backgroundColor, backgroundFit, idleScreenLayout, layoutElements, backgroundMediaItems);
        });
    }

    public void showLogo(DisplayCall call) {
        PresentationStyle style = parsePresentationStyle(call);
        String tapLabel = safeString(call.getString("tapLabel"));
        runWithPresentation(call, "showLogo", activePresentation -> {
            activePresentation.setIdleTapLabel(tapLabel);
            // The palette may be null when none was posted.
            activePresentation.setIdlePalette(style.palette);
            activePresentation.showLogo(style);
        });
    }

    public void showBlank(DisplayCall call) {
        PresentationStyle style = parsePresentationStyle(call);
        runWithPresentation(call, "showBlank", activePresentation -> activePresentation.showBlank(style));
    }

    public void showCartSummary(DisplayCall call) {
        final SummaryData summary;
        try {
            // The second argument marks a split summary. A parse error rejects the call before any
            // display work.
            summary = parseSummary(call.getData(), false);
        } catch (JSONException error) {
            call.reject("Invalid cart summary payload.", "INVALID_SECONDARY_CART_SUMMARY", error);
            return;
        }

        // A summary without a total is rejected even when parsing succeeded.
        if (summary.totalValue.isEmpty()) {
            call.reject("Missing required 'totalValue' field.", "INVALID_SECONDARY_CART_SUMMARY");
            return;
        }

        runWithPresentation(call, "showCartSummary", activePresentation -> activePresentation.showSummary(summary));
    }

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

    public void showAwaitingTap(DisplayCall call) {
        String rawAmount = safeString(call.getString("amount"));
        // A missing amount shows a placeholder instead of being rejected.
        String amount = rawAmount.isEmpty() ? "--.--" : rawAmount;

        String title = safeString(call.getString("title"));
        String subtitle = safeString(call.getString("hint"));
        String tapLabel = safeString(call.getString("tapLabel"));
        String paymentTarget = normalizePaymentTarget(call.getString("paymentTarget"));
        DisplayObject paymentDetailsSource = call.getObject("paymentDetails");
        // The progress label is read directly from the raw payment details object. It stays empty
        // when that object is absent.
        String rawProgressLabel = paymentDetailsSource == null
                ? ""
                : safeString(paymentDetailsSource.getString("progressLabel"));
        PaymentDetailsData paymentDetails = parsePaymentDetails(paymentDetailsSource);
        SummaryData tapRecap = parseAwaitingTapRecap(call);
        PresentationStyle style = parsePresentationStyle(call);
        String progressLabel = rawProgressLabel;
        runWithPresentation(
                call,
                "showAwaitingTap",
                activePresentation -> activePresentation.showAwaitingTap(
                        title,
                        amount,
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

    private String normalizePaymentTarget(String value) {
        String paymentTarget = safeString(value);
        // Any value other than "reader", including null, targets the customer display.
        return "reader".equals(paymentTarget) ? "reader" : "customer-display";
    }

    private PresentationStyle parsePresentationStyle(DisplayCall call) {
        return new PresentationStyle(
                safeString(call.getString("theme")),
                safeString(call.getString("backgroundColor")),
                safeString(call.getString("fontFamily")),
                DisplayPalette.parse(call.getObject("palette"))
        );
    }
}
