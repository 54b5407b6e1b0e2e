/*
 * Coordinates a registrations sync for one event through three executors, which drain the queues
 * held in a RegistrationsDownloadCache. A downloader enqueues page downloads, and DownloadHandler
 * receives their results as messages. Each downloaded page is turned into a parse runnable, and
 * each parsed page updates the shared RegistrationsDownloadState. That state may be serialized to
 * a per-event cache file so that an interrupted full download can resume. When the state reports
 * every page done, local storage and the listener are updated, and a full download then chains an
 * incremental one. Signed waivers and images are fetched alongside; waiver fetches get a limited
 * number of retries.
 */
package com.pelvivio.aps.onsite.service.sync.regdownload;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.http.OnSiteHttpClient;
import com.pelvivio.aps.onsite.service.LocalDataStorageInterface;
import com.pelvivio.aps.onsite.service.sync.RegistrationsSyncStatusHandler;
import com.pelvivio.aps.onsite.service.sync.SyncProgressEvent;
import com.pelvivio.aps.onsite.service.sync.regparser.RegistrationsParseRunnable;
import com.pelvivio.aps.onsite.service.sync.upload.RegistrationsSyncStatusListener;
import com.pelvivio.aps.onsite.service.sync.waiver.SignedWaiversConstants;
import com.pelvivio.aps.onsite.service.sync.waiver.SignedWaiversDownloadHandler;
import com.pelvivio.aps.onsite.service.sync.waiver.SignedWaiversDownloadRunnable;

import app.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

/*
* This class is used to download all registrants information and save them to local database.
* Support to resume the download if users need interrupt the download then come back to continue.
*/

public class RegistrationsCacheDownloadHelper implements RegistrationsSyncStatusListener {
    /**
     * Thread count for each executor. Each executor drains the matching queue of mDownloadCache.
     */
    private static final int DOWNLOAD_THREAD_COUNT = 3;
    private static final int PARSE_THREAD_COUNT = 1;
    private static final int SIGNED_WAIVERS_THREAD_COUNT = 1;
    /**
     * A failed signed-waiver fetch is requeued at most this many times in a row. The counter
     * resets on success.
     */
    private static final int MAXIMUM_RETRY_SIGNED_WAIVERS_COUNT = 2;
    /**
     * The default number of registrants in a single page request.
     */
    private static final int DEFAULT_PAGE_SIZE = 1000;
    /**
     * Replaced on every download start. Its isSaveDownloadState decides whether page progress is
     * written to the cache file and later removed from it.
     */
    private RegistrationsUpdateDownloader registrationsUpdateDownloader;
    private Context mContext;
    private OnSiteHttpClient mHttpClient;
    private DownloadHandler mHandler;

    private RegistrationsDownloadCache mDownloadCache;

    private LocalDataStorageInterface mLocalDataStorage;
    private String mEventId;
    /**
     * Page bookkeeping shared by all callbacks of the current run. A full download restores it
     * from the cache file; an incremental download always builds a new one.
     */
    private RegistrationsDownloadState mDownloadState;
    private RegistrationsDownloadStatusListener mDownloadStatusListener;
    /**
     * True only for a full download, so that its success chains
     * downloadLatestUpdatedRegistrations. The incremental run clears it, so the chain stops after
     * one step.
     */
    private boolean mIsNeedUpdateAfterAllDownload = false;

    private RegistrationsDownloadTaskExecutor mDownloadExecutor;
    private RegistrationsDownloadTaskExecutor mParseExecutor;

    private RegistrationsDownloadTaskExecutor mSignedWaiversExecutor;
    private SignedWaiversDownloadHandler mSignedWaiversHandler;
    private int mRetrySignedWaiversCount;

    /**
     * These guards stop a second waiver fetch or a second registrations run from starting while
     * one is active. Completion callbacks and stop clear them.
     */
    private boolean isSignedWaiversDownloading = false;
    private boolean isDownloading = false;


