/*
 * Drives the registration flow: fetches payment session data, prices, add-ons and questions
 * through the application service, and parses the JSON replies into shared state. Each public
 * Async method only starts a request; the matching parse method is fed the response text and
 * writes results into ShoppingCart or this model's fields. Parse methods report success as a
 * boolean or as an int code, where 0 means success and 4 means a JSON parse error. A successful
 * registration submit maps server registrations onto the cart's registrations, renames waiver
 * image files to the server ids, stores signed waivers and image records, and either hands the
 * registrations to auto check-in or posts an update event.
 */
package com.pelvivio.aps.onsite.service.model;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.autocheckin.AutoCheckIn.CacheStore;
import com.pelvivio.aps.onsite.data.EventConfig;
import com.pelvivio.aps.onsite.data.PriceInformation;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.RegistrationAddon;
import com.pelvivio.aps.onsite.data.RegistrationWaiver;
import com.pelvivio.aps.onsite.data.RootEvent;
import com.pelvivio.aps.onsite.data.ShoppingCart;
import com.pelvivio.aps.onsite.data.SubEvent;
import com.pelvivio.aps.onsite.datacenter.DataCenter;
import com.pelvivio.aps.onsite.datacenter.UploadSelfieAndSignatureApi;
import com.pelvivio.aps.onsite.datacenter.data.HeadShootAndFingerPrintRecord;
import com.pelvivio.aps.onsite.service.OnSiteServiceRequestListener;
import com.pelvivio.aps.onsite.service.sync.upload.RegistrationUpdatedFromRegistrationOrCheckIn;

import app.log.Logger;

