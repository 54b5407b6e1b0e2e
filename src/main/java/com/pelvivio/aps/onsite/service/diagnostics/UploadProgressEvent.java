/*
 * EventBus event carrying an upload's progress as a whole-number percentage computed by
 * DiagnosticsEngine.
 */
package com.pelvivio.aps.onsite.service.diagnostics;

public class UploadProgressEvent {

    int progressInPercentage;

    public UploadProgressEvent(int progressInPercentage) {
        this.progressInPercentage = progressInPercentage;
    }

    public int getProgressInPercentage() {
        return progressInPercentage;
    }

}
