/*
 * Starts the upload of locally changed registrations for one event by handing two tasks to a
 * caller-supplied Executor. One task sends head shots and signatures. The other posts updated
 * registration records under the action "updateRegistrationStatus". Each task gets its own
 * RegistrationsSyncStatusHandler wrapping the same listener and event ID, so the listener hears
 * start and finish signals from both tasks.
 */
package com.pelvivio.aps.onsite.service.sync.upload;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.http.OnSiteHttpClient;
import com.pelvivio.aps.onsite.service.LocalDataStorageInterface;
import com.pelvivio.aps.onsite.service.sync.RegistrationsSyncStatusHandler;

import app.log.Logger;

import java.util.concurrent.Executor;

/**
 * This class handles uploading of registrations which have been checked in
 * and updated. It uses RegistrationsUploadRunnable which extends from ServiceOnlineRunnableBase
 * to perform the actual http upload.
 *
 * @see RegistrationsUploadRunnable
 * @see ServiceOnlineRunnableBase
 * @see RegistrationsSyncStatusListener
 */
public class RegistrationsCacheUploadHelper {

    private RegistrationsSyncStatusListener mListener;
    private String mEventId;
    private Executor mExecutor;
    private OnSiteHttpClient httpClient;

    public RegistrationsCacheUploadHelper(RegistrationsSyncStatusListener listener,
                                          String eventId, Executor executor) {
        Logger.info(this.getClass(), "Constructor called");
        mListener = listener;
        mEventId = eventId;
        mExecutor = executor;

        // One HTTP client is built here from the application context and reused by every later
        // uploadRegistrations call.
        httpClient = OnSiteHttpClient.create(OnSiteApplication.getInstance().getApplicationContext());
        Logger.info(this.getClass(), "Constructor finished");
    }

    private LocalDataStorageInterface getLocalDataStorageInterface() {
        // Looked up on each call rather than kept in a field, so each upload uses whatever storage
        // the running service holds at that moment.
        return OnSiteApplication.getInstance().getService().getLocalDataStorage();
    }

    public void uploadRegistrations() {
        Logger.info(this.getClass(), "uploadRegistrations");
        // Which task runs first, and whether the two overlap, depends on the Executor passed to
        // the constructor.
        mExecutor.execute(new UploadHeadShootAndFingerPrintRunnable(new RegistrationsSyncStatusHandler(mListener, mEventId)));
        mExecutor.execute(new RegistrationsUploadRunnable(httpClient,
                                                          new RegistrationsSyncStatusHandler(mListener, mEventId),
                                                          getLocalDataStorageInterface(),
                                                          "updateRegistrationStatus",
                                                          mEventId));
    }
}
