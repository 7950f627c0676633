package io.qualezo.customerdisplay;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.LruCache;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import org.json.JSONObject;

public final class QualezoCustomerDisplay {
    private final Context context;


    private static class BackgroundMediaItem {
        final int id;
        final String url;
        final String type;
        final String contentType;
        final int durationMs;
        final String mediaVersion;
        final int durationSeconds;
        final int loopCount;

        BackgroundMediaItem(int id, String url, String type, String contentType, int durationMs,
                String mediaVersion, int durationSeconds, int loopCount) {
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
            // A item counts as video when its type is exactly "video" or its content type has a
            // "video/" prefix, so either field alone is enough.
            return "video".equals(type) || contentType.startsWith("video/");
        }

        String key() {
            // The key joins id, media version and URL, so a new version or URL for the same id
            // gives a different key.
            return id + ":" + mediaVersion + ":" + url;
        }
    }

    private String readString(JSONObject payload, String key) {
        // A null payload, a null key, an absent key or a JSON null all give "", and any other
        // value comes back trimmed, so callers can test with isEmpty or hasText.
        return payload == null || key == null || payload.isNull(key)
                ? ""
                : safeString(payload.optString(key, "")).trim();
    }

    private static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    private static String joinParts(List<String> parts) {
        // Blank parts are skipped and the separator goes only between kept parts, e.g. ["Terrace",
        // " ", " T4 "] becomes "Terrace • T4" with no stray separators.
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

        BitMatrix matrix = new MultiFormatWriter()
                .encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints);

        // Pixels are row-major at y * sizePx + x, which matches the stride of sizePx passed to
        // setPixels.
        int[] pixels = new int[sizePx * sizePx];
        for (int y = 0; y < sizePx; y++) {
            int row = y * sizePx;
            for (int x = 0; x < sizePx; x++) {
                // Only the top-left sizePx by sizePx region of the matrix is read. Set modules
                // become black and everything else white.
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
        // The round rect is the same size as the bitmap, so CLAMP never stretches edge pixels.
        // Areas outside the rounded corners stay transparent in the new ARGB_8888 bitmap.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, sizePx, sizePx), cornerRadius, cornerRadius, paint);
        // The drawing into the rounded bitmap is already finished here, so the intermediate bitmap
        // is no longer needed and only the rounded one is returned.
        source.recycle();
        return rounded;
    }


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

        String displayTitle() {
            if (hasText(title)) {
                return title;
            }
            // The person label is used as the title only in split mode and only when no explicit
            // title is set.
            if (splitSummary && hasText(personLabel)) {
                return personLabel;
            }
            return "Customer Display";
        }

        String displaySubtitle() {
            List<String> parts = new ArrayList<>();
            if (hasText(subtitle)) {
                parts.add(subtitle);
            }
            if (hasText(tableLabel)) {
                parts.add(tableLabel);
            }
            // In split mode with no title, the person label appears in both the title and the
            // subtitle.
            if (splitSummary && hasText(personLabel)) {
                parts.add(personLabel);
            }
            return joinParts(parts);
        }

        String overflowText(int hiddenCount) {
            // Negative inputs count as zero. The count is the rows hidden locally plus
            // overflowItemCount, e.g. 3 hidden and 2 extra give "+5 more items", or "+5" from a
            // template "+{count}".
            int count = Math.max(0, hiddenCount) + Math.max(0, overflowItemCount);
            if (count <= 0) return "";
            // A fixed overflow label wins over the template and ignores the count, but it is still
            // shown only when the count is above zero.
            if (hasText(overflowLabel)) return overflowLabel;
            if (hasText(overflowLabelTemplate)) {
                return overflowLabelTemplate.replace("{count}", String.valueOf(count));
            }
            return "+" + count + " more items";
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

        PresentationStyle(String theme, String backgroundColor, String fontFamily,
                DisplayPalette palette) {
            // A palette overrides both theme and background colour, and the theme then follows the
            // palette's light flag.
            if (palette != null) {
                this.theme = palette.light ? "light" : "dark";
                this.backgroundColor = palette.background;
            } else {
                // Any theme other than "light", compared case-insensitively, becomes "dark",
                // including null and empty.
                this.theme = "light".equalsIgnoreCase(theme) ? "light" : "dark";
                this.backgroundColor = backgroundColor;
            }
            this.fontFamily = normalizeFontFamily(fontFamily);
            this.palette = palette;
        }
    }

    @FunctionalInterface
    private interface PresentationAction {
        /**
         * Lets one action run against the presentation while the display and QR encoding
         * exceptions propagate to the caller.
         */
        void apply(CustomerPresentation presentation) throws WindowManager.InvalidDisplayException, WriterException;
    }


    private static class PaymentDetailsData {
        String providerLabel = "";
        String providerLogoUrl = "";
        final List<PaymentBreakdownItem> breakdown = new ArrayList<>();

        boolean isEmpty() {
            return providerLabel.isEmpty()
                    && providerLogoUrl.isEmpty()
                    && breakdown.isEmpty();
        }
    }

    private static class PaymentBreakdownItem {
        String label = "";
        String value = "";
        String logoUrl = "";
        String status = "";
        boolean emphasized = false;
    }

    /**
     * ScrollView that never measures taller than a hard pixel ceiling.
     */
    private static final class MaxHeightScrollView extends ScrollView {
        private final int maxHeightPx;

        MaxHeightScrollView(Context context, int maxHeightPx) {
            super(context);
            // The ceiling is at least 1 px, even for zero or negative input.
            this.maxHeightPx = Math.max(1, maxHeightPx);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int requestedHeight = MeasureSpec.getSize(heightMeasureSpec);
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            // Under UNSPECIFIED the cap is used directly. Otherwise the smaller of the parent's
            // size and the cap is used, e.g. 900 offered with a cap of 600 gives 600.
            int cappedHeight = mode == MeasureSpec.UNSPECIFIED
                    ? maxHeightPx
                    : Math.min(requestedHeight, maxHeightPx);
            // AT_MOST lets content shorter than the cap shrink the view instead of filling the
            // cap.
            super.onMeasure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(cappedHeight, MeasureSpec.AT_MOST));
        }
    }

