/*
 * Posts the event's locally changed registrations to the server and, after a successful reply,
 * marks them as uploaded in local storage. createHttpPostRequest queries the changed records into
 * regsUploaded and encodes them as JSON, returning null when nothing needs sending. handleResponse
 * parses the reply and, only on success, re-reads the records into regsInDatabase inside a
 * registrants transaction and marks each one that is still unchanged. Add-on fulfilments live as
 * entries inside JSON text and are marked separately, by product ID and time stamp. Per-run state
 * is kept in fields, so createHttpPostRequest must run before handleResponse.
 */
package com.pelvivio.aps.onsite.service.sync.upload;

import android.os.Handler;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.http.OnSiteHttpClient;
import com.pelvivio.aps.onsite.service.LocalDataStorageInterface;
import com.pelvivio.aps.onsite.service.ServiceOnlineRunnableBase;
import com.pelvivio.aps.onsite.service.database.LocalCheckInUpdatedRegInfo;

import app.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class performs the actual http request for uploading updated registrations as well as
 * sending a success message to the thread that instantiated the thread via the handler.
 * The constructor passed the handler to the super-class that can then obtain a message and
 * forward it to the handler
 */
class RegistrationsUploadRunnable extends ServiceOnlineRunnableBase {

    private String eventId;
    /**
     * Fresh copy of the changed records, read only after the server accepted the upload; each
     * uploaded record is compared against it.
     */
    private ArrayList<LocalCheckInUpdatedRegInfo> regsInDatabase;
    /**
     * Records queried for this upload; after an encoding error it is cut back to the records
     * handled before the failure, and only these are later considered for marking as uploaded.
     */
    private ArrayList<LocalCheckInUpdatedRegInfo> regsUploaded;

    private static final String PARTICIPANT_NAME_TAG = "participantName";
    private static final String WAVE_TAG = "wave";

    /**
     * Creates a new runnable that uploads the updated registrations of an event.
     */
    RegistrationsUploadRunnable(OnSiteHttpClient httpClient, Handler handler,
                                LocalDataStorageInterface localDataStorageInterface, String action, String eventId) {
        super(httpClient, handler, localDataStorageInterface, action, null);
        this.eventId = eventId;
    }

