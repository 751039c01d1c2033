package AppGlobals;

/**
 * The preferences screen's name for the settings store: the same file "setting" and the same push
 * into the engine as settings.SettingsStore.
 */
public class SettingsStore extends settings.SettingsStore {
}
