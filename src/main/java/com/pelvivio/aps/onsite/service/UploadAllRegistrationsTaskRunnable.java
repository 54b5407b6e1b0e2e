/*
 * Uploads every locally changed registration of the root event in one POST and, on success, marks
 * those changes uploaded in local storage. createHttpPostRequest loads the changed records into
 * regsUploaded and builds the body into the inherited jsonObject. handleResponse reads the success
 * flag and, inside a registrants transaction, updates local status from that same regsUploaded
 * list. So it relies on createHttpPostRequest having run first. Before marking anything, the
 * records are read again so that edits made during the upload stay pending.
 */
package com.pelvivio.aps.onsite.service;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.http.OnSiteHttpClient;
import com.pelvivio.aps.onsite.service.database.LocalCheckInUpdatedRegInfo;

import app.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UploadAllRegistrationsTaskRunnable extends ServiceOnlineTaskRunnableBase 
{
	/**
	 * The event id comes from the app-local "root_event_id" value. The agency id comes from the
	 * organization selected at construction time.
	 */
	UploadAllRegistrationsTaskRunnable(OnSiteHttpClient httpClient, LocalDataStorageInterface localDS,
			ServiceDataInterface serviceDataImp, String deviceId, JSONObject jsonObject) {
		super(httpClient, localDS, deviceId, jsonObject);
		eventId = localDS.getFromAppLocal("root_event_id");
		agencyId = String.valueOf(OnSiteApplication.getInstance().getModelManager().getAgencyModel().getSelectedOrganization().getId());
		this.serviceDataImp = serviceDataImp;
	}

	@SuppressWarnings("deprecation")
	private JSONObject createJsonObjectForUploading() {
		Map<String, Object> mapObject = new HashMap<>();
		JSONArray jsonRegistrationArray = new JSONArray();
		// Next free index in the registrations array. It advances only when an entry is added, so
		// the array has no gaps.
		int i = 0;
		Logger.info(getClass(), TAG + " updated records encode to json started");
		recorder.startSubOperation("Encode JSON");
		Logger.info(getClass(), TAG + " updated records count: " + regsUploaded.size());
		List<LocalCheckInUpdatedRegInfo> regsFailed = new ArrayList<>();
			
		for (LocalCheckInUpdatedRegInfo regInfo : regsUploaded) {
			try {
				Map<String, Object> regInfoMap = new HashMap<>();
				regInfoMap.put("id", regInfo.getRegistrationId());
				// A new check-in sends its timestamp, email, device and any signed waiver ids. An
				// undo sends only the uncheckin flag.
				if (regInfo.isCheckinUpdated()) {
					if (regInfo.isCheckinNewStatus()) {
						regInfoMap.put("checkin", true);
						regInfoMap.put("checkinTimestamp", regInfo.getCheckinTimeStamp());
						regInfoMap.put("checkInByEmail", regInfo.getCheckinEmail());
						regInfoMap.put("deviceName", regInfo.getCheckinDevice());
						List<Long> waiverIds = regInfo.getSignedWaiverIds();
						if (waiverIds != null && !waiverIds.isEmpty()) {
							regInfoMap.put("waiverIds", waiverIds);
						}
					} else {
						regInfoMap.put("uncheckin", true);
					}
				}

				if (regInfo.isWaiversUpdated()) {
					regInfoMap.put("waiversSigned", regInfo.isWaiverSigned());
					regInfoMap.put("signWaiversTimestamp", regInfo.getWaiverSignedTimeStamp());
					regInfoMap.put("includingAddonWaiver", true);
				}

				if (regInfo.isBibNumberUpdated()) {
					regInfoMap.put("bibNumber", regInfo.getBibNumber());
				}
				
				if (regInfo.isAnswersUpdated()) {
					// The stored answers must parse as a JSON array, or the whole registration
					// goes to regsFailed. The participant name is sent only when it is non-blank
					// after trimming, and the wave only when it is non-null.
					regInfoMap.put("questions", new JSONArray(regInfo.getAnswersJson()));
					if (!"".equals(regInfo.getParticipantName().trim())) {
						regInfoMap.put(PARTICIPANT_NAME_TAG, regInfo.getParticipantName().trim());
					}
					if (regInfo.getWave() != null) {
						regInfoMap.put(WAVE_TAG, regInfo.getWave().trim());
					}
				}
				
				if (regInfo.isAddonUpdated()) {
					// Only productId and given are copied from each stored add-on. An empty add-on
					// list leaves out the addonFulfillments key.
					JSONArray addonArray = new JSONArray(regInfo.getAddonJson());
					JSONArray addonArrayEncoded = new JSONArray();	
					for (int j=0; j<addonArray.length(); j++) {
						Map<String, Object> eachAddon = new HashMap<>();
						eachAddon.put("productId", addonArray.getJSONObject(j).getLong("productId"));
						eachAddon.put("given", addonArray.getJSONObject(j).getInt("given"));
						addonArrayEncoded.put(addonArrayEncoded.length(), new JSONObject(eachAddon));
					}
					if (addonArrayEncoded.length() > 0) {
						regInfoMap.put("addonFulfillments", addonArrayEncoded);
					}
				}
				
				// only the id was added, nothing to upload for this registration
				if (regInfoMap.size() > 1) {
					// A record that contributed only its id is not sent but stays in regsUploaded,
					// so it is still processed after a successful response.
					jsonRegistrationArray.put(i, new JSONObject(regInfoMap));
					i++;
				}
			} catch (JSONException e){
				Logger.debugFormat(getClass(), TAG + " Add registrations for checkin error:" + e.getMessage(), e);
				regsFailed.add(regInfo);
			}
		}
		// Records are removed by equals, which leaves only those that encoded cleanly.
		regsUploaded.removeAll(regsFailed);

		// Returns null when no registration had anything beyond its id to send.
		if(jsonRegistrationArray.length() == 0) return null;
		
		mapObject.put("eventId", eventId);
		mapObject.put("agencyId", agencyId);
		mapObject.put("registrations", jsonRegistrationArray);
		
		JSONObject json = new JSONObject(mapObject);
		recorder.endSubOperation("Encode JSON");
		Logger.info(getClass(), TAG + " updated records encode to json completed.");
		return json;
	}

	/**
	 * Linear search of the fresh database snapshot by registration id. Returns null when the
	 * snapshot is missing or empty, or when no id matches.
	 */
	private LocalCheckInUpdatedRegInfo getLocalCheckInUpdatedRegInfo(String regId) {
		
		if (regsInDatabase == null || regsInDatabase.size() == 0) {
			return null;
		}
		
		for (LocalCheckInUpdatedRegInfo info : regsInDatabase) {
			if (info.getRegistrationId().equals(regId)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * True when the freshly read record differs from the uploaded one. This includes the case
	 * where none is found, since equals(null) is false.
	 */
	private boolean isRegistrationChanged(LocalCheckInUpdatedRegInfo reg) {
		LocalCheckInUpdatedRegInfo localReg = getLocalCheckInUpdatedRegInfo(reg.getRegistrationId());
		return !reg.equals(localReg);
	}
	
	/**
	 * For each add-on in the uploaded copy not yet flagged uploaded, it finds the current local
	 * entry with the same productId and timeStamp and flags it. An add-on edited after the upload
	 * has a new timestamp, so it stays pending. Storage is written only if at least one entry
	 * matched. A JSON error is logged and nothing is written.
	 */
	private void updateRegistrationAddonUploadStatus(LocalCheckInUpdatedRegInfo reg) {
        try {
			JSONArray regAddonArray = new JSONArray(reg.getAddonJson());
			JSONArray localAddonArray = new JSONArray(localDataStorage.getUpdatedAddonJsonFromLocalByRegId(reg.getRegistrationId()));
            boolean isChanged = false;
			for (int i=0; i<regAddonArray.length(); i++) {
				if (regAddonArray.getJSONObject(i).getBoolean("uploaded")) {
					continue;
				} else {
					for (int j=0; j<localAddonArray.length(); j++) {
						if (localAddonArray.getJSONObject(j).getString("productId").
								equals(regAddonArray.getJSONObject(i).getString("productId"))
                                && localAddonArray.getJSONObject(j).getString("timeStamp").equals(regAddonArray.getJSONObject(i).getString("timeStamp"))) {
							localAddonArray.getJSONObject(j).put("uploaded", true);
                            isChanged = true;
							break;
						}
					}
				}
			}
            if (isChanged) {
                localDataStorage.updateRegistrationAddonToLocal(reg.getRegistrationId(), localAddonArray.toString());
            }
		} catch (JSONException e) {
            Logger.debug(getClass(), TAG + " addon json error in update back to db: " + e.getMessage());
	    }
	}
	
	/**
	 * Runs inside the transaction opened by handleResponse. It reads the database again so that
	 * records edited during the upload keep their pending state for the next run. Add-on status is
	 * handled for every record, even a changed one, because add-ons are matched entry by entry.
	 */
	private void updateUpdatedRegistrationsStatusInLocal() {
		Logger.info(getClass(), TAG + " Database remove updated records started");
		recorder.startSubOperation("regs updated remove");
		regsInDatabase = localDataStorage.getCheckInUpdatedRegistrations(eventId);
		for (LocalCheckInUpdatedRegInfo info : regsUploaded) {
			if (!isRegistrationChanged(info)) {
				// A waiver change already uploaded does not on its own cause an update. The third
				// argument tells storage whether waivers were part of this upload.
				if ((info.isCheckinUpdated()) || (info.isWaiversUpdated() && !info.isWaiverUploaded()) || info.isAnswersUpdated() || info.isBibNumberUpdated()) {
					localDataStorage.updateRegistrationUploadedStatus(this.eventId, info.getRegistrationId(), info.isWaiversUpdated());
				}
			}
			if (info.isAddonUpdated()) {
				updateRegistrationAddonUploadStatus(info);
			}
		}
		recorder.endSubOperation("regs updated remove");
		Logger.info(getClass(), TAG + " Database remove updated records completed.");
	}
	
	@Override
	protected HttpUriRequest createHttpPostRequest() throws IOException {
		recorder.startSubOperation("Query database");
		Logger.info(getClass(), TAG + " updated records query started");
		regsUploaded = localDataStorage.getAllCheckInUpdatedRegistrations(eventId);
		Logger.info(getClass(), TAG + " updated records query completed");
		recorder.endSubOperation("Query database");
		if (regsUploaded.isEmpty()) {
			serviceDataImp.setUploadAllRegistrationsCount(0);
			return null;
		}
		jsonObject = createJsonObjectForUploading();
		return super.createHttpPostRequest();
	}

	@Override
	protected void handleResponse(HttpResponse response) throws IOException {
		Logger.info(getClass(), TAG + " Start to handle response.");
		boolean success = false;
		String result = null;
		InputStream stream = OnSiteHttpClient.getInputStream(response);
		if (response.getEntity() != null) {
			result = OnSiteHttpClient.readString(stream);
		} 
		Logger.info(getClass(), TAG + " http response :" + result);
		try {
			// A reply that does not parse or lacks "success" is logged and treated as a failure.
			JSONObject json = new JSONObject(result);
			final String SUCCESS_TAG = "success";
			final String ERROR_TAG = "errorString";
			success = json.getBoolean(SUCCESS_TAG);
			if (!success) {
				String errorMessage = json.getString(ERROR_TAG);
				Logger.debug(getClass(), TAG + " upload checkin error: " + errorMessage);
			}
		} catch (JSONException e) {
			Logger.debugFormat(getClass(), TAG + " handleResponse: parse error:" + e.getMessage(), e);
		}
		
		if (success) {
			// The transaction groups all local status writes for the event.
			localDataStorage.startRegistrantsTransaction(eventId);
			updateUpdatedRegistrationsStatusInLocal();
			localDataStorage.completeRegistrantsTransaction(eventId);
			sentTaskResult(3, 0, 0, result);
			// Counts every record still in regsUploaded, including those that sent only their id.
			serviceDataImp.setUploadAllRegistrationsCount(regsUploaded.size());
		} else {
			sentTaskResult(2, 4, 0, null);
		}

		Logger.info(getClass(), TAG + " Success message sent.");
	}
	
	private ServiceDataInterface serviceDataImp;
	private String eventId, agencyId;
	private static final String PARTICIPANT_NAME_TAG = "participantName";
    private static final String WAVE_TAG = "wave";
	/**
	 * Fresh copy of the changed records, read after a successful upload.
	 */
	private ArrayList<LocalCheckInUpdatedRegInfo> regsInDatabase;
	/**
	 * Records loaded for this upload. They are shared between building the request and handling
	 * the response.
	 */
	private ArrayList<LocalCheckInUpdatedRegInfo> regsUploaded;
}
