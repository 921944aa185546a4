/*
 * Reads and writes string settings in one private preferences file, so they outlive a new start of
 * the activity. apply updates memory at once and writes to disk in the background.
 */
package app.dalvario.dev.services;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesService {
    private final SharedPreferences preferences;

    public SharedPreferencesService(Context context) {
        preferences = context.getSharedPreferences("app.dalvario.dev", Context.MODE_PRIVATE);
    }

    /**
     * Returns "" when nothing is stored under the key.
     */
    public String getStoredValue(String key) {
        return preferences.getString(key, "");
    }

    public void saveStoredValue(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * One editor covers all the keys, so the removals take effect together; keys that are not
     * stored are skipped.
     */
    public void resetSettings(String[] keys) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }
}