    private static final class LoyaltyCard {
        final String label;
        final String title;
        final String detail;
        final boolean success;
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

        /** Successful cards are shown centred on the idle screen. */
        boolean centredOnIdle() {
            return success;
        }

        String headline() {
            // A non-empty greeting switches both lines together, giving greeting with caption, and
            // otherwise title with detail.
            return greeting.isEmpty() ? title : greeting;
        }

        String subline() {
            return greeting.isEmpty() ? detail : caption;
        }
    }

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
                float fontSizePct, String align, String color, String fontWeight,
                boolean visible, String text) {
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

    /** Result of selecting a display for the customer-facing presentation. */
    private static class DisplaySelection {
        final Display display;
        final String mode;

        DisplaySelection(Display display, String mode) {
            this.display = display;
            this.mode = mode;
        }
    }


    /**
     * A Presentation bound to the customer-facing display, holding the views, media state and
     * caches of that screen.
     */
    private static class CustomerPresentation extends Presentation {
        /**
         * Duration of the breakdown opening animation, in milliseconds.
         */
        private static final long BREAKDOWN_OPEN_MS = 420L;
        /**
         * Duration of fades, in milliseconds.
         */
        private static final long FADE_DURATION = 200L;
        private TextView amountView;
        private FrameLayout brandLayoutOverlayView;
        private ImageView cardIconView;
        private LinearLayout contentPanel;
        private Runnable currentBackgroundAdvanceRunnable;
        private int defaultLogoSizePx;
        private int defaultRootPadHPx;
        private int defaultRootPadVPx;
        private ImageView qualezoBrandView;
        private TextView hintView;
        private FrameLayout idleBackgroundFrameView;
        private ImageView idleBackgroundImageView;
        private View idleBackgroundShadeView;
        private VideoView idleBackgroundVideoView;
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
        private String idleTapLabel = "";
        private int idleTapTextColor = -1;
        private boolean idleTapOverMedia = false;
        /**
         * Set once the idle screen has been built, so it can be told apart from a screen that was
         * never drawn.
         */
        private boolean idleScreenDrawn = false;
        private Runnable redrawBrandLayout = null;
        private int brandLayoutReserve = 0;
        private boolean loyaltyOverlayAllowed = false;
        private List<SummaryFooterRow> shownBreakdown = new ArrayList<>();
        private boolean animateBreakdownChanges = false;
        private String currentLogoUrl = "";
        private String currentBackgroundMediaKey = "";
        private String currentIdleScreenLayout = "framed";
        private final List<BackgroundMediaItem> currentBackgroundMediaItems = new ArrayList<>();
        private Set<String> idleBackgroundMediaFiles = new HashSet<>();
        private Set<String> successBackgroundMediaFiles = new HashSet<>();
        /**
         * Volatile makes a reassigned set visible to readers on other threads.
         */
        private volatile Set<String> activeBackgroundMediaFiles = new HashSet<>();
        private int currentBackgroundMediaIndex = 0;
        private int currentBackgroundVideoLoopCount = 0;
        /**
         * A generation counter for background items, which can tell a later item change apart from
         * an earlier one.
         */
        private int backgroundItemGeneration = 0;
        private boolean currentBackgroundIsIdle = false;
        private final CarouselPlayback.ResumePosition idleCarouselResume =
                new CarouselPlayback.ResumePosition();
        // Decoded background photos, keyed by source.
        private final LruCache<String, Drawable> decodedBackgroundPhotos =
                new LruCache<>(3);
        // Decoded cart logos, keyed by URL.
        private final LruCache<String, Bitmap> cartLogos =
                new LruCache<>(2);
        // Logos currently being loaded, by URL.
        private final Set<String> loadingCartLogos =
                new HashSet<>();
        // Pending decode callbacks by source.
        private final Map<String, List<Consumer<Drawable>>>
                pendingBackgroundPhotoDecodes = new HashMap<>();
        private String presentationBackgroundColor = "";
        private String presentationTheme = "dark";
        private boolean brandedScreenHasMedia = false;
        private boolean currentSummaryLightTheme = false;
        private DisplayPalette currentPalette = null;
        private boolean loyaltyOnIdleView = false;
        private DisplayPalette idlePalette = null;
        private List<BackgroundMediaItem> pausedIdleMediaItems = null;
        private int idleWordmarkColor = -1;
        private Drawable idleRootBackground = null;
        private boolean memberFillsScreen = false;
        private boolean idleLightTheme = false;
        /**
         * True until the first show of this presentation.
         */
        private boolean isFirstShow = true;
        private boolean paymentSuccessVisible = false;
        private float displayScale = 1.0F;
        private final Drawable appIcon = loadAppIcon();
        // Per-role Geist typefaces resolved once at construction, falling back to the
        // system sans-serif when a font resource can't be resolved.
        private Typeface geistRegular, geistMedium, geistBold;

        private Typeface activeRegular, activeMedium, activeBold;

        private int displayWidthPx;
        private int displayHeightPx;
        private final float contentScale;

        CustomerPresentation(Context context, Display display) {
            super(context, display);
            // This scale is the upper bound for contentScale computed below.
            float dp = getContentScale(context);

            try {
                // getIdentifier returns 0 for a missing resource, so a missing font leaves its
                // field null instead of throwing.
                int rId = context.getResources().getIdentifier("geist_regular", "font", context.getPackageName());
                int mId = context.getResources().getIdentifier("geist_medium", "font", context.getPackageName());
                int bId = context.getResources().getIdentifier("geist_bold", "font", context.getPackageName());
                if (rId != 0) geistRegular = context.getResources().getFont(rId);
                if (mId != 0) geistMedium = context.getResources().getFont(mId);
                if (bId != 0) geistBold = context.getResources().getFont(bId);
            } catch (RuntimeException e) {
                Log.w("QualezoSecondaryDisplay", "Could not load Geist fonts, falling back to system sans-serif", e);
            }

            // Each role falls back on its own, so a partly loaded Geist set can mix with system
            // faces.
            if (geistRegular == null) geistRegular = Typeface.create("sans-serif", Typeface.NORMAL);
            if (geistMedium == null) geistMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
            if (geistBold == null) geistBold = Typeface.create("sans-serif", Typeface.BOLD);
            // The active set starts out as the resolved Geist set.
            activeRegular = geistRegular; activeMedium = geistMedium; activeBold = geistBold;
            Point size = new Point();
            // getRealSize gives the full physical size of the presentation display.
            display.getRealSize(size);
            displayWidthPx = size.x;
            displayHeightPx = size.y;

            // T2s_LITE takes its density from the presentation's own context.
            float layoutDensity;
            // getContext() here is the presentation's own context, which the super call has
            // already tied to the target display.
            if ("T2s_LITE".equalsIgnoreCase(Build.MODEL)) {
                layoutDensity = getContext().getResources().getDisplayMetrics().density;
            } else {
                layoutDensity = context.getResources().getDisplayMetrics().density;
            }
            // Scale up on displays wider than 800dp; cap content scale by a 360dp height.
            float pxPerLegacyDp = size.x / layoutDensity;
            displayScale = Math.max(1f, pxPerLegacyDp / 800f);
            // The height in dp is divided by displayScale and then by 360, floored at 1 and capped
            // by dp. For example, 1080 / 1.0 / 2.4 / 360 = 1.25, so contentScale = min(dp, 1.25).
            contentScale = Math.min(dp, Math.max(1f, size.y / layoutDensity / displayScale / 360f));
        }
    }

}
