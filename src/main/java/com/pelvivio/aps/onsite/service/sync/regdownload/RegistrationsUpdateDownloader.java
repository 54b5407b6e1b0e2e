/*
 * Drives a paged download of one event's registrations. startDownload queues a runnable for page 0
 * at start index 0. When a page with start index 0 completes, its reported total is stored in the
 * state, and every remaining page is queued at page * page size. Each completed page advances the
 * shared state's latest timestamp and posts DOWNLOAD_COMPLETED to the handler. A failed page is
 * requeued with the same operation until it has no retries left, after which DOWNLOAD_FAILED is
 * posted. Both callback paths release the executor's semaphore exactly once, after their own work.
 */
package com.pelvivio.aps.onsite.service.sync.regdownload;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvivio.aps.onsite.http.OnSiteHttpClient;
import com.pelvivio.aps.onsite.service.sync.RegistrationsSyncStatusHandler;
import com.pelvivio.aps.onsite.service.sync.upload.RegistrationsSyncStatusListener;

import app.log.Logger;

/*
 * Registrations update downloader class, creates a download runnable for every page of registrations data
 */
public class RegistrationsUpdateDownloader {

    /**
     * Message.what codes posted to the injected handler; in both cases Message.obj carries the
     * RegistrationsDownloadOperation the message is about.
     */
    public final static int DOWNLOAD_COMPLETED = 101;
    public final static int DOWNLOAD_FAILED = 102;

    private RegistrationsDownloadCache mCache;
    private RegistrationsDownloadTaskExecutor mExecutor;
    private RegistrationsDownloadState mState;
    private Handler mHandle;
    private OnSiteHttpClient mHttpClient;

    /**
     * Set only by enableSaveDownloadState and exposed through isSaveDownloadState; nothing in this
     * class resets it to false.
     */
    private boolean isSaveDownloadState = false;

    public RegistrationsUpdateDownloader(OnSiteHttpClient httpClient, RegistrationsDownloadTaskExecutor taskExecutor,
                                         RegistrationsDownloadState downloadState,
                                         RegistrationsDownloadCache cache, Handler handler) {
        mExecutor = taskExecutor;
        mHttpClient = httpClient;
        mState = downloadState;
        mCache = cache;
        mHandle = handler;
    }

    /*
     * RegistrationsSyncStatusListener that logs the sync status callbacks
     */
    private RegistrationsSyncStatusListener mSyncStatusListener = new RegistrationsSyncStatusListener() {
        // These callbacks only log. Retrying, counting and handler messages are driven by
        // mDownloadRunnableListener, not by this listener.
        @Override
        public void requestFailed(String message, int errorCode) {
            Logger.info(getClass(), "requestFailed: " + message + " reason: " + errorCode);
        }

        @Override
        public void requestPerformanceInformationReceived(String eventId, String message) {
            Logger.info(getClass(), "requestPerformanceInformationReceived: " + eventId + " message: " + message);
        }

        @Override
        public void requestStarted(String message) {
            Logger.info(getClass(), "requestStarted: " + message);
        }

        @Override
        public void requestSucceeded(String eventId) {
            Logger.info(getClass(), "requestSucceeded: " + eventId);
        }
    };

    /*
     * RegistrationsDownloadRunnableListener that listen to the download runnable callback
     */
    public RegistrationsDownloadRunnableListener mDownloadRunnableListener = new RegistrationsDownloadRunnableListener() {

        /*
         * For every download runnable that completed without exception
         */
        @Override
        public void registrationsDownloadCompleted(RegistrationsDownloadOperation operation) {
            // The completed callback does not by itself mean the page is usable. An operation not
            // marked completed goes down the failure path, which retries or reports and releases
            // the semaphore there. The return keeps the semaphore from being released a second
            // time.
            if (!operation.isDownloadCompleted()) {
                registrationsDownloadFailed(operation);
                return;
            }

            // Updated for every completed page, including page 0, before any further pages are
            // queued.
            mState.updateLatestTimestamp(operation.getTimestampInResponse());
            // Only the response for start index 0 sets the total count, and with it the page count
            // that the loop below reads. Later pages never change it.
            if (operation.getStartIndex() == 0) {
                Logger.info(getClass(), "registrationsDownloadCompleted: isFirstRequest, create download jobs");
                mState.setTotalRegistrationsCount(operation.getTotal());

                /*
                 * The first page is done, queue the remaining pages
                 */
                if (mState.getTotalPages() > 1) {
                    // Looper.prepare throws if the current thread already has a looper, so it is
                    // only called when this thread has none.
                    if (Looper.myLooper() == null) {
                        Looper.prepare();
                    }

                    // Page 0 is already done, so the loop starts at 1. For example, with a page
                    // size of 100 and 4 total pages, pages 1, 2 and 3 are queued with start
                    // indexes 100, 200 and 300.
                    for (int page = 1; page < mState.getTotalPages(); page++) {
                        // Later pages use the initial timestamp rather than the latest one just
                        // stored, so every page queries from the same starting point.
                        createDownloadRunnable(page,
                                               page * mState.getPageSize(),
                                               mState.getInitTimestamp());
                    }
                }
            }

            // Success is posted before the semaphore is released, so the handler's message is
            // queued before the executor can move on to another download.
            callBackDownloadSuccess(operation);
            mExecutor.releaseSemaphore();
        }

        /*
         * For every download runnable that failed
         */
        @Override
        public void registrationsDownloadFailed(RegistrationsDownloadOperation operation) {
            // Either requeues the same operation or, if it has no retries left, posts
            // DOWNLOAD_FAILED. The semaphore is released in both cases.
            recreateDownloadRunnable(operation);

            mExecutor.releaseSemaphore();
        }
    };

