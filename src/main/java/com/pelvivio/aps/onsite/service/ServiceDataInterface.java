/*
 * Contract for the service's data side: resetting the event cache, the upload count, the
 * version-check flags, the logged-in person, and turning an action's JSON response into a failure
 * code.
 */
package com.pelvivio.aps.onsite.service;

import onsite.module.user.Person;

public interface ServiceDataInterface {

	public void resetEventRelatedCache();
	public void setUploadAllRegistrationsCount(int uploadAllRegistrationsCount);
	public int getUploadAllRegistrationsCount();
	public boolean isVersionChecked();
	public void setIsVersionChecked(boolean isVersionChecked);
	public boolean isVersionSupported();
	public Person getAgencyPersonInfo();
	public int processServiceResponse(String action, String jsonString);
}