    /**
     * The executors are bound to the cache's queues here, before any work is enqueued. The HTTP
     * client is built from the application context, taken from the application singleton.
     */
    public RegistrationsCacheDownloadHelper(RegistrationsDownloadStatusListener listener,
                                            String eventId,
                                            LocalDataStorageInterface storage) {
        Logger.info(getClass(), "Constructor called");
        this.mDownloadStatusListener = listener;
        this.mEventId = eventId;
        this.mLocalDataStorage = storage;
        this.mContext = OnSiteApplication.getInstance().getApplicationContext();
        this.mHttpClient = OnSiteHttpClient.create(mContext);
        this.mDownloadCache = new RegistrationsDownloadCache();
        this.mRetrySignedWaiversCount = 0;

        this.mSignedWaiversExecutor = new RegistrationsDownloadTaskExecutor(
                mDownloadCache.getSignedWaiversQueue(), SIGNED_WAIVERS_THREAD_COUNT);

        this.mDownloadExecutor = new RegistrationsDownloadTaskExecutor(
                mDownloadCache.getDownloadRunnableQueue(), DOWNLOAD_THREAD_COUNT);

        this.mParseExecutor = new RegistrationsDownloadTaskExecutor(
                mDownloadCache.getParseRunnableQueue(), PARSE_THREAD_COUNT);
        Logger.info(getClass(), "Constructor finished");
        // Handler's no-argument constructor binds to the Looper of the current thread. The helper
        // must therefore be built on a thread that has one, and every message is handled on that
        // thread.
        this.mHandler = new DownloadHandler(this);

        this.mSignedWaiversHandler = new SignedWaiversDownloadHandler(this);
    }

    /**
     * Holds the helper only weakly, so queued messages do not keep it alive. Messages that arrive
     * after the helper has been collected are dropped.
     */
    private static class DownloadHandler extends Handler {
        private WeakReference<RegistrationsCacheDownloadHelper> downloaderReference;

        DownloadHandler(RegistrationsCacheDownloadHelper downloader) {
            downloaderReference = new WeakReference<RegistrationsCacheDownloadHelper>(downloader);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            super.handleMessage(inputMessage);

            RegistrationsCacheDownloadHelper downloader = downloaderReference.get();
            if (downloader == null) {
                return;
            }

            // obj is cast before the switch. Every message sent to this handler must therefore
            // carry a RegistrationsDownloadOperation or null, whatever its code.
            RegistrationsDownloadOperation operation = (RegistrationsDownloadOperation) inputMessage.obj;
            // Routes each code to the matching callback. Only code 103 also reads arg1, which is
            // passed on as the count of registrants.
            switch (inputMessage.what) {
                case 101:
                    downloader.registrationsDownloadOperationCompleted(operation);
                    break;
                case 102:
                    downloader.registrationsDownloadOperationFailed(operation);
                    break;
                case 105:
                    downloader.registrationsParseAndSaveDbCompleted(operation);
                    break;
                case 104:
                    downloader.registrationsParseAndSaveDbFailed(operation);
                    break;
                case 103:
                    downloader.registrationsParseAndSaveDbUpdate(operation, inputMessage.arg1);
                    break;
            }
        }
    }

    /**
     * Removes the saved timestamp, start index and total count, the stored registrants and the
     * resume file. The next full download then finds no state to restore.
     */
    public void cleanLocalRegistrations() {
        mLocalDataStorage.removeFromEventLocal(mEventId,
                "timeStamp");
        mLocalDataStorage.removeFromEventLocal(mEventId,
                "startIndex");
        mLocalDataStorage.removeFromEventLocal(mEventId,
                "totalRegistrationCount");
        mLocalDataStorage.clearRegistrantsFromLocal(mEventId);
        cleanDownloadState();
    }

    /**
     * A missing file is skipped. A failed delete is only logged, so a stale file can remain and be
     * restored by the next full download.
     */
    private void cleanDownloadState() {
        File file = getDownloadStateFile();
        if (file.exists()) {
            if (!file.delete()) {
                Logger.debug(getClass(), "cleanDownloadState: remove cache files failed");
            }
        }
    }

    /**
     * Queues one waiver fetch from the stored waiver timestamp, unless one is already pending.
     * Queuing alone starts it, because mSignedWaiversExecutor drains this queue.
     */
    private void downloadSignedWaivers() {
        if (isSignedWaiversDownloading) {
            return;
        }
        isSignedWaiversDownloading = true;
        Logger.info(getClass(), "SignedWaiversSync downloadSignedWaivers start...");
        String ts = SignedWaiversConstants.getSignedWaiversTimestamp();
        SignedWaiversDownloadRunnable runnable =
                new SignedWaiversDownloadRunnable(ts, mHttpClient, mSignedWaiversHandler);
        mDownloadCache.enqueueSignedWaiversRunnable(runnable);
    }

