package io.qualezo.customerdisplay;
import android.animation.ValueAnimator;
import android.app.Presentation;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import java.util.ArrayList;
import java.util.List;

public final class QualezoCustomerDisplay {

  private static class PresentationStyle {
    final String theme;
    final String backgroundColor;
    final String fontFamily;
    final DisplayPalette palette;

    PresentationStyle(String theme, String backgroundColor) {
      // The font family defaults to "modern".
      this(theme, backgroundColor, "modern");
    }

    PresentationStyle(String theme, String backgroundColor, String fontFamily) {
      this(theme, backgroundColor, fontFamily, null);
    }

    PresentationStyle(String theme, String backgroundColor, String fontFamily, DisplayPalette palette) {
      // A palette overrides both the requested theme and background color
      if (palette != null) {
        this.theme = palette.light ? "light" : "dark";
        this.backgroundColor = palette.background;
      } else {
        // Any value other than "light", in any letter case, including null, becomes "dark".
        this.theme = "light".equalsIgnoreCase(theme) ? "light" : "dark";
        this.backgroundColor = backgroundColor;
      }
      this.fontFamily = QualezoCustomerDisplay.normalizeFontFamily(fontFamily);
      this.palette = palette;
    }
  }

  private static class PaymentDetailsData {
    String providerLabel = "";
    String providerLogoUrl = "";
    final List<PaymentBreakdownItem> breakdown = new ArrayList<>();

    boolean isEmpty() {
      // Empty means no provider label, no provider logo and no breakdown rows. Such data produces
      // no card.
      return providerLabel.isEmpty() && providerLogoUrl.isEmpty() && breakdown.isEmpty();
    }
  }

  private static class PaymentBreakdownItem {
    String label = "";
    String value = "";
    String logoUrl = "";
    String status = "";
    boolean emphasized = false;
  }

  private static class CustomerPresentation extends Presentation {
    private TextView amountView;
    private LinearLayout contentPanel;
    private ImageView qualezoBrandView;
    private TextView hintView;
    private ValueAnimator itemPreviewAutoScroll;
    private ValueAnimator listAutoScroll;
    private TextView nfcLabelView;
    private TextView progressLabelView;
    private LinearLayout recapPanelView;
    private ImageView restaurantLogoView;
    private View storeBadgeRow;
    private FrameLayout tapZoneView;
    private TextView titleView;
    private String currentLogoUrl = "";
    private String presentationBackgroundColor = "";
    private String presentationTheme = "dark";
    private boolean currentSummaryLightTheme = false;
    private DisplayPalette currentPalette = null;
    private float displayScale = 1.0F;
    private Typeface activeMedium;
    private Typeface activeBold;
    private int displayWidthPx;
    private int displayHeightPx;
    private final float contentScale;