    /**
     * Create a JsonObject for making Http request with all parameters for http
     * call.
     */
    private JSONObject createJsonObjectForUploading() {
        Map<String, Object> jsonMap = new HashMap<>();

        JSONArray jArray = new JSONArray();

        recorder.startSubOperation("Query database");
        Logger.info(getClass(), "updated records query started");
        // Assigned to the field, not a local, because updateUpdatedRegistrationsStatusInLocal
        // later walks this same list to mark what was sent.
        regsUploaded = localDataStorage.getCheckInUpdatedRegistrations(eventId);
        if(regsUploaded.size() == 0) return null;                               //If nothing to update, just return null
        recorder.endSubOperation("Query database");
        Logger.info(getClass(), "updated records query completed");

        Logger.info(getClass(), "updated records encode to json started");
        recorder.startSubOperation("Encode JSON");
        int n = 0;
        try {
            Logger.info(getClass(), "updated records count: " + regsUploaded.size());
            int i = 0;
            for (LocalCheckInUpdatedRegInfo r : regsUploaded) {
                // Every entry starts with only the registration ID; each check below adds keys
                // only for the parts that changed.
                Map<String, Object> regCheckInInfo = new HashMap<>();

                regCheckInInfo.put("id", r.getRegistrationId());

                // A check-in change sends either the full check-in details or just an uncheckin
                // flag, depending on the new status.
                if(r.isCheckinUpdated()) {
                    if (r.isCheckinNewStatus()) {
                        regCheckInInfo.put("checkin", true);
                        regCheckInInfo.put("checkinTimestamp", r.getCheckinTimeStamp());
                        regCheckInInfo.put("checkInByEmail", r.getCheckinEmail());
                        regCheckInInfo.put("deviceName", r.getCheckinDevice());
                    } else {
                        regCheckInInfo.put("uncheckin", true);
                    }
                }

                final List<Long> signedWaiverIds = r.getSignedWaiverIds();
                final boolean hasWaiverIds = (signedWaiverIds != null && !signedWaiverIds.isEmpty());
                if (hasWaiverIds) {
                    // Waiver data goes out only while the change is not yet uploaded, so a waiver
                    // already sent is not sent again; initials are added only when non-empty.
                    if (r.isWaiversUpdated() && !r.isWaiverUploaded()) {
                        regCheckInInfo.put("waiverIds", signedWaiverIds);
                        regCheckInInfo.put("waiversSigned", r.isWaiverSigned());
                        regCheckInInfo.put("signWaiversTimestamp", r.getWaiverSignedTimeStamp());
                        regCheckInInfo.put("includingAddonWaiver", true);
                        if(r.getWaiverSignature() != null && !r.getWaiverSignature().isEmpty()) {
                            regCheckInInfo.put("signatory_initials", r.getWaiverSignature());
                        }
                    }
                }

                if(r.isBibNumberUpdated()) {
                    regCheckInInfo.put("bibNumber", r.getBibNumber());
                }

                if(r.isAnswersUpdated()) {
                    regCheckInInfo.put("questions", new JSONArray(r.getAnswersJson()));
                    // The name is trimmed and left out when blank; the wave is trimmed and sent
                    // whenever it is non-null, even if it trims to empty.
                    if(!"".equals(r.getParticipantName().trim()))
                        regCheckInInfo.put(PARTICIPANT_NAME_TAG, r.getParticipantName().trim());
                    if(r.getWave() != null)
                        regCheckInInfo.put(WAVE_TAG, r.getWave().trim());
                }

                if(r.isAddonUpdated()) {
                    JSONArray registrationAddon = new JSONArray(r.getAddonJson());
                    JSONArray jAddonArray = new JSONArray();
                    for(int j = 0; j < registrationAddon.length(); j++){
                        // Only add-on entries not yet uploaded and with a non-zero fulfillOffset
                        // are sent; e.g. two unuploaded entries with offsets 0 and 2 send just the
                        // second. A missing key or bad JSON throws JSONException and ends the
                        // whole loop.
                        if(registrationAddon.getJSONObject(j).getBoolean("uploaded") == false &&  registrationAddon.getJSONObject(j).getInt("fulfillOffset") != 0) {
                            Map<String, Object> addonFulfillmentInfo = new HashMap<>();
                            addonFulfillmentInfo.put("productId", registrationAddon.getJSONObject(j).getLong("productId"));
                            addonFulfillmentInfo.put("fulfillOffset", registrationAddon.getJSONObject(j).getInt("fulfillOffset"));
                            jAddonArray.put(jAddonArray.length(), new JSONObject(addonFulfillmentInfo));
                        }
                    }
                    if(jAddonArray.length() > 0){
                        regCheckInInfo.put("addonFulfillments", jAddonArray);
                    }
                }

                // An entry holding only its ID has nothing to send and is skipped. i advances only
                // for kept entries, so the array has no gaps, while the skipped record still
                // counts in n and stays in regsUploaded.
                if(regCheckInInfo.size() > 1)
                    jArray.put(i++, new JSONObject(regCheckInInfo));
                n++;
            }
        } catch (JSONException ex) {
            Logger.debug(this.getClass(), "Add registrations for checkin error:" + ex.getMessage());
            // Keeps the first n records, those fully handled before the failure; e.g. with five
            // records and an error while encoding the third, n is 2 and only the first two remain.
            // Entries already put in jArray are still sent.
            regsUploaded = new ArrayList<>(regsUploaded.subList(0, n));
        }

        // The agency ID is taken from the organization currently selected in the agency model,
        // read at encode time.
        String agencyId = String.valueOf(OnSiteApplication.getInstance().getModelManager().getAgencyModel().getSelectedOrganization().getId());

        // Reached when every record held only its ID or the first record failed to encode; null
        // makes createHttpPostRequest build no request.
        if(jArray.length() == 0) return null;

        jsonMap.put("eventId", eventId);
        jsonMap.put("agencyId", agencyId);
        jsonMap.put("registrations", jArray);

        JSONObject jsonObject = new JSONObject(jsonMap);
        recorder.endSubOperation("Encode JSON");
        Logger.info(getClass(), "updated records encode to json completed.");

        return jsonObject;
    }

    /**
     * Linear search of the regsInDatabase snapshot by registration ID; returns null when the
     * snapshot is null or empty, or has no match.
     */
    private LocalCheckInUpdatedRegInfo getLocalCheckInUpdatedRegInfo(String regId) {
        if(regsInDatabase != null &&
           regsInDatabase.size() != 0) {
            for(LocalCheckInUpdatedRegInfo r: regsInDatabase) {
                if(r.getRegistrationId().equals(regId))
                    return r;
            }
        }
        return null;
    }

    /**
     * See if a registration which has been changed during background update exists in the updated registrations
     * stored in the database
     *
     * @param checkInReg The registration to query
     * @return True if the values are still the same as those stored in the database
     */
    private boolean isRegistrationStillSame(LocalCheckInUpdatedRegInfo checkInReg) {
        LocalCheckInUpdatedRegInfo regInDatabase = getLocalCheckInUpdatedRegInfo(checkInReg.getRegistrationId());
        // Relies on LocalCheckInUpdatedRegInfo.equals: a record edited again after it was queried
        // no longer matches, so it stays pending for a later upload.
        return checkInReg.equals(regInDatabase);
    }

