/*
 * Keeps one event's local registration cache in step with the server by scheduling downloads and
 * uploads and posting the cache status on the EventBus. startSyncingRegistrations registers for
 * bus events and creates a single-thread executor and the download and upload helpers, then either
 * downloads everything (no local data) or starts the timers. stopSyncingRegistrations undoes this
 * and closes the event database. When a push token exists, no periodic download timer is posted
 * and downloads come from bus events. Otherwise a Handler timer backs off from 60 s to 300 s. The
 * helper listeners flip isSyncing, which together with local data availability decides each posted
 * status.
 */
package com.pelvivio.aps.onsite.service.sync;

import android.os.Handler;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.network.NetworkStatusChangedEvent;
import com.pelvivio.aps.onsite.service.LocalDataStorageInterface;
import com.pelvivio.aps.onsite.service.RootEventReportFromUserEvent;
import com.pelvivio.aps.onsite.service.model.RootEventReportFromAgencyUpdatedEvent;
import com.pelvivio.aps.onsite.service.sync.regdownload.RegistrationsCacheDownloadHelper;
import com.pelvivio.aps.onsite.service.sync.regdownload.RegistrationsDownloadStatusListener;
import com.pelvivio.aps.onsite.service.sync.upload.RegistrationUpdatedFromRegistrationOrCheckIn;
import com.pelvivio.aps.onsite.service.sync.upload.RegistrationsCacheUploadHelper;
import com.pelvivio.aps.onsite.service.sync.upload.RegistrationsSyncStatusListener;
import com.pelvivio.aps.onsite.service.sync.upload.RegistrationsUploadStatusMatchingRunnable;

import app.log.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * <p>
 * Manager class to hide all detail implementation of registrations caching to local.
 * </p>
 *
 */
public class RegistrationsCacheImp implements RegistrationsCache {

    /**
     * Base period for the first download fire, the upload timer, the minimum gap between downloads
     * and the delayed retry; the download timer multiplies it by increasingCount.
     */
    private static final int DEFAULT_TIMER_PERIOD = 1000 * 30;   // 30s
    private static final int MAXIMUM_COUNT = 10;

    /**
     * The Handler is created in the constructor, so it uses the constructing thread's Looper; that
     * thread must have one.
     */
    private Handler downloadTimer;
    private Runnable downloadTimerRunnable;
    private Handler uploadTimer;
    private Runnable uploadTimerRunnable;

    private ExecutorService executorService;

    /**
     * NOTE: download Timer period increase with idle time.
     */
    private int increasingCount = 1;

    /**
     * Holds at most one pending delayed download, used only in push-notification mode.
     */
    private Handler downloadDelayTimer;
    private Runnable downloadDelayRunnable;
    /**
     * Set on each completed download; null until then, which lets the first download through the
     * 30 s gap check.
     */
    private Date previousDownloadCompletedDate;

    private String eventId;
    private LocalDataStorageInterface mLocalDataStorage;
    private RegistrationsCacheDownloadHelper downloadHelper;
    private RegistrationsCacheUploadHelper uploadHelper;
    /**
     * Set true by either helper's start callback and false by any fail, success or completion
     * callback; getCurrentCacheStatus reads it.
     */
    private boolean isSyncing = false;

    /**
     * The first completed download whose stored timeStamp differs from this starting value counts
     * as new data and resets the backoff.
     */
    private String previousTimestamp = "2000-01-01 00:00:00.000";

    /**
     * Upload results only toggle isSyncing and repost the status; performance reports are ignored.
     */
    private RegistrationsSyncStatusListener uploadSyncStatusListener = new RegistrationsSyncStatusListener() {

        @Override
        public void requestStarted(String eventId) {

            isSyncing = true;
            Logger.info(getClass(), "Event: " + eventId + " Sync service request started.");
            notifyCacheStatusChanged(eventId);

        }

        @Override
        public void requestPerformanceInformationReceived(String eventId, String performanceReport) {
        }

        @Override
        public void requestFailed(String eventId, int errorCode) {
            // Error handling - unable to sync registrations
            isSyncing = false;

            Logger.d(getClass(), "Event: " + eventId + " Sync failed: " + errorCode);
            notifyCacheStatusChanged(eventId);
        }

        @Override
        public void requestSucceeded(String eventId) {
            isSyncing = false;
            Logger.info(getClass(), "Event: " + eventId + " Sync succeeded");
            notifyCacheStatusChanged(eventId);
        }
    };

