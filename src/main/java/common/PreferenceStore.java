/*
 * A single shared instance created when the class loads; it adds nothing of its own, so every
 * setting goes through AppConfig.
 */
package common;

import app.contact2.AppConfig;

/**
 * The screens' name for the app's settings: the same preferences file "setting" as AppConfig.
 */
public class PreferenceStore extends AppConfig {
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static final PreferenceStore instance = new PreferenceStore();

    public static PreferenceStore getInstance() {
        return instance;
    }
}
