package io.qualezo.customerdisplay;
import android.animation.ValueAnimator;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class QualezoCustomerDisplay {
    /**
     * Held statically, so every presentation reads the same loyalty card, and a null value hides
     * the banner and the overlay.
     */
    private static LoyaltyCard loyaltyCard;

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

    /** A ScrollView that never grows taller than the given height. */
    private static final class MaxHeightScrollView extends ScrollView {
        private final int maxHeightPx;

        MaxHeightScrollView(Context context, int maxHeightPx) {
            super(context);
            // Clamped to at least 1 so the measure spec stays positive even when the computed
            // maximum rounds to zero.
            this.maxHeightPx = Math.max(1, maxHeightPx);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int mode = View.MeasureSpec.getMode(heightMeasureSpec);
            int size = View.MeasureSpec.getSize(heightMeasureSpec);
            // With an UNSPECIFIED parent the cap alone sets the height, otherwise the smaller of
            // the offered size and the cap. AT_MOST lets a short list wrap its content and a long
            // one stop at the cap.
            int cappedHeight = mode != View.MeasureSpec.UNSPECIFIED ? Math.min(size, maxHeightPx) : maxHeightPx;
            super.onMeasure(widthMeasureSpec,
                    View.MeasureSpec.makeMeasureSpec(cappedHeight, View.MeasureSpec.AT_MOST));
        }
    }

    private static class CustomerPresentation extends Presentation {

        private final class BreakdownStrip {
            final View view;
            final boolean opening;

            BreakdownStrip(View view, boolean opening) {
                this.view = view;
                this.opening = opening;
            }
        }
        private SummaryData shownSummary;
        private LinearLayout contentPanel;
        private ImageView qualezoBrandView;
        private boolean loyaltyOverlayAllowed = false;
        private FrameLayout loyaltyOverlayView;
        private Typeface activeRegular;
        private Typeface activeMedium;

        private int displayWidthPx;
        private int displayHeightPx;
        private List<SummaryFooterRow> shownBreakdown = new ArrayList<>();
        private boolean animateBreakdownChanges = false;
        private ImageView shownCartLogo;
        /**
         * The default LruCache sizeOf counts entries, so at most two logo bitmaps are kept,
         * whatever their byte size.
         */
        private final LruCache<String, Bitmap> cartLogos = new LruCache<>(2);
        /**
         * Guards against starting a second fetch for a url that is already loading. It is only
         * touched on the main thread.
         */
        private final Set<String> loadingCartLogos = new HashSet<>();

        private boolean currentSummaryLightTheme = false;
        private DisplayPalette currentPalette = null;
        private boolean loyaltyOnIdleView = false;
        private List<BackgroundMediaItem> pausedIdleMediaItems = null;
        private boolean memberFillsScreen = false;

        /**
         * A palette, when set, overrides the light and dark fallbacks in this and the other themed
         * colour helpers.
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
                    // Only true when the strip is opening from nothing. That state decides whether
                    // the auto-scroll is delayed.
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
            String overflowText = summary.overflowText(0);
            if (!overflowText.isEmpty()) {
                itemsColumn.addView(createSummaryOverflowRow(overflowText, welcome));
            }

            // The compact list stops at 32% of the display height, e.g. 230 px on a 720 px
            // display. The full list takes the remaining weight instead.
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
                // 480 ms outlasts the 420 ms strip opening, so the list measures its final height
                // before scrolling starts.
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
                // Only http and https urls count as a logo. Anything else, including the empty
                // split-summary value, leaves the brand mark on its own.
                boolean hasFooterLogo = footerLogoUrl.startsWith("https://") || footerLogoUrl.startsWith("http://");
                if (hasFooterLogo) {
                    LinearLayout footer = new LinearLayout(getContext());
                    footer.setOrientation(LinearLayout.HORIZONTAL);
                    footer.setGravity(Gravity.CENTER_VERTICAL);

                    int logoBoxPx = Math.round(displaySizePx(72f, 36f));
                    ImageView cartLogoView = new ImageView(getContext());
                    cartLogoView.setAdjustViewBounds(true);
                    cartLogoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    cartLogoView.setMaxHeight(logoBoxPx);
                    // Logos may be up to 240/72 of the slot height wide, e.g. 240 px for a 72 px
                    // slot.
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
                    // A weighted zero-size spacer pushes the brand mark to the far end of the
                    // footer row.
                    footer.addView(new View(getContext()), new LinearLayout.LayoutParams(
                            0, 0, 1f));

                    // The mark's own layout params are reused, so they must be LinearLayout params
                    // or this cast throws.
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
            // The tag is set before the cache lookup so a fetch finishing later can tell whether
            // this url is still the one on screen.
            view.setTag(url);
            // Only the most recent logo view is tracked. A result for an older view is cached but
            // never drawn into it.
            shownCartLogo = view;
            Bitmap cached = cartLogos.get(url);
            if (cached != null) {
                view.setImageBitmap(cached);
                return;
            }
            // A duplicate request returns at once. The first fetch's callback still fills the
            // current view if its tag matches this url.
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
                    // Kept at 1 or more so a very tall, thin image cannot scale to zero width,
                    // which createScaledBitmap rejects.
                    int cappedWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
                    capped = Bitmap.createScaledBitmap(bitmap, cappedWidth, maxRasterHeight, true);
                }
                final Bitmap result = capped;
                // The cache, the loading set and the view are only changed back on the view's
                // thread. The HashSet and views must not be touched from the fetch thread.
                view.post(() -> {
                    loadingCartLogos.remove(url);
                    ImageView current = shownCartLogo;
                    if (current != null && url.equals(current.getTag())) {
                        if (result != null) {
                            cartLogos.put(url, result);
                            current.setImageBitmap(result);
                        } else {
                            // A failed fetch hides the logo slot. Nothing is cached, and the url
                            // has left the loading set, so a later card tries again.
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
            // If every row is a subtotal, or there are no rows, nothing is shown. Otherwise all
            // rows are shown, subtotals included.
            for (SummaryFooterRow row : summary.footerRows) {
                if (!row.isSubtotal) {
                    shownTotals.addAll(summary.footerRows);
                    break;
                }
            }
            // The previous strip is captured before being replaced, and the replacement also
            // happens when null is returned. A card without a strip leaves an empty list, so the
            // next strip opens from zero height.
            List<SummaryFooterRow> previousTotals = shownBreakdown;
            // Stats only animate after refreshLoyaltyCard has set this flag. Other builds show the
            // strip at once.
            boolean animateStats = animateBreakdownChanges;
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
                // Measured unconstrained before it is attached, to learn the natural height the
                // open animation grows toward.
                breakdown.measure(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int fullHeight = breakdown.getMeasuredHeight();
                breakdownParams.height = 0;
                breakdownParams.topMargin = 0;
                // Fade the numbers in while the row grows so the text does not spill out of it.
                breakdown.setAlpha(0f);
                ValueAnimator rowOpen = ValueAnimator.ofFloat(0f, 1f);
                rowOpen.setDuration(420L);
                rowOpen.setInterpolator(new DecelerateInterpolator());
                rowOpen.addUpdateListener(a -> {
                    float t = (float) a.getAnimatedValue();
                    // At the end the height goes back to WRAP_CONTENT so later size changes are
                    // not clipped to the measured height. Example: fullHeight 60 px at t = 0.5
                    // gives 30 px.
                    breakdownParams.height = t >= 1f ? ViewGroup.LayoutParams.WRAP_CONTENT
                            : Math.round(fullHeight * t);
                    // The margin grows with the row so the collapsed strip takes no space at all
                    // at t = 0.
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
                // Both label and value must match, so the same label with a new amount counts as a
                // different stat.
                if (row.label.equals(candidate.label) && row.value.equals(candidate.value)) {
                    return true;
                }
            }
            return false;
        }

        private void placeLoyaltyCard(SummaryData summary, boolean loyaltyVisible) {
            placeLoyaltyCard(summary, loyaltyVisible, false);
        }

        private void placeLoyaltyCard(SummaryData summary, boolean loyaltyVisible, boolean centredOnIdle) {
            shownSummary = summary;
            loyaltyOverlayAllowed = loyaltyVisible;
            loyaltyOnIdleView = centredOnIdle;
            // Leaving the idle view drops any paused media list and the member-fill state, so
            // nothing from the idle screen carries over.
            if (!centredOnIdle) {
                pausedIdleMediaItems = null;
                memberFillsScreen = false;
            }
            updateLoyaltyOverlay();
        }

        /** Rebuilds the shown summary card, if any, and the loyalty overlay. */
        void refreshLoyaltyCard() {
            SummaryData summary = shownSummary;
            // Rebuilds only when the panel is currently showing a card. An empty panel keeps its
            // state, and only the overlay is refreshed.
            if (summary != null && contentPanel.getChildCount() > 0) {
                // From here on, breakdown changes animate against the strip that was on screen.
                animateBreakdownChanges = true;
                // Auto-scroll is cancelled before its views are removed, so it never runs against
                // a detached list.
                cancelItemPreviewAutoScroll();
                contentPanel.removeAllViews();
                contentPanel.addView(createSummaryCard(summary, false));
            }
            updateLoyaltyOverlay();
        }

        private void updateLoyaltyOverlay() {
            if (loyaltyOverlayView == null) {
                return;
            }
            // The idle tap, the wordmark colour and the screen fill are updated even when the
            // overlay ends up hidden below.
            updateIdleLoyaltyTap();

            loyaltyOverlayView.removeAllViews();
            boolean fullMember = memberHasIdleScreen();

            if (loyaltyOnIdleView) {
                applyIdleWordmarkColor();
                applyMemberScreenFill();
            }
            // With no member screen covering it, the idle carousel must run, including when the
            // loyalty card was just removed.
            if (!fullMember && loyaltyOnIdleView) {
                // No member screen covers the idle view, so the carousel runs again.
                resumeIdleCarousel();
            }

            // Hidden without a card or without permission. The children were already removed
            // above, so nothing stale remains.
            if (loyaltyCard == null || !loyaltyOverlayAllowed) {
                loyaltyOverlayView.setVisibility(View.GONE);
                return;
            }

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
                // The corner card is raised above the panel content. The full member screen
                // instead raises the wordmark over itself.
                loyaltyOverlayView.bringToFront();
                loyaltyOverlayView.setBackgroundColor(Color.TRANSPARENT);
                View cardView = createLoyaltyCardView(loyaltyCard);
                cardView.setLayoutParams(new FrameLayout.LayoutParams(
                        Math.min(
                                scaledDp(320),
                                Math.round(displayWidthPx * 0.40f)
                        ),
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                loyaltyOverlayView.addView(cardView);
            }
            // Read before making it visible, so only a screen that was hidden fades in. A refresh
            // of a visible one does not flash.
            boolean wasHidden = loyaltyOverlayView.getVisibility() != View.VISIBLE;
            loyaltyOverlayView.setVisibility(View.VISIBLE);
            // A newly shown member screen fades in, and the carousel behind it pauses once it is opaque.
            if (fullMember && wasHidden && !reducedMotion()) {
                loyaltyOverlayView.setAlpha(0f);
                // The carousel pauses in the end action, so it keeps moving behind the screen
                // while the fade is still translucent.
                loyaltyOverlayView.animate().alpha(1f).setDuration(200L)
                        .withEndAction(this::pauseIdleCarousel).start();
            } else {
                loyaltyOverlayView.setAlpha(1f);
                // Without the fade, the carousel pauses at once because the screen is already
                // opaque.
                if (fullMember) {
                    pauseIdleCarousel();
                }
            }
        }

        /** Whether the member fills the idle screen instead of showing as a corner card. */
        private boolean memberHasIdleScreen() {
            // All four conditions must hold. Otherwise the member shows as a corner card or not at
            // all.
            return loyaltyOnIdleView && loyaltyOverlayAllowed && loyaltyCard != null
                    && loyaltyCard.centredOnIdle();
        }
    }
}
