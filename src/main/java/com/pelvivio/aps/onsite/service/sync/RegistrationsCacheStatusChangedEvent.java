package com.pelvivio.aps.onsite.service.sync;

/**
 * <p>
 * Indicate there are cache status changed.
 * </p>
 *
 */
public class RegistrationsCacheStatusChangedEvent {

    private RegistrationsCacheStatus status;

    /**
     * Constructed within this package; carries the status computed when it was posted.
     */
    RegistrationsCacheStatusChangedEvent(RegistrationsCacheStatus status) {

        this.status = status;
    }

    public RegistrationsCacheStatus getStatus() {

        return status;
    }
}