    private void updateRegistrationAddonUploadStatus(LocalCheckInUpdatedRegInfo regInfo){
        try {
            JSONArray registrationAddon = new JSONArray(regInfo.getAddonJson());
            // The uploaded snapshot's add-on list is matched against the local list as it is now,
            // so the write-back keeps changes made during the upload.
            JSONArray registrationAddonLocal = new JSONArray(localDataStorage.getUpdatedAddonJsonFromLocalByRegId(regInfo.getRegistrationId()));
            boolean needToUpdateAddonInfo = false;
            for(int i = 0; i < registrationAddon.length(); i++){
                for(int j = 0; j < registrationAddonLocal.length(); j++){
                    // An entry matches when both productId and timeStamp are equal as strings. A
                    // local entry whose timeStamp changed after the query is not marked, so it is
                    // sent again later. Each uploaded entry marks at most the first matching local
                    // entry.
                    if(registrationAddonLocal.getJSONObject(j).getString("productId").equals(registrationAddon.getJSONObject(i).getString("productId")) &&
                       registrationAddonLocal.getJSONObject(j).getString("timeStamp").equals(registrationAddon.getJSONObject(i).getString("timeStamp"))){
                        registrationAddonLocal.getJSONObject(j).put("uploaded", true);
                        needToUpdateAddonInfo = true;
                        break;
                    }
                }
            }

            // The store is written only when at least one entry was marked; a JSON error anywhere
            // skips the write for this registration.
            if(needToUpdateAddonInfo){
                localDataStorage.updateRegistrationAddonToLocal(regInfo.getRegistrationId(), registrationAddonLocal.toString());
            }
        }catch (JSONException ex){
            Logger.debug(this.getClass(), "addon json error in update back to db: " + ex.getMessage());
        }

    }

    /**
     * If the http request has been successfully completed this method will be called to
     * update any local records to reflect upload successful.
     *
     */
    private void updateUpdatedRegistrationsStatusInLocal() {
        Logger.info(getClass(), "Database remove updated records started");
        recorder.startSubOperation("regs updated remove");
        // Re-read after the server accepted the upload so each sent record can be compared with
        // its current stored state.
        regsInDatabase = localDataStorage.getCheckInUpdatedRegistrations(eventId);
        // The third argument to updateRegistrationUploadedStatus is true only when a pending
        // waiver change was part of this upload.
        for (LocalCheckInUpdatedRegInfo r : regsUploaded) {
            //Only update registration status if no further updates have occurred since being uploaded
            if (isRegistrationStillSame(r) && (r.isCheckinUpdated() || (r.isWaiversUpdated() && !r.isWaiverUploaded()) || r.isAnswersUpdated() || r.isBibNumberUpdated()))
                    localDataStorage.updateRegistrationUploadedStatus(eventId, r.getRegistrationId(), (r.isWaiversUpdated() && !r.isWaiverUploaded()));

            // Add-on status is handled for every add-on-updated record without the still-same
            // check, because updateRegistrationAddonUploadStatus matches entries by time stamp
            // itself.
            if(r.isAddonUpdated()){
                updateRegistrationAddonUploadStatus(r);
            }
        }
        recorder.endSubOperation("regs updated remove");
        Logger.info(getClass(), "Database remove updated records completed.");
    }

    /**
     * This is an override function of the parent class's function. We inspect the jsonObject
     * and determine if there are actually any registrations to sync. If not, do not call Super
     * and just return null, otherwise return super's http post request
     *
     * @return Null if there are no registrations to sync
     * @throws IOException
     */
    @Override
    public HttpUriRequest createHttpPostRequest() throws IOException {

        // Assigned to the inherited jsonObject field before the base-class request is built; null
        // means there is nothing to upload, and no request is created.
        jsonObject = createJsonObjectForUploading();
        if(jsonObject == null)
            return null;

        HttpUriRequest httpRequest = super.createHttpPostRequest();

        Logger.info(getClass(), "Event: " + eventId + " http request: " + action);
        Logger.info(getClass(),"Event: " + eventId + " http Request: " + httpRequest.getURI() + " with json params "  + jsonObject.toString());

        return httpRequest;
    }

    /**
     * Over rides super function to handle response, if
     * it is successful then update checked-in guest to local database.
     */
    @Override
    protected void handleResponse(HttpResponse httpResponse) throws IOException {

        HttpEntity entity = httpResponse.getEntity();
        // The body is read from this stream only when the response has an entity.
        InputStream inputStream = OnSiteHttpClient.getResponseStream(httpResponse);
        boolean success = false;

        Logger.info(getClass(), "Start to handle response.");

        String result = null;
        if(entity != null){
            result = OnSiteHttpClient.readStream(inputStream);
        }
        Logger.info(getClass(), "http response :" + result);

        String errorString = null;
        try {
            JSONObject response = new JSONObject(result);
            // A reply without a boolean success field leaves success false, so nothing is marked
            // uploaded.
            success = response.getBoolean("success");

            if(!success) {
                errorString = response.getString("errorString");
                Logger.debug(getClass(), "upload checkin error: " + errorString);
            }
        } catch (JSONException ex) {
            Logger.debug(this.getClass(), "handleResponse: parse error: " + ex.getMessage());
        }

        if (success) {
            // Local marking is wrapped in a registrants transaction for this event; the start and
            // complete calls must stay paired around it.
            localDataStorage.startRegistrantsTransaction(eventId);
            updateUpdatedRegistrationsStatusInLocal();
            localDataStorage.completeRegistrantsTransaction(eventId);
        }

        // 3: request succeeded
        obtainMessageAndSend(3, 0, 0, "");
        Logger.info(getClass(), "Success message sent.");
    }
}
