/*
 * Supplies the logging limits passed to Logger.init in OnSiteApplication.onCreate: a file size cap
 * and a maximum entry count.
 */
package com.pelvivio.aps.onsite;

import app.log.LogConfig;

class DefaultCacheConfig implements LogConfig {

    public static LogConfig createDefault() {
        return new DefaultCacheConfig();
    }

    @Override
    public long getMaxFileSize() {
        // 2 * 1024 * 1024 = 2,097,152 bytes.
        return 2 * 1024 * 1024; // about 2 M
    }

    @Override
    public int getMaxEntries() {
        return 10;
    }

}
