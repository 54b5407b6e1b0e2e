/*
 * Callbacks for a request's start, success or failure, each identified by a request code.
 */
package com.pelvivio.aps.onsite.service;

public interface OnSiteServiceRequestListener {
    void requestFailed(int reason, int requestCode);

    void requestStarted(int requestCode);

    void requestSucceeded(int requestCode);
}
