package io.qualezo.customerdisplay;

import android.app.Presentation;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Holds the customer-facing secondary-screen presentation. The loyalty card is static, so every
 * presentation instance sees the same value.
 */
public final class QualezoCustomerDisplay {
    private static LoyaltyCard loyaltyCard;

    /**
     * Look settings for one screen. The theme is always reduced to either "light" or "dark".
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
            // A palette, when given, overrides the theme and background color
            if (palette != null) {
                // With a palette, its light flag decides the theme and its background replaces the
                // color argument.
                this.theme = palette.light ? "light" : "dark";
                this.backgroundColor = palette.background;
            } else {
                // Anything but a case-insensitive "light" gives "dark", including a null theme,
                // because the literal is the receiver.
                this.theme = "light".equalsIgnoreCase(theme) ? "light" : "dark";
                this.backgroundColor = backgroundColor;
            }
            this.fontFamily = normalizeFontFamily(fontFamily);
            this.palette = palette;
        }
    }

    /**
     * Builds its whole view tree in code and switches screens through transitionTo or
     * applyImmediately.
     */
    private static class CustomerPresentation extends Presentation {
        private FrameLayout rootView;
        private LinearLayout contentPanel;
        private FrameLayout idleBackgroundFrameView;
        private ImageView idleBackgroundImageView;
        private VideoView idleBackgroundVideoView;
        private View idleBackgroundShadeView;
        private ImageView restaurantLogoView;
        private TextView titleView;
        private TextView amountView;
        private TextView hintView;
        private TextView progressLabelView;
        private LinearLayout recapPanelView;
        private FrameLayout readerInstructionView;
        private ImageView readerIconView;
        private FrameLayout loyaltyOverlayView;
        private ImageView qualezoBrandView;
        /** Overlay behind [qualezoBrandView]. */
        private FrameLayout brandLayoutOverlayView;
        /** Width/height of the resting restaurant logo, in pixels. */
        private int defaultLogoSizePx;
        private int defaultRootPadHPx;
        private int defaultRootPadVPx;
        private FrameLayout tapZoneView;
        private TextView nfcLabelView;
        private ImageView nfcIconView;
        private ImageView cardIconView;
        private LinearLayout tapPaymentIconsView;
        private FrameLayout tapLoyaltyMarkView;
        private ImageView tapLoyaltyIconView;
        private String idleTapLabel = "";
        private DisplayPalette idlePalette = null;
        private View tapGlowView;
        private View tapPulseView;
        private boolean isFirstShow = true;
        private boolean paymentSuccessVisible = false;
        private float displayScale = 1f;
        /**
         * Loaded once per presentation. onCreate shows it in the logo view only when it is
         * non-null.
         */
        private final Drawable appIcon = loadAppIcon();

        private Typeface activeRegular;
        private Typeface activeMedium;
        private Typeface activeBold;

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

            idleBackgroundFrameView = new FrameLayout(getContext());
            idleBackgroundFrameView.setVisibility(View.GONE);
            idleBackgroundFrameView.setAlpha(0f);
            // With the rounded background, this clips the idle video and image to 30-scaled-dp
            // corners.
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
            // getIdentifier returns 0 for an unknown name, and getDrawable(0) throws
            // Resources.NotFoundException, a RuntimeException. A missing icon therefore leaves the
            // view empty instead of failing onCreate.
            try {
                int resId = getContext().getResources().getIdentifier(
                        "ic_credit_card", "drawable", getContext().getPackageName());
                Drawable d = getContext().getResources().getDrawable(resId, null);
                if (d != null) readerIconView.setImageDrawable(d);
            } catch (RuntimeException e) {
                Log.w("QualezoSecondaryDisplay", "Could not load reader instruction icon", e);
            }
            FrameLayout.LayoutParams readerIconLp = new FrameLayout.LayoutParams(scaledDp(54), scaledDp(54));
            readerIconLp.gravity = Gravity.CENTER;
            readerIconView.setLayoutParams(readerIconLp);
            readerInstructionView.addView(readerIconView);

            // Children are added top to bottom: logo, progress label, reader instruction, title,
            // amount, hint, recap.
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
                Log.w("QualezoSecondaryDisplay", "Could not load qualezo_logo drawable", e);
            }
            qualezoBrandView.setAlpha(1f);
            qualezoBrandView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            // The brand mark is 2.15 times as wide as it is tall; a 40 px side gives 86 by 40 px.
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
            // At a scale of 1 or less, the tap zone sits in the bottom-right corner. Larger scales
            // center it vertically on the right edge.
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
            // Negative margins let the glow ring reach 3 scaled dp past the tap zone's own border
            // on every side.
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
                Log.w("QualezoSecondaryDisplay", "Could not load ic_contactless drawable", e);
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
                Log.w("QualezoSecondaryDisplay", "Could not load ic_credit_card drawable", e);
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
            // The wrapper takes the outline's outer side, so the outline drawn around the icon is
            // not cut off by the frame.
            int tapOuterSide = AppClipOutlineView.outerSide(tapMarkSide);
            tapLoyaltyMarkView = new FrameLayout(getContext());
            FrameLayout.LayoutParams noDiTapLp = new FrameLayout.LayoutParams(
                    tapOuterSide,
                    tapOuterSide
            );
            noDiTapLp.gravity = Gravity.CENTER;
            tapLoyaltyMarkView.setLayoutParams(noDiTapLp);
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
            // The corner radius scales with the icon side; an 88 px side gives about 19.7 px.
            iconClip.setCornerRadius(tapMarkSide * 0.2237f);
            tapLoyaltyIconView.setBackground(iconClip);
            tapLoyaltyIconView.setClipToOutline(true);
            FrameLayout.LayoutParams noDiIconLp = new FrameLayout.LayoutParams(tapMarkSize, tapMarkSize);
            noDiIconLp.gravity = Gravity.CENTER;
            tapLoyaltyMarkView.addView(tapLoyaltyIconView, noDiIconLp);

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

