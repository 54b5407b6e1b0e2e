package app.prefs;

/**
 * 基于 PreferenceManager 默认配置的存储接口
 * @see android.preference.PreferenceManager
 */
public interface PrefsStore {
    /**
     * Absent keys read back as false, null or Long.MIN_VALUE (see getters). There is no int getter
     * to pair with putInt2.
     */
    void putInt2(String key,int value);

    void putLong2(String key,long value);

    void putBoolean2(String key,boolean value);

    void putString2(String key,String value);

    void addToStringSet(String key, String value);

    void removeFromStringSet(String key, String value);

    boolean getBoolean2(String key);

    String getString2(String key);

    long getLong2(String key);

    void remove2(String key);

}
