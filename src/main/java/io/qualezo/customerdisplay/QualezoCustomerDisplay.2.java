package io.qualezo.customerdisplay;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QualezoCustomerDisplay {

    private static CustomerPresentation presentation;
    private static long lastSunmiUsbScreenStartMs = 0L;

    private final Context context;

    private static class SummaryItem {
        final List<String> modifiers = new ArrayList<>();
        String quantityLabel = "";
        String name = "";
        String lineTotal = "";
        String originalLineTotal = "";
        String discountLabel = "";
    }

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

        /**
         * A palette overrides both theme and background color. Without a palette, any theme other
         * than "light" (case-insensitive), including null, becomes "dark".
         */
        PresentationStyle(String theme, String backgroundColor, String fontFamily, DisplayPalette palette) {
            if (palette != null) {
                this.theme = palette.light ? "light" : "dark";
                this.backgroundColor = palette.background;
            } else {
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

        /**
         * When this is true, parsePaymentDetails returns null instead of an empty object.
         */
        boolean isEmpty() {
            return this.providerLabel.isEmpty() && this.providerLogoUrl.isEmpty() && this.breakdown.isEmpty();
        }
    }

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
        final List<QualezoCustomerDisplay.BackgroundMediaItem> backgroundMediaItems = parseBackgroundMediaItems(call.getArray("backgroundMediaItems"));
        // The single-media fields become one item only when the list is empty, the id is above 0
        // and the URL is non-empty. The item gets durationMs 0, an empty mediaVersion,
        // durationSeconds 6 and loopCount 1.
        if (
            backgroundMediaItems.isEmpty()
                && backgroundMediaId != null
                && backgroundMediaId > 0
                && !backgroundMediaUrl.isEmpty()
        ) {
            backgroundMediaItems.add(new QualezoCustomerDisplay.BackgroundMediaItem(
                backgroundMediaId,
                backgroundMediaUrl,
                backgroundMediaType,
                backgroundMediaContentType,
                0,
                "", 6, 1
            ));
        }
        final PresentationStyle style = parsePresentationStyle(call);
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
        // Boolean.TRUE.equals treats a null result as false.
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

    public void showItemPreview(DisplayCall call) {
        final ItemPreviewData data;
        try {
            data = parseItemPreview(call.getData());
        } catch (JSONException error) {
            call.reject("Invalid item preview payload.", "INVALID_ITEM_PREVIEW", error);
            return;
        }

        // The name is checked after parsing, so a null or nameless payload is rejected here with
        // the same code used for malformed JSON.
        if (data.name.isEmpty()) {
            call.reject("Missing required 'name' field.", "INVALID_ITEM_PREVIEW");
            return;
        }

        runWithPresentation(call, "showItemPreview", presentation -> presentation.showItemPreview(data));
    }

    public void clear(DisplayCall call) {
        // Resolves whether or not a presentation is showing; the value is cleared only when one is
        // showing.
        runOnUiThread(() -> {
            final CustomerPresentation current = presentation;
            if (current != null && current.isShowing()) {
                current.clearValue();
            }
            call.resolve();
        });
    }

    /**
     * Resolves even when nothing was showing.
     */
    public void hide(DisplayCall call) {
        runOnUiThread(() -> {
            dismissPresentation();
            call.resolve();
        });
    }

    public void destroy() {
        // No call to resolve; this only dismisses on the UI thread.
        runOnUiThread(QualezoCustomerDisplay::dismissPresentation);
    }

    private CustomerPresentation ensurePresentation() {
        final DisplaySelection selection = getPresentationDisplay(context);
        final Display selectedDisplay = selection.display;
        // A null display, including the starting case, dismisses any current presentation, and
        // every caller of this method gets null.
        if (selectedDisplay == null) {
            dismissPresentation();
            return null;
        }

        // The presentation is reused only while it is still showing on the same display id.
        // Otherwise it is dismissed before a new one is made, so at most one presentation exists;
        // the field is static and shared by all instances.
        if (presentation != null && presentation.isShowing()) {
            if (presentation.getDisplay().getDisplayId() == selectedDisplay.getDisplayId()) {
                return presentation;
            }
            dismissPresentation();
        }

        presentation = new CustomerPresentation(context, selectedDisplay);
        presentation.show();
        Log.i(
            "QualezoSecondaryDisplay",
            "Created presentation on displayId=" +
                selectedDisplay.getDisplayId() +
                " name=" +
                selectedDisplay.getName() +
                " mode=" +
                selection.mode
        );
        return presentation;
    }

    private static DisplaySelection getPresentationDisplay(Context context) {
        final DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (displayManager == null) {
            return new DisplaySelection(null, "fallback");
        }

        DisplaySelection selection = findPresentationDisplay(displayManager);
        if (selection.display != null) {
            return selection;
        }
        // No presentation display was found, so try to start the USB screen service. A second
        // lookup catches a display that is already attached. If there is still none, the result
        // has a null display and the starting mode.
        if (maybeStartSunmiUsbScreen(context)) {
            selection = findPresentationDisplay(displayManager);
            if (selection.display != null) {
                return selection;
            }
            return new DisplaySelection(null, "sunmi-starting");
        }
        return new DisplaySelection(null, "fallback");
    }

    /**
     * Two passes, and the first match wins in the order DisplayManager returns. The first pass
     * needs the secure, protected-buffer and presentation flags all set, and reports mode "real".
     * The second pass takes any display in the presentation category that has FLAG_PRESENTATION,
     * and reports mode "fallback".
     */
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
     * Returns true when startup was requested now or within the last 10 seconds. Returns false
     * when the device shows no sub display info or hardware match, or when sending throws.
     */
    private static boolean maybeStartSunmiUsbScreen(Context context) {
        if (!hasSunmiSubDisplayInfo(context)) {
            return false;
        }

        final long now = SystemClock.elapsedRealtime();
        // Calls within 10 seconds of the last start request return true without sending again.
        // This stops the delayed broadcast schedule below from stacking and keeps callers in the
        // starting state. Example: requested at 100000 ms, a call at 108000 gives 8000 < 10000 and
        // returns true; a call at 110000 sends again.
        if (now - lastSunmiUsbScreenStartMs < 10_000) {
            return true;
        }
        // The timestamp is set before sending. So even when sending throws and this call returns
        // false, calls in the next 10 seconds return true.
        lastSunmiUsbScreenStartMs = now;

        try {
            final Intent startIntent = new Intent("com.sunmi.usbscreen.ACTION_START")
                .setPackage("com.sunmi.usbscreen");
            final Intent hostIntent = new Intent("com.sunmi.usbscreen.ACTION_HOST")
                .setPackage("com.sunmi.usbscreen");
            context.sendBroadcast(startIntent);
            context.sendBroadcast(hostIntent);
            // The delayed sends capture only the application context and the two intents, so the
            // posted runnables do not keep the caller's context alive.
            final Context appContext = context.getApplicationContext();
            final Handler handler = new Handler(Looper.getMainLooper());
            // Repeat the requests while the USB screen service comes up.
            handler.postDelayed(() -> appContext.sendBroadcast(hostIntent), 1200);
            handler.postDelayed(() -> appContext.sendBroadcast(hostIntent), 2500);
            // At 5 s both intents are sent again. The last host request at 8 s still falls inside
            // the 10-second window, so a new call cannot start a second schedule over this one.
            handler.postDelayed(() -> {
                appContext.sendBroadcast(startIntent);
                appContext.sendBroadcast(hostIntent);
            }, 5000);
            handler.postDelayed(() -> appContext.sendBroadcast(hostIntent), 8000);
            Log.i("QualezoSecondaryDisplay", "Requested SUNMI USB customer display startup");
            return true;
        } catch (RuntimeException error) {
            Log.w("QualezoSecondaryDisplay", "Failed to request SUNMI USB customer display startup", error);
            return false;
        }
    }

    /**
     * Reads the System setting, then the Global one. When neither has a value, or reading throws,
     * the hardware check decides.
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
            Log.w("QualezoSecondaryDisplay", "Failed to read SUNMI sub display metadata", error);
            return isSunmiHardware();
        }
    }

    /**
     * Null Build fields become empty strings, so the joined, lowercased signature never throws on
     * concatenation.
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
     * Null, blank, "[]" and "null" in any case all count as having no value. Example: "  [] "
     * trims to "[]" and gives false.
     */
    private static boolean hasSettingsValue(String value) {
        if (value == null) return false;
        final String normalized = value.trim();
        return !normalized.isEmpty() && !"[]".equals(normalized) && !"null".equalsIgnoreCase(normalized);
    }

    private static DisplayObject buildStartupSettingsPayload(Context context) {
        final DisplayObject data = new DisplayObject();
        data.put("startupEnabled", isStartupEnabled(context));
        data.put("hasExplicitStartupPreference", hasExplicitStartupPreference(context));
        data.put("isSunmiHardware", isSunmiHardware());
        return data;
    }

    /**
     * An explicit stored preference always wins. Without one, startup defaults to on only when the
     * hardware check matches.
     */
    private static boolean isStartupEnabled(Context context) {
        final SharedPreferences preferences = getStartupPreferences(context);
        if (preferences.contains("customer_display_startup_enabled")) {
            return preferences.getBoolean("customer_display_startup_enabled", false);
        }
        return isSunmiHardware();
    }

    /**
     * The stored scale defaults to 1.0 and always passes through clampContentScale before use.
     */
    private static float getContentScale(Context context) {
        return CarouselPlayback.clampContentScale(
            getStartupPreferences(context).getFloat("customer_display_content_scale", 1.0F)
        );
    }

    private static boolean hasExplicitStartupPreference(Context context) {
        return getStartupPreferences(context).contains("customer_display_startup_enabled");
    }

    private static SharedPreferences getStartupPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("qualezo_secondary_display", Context.MODE_PRIVATE);
    }

    /**
     * Clears the field even when the presentation is no longer showing, so the next
     * ensurePresentation always creates a fresh one.
     */
    private static void dismissPresentation() {
        if (presentation != null) {
            if (presentation.isShowing()) {
                presentation.dismiss();
            }
            presentation = null;
        }
    }

    private static String safeString(String value) {
        return value == null ? "" : value;
    }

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

        // Non-object entries are skipped. An entry is kept only when both label and value are
        // non-empty.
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
                if (!entry.label.isEmpty() && !entry.value.isEmpty()) {
                    data.breakdown.add(entry);
                }
            }
        }

        return data.isEmpty() ? null : data;
    }

    private SummaryData parseAwaitingTapRecap(DisplayCall call) {
        final String kind = safeString(call.getString("recapKind"));
        final DisplayObject payload;
        final boolean splitMode;
        // recapKind must be exactly "split" or "cart". Any other kind, a missing payload, or an
        // invalid payload returns null; only the invalid payload is logged, and the call is not
        // rejected.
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
            Log.w("QualezoSecondaryDisplay", "Ignoring invalid awaiting-tap recap payload", error);
            return null;
        }
    }

    /**
     * A null payload returns the defaults with an empty name, which showItemPreview then rejects.
     * Badges and metadata are trimmed and blank ones dropped. A section is kept only with a title
     * and at least one option that has a name.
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
     * Throws when the payload or its items array is missing. Items with an empty name are dropped.
     * Empty modifiers are dropped, but modifiers are not trimmed, unlike badges and metadata.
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
        // A missing or non-numeric count gives 0.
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

        // Footer rows always appear in this order: subtotal, discount, tips, gift card. Each row
        // is added only when both its label and its value are non-empty.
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
            // isSubtotal comes from the label key, so only the subtotal row is ever marked.
            data.footerRows.add(new SummaryFooterRow(label, value, isDiscount, "subtotalLabel".equals(labelKey)));
        }
    }

    private static class DisplaySelection {
        final Display display;
        final String mode;

        DisplaySelection(Display display, String mode) {
            this.display = display;
            this.mode = mode;
        }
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
         */
        boolean isVideo() {
            return "video".equals(type) || contentType.startsWith("video/");
        }

        /**
         * The key joins id, version and URL, so changing either the version or the URL gives a new
         * key. Example: id 5, version "3", URL "a.mp4" gives "5:3:a.mp4".
         */
        String key() {
            return id + ":" + mediaVersion + ":" + url;
        }
    }

}