    private RegistrationsDownloadStatusListener downloadStatusListener = new RegistrationsDownloadStatusListener() {

        @Override
        public void downloadStart(String eventId) {
            // download registrations start
            isSyncing = true;
            Logger.info(getClass(), "Event: " + eventId + " download request started.");
            notifyCacheStatusChanged(eventId);
        }

        @Override
        public void downloadFailed(String eventId, int errorCode) {
            // Error handling - unable to sync registrations
            isSyncing = false;
            Logger.d(getClass(), "Event: " + eventId + " download failed: " + errorCode);
            notifyCacheStatusChanged(eventId);
        }

        @Override
        public void downloadCompleted(String eventId) {
            // download completed, upload local update if needed
            previousDownloadCompletedDate = new Date();
            isSyncing = false;

            Logger.info(getClass(), "Event: " + eventId + " download completed");
            notifyCacheStatusChanged(eventId);

            // check timestamp, if timestamp changed, reset timer
            String currentDownloadTimestamp = mLocalDataStorage.getFromEventLocal(eventId, "timeStamp");
            Logger.info(getClass(), "Previous download timestamp: " + previousTimestamp + ", current download timestamp: " + currentDownloadTimestamp);
            if (!previousTimestamp.equals(currentDownloadTimestamp)) {

                previousTimestamp = currentDownloadTimestamp;
                increasingCount = 1;

                // reset timer
                Logger.info(getClass(), "download timestamp changed, reset download timer");
                startDownloadRegistrationsTimerTask();
            }

            // check if need re-upload local updates again
            if (executorService != null) {
                // After each completed download, a matching task is queued on the single-thread
                // executor. It is skipped once stopSyncingRegistrations has set the executor to
                // null.
                executorService.execute(new RegistrationsUploadStatusMatchingRunnable(mLocalDataStorage, eventId));
            }
        }

    };

    /**
     * Only the download timer is built here; nothing syncs until startSyncingRegistrations is
     * called.
     */
    public RegistrationsCacheImp(String eventId) {

        this.eventId = eventId;
        mLocalDataStorage = OnSiteApplication.getInstance().getService().getLocalDataStorage();

        createDownloadRegistrationsTimer();
    }

    private void createDownloadRegistrationsTimer() {

        downloadTimer = new Handler();
        // Each fire increments the count, capped at 10, before rescheduling. After the first 30 s
        // fire the count becomes 2 (60 s), then 3 (90 s), up to 10 (300 s).
        downloadTimerRunnable = new Runnable() {
            public void run() {
                Logger.info(getClass(), "Download task timer expired, notify start download");
                downloadRegistrations();

                // figure download timer time
                increasingCount++;
                if (increasingCount > 10) {
                    increasingCount = 10;
                }

                downloadTimer.postDelayed(downloadTimerRunnable, DEFAULT_TIMER_PERIOD * increasingCount);

                Logger.info(getClass(), "Current download timer period: " + DEFAULT_TIMER_PERIOD * increasingCount / 1000 + " seconds");
            }
        };

    }

