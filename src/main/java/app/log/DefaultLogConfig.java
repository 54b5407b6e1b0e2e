/*
 * Supplies fixed logging limits: write batches of 10 entries, and archive the log file once it
 * exceeds 204 KiB (208,896 bytes).
 */
package app.log;

class DefaultLogConfig implements LogConfig {
    private static final int MAX_ENTRIES = 10;
    private static final long MAX_FILESIZE = 204 * 1024;

    DefaultLogConfig() {
    }

    @Override
    public int getMaxEntries() {
        return MAX_ENTRIES;
    }

    @Override
    public long getMaxFileSize() {
        return MAX_FILESIZE;
    }

}