    /*
     * Notify the handler with download completion message
     */
    protected void callBackDownloadSuccess(RegistrationsDownloadOperation operation) {
        // Message.obtain takes a message from Android's pool. The null fallback creates a fresh
        // one so sendMessage always gets an object.
        Message completeMessage = Message.obtain();
        if (completeMessage == null) {
            completeMessage = new Message();
        }

        completeMessage.what = DOWNLOAD_COMPLETED;
        completeMessage.obj = operation;
        mHandle.sendMessage(completeMessage);
    }

    protected void callBackDownloadFailed(RegistrationsDownloadOperation operation) {
        Message failMessage = Message.obtain();
        if (failMessage == null) {
            failMessage = new Message();
        }

        failMessage.what = DOWNLOAD_FAILED;
        failMessage.obj = operation;
        mHandle.sendMessage(failMessage);
    }

    /*
     * Create download runnable for every page with its own startIndex, timestamp
     */
    public void createDownloadRunnable(int pageIndex, int startIndex, String timestamp) {
        RegistrationsDownloadOperation dlOperation = new RegistrationsDownloadOperation(mState.getEventId(),
                                                                                        startIndex,
                                                                                        mState.getPageSize(),
                                                                                        pageIndex,
                                                                                        timestamp);
        // Each new page's index and start index are recorded in the shared state before the
        // runnable is queued. The runnable built below calls "getRegistrationsForOfflineMode" and
        // reports back through mDownloadRunnableListener.
        mState.recordDownloadState(pageIndex, dlOperation.getStartIndex());

        /* create a download runnable */
        RegistrationsDownloadRunnable downloadRunnable = new RegistrationsDownloadRunnable(mHttpClient,
                                                                                           new RegistrationsSyncStatusHandler(
                                                                                                   mSyncStatusListener,
                                                                                                   mState.getEventId()),
                                                                                           null,
                                                                                           "getRegistrationsForOfflineMode",
                                                                                           dlOperation,
                                                                                           mDownloadRunnableListener);

        /* Queue the download task */
        mCache.enqueueDownloadRunnable(downloadRunnable);
    }

    public void enableSaveDownloadState() {
        isSaveDownloadState = true;
    }

    public RegistrationsDownloadTaskExecutor getExecutor() {
        return mExecutor;
    }

    public RegistrationsDownloadState getState() {
        return mState;
    }

    public boolean isSaveDownloadState() {
        return isSaveDownloadState;
    }

    /*
     * Recreate failed download runnables
     */
    public void recreateDownloadRunnable(RegistrationsDownloadOperation operation) {
        // With no retries left, nothing is queued; DOWNLOAD_FAILED is posted, and the caller still
        // releases the semaphore.
        if (!operation.isRetryAvailable()) {
            callBackDownloadFailed(operation);
            return;
        }

        /* create a download runnable */
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        // Reuses the failed operation object itself, so its event, page, start index, timestamp
        // and retry bookkeeping carry over into the new attempt. Unlike createDownloadRunnable,
        // nothing is recorded in the state again.
        RegistrationsDownloadRunnable downloadRunnable = new RegistrationsDownloadRunnable(mHttpClient,
                                                                                           new RegistrationsSyncStatusHandler(
                                                                                                   mSyncStatusListener,
                                                                                                   mState.getEventId()),
                                                                                           null,
                                                                                           "getRegistrationsForOfflineMode",
                                                                                           operation,
                                                                                           mDownloadRunnableListener);

        /* Queue the download task */
        mCache.enqueueDownloadRunnable(downloadRunnable);
    }

    /*
     * start the registrations download process from the beginning
     */
    public void startDownload() {
        // first request data
        createDownloadRunnable(0, 0, mState.getInitTimestamp());
    }
}