    /**
     * Three gates apply in order: offline, no local data, and less than 30 s since the last
     * completed download. Inside that window, push mode defers by 30 s and timer mode drops the
     * call, since its timer fires again anyway. A null helper after stop or going offline means no
     * download.
     */
    private synchronized void downloadRegistrations() {

        if (!OnSiteApplication.isOnline()) {
            Logger.info(getClass(), "Download registrations for no network connection");
            return;
        }

        if (!mLocalDataStorage.isLocalDataAvailable()) {
            Logger.info(getClass(), "Local cache is not available, skip it");
            return;
        }

        if (isDownloadClosedToPrevious()) {
            Logger.info(getClass(), "Previous download finished time less than 30 seconds");

            if (isGooglePlayServiceAvailable()) {
                // notification mode, if download closed to previous, try it later
                Logger.info(getClass(), "Notification mode, try to delay it");
                downloadRegistrationsDelay();
            } else {
                Logger.info(getClass(), "Timer mode, skip it");
            }

        } else {
            // Dropping the references means the next deferral creates a fresh Handler and has
            // nothing to cancel.
            downloadDelayTimer = null;
            downloadDelayRunnable = null;

            if (downloadHelper != null) {
                downloadHelper.downloadLatestUpdatedRegistrations();
            }
        }

    }

    /**
     * Cancels any waiting deferral first, so at most one delayed download is pending. When it
     * fires after 30 s it passes through the same gates again, so it may defer again.
     */
    private void downloadRegistrationsDelay() {

        if (downloadDelayTimer != null && downloadDelayRunnable != null) {
            Logger.info(getClass(), "Already has one download operation waiting, delete it");
            downloadDelayTimer.removeCallbacks(downloadDelayRunnable);
        }

        downloadDelayTimer = new Handler();
        downloadDelayRunnable = new Runnable() {
            public void run() {
                Logger.info(getClass(), "Download delay timer timeout, start download");
                downloadRegistrations();
            }
        };

        downloadDelayTimer.postDelayed(downloadDelayRunnable, 1000 * 30);
    }

    /**
     * Adds 30 s to the last completion time and checks whether that is still in the future. A
     * completion 20 s ago gives true; one exactly 30 s ago gives false, because after is strict.
     */
    private boolean isDownloadClosedToPrevious() {

        if (previousDownloadCompletedDate == null) {
            return false;
        }

        Date currentDate = new Date();
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTime(currentDate);

        Calendar previousCal = Calendar.getInstance();
        previousCal.setTime(previousDownloadCompletedDate);
        previousCal.add(Calendar.SECOND, (int) (DEFAULT_TIMER_PERIOD / 1000));

        return previousCal.after(currentCal);
    }

    /**
     * if google play token not empty, assuming push notifications work well
     */
    private boolean isGooglePlayServiceAvailable() {

        // Runs on every call, so download mode follows the token's current value rather than one
        // fixed at startup.
        String googlePlayToken = OnSiteApplication.getInstance().getModelManager().getNotificationModel().getGcmToken();
        return (googlePlayToken != null && !googlePlayToken.isEmpty());
    }

    /**
     * The status is recomputed when posted, not passed in, so subscribers always get the latest
     * combination of isSyncing and local data.
     */
    private void notifyCacheStatusChanged(String eventID) {

        if (!eventID.equals(getCurrentEventId())) {
            // Only concern about current event updates
            return;
        }

        RegistrationsCacheStatus cacheStatus = getCurrentCacheStatus();
        EventBus.getDefault()
                .post(new RegistrationsCacheStatusChangedEvent(cacheStatus));
    }

    private void notifyPerformanceInformationReceived(String eventId, String performanceReport) {

        if (!eventId.equals(getCurrentEventId())) {
            // Only concern about current event reports
            return;
        }

        EventBus.getDefault().post(
                new RegistrationsCachePerformanceReportEvent(performanceReport));
    }