    /**
     * The stored waiver timestamp is cleared before the waiver fetch is queued, so that fetch does
     * not reuse the earlier value. The waiver fetch is queued even when a registrations run is
     * active, because the isDownloading check comes after it.
     */
    public void downloadAllRegistrations() {
        SignedWaiversConstants.clearSignedWaiversTimestamp();
        downloadSignedWaivers();
        Logger.info(getClass(), "downloadAllRegistrations");
        if (isDownloading) {
            return;
        }
        isDownloading = true;
        mIsNeedUpdateAfterAllDownload = true;

        (new Thread(new RegistrationsImagesDownloadRunnable(mHttpClient, new RegistrationsSyncStatusHandler(RegistrationsCacheDownloadHelper.this, mEventId), mLocalDataStorage, "getImagesForOfflineMode", mEventId))).start();

        // Reuses the state saved by an interrupted full download if one can be read. Otherwise it
        // builds a fresh state with a page size of 1000 and no timestamp.
        this.mDownloadState = restoreDownloadState();
        if (this.mDownloadState == null) {
            this.mDownloadState = new RegistrationsDownloadState(mEventId, DEFAULT_PAGE_SIZE, null);
        }
        registrationsUpdateDownloader = new RegistrationsFullUpdateDownloader(mHttpClient, mDownloadExecutor, mDownloadState, mDownloadCache, mHandler);

        registrationsUpdateDownloader.startDownload();

        this.mDownloadStatusListener.downloadStart(mEventId);
    }

    /**
     * Incremental run that starts from the timestamp saved by the last sync with no failed pages.
     * It never reads the resume file.
     */
    public void downloadLatestUpdatedRegistrations() {
        downloadSignedWaivers();
        Logger.info(getClass(), "downloadLatestUpdatedRegistrations");
        if (isDownloading) {
            return;
        }
        isDownloading = true;
        mIsNeedUpdateAfterAllDownload = false;
        String timeStamp = mLocalDataStorage.getFromCurrentEventLocal("timeStamp");
        mDownloadState = new RegistrationsDownloadState(mEventId, DEFAULT_PAGE_SIZE, timeStamp);
        registrationsUpdateDownloader = new RegistrationsUpdateDownloader(mHttpClient, mDownloadExecutor, mDownloadState, mDownloadCache, mHandler);
        registrationsUpdateDownloader.startDownload();
        this.mDownloadStatusListener.downloadStart(mEventId);
    }

    /**
     * Each downloaded page becomes a runnable on the parse queue. That queue has a single thread,
     * so pages are written to storage one at a time.
     */
    public void registrationsDownloadOperationCompleted(RegistrationsDownloadOperation operation) {
        RegistrationsParseRunnable parseRunnable = new RegistrationsParseRunnable(mEventId, mLocalDataStorage, operation, mHandler);
        mDownloadCache.enqueueParseRunnable(parseRunnable);
    }

    /**
     * Records the page as failed and erases its entry from the state. The state is saved if the
     * downloader allows it.
     */
    public void registrationsDownloadOperationFailed(RegistrationsDownloadOperation operation) {
        Logger.info(getClass(), "registrationsDownloadOperationFailed: startIndex: " + operation.getStartIndex());
        mDownloadState.cacheFailedDownloadPages(operation.getPageIndex(), operation.getStartIndex());
        mDownloadState.eraseDownloadState(operation.getPageIndex());
        if (registrationsUpdateDownloader.isSaveDownloadState()){
            saveDownloadState();
        }
        // A failed page ends the run only if no other pages are still outstanding. Otherwise the
        // remaining pages carry on.
        if (mDownloadState.isDownloadCompleted()) {
            registrationsDownloadFailed();
        }
    }

