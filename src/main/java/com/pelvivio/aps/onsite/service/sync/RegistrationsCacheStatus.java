package com.pelvivio.aps.onsite.service.sync;

/**
 * <p>
 * Descriptions of local cache status.
 *
 */
public enum RegistrationsCacheStatus {

    /**
     * No cache exists for active event
     */
    CACHE_STATUS_NO_CACHE,

    /**
     * No exists cache, and it is initiating by downloading all registrations.
     */
    CACHE_STATUS_INITIATING,

    /**
     * Cache exists, but there are no registrants
     */
    CACHE_STATUS_EMPTY,

    /**
     * Cache exists, but there are sync's occurring with server.
     */
    CACHE_STATUS_UPDATING,

    /**
     * Cache exists, no syncs occurring.
     */
    CACHE_STATUS_READY
}
