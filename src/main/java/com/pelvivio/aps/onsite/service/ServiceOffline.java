/*
 * Offline counterpart for the two requests that ServiceImp routes by connectivity.
 */
package com.pelvivio.aps.onsite.service;

public interface ServiceOffline {

	public void getRootEventReportAsync(int requestId);

	public void getIsVersionSupported(int requestId);
}
