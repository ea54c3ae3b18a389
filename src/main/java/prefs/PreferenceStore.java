package prefs;

import android.preference.PreferenceManager;

import com.fenvotor.saltim.SaltIMApplication;

/**
 * Reads the app's default SharedPreferences without an injected service, through the application
 * instance; usable once SaltIMApplication.onCreate has set it.
 */
public final class PreferenceStore {

    private PreferenceStore() {
    }

    public static String getString(String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(
                SaltIMApplication.Companion.getInstance().getApplicationContext()).getString(key, defaultValue);
    }
}