            // FrameLayout draws later children on top. Glow and pulse stay behind the icons, and
            // the label is drawn last.
            tapZoneView.addView(tapGlowView);
            tapZoneView.addView(tapPulseView);
            tapZoneView.addView(paymentIconsRow);
            tapZoneView.addView(tapLoyaltyMarkView);
            tapZoneView.addView(nfcLabelView);

            // The shade is added after the video and image, so it darkens whichever of them is
            // showing.
            idleBackgroundFrameView.addView(idleBackgroundVideoView);
            idleBackgroundFrameView.addView(idleBackgroundImageView);
            idleBackgroundFrameView.addView(idleBackgroundShadeView);
            // Root z-order, bottom to top: idle background, content, brand overlay, brand mark,
            // tap zone. The loyalty overlay is added last, so it is topmost.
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
            rootView.addView(loyaltyOverlayView);

            // The content view must be set before showBlank, because showBlank works on the views
            // built above.
            setContentView(rootView);
            showBlank(new PresentationStyle("dark", ""));
        }

        /**
         * Fades out, runs applyContent, then fades back in. The first call skips the fade and
         * applies at once.
         */
        private void transitionTo(Runnable applyContent) {
            cancelItemPreviewAutoScroll();
            paymentSuccessVisible = false;
            if (isFirstShow) {
                isFirstShow = false;
                applyContent.run();
                return;
            }
            // The brand fades in 100 ms while the content and tap zone take 200 ms. The new
            // content is applied only when the tap-zone fade ends.
            contentPanel.animate().alpha(0f).setDuration(200L).start();
            qualezoBrandView.animate().alpha(0f).setDuration(100L).start();
            tapZoneView.animate()
                    .alpha(0f).setDuration(200L)
                    .withEndAction(() -> {
                        applyContent.run();
                        contentPanel.animate().alpha(1f).setDuration(200L).start();
                        // applyContent may hide the tap zone. It fades back only if it is still
                        // visible, so a hidden zone keeps alpha 0.
                        if (tapZoneView.getVisibility() == View.VISIBLE) {
                            tapZoneView.animate().alpha(1f).setDuration(200L).start();
                        }
                        if (qualezoBrandView.getVisibility() == View.VISIBLE) {
                            qualezoBrandView.animate().alpha(1f).setDuration(100L).start();
                        } else {
                            // A hidden brand mark is reset to full alpha, so a later plain
                            // visibility change does not leave it invisible.
                            qualezoBrandView.setAlpha(1f);
                        }
                    })
                    .start();
        }

        /**
         * Switches without animation. Cancelling the running fades also drops the end action of a
         * pending transitionTo, so that content is never applied. The alphas are forced back to 1
         * because a cancelled fade can stop partway.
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
         * Fades only when leaving the payment-success screen; every other change is applied
         * instantly.
         */
        private void applyImmediatelyOrFadeFromPaymentSuccess(Runnable applyContent) {
            if (paymentSuccessVisible) {
                transitionTo(applyContent);
                return;
            }
            applyImmediately(applyContent);
        }

        void setIdleTapLabel(String priceLabel) {
            // Null becomes "", so idleTapZoneReserve can call isEmpty without a null check.
            idleTapLabel = priceLabel == null ? "" : priceLabel;
        }

        void setIdlePalette(DisplayPalette palette) {
            idlePalette = palette;
        }

        /**
         * Returns the horizontal pixels the idle tap zone takes at the right edge: its width,
         * right margin and 24 scaled dp of gap. It returns 0 before onCreate, when there is no
         * price label, or while a loyalty card is set. With the onCreate sizes this is about
         * scaledDp(350 + 16 + 24) = scaledDp(390).
         */
        private int idleTapZoneReserve() {
            if (tapZoneView == null || idleTapLabel.isEmpty() || loyaltyCard != null) {
                return 0;
            }
            // The cast holds because onCreate gives the tap zone FrameLayout.LayoutParams.
            FrameLayout.LayoutParams tapLp = (FrameLayout.LayoutParams) tapZoneView.getLayoutParams();
            return tapLp.width + tapLp.rightMargin + scaledDp(24);
        }

    }
}
