/*
 * Plays a short beep on the notification stream and a vibration as recognition feedback; start and
 * stop bracket the tone generator's life, and alert uses whichever of the two outputs is enabled
 * and present.
 */
package app.scanview;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * Beeps and vibrates when a code is recognized. The beep's tone generator exists while the camera
 * runs (start to stop).
 */
public class Feedback {

    private static final int BEEP_MS = 150;
    private static final int VIBRATE_MS = 200;

    private final Vibrator vibrator;
    private ToneGenerator toneGenerator = null;
    private boolean beepEnabled = true;
    private boolean vibrateEnabled = true;

    public Feedback(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void start(Context context) {
        // The null check makes repeated start calls keep a single generator.
        if (toneGenerator == null) {
            try {
                // On a RuntimeException toneGenerator stays null, so alert only vibrates until a
                // later start succeeds.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            } catch (RuntimeException e) {
                // the audio system refused a tone generator: no beep
                toneGenerator = null;
            }
        }
    }

    public void stop() {
        if (toneGenerator != null) {
            // Releasing frees the generator's audio resources; nulling it lets the next start
            // build a fresh one.
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    /**
     * vibrate(long) is deprecated on newer API levels, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    public void alert() {
        if (beepEnabled && toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS);
        }
        // The vibrator is null when the service is missing, and hasVibrator skips devices without
        // the hardware.
        if (vibrateEnabled && vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VIBRATE_MS);
        }
    }

    public void setBeepEnabled(boolean enabled) {
        beepEnabled = enabled;
    }

    public void setVibrateEnabled(boolean enabled) {
        vibrateEnabled = enabled;
    }
}
