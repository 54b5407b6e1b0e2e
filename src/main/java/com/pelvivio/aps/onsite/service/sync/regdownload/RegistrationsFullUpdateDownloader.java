/*
 * Drives a full registrations download for one event page by page, building on
 * RegistrationsUpdateDownloader. The first page request carries the initial timestamp and returns
 * the total count. Its completion callback queues one runnable for each remaining page, and later
 * pages that report a larger total queue the added pages. Both completed and failed callbacks
 * return an executor permit, and failures go to recreateDownloadRunnable. startDownload either
 * begins from page 0 or resumes every page the state still lists as pending or failed.
 */
package com.pelvivio.aps.onsite.service.sync.regdownload;

import android.os.Handler;
import android.os.Looper;

import com.pelvivio.aps.onsite.http.OnSiteHttpClient;

import app.log.Logger;

import java.util.Map;

public class RegistrationsFullUpdateDownloader extends RegistrationsUpdateDownloader {
    public RegistrationsFullUpdateDownloader(OnSiteHttpClient httpClient, RegistrationsDownloadTaskExecutor taskExecutor,
                                             RegistrationsDownloadState downloadState,
                                             RegistrationsDownloadCache cacheManager, Handler serviceHandler) {
        super(httpClient, taskExecutor, downloadState, cacheManager, serviceHandler);
        enableSaveDownloadState();
        mDownloadRunnableListener = new RegistrationsDownloadRunnableListener() {
            @Override
            public void registrationsDownloadCompleted(RegistrationsDownloadOperation operation) {
                // A parse failure is flagged in the operation, so a run that finished without a
                // full parse is routed into the failure path.
                if (!operation.isDownloadCompleted()) {
                    registrationsDownloadFailed(operation);
                    return;
                }

                // Every successful page can advance the stored latest timestamp.
                getState().updateLatestTimestamp(operation.getTimestampInResponse());
                if (operation.getStartIndex() == 0) {
                    // when current download operation is the first request
                    Logger.info(this.getClass(), "registrationsDownloadCompleted: isFirstRequest, create download jobs");
                    getState().setTotalRegistrationsCount(operation.getTotal());
                    // Page 0 is this request. With pageSize 100 and a total of 250 there are 3
                    // pages, so pages 1 and 2 are queued at offsets 100 and 200.
                    if (getState().getTotalPages() > 1) {
                        // Ensures the calling thread has a Looper before runnables are created on
                        // it.
                        if (Looper.myLooper() == null) {
                            Looper.prepare();
                        }
                        for (int i = 1; i < getState().getTotalPages(); i++) {
                            // Pages queued here get a null timestamp, unlike the first request and
                            // resumed pages, which carry the initial one.
                            createDownloadRunnable(i, getState().getPageSize() * i, null);
                        }
                    }
                } else if (operation.getTotal() > getState().getTotalRegistrationsCount()) {
                    // when total count has updated
                    Logger.info(this.getClass(), "registrationsDownloadCompleted: total registrations updated, create download jobs");
                    // Only the pages beyond the recorded count are queued. With pageSize 100 and a
                    // total moving from 250 to 320, the count rises from 3 to 4 and page 3 is
                    // queued at offset 300.
                    int increasedCount = getState().getIncreasedPageCount(operation.getTotal());
                    if (increasedCount >= 0) {
                        if (Looper.myLooper() == null) {
                            Looper.prepare();
                        }
                        int latestPages = getState().calculatePageCount(operation.getTotal());
                        for (int i = getState().getTotalPages(); i < latestPages; i++) {
                            createDownloadRunnable(i, getState().getPageSize() * i, null);
                        }
                    }
                    // Set after the loop, because the loop starts from the page count of the old
                    // total.
                    getState().setTotalRegistrationsCount(operation.getTotal());
                }
                callBackDownloadSuccess(operation);
                // Each callback returns one permit, so the executor can dispatch the next queued
                // task.
                getExecutor().releaseSemaphore();
            }

            @Override
            public void registrationsDownloadFailed(RegistrationsDownloadOperation operation) {
                // Failure path both for reported failures and for runs whose parse did not
                // complete.
                recreateDownloadRunnable(operation);
                getExecutor().releaseSemaphore();
            }
        };
    }

    @Override
    public void startDownload() {
        if (getState().isDownloadCompleted() && !getState().hasFailedDownloadPages()) {
            // no pending or failed pages, so start paging with the first request
            createDownloadRunnable(0, 0, getState().getInitTimestamp());
        } else {
            // getUnDownloadPages first merges failed pages into the pending map, so both kinds are
            // sent again with their recorded offsets.
            for(Map.Entry<Integer, Integer> entry : getState().getUnDownloadPages().entrySet()) {
                Integer pageIndex = entry.getKey();
                Integer pageSpOffset = entry.getValue();
                createDownloadRunnable(pageIndex, pageSpOffset, getState().getInitTimestamp());
            }
        }
    }
}
