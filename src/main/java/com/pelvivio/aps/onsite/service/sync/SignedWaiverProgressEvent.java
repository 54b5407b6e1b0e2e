/*
 * Carries a progress percentage, given at construction and read back through its getter.
 */
package com.pelvivio.aps.onsite.service.sync;

public class SignedWaiverProgressEvent {
    int progressInPercentage = 0;

    public SignedWaiverProgressEvent(int progressInPercentage) {
        this.progressInPercentage = progressInPercentage;
    }

    public int getProgressInPercentage() {
        return progressInPercentage;
    }
}
