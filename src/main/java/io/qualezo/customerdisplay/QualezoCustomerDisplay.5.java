package io.qualezo.customerdisplay;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Presentation;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;
import java.util.function.Function;

public final class QualezoCustomerDisplay {

    /**
     * Shared by all presentations. While it is non-null, updateIdleLoyaltyTap hides the idle
     * loyalty tap zone instead of showing it.
     */
    private static LoyaltyCard loyaltyCard;

    /**
     * A non-null palette overrides theme and backgroundColor. Any theme other than "light"
     * (case-insensitive), including null, becomes "dark".
     */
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

    private static class CustomerPresentation extends Presentation {
        private LinearLayout contentPanel;
        private TextView titleView;
        private TextView amountView;
        private TextView hintView;
        private ImageView cardIconView;
        private LinearLayout tapPaymentIconsView;
        private View tapPulseView;
        private View tapGlowView;
        private ImageView nfcIconView;
        private FrameLayout tapLoyaltyMarkView;
        private ImageView tapLoyaltyIconView;
        private TextView nfcLabelView;
        private ImageView qualezoBrandView;
        private ImageView idleBackgroundImageView;
        private VideoView idleBackgroundVideoView;
        private View idleBackgroundShadeView;
        private FrameLayout idleBackgroundFrameView;
        private FrameLayout rootView;
        private ImageView readerIconView;
        private FrameLayout readerInstructionView;
        private FrameLayout tapZoneView;
        private FrameLayout brandLayoutOverlayView;
        private TextView progressLabelView;
        private AnimatorSet tapPulseAnimator;
        private String idleTapLabel = "";
        private int idleTapTextColor = Color.WHITE;
        private boolean idleTapOverMedia = false;
        private boolean idleScreenDrawn = false;
        private Runnable redrawBrandLayout = null;
        private int brandLayoutReserve = 0;
        private String currentIdleScreenLayout = "framed";
        private String presentationBackgroundColor = "";
        private String presentationTheme = "dark";
        private boolean brandedScreenHasMedia = false;
        private boolean currentSummaryLightTheme = false;
        private DisplayPalette currentPalette = null;
        private Typeface geistRegular;
        private Typeface geistMedium;
        private Typeface geistBold;
        private Typeface activeRegular;
        private Typeface activeMedium;
        private Typeface activeBold;
        // Whether the idle view currently offers the loyalty tap zone.
        private boolean loyaltyOnIdleView = false;
        private int defaultRootPadHPx;
        private int defaultRootPadVPx;
        private final float contentScale;
        private int displayWidthPx;
        private int displayHeightPx;