import io.reactivex.internal.observers.BlockingBaseObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationModel extends BaseModel {

    /**
     * Marks "no sub-event chosen"; getSelectedSubEvent returns null for it until
     * setSelectedSubEventIndex accepts a valid index.
     */
    private static final int INVALID_SELECTED_INDEX = -1;
    /**
     * Only add-ons whose availability equals this value are offered for a sub-event.
     */
    private static final String REGISTATION_ADDONS_AVAILABILITY_ONLINE = "ONLINE";
    private static final String TAG = RegistrationModel.class.getSimpleName();

    /**
     * Null until parseRegistrationAddons succeeds once, and again after resetEventRelatedCache.
     */
    private List<RegistrationAddon> registrationAddons;
    private PriceInformation priceInformation;
    private int selectedSubEvent = INVALID_SELECTED_INDEX;

    public void getSessionIdAsync(OnSiteServiceRequestListener requestListener, int requestCode) {
        OnSiteApplication.getInstance().getService().getSessionIdAsync(requestListener, requestCode);
    }

    /**
     * Stores results.sessionId into the cart's payment info only when success is true; a missing
     * key or malformed JSON is logged and yields false.
     */
    public boolean parseSessionId(String responseString) {
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            boolean isSuccess = jsonObject.getBoolean("success");
            if (isSuccess) {
                JSONObject results = jsonObject.getJSONObject("results");
                String sSessionId = results.getString("sessionId");

                ShoppingCart shoppingCartInstance = ShoppingCart.getInstance();
                shoppingCartInstance.getPaymentInfo().setSessionId(sSessionId);
            }
            return isSuccess;
        } catch (JSONException je) {
            Logger.debug(getClass(), TAG + " parseSessionId: parse error:" + je.getMessage());
        }
        return false;
    }

    public void getCreditPaymentPublicKeyTokenAsync(OnSiteServiceRequestListener requestListener, int requestCode) {
        OnSiteApplication.getInstance().getService().getCreditPaymentPublicKeyTokenAsync(requestListener, requestCode);
    }

    /**
     * Requires non-empty modulus and exponent; if either is empty nothing is stored and false is
     * returned even though the server reported success, and hoursUntilExpiry is kept as a string.
     */
    public boolean parseCreditPaymentPublicKeyToken(String responseString) {
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            boolean isSuccess = jsonObject.getBoolean("success");
            if (isSuccess) {
                JSONObject results = jsonObject.getJSONObject("results");
                JSONObject tokenObject = results.getJSONObject("token");
                String sModulus = tokenObject.getString("modulus");
                String sExponent = tokenObject.getString("exponent");
                String sHoursUntilExpiry = tokenObject.getString("hoursUntilExpiry");

                if (sModulus != null && sModulus.length() != 0 && sExponent != null && sExponent.length() != 0) {
                    ShoppingCart shoppingCartInstance = ShoppingCart.getInstance();
                    shoppingCartInstance.getPaymentInfo().setModulus(sModulus);
                    shoppingCartInstance.getPaymentInfo().setExponent(sExponent);
                    shoppingCartInstance.getPaymentInfo().setHoursUntilExpiry(sHoursUntilExpiry);
                } else {
                    return false;
                }
            }
            return isSuccess;
        } catch (JSONException je) {
            Logger.debug(getClass(), TAG + " parseCreditPaymentPublicKeyToken: parse error:" + je.getMessage());
        }
        return false;
    }

    public void getPriceInformationAsync(OnSiteServiceRequestListener requestListener, int requestCode) {
        OnSiteApplication.getInstance().getService().getPriceInformationAsync(requestListener, requestCode);
    }

    /**
     * Returns 0 on success, the server's errorCode on failure when it is non-zero, otherwise 32,
     * and 4 for malformed JSON; for example, {"success":false,"errorCode":7} gives 7, and
     * {"success":false} gives 32.
     */
    public int parseRegistrationPrices(String responseString) {
        try {
            int errorCode = 0;
            JSONObject jsonObject = new JSONObject(responseString);
            boolean isSuccess = jsonObject.getBoolean("success");
            if (!isSuccess && jsonObject.has("errorCode")) {
                errorCode = jsonObject.getInt("errorCode");
            }
            if (isSuccess) { // success
                // Only a successful reply replaces priceInformation, so a failure keeps the
                // previously parsed prices.
                JSONObject results = jsonObject.getJSONObject("results").getJSONObject("registration_pricing");

                priceInformation = new PriceInformation(results);
                ShoppingCart.getInstance().setProductsPriceInformation(priceInformation);
            } else {
                // fall back to the generic price failure code when the server gives none
                return errorCode != 0 ? errorCode : 32;
            }
        } catch (JSONException je) {
            Logger.debug(getClass(), TAG + " parseRegistrationPrices: parse error:" + je.getMessage());
            return 4;
        }
        return 0;
    }

    public void getRootEventRegistrationAddonsAsync(OnSiteServiceRequestListener requestListener, int requestCode) {
        OnSiteApplication.getInstance().getService().getRootEventRegistrationAddonsAsync(requestListener, requestCode);
    }

    public boolean parseRegistrationAddons(String responseString) {
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            boolean isSuccess = jsonObject.getBoolean("success");
            if (isSuccess) {
                // The old list is replaced before results are read, so a reply with success true
                // but a malformed addOns array leaves a partly filled list and returns false.
                registrationAddons = new ArrayList<>();
                JSONObject results = jsonObject.getJSONObject("results");

                JSONArray jsonArray = results.getJSONArray("addOns");
                for (int i = 0; i < jsonArray.length(); i++) {
                    RegistrationAddon addon = new RegistrationAddon(jsonArray.getJSONObject(i));
                    registrationAddons.add(addon);
                }
            }
            return isSuccess;
        } catch (JSONException je) {
            Logger.debug(getClass(), TAG + " parseRegistrationAddons: parse error:" + je.getMessage());
        }
        return false;
    }

    /**
     * Always returns a new list, empty when add-ons are not loaded, no root event is selected, or
     * no valid sub-event is chosen. The root event is checked before getSelectedSubEvent, which
     * reads that root event's sub-events.
     */
    public List<RegistrationAddon> getRegistrationAddonsForSubEvent() {
        List<RegistrationAddon> addons = new ArrayList<>();

        if (this.registrationAddons != null && getAgencyModel().getSelectedRootEvent() != null && getSelectedSubEvent() != null) {
            for (RegistrationAddon addon: this.registrationAddons) {
                if (addon.getAvailability().equals(REGISTATION_ADDONS_AVAILABILITY_ONLINE) && addon.isAvailableToEvent(getSelectedSubEvent().getId())) {
                    addons.add(addon);
                }

            }
        }
        return addons;
    }

    public void getRootEventRegistrationQuestionsAsync(OnSiteServiceRequestListener requestListener, int requestCode) {
        OnSiteApplication.getInstance().getService().getRootEventRegistrationQuestionsAsync(requestListener, requestCode);
    }

    public void submitRegistrationAsync(OnSiteServiceRequestListener requestListener, int requestCode) {
        OnSiteApplication.getInstance().getService().submitRegistrationAsync(requestListener, requestCode);
    }

    /**
     * Returns 0 on success, 14, 15 or 16 by the server's errorString on failure, and 4 on
     * malformed JSON, including a failure reply with no errorString.
     */
    public int parseSubmitRegistrationResult(String responseString) {
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            boolean isSuccess = jsonObject.getBoolean("success");

            if (isSuccess) {  // success
                JSONArray jsonArray = jsonObject.getJSONObject("results").getJSONObject("registration").getJSONArray("registrations");
                int count = jsonArray.length();
                // The device registration counter grows by the number of registrations the server
                // returned in this reply.
                getLocalDataManager().increaseDeviceRegistrationCount(count);

                List<Registration> registrations = new ArrayList<>(3);
                List<String> regsJsonList = new ArrayList<>(3);
                for (int i =0; i < jsonArray.length(); i++) {
                    registrations.add(new Registration(jsonArray.getJSONObject(i)));
                    regsJsonList.add(jsonArray.getJSONObject(i).toString());
                }
                // Must run before registrations are used for check-in, because it copies the
                // server ids onto the cart's registrations and renames their image files.
                addWaiverHeadShotAndFingerPrintToDb(registrations);
                addRegistrationsToQuickCheckIn(registrations, regsJsonList);
                //after finishing registration post an event about the update
                if (!getConfigModel().getEventConfig().isAutoCheckIn()) {
                    // With auto check-in on, the registrations go to the check-in model instead
                    // and no update event is posted here.
                    postUpdatedEvent();
                }
            } else {   // failure

                String serverErrorString = jsonObject.getString("errorString");
                if (serverErrorString.equals("SubmitRegistrationFailed_InvalidCC")) {
                    return 14;
                } else if (serverErrorString.equals("SubmitRegistrationFailed_GhostRegistration")) {
                    return 15;
                } else {
                    return 16;
                }
            }
        } catch (JSONException je) {
            Logger.debug(getClass(), TAG + " parseSubmitRegistrationForCheckIn: parse error:" + je.getMessage());
            return 4;
        }
        return 0;
    }
    /**
     * Pairs each server registration with the cart registration at the same position, so the cart
     * must hold at least as many registrations in the same order. Images are renamed to the server
     * id and the cart entry takes that id; the records are then built from the cart list because
     * only those entries carry the image file names. Skipped unless fingerprint signature or
     * registrant photo is enabled.
     */
    private void addWaiverHeadShotAndFingerPrintToDb(List<Registration> registrations){
        final EventConfig eventConfig = getConfigModel().getEventConfig();
        if (eventConfig.isAllowFingerPrintSignature() || eventConfig.isTakePictureOfRegistrant()){
            List<Registration> oldRegistrationList = ShoppingCart.getInstance().getRegistrations();
            for (int index = 0; index < registrations.size(); index++) {
                Registration newRegistration = registrations.get(index);
                Registration oldRegistration = oldRegistrationList.get(index);
                renameHeadShotAndFingerPrintFileName(newRegistration.getId(), oldRegistration);
                oldRegistration.setId(newRegistration.getId());
            }
            addHeadShootAndFingerPrintToDb(oldRegistrationList);
        }
    }

    /**
     * Builds one record per registration for saving, and separately writes signed waiver ids per
     * registration under the selected root event; a registration with no signed waivers writes
     * nothing for waivers. An empty list skips the save.
     */
    private void addHeadShootAndFingerPrintToDb(List<Registration> registrations){
        List<HeadShootAndFingerPrintRecord> records = new ArrayList<>(3);
        for(Registration registration : registrations) {
            HeadShootAndFingerPrintRecord record = new HeadShootAndFingerPrintRecord(registration.getId(), registration.getWaiverHeadShotFileName(), registration.getWaiverFingerPrintFileName());
            records.add(record);

            //store the waivers signed as part of the registration
            if (registration.getWaivers() != null && !registration.getWaivers().isEmpty()) {
                List<String> signedWaiverIds = new ArrayList<>();
                for (RegistrationWaiver waiver : registration.getWaivers()) {
                    if (waiver.isSigned()) {
                        signedWaiverIds.add(String.valueOf(waiver.getId()));
                    }
                }
                if (signedWaiverIds.size() > 0) {
                    // Signed waivers are filed under the currently selected root event's id, not
                    // the sub-event.
                    final long eventId = OnSiteApplication.getInstance().getModelManager().getAgencyModel().getSelectedRootEvent().getId();
                    getLocalDataManager().updateRegistrationSignedWaiversInTransaction(String.valueOf(eventId),
                            String.valueOf(registration.getId()), signedWaiverIds);
                }
            }
        }

        if (records.size() > 0) {
            DataCenter.getInstance().getApi(UploadSelfieAndSignatureApi.class)
                    .saveRegistrationHeadShootAndFingerPrint(records)
                    .subscribe(new BlockingBaseObserver<Boolean>() {
                        @Override
                        public void onError(Throwable e) {
                            Logger.debug(RegistrationModel.this.getClass(), TAG + " Insert into database error: " + e.getMessage());
                        }

                        @Override
                        public void onNext(Boolean success) {
                            Logger.info(RegistrationModel.this.getClass(), TAG + " Insert into database done!");
                        }
                    });
        }
    }

    /**
     * Only auto check-in consumes both the parsed registrations and their raw JSON strings;
     * otherwise this does nothing.
     */
    private void addRegistrationsToQuickCheckIn(List<Registration> registrations, List<String> regsJsonList) {
        final EventConfig eventConfig = getConfigModel().getEventConfig();
        if (eventConfig.isAutoCheckIn()) {
            getCheckInModel().setRegCompletedForAutoCheckIn(registrations, regsJsonList);
        }
    }

    /**
     * Replaces the registrant's underscore-joined full name inside each file name with the server
     * id; for example, if the name part is "Ann_Lee", "Ann_Lee_photo.jpg" with id 57 becomes
     * "57_photo.jpg". The registration's file name and the CacheStore entry change only when the
     * file exists and the rename succeeds.
     */
    private void renameHeadShotAndFingerPrintFileName(long registrationId, Registration oldRegistrationWithFile){
        File headShotImage = new File(getEventModel().getWaiverImageDirectoryFile(), oldRegistrationWithFile.getWaiverHeadShotFileName());
        if(headShotImage.exists()){
            String newHeadShotFileName = oldRegistrationWithFile.getWaiverHeadShotFileName().replace(oldRegistrationWithFile.getRegistrationFullName("_"), String.valueOf(registrationId));
            if(headShotImage.renameTo(new File(getEventModel().getWaiverImageDirectoryFile(), newHeadShotFileName))){
                oldRegistrationWithFile.setWaiverHeadShotFileName(newHeadShotFileName);
                CacheStore.saveHeadShot(newHeadShotFileName);
            }
        }
        File fingerPrintImage = new File(getEventModel().getWaiverImageDirectoryFile(), oldRegistrationWithFile.getWaiverFingerPrintFileName());
        if(fingerPrintImage.exists()) {
            String newFingerPrintFileName = oldRegistrationWithFile.getWaiverFingerPrintFileName().replace(oldRegistrationWithFile.getRegistrationFullName("_"), String.valueOf(registrationId));
            if(fingerPrintImage.renameTo(new File(getEventModel().getWaiverImageDirectoryFile(), newFingerPrintFileName))){
                oldRegistrationWithFile.setWaiverFingerPrintFileName(newFingerPrintFileName);
                CacheStore.saveFingerPrint(newFingerPrintFileName);
            }
        }
    }

    /**
     * Drops only the add-on list; prices and the selected sub-event index are left as they are.
     */
    public void resetEventRelatedCache() {
        Logger.info(getClass(), TAG + " resetEventRelatedCache called");
        if (registrationAddons != null) {
            registrationAddons.clear();
            registrationAddons = null;
        }
    }
    private AgencyModel getAgencyModel() {
        return OnSiteApplication.getInstance().getModelManager().getAgencyModel();
    }

    public PriceInformation getRegistrationPrices() {
        return priceInformation;
    }

    /**
     * Returns null when the agency event list is not loaded, the root event has no sub-events, or
     * the index is out of range; for example, with 3 sub-events an index of 3, or the initial -1,
     * gives null.
     */
    public SubEvent getSelectedSubEvent() {
        RootEvent rootEvent = getAgencyModel().getSelectedRootEvent();
        if (getAgencyModel().getAgencyEventsList() == null || rootEvent.getSubEvents() == null) {
            return null;
        } else if (selectedSubEvent >= rootEvent.getSubEvents().size()) {
            return null;
        } else if (selectedSubEvent < 0) {
            return null;
        } else {
            return rootEvent.getSubEvents().get(selectedSubEvent);
        }
    }

    /**
     * Out-of-range indexes are ignored and the previous selection stays; for example, with 2
     * sub-events, setting 5 keeps the old index.
     */
    public void setSelectedSubEventIndex(int index) {
        RootEvent rootEvent = getAgencyModel().getSelectedRootEvent();
        if (getAgencyModel().getAgencyEventsList() != null && index >= 0 && rootEvent.getSubEvents() != null && index < rootEvent.getSubEvents().size()) {
            selectedSubEvent = index;
        }
    }

    public List<RegistrationWaiver> getUnSignedWaivers(String rootEventIdStr, String subEventIdStr, List<RegistrationWaiver> totalWaiverList) {
        return getUnSignedWaivers(rootEventIdStr, subEventIdStr, totalWaiverList,null);
    }

    /**
     * Signed ids come from local storage plus justStoredWaiverList, which are appended to the list
     * getSignedWaiverIds returned, and comparison is by decimal string. For example, stored ["5"],
     * just stored [9] and waivers 5, 7 and 9 give [7]. With no signed ids every waiver is
     * returned, and a null totalWaiverList gives an empty list.
     */
    public List<RegistrationWaiver> getUnSignedWaivers(String rootEventIdStr, String subEventIdStr, List<RegistrationWaiver> totalWaiverList, List<Long> justStoredWaiverList) {
        List<String> signedWaiverIds = getLocalDataManager().getSignedWaiverIds(rootEventIdStr, subEventIdStr);

        if (justStoredWaiverList != null && !justStoredWaiverList.isEmpty()) {
            for (Long waiverId : justStoredWaiverList) {
                signedWaiverIds.add(String.valueOf(waiverId));
            }
        }

        List<RegistrationWaiver> unsignedWaivers = new ArrayList<>();
        if (!signedWaiverIds.isEmpty()) {
            if (totalWaiverList != null) {
                for (RegistrationWaiver waiver : totalWaiverList) {
                    if (!signedWaiverIds.contains(String.valueOf(Long.valueOf(waiver.getId())))) {
                        unsignedWaivers.add(waiver);
                    }
                }
            }
        } else {
            if (totalWaiverList != null) {
                unsignedWaivers.addAll(totalWaiverList);
            }
        }
        return unsignedWaivers;
    }

    /**
     * Subscribers on the default EventBus learn that registrations changed outside an auto
     * check-in.
     */
    private void postUpdatedEvent() {
        //post updated event
        EventBus.getDefault().post(new RegistrationUpdatedFromRegistrationOrCheckIn());
    }
}
