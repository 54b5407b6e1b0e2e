/*
 * Describes one page request: event, start index, page size, page index and timestamp. It also
 * carries the page's result: response bytes, the start index, total and timestamp read from the
 * response, and a completion flag. It counts how many retries the page has used.
 */
package com.pelvivio.aps.onsite.service.sync.regdownload;

/*
* This class is used to parameters when download a page of registrants.
*/

public class RegistrationsDownloadOperation {
    private static final int DEFAULT_RETRY_COUNT = 3;

    private boolean isDownloadCompleted = false;

    private int startIndex;
    /**
     * Set from the response and kept apart from the requested startIndex.
     */
    private int startIndexInResponse;
    private int pageSize;
    private int pageIndex;
    private String timestamp;
    /**
     * Set from the response and kept apart from the requested timestamp.
     */
    private String timestampInResponse;
    private long eventId;
    private byte[] responseBytes;
    private int total;
    private int retryCount = 0;

    public RegistrationsDownloadOperation(String eventIdString, int startIndex, int pageSize, int pageIndex, String timestamp) {
        // Long.valueOf throws NumberFormatException for a non-numeric or null event ID, so
        // construction fails instead of storing a bad ID.
        this.eventId = Long.valueOf(eventIdString);
        this.startIndex = startIndex;
        this.pageSize = pageSize;
        this.pageIndex = pageIndex;
        this.timestamp = timestamp;
    }

    /**
     * Each true result uses up one retry. For example, with retryCount at 0, 1 and 2 it returns
     * true and increments; at 3 it returns false.
     */
    public boolean isRetryAvailable() {
        if (this.retryCount >= DEFAULT_RETRY_COUNT) {
            return false;
        }
        this.retryCount++;
        return true;
    }

    public long getEventId() {
        return eventId;
    }

    public void setStartIndexInResponse(int startIndexInResponse) {
        this.startIndexInResponse = startIndexInResponse;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public byte[] getResponseBytes() {
        return responseBytes;
    }

    public void setResponseBytes(byte[] bytes) {
        this.responseBytes = bytes;
    }

    public int getStartIndexInResponse() {
        return startIndexInResponse;
    }

    public int getTotal() {
        return total;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public boolean isDownloadCompleted() {
        return isDownloadCompleted;
    }

    public String getTimestampInResponse() {
        return timestampInResponse;
    }

    public void setTimestampInResponse(String timestampInResponse) {
        this.timestampInResponse = timestampInResponse;
    }

    public void setDownloadCompleted(boolean downloadCompleted) {
        isDownloadCompleted = downloadCompleted;
    }
}
