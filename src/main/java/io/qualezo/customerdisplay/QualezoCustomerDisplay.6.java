package io.qualezo.customerdisplay;
import android.app.Presentation;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;
import java.util.ArrayList;
import java.util.List;

public final class QualezoCustomerDisplay {

  private static class PresentationStyle {
    final String theme;
    final String backgroundColor;
    final String fontFamily;
    final DisplayPalette palette;

    PresentationStyle(String theme, String backgroundColor) {
      // Without a font family, "modern" is used.
      this(theme, backgroundColor, "modern");
    }

    PresentationStyle(String theme, String backgroundColor, String fontFamily) {
      this(theme, backgroundColor, fontFamily, null);
    }

    PresentationStyle(String theme, String backgroundColor, String fontFamily, DisplayPalette palette) {
      // A palette, when given, decides both the theme and the background.
      if (palette != null) {
        this.theme = palette.light ? "light" : "dark";
        this.backgroundColor = palette.background;
      } else {
        // Anything other than "light" in any case, null included, becomes "dark".
        this.theme = "light".equalsIgnoreCase(theme) ? "light" : "dark";
        this.backgroundColor = backgroundColor;
      }
      this.fontFamily = normalizeFontFamily(fontFamily);
      this.palette = palette;
    }
  }

  /**
   * Positions and sizes are percentages of the overlay: xPct is the horizontal center and yPct the
   * text top or logo center. widthPct is relative to the layout width, and fontSizePct to the
   * height.
   */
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

    LayoutElement(String id, String type, float xPct, float yPct, float widthPct, float fontSizePct, String align, String color, String fontWeight, boolean visible, String text) {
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
      // contentType must be non-null unless type is exactly "video", since startsWith is called on
      // it.
      return "video".equals(type) || contentType.startsWith("video/");
    }

