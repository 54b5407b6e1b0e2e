package com.pelvivio.aps.onsite.service.sync;

/**
 * Per-event contract for keeping registrations synced between local storage and the server and
 * reporting cache status.
 */
public interface RegistrationsCache {

    /**
     * Get the current event id.
     */
    String getCurrentEventId();

    /**
     * Get current cache status.
     */
    RegistrationsCacheStatus getCurrentCacheStatus();

    /**
     * Ask cache manager to ensure syncing registrations between local data and remote server.
     */
    void startSyncingRegistrations();

    /**
     * Ask cache manager to stop syncing registrations.
     */
    void stopSyncingRegistrations();

    /**
     * Ask cache manager to download all registrations again.
     */
    void reDownloadAllRegistrations();

}
