/*
 * Synthesizes a short two-note tone once, when the class loads, as 16-bit mono little-endian PCM,
 * and plays it on demand. play() starts a daemon thread that builds a static-mode AudioTrack sized
 * to the whole clip, writes the buffer once, starts playback and sleeps past the clip length
 * before releasing the track; failures are logged and the tone is skipped.
 */
package io.qualezo.sunmi.scanner;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

final class LoyaltyAcceptedSound {
    private static final String TAG = "QualezoLoyaltySound";
    private static final int SAMPLE_RATE = 22050;
    private static final int DURATION_MS = 300;
    /**
     * Built once by the static initializer; SAMPLE_RATE and DURATION_MS are compile-time
     * constants, so createPcm already sees them: 22050 × 300 / 1000 = 6615 samples, 13230 bytes.
     */
    private static final byte[] PCM = createPcm();

    private LoyaltyAcceptedSound() {
    }

    static void play() {
        Thread thread = new Thread(() -> {
            AudioTrack track = null;
            try {
                // Static mode plays from a buffer written in full before play(), so the buffer
                // size is exactly the PCM length.
                track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(SAMPLE_RATE)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build())
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .setBufferSizeInBytes(PCM.length)
                        .build();
                if (track.getState() == AudioTrack.STATE_UNINITIALIZED) {
                    Log.w(TAG, "Acceptance audio track could not initialize");
                    return;
                }
                if (track.write(PCM, 0, PCM.length) != PCM.length) {
                    Log.w(TAG, "Acceptance audio buffer could not be written");
                    return;
                }
                track.play();
                Log.d(TAG, "Acceptance audio playback started on media output");
                // play() returns at once; sleeping 360 ms keeps the track alive until the 300 ms
                // clip has finished, so release in the finally block does not cut it off.
                Thread.sleep(DURATION_MS + 60L);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException error) {
                Log.w(TAG, "Acceptance audio unavailable: "
                        + error.getClass().getSimpleName());
            } finally {
                if (track != null) track.release();
            }
        }, "QualezoLoyaltyConfirmation");
        // Daemon so a pending tone never keeps the process alive, and the sleep happens off the
        // caller's thread.
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] createPcm() {
        int sampleCount = SAMPLE_RATE * DURATION_MS / 1000;
        byte[] pcm = new byte[sampleCount * 2];
        for (int index = 0; index < sampleCount; index += 1) {
            double seconds = index / (double) SAMPLE_RATE;
            // The two notes overlap between 0.105 s and 0.145 s, and the second ends at 0.295 s,
            // inside the 0.3 s clip.
            double sample = note(seconds, 0.0, 0.145, 659.25)
                    + note(seconds, 0.105, 0.190, 880.0);
            sample = Math.max(-1.0, Math.min(1.0, sample));
            // Scales to the signed 16-bit range, then stores it little-endian: low byte first,
            // high byte second.
            short value = (short) Math.round(sample * Short.MAX_VALUE);
            int byteIndex = index * 2;
            pcm[byteIndex] = (byte) value;
            pcm[byteIndex + 1] = (byte) (value >>> 8);
        }
        return pcm;
    }

    /**
     * Returns one note's sample at a time: silent outside [start, start + duration), a linear
     * attack reaching full level after 1/30 of the note, a decay of (1 − progress)^1.7, a 0.18
     * scale, and a harmonic at twice the frequency at 0.17 level. At the middle of a note,
     * progress 0.5 gives decay ≈ 0.308 and envelope ≈ 0.055.
     */
    private static double note(
            double seconds,
            double start,
            double duration,
            double frequency
    ) {
        double progress = (seconds - start) / duration;
        if (progress < 0.0 || progress >= 1.0) return 0.0;
        double attack = Math.min(1.0, progress * 30.0);
        double decay = Math.pow(1.0 - progress, 1.7);
        double envelope = attack * 0.18 * decay;
        double phase = 2.0 * Math.PI * frequency * (seconds - start);
        return envelope * (Math.sin(phase) + Math.sin(phase * 2.0) * 0.17);
    }
}
