package app.prefs;

/**
 * 基于 PreferenceManager 默认配置的存储接口
 * @see android.preference.PreferenceManager
 */
public interface PrefsStore {
    /**
     * Absent keys read back as false, null or Long.MIN_VALUE (see getters). There is no int getter
     * to pair with putInt.
     */
    void putInt(String key,int value);

    void putLong(String key,long value);

    void putBoolean(String key,boolean value);

    void putString(String key,String value);

    void addToStringSet(String key, String value);

    void removeFromStringSet(String key, String value);

    boolean getBoolean(String key);

    String getString(String key);

    long getLong(String key);

    void remove(String key);

}
