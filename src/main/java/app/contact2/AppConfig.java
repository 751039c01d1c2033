/*
 * Reads and writes single values in the private shared preferences file named by PREFS_NAME,
 * through one shared instance that keeps no state of its own. Every call opens the file again from
 * the given context. Writes use apply, so the new value can be read at once while the file is
 * written to disk in the background.
 */
package app.contact2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide flags and numbers, kept in the shared preferences file "setting" that every settings
 * store of the app reads and writes.
 */
public class AppConfig {
    public static final String PREFS_NAME = "setting";
    private static final AppConfig instance = new AppConfig();

    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * Package-private, so other classes in this package can open the same file.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