        /**
         * Does nothing until the idle screen is drawn with the loyalty zone enabled. The brand
         * layout is redrawn before the padding below changes, so its reserve matches the zone it
         * will sit beside.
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
            // For example, a 240 px zone with a 40 px right margin and a 36 px gap gives 316 px of
            // right padding.
            contentPanel.setPadding(0, 0, zoneParams.width + zoneParams.rightMargin + scaledDp(24), 0);
            qualezoBrandView.setVisibility(View.GONE);
            stopTapZonePulse();
            showTapZoneIcons(true);
            // Translucent fill with a border in the label color.
            GradientDrawable bg = (GradientDrawable) tapZoneView.getBackground();
            // Alpha 51/255 gives a 20% grey fill.
            bg.setColor(Color.argb(51, 128, 128, 128));
            // Keeps the label's RGB but forces alpha 0xB3 (about 70%), whatever alpha
            // idleTapTextColor had.
            bg.setStroke(dp(2), (idleTapTextColor & 0xFFFFFF) | 0xB3000000);
            // Light text over media gets a dark drop shadow.
            nfcLabelView.setTextColor(idleTapTextColor);
            // Only light text (luminance above 0.5) over media gets the shadow. Dark text, or text
            // on a plain colour, has any earlier shadow cleared.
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
            // Falls back to the payment icons when no loyalty icon drawable is set, even if
            // loyalty was requested.
            boolean loyalty = showLoyalty && tapLoyaltyIconView.getDrawable() != null;
            tapLoyaltyMarkView.setVisibility(loyalty ? View.VISIBLE : View.GONE);
            tapPaymentIconsView.setVisibility(loyalty ? View.GONE : View.VISIBLE);
        }

        // Repeating pulse on the tap zone's ring, glow and NFC icon.
        private void startTapZonePulse() {
            if (tapPulseView == null || tapGlowView == null || nfcIconView == null) {
                return;
            }
            // Returning here stops a second call from stacking another infinite AnimatorSet on the
            // same views.
            if (tapPulseAnimator != null && tapPulseAnimator.isStarted()) {
                return;
            }

            // Start values match each animator's first keyframe, so the first frame does not jump.
            tapPulseView.setAlpha(0.18f);
            tapPulseView.setScaleX(1f);
            tapPulseView.setScaleY(1f);
            tapGlowView.setAlpha(0f);
            tapGlowView.setScaleX(1f);
            tapGlowView.setScaleY(1f);
            nfcIconView.setAlpha(1f);

            // Every keyframe list ends where it starts, so the infinite restart loops without a
            // visible snap.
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
                // All seven animators share one duration, which keeps ring, glow and icon in
                // phase.
                animator.setDuration(1350);
                animator.setRepeatCount(ObjectAnimator.INFINITE);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
            }

            tapPulseAnimator = new AnimatorSet();
            tapPulseAnimator.playTogether(pulseAlpha, pulseScaleX, pulseScaleY, glowAlpha, glowScaleX, glowScaleY, iconAlpha);
            tapPulseAnimator.start();
        }

        /**
         * Can be called when nothing is running. It leaves ring and glow hidden (alpha 0) rather
         * than at the 0.18 pulse rest value, and the icon fully opaque.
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
            // This overload always treats the screen as dark with no media.
            applyPresentationBackgroundColor(backgroundColor, "dark", false);
        }

        /**
         * Theme and the media flag are stored before the early returns. In the media case
         * presentationBackgroundColor keeps its previous value.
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
            // Only the #RRGGBB form is accepted. "#FFF", "#AARRGGBB" or null clear the stored
            // colour and use the theme fallback.
            if (backgroundColor == null || !backgroundColor.matches("^#[0-9a-fA-F]{6}$")) {
                presentationBackgroundColor = "";
                String fallback = "light".equals(presentationTheme) ? "#F8FAFC" : "#0C0C0E";
                rootView.setBackgroundColor(Color.parseColor(fallback));
                setIdleBackgroundFrameBackground(fallback, fallback);
                return;
            }
            presentationBackgroundColor = backgroundColor.toLowerCase();
            rootView.setBackgroundColor(Color.parseColor(presentationBackgroundColor));
            setIdleBackgroundFrameBackground(presentationBackgroundColor, presentationBackgroundColor);
        }

        private void applySummaryOuterBackground(String theme) {
            // Resets the layout to "framed" first, because setIdleBackgroundFrameBackground reads
            // currentIdleScreenLayout for its stroke and corners.
            applyDefaultRootPadding();
            presentationTheme = "light".equalsIgnoreCase(theme) ? "light" : "dark";
            brandedScreenHasMedia = false;
            if (currentPalette != null) {
                // palette.background goes straight to Color.parseColor, which throws
                // IllegalArgumentException on a string it cannot parse.
                rootView.setBackgroundColor(Color.parseColor(currentPalette.background));
                setIdleBackgroundFrameBackground(currentPalette.background, currentPalette.background);
                return;
            }
            rootView.setBackgroundColor(Color.BLACK);
            setIdleBackgroundFrameBackground("#0C0C0E", "#262626");
        }

        /**
         * Depends on currentIdleScreenLayout, so call it after the layout is set. "full-screen"
         * gets no stroke and square corners; anything else gets a 1dp stroke and rounded corners.
         */
        private void setIdleBackgroundFrameBackground(String color, String strokeColor) {
            GradientDrawable frameBg = new GradientDrawable();
            boolean fullScreen = "full-screen".equals(currentIdleScreenLayout);
            frameBg.setColor(Color.parseColor(color));
            frameBg.setStroke(fullScreen ? 0 : dp(1), Color.parseColor(strokeColor));
            frameBg.setCornerRadius(fullScreen ? 0 : scaledDp(30));
            idleBackgroundFrameView.setBackground(frameBg);
        }

        private void applyDefaultRootPadding() {
            currentIdleScreenLayout = "framed";
            rootView.setPadding(defaultRootPadHPx, defaultRootPadVPx, defaultRootPadHPx, defaultRootPadVPx);
            idleBackgroundFrameView.setClipToOutline(true);
        }

        private void applyIdleScreenLayout(String idleScreenLayout) {
            // Any value other than "full-screen", including null, falls back to "framed".
            currentIdleScreenLayout = "full-screen".equals(idleScreenLayout) ? "full-screen" : "framed";
            if ("full-screen".equals(currentIdleScreenLayout)) {
                rootView.setPadding(0, 0, 0, 0);
            } else {
                rootView.setPadding(defaultRootPadHPx, defaultRootPadVPx, defaultRootPadHPx, defaultRootPadVPx);
            }
            idleBackgroundFrameView.setClipToOutline(true);
        }