    @Override
    public RegistrationsCacheStatus getCurrentCacheStatus() {

        // Order matters: an empty event id gives NO_CACHE. Syncing with no local data gives
        // INITIATING, and this check must come before the plain syncing check, which gives
        // UPDATING. Otherwise the registrant count decides between EMPTY and READY.
        if ("".equals(eventId)) {
            Logger.d(getClass(), "No active event status request: NO_CACHE");
            return RegistrationsCacheStatus.CACHE_STATUS_NO_CACHE;
        }

        if (!mLocalDataStorage.isLocalDataAvailable() && isSyncing) {
            return RegistrationsCacheStatus.CACHE_STATUS_INITIATING;
        }

        // When there are any syncs going on, the local cache is also updating.
        if (isSyncing) {
            return RegistrationsCacheStatus.CACHE_STATUS_UPDATING;
        }

        RegistrationsCacheStatus status;
        if (mLocalDataStorage.isLocalDataAvailable()) {
            int localRegistrationsCount = mLocalDataStorage.getTotalRegistrantsCountInLocalCache(eventId);
            status = (localRegistrationsCount == 0) ?
                    RegistrationsCacheStatus.CACHE_STATUS_EMPTY :
                    RegistrationsCacheStatus.CACHE_STATUS_READY;
        } else {
            status = RegistrationsCacheStatus.CACHE_STATUS_NO_CACHE;
        }

        Logger.info(getClass(), "Event: " + eventId + " CatchStatus: " + status);
        return status;
    }