    String key() {
      // A change in id, version or URL yields a new key; id 7 with version v2 gives "7:v2:"
      // followed by the URL.
      return id + ":" + mediaVersion + ":" + url;
    }
  }

  /**
   * Moves one set of shared views between the content panel and the free-layout overlay. All
   * methods touch views, so they belong on the UI thread.
   */
  private static class CustomerPresentation extends Presentation {
    private TextView amountView;
    private FrameLayout brandLayoutOverlayView;
    private LinearLayout contentPanel;
    private Runnable currentBackgroundAdvanceRunnable;
    private int defaultLogoSizePx;
    private ImageView qualezoBrandView;
    private TextView hintView;
    private VideoView idleBackgroundVideoView;
    private TextView progressLabelView;
    private FrameLayout readerInstructionView;
    private LinearLayout recapPanelView;
    private ImageView restaurantLogoView;
    private FrameLayout rootView;
    private View storeBadgeRow;
    private FrameLayout tapZoneView;
    private TextView titleView;
    // Text color used by the idle-screen loyalty tap.
    private int idleTapTextColor = android.graphics.Color.WHITE;
    // Whether background media sits behind the idle screen.
    private boolean idleTapOverMedia = false;
    // True once the idle branded screen has been built.
    private boolean idleScreenDrawn = false;
    // Re-runs the currently-displayed free-layout idle render. It is nulled
    // whenever the content panel takes over again.
    private Runnable redrawBrandLayout = null;
    // Width reserved for the idle tap zone when the free layout is rendered.
    private int brandLayoutReserve = 0;
    private String currentLogoUrl = "";
    private String currentBackgroundMediaKey = "";
    private final List<BackgroundMediaItem> currentBackgroundMediaItems = new ArrayList<>();
    private int currentBackgroundMediaIndex = 0;
    private int currentBackgroundVideoLoopCount = 0;
    private int backgroundItemGeneration = 0;
    private boolean currentBackgroundIsIdle = false;
    private boolean brandedScreenHasMedia = false;
    private DisplayPalette currentPalette = null;
    private List<BackgroundMediaItem> pausedIdleMediaItems = null;
    private int idleWordmarkColor = android.graphics.Color.WHITE;
    private boolean memberFillsScreen = false;
    // Whether the idle screen uses the light theme.
    private boolean idleLightTheme = false;
    private boolean paymentSuccessVisible = false;
    private final Drawable appIcon = loadAppIcon();
    // Active faces chosen per the customer screen's font family.
    private Typeface activeRegular;
    private Typeface activeMedium;
    private Typeface activeBold;

    private void clearIdleBackground() {
      // Called first, while the item list and index still hold the current carousel.
      rememberIdleCarouselPosition();
      // Invalidates callbacks scheduled for the previous background item.
      backgroundItemGeneration++;
      currentBackgroundIsIdle = false;
      // The advance callback is removed from rootView before the list and index it walks are
      // reset.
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
      idleBackgroundVideoView.setOnCompletionListener(null);
      setIdleBackgroundVideoVisible(false);
      setIdleBackgroundVisible(false);
    }

    private void animateVisibility(View view, int visibility, float targetAlpha) {
      if (visibility == View.VISIBLE) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0.0F);
        view.animate().alpha(targetAlpha).setDuration(200L).start();
        return;
      }
      // Hiding resets alpha to 0, so a later show always fades in from 0 to targetAlpha over
      // 200ms.
      view.setVisibility(View.GONE);
      view.setAlpha(0.0F);
    }

    private void restoreBaseContent() {
      stopTapZonePulse();
      idleScreenDrawn = false;
      // Every shared view is detached from its current parent before being re-added, since addView
      // fails for a view that already has a parent.
      contentPanel.removeAllViews();
      detachFromParent(restaurantLogoView);
      detachFromParent(progressLabelView);
      detachFromParent(readerInstructionView);
      detachFromParent(titleView);
      detachFromParent(amountView);
      detachFromParent(hintView);
      detachFromParent(recapPanelView);
      View badgeRow = this.storeBadgeRow;
      if (badgeRow != null) {
        detachFromParent(badgeRow);
        // The badge row is dropped, not re-added; showing it again needs a new one.
        this.storeBadgeRow = null;
      }
      titleView.setTextColor(Color.WHITE);
      hintView.setTextColor(Color.parseColor("#636363"));
      titleView.setMaxWidth(Integer.MAX_VALUE);
      titleView.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
      hintView.setMaxWidth(Integer.MAX_VALUE);
      titleView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      amountView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      // Stops any running success animation so the views sit at full alpha, scale 1 and no offset.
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

    private void playPaymentSuccessAnimation() {
      // Running animations are cancelled before the start values are set, so none of them
      // overwrites those values.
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
      // Square logo with 16dp below it.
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
      // After centerContent the recap panel is normally present, giving the order: logo, progress,
      // reader instruction, hint, title, amount, recap. If it is absent, the three views are
      // appended.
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

    void showBrand(String restaurantName, String idleMessage, boolean showIdleMessage, boolean showRestaurantName, boolean logoEnabled, String logoUrl, String theme, String fontFamily,
        String textColor, String backgroundColor, String backgroundFit, String idleScreenLayout, List<LayoutElement> layoutElements, List<BackgroundMediaItem> backgroundMediaItems) {
      // Set before placeLoyaltyCard and the transition run, so both already see the new theme.
      idleLightTheme = "light".equalsIgnoreCase(theme);
      placeLoyaltyCard(null, true, true);
      transitionTo(() -> {
        currentPalette = null;
        boolean lightTheme = "light".equalsIgnoreCase(theme);
        boolean hasMedia;
        if (backgroundMediaItems != null && !backgroundMediaItems.isEmpty()) {
          hasMedia = true;
        } else {
          hasMedia = false;
        }
        applyPresentationFontFamily(fontFamily);
        applyIdleScreenLayout(idleScreenLayout);
        applyPresentationBackgroundColor(backgroundColor, theme, hasMedia);
        memberFillsScreen = false;
        applyMemberScreenFill();
        applyBackgroundFit(backgroundFit);
        if (memberHasIdleScreen()) {
          // The member's idle screen wins; the media is kept for later.
          clearIdleBackground();
          // A copy is kept so later changes to the caller's list do not alter the paused items; an
          // empty list is stored as null.
          pausedIdleMediaItems = backgroundMediaItems != null && !backgroundMediaItems.isEmpty() ? new ArrayList<>(backgroundMediaItems) : null;
        } else {
          configureIdleBackgroundMediaItems(backgroundMediaItems, false);
        }
        // Must run before the texts, colors and free layout below. It rebuilds the content panel
        // and resets title and hint colors. Through showContentPanel it also empties the overlay
        // and nulls redrawBrandLayout.
        centerBrandContent();
        currentLogoUrl = logoEnabled ? logoUrl : "";
        titleView.setText(showRestaurantName ? restaurantName : "");
        // One textColor sets both primary and secondary; only the fallbacks differ by theme.
        int primaryColor = parseDisplayTextColor(textColor,
            Color.parseColor(lightTheme ? "#171717" : "#FFFFFF"));
        int secondaryColor = parseDisplayTextColor(textColor,
            Color.parseColor(lightTheme ? "#525252" : "#D4D4D4"));
        titleView.setTextColor(primaryColor);
        titleView.setVisibility(showRestaurantName ? View.VISIBLE : View.GONE);
        idleTapTextColor = primaryColor;
        idleTapOverMedia = hasMedia;
        amountView.setText("");
        // idleMessage must be non-null when showIdleMessage is true; an empty message shows
        // "Welcome".
        hintView.setText(showIdleMessage ? idleMessage.isEmpty() ? "Welcome" : idleMessage : "");
        hintView.setTextColor(secondaryColor);
        hintView.setVisibility(showIdleMessage ? View.VISIBLE : View.GONE);
        restaurantLogoView.clearColorFilter();
        // The wordmark is dark only on a light theme without media; over media it stays white.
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
        // The overlay and the content panel are exclusive: the panel hides whenever free-layout
        // elements are drawn or waiting for measurement.
        contentPanel.setVisibility(usesFreeLayout ? View.GONE : View.VISIBLE);
        qualezoBrandView.setVisibility(View.VISIBLE);
        tapZoneView.setVisibility(View.GONE);
        idleScreenDrawn = true;
        updateIdleLoyaltyTap();
      });
      paymentSuccessVisible = true;
    }

    // Draws the free-layout elements over the idle screen; returns whether the
    // overlay is in use.
    private boolean renderBrandLayoutElements(List<LayoutElement> elements, String restaurantName, String idleMessage, boolean showIdleMessage, boolean showRestaurantName,
        boolean logoEnabled, String logoUrl, int primaryColor, int secondaryColor) {
      // Cleared first so a retry or redraw replaces the earlier elements instead of stacking new
      // ones on top.
      brandLayoutOverlayView.removeAllViews();
      brandLayoutOverlayView.setVisibility(View.GONE);
      if (elements != null && !elements.isEmpty()) {
        int width = brandLayoutOverlayView.getWidth();
        int height = brandLayoutOverlayView.getHeight();
        redrawBrandLayout = () -> renderBrandLayoutElements(elements, restaurantName, idleMessage, showIdleMessage, showRestaurantName, logoEnabled, logoUrl, primaryColor, secondaryColor);
        // Width and height are 0 before the first layout pass, so nothing can be placed yet.
        // Returning true then keeps the content panel hidden until the posted retry decides.
        if (width > 0 && height > 0) {
          brandLayoutReserve = idleTapZoneReserve();
          // Positions are percentages of the width left after the tap-zone reserve, never less
          // than 160dp. Example: width 1280 with a 280 reserve gives 1000. Then widthPct 30 gives
          // a 300px element, and xPct 50 gives a center of 500 and a left edge of 350.
          int layoutWidth = Math.max(scaledDp(160), width - brandLayoutReserve);
          boolean drewAny = false;
          for (LayoutElement element : elements) {
            if (element != null && element.visible) {
              int minElementWidth = scaledDp(42);
              float layoutWidthPx = layoutWidth;
              int elementWidth = Math.max(minElementWidth, Math.round(element.widthPct * layoutWidthPx / 100.0F));
              int centerX = Math.round(layoutWidthPx * element.xPct / 100.0F);
              float heightPx = height;
              int topY = Math.round(element.yPct * heightPx / 100.0F);
              // Keeps the element inside [0, layoutWidth - elementWidth]. If the element is wider
              // than the layout, the left edge becomes 0.
              int left = Math.max(0, Math.min(layoutWidth - elementWidth, centerX - elementWidth / 2));
              if ("logo".equals(element.type)) {
                if (logoEnabled && logoUrl != null && !logoUrl.isEmpty()) {
                  // Logo height is the width divided by 2.15, at least 24dp; a 300px width gives
                  // 140px. The logo is centered on topY, while text uses topY as its top.
                  int logoHeight = Math.max(scaledDp(24), Math.round(elementWidth / 2.15F));
                  ImageView logoView = new ImageView(getContext());
                  logoView.setAdjustViewBounds(true);
                  logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                  // The app icon shows until the remote image arrives; the tag holds the URL this
                  // view expects.
                  logoView.setTag(logoUrl);
                  Drawable icon = this.appIcon;
                  if (icon != null) {
                    logoView.setImageDrawable(icon);
                  }
                  int logoTop = Math.max(0, Math.min(height - logoHeight, topY - logoHeight / 2));
                  FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(elementWidth, logoHeight);
                  params.leftMargin = left;
                  params.topMargin = logoTop;
                  brandLayoutOverlayView.addView(logoView, params);
                  loadRemoteImage(logoView, logoUrl, "restaurant logo");
                  drewAny = true;
                }
                // A logo element with the logo off or without a URL is skipped and does not count
                // toward drewAny.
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
              // Font size is a percentage of the overlay height in pixels, at least 11dp; 5% of
              // 1080 gives 54px.
              textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(scaledDp(11), element.fontSizePct * heightPx / 100.0F));
              textView.setGravity(layoutElementGravity(element.align));
              textView.setIncludeFontPadding(false);
              // Restaurant names get at most 2 lines, other text 4.
              shrinkTextToFit(textView, elementWidth, "restaurant-name".equals(element.type) ? 2 : 4);
              FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(elementWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
              params.leftMargin = left;
              // The top is clamped so at least 18dp of the element stays above the bottom edge.
              params.topMargin = Math.max(0, Math.min(height - scaledDp(18), topY));
              brandLayoutOverlayView.addView(textView, params);
              // Lifts the text by fontSizePct * height / 160, at least 8dp; 5% of 1080 lifts it by
              // 33.75px.
              textView.setTranslationY(-Math.max(scaledDp(8), element.fontSizePct * heightPx / 160.0F));
              drewAny = true;
            }
          }
          // If nothing was drawn the overlay is hidden, and false lets the content panel show
          // instead.
          brandLayoutOverlayView.setVisibility(drewAny ? View.VISIBLE : View.GONE);
          return drewAny;
        }
        // Not measured yet: retry after layout and keep the overlay in use.
        brandLayoutOverlayView.post(() -> renderBrandLayoutElements(elements, restaurantName, idleMessage, showIdleMessage, showRestaurantName, logoEnabled, logoUrl, primaryColor, secondaryColor));
        brandLayoutOverlayView.setVisibility(View.VISIBLE);
        return true;
      }
      return false;
    }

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
          // A null or empty message falls back to "Welcome", as in the content panel.
          return "Welcome";
        }
        return "";
      }
      if ("custom-text".equals(element.type)) {
        return QualezoCustomerDisplay.safeString(element.text);
      }
      // Unknown types yield empty text, so the element is skipped.
      return "";
    }

    private int layoutElementColor(LayoutElement element, int primaryColor, int secondaryColor) {
      // Only six-digit #RRGGBB is accepted; #RGB, #AARRGGBB or color names fall back to the type's
      // default.
      if (element.color != null && element.color.matches("^#[0-9a-fA-F]{6}$")) {
        return Color.parseColor(element.color);
      }
      if ("idle-message".equals(element.type)) {
        return secondaryColor;
      }
      return primaryColor;
    }

    private Typeface layoutElementTypeface(String fontWeight) {
      if ("bold".equals(fontWeight)) {
        return activeBold;
      }
      if ("regular".equals(fontWeight)) {
        return activeRegular;
      }
      // Any other weight, null included, uses the medium face.
      return activeMedium;
    }

    private int layoutElementGravity(String align) {
      if ("left".equals(align)) {
        return Gravity.START;
      }
      if ("right".equals(align)) {
        return Gravity.END;
      }
      // Any other alignment, null included, centers the text.
      return Gravity.CENTER;
    }

    void showLogo(PresentationStyle style) {
      idleLightTheme = isLightPresentation(style);
      placeLoyaltyCard(null, true, true);
      transitionTo(() -> {
        applyPresentationStyle(style);
        memberFillsScreen = false;
        applyMemberScreenFill();
        // Unlike showBrand, no media is paused for later; the background is always cleared.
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
        // Posted so the animation starts after the rebuilt content has been laid out.
        contentPanel.post(this::playPaymentSuccessAnimation);
      });
    }
  }
}
