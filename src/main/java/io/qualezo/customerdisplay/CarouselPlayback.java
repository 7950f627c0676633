/*
 * Small helpers for an image carousel: a decode size that still covers the target, a bounded
 * content scale, and a remembered slide to resume from.
 */
package io.qualezo.customerdisplay;

final class CarouselPlayback {
    private CarouselPlayback() {
    }

    static int[] coverDecodeSize(
        final int sourceWidth,
        final int sourceHeight,
        final int targetWidth,
        final int targetHeight) {
        if (sourceWidth <= 0 || sourceHeight <= 0 || targetWidth <= 0 || targetHeight <= 0) {
            return null;
        }
        // Products are long so large sizes cannot overflow, and comparing them avoids floating
        // ratios. For source 4000x3000 and target 1920x1080: 5,760,000 >= 4,320,000, so width
        // limits and the result is 1920 by ceil(5,760,000 / 4000) = 1440.
        final long sourceTimesTarget = (long) sourceWidth * targetHeight;
        final long targetTimesSource = (long) sourceHeight * targetWidth;
        if (targetTimesSource >= sourceTimesTarget) {
            // Null when the source is no wider than the target, as no reduction applies.
            if (targetWidth >= sourceWidth) return null;
            return new int[]{
                targetWidth,
                ceilDivide(targetTimesSource, sourceWidth),
            };
        }
        if (targetHeight >= sourceHeight) return null;
        return new int[]{
            ceilDivide(sourceTimesTarget, sourceHeight),
            targetHeight,
        };
    }

    static float clampContentScale(final float requested) {
        if (Float.isNaN(requested) || Float.isInfinite(requested)) return 1f;
        // NaN and infinities fall back to 1; other values are clamped to 1..2.
        return Math.min(Math.max(requested, 1f), 2f);
    }

    private static int ceilDivide(final long numerator, final int denominator) {
        // Rounds up so the scaled side never falls a pixel short of the target.
        return (int) ((numerator + denominator - 1L) / denominator);
    }

    /**
     * Holds one key only; asking with a different key restarts at 0.
     */
    static final class ResumePosition {
        private String carouselKey = "";
        private int nextIndex = 0;

        void remember(final String key, final int shownIndex, final int imageCount) {
            if (key == null || key.isEmpty() || imageCount <= 1 || shownIndex < 0) return;
            carouselKey = key;
            nextIndex = (shownIndex + 1) % imageCount;
        }

        int startIndex(final String key, final int imageCount) {
            if (imageCount <= 0 || !carouselKey.equals(key)) return 0;
            // The modulo handles a shrunk carousel: next 4 with 3 images gives 1.
            return nextIndex % imageCount;
        }
    }
}
