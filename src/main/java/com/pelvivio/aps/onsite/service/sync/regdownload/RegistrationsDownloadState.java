/*
 * Holds the progress of a paged registrations download for one event in a Serializable form. Pages
 * are tracked by index in two maps: pages in flight, and pages that failed. getUnDownloadPages
 * folds the failed pages back into the in-flight map for another pass. Totals and page counts are
 * derived from pageSize, and updateLatestTimestamp keeps the latest server timestamp seen across
 * pages. The map writers and the timestamp update are synchronized.
 */
package com.pelvivio.aps.onsite.service.sync.regdownload;

import app.log.Logger;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class RegistrationsDownloadState implements Serializable {
    private int pageSize;
    private int totalRegistrationsCount;
    private int downloadRegistrationsCount;
    private String eventId;
    private String initTimestamp;
    private String latestTimestamp;
    private int totalPages;

    //the key of map is the page index, value is the start offset of that page on the server
    private HashMap<Integer, Integer> ongoingDownloadPages;
    /**
     * Same shape as ongoingDownloadPages. Pages kept here wait for the next getUnDownloadPages
     * call.
     */
    private HashMap<Integer, Integer> failedDownloadPages;

    public RegistrationsDownloadState(String eventId, int pageSize, String initTimestamp) {
        this.eventId = eventId;
        this.pageSize = pageSize;
        this.initTimestamp = initTimestamp;
        downloadRegistrationsCount = 0;
        ongoingDownloadPages = new HashMap<>();
        failedDownloadPages = new HashMap<>();
    }

    public synchronized void cacheFailedDownloadPages(int pageIndex, int pageSpOffset) {
        failedDownloadPages.put(pageIndex, pageSpOffset);
    }

    /**
     * Ceiling division by pageSize. With pageSize 100, a total of 250 gives 2 + 1 = 3 pages, 200
     * gives exactly 2, and 0 gives 0.
     */
    public int calculatePageCount(int totalCount) {
        return (totalCount % pageSize != 0) ? (totalCount / pageSize + 1) : (totalCount / pageSize);
    }

    public synchronized void eraseDownloadState(int pageIndex) {
        ongoingDownloadPages.remove(pageIndex);
    }

    /**
     * Integer percent, truncated: 150 of 250 downloaded gives 15000 / 250 = 60.
     */
    public int getDownloadPercent() {
        return downloadRegistrationsCount * 100 / totalRegistrationsCount;
    }


    public int getDownloadRegistrationsCount() {
        return downloadRegistrationsCount;
    }

    public String getEventId() {
        return eventId;
    }

    /**
     * Pages added since the last setTotalRegistrationsCount. With pageSize 100 and 3 recorded
     * pages, a new total of 320 gives 4 - 3 = 1. A shrinking total gives a negative number.
     */
    public int getIncreasedPageCount(int totalCount) {
        return calculatePageCount(totalCount) - totalPages;
    }

    public String getInitTimestamp() {
        return initTimestamp;
    }

    public String getLatestTimestamp() {
        return latestTimestamp;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public int getTotalRegistrationsCount() {
        return totalRegistrationsCount;
    }

    /**
     * Moves failed pages into the in-flight map and clears the failed map. It then returns the
     * in-flight map itself, so callers iterate the live state.
     */
    public HashMap<Integer, Integer> getUnDownloadPages() {
        if (!failedDownloadPages.isEmpty()) {
            ongoingDownloadPages.putAll(failedDownloadPages);
            failedDownloadPages.clear();
        }
        return ongoingDownloadPages;
    }

    public boolean hasFailedDownloadPages(){
        return !failedDownloadPages.isEmpty();
    }

    /**
     * Looks only at in-flight pages, so failed pages need a separate hasFailedDownloadPages check.
     */
    public boolean isDownloadCompleted() {
        return ongoingDownloadPages.isEmpty();
    }

    public synchronized void recordDownloadState(int pageIndex, int pageSpOffset) {
        ongoingDownloadPages.put(pageIndex, pageSpOffset);
    }

    /**
     * Keeps totalPages in step with the total, so getIncreasedPageCount compares against the last
     * total set here.
     */
    public void setTotalRegistrationsCount(int totalCount) {
        this.totalRegistrationsCount = totalCount;
        this.totalPages = calculatePageCount(totalCount);
    }

    /**
     * Adds to the running count used by getDownloadPercent.
     */
    public void updateDownloadedRegistrationsCount(int pageCount) {
        downloadRegistrationsCount += pageCount;
    }

    /**
     * Keeps the later of the stored and given timestamps. Null input is ignored, and the first
     * non-null value is taken without parsing. After that, both values are parsed in yyyy-MM-dd
     * HH:mm:ss.SSS form, and the new one replaces the stored one only when strictly later. A value
     * that fails to parse leaves the stored one unchanged.
     */
    public synchronized void updateLatestTimestamp(String tempTimestamp) {
        if (tempTimestamp == null) return;
        if (latestTimestamp == null) {
            latestTimestamp = tempTimestamp;
        } else {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            try {
                Date temp = format.parse(tempTimestamp);
                Date latest = format.parse(latestTimestamp);

                if (temp != null && latest != null && temp.after(latest)) {
                    latestTimestamp = tempTimestamp;
                }
            } catch (ParseException e) {
                Logger.debug(this.getClass(), "caught exception: updateTempTimestamp parse timestamp");
            }
        }
    }
}
