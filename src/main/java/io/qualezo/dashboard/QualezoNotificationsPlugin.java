/*
 * Plays bundled notification sounds while the app is in the foreground, and registers two
 * high-importance Android notification channels: one with the default notification sound and one
 * silent. All playback work runs on the UI thread. playSound checks the sound name and volume,
 * releases any current player, then prepares a new one asynchronously. stopSound, pausing and
 * destroying all release the player through stopPlayback. The single player field marks the one
 * active player, so listeners belonging to a replaced player take no action.
 */
package io.qualezo.dashboard;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

import androidx.lifecycle.Lifecycle;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "QualezoNotifications")
public class QualezoNotificationsPlugin extends Plugin {
    /**
     * The only current player, or null when nothing is playing or preparing; listeners compare
     * against it to learn whether their player is still current.
     */
    private MediaPlayer player;

    @PluginMethod
    public void playSound(PluginCall call) {
        String sound = call.getString("sound", "");
        Double volume = call.getDouble("volume", 0.7);
        // The pattern must match the whole name, so only alert1 to alert6 and classic-alert1 to
        // classic-alert6 reach the asset path.
        if (!sound.matches("(classic-)?alert[1-6]") || volume == null || !Double.isFinite(volume)) {
            call.reject("Invalid notification sound");
            return;
        }

        getActivity().runOnUiThread(() -> {
            // Requests arriving while the activity is not resumed resolve without sound instead of
            // failing.
            if (!getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                call.resolve();
                return;
            }
            stopPlayback();
            MediaPlayer next = new MediaPlayer();
            // The field is assigned before setup, so a failure inside the try block is released by
            // stopPlayback in the catch.
            player = next;
            try (AssetFileDescriptor descriptor = getContext().getAssets().openFd("public/soundfx/" + sound + ".mp3")) {
                next.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                next.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // Out-of-range volumes are clamped; for example, 1.5 plays at 1.0 and -0.2 plays
                // at 0.0.
                float nextVolume = (float) Math.max(0.0, Math.min(1.0, volume));
                next.setVolume(nextVolume, nextVolume);
                next.setOnCompletionListener(mediaPlayer -> {
                    if (player == mediaPlayer) stopPlayback();
                });
                next.setOnErrorListener((mediaPlayer, what, extra) -> {
                    if (player == mediaPlayer) stopPlayback();
                    return true;
                });
                next.setOnPreparedListener(mediaPlayer -> {
                    // Preparation can finish after the player was replaced or the activity paused;
                    // it must not start then, and a still-current player is released.
                    if (player != mediaPlayer || !getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        if (player == mediaPlayer) stopPlayback();
                        return;
                    }
                    mediaPlayer.start();
                });
                next.prepareAsync();
                // Resolving here means playback was scheduled, not that it started or succeeded.
                call.resolve();
            } catch (Exception ignored) {
                stopPlayback();
                call.reject("Notification audio unavailable");
            }
        });
    }

    @PluginMethod
    public void stopSound(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            stopPlayback();
            call.resolve();
        });
    }

    @PluginMethod
    public void prepareOrderChannels(PluginCall call) {
        NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        String name = call.getString("name", "Qualezo");
        String silentName = call.getString("silentName", name);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Creating a channel whose id already exists does not reset its sound or importance, so
        // repeated calls are harmless.
        NotificationChannel defaultChannel = new NotificationChannel("qualezo-orders-v1", name, NotificationManager.IMPORTANCE_HIGH);
        defaultChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attrs);
        defaultChannel.enableVibration(false);
        NotificationChannel silentChannel = new NotificationChannel("qualezo-orders-silent-v1", silentName, NotificationManager.IMPORTANCE_HIGH);
        silentChannel.setSound(null, null);
        silentChannel.enableVibration(false);
        manager.createNotificationChannel(defaultChannel);
        manager.createNotificationChannel(silentChannel);
        call.resolve();
    }

    @Override
    protected void handleOnPause() {
        stopPlayback();
    }

    @Override
    protected void handleOnDestroy() {
        stopPlayback();
    }

    /**
     * Releasing and clearing the field together make repeated calls no-ops.
     */
    private void stopPlayback() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
