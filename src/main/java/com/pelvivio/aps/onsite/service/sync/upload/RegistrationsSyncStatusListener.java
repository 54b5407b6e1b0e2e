package com.pelvivio.aps.onsite.service.sync.upload;

/**
 * This interface determines the methods that must be implemented to receive information about the
 * status of Background service requests that upload updated local registration records.
 */
public interface RegistrationsSyncStatusListener {
    /**
     * Every callback carries the request type, so one listener can tell apart several requests
     * running at once.
     */
    void requestFailed(String methodRequestType, int errorCode);
    void requestPerformanceInformationReceived(String methodRequestType, String performanceInformation);
    void requestStarted(String methodRequestType);
    void requestSucceeded(String methodRequestType);
}
