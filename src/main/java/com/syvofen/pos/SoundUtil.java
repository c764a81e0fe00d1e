/*
 * Plays a payment-success sound, preferring a shared SoundPool and falling back to a one-off
 * MediaPlayer. The pool, its sample id and a loaded flag are static and shared by every caller.
 * init builds them once, and playPaymentSuccess calls init itself when the pool is missing.
 * Loading is asynchronous, so the MediaPlayer path plays the same raw resource until the load
 * listener sets the flag, and also whenever SoundPool.play returns 0.
 */
package com.syvofen.pos;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import androidx.annotation.NonNull;

public final class SoundUtil {

    private static final String TAG = "SoundUtil";

    private static SoundPool soundPool;
    /**
     * Stays 0 until load returns an id, and play is attempted only when it is nonzero.
     */
    private static int paymentSuccessSoundId = 0;
    /**
     * Set only by the load listener on status 0 and never cleared.
     */
    private static boolean isLoaded = false;

    private SoundUtil() {}

    public static final SoundUtil INSTANCE = new SoundUtil();

    public final void init(@NonNull Context context) {
        // A non-null pool means init already ran, so repeat calls neither rebuild the pool nor
        // reload the sample.
        if (soundPool != null) {
            return;
        }
        try {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            soundPool = new SoundPool.Builder()
                    .setMaxStreams(2)
                    .setAudioAttributes(audioAttributes)
                    .build();

            if (soundPool != null) {
                // Registered before load is called so the completion callback for the sample
                // cannot be missed.
                soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> {
                    if (status == 0) {
                        isLoaded = true;
                        Log.d(TAG, "SoundPool sample loaded: " + sampleId);
                    } else {
                        Log.w(TAG, "SoundPool sample failed to load with status: " + status);
                    }
                });
            }

            // The application context keeps the pool from holding on to the calling activity.
            paymentSuccessSoundId = soundPool != null
                    ? soundPool.load(context.getApplicationContext(), R.raw.payment_success, 1)
                    : 0;
        } catch (Exception e) {
            Log.e(TAG, "Error initializing SoundPool", e);
        }
    }

    public final void playPaymentSuccess(@NonNull Context context) {
        try {
            // Initialize the SoundPool lazily on first use
            if (soundPool == null) {
                init(context);
            }

            if (isLoaded && paymentSuccessSoundId != 0) {
                int streamId = soundPool != null
                        ? soundPool.play(paymentSuccessSoundId, 1f, 1f, 1, 0, 1f)
                        : 0;
                // SoundPool.play returns 0 when it fails to start a stream.
                if (streamId == 0) {
                    Log.w(TAG, "SoundPool.play returned 0, falling back to MediaPlayer");
                    playViaMediaPlayer(context);
                }
            } else {
                // If SoundPool hasn't loaded yet, fallback to MediaPlayer temporarily
                playViaMediaPlayer(context);
            }
        } catch (Exception e) {
            // Any exception still leads to one MediaPlayer attempt.
            Log.e(TAG, "Error playing payment sound", e);
            playViaMediaPlayer(context);
        }
    }

    private final void playViaMediaPlayer(Context context) {
        try {
            // create returns null when the resource cannot be prepared, and then nothing plays.
            MediaPlayer mp = MediaPlayer.create(context.getApplicationContext(), R.raw.payment_success);
            if (mp != null) {
                mp.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                mp.setVolume(1f, 1f);
                // No reference to the player is kept, so each one releases itself when playback
                // completes.
                mp.setOnCompletionListener(m -> {
                    try { m.release(); } catch (Exception ignored) {}
                });
                mp.start();
            }
        } catch (Exception e) {
            Log.e(TAG, "MediaPlayer fallback playback failed", e);
        }
    }
}