    /**
     * Releases mParseExecutor's semaphore, then hands the page to updateCompletedPercentage for
     * progress, saving and the completion check.
     */
    public void registrationsParseAndSaveDbCompleted(RegistrationsDownloadOperation operation) {
        mParseExecutor.releaseSemaphore();
        updateCompletedPercentage(operation);
    }

    /**
     * A page that failed to parse or save is given back to the downloader to be recreated, not
     * counted as done.
     */
    public void registrationsParseAndSaveDbFailed(RegistrationsDownloadOperation operation) {
        this.registrationsUpdateDownloader.recreateDownloadRunnable(operation);
        mParseExecutor.releaseSemaphore();
    }

    /**
     * arg1 of message 103 arrives here and is added to the state's downloaded count.
     */
    public void registrationsParseAndSaveDbUpdate(RegistrationsDownloadOperation operation, int registrantNum) {
        mDownloadState.updateDownloadedRegistrationsCount(registrantNum);
    }

    /**
     * Posts progress only when the total is known, the percent is nonzero and a subscriber exists.
     * The old sticky event is removed first, so a late subscriber sees only the latest value.
     */
    private void updateCompletedPercentage(RegistrationsDownloadOperation operation) {
        int totalRegistrationsCount = mDownloadState.getTotalRegistrationsCount();
        if (totalRegistrationsCount > 0) {
            int percentage = mDownloadState.getDownloadPercent();
            if (percentage != 0) {
                if (EventBus.getDefault().hasSubscriberForEvent(SyncProgressEvent.class)) {
                    EventBus.getDefault().removeStickyEvent(SyncProgressEvent.class);
                    EventBus.getDefault().postSticky(new SyncProgressEvent(percentage, mEventId));
                }
            }
        }

        // The page is erased after the progress post, so that isDownloadCompleted below counts it
        // as done.
        mDownloadState.eraseDownloadState(operation.getPageIndex());

        // Saving after every page is what lets a later downloadAllRegistrations resume from this
        // point.
        if (registrationsUpdateDownloader.isSaveDownloadState()){
            saveDownloadState();
        }

        if (mDownloadState.isDownloadCompleted()) {
            registrationsDownloadSucceed();
        }
        Logger.info(getClass(), "Database insert and update completed, startIndex: " + operation.getStartIndex());
    }

    /**
     * Finishes the sync once all pages are done and the last one failed to download.
     */
    private void registrationsDownloadFailed() {
        // Marks the sync completed and reports completion, not failure, to the listener. No
        // timestamp is saved here. The resume file written just before in
        // registrationsDownloadOperationFailed is kept.
        mLocalDataStorage.localRegistrationsSyncCompleted(mEventId);

        requestSucceeded(mEventId);
        this.mDownloadStatusListener.downloadCompleted(mEventId);
        // Cleared last, so no new run can start while completion is still being reported.
        isDownloading = false;
    }

    private void registrationsDownloadSucceed() {
        Logger.info(getClass(), "registrationsDownloadSucceed hasFailedDownloadPages? " + mDownloadState.hasFailedDownloadPages());
        // All pages are done, so the resume file is removed and the next full download starts with
        // a fresh state.
        if (registrationsUpdateDownloader.isSaveDownloadState()) {
            cleanDownloadState();
        }
        // The new timestamp is stored only when no page failed. If any page failed, the next
        // incremental run starts from the older timestamp.
        if (!mDownloadState.hasFailedDownloadPages()) {
            mLocalDataStorage.saveToEventLocal(mEventId,
                    "timeStamp",
                    mDownloadState.getLatestTimestamp());
        }

        mLocalDataStorage.saveToEventLocal(mEventId,
                "totalRegistrationCount",
                String.valueOf(mDownloadState.getDownloadRegistrationsCount()));

        mLocalDataStorage.localRegistrationsSyncCompleted(mEventId);
        requestSucceeded(mEventId);
        this.mDownloadStatusListener.downloadCompleted(mEventId);
        // Must be cleared before the chained call, because downloadLatestUpdatedRegistrations
        // returns early while isDownloading is true.
        isDownloading = false;
        if (mIsNeedUpdateAfterAllDownload) {
            downloadLatestUpdatedRegistrations();
        }
    }

