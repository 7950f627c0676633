package io.qualezo.customerdisplay;
import android.app.Presentation;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class QualezoCustomerDisplay {
    private static class BackgroundMediaItem {
        final int id;
        final String type;
        final String url;
        final String contentType;
        final int durationMs;
        final String mediaVersion;
        final int durationSeconds;
        final int loopCount;

        BackgroundMediaItem(final int id,
                            final String url,
                            final String type,
                            final String contentType,
                            final int durationMs,
                            final String mediaVersion,
                            final int durationSeconds,
                            final int loopCount) {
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
            // The type check runs first; when it fails, contentType must be non-null.
            return "video".equals(type) || contentType.startsWith("video/");
        }

        /**
         * Changing the id, media version or URL gives a different key and a different list key.
         */
        String key() {
            return id + ":" + mediaVersion + ":" + url;
        }

    }

    private static class SummaryItem {
        /**
         * Text fields default to "" and the row builder tests them with isEmpty, so they are
         * expected never to be null.
         */
        final List<String> modifiers = new ArrayList<>();

        String quantityLabel = "";
        String name = "";
        String lineTotal = "";
        String originalLineTotal = "";
        String discountLabel = "";
    }

    private static class CustomerPresentation extends Presentation {
        private FrameLayout rootView;
        private ImageView restaurantLogoView;
        private String currentLogoUrl = "";
        private View idleBackgroundShadeView;
        private ImageView idleBackgroundImageView;
        private FrameLayout idleBackgroundFrameView;
        private VideoView idleBackgroundVideoView;
        private String currentBackgroundMediaKey = "";
        private final List<BackgroundMediaItem> currentBackgroundMediaItems = new ArrayList<>();
        private Set<String> idleBackgroundMediaFiles = new HashSet<>();
        private Set<String> successBackgroundMediaFiles = new HashSet<>();
        private Runnable currentBackgroundAdvanceRunnable;
        private int currentBackgroundMediaIndex = 0;
        private int currentBackgroundVideoLoopCount = 0;
        /**
         * Raised on every shown item; pending callbacks compare against it to drop stale results.
         */
        private int backgroundItemGeneration = 0;
        private boolean currentBackgroundIsIdle = false;
        private final CarouselPlayback.ResumePosition idleCarouselResume = new CarouselPlayback.ResumePosition();
        private boolean currentSummaryLightTheme = false;
        private Typeface activeRegular;
        private Typeface activeMedium;
        // Pixel size of this secondary display.
        private int displayWidthPx;
        private int displayHeightPx;

        /**
         * Returns the pixel width of the widest quantity label. It is measured with the same size,
         * typeface and tabular figures as the quantity column, so all rows line up. Fractions
         * round up, so 40.4px becomes 41. An empty list gives 0.
         */
        private int measureQuantityColumn(final List<SummaryItem> items, final boolean compact) {
            final TextView measure = createCartText(
                    "",
                    themedTertiaryTextColor(),
                    compact,
                    12f,
                    34f,
                    18f,
                    activeRegular);
            // Tabular figures give every digit the same advance, so "1×" and "8×" measure alike.
            measure.setFontFeatureSettings("tnum");

            float maxWidth = 0f;
            for (final SummaryItem item : items) {
                maxWidth = Math.max(maxWidth, measure.getPaint().measureText(item.quantityLabel));
            }

            return (int) Math.ceil(maxWidth);
        }

        private View createSummaryItemRow(final SummaryItem item,
                                          final boolean compact,
                                          final int quantityMinWidth,
                                          final boolean noTopPadding) {
            final LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setBaselineAligned(true);
            final int vertPad = compact ? scaledDp(6) : Math.round(displaySizePx(20f, 11f));

            // Only the non-compact layout drops the top padding; compact rows always keep it.
            row.setPadding(0, noTopPadding && !compact ? 0 : vertPad, 0, vertPad);

            row.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            // Without a quantity label the column is omitted entirely, so the name starts at the
            // left edge.
            if (!item.quantityLabel.isEmpty()) {
                final TextView quantity = createCartText(
                        item.quantityLabel,
                        themedTertiaryTextColor(),
                        compact,
                        12f,
                        34f,
                        18f,
                        activeRegular);
                quantity.setFontFeatureSettings("tnum");
                quantity.setSingleLine(true);
                quantity.setPadding(0, 0, compact ? scaledDp(8) : Math.round(displaySizePx(22f, 12f)), 0);
                // The minimum width adds back the right padding, so the text area of every row
                // equals the widest label. For example, a 41px label plus 22px padding gives 63px.
                quantity.setMinWidth(quantityMinWidth + quantity.getPaddingRight());
                row.addView(quantity);
            }

            final LinearLayout nameBlock = new LinearLayout(getContext());
            nameBlock.setOrientation(LinearLayout.VERTICAL);
            // Zero width with weight 1 gives the name block all space left after the quantity and
            // price columns, which keep their natural widths.
            final LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f);
            nameBlock.setLayoutParams(nameParams);

            final TextView name = createCartText(
                    item.name,
                    colorOr(palette -> palette.text, currentSummaryLightTheme ? "#262626" : "#ECECEC"),
                    compact,
                    12f,
                    34f,
                    18f,
                    activeMedium);
            nameBlock.addView(name);
            // The row aligns on the item name's first line, not on any modifier lines below it.
            nameBlock.setBaselineAlignedChildIndex(0);

            // Modifiers are listed only in the non-compact layout.
            if (!compact) {
                for (final String modifier : item.modifiers) {
                    final LinearLayout modifierRow = new LinearLayout(getContext());
                    modifierRow.setOrientation(LinearLayout.HORIZONTAL);

                    final TextView marker = createCartText(
                            "–",
                            themedTertiaryTextColor(),
                            compact,
                            14f,
                            28f,
                            15f,
                            activeRegular);
                    marker.setPadding(0, 0, scaledDp(6), 0);
                    modifierRow.addView(marker);

                    final TextView modifierText = createCartText(
                            modifier,
                            themedSecondaryTextColor(),
                            compact,
                            14f,
                            28f,
                            15f,
                            activeRegular);
                    final LinearLayout.LayoutParams modifierParams = new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1f);
                    modifierRow.addView(modifierText, modifierParams);

                    final LinearLayout.LayoutParams modifierRowParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    modifierRowParams.topMargin = scaledDp(4);
                    nameBlock.addView(modifierRow, modifierRowParams);
                }
            }

            row.addView(nameBlock);

            final LinearLayout priceBlock = new LinearLayout(getContext());
            priceBlock.setOrientation(LinearLayout.VERTICAL);
            priceBlock.setGravity(Gravity.END);
            priceBlock.setPadding(scaledDp(12), 0, 0, 0);

            // A "free" line has a struck-through original total, no discount badge, and a line
            // total with no digit (a word instead of an amount). It is drawn in the success
            // colour.
            final boolean isFreeLineItem = !item.originalLineTotal.isEmpty()
                    && item.discountLabel.isEmpty()
                    && !item.lineTotal.matches(".*[0-9].*");
            final TextView lineTotal = createCartText(
                    item.lineTotal,
                    isFreeLineItem
                            ? colorOr(palette -> palette.success, "#4ADE80")
                            : themedPrimaryTextColor(),
                    compact,
                    12f,
                    34f,
                    18f,
                    activeMedium);
            lineTotal.setFontFeatureSettings("tnum");
            lineTotal.setGravity(Gravity.END);
            lineTotal.setSingleLine(true);
            priceBlock.addView(lineTotal);
            // Aligns the price with the name's baseline rather than with the discount row.
            priceBlock.setBaselineAlignedChildIndex(0);

            if (!item.discountLabel.isEmpty() || !item.originalLineTotal.isEmpty()) {
                final LinearLayout discountRow = new LinearLayout(getContext());
                discountRow.setOrientation(LinearLayout.HORIZONTAL);
                discountRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                discountRow.setPadding(0, scaledDp(3), 0, 0);

                if (!item.discountLabel.isEmpty()) {
                    final TextView badge = createCartText(
                            item.discountLabel,
                            colorOr(palette -> palette.success, "#4ADE80"),
                            compact,
                            11f,
                            26f,
                            14f,
                            activeRegular);
                    badge.setSingleLine(true);
                    discountRow.addView(badge);
                }

                if (!item.originalLineTotal.isEmpty()) {
                    final TextView original = createCartText(
                            item.originalLineTotal,
                            themedTertiaryTextColor(),
                            compact,
                            11f,
                            26f,
                            14f,
                            activeRegular);
                    original.setFontFeatureSettings("tnum");
                    original.setPaintFlags(original.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    original.setSingleLine(true);
                    final LinearLayout.LayoutParams originalParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The gap is only needed when a badge precedes the struck-through total.
                    originalParams.leftMargin = item.discountLabel.isEmpty() ? 0 : scaledDp(6);
                    discountRow.addView(original, originalParams);
                }

                priceBlock.addView(discountRow);
            }

            row.addView(priceBlock);

            return row;
        }

        private View createSummaryOverflowRow(final String text,
                                              final boolean compact) {
            final TextView row = createCartText(
                    text,
                    themedTertiaryTextColor(),
                    compact,
                    11f,
                    26f,
                    14f,
                    activeMedium);
            row.setPadding(
                    scaledDp(compact ? 10 : 16),
                    scaledDp(compact ? 8 : 12),
                    scaledDp(compact ? 10 : 16),
                    scaledDp(compact ? 8 : 12));
            row.setBackground(createRoundedBackground(
                    themedCardBackgroundColor(compact),
                    themedBorderColor(compact),
                    1,
                    compact ? 14 : 18));
            final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    0f);
            rowParams.bottomMargin = scaledDp(compact ? 6 : 10);
            row.setLayoutParams(rowParams);
            return row;
        }

        /**
         * Shrinks the text by 8% per step until it wraps into at most maxLines lines at the given
         * outer width, with the view's padding subtracted. Empty text or a width of zero or less
         * leaves the size unchanged. For example, 30px text has a 12px floor: 0.92^10 gives about
         * 13.0px and 0.92^11 gives about 11.99px, so after at most 11 steps the size is clamped to
         * 12px even if it still overflows.
         */
        private void shrinkTextToFit(final TextView view,
                                     final int outerWidthPx,
                                     final int maxLines) {
            final CharSequence text = view.getText();
            final int width = outerWidthPx - view.getPaddingLeft() - view.getPaddingRight();
            if (text == null || text.length() == 0 || width <= 0) {
                return;
            }

            // Step the size down until the text fits in maxLines, never below 40%.
            final TextPaint paint = new TextPaint(view.getPaint());
            float size = view.getTextSize();
            final float floor = size * 0.4f;
            while (size > floor) {
                paint.setTextSize(size);

                final StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                        .setIncludePad(view.getIncludeFontPadding())
                        .build();
                if (layout.getLineCount() <= maxLines) {
                    break;
                }

                size *= 0.92f;
            }

            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, floor));
        }

        /**
         * Compact text uses bodyDp through createText. Otherwise the size is replaced by
         * displaySizePx(compactBaseDp, compactSelectedDp), in pixels.
         */
        private TextView createCartText(final String text,
                                        final String color,
                                        final boolean compact,
                                        final float bodyDp,
                                        final float compactBaseDp,
                                        final float compactSelectedDp,
                                        final Typeface typeface) {
            final TextView textView = createText(text, color, bodyDp, typeface);
            if (!compact) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, displaySizePx(compactBaseDp, compactSelectedDp));
            }
            return textView;
        }

        private TextView createText(final String text,
                                    final String color,
                                    final float size,
                                    final Typeface typeface) {
            final TextView view = new TextView(getContext());
            view.setText(text);
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            view.setTextColor(Color.parseColor(color));
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaled(size));
            view.setTypeface(typeface);
            view.setIncludeFontPadding(true);
            return view;
        }

        /**
         * Returns null when loading the icon throws, so callers must handle a missing icon.
         */
        private Drawable loadAppIcon() {
            try {
                final PackageManager packageManager = getContext().getPackageManager();
                return getContext().getApplicationInfo().loadIcon(packageManager);
            } catch (RuntimeException e) {
                Log.w("QualezoSecondaryDisplay", "Failed to load app icon for secondary display", e);
                return null;
            }
        }

        /**
         * Every call starts its own thread and none is cancelled. A result is applied on the
         * view's thread only if currentLogoUrl still equals the URL this call was started with.
         */
        private void loadRemoteLogo(final String logoUrl) {
            new Thread(() -> {
                final Bitmap bitmap = fetchBitmap(logoUrl);
                
                restaurantLogoView.post(() -> {
                    if (!logoUrl.equals(currentLogoUrl)) {
                        return;
                    }
                    
                    if (bitmap != null) {
                        restaurantLogoView.setImageBitmap(bitmap);
                        restaurantLogoView.setVisibility(View.VISIBLE);
                    } else {
                        restaurantLogoView.setVisibility(View.GONE);
                    }
                });
            }).start();
        }

        private void loadRemoteImage(final ImageView target,
                                     final String imageUrl,
                                     final String authorizationHeader) {
            // A null target or URL, or an empty URL, returns without touching the target, so its
            // previous tag and image stay.
            if (target == null || imageUrl == null || imageUrl.isEmpty()) {
                return;
            }

            // The tag records the latest requested URL. Any earlier download still running finds a
            // different tag and is dropped.
            target.setTag(imageUrl);

            new Thread(() -> {
                final Bitmap bitmap = fetchBitmap(imageUrl, authorizationHeader);

                target.post(() -> {
                    final Object expectedUrl = target.getTag();
                    if (!(expectedUrl instanceof String) || !imageUrl.equals(expectedUrl)) {
                        return;
                    }

                    if (bitmap != null) {
                        target.setImageBitmap(bitmap);
                        target.setVisibility(View.VISIBLE);
                    } else {
                        target.setVisibility(View.GONE);
                    }
                });
            }).start();
        }

        /**
         * A null or empty list clears the background. A new list replaces the items, records its
         * cache file names as either the success or the idle set, and starts at the remembered
         * idle position for that key.
         */
        private void configureIdleBackgroundMediaItems(final List<BackgroundMediaItem> backgroundMedia,
                                                       final boolean isSuccess) {
            if (backgroundMedia == null || backgroundMedia.isEmpty()) {
                clearIdleBackground();
                return;
            }

            final String nextKey = buildBackgroundMediaListKey(backgroundMedia);
            // An identical key means the same items, order, durations and loop counts. Restarting
            // here would jump back to the first item, so the playing carousel is left untouched.
            if (!currentBackgroundMediaItems.isEmpty() && nextKey.equals(currentBackgroundMediaKey)) {
                // Same sequence again: keep the current position; a non-success
                // delivery marks the running carousel as idle.
                currentBackgroundIsIdle = currentBackgroundIsIdle || !isSuccess;
                return;
            }

            // This must run before the fields below are overwritten, because it reads the outgoing
            // key, index and idle flag.
            rememberIdleCarouselPosition();

            // A pending advance belongs to the old list and would otherwise step the new one.
            if (currentBackgroundAdvanceRunnable != null) {
                rootView.removeCallbacks(currentBackgroundAdvanceRunnable);
                currentBackgroundAdvanceRunnable = null;
            }

            currentBackgroundMediaItems.clear();
            currentBackgroundMediaItems.addAll(backgroundMedia);
            currentBackgroundMediaIndex = 0;
            currentBackgroundVideoLoopCount = 0;
            currentBackgroundMediaKey = buildBackgroundMediaListKey(currentBackgroundMediaItems);
            currentBackgroundIsIdle = !isSuccess;

            final Set<String> mediaFiles = new HashSet<>();
            for (final BackgroundMediaItem item : currentBackgroundMediaItems) {
                mediaFiles.add(getBackgroundMediaCacheFile(item).getName());
            }
            // Only the set matching this delivery is replaced; the other set keeps its earlier
            // file names.
            if (isSuccess) {
                successBackgroundMediaFiles = mediaFiles;
            } else {
                idleBackgroundMediaFiles = mediaFiles;
            }

            // Both file-name sets are up to date before the cache cleanup runs.
            cleanupBackgroundMediaCache();
            prefetchBackgroundMediaItems(currentBackgroundMediaItems);
            showBackgroundCarouselItem(
                    idleCarouselResume.startIndex(currentBackgroundMediaKey, currentBackgroundMediaItems.size()),
                    currentBackgroundMediaKey);
        }

        /**
         * Only an idle sequence records its position, so success media never moves the idle resume
         * point.
         */
        private void rememberIdleCarouselPosition() {
            if (!currentBackgroundIsIdle) {
                return;
            }
            idleCarouselResume.remember(currentBackgroundMediaKey, currentBackgroundMediaIndex, currentBackgroundMediaItems.size());
        }

        /**
         * The key is order-sensitive and includes duration and loop count, so retiming an item
         * counts as a new list. For example, id 3, version "v2", url u, 8 seconds and 1 loop give
         * "3:v2:u|8|1;". An empty list gives "".
         */
        private String buildBackgroundMediaListKey(final List<BackgroundMediaItem> mediaItems) {
            final StringBuilder key = new StringBuilder();
            for (final BackgroundMediaItem item : mediaItems) {
                key.append(item.key())
                        .append('|')
                        .append(item.durationSeconds)
                        .append('|')
                        .append(item.loopCount)
                        .append(';');
            }
            return key.toString();
        }

        private void showBackgroundCarouselItem(final int index,
                                                final String mediaKey) {
            // Callbacks that captured a previous list's key become no-ops once the list is
            // replaced.
            if (!mediaKey.equals(currentBackgroundMediaKey) || currentBackgroundMediaItems.isEmpty()) {
                return;
            }
            if (currentBackgroundAdvanceRunnable != null) {
                rootView.removeCallbacks(currentBackgroundAdvanceRunnable);
                currentBackgroundAdvanceRunnable = null;
            }
            final int mediaCount = currentBackgroundMediaItems.size();
            // The modulo wraps an out-of-range start index onto the list; for example, index 5
            // with 3 items shows item 2.
            currentBackgroundMediaIndex = index % mediaCount;
            currentBackgroundVideoLoopCount = 0;
            // Any advance cancels whatever was in flight: capture-and-compare by
            // generation so a stale download/decode never paints over a newer index.
            final int generation = ++backgroundItemGeneration;
            final BackgroundMediaItem item = currentBackgroundMediaItems.get(currentBackgroundMediaIndex);
            // Warm the decode of the next photo while this one is shown.
            if (mediaCount > 1) {
                predecodeBackgroundPhoto(currentBackgroundMediaItems.get((currentBackgroundMediaIndex + 1) % mediaCount));
            }

            if (item.isVideo()) {
                final File cachedVideo = getBackgroundMediaCacheFile(item);
                // A zero-length cache file counts as missing, and the item is downloaded again.
                if (cachedVideo.exists() && cachedVideo.length() > 0) {
                    playIdleBackgroundVideo(
                            cachedVideo,
                            item.loopCount,
                            () -> advanceBackgroundCarousel(mediaKey));
                    return;
                }

                // If the download fails, playback falls back to the remote URL. The result is
                // applied on the video view's thread, and only if no newer item has been shown
                // since.
                downloadBackgroundMedia(item, downloaded -> idleBackgroundVideoView.post(() -> {
                    if (generation != backgroundItemGeneration) {
                        return;
                    }

                    if (downloaded) {
                        playIdleBackgroundVideo(
                                cachedVideo,
                                item.loopCount,
                                () -> advanceBackgroundCarousel(mediaKey));
                    } else {
                        playIdleBackgroundVideo(item.url, item.loopCount, () -> advanceBackgroundCarousel(mediaKey));
                    }
                }));
                return;
            }

            final BackgroundMediaItem photoItem = item;
            final File cached = getBackgroundMediaCacheFile(photoItem);
            if (cached.exists() && cached.length() > 0) {
                // Cached file: decode, then show unless a newer item took over.
                decodeBackgroundPhoto(cached, photoDrawable -> {
                    if (generation != backgroundItemGeneration) {
                        return; // superseded while decoding — drop the stale frame
                    }
                    if (photoDrawable != null) {
                        showBackgroundPhoto(photoDrawable, mediaKey, photoItem.durationSeconds);
                    } else {
                        clearIdleBackground();
                    }
                });
                return;
            }

            // The display size is read now, so the download callback uses the size at the time of
            // the request.
            final int displayWidth = displayWidthPx;
            final int displayHeight = displayHeightPx;
            downloadBackgroundMedia(photoItem, downloaded -> {
                // This runs in the download callback and loads the image before posting back to
                // the view.
                final Drawable drawable = loadCachedOrRemoteBackgroundMedia(
                        photoItem,
                        downloaded,
                        displayWidth,
                        displayHeight);
                idleBackgroundImageView.post(() -> {
                    if (generation != backgroundItemGeneration) {
                        return;
                    }

                    if (drawable != null) {
                        showBackgroundPhoto(drawable, mediaKey, photoItem.durationSeconds);
                    } else {
                        clearIdleBackground();
                    }
                });
            });
        }

        private void showBackgroundPhoto(final Drawable drawable,
                                         final String mediaKey,
                                         final int durationSeconds) {
            // The new drawable is set before the old frame is retired.
            idleBackgroundImageView.setImageDrawable(drawable);
            startAnimatedDrawable(drawable);
            idleBackgroundFrameView.setVisibility(View.VISIBLE);
            idleBackgroundFrameView.setAlpha(1f);
            idleBackgroundImageView.setVisibility(View.VISIBLE);
            idleBackgroundImageView.setAlpha(1f);
            idleBackgroundShadeView.setVisibility(View.GONE);
            idleBackgroundShadeView.setAlpha(0f);

            // A visible video is stopped and hidden after a short delay,
            // unless another item has been shown meanwhile.
            if (idleBackgroundVideoView.getVisibility() == View.VISIBLE) {
                final int gen = backgroundItemGeneration;
                // The 150 ms delay keeps the video on screen briefly while the photo takes over.
                rootView.postDelayed(() -> {
                    if (gen != backgroundItemGeneration) {
                        return;
                    }
                    idleBackgroundVideoView.stopPlayback();
                    idleBackgroundVideoView.setVisibility(View.GONE);
                    idleBackgroundVideoView.setAlpha(0f);
                }, 150L);
            }

            scheduleBackgroundCarouselAdvance(mediaKey, durationSeconds);
        }

        /**
         * Also drops the drawable reference, so the old image is no longer held by the view.
         */
        private void hideBackgroundPhoto() {
            idleBackgroundImageView.setVisibility(View.GONE);
            idleBackgroundImageView.setAlpha(0f);
            idleBackgroundImageView.setImageDrawable(null);
        }

        /**
         * Zero or one item schedules no advance, so a single photo stays until the list changes.
         * Durations are clamped, so 0 seconds waits 2000 ms and 90 seconds waits 60000 ms.
         */
        private void scheduleBackgroundCarouselAdvance(final String mediaKey,
                                                       final int durationSeconds) {
            if (currentBackgroundAdvanceRunnable != null) {
                rootView.removeCallbacks(currentBackgroundAdvanceRunnable);
                currentBackgroundAdvanceRunnable = null;
            }

            if (currentBackgroundMediaItems.size() <= 1) {
                return;
            }

            // Each photo stays between 2 and 60 seconds.
            currentBackgroundAdvanceRunnable = () -> advanceBackgroundCarousel(mediaKey);
            rootView.postDelayed(
                    currentBackgroundAdvanceRunnable,
                    Math.max(2, Math.min(60, durationSeconds)) * 1000L);
        }

        /**
         * After the last item the index wraps to 0.
         */
        private void advanceBackgroundCarousel(final String mediaKey) {
            if (!mediaKey.equals(currentBackgroundMediaKey) || currentBackgroundMediaItems.isEmpty()) {
                return;
            }

            showBackgroundCarouselItem(
                    (currentBackgroundMediaIndex + 1) % currentBackgroundMediaItems.size(),
                    mediaKey);
        }

        /**
         * Only photos already cached with non-zero length are decoded. Nothing is downloaded, and
         * no callback receives the result.
         */
        private void predecodeBackgroundPhoto(final BackgroundMediaItem item) {
            if (!item.isVideo()) {
                final File cached = getBackgroundMediaCacheFile(item);
                if (cached.exists() && cached.length() > 0) {
                    decodeBackgroundPhoto(cached, null);
                }
            }
        }
    }
}
