/*
 * Reads and writes the settings screens' values and hands them to the SIP engine. Booleans and
 * ints go through AppConfig, while strings and sets are read and written directly on the same
 * SharedPreferences file. applySettings reads each value with the resource default the screens
 * use, then sets codecs, audio, network and video options on the engine. The default account, when
 * there is one, adds do-not-disturb and forwarding. enabledCodecs rebuilds the codec screen's
 * list, ordering and locked state included, so that the engine gets the same codecs the screen
 * shows.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ellazo.manager.AccountManager;
import com.openvox.voxcon.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.contact2.AppConfig;
import app.contact2.PortSipEngine;
import app.contact2.SipAccount;
import app.util2.ParsedItem;
import app.util2.ServiceLocator;

/**
 * The settings screens' store: static access to the one preferences file "setting" that
 * AppConfig keeps, and the push of the stored settings into the SIP engine.
 */
public class SettingsStore {

    /**
     * Package-private, for code that needs the SharedPreferences object itself.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return AppConfig.getInstance().getBoolean(context, key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        AppConfig.getInstance().putBoolean(context, key, value);
    }

    public static int getInt(Context context, String key, int defValue) {
        return AppConfig.getInstance().getInt(context, key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        AppConfig.getInstance().putInt(context, key, value);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply writes in the background, and a read right after it already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * The stored set, or null when none is stored.
     */
    public static Set<String> getStringSet(Context context, String key) {
        return prefs(context).getStringSet(key, null);
    }

    public static void putStringSet(Context context, String key, Set<String> values) {
        // A copy of the set is stored, so later changes to the caller's set do not reach the
        // stored value.
        prefs(context).edit().putStringSet(key, new HashSet<String>(values)).apply();
    }

    /**
     * Whether the locked codecs may be switched like the others; a build switch.
     */
    public static boolean getCodecFlag() {
        Context context = ServiceLocator.getInstance().getContext();
        // Without a context from the ServiceLocator the flag reads as false.
        return context != null && context.getResources().getBoolean(R.bool.codec_unlocked);
    }

    /**
     * Pushes the stored settings the engine takes, with the defaults the settings screens show: the
     * enabled codecs in the codec screen's order, the preferences screen's audio processing, gains,
     * RTP port, video resolution, SRTP and early media, then the default account's do-not-disturb
     * and its call forwarding (1 on busy, 3 always, each with a target; anything else forwards
     * nothing). The engine drops them all when it is released, so the service calls this after
     * each start.
     */
    public static void applySettings(Context context, PortSipEngine engine) {
        // Each list is cleared first, so a second call replaces the codecs rather than adding
        // duplicates.
        engine.clearAudioCodecs();
        for (String codec : enabledCodecs(context, "jfhgjghj", R.array.audio_codecs)) {
            engine.addAudioCodec(codec);
        }
        engine.clearVideoCodecs();
        for (String codec : enabledCodecs(context, "gfhdfh", R.array.video_codecs)) {
            engine.addVideoCodec(codec);
        }
        Resources res = context.getResources();
        engine.setEchoCancellation(getBoolean(context, "nvweqiw", res.getBoolean(R.bool.prefrence_aec_default)));
        engine.setComfortNoise(getBoolean(context, "afssafdf", res.getBoolean(R.bool.prefrence_cng_default)));
        engine.setNoiseReduction(getBoolean(context, "43vv43ew", res.getBoolean(R.bool.prefrence_nr_default)));
        engine.setVoiceActivityDetection(getBoolean(context, "fewfaf", res.getBoolean(R.bool.prefrence_vad_default)));
        engine.setAutoGainControl(getBoolean(context, "sdgdsgs", res.getBoolean(R.bool.prefrence_agc_default)));
        engine.setMicrophoneGain(getInt(context, "4reifdjk8", 100));
        engine.setSpeakerGain(getInt(context, "4389dfkn", 100));
        engine.setRtpPort(getInt(context, "foidsafoja", res.getInteger(R.integer.prefrence_rtpport_default)));
        // The stored index picks a size packed as (height << 16) | width
        int[] sizes = res.getIntArray(R.array.videoresolution_value);
        int index = getInt(context, "eurowquroqw", res.getInteger(R.integer.prefrence_video_resolution_default));
        // A stored index outside the array falls back to the default index.
        int size = sizes[index >= 0 && index < sizes.length ? index
                : res.getInteger(R.integer.prefrence_video_resolution_default)];
        // Worked through: a packed value of (720 << 16) | 1280 gives width 1280 and height 720.
        // The unsigned shift keeps the height from turning negative when the top bit is set.
        engine.setVideoResolution(size & 0xffff, size >>> 16);
        engine.setSrtpPolicy(getInt(context, "tyuru", res.getInteger(R.integer.prefrence_srtp_default)));
        engine.setEarlyMedia(getBoolean(context, "dsfhfa", res.getBoolean(R.bool.prefrence_earlymedia_default)));

        SipAccount account = AccountManager.getDefaultAccount(context);
        // With no default account, the codec and media settings are still applied, and
        // do-not-disturb and forwarding are left as the engine has them.
        if (account == null) {
            return;
        }
        engine.setDoNotDisturb(account.isDistributionEnabled());
        int mode = account.getForwardMode();
        String to = account.getForwardTo();
        // A blank target, one of spaces only, counts as none and turns forwarding off.
        if ((mode == 1 || mode == 3) && to != null && !to.trim().isEmpty()) {
            // The first argument is true only for mode 1.
            engine.enableCallForward(mode == 1, to);
        } else {
            engine.disableCallForward();
        }
    }

    /**
     * The labels of the codecs the codec screen shows switched on, in its order: the stored set
     * (or the resource defaults when none is stored), locked codecs counting only when the codec
     * flag unlocks them.
     */
    static List<String> enabledCodecs(Context context, String key, int defaults) {
        Set<String> stored = getStringSet(context, key);
        // A stored but empty set is treated like no set, and the resource defaults are used.
        List<ParsedItem> items = stored != null && stored.size() > 0 ? ParsedItem.parseSet(stored)
                : ParsedItem.parseArray(context.getResources().getStringArray(defaults));
        boolean unlocked = getCodecFlag();
        for (ParsedItem item : items) {
            if (item.isLocked()) {
                // Only locked items are changed. Their hidden flag follows the codec flag, and the
                // other items keep what their parsed text gave.
                item.setHidden(unlocked);
            }
        }
        // A null comparator sorts by ParsedItem's natural ordering, which gives the screen's
        // order.
        Collections.sort(items, null);
        List<String> labels = new ArrayList<String>();
        for (ParsedItem item : items) {
            if (item.isVisible()) {
                labels.add(item.getLabel());
            }
        }
        return labels;
    }
}
