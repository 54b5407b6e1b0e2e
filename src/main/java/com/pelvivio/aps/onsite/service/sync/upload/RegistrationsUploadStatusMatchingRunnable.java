/*
 * Runs a single local-storage call, checkAllUploadedDataSucceedOnAwe, for the event ID given at
 * construction; what that check reads or changes is decided by the storage object.
 */
package com.pelvivio.aps.onsite.service.sync.upload;

import com.pelvivio.aps.onsite.service.LocalDataStorageInterface;

public class RegistrationsUploadStatusMatchingRunnable implements Runnable {
    private LocalDataStorageInterface localDataStorage;
    private String mEventId;

    public RegistrationsUploadStatusMatchingRunnable(LocalDataStorageInterface localDataStorage, String eventId) {
        this.localDataStorage = localDataStorage;
        this.mEventId = eventId;
    }

    @Override
    public void run() {
        localDataStorage.checkAllUploadedDataSucceedOnAwe(mEventId);
    }
}