        /**
         * Accepts only #RRGGBB. Anything else, including null, returns defaultColor.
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

        private void applyPresentationStyle(PresentationStyle style) {
            // currentPalette must be set before the background calls, since colorOr and
            // applySummaryOuterBackground read it. Without a palette, currentSummaryLightTheme
            // keeps its previous value.
            currentPalette = style == null ? null : style.palette;
            if (currentPalette != null) currentSummaryLightTheme = currentPalette.light;
            applyDefaultRootPadding();
            applyPresentationFontFamily(style == null ? "modern" : style.fontFamily);
            // A null style gives an empty background, which falls through to the dark fallback
            // colour.
            applyPresentationBackgroundColor(
                style == null ? "" : style.backgroundColor,
                style == null ? "dark" : style.theme,
                false
            );
        }

        private void applyPresentationFontFamily(String fontFamily) {
            String family = normalizeFontFamily(fontFamily);
            // System families have no medium weight, so medium reuses NORMAL. Unknown families use
            // the Geist faces.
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
            // Palette colours take precedence over the light/dark theme defaults.
            if (style != null && style.palette != null) return Color.parseColor(style.palette.text);
            return Color.parseColor(isLightPresentation(style) ? "#171717" : "#FFFFFF");
        }

        private int secondaryTextColor(PresentationStyle style) {
            if (style != null && style.palette != null) return Color.parseColor(style.palette.textMuted);
            return Color.parseColor(isLightPresentation(style) ? "#525252" : "#AEAEAE");
        }

        private float displayUnit() {
            // Scale relative to a 1080px-high reference, capped by width / 1.6, times contentScale.
            float base = Math.min(displayWidthPx / 1.6f, (float) displayHeightPx) / 1080f;
            return base * contentScale;
        }

        // `px` at 1080px-base, floored by `minDp` so it never shrinks below a readable size.
        private float displaySizePx(float px, float minDp) {
            // For example, 92 px at unit 0.667 is about 61 px. A 64dp floor at density 1.5 is 96
            // px, so 96 px is used.
            return Math.max(minDp * getContext().getResources().getDisplayMetrics().density,
                px * displayUnit());
        }

        private View createSuccessMark(int color) {
            // The mark is at least 64dp square, and the glyph is sized at half the box.
            int size = Math.round(displaySizePx(92f, 64f));
            TextView mark = new TextView(getContext());
            mark.setText("\u2713");
            mark.setGravity(Gravity.CENTER);
            mark.setTextColor(color);
            mark.setTypeface(activeBold);
            mark.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.5f);

            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            // Alpha 0x1F (about 12%) for the fill and 0x61 (about 38%) for the ring, both in the
            // mark's colour.
            shape.setColor((0x1F << 24) | (color & 0xFFFFFF));
            // Keeps the ring at least 1 px on low-density screens.
            shape.setStroke(Math.max(1, dp(1)), (0x61 << 24) | (color & 0xFFFFFF));
            mark.setBackground(shape);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.bottomMargin = scaledDp(14);
            mark.setLayoutParams(params);
            return mark;
        }

        /**
         * The fallback is used only when no palette is set. Otherwise the picked palette field is
         * used as-is and is later parsed by Color.parseColor.
         */
        private String colorOr(Function<DisplayPalette, String> pick, String fallback) {
            return currentPalette == null ? fallback : pick.apply(currentPalette);
        }

        private void applyPaymentSurfaceColors() {
            // The tap zone, reader, glow and pulse backgrounds are cast to GradientDrawable, so
            // they must be set to that type.
            int surface = Color.parseColor(colorOr(p -> p.surface, "#1D1D1D"));

            GradientDrawable tapBackground = (GradientDrawable) tapZoneView.getBackground();
            // Clears any drop shadow left by the idle loyalty tap style.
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

            // Without a palette the icons keep their own drawable colours.
            if (currentPalette != null) {
                int icon = Color.parseColor(currentPalette.text);
                cardIconView.setColorFilter(icon, PorterDuff.Mode.SRC_IN);
                nfcIconView.setColorFilter(icon, PorterDuff.Mode.SRC_IN);
            } else {
                cardIconView.clearColorFilter();
                nfcIconView.clearColorFilter();
            }
        }

        private void applyWordmarkColor(PresentationStyle style) {
            qualezoBrandView.setColorFilter(primaryTextColor(style), PorterDuff.Mode.SRC_IN);
        }

        /**
         * Unknown or null values fall back to CENTER_CROP.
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
         * Showing the image stops and hides the video. Hiding leaves the video as it is, but the
         * frame holding it is gone. The shade is always hidden here.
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
         * Showing the video releases the image drawable. Hiding stops playback. The shade view is
         * not touched.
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

    }
}
