/*
 * Callbacks reporting the start, the failure with a retry policy, and the completion of an event's
 * download.
 */
package com.pelvivio.aps.onsite.service.sync.regdownload;

public interface RegistrationsDownloadStatusListener {
    void downloadStart(String eventId);
    void downloadFailed(String eventId, int retryPolicy);
    void downloadCompleted(String eventId);
}