    /**
     * Gives one resume file per event in the app's cache directory. For example, event 42 maps to
     * the file 42_cache under getCacheDir().
     */
    private File getDownloadStateFile() {
        String fileName = mContext.getCacheDir().getAbsolutePath() +
                "/" +
                mEventId +
                "_cache";
        return new File(fileName);
    }

    /**
     * Synchronized. It replaces the file with a fresh Java-serialized copy of mDownloadState.
     * Every IOException is logged and swallowed, so a failed save only leaves less to resume from.
     */
    private synchronized void saveDownloadState() {
        File cacheFile = getDownloadStateFile();
        ObjectOutputStream outputStream = null;
        try {
            if (cacheFile.exists()) {
                if (!cacheFile.delete()) {
                    Logger.debug(getClass(), "saveDownloadState: file delete failed");
                }
            }
            // If the file cannot be created, nothing is written and the earlier copy is already
            // gone.
            if (!cacheFile.createNewFile()){
                Logger.debug(getClass(), "saveDownloadState: create file failed, return");
                return;
            }
            outputStream = new ObjectOutputStream(new FileOutputStream(cacheFile));
            outputStream.writeObject(mDownloadState);
        } catch (FileNotFoundException e) {
            Logger.debug(getClass(), "saveDownloadState caught FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            Logger.debug(getClass(), "saveDownloadState caught IOException: " + e.getMessage());
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Logger.debug(getClass(), "saveDownloadState caught Exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Returns null when the file is missing or when reading throws IOException or
     * ClassNotFoundException. On null, downloadAllRegistrations builds a new state.
     */
    private RegistrationsDownloadState restoreDownloadState() {
        File cacheFile = getDownloadStateFile();
        if (!cacheFile.exists()) {
            return null;
        }
        ObjectInputStream inputStream = null;
        RegistrationsDownloadState downloadState = null;
        try {
            inputStream = new ObjectInputStream(new FileInputStream(cacheFile));
            downloadState = (RegistrationsDownloadState) inputStream.readObject();
        } catch (ClassNotFoundException e) {
            Logger.debug(getClass(), "restoreDownloadState caught ClassNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            Logger.debug(getClass(), "restoreDownloadState caught IOException: " + e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.debug(getClass(), "restoreDownloadState caught Exception: " + e.getMessage());
                }
            }
        }
        return downloadState;
    }

    /**
     * The only status callback forwarded to the listener. The other callbacks just log.
     */
    @Override
    public void requestFailed(String eventId, int offset) {
        Logger.info(getClass(), "requestFailed: " + eventId + " reaseon: " + offset);
        this.mDownloadStatusListener.downloadFailed(eventId, offset);
    }

    @Override
    public void requestPerformanceInformationReceived(String eventId, String message) {
        Logger.info(getClass(), "requestPerformanceInformationReceived: " + eventId + " message" + message);
    }

    @Override
    public void requestStarted(String eventId) {
        Logger.info(getClass(), "requestStarted: " + eventId);
    }

    @Override
    public void requestSucceeded(String eventId) {
        Logger.info(getClass(), "requestSucceeded: " + eventId);
    }

    /**
     * Clears both guards and stops all three executors. A state already saved to the cache file is
     * kept for a later full download.
     */
    public void stop() {
        Logger.info(getClass(), "stop");
        isDownloading = false;
        isSignedWaiversDownloading = false;
        mDownloadExecutor.stop();
        mParseExecutor.stop();
        mSignedWaiversExecutor.stop();
    }

    /**
     * Called when a waiver fetch ends. It clears the pending flag and frees the waiver executor's
     * semaphore, so a retry can be queued. Three failures in a row run as follows: the count goes
     * 0 to 1 (retry), then 1 to 2 (retry), then 2 is not below 2 and fetching stops.
     */
    public void signedWaiversDownloadResults(boolean success) {
        Logger.info(getClass(), "SignedWaiversSync download results: " + success);
        isSignedWaiversDownloading = false;
        mSignedWaiversExecutor.releaseSemaphore();
        if (!success) {
            if (mRetrySignedWaiversCount < MAXIMUM_RETRY_SIGNED_WAIVERS_COUNT) {
                mRetrySignedWaiversCount++;
                downloadSignedWaivers();
            }
        } else {
            mRetrySignedWaiversCount = 0;
        }
    }
}
