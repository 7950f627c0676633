package io.qualezo.customerdisplay;
import android.app.Presentation;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public final class QualezoCustomerDisplay {

    private static class PaymentDetailsData {
        String providerLabel = "";
        String providerLogoUrl = "";
        final List<PaymentBreakdownItem> breakdown = new ArrayList<>();

        /**
         * True only when label, logo url and breakdown are all empty. The fields start as ""
         * rather than null so this check can run on a fresh instance.
         */
        boolean isEmpty() {
            return providerLabel.isEmpty() && providerLogoUrl.isEmpty() && breakdown.isEmpty();
        }
    }

    private static class ItemPreviewOption {
        String name = "";
        String priceLabel = "";
    }

    private static class ItemPreviewSection {
        String title = "";
        String hint = "";
        final List<ItemPreviewOption> items = new ArrayList<>();
    }

    private static class ItemPreviewData {
        String name = "";
        String priceLabel = "";
        String description = "";
        String imageUrl = "";
        /**
         * Same default as the short PresentationStyle constructors.
         */
        String fontFamily = "modern";
        String theme = "";
        DisplayPalette palette = null;
        final List<String> badges = new ArrayList<>();
        final List<String> metadata = new ArrayList<>();
        final List<ItemPreviewSection> sections = new ArrayList<>();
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
            // A video is a type of exactly "video" or a contentType starting with "video/".
            // contentType must not be null, since startsWith is called on it.
            return "video".equals(type) || contentType.startsWith("video/");
        }

        /**
         * Id, version and url together form the key, so a new version or url for the same id gives
         * a new key. For example, id 7 and version 3 give "7:3:" followed by the url.
         */
        String key() {
            return id + ":" + mediaVersion + ":" + url;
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
         * A palette wins over both theme and backgroundColor. Without one, theme collapses to
         * "light" or "dark", and anything but "light" (case-insensitive, null included) gives
         * dark. The font family is normalized either way.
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

    private static class CustomerPresentation extends Presentation {
        private ImageView restaurantLogoView;
        private ImageView readerIconView;
        private TextView titleView;
        private TextView amountView;
        private TextView hintView;
        private TextView progressLabelView;
        private FrameLayout tapZoneView;
        private FrameLayout readerInstructionView;
        private TextView nfcLabelView;
        private ImageView qualezoBrandView;
        private LinearLayout contentPanel;
        private SummaryData shownSummary;
        private boolean animateBreakdownChanges = false;
        private String currentLogoUrl = "";
        private boolean currentSummaryLightTheme = false;
        private DisplayPalette currentPalette = null;
        private Typeface activeRegular;
        private Typeface activeMedium;
        private Typeface activeBold;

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
                // Plays the success animation once the cleared panel has been laid out.
                contentPanel.post(this::playPaymentSuccessAnimation);
            });
        }

        /**
         * amount, title, hint, nfcText and progressLabel must not be null, since isEmpty or equals
         * is called on them. Empty values select the built-in defaults.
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
                    // In tap mode the right padding reserves the tap zone's width and right margin
                    // plus 24 scaled dp, so centred text clears it. For example, a 300 px zone
                    // with a 40 px margin and a 24 px gap gives 364 px of padding. Reader mode
                    // leaves the padding as earlier steps set it.
                    contentPanel.setPadding(0, 0, tapParams.width + tapParams.rightMargin + scaledDp(24), 0);
                }
                readerInstructionView.setVisibility(reader ? View.VISIBLE : View.GONE);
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
                boolean defaultReaderMessage = "Ready for payment".equals(amount) || "Valmis maksuun".equals(amount);
                // In reader mode an empty amount, or exactly one of the two default ready messages
                // (case-sensitive), becomes a reader instruction. Tap mode always shows the amount
                // as given.
                amountView.setText(reader && (amount.isEmpty() || defaultReaderMessage) ? "Use the card reader" : amount);
                amountView.setTextColor(primaryTextColor(style));
                hintView.setText(hint.isEmpty() ? (reader ? "Pay on the card reader" : "Hold card on NFC area") : hint);
                hintView.setTextColor(secondaryTextColor(style));
                restaurantLogoView.setVisibility(View.GONE);
                qualezoBrandView.setVisibility(View.GONE);
                tapZoneView.setVisibility(reader ? View.GONE : View.VISIBLE);
                // Resets the opacity so the tap zone never starts this state at whatever alpha it
                // last had.
                tapZoneView.setAlpha(1f);
                showTapZoneIcons(false);
                nfcLabelView.setText(nfcText.isEmpty() ? "Tap to pay" : nfcText);
                if (!reader) {
                    // The pulse runs only when the tap zone is visible, that is, outside reader
                    // mode.
                    startTapZonePulse();
                }
                applyPaymentDetails(paymentDetails);
            });
        }

        /**
         * title, hint and amount must not be null, while style and backgroundMedia may be null.
         */
        void showPaymentSuccess(String amount, String title, String hint, String textColor, String backgroundFit, List<BackgroundMediaItem> backgroundMedia, PresentationStyle style) {
            placeLoyaltyCard(null, false);
            transitionTo(() -> {
                // Unlike the other states, this does not call applyPresentationStyle or
                // clearIdleBackground. It keeps background media and tolerates a null style,
                // falling back to an empty colour and the dark theme.
                currentPalette = style == null ? null : style.palette;
                applyDefaultRootPadding();
                boolean hasBackgroundMedia = backgroundMedia != null && !backgroundMedia.isEmpty();
                applyPresentationBackgroundColor(style == null ? "" : style.backgroundColor, style == null ? "dark" : style.theme, hasBackgroundMedia);
                applyBackgroundFit(backgroundFit);
                configureIdleBackgroundMediaItems(backgroundMedia, true);
                showContentPanel();
                centerContent();
                currentLogoUrl = "";
                // One accent colour drives both the success mark and the title. The order is
                // textColor, then the palette's success colour, then the fixed default.
                int accent = parseDisplayTextColor(textColor, Color.parseColor(colorOr((p) -> p.success, "#4ADE80")));
                // Index 0 puts the mark above the title, amount and hint already in the panel.
                contentPanel.addView(createSuccessMark(accent), 0);
                titleView.setText(title.isEmpty() ? "Payment complete" : title);
                titleView.setTextColor(accent);
                amountView.setText(amount);
                // An empty amount hides the row instead of leaving a blank line between title and
                // hint.
                amountView.setVisibility(amount.isEmpty() ? View.GONE : View.VISIBLE);
                amountView.setTextColor(parseDisplayTextColor(textColor, primaryTextColor(style)));
                hintView.setText(hint.isEmpty() ? "Thank you" : hint);
                hintView.setTextColor(parseDisplayTextColor(textColor, secondaryTextColor(style)));
                restaurantLogoView.setVisibility(View.GONE);
                applyWordmarkColor(style);
                qualezoBrandView.setVisibility(View.VISIBLE);
                tapZoneView.setVisibility(View.GONE);
            });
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

        void showSummary(SummaryData summary) {
            // Breakdown changes animate only when a summary is already on screen, so the first
            // summary appears without animation.
            animateBreakdownChanges = shownSummary != null;
            // Set before placeLoyaltyCard and set again inside the block below, so the palette is
            // current both for the immediate calls and whenever the block runs.
            currentPalette = summary.palette;
            placeLoyaltyCard(summary, false);
            applyImmediatelyOrFadeFromPaymentSuccess(() -> {
                currentPalette = summary.palette;
                // Only "light" in any case counts as light; any other value, including an empty
                // one, is dark.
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
            // The item preview is the only state in this class that passes true here.
            placeLoyaltyCard(null, true);
            applyImmediately(() -> {
                currentPalette = item.palette;
                // A palette's light flag overrides the theme string, matching the rule in
                // PresentationStyle.
                currentSummaryLightTheme = item.palette != null ? item.palette.light : "light".equalsIgnoreCase(item.theme);
                applyDefaultRootPadding();
                applyPresentationFontFamily(item.fontFamily);
                // Without a palette, null is passed as the background colour and the theme comes
                // from currentSummaryLightTheme.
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
                if (!item.sections.isEmpty()) {
                    ScrollView sectionScrollView = new ScrollView(getContext());
                    sectionScrollView.setVerticalScrollBarEnabled(false);
                    sectionScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                    sectionScrollView.setVerticalFadingEdgeEnabled(true);
                    sectionScrollView.setFadingEdgeLength(scaledDp(28));
                    // Zero height with weight 1 makes the sections take whatever height the header
                    // and details leave in the column. The column always gets a bounded height
                    // from the split layout below, so long sections scroll instead of pushing the
                    // column off screen.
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
                    // Started only after the list is inside the scroll view and the scroll view is
                    // in the column.
                    startItemPreviewAutoScroll(sectionScrollView, sectionList);
                }

                Point displaySize = new Point();
                try {
                    getDisplay().getRealSize(displaySize);
                } catch (RuntimeException ignored) {
                    // Use portrait fallback when display size is unavailable.
                }
                // Landscape only when width is at least 1.15 times height, so a near-square screen
                // still stacks vertically. For example, 1920x1080 gives 1920 >= 1242, which is
                // landscape, while 1200x1080 is portrait. If getRealSize failed, the point stays
                // 0,0 and the x > 0 check forces portrait.
                boolean landscape = displaySize.x > 0 && displaySize.x >= (int) (displaySize.y * 1.15f);
                LinearLayout splitLayout = new LinearLayout(getContext());
                splitLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                splitLayout.setPadding(scaledDp(12), scaledDp(12), scaledDp(12), scaledDp(12));
                if (itemImageView != null && landscape) {
                    splitLayout.setOrientation(LinearLayout.HORIZONTAL);
                    // Weights 0.85 and 1.15 sum to 2, so after padding and the 32 dp gap the image
                    // gets 42.5% of the width and the details 57.5%.
                    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.85f);
                    imageParams.rightMargin = scaledDp(32);
                    itemImageView.setLayoutParams(imageParams);
                    splitLayout.addView(itemImageView);
                    detailsColumn.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.15f));
                    splitLayout.addView(detailsColumn);
                } else {
                    splitLayout.setOrientation(LinearLayout.VERTICAL);
                    if (itemImageView != null) {
                        // Portrait uses a fixed 220 scaled dp image height. The details column's
                        // weight of 1 then takes the remaining height.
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

            // The title takes all width left of the price, which keeps its natural width on the
            // right.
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

        private View createItemPreviewDetails(ItemPreviewData item) {
            // Returns null when there is nothing to show, and the caller then adds no view.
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
                // The top margin appears only when a block sits above, so the first label relies
                // on the container's 16 dp margin alone.
                details.addView(createItemPreviewLabel("Dietary restrictions", !item.description.isEmpty()));
                details.addView(createItemPreviewChipRow(item.badges));
            }

            if (!item.metadata.isEmpty()) {
                // The same rule applies: a gap only if a description or badges come first.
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
         * All values go in one horizontal row; LinearLayout does not wrap them onto further lines.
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

        private void roundImageView(ImageView imageView, int radiusDp) {
            // The outline radius is scaled here, while createRoundedBackground below receives the
            // raw dp value. Border and clip line up only if that method applies the same scaling.
            float radius = scaledDp(radiusDp);
            imageView.setClipToOutline(true);
            imageView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The outline reads the view's current size each time it is rebuilt, so the
                    // clip follows size changes.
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

    }

}