    /**
     * Called when event report from user was updated.
     *
     * @param rootEventUpdatedEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventReportFromUserUpdate(RootEventReportFromUserEvent rootEventUpdatedEvent) {
        Logger.info(getClass(), "Event: " + getCurrentEventId() + " user event updated.");

        // A user event report resets the backoff, downloads right away (still gated) and restarts
        // the timer with a fresh 30 s first delay.
        increasingCount = 1;

        downloadRegistrations();
        startDownloadRegistrationsTimerTask();
    }

    /**
     * Use to notify new data available from server for agency user.
     *
     * @param rootEventUpdatedEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventReportUpdate(RootEventReportFromAgencyUpdatedEvent rootEventUpdatedEvent) {
        Logger.d(getClass(), "Event: " + getCurrentEventId() + " notification event updated.");

        // Agency notifications only trigger a gated download; the backoff and the timer are left
        // alone.
        downloadRegistrations();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onNetworkStatusChanged(NetworkStatusChangedEvent nricEvent) {
        Logger.info(getClass(), "Network status change received.");

        // Going offline stops both timers and discards the download helper; the upload helper and
        // executor are kept. After an offline period, the immediate download below finds
        // downloadHelper null and does nothing, and startSyncingRegistrations then recreates the
        // helper.
        if (OnSiteApplication.isOnline()) {
            Logger.info(getClass(), "Network status available.");

            increasingCount = 1;

            // Try download all updated registrations if network become available
            downloadRegistrations();

            // resume upload when network status change to available.
            startSyncingRegistrations();

        } else {
            Logger.info(getClass(), "Network status not available.");

            stopDownloadRegistrationsTimerTask();
            stopUploadLocalRegistrationsTimerTask();

            if (downloadHelper != null) {
                downloadHelper.stop();
                downloadHelper = null;
            }

        }
    }

    /**
     * Called when check in flow operations occurred.
     *
     * @param rawUpdatedEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRegistrationCheckInUpdate(RegistrationUpdatedFromRegistrationOrCheckIn rawUpdatedEvent) {
        Logger.d(getClass(), "Event: " + getCurrentEventId() + " check in flow operations.");
        // Each check-in change uploads right away, on top of the 30 s periodic upload.
        uploadLocalRegistrations();
    }

    @Override
    public synchronized void reDownloadAllRegistrations() {
        if (!OnSiteApplication.isOnline()) {
            Logger.info(getClass(), "Download all registrations skipped for no network connection");
            return;
        }

        if (downloadHelper != null) {
            downloadHelper.cleanLocalRegistrations();
            downloadHelper.downloadAllRegistrations();
        }
    }

    @Override
    public void startSyncingRegistrations() {
        //If local cache is not available, initiate a one time sync

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault()
                    .register(this);
        }

        // A single thread runs the upload work and the matching tasks one at a time, in the order
        // they were submitted.
        if (executorService == null) {
            executorService = Executors.newSingleThreadExecutor();
        }

        if (downloadHelper == null) {
            downloadHelper = new RegistrationsCacheDownloadHelper(downloadStatusListener, eventId,
                    mLocalDataStorage);
        }

        if (uploadHelper == null) {
            uploadHelper = new RegistrationsCacheUploadHelper(uploadSyncStatusListener, eventId,
                    executorService);
        }

        // if error occurred when re-enter the view, there may be no cache data and no download queue
        if (!mLocalDataStorage.isLocalDataAvailable()) {
            downloadHelper.downloadAllRegistrations();
        } else {

            startDownloadRegistrationsTimerTask();
            startUploadLocalRegistrationsTimerTask();
        }
    }

    private void startDownloadRegistrationsTimerTask() {

        // Push mode returns without posting, and it does not remove a timer callback that was
        // posted earlier.
        if (isGooglePlayServiceAvailable()) {

            Logger.info(getClass(), "Found token from Google play, enter NOTIFICATION mode");
            return;

        } else {
            Logger.info(getClass(), "Not found token from Google play, enter TIMER mode");

            // remove pending task firstly
            downloadTimer.removeCallbacks(downloadTimerRunnable);

            // starting download task
            downloadTimer.postDelayed(downloadTimerRunnable, DEFAULT_TIMER_PERIOD);
        }

    }

    private void startUploadLocalRegistrationsTimerTask() {

        // The non-null Handler marks the timer as running. stopUploadLocalRegistrationsTimerTask
        // nulls it so a later start can recreate it.
        if (uploadTimer != null) {
            return;
        }

        uploadTimer = new Handler();
        uploadTimerRunnable = new Runnable() {
            public void run() {
                Logger.info(getClass(), "Upload task timer expired, notify start upload");
                uploadLocalRegistrations();

                // The upload period stays fixed at 30 s with no backoff.
                uploadTimer.postDelayed(uploadTimerRunnable, DEFAULT_TIMER_PERIOD);
            }
        };

        // starting upload task
        uploadTimer.postDelayed(uploadTimerRunnable, DEFAULT_TIMER_PERIOD);
    }

    @Override
    public void stopSyncingRegistrations() {

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault()
                    .unregister(this);
        }

        stopDownloadRegistrationsTimerTask();
        stopUploadLocalRegistrationsTimerTask();

        if (executorService != null) {
            // shutdownNow discards queued tasks and interrupts the running one. A shut-down
            // executor accepts no new tasks, so it is set to null for startSyncingRegistrations to
            // replace.
            executorService.shutdownNow();
            executorService = null;
        }

        if (downloadHelper != null) {
            downloadHelper.stop();
            downloadHelper = null;
        }

        // The upload helper was built on the old executor, so it is dropped with it.
        uploadHelper = null;

        if (eventId != null && !eventId.isEmpty()) {
            mLocalDataStorage.closeDatabaseForEvent(eventId);
        }

        if (downloadDelayTimer != null && downloadDelayRunnable != null) {
            downloadDelayTimer.removeCallbacks(downloadDelayRunnable);
        }
    }

    private void stopDownloadRegistrationsTimerTask() {

        // downloadTimer is created in the constructor, so it is never null here.
        downloadTimer.removeCallbacks(downloadTimerRunnable);
    }

    private void stopUploadLocalRegistrationsTimerTask() {

        if (uploadTimer != null) {
            uploadTimer.removeCallbacks(uploadTimerRunnable);
            uploadTimer = null;
        }
    }

    /**
     * Shares the object's monitor with downloadRegistrations and reDownloadAllRegistrations, so
     * upload and download triggers never run at the same time.
     */
    private synchronized void uploadLocalRegistrations() {
        if (!OnSiteApplication.isOnline()) {
            Logger.info(getClass(), "Update Local Data skipped for no network connection");
            return;
        }

        if (uploadHelper != null) {
            uploadHelper.uploadRegistrations();
        }
    }

    public String getCurrentEventId() {
        return eventId;
    }
}