    private void startItemPreviewAutoScroll(ScrollView scrollView, View content) {
      // Holder so the listener can unregister itself once the views have been measured
      ViewTreeObserver.OnGlobalLayoutListener[] listeners = new ViewTreeObserver.OnGlobalLayoutListener[1];
      ViewTreeObserver.OnGlobalLayoutListener listener = listeners[0] = () -> {
        // This waits until both views have a nonzero height. After that the listener removes
        // itself, so a later relayout never restarts the animation, even when this pass found too
        // little overflow.
        if (scrollView.getHeight() > 0 && content.getHeight() > 0) {
          if (listeners[0] != null) {
            scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(listeners[0]);
            listeners[0] = null;
          }
          int overflow = content.getHeight() - scrollView.getHeight();
          // Overflows up to 8 scaled dp are left static rather than animated.
          if (overflow > scaledDp(8)) {
            // This also cancels the list auto scroll, so starting a preview scroll always stops a
            // running list scroll.
            cancelItemPreviewAutoScroll();
            ValueAnimator animator = ValueAnimator.ofInt(0, overflow);
            // The duration is 16 ms per overflowing pixel, with a floor of 4 s. For example, 500
            // px takes 8000 ms each way, since REVERSE plays the same duration back up.
            animator.setDuration(Math.max(4000L, overflow * 16L));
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

    private void startListAutoScroll(ScrollView scrollView, View content) {
      if (listAutoScroll != null) {
        listAutoScroll.cancel();
        listAutoScroll = null;
      }
      // The same self-removing listener pattern as the preview scroll. Only the list animator is
      // cancelled above, so a preview scroll keeps running.
      ViewTreeObserver.OnGlobalLayoutListener[] listeners = new ViewTreeObserver.OnGlobalLayoutListener[1];
      ViewTreeObserver.OnGlobalLayoutListener listener = listeners[0] = () -> {
        if (scrollView.getHeight() > 0 && content.getHeight() > 0) {
          if (listeners[0] != null) {
            scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(listeners[0]);
            listeners[0] = null;
          }
          int overflow = content.getHeight() - scrollView.getHeight();
          // The threshold is in raw pixels, unlike the scaled-dp threshold used for the preview
          // scroll.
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
            // A null interpolator gives linear timing; the easing is applied per phase in the
            // update listener instead.
            animator.setInterpolator(null);
            animator.addUpdateListener(update -> {
              // The animator runs linearly, so the fraction maps straight to elapsed time within
              // the cycle: hold at the top, ease down, hold at the bottom, then ease back up. With
              // a 5000 ms scroll the phases are 0–2200, 2200–7200, 7200–9400 and 9400–14400 ms.
              long elapsedMs = (long) (update.getAnimatedFraction() * cycleDurationMs);
              float progress = elapsedMs < 2200L ? 0.0F
                : elapsedMs < scrollDurationMs + 2200L
                  ? interpolator.getInterpolation((float) (elapsedMs - 2200L) / scrollDurationMs)
                : elapsedMs < scrollDurationMs + 4400L ? 1.0F
                : 1.0F - interpolator.getInterpolation((float) (elapsedMs - 4400L - scrollDurationMs) / scrollDurationMs);
              int contentHeight = content.getHeight();
              // The height is read on every frame, so content that grows or shrinks after start is
              // followed. Math.max clamps to 0 once the content no longer overflows.
              scrollView.scrollTo(0, Math.round(Math.max(0, contentHeight - scrollView.getHeight()) * progress));
            });
            this.listAutoScroll = animator;
            animator.start();
          }
        }
      };
      scrollView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    void showReceiptQR(String qrContent, String amount, String title, String hint, String locale, String nfcLabel,
      boolean showSuccessMark, boolean qrOnTop, PresentationStyle style) throws WriterException {
      placeLoyaltyCard(null, false);
      // Only these locales get the tap zone and drop the hint line
      boolean supportedLocale = "en".equals(locale) || "fi".equals(locale);
      boolean showTapZone = supportedLocale && !nfcLabel.isEmpty();
      FrameLayout.LayoutParams tapZoneParams = (FrameLayout.LayoutParams) tapZoneView.getLayoutParams();
      // Width kept free on the right for the tap zone, including its margin plus 24 scaled dp of
      // gap.
      int reservedWidth = showTapZone ? tapZoneParams.width + tapZoneParams.rightMargin + scaledDp(24) : 0;
      float density = getContext().getResources().getDisplayMetrics().density;
      float availableWidth = displayWidthPx - reservedWidth;
      // The scale is measured against a 1000 x 1080 reference area. For example, on 1920 x 1080
      // with no tap zone and contentScale 1, scale = min(1.92, 1.0) = 1.0, and the QR is min(450,
      // 540) = 450 px.
      float scale = Math.min(availableWidth / 1000.0F, displayHeightPx / 1080.0F) * contentScale;
      int qrSize = Math.round(Math.min((qrOnTop ? 520 : 450) * scale, displayHeightPx * 0.5F));
      int maxTextWidth = Math.round(Math.min(availableWidth - 96.0F * density, 900.0F * scale));
      Bitmap qrBitmap = QualezoCustomerDisplay.createQrCodeBitmap(qrContent, qrSize,
        supportedLocale ? ErrorCorrectionLevel.M : ErrorCorrectionLevel.L);
      // The receipt always starts from a dark theme with an empty background, unless the caller's
      // palette overrides both through the constructor.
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
        // The hint line is hidden for supported locales even when hint text is given.
        hintView.setVisibility(supportedLocale ? View.GONE : View.VISIBLE);
        hintView.setTextColor(secondaryTextColor(receiptStyle));
        restaurantLogoView.setImageBitmap(qrBitmap);
        restaurantLogoView.setVisibility(View.VISIBLE);
        progressLabelView.setVisibility(View.GONE);
        applyWordmarkColor(receiptStyle);
        recapPanelView.removeAllViews();
        recapPanelView.setVisibility(View.GONE);
        contentPanel.removeAllViews();
        // addView fails for a view that still has a parent, so each reused view is detached before
        // being re-added.
        detachFromParent(titleView);
        detachFromParent(amountView);
        detachFromParent(hintView);
        detachFromParent(restaurantLogoView);
        // Every text size has a density-based floor, so it stays readable when the scale is small.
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
        // The copy constructor carries over the centered gravity and wrap-content size.
        LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(titleParams);
        amountParams.topMargin = Math.round(8.0F * scale);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(titleParams);
        hintParams.topMargin = Math.round(12.0F * scale);
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(qrSize, qrSize);
        qrParams.gravity = Gravity.CENTER_HORIZONTAL;
        if (qrOnTop) {
          // With the QR on top, the amount and hint sit directly under the title.
          amountParams.topMargin = 0;
          hintParams.topMargin = 0;
        }
        (qrOnTop ? titleParams : qrParams).topMargin = Math.round(amountTextSize);
        if (qrOnTop) {
          // Child order is QR, title, amount, hint when the QR is on top, and title, amount, hint,
          // QR otherwise. The badge row goes at index 4 in both cases.
          contentPanel.addView(restaurantLogoView, 0, qrParams);
        }
        int textOffset = qrOnTop ? 1 : 0;
        contentPanel.addView(titleView, textOffset, titleParams);
        contentPanel.addView(amountView, textOffset + 1, amountParams);
        contentPanel.addView(hintView, textOffset + 2, hintParams);
        if (!qrOnTop) {
          contentPanel.addView(restaurantLogoView, 3, qrParams);
        }
        View badgeRow = createStoreBadgeRow(locale, Math.round(Math.max(density * 36.0F, 56.0F * scale)),
          Math.round(14.0F * scale), maxTextWidth);
        storeBadgeRow = badgeRow;
        if (badgeRow != null) {
          ((LinearLayout.LayoutParams) badgeRow.getLayoutParams()).topMargin = Math.round(24.0F * scale);
          contentPanel.addView(storeBadgeRow, 4);
        }
        // The success mark is inserted at index 0 last, so the fixed indices above stay valid, and
        // the mark appears above everything else.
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
        hintView.setText(hint.isEmpty() ? "" : hint);
        hintView.setTextColor(secondaryTextColor(style));
        restaurantLogoView.setVisibility(View.GONE);
        applyWordmarkColor(style);
        qualezoBrandView.setVisibility(View.VISIBLE);
        tapZoneView.setVisibility(View.GONE);
      });
    }

    void clearValue() {
      transitionTo(() -> {
        applyDefaultRootPadding();
        // Restores the last stored background and theme instead of taking a new style.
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

    private void applyRecapSummary(SummaryData data) {
      recapPanelView.removeAllViews();
      if (data == null) {
        recapPanelView.setVisibility(View.GONE);
        return;
      }
      recapPanelView.addView(createSummaryCard(data, true));
      recapPanelView.setVisibility(View.VISIBLE);
    }

    private void applyPaymentDetails(PaymentDetailsData data) {
      recapPanelView.removeAllViews();
      // The negated test passes only when displayScale is above 1.0 or NaN, so smaller displays
      // never show payment details.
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
          // The gap is only needed when a label follows the logo.
          logoParams.rightMargin = data.providerLabel.isEmpty() ? 0 : scaledDp(10);
          logoView.setLayoutParams(logoParams);
          // The logo starts GONE, so it takes no space until something makes it visible.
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
      // Emphasized or "active" rows use the stronger surface color; all others use the plain
      // surface.
      row.setBackground(createRoundedBackground(!item.emphasized && !"active".equals(item.status)
          ? colorOr(palette -> palette.surface, "#1B1B1B")
          : colorOr(palette -> palette.surfaceStrong, "#272727"),
        colorOr(palette -> palette.border, "#2E2E2E"), 1, 14));
      // Completed rows are dimmed to 68% opacity.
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
        // A 999 dp radius on a 24 dp square gives a full circle.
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

    private GradientDrawable createRoundedBackground(String backgroundColor, String strokeColor, int strokeWidthDp,
      int radiusDp) {
      GradientDrawable background = new GradientDrawable();
      // Color.parseColor throws IllegalArgumentException on an unparseable string, so every
      // palette and fallback color must be a valid color string.
      background.setColor(Color.parseColor(backgroundColor));
      // The stroke uses unscaled dp while the radius uses scaled dp, so border width does not
      // follow the display scale.
      background.setStroke(dp(strokeWidthDp), Color.parseColor(strokeColor));
      background.setCornerRadius(scaledDp(radiusDp));
      return background;
    }

    private String themedPrimaryTextColor() {
      // A palette always wins over the light or dark summary theme.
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
      // With a palette, tertiary text shares textMuted with secondary text.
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
        // With a palette, elevated and plain cards share the same surface color.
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
  }
}
