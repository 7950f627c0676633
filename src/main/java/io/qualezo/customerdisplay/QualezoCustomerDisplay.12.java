package io.qualezo.customerdisplay;

import android.app.Presentation;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class QualezoCustomerDisplay {
    private static final long FETCH_TIMEOUT_MS = 4000L;
    private static final long CAROUSEL_DOWNLOAD_TIMEOUT_MS = 8000L;
    private static final long CACHE_VIDEO_FIRST_FRAME_WAIT_MS = 600L;
    /**
     * A single thread means downloads run one at a time in the order they were requested.
     */
    private static final ExecutorService BACKGROUND_MEDIA_DOWNLOADER = Executors.newSingleThreadExecutor();
    private static final Map<String, List<Consumer<Boolean>>> BACKGROUND_MEDIA_DOWNLOADS = new HashMap<>();
    private static final ExecutorService BACKGROUND_PHOTO_DECODER = Executors.newSingleThreadExecutor();
    private static final int MAX_DECODED_BACKGROUND_PHOTOS = 3;

    private static class CustomerPresentation extends Presentation {
        private final List<BackgroundMediaItem> currentBackgroundMediaItems = new ArrayList<>();
        private Set<String> idleBackgroundMediaFiles = new HashSet<>();
        private Set<String> successBackgroundMediaFiles = new HashSet<>();
        private volatile Set<String> activeBackgroundMediaFiles = new HashSet<>();
        private int currentBackgroundVideoLoopCount = 0;
        private int backgroundItemGeneration = 0;
        /**
         * With the default entry size of 1, this holds at most three decoded photos, counted by
         * entries, not bytes.
         */
        private final LruCache<String, Drawable> decodedBackgroundPhotos =
                new LruCache<>(MAX_DECODED_BACKGROUND_PHOTOS);
        private final Map<String, List<Consumer<Drawable>>> pendingBackgroundPhotoDecodes =
                new HashMap<>();
        private final float contentScale;
        private float displayScale = 1f;
        private FrameLayout rootView;
        private FrameLayout idleBackgroundFrameView;
        private VideoView idleBackgroundVideoView;
        private int displayWidthPx;
        private int displayHeightPx;

        private void decodeBackgroundPhoto(File file, Consumer<Drawable> listener) {
            String key = file.getAbsolutePath();
            Drawable cached = decodedBackgroundPhotos.get(key);
            if (cached != null) {
                if (listener != null) listener.accept(cached);
                return;
            }
            List<Consumer<Drawable>> pending = pendingBackgroundPhotoDecodes.get(key);
            if (pending != null) {
                // Concurrent requests for the same path share one decode. A null listener starts
                // or joins the decode with no callback.
                if (listener != null) pending.add(listener);
                return;
            }

            List<Consumer<Drawable>> listeners = new ArrayList<>();
            if (listener != null) listeners.add(listener);
            pendingBackgroundPhotoDecodes.put(key, listeners);

            // The display size is captured now, so the decode uses the size at request time even
            // if it changes before the worker runs.
            int targetWidth = displayWidthPx;
            int targetHeight = displayHeightPx;
            BACKGROUND_PHOTO_DECODER.execute(() -> {
                Drawable drawable = decodeCachedBackgroundMedia(file, targetWidth, targetHeight);
                rootView.post(() -> {
                    // The pending map is an unsynchronized HashMap, so completion is posted to the
                    // view thread. The method must also be called on that thread.
                    List<Consumer<Drawable>> completedListeners = pendingBackgroundPhotoDecodes.remove(key);
                    // Animated drawables go to the waiting listeners but are never kept in the LRU
                    // cache, so each request for one decodes again.
                    if (drawable != null && !(drawable instanceof AnimatedImageDrawable)) {
                        decodedBackgroundPhotos.put(key, drawable);
                    }
                    if (completedListeners == null) return;
                    for (Consumer<Drawable> completedListener : completedListeners) {
                        completedListener.accept(drawable);
                    }
                });
            });
        }

        private Drawable decodeCachedBackgroundMedia(File file, int targetWidth, int targetHeight) {
            // Missing or zero-length files count as not cached and return null without trying a
            // decode.
            if (!file.exists() || file.length() <= 0) return null;
            try {
                ImageDecoder.Source source = ImageDecoder.createSource(file);
                return ImageDecoder.decodeDrawable(source, (decoder, info, src) -> {
                    int[] decodeSize = CarouselPlayback.coverDecodeSize(
                            info.getSize().getWidth(),
                            info.getSize().getHeight(),
                            targetWidth,
                            targetHeight
                    );
                    // A null size leaves the decoder at the image's own size.
                    if (decodeSize == null) {
                        return;
                    }
                    decoder.setTargetSize(decodeSize[0], decodeSize[1]);
                });
            } catch (IOException error) {
                Log.w("QualezoSecondaryDisplay", "Failed to decode cached customer display background media", error);
                // This fallback yields a static bitmap even for animated formats, and null if the
                // file cannot be decoded at all.
                Bitmap fallback = BitmapFactory.decodeFile(file.getAbsolutePath());
                return fallback == null ? null : new BitmapDrawable(getContext().getResources(), fallback);
            }
        }

        /**
         * This performs network I/O when the cache misses, so it must run off the main thread. The
         * remote image is decoded at full size and is not written to the cache.
         */
        private Drawable loadCachedOrRemoteBackgroundMedia(BackgroundMediaItem item, boolean hasCachedFile, int targetWidth, int targetHeight) {
            Drawable drawable = hasCachedFile
                    ? decodeCachedBackgroundMedia(getBackgroundMediaCacheFile(item), targetWidth, targetHeight)
                    : null;
            if (drawable != null) return drawable;

            Bitmap remoteBitmap = fetchBitmap(item.url, "customer display background");
            return remoteBitmap == null ? null : new BitmapDrawable(getContext().getResources(), remoteBitmap);
        }

        private void startAnimatedDrawable(Drawable drawable) {
            if (drawable instanceof AnimatedImageDrawable) {
                ((AnimatedImageDrawable) drawable).start();
            }
        }

        private void playIdleBackgroundVideo(File file, int loopCount, Runnable advanceBackgroundMedia) {
            playIdleBackgroundVideo(Uri.fromFile(file), loopCount, advanceBackgroundMedia);
        }

        private void playIdleBackgroundVideo(String url, int loopCount, Runnable advanceBackgroundMedia) {
            playIdleBackgroundVideo(Uri.parse(url), loopCount, advanceBackgroundMedia);
        }

        private void playIdleBackgroundVideo(Uri videoUri, int loopCount, Runnable advanceBackgroundMedia) {
            // Callbacks compare this snapshot with the current generation. Events from a video
            // that has since been replaced then do not hide the photo of the newer item.
            int generation = backgroundItemGeneration;
            idleBackgroundVideoView.setOnInfoListener((mediaPlayer, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START &&
                        generation == backgroundItemGeneration) {
                    hideBackgroundPhoto();
                }
                return false;
            });
            idleBackgroundVideoView.setVideoURI(videoUri);
            idleBackgroundVideoView.setOnPreparedListener(mediaPlayer -> {
                // Native looping is used only when there is a single item. With several items, the
                // completion listener counts plays and advances.
                mediaPlayer.setLooping(currentBackgroundMediaItems.size() <= 1);
                mediaPlayer.setVolume(0f, 0f);
                idleBackgroundVideoView.start();
                // This is a fallback for when the rendering-start event is not delivered: the
                // photo is hidden after 600 ms anyway.
                rootView.postDelayed(() -> {
                    if (generation == backgroundItemGeneration) {
                        hideBackgroundPhoto();
                    }
                }, CACHE_VIDEO_FIRST_FRAME_WAIT_MS);
            });
            idleBackgroundVideoView.setOnCompletionListener(mediaPlayer -> {
                currentBackgroundVideoLoopCount++;
                if (currentBackgroundMediaItems.size() > 1 &&
                        currentBackgroundVideoLoopCount >= Math.max(1, loopCount)) {
                    advanceBackgroundMedia.run();
                    return;
                }
                idleBackgroundVideoView.seekTo(0);
                idleBackgroundVideoView.start();
            });
            idleBackgroundVideoView.setOnErrorListener((mediaPlayer, what, extra) -> {
                Log.w("QualezoSecondaryDisplay", "Customer display background video failed what=" + what + " extra=" + extra);
                clearIdleBackground();
                // Returning true marks the error as handled, so VideoView shows no error dialog
                // and does not call the completion listener.
                return true;
            });
            idleBackgroundFrameView.setVisibility(View.VISIBLE);
            idleBackgroundFrameView.setAlpha(1f);
            idleBackgroundVideoView.setVisibility(View.VISIBLE);
            idleBackgroundVideoView.setAlpha(1f);
        }

        private void prefetchBackgroundMediaItems(List<BackgroundMediaItem> items) {
            for (BackgroundMediaItem item : items) {
                File file = getBackgroundMediaCacheFile(item);
                // Only items with no usable cached file are queued. The downloader still skips any
                // that are not in the active set.
                if (!file.exists() || file.length() <= 0) {
                    downloadBackgroundMedia(item, null);
                }
            }
        }

        private void downloadBackgroundMedia(BackgroundMediaItem item, Consumer<Boolean> listener) {
            File file = getBackgroundMediaCacheFile(item);
            String key = file.getAbsolutePath();
            // The map is static and shared by every presentation, and the downloader thread
            // removes entries from it, so all access goes through this lock. Duplicate requests
            // for the same file join the existing entry instead of queuing a second download.
            synchronized (BACKGROUND_MEDIA_DOWNLOADS) {
                List<Consumer<Boolean>> pending = BACKGROUND_MEDIA_DOWNLOADS.get(key);
                if (pending != null) {
                    if (listener != null) pending.add(listener);
                    return;
                }
                List<Consumer<Boolean>> listeners = new ArrayList<>();
                if (listener != null) listeners.add(listener);
                BACKGROUND_MEDIA_DOWNLOADS.put(key, listeners);
            }

            BACKGROUND_MEDIA_DOWNLOADER.execute(() -> {
                // This is checked again on the worker because an earlier queued job may already
                // have written the file.
                boolean success = file.exists() && file.length() > 0;
                // Only files named in the active set are fetched. A stale or queued request for
                // media that is no longer shown reports false instead of downloading.
                if (!success && activeBackgroundMediaFiles.contains(file.getName())) {
                    success = downloadToFile(item.url, file);
                }

                final boolean downloadSucceeded = success;
                List<Consumer<Boolean>> listeners;
                synchronized (BACKGROUND_MEDIA_DOWNLOADS) {
                    listeners = BACKGROUND_MEDIA_DOWNLOADS.remove(key);
                }
                if (listeners == null) return;
                // Listeners run on the downloader thread, not the UI thread.
                for (Consumer<Boolean> completedListener : listeners) {
                    completedListener.accept(downloadSucceeded);
                }
            });
        }

        private void cleanupBackgroundMediaCache() {
            File cacheDir = new File(getContext().getCacheDir(), "customer-display-media");
            // If the directory cannot be created, listFiles returns null and cleanup stops.
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                Log.w("QualezoSecondaryDisplay", "Failed to create customer display media cache directory");
            }
            File[] files = cacheDir.listFiles();
            if (files == null) return;
            Set<String> activeFiles = new HashSet<>(idleBackgroundMediaFiles);
            activeFiles.addAll(successBackgroundMediaFiles);
            // The active set is built first and published as a new set, never mutated in place.
            // The downloader thread reads this volatile field without locking and always sees a
            // whole snapshot.
            activeBackgroundMediaFiles = activeFiles;
            for (File file : files) {
                String fileName = file.getName();
                // Temporary downloads are named "<cache file>.<thread id>.tmp"; keep those of active files.
                int temporaryIndex = fileName.endsWith(".tmp")
                        ? fileName.lastIndexOf('.', fileName.length() - 5)
                        : -1;
                // For example, "12-v1_2.mp4.77.tmp" yields index 11 and keeps the file while
                // "12-v1_2.mp4" is active. An index of 0 means there is no base name, so the file
                // is treated as not active.
                boolean isActiveTemporaryFile = temporaryIndex > 0 &&
                        activeFiles.contains(fileName.substring(0, temporaryIndex));
                if (!isActiveTemporaryFile && !activeFiles.contains(fileName) && !file.delete()) {
                    Log.w("QualezoSecondaryDisplay", "Failed to remove stale customer display media cache file");
                }
            }
        }

        private String safeCacheSegment(String value) {
            String safe = value == null || value.isEmpty() ? "legacy" : value;
            // For example, "v1.2" becomes "v1_2", and null or empty becomes "legacy". The result
            // is cut to 80 characters.
            safe = safe.replaceAll("[^a-zA-Z0-9_-]", "_");
            return safe.length() > 80 ? safe.substring(0, 80) : safe;
        }

        private String getBackgroundMediaCacheExtension(BackgroundMediaItem item) {
            if (item.isVideo() || "video/mp4".equals(item.contentType)) return "mp4";
            if ("image/webp".equals(item.contentType)) return "webp";
            if ("image/png".equals(item.contentType)) return "png";
            if ("image/jpeg".equals(item.contentType) || "image/jpg".equals(item.contentType)) {
                return "jpg";
            }
            // Types not listed here still get a file with the generic "media" extension.
            return "media";
        }

        private File getBackgroundMediaCacheFile(BackgroundMediaItem item) {
            File cacheDir = new File(getContext().getCacheDir(), "customer-display-media");
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                Log.w("QualezoSecondaryDisplay", "Failed to create customer display media cache directory");
            }
            String extension = getBackgroundMediaCacheExtension(item);
            // For example, id 12, version "v1.2" and type image/png give "12-v1_2.png". A new
            // media version gives a new file name, and the old one is removed by cleanup once
            // inactive.
            return new File(cacheDir, item.id + "-" + safeCacheSegment(item.mediaVersion) + "." + extension);
        }

        private boolean downloadToFile(String url, File target) {
            HttpURLConnection connection = null;
            // Data is written to a per-thread temp file and renamed into place at the end. A file
            // that exists with non-zero length is therefore treated elsewhere as a complete
            // download.
            File tempFile = new File(target.getAbsolutePath() + "." + Thread.currentThread().getId() + ".tmp");
            try {
                File parent = target.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    throw new IOException("Failed to create customer display media cache directory");
                }

                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout((int) FETCH_TIMEOUT_MS);
                connection.setReadTimeout((int) CAROUSEL_DOWNLOAD_TIMEOUT_MS);
                connection.setDoInput(true);
                connection.connect();
                // Any 4xx or 5xx status fails before a temp file exists. The finally block still
                // disconnects.
                if (connection.getResponseCode() >= 400) {
                    return false;
                }

                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(tempFile)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                }
                // The old copy is removed before the rename. If that removal or the rename fails,
                // the download counts as failed and the temp file is deleted in the catch block.
                if (target.exists() && !target.delete()) {
                    throw new IOException("Failed to replace existing cached background media");
                }
                if (!tempFile.renameTo(target)) {
                    throw new IOException("Failed to move cached background media into place");
                }
                return true;
            } catch (Exception error) {
                Log.w("QualezoSecondaryDisplay", "Failed to cache customer display background media", error);
                if (tempFile.exists() && !tempFile.delete()) {
                    Log.w("QualezoSecondaryDisplay", "Failed to remove partial customer display media cache file");
                }
                return false;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        private Bitmap fetchBitmap(String urlString) {
            return fetchBitmap(urlString, "restaurant logo");
        }

        private Bitmap fetchBitmap(String urlString, String contextLabel) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(urlString).openConnection();
                connection.setConnectTimeout((int) FETCH_TIMEOUT_MS);
                connection.setReadTimeout((int) FETCH_TIMEOUT_MS);
                connection.setDoInput(true);
                connection.connect();
                if (connection.getResponseCode() >= 400) {
                    return null;
                }
                try (InputStream input = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(input);
                }
            } catch (Exception error) {
                Log.w("QualezoSecondaryDisplay", "Failed to load remote " + contextLabel, error);
                return null;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        private int dp(int value) {
            return (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    value,
                    getContext().getResources().getDisplayMetrics()
            );
        }

        private int scaledDp(int value) {
            // Both scales apply before the dp conversion. For example, 10 with displayScale 1.5
            // and contentScale 1 at density 2 gives 30 px, truncated toward zero.
            return (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    value * displayScale * contentScale,
                    getContext().getResources().getDisplayMetrics()
            );
        }

        private float scaled(float value) {
            return value * displayScale * contentScale;
        }

        private final class BreakdownStrip {
            final View view;
            final boolean opening;

            BreakdownStrip(View view, boolean opening) {
                this.view = view;
                this.opening = opening;
            }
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
            return "video".equals(type) || contentType.startsWith("video/");
        }

        String key() {
            // A change to the id, the version or the URL yields a different key.
            return id + ":" + mediaVersion + ":" + url;
        }
    }

}
