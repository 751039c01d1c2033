package settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.ellazo.manager.AccountManager;
import com.openvox.voxcon.R;

import java.util.HashSet;
import java.util.Set;

import app.contact2.AppConfig;
import app.contact2.PortSipEngine;
import app.contact2.SipAccount;
import app.util2.ServiceLocator;

/**
 * The settings screens' store: static access to the one preferences file "setting" that
 * AppConfig keeps, and the push of the stored settings into the SIP engine.
 */
public class SettingsStore {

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
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * The stored set, or null when none is stored.
     */
    public static Set<String> getStringSet(Context context, String key) {
        return prefs(context).getStringSet(key, null);
    }

    public static void putStringSet(Context context, String key, Set<String> values) {
        prefs(context).edit().putStringSet(key, new HashSet<String>(values)).apply();
    }

    /**
     * Whether the locked codecs may be switched like the others; a build switch.
     */
    public static boolean getCodecFlag() {
        Context context = ServiceLocator.getInstance().getContext();
        return context != null && context.getResources().getBoolean(R.bool.codec_unlocked);
    }

    /**
     * Pushes the stored settings the engine takes: the default account's do-not-disturb and its
     * call forwarding (1 on busy, 3 always, each with a target; anything else forwards nothing).
     * The engine drops both when it is released, so the service calls this after each start.
     */
    public static void applySettings(Context context, PortSipEngine engine) {
        SipAccount account = AccountManager.getDefaultAccount(context);
        if (account == null) {
            return;
        }
        engine.setDoNotDisturb(account.isDistributionEnabled());
        int mode = account.getForwardMode();
        String to = account.getForwardTo();
        if ((mode == 1 || mode == 3) && to != null && !to.trim().isEmpty()) {
            engine.enableCallForward(mode == 1, to);
        } else {
            engine.disableCallForward();
        }
    }
}
