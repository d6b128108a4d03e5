package unnamed;

import android.content.SharedPreferences;

import java.util.Map;

/**
 * The app's key-value storage over SharedPreferences; putString has written the value when it
 * returns, so the order of the service's writes holds.
 */
public final class KeyValueStore {
    public final SharedPreferences preferences;

    public KeyValueStore(SharedPreferences preferences) { this.preferences = preferences; }

    public Map<String, ?> getAll() { return preferences.getAll(); }

    /**
     * A key never written gives null rather than an empty string.
     */
    public String getString(String key) { return preferences.getString(key, null); }

    /**
     * commit, unlike apply, writes before it returns, which the ordering in the class comment
     * rests on.
     */
    public void putString(String key, String value) { preferences.edit().putString(key, value).commit(); }
}
