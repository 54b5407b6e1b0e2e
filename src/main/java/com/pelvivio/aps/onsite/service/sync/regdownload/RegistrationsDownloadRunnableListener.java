/*
 * Callbacks through which a page download runnable reports that its operation finished or failed.
 */
package com.pelvivio.aps.onsite.service.sync.regdownload;

public interface RegistrationsDownloadRunnableListener {
    void registrationsDownloadCompleted(RegistrationsDownloadOperation operation);
    void registrationsDownloadFailed(RegistrationsDownloadOperation operation);
}
