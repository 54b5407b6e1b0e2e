/*
 * PrefsStore over the context's default SharedPreferences. Every write goes through apply(), so
 * memory is updated at once and the disk write happens in the background. Reads return fixed
 * defaults for absent keys. The string-set methods copy the stored set before changing it, then
 * write the copy back.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.collection.ArraySet;

import java.util.HashSet;
import java.util.Set;

class SharedPrefsStore implements PrefsStore {

    /**
     * Held for the store's lifetime; ServerEnvManager passes the Application here.
     */
    private Context context;


    SharedPrefsStore(Context context) {
        this.context = context;
    }

    private SharedPreferences preferences() {
        // Looked up on each call; Android caches the instance per file, so every method works on
        // the same preferences.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void putInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    @Override
    public void putLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    @Override
    public void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    @Override
    public boolean getBoolean(String key) {
        return preferences().getBoolean(key, false);
    }


    @Override
    public String  getString(String key) {
        return preferences().getString(key, null);
    }


    @Override
    public long getLong(String key) {
        // Long.MIN_VALUE marks an absent key, so a stored 0 can be told apart from "never set".
        return preferences().getLong(key, Long.MIN_VALUE);
    }

    @Override
    public void remove(String key) {
        SharedPreferences preferences = preferences();
        // Skips opening an editor when there is nothing to remove.
        if (!preferences.contains(key)) {
            return;
        }
        preferences.edit().remove(key).apply();
    }

    @Override
    public void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    @Override
    public void addToStringSet(String key, String value) {
        SharedPreferences preferences = preferences();
        // 复制一份，避免修改 SharedPreferences 返回的集合导致变更不被保存
        Set<String> set = new HashSet<>(preferences.getStringSet(key, new ArraySet<String>()));
        // A missing key starts from an empty set, so the first add stores {value}; adding a value
        // already present changes nothing but still writes.
        set.add(value);
        preferences.edit().putStringSet(key, set).apply();
    }

    @Override
    public void removeFromStringSet(String key, String value) {
        SharedPreferences preferences = preferences();
        Set<String> stringSet = preferences.getStringSet(key, null);
        if (stringSet == null) {
            return;
        }
        stringSet = new HashSet<>(stringSet);
        stringSet.remove(value);
        // An emptied set removes the key, so an empty set and a missing key both read back as
        // absent.
        if (stringSet.isEmpty()) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putStringSet(key, stringSet).apply();
        }


    }
}
