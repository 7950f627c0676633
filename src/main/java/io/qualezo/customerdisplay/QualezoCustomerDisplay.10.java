package io.qualezo.customerdisplay;

import android.app.Presentation;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class QualezoCustomerDisplay {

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

        boolean centredOnIdle() {
            return success;
        }

        String headline() {
            // A non-empty greeting switches both lines together: greeting with caption, otherwise
            // title with detail.
            return greeting.isEmpty() ? title : greeting;
        }

        String subline() {
            // The result may be empty. The centred view then omits the subline.
            return greeting.isEmpty() ? detail : caption;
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
            int id, String url, String type, String contentType, int durationMs,
            String mediaVersion, int durationSeconds, int loopCount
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

        boolean isVideo() {
            // Either the declared type or a video MIME prefix counts. contentType must not be
            // null.
            return "video".equals(type) || contentType.startsWith("video/");
        }

        String key() {
            // Changing the id, the mediaVersion or the url gives a different key.
            return id + ":" + mediaVersion + ":" + url;
        }
    }

    private static class CustomerPresentation extends Presentation {
        private ImageView qualezoBrandView;
        private FrameLayout rootView;
        private final List<BackgroundMediaItem> currentBackgroundMediaItems = new ArrayList<>();
        private boolean currentBackgroundIsIdle = false;
        private boolean currentSummaryLightTheme = false;
        private DisplayPalette currentPalette = null;
        private boolean loyaltyOnIdleView = false;
        private DisplayPalette idlePalette = null;
        private List<BackgroundMediaItem> pausedIdleMediaItems = null;
        private int idleWordmarkColor = 0xFFFFFFFF;
        private Drawable idleRootBackground = null;
        private boolean memberFillsScreen = false;
        private boolean idleLightTheme = false;
        private Typeface activeRegular;
        private Typeface activeMedium;
        private Typeface activeBold;

        private void applyMemberScreenFill() {
            boolean hasIdle = memberHasIdleScreen();
            if (hasIdle) {
                // The idle background is saved only on the first switch to the member fill.
                // Repeated calls would otherwise save the member colour and lose the idle
                // background.
                if (!memberFillsScreen) {
                    idleRootBackground = rootView.getBackground();
                    memberFillsScreen = true;
                }
                // The whole root takes the member palette background, or the theme fallback when
                // no idle palette is set.
                rootView.setBackground(new ColorDrawable(memberColor(palette -> palette.background, "#F8FAFC", "#0C0C0E")));
            } else if (memberFillsScreen) {
                // Restores the saved idle background and clears the flag, so the next member
                // screen saves a fresh one.
                rootView.setBackground(idleRootBackground);
                idleRootBackground = null;
                memberFillsScreen = false;
            }
        }

        private void applyIdleWordmarkColor() {
            // On the member screen the wordmark takes the member text colour. Otherwise it takes
            // the saved idle colour.
            int color = memberHasIdleScreen()
                ? memberColor(palette -> palette.text, "#171717", "#FFFFFF")
                : idleWordmarkColor;
            qualezoBrandView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        private int memberColor(Function<DisplayPalette, String> roleHex, String lightFallback, String darkFallback) {
            String hex;
            // The idle palette wins whenever it is set. Otherwise the idle theme picks the
            // fallback. Color.parseColor throws on a malformed hex.
            if (idlePalette != null) hex = roleHex.apply(idlePalette);
            else hex = idleLightTheme ? lightFallback : darkFallback;
            return Color.parseColor(hex);
        }

        private void pauseIdleCarousel() {
            // Pausing applies only while the member screen is shown over an idle background that
            // has media items.
            if (!memberHasIdleScreen()
                || !currentBackgroundIsIdle
                || currentBackgroundMediaItems.isEmpty()) return;
            // A copy, so the saved list does not change when the current items are cleared or
            // replaced.
            pausedIdleMediaItems = new ArrayList<>(currentBackgroundMediaItems);
            clearIdleBackground();
        }

        private void resumeIdleCarousel() {
            if (pausedIdleMediaItems == null) return;
            List<BackgroundMediaItem> items = pausedIdleMediaItems;
            // Cleared before reconfiguring, so a second resume call does nothing and a pause
            // during reconfiguration is not overwritten.
            pausedIdleMediaItems = null;
            configureIdleBackgroundMediaItems(items, false);
        }

        private boolean reducedMotion() {
            try {
                float scale = Settings.Global.getFloat(
                    getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
                // Only a scale of exactly zero counts as reduced motion. If the setting cannot be
                // read, animation stays on.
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
                // With reduced motion the icon appears at full size and is not scaled in.
                if (!reducedMotion()) {
                    // Starts at 60% and overshoots to full size over 520 ms.
                    icon.setScaleX(0.6f);
                    icon.setScaleY(0.6f);
                    icon.animate().scaleX(1f).scaleY(1f)
                        .setDuration(520)
                        .setInterpolator(new OvershootInterpolator(2.2f))
                        .start();
                }
            }

            // The placeholder colour given to createText is replaced on the next line by the
            // palette colour.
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
                // The badge is drawn in the accent colour on a faint chip of the same hue.
                TextView badge = createText(card.badge, "#FFFFFF", 17f, activeMedium);
                badge.setTextColor(accent);
                GradientDrawable chip = new GradientDrawable();
                // Keeps the accent's RGB and replaces its alpha: 0x1A (about 10%) for the fill and
                // 0x59 (about 35%) for the stroke. Example: 0xFF15803D gives a fill of 0x1A15803D.
                chip.setColor((accent & 0x00FFFFFF) | 0x1A000000);
                chip.setStroke(Math.max(1, scaledDp(1)), (accent & 0x00FFFFFF) | 0x59000000);
                // A radius far larger than any chip height gives fully rounded pill ends.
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

        private View createClubyBannerView(LoyaltyCard card) {
            LinearLayout banner = new LinearLayout(getContext());
            banner.setOrientation(LinearLayout.HORIZONTAL);
            banner.setGravity(Gravity.CENTER_VERTICAL);
            GradientDrawable background = new GradientDrawable();
            // Both fallbacks are ARGB hex with a low alpha, so the banner is a faint green tint
            // over what lies behind.
            background.setColor(android.graphics.Color.parseColor(colorOr(
                palette -> palette.surface,
                currentSummaryLightTheme ? "#1416A34A" : "#144ADE80")));
            background.setStroke(Math.max(1, scaledDp(1)), android.graphics.Color.parseColor(colorOr(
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
            // The banner text takes the success role colour, with a theme fallback.
            String accent = colorOr(
                palette -> palette.success,
                currentSummaryLightTheme ? "#15803D" : "#4ADE80");
            banner.addView(createText(card.banner, accent, 14f, activeMedium));
            return banner;
        }

        private View createLoyaltyBannerView(LoyaltyCard card) {
            // A Cluby card with banner text always takes the banner layout here, whatever view it
            // sits on.
            if (card.cluby && !card.banner.isEmpty()) return createClubyBannerView(card);

            SpannableStringBuilder line = new SpannableStringBuilder();
            Drawable clubyMark = card.cluby ? loadClubyMark() : null;
            if (clubyMark != null) {
                int smallMark = scaledDp(16);
                clubyMark.setBounds(0, 0, smallMark, smallMark);
                // The non-breaking space at index 0 is only a placeholder that the ImageSpan draws
                // over. The two plain spaces that follow separate the mark from the text.
                line.append("\u00A0  ");
                line.setSpan(new ImageSpan(clubyMark, ImageSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (!card.label.isEmpty()) {
                int start = line.length();
                line.append(card.label).append("   ");
                int color = card.success
                    ? Color.parseColor(colorOr(palette -> palette.success, "#4ADE80"))
                    : Color.parseColor(themedSecondaryTextColor());
                // Colours only the label, not the trailing spaces.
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
                // Skips the three-space separator, so only the detail text takes the secondary
                // colour.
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
            // Zero width with weight 1 gives the text whatever width the icon leaves.
            stack.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            return stack;
        }

        private View createStoreBadgeRow(String locale, int targetHeight, int gapPx, int containerWidth) {
            // Store badges exist only for "en" and "fi". Any other locale, including null, gives
            // no row.
            if (!"en".equals(locale) && !"fi".equals(locale)) return null;
            boolean finnish = "fi".equals(locale);
            String[][] specs = {
                {"store_badge_app_store_" + locale, finnish ? "Lataa App Storesta" : "Download on the App Store"},
                {"store_badge_google_play_" + locale, finnish ? "Lataa se Google Playsta" : "Get it on Google Play"}
            };
            List<ImageView> views = new ArrayList<>();
            View primaryIcon = createQualezoAppIcon(0);
            // The app icon, when present, leads the row.
            if (primaryIcon instanceof ImageView) views.add((ImageView) primaryIcon);
            // Only store badges count; the app icon alone is not worth a row.
            int badgeCount = 0;
            for (String[] spec : specs) {
                int resourceId = getContext().getResources().getIdentifier(spec[0], "drawable", getContext().getPackageName());
                // getIdentifier returns 0 when no drawable has that name, so that badge is
                // skipped.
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
                    Log.w("QualezoSecondaryDisplay", "Could not load " + spec[0] + " drawable", ex);
                }
            }
            // Returns null when no badge loaded, even if the app icon did.
            if (badgeCount == 0) return null;
            float widthAtTargetHeight = 0;
            for (ImageView image : views) widthAtTargetHeight += widthPerHeight(image, primaryIcon);
            // Height that lets the whole row fit the container, capped at targetHeight and never
            // below 1 px. Each view contributes its width-per-height ratio, and gaps come only
            // between views. Example: container 1000, gap 20, icon (1.0) plus badges of 3.0 and
            // 3.4 gives (1000 - 40) / 7.4 ≈ 130, then min(120, 130) = 120.
            int rowHeight = Math.max(1, Math.min(targetHeight, Math.round((containerWidth - gapPx * (views.size() - 1)) / widthAtTargetHeight)));
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            for (ImageView image : views) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    Math.round(rowHeight * widthPerHeight(image, primaryIcon)),
                    rowHeight);
                // Only views after the first get the gap. This matches the gap count used for
                // rowHeight.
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

        private static float widthPerHeight(ImageView image, View primaryIcon) {
            // The app icon is laid out square.
            if (image == primaryIcon) return 1f;
            Drawable drawable = image.getDrawable();
            // The height is clamped to at least 1, so a drawable without an intrinsic height
            // cannot cause a division by zero.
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
                Log.w("QualezoSecondaryDisplay", "Could not load qualezo_consumer_app_icon drawable", ex);
                return null;
            }
        }

        /** The consumer app's icon, clipped to rounded corners. */
        private View createQualezoAppIcon(int sizeDp) {
            Drawable icon = loadQualezoConsumerAppIcon();
            // Returns null when the drawable is absent or fails to load. Callers then lay out
            // without an icon.
            if (icon == null) return null;
            ImageView view = new ImageView(getContext());
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setImageDrawable(icon);
            GradientDrawable mask = new GradientDrawable();
            // The corner radius is 22.5% of the icon size, so a 64 dp icon gets about 14.4 dp.
            mask.setCornerRadius(scaledDp(sizeDp) * 0.225f);
            view.setBackground(mask);
            // Clips the image to the rounded outline of the mask background.
            view.setClipToOutline(true);
            return view;
        }

        private View createLoyaltyCardView(LoyaltyCard card) {
            // The compact Cluby banner replaces the card only off the idle view. On the idle view
            // the full card is built even when a banner text exists.
            if (card.cluby && !card.banner.isEmpty() && !loyaltyOnIdleView) return createClubyBannerView(card);
            LinearLayout card2 = new LinearLayout(getContext());
            card2.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable background = new GradientDrawable();
            background.setColor(overlayColor(palette -> palette.background, "#F8FAFC", "#0C0C0E"));
            background.setStroke(Math.max(1, dp(1)), overlayColor(palette -> palette.border, "#D4D4D4", "#2E2E2E"));
            background.setCornerRadius(scaledDp(20));
            card2.setBackground(background);
            card2.setElevation(scaledDp(8));
            card2.setPadding(scaledDp(18), scaledDp(16), scaledDp(18), scaledDp(16));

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
            // The label line is added only when there is a mark or a label. Otherwise the title
            // comes first.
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

            // Zero width with weight 1 gives the text column the space left after the icon.
            content.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            card2.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
            return card2;
        }

        /** The transient loyalty overlay follows the frame it sits on. */
        private int overlayColor(Function<DisplayPalette, String> roleHex, String lightFallback, String darkFallback) {
            // On the idle view the overlay uses the member colours, so it matches the member fill
            // behind it. Otherwise it follows the current frame's palette, then the summary theme.
            if (loyaltyOnIdleView) return memberColor(roleHex, lightFallback, darkFallback);
            if (currentPalette != null) {
                return Color.parseColor(roleHex.apply(currentPalette));
            }
            return Color.parseColor(currentSummaryLightTheme ? lightFallback : darkFallback);
        }

        private static String hexColor(int color) {
            // Keeps only the low 24 bits, so any alpha in the palette colour is dropped. Example:
            // 0xFF171717 becomes "#171717".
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
                // mutate() keeps setBounds and other changes on this mark from reaching other
                // drawables loaded from the same resource.
                return mark.mutate();
            } catch (RuntimeException ex) {
                Log.w("QualezoSecondaryDisplay", "Could not load ic_cluby_mark drawable", ex);
                return null;
            }
        }

        private View createFaintQualezoLogo(int heightDp) {
            ImageView image = new ImageView(getContext());
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.FIT_END);
            try {
                int resourceId = getContext().getResources().getIdentifier("qualezo_logo", "drawable", getContext().getPackageName());
                if (resourceId != 0) image.setImageDrawable(getContext().getResources().getDrawable(resourceId, null));
            } catch (RuntimeException ex) {
                Log.w("QualezoSecondaryDisplay", "Could not load qualezo_logo drawable", ex);
            }
            image.setColorFilter(android.graphics.Color.parseColor(themedPrimaryTextColor()), PorterDuff.Mode.SRC_IN);
            // The logo is tinted to the primary text colour and faded to 32% opacity.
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
    }

}
