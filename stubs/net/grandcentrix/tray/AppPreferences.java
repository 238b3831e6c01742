// Stand-in for Tray's AppPreferences, which no registry serves: a small store kept in a SharedPreferences file,
// with only the members the app calls.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    private final SharedPreferences store;

    public AppPreferences(Context context) {
        // Values live in a private SharedPreferences file, not Tray's ContentProvider, so other
        // processes may not see writes.
        store = context.getSharedPreferences("tray", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return store.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return store.getInt(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return store.getString(key, defaultValue);
    }

    public boolean put(String key, boolean value) {
        return store.edit().putBoolean(key, value).commit();
    }

    public boolean put(String key, int value) {
        return store.edit().putInt(key, value).commit();
    }

    public boolean put(String key, String value) {
        return store.edit().putString(key, value).commit();
    }
}
