/*
 * Holds at most one ringtone and one tone generator in a single shared instance. Every method is
 * synchronized, so start and stop calls from different threads cannot interleave. refreshRinging
 * always stops the current ringtone before it starts a new one. The ringback methods create one
 * generator on start and release it on stop.
 */
package app.util2;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.text.TextUtils;

import settings.SettingsStore;

/**
 * Plays the ringtone of an incoming call and the ringback tone of an outgoing one.
 */
public class AlertPlayer {
    private static final AlertPlayer instance = new AlertPlayer();
    private Ringtone ringtone;
    private ToneGenerator ringback;

    public static AlertPlayer getInstance() {
        return instance;
    }

    /**
     * Starts the ringtone again from its beginning.
     */
    public synchronized void refreshRinging() {
        // Stopping first keeps two ringtones from playing at once.
        stopRinging();
        Context context = ServiceLocator.getInstance().getContext();
        // the call ringtone picked in the preferences, else the system's
        String picked = SettingsStore.getString(context, "retewt", "");
        // An empty pick falls back to the system default ringtone; getRingtone can return null,
        // which the check below allows for.
        ringtone = RingtoneManager.getRingtone(context, TextUtils.isEmpty(picked)
                ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) : Uri.parse(picked));
        if (ringtone != null) {
            ringtone.play();
        }
    }

    public synchronized void stopRinging() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }

    /**
     * Starts the ringback tone, which repeats until stopped.
     */
    public synchronized void startLoopRingtone() {
        // A second start while the tone is playing does nothing, so only one generator exists at a
        // time.
        if (ringback == null) {
            // Half of the maximum volume on the voice call stream, so the tone also follows the
            // call volume.
            ringback = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME / 2);
            ringback.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        }
    }

    public synchronized void stopLoopRingtone() {
        if (ringback != null) {
            ringback.stopTone();
            // release frees the generator, so the next start builds a new one.
            ringback.release();
            ringback = null;
        }
    }
}
