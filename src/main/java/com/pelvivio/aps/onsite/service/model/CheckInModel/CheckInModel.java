/*
 * Holds the check-in state for one event and starts the background tasks that read or change it.
 * The cached state covers the registration being checked in and its raw JSON, its purchased
 * addons, search results with the selected index, team and package-group members, and the auto
 * check-in lists. Each public submit or get method builds a task, hands it this model and the
 * listener, and calls execute; results come back through the listener with the session number.
 * Fast merchandise fulfillment checks the addons, builds a fulfillment list, sends it, and then
 * updateAddonsAfterSubmit copies the given counts back. Missed waiver ids are kept as Gson JSON in
 * a preferences file named per registration.
 */
package com.pelvivio.aps.onsite.service.model.CheckInModel;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.data.PurchasedAddon;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.RegistrationQuestion;
import com.pelvivio.aps.onsite.data.checkinSearchDisplay.PackageGroupRegistrationDisplay;
import com.pelvivio.aps.onsite.data.checkinSearchDisplay.RegistrationDisplay;
import com.pelvivio.aps.onsite.data.checkinSearchDisplay.RegistrationDisplayObject;
import com.pelvivio.aps.onsite.data.checkinSearchDisplay.TeamRegistrationDisplay;
import com.pelvivio.aps.onsite.service.OnSiteServiceRequestListener;
import com.pelvivio.aps.onsite.service.model.BaseModel;

import app.log.Logger;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

public class CheckInModel extends BaseModel {

    /**
     * Marks "no selection" and "no search yet". The selection setter only accepts in-range
     * indices, so this value stays until a valid index is chosen.
     */
    private static final int INVALID_SELECTED_INDEX = -1;
    /**
     * When true, fast fulfillment counts as enabled whatever the event config says, and every
     * purchased addon is treated as fast merchandise.
     */
    private static boolean fastMerchandiseFulfillmentTesting = false;


    // cache for registration data
    // object for check in
    Registration registrationForCheckIn;
    // original json data for check in reg
    String registrationForCheckInJson;
    /**
     * Answers for the registration in check-in; resetEventRelatedCache clears this list in place.
     */
    List<RegistrationQuestion> regForCheckInQuestionsAndAnswers;
    /**
     * Addons of the registration in check-in. The getter creates an empty list on first use, and
     * updateAddonsAfterSubmit writes given counts back into these objects.
     */
    List<PurchasedAddon> regForCheckInPurchasedAddons;
    /**
     * Clones sent by CheckInUpdateAddonAsyncTask. Built by submitMerchandiseFulfillmentChange or
     * submitFastMerchandiseFulfillment and read by updateAddonsAfterSubmit; null until one of them
     * runs.
     */
    private List<PurchasedAddon> regForCheckInPurchasedAddonsFulfilled;

    // display objects cache
    private List<RegistrationDisplayObject> searchResults;
    /**
     * Predictive search increments this and init resets it to 0, while manual search sends index +
     * 1 without storing it. Example: after init (0) and two predictive searches it is 2; a manual
     * search then sends 3 and leaves it at 2.
     */
    int currentSearchIndex = INVALID_SELECTED_INDEX;
    private int selectedSearchResult = INVALID_SELECTED_INDEX;
    List<RegistrationDisplayObject> teamMembers;
    List<RegistrationDisplayObject> packageGroupMembers;

    /**
     * Parallel to regCompletedForAutoCheckInJson by index. Lookup by index and removal both depend
     * on the two lists staying the same length and order.
     */
    private List<Registration> regCompletedForAutoCheckIn;
    private List<String> regCompletedForAutoCheckInJson;
    private List<Registration> regCompletedCheckInCompleted;

    /**
     * The preferences file is SP_NAME_REGISTRATION plus the registration id, so each registration
     * has its own file holding this one key.
     */
    private static final String SP_KEY_MISSED_WAIVES = "missed_waivers";
    private static final String SP_NAME_REGISTRATION = "registration_";


    /**
     * Shared by check-in and uncheck-in; only apiName differs ("checkin" or "uncheckin").
     */
    private void StartSubmitCheckInAsyncTask(String apiName,
                                             OnSiteServiceRequestListener listener,
                                             int session, boolean button){
        CheckInSubmitAsyncTask checkInSubmitAsyncTask = new CheckInSubmitAsyncTask(apiName, listener, session, button, this);
        checkInSubmitAsyncTask.execute();
    }


    /**
     * Clones only the fast-merchandise addons with quantity > 0 that are completely handed out.
     * Example: quantity 2 with given 2 is included, quantity 2 with given 1 is skipped.
     */
    private List<PurchasedAddon> createAddonListAlreadyFulfilled(){
        Logger.info(getClass(), "createAddonListNeedFulfill started");
        List<PurchasedAddon> out = new ArrayList<>(50);
        List<Long> merchandiseIds = getFastMerchandiseIds();
        List<PurchasedAddon> addons = getRegistrationForCheckInPurchasedAddons();
        for (PurchasedAddon addon: addons){
            if (merchandiseIds.contains(addon.getId()) && addon.getQuantity() > 0){
                if (addon.getGiven() == addon.getQuantity()){
                    out.add(addon.clone());
                }
            }
        }
        return out;
    }

    /**
     * Clones each unfinished fast-merchandise addon and sets the clone's given to its quantity, so
     * the list holds the target state to send. Example: quantity 3 with given 1 gives a clone with
     * given 3; the cached addon keeps 1 until updateAddonsAfterSubmit.
     */
    private List<PurchasedAddon> createAddonListNeedFulfill(){
        Logger.info(getClass(), "createAddonListNeedFulfill started");
        List<PurchasedAddon> out = new ArrayList<>(50);
        List<Long> merchandiseIds = getFastMerchandiseIds();
        List<PurchasedAddon> addons = getRegistrationForCheckInPurchasedAddons();
        for (PurchasedAddon addon: addons){
            if (merchandiseIds.contains(addon.getId()) && addon.getQuantity() > 0){
                if (addon.getGiven() != addon.getQuantity()){
                    PurchasedAddon clone = addon.clone();
                    clone.setGiven(addon.getQuantity());
                    out.add(clone);
                }
            }
        }
        return out;
    }


    /**
     * Returns the id of every purchased addon, so every addon counts as fast merchandise.
     */
    private List<Long> generateTestFastMerchandiseFulfillmentIds(){
        List<PurchasedAddon> purchasedAddons = getRegistrationForCheckInPurchasedAddons();
        final List<Long> out = new ArrayList<>(purchasedAddons.size());
        for (PurchasedAddon addon: purchasedAddons){
            out.add(addon.getId());
        }
        return out;
    }


    /**
     * Takes the ids from the event config unless the testing flag is set. The result may be null
     * or empty, which isAddonsExistInFastFulfill checks for.
     */
    private List<Long> getFastMerchandiseIds(){
        List<Long> out = null;
        if(fastMerchandiseFulfillmentTesting) {
            // testing only, include all merchandise
            out = generateTestFastMerchandiseFulfillmentIds();
        }
        else {
            // product version
            out = getConfigModel().getEventConfig().getMerchandiseIds();
        }
        return out;
    }
    /**
     * Returns null when nothing or an empty string is stored, or when parsing throws JsonSyntaxException.
     */
    public static List<Long> getMissedWaiverIds(String regId){
        List<Long> out = null;
        // The stored value is a JSON array of longs written by saveMissedWaiverIds.
        SharedPreferences sp = OnSiteApplication.getInstance().getNamedPreferences(SP_NAME_REGISTRATION + regId);
        String dataJson = sp.getString(SP_KEY_MISSED_WAIVES, null);
        if (TextUtils.isEmpty(dataJson)){
            return null;
        }
        Gson gson = new Gson();
        try {
            // The anonymous TypeToken keeps the generic List<Long> type that a plain class literal
            // would lose, so the elements come back as Long.
            out = gson.fromJson(dataJson, new TypeToken<List<Long>>() {
            }.getType());
        } catch (JsonSyntaxException ex){
            return null;
        }



        return out;
    }



    /**
     * Created lazily with room for 5, so callers never get null.
     */
    private List<String> getRegsForAutoCheckInJson() {
        if (this.regCompletedForAutoCheckInJson == null) {
            this.regCompletedForAutoCheckInJson = new ArrayList<>(5);
        }
        return this.regCompletedForAutoCheckInJson;
    }
    /**
     * Needs both the registration's hasPurchasedAddons flag and a non-empty cached addon list; a
     * null registration gives false.
     */
    private boolean isAddonsExist(){
        if (getRegistrationForCheckIn() != null && getRegistrationForCheckIn().hasPurchasedAddons()){
            if (this.getRegistrationForCheckInPurchasedAddons().size() != 0){
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as one addon is in the fast list with quantity > 0. A null or empty id list
     * gives false, and addons with quantity 0 never count.
     */
    private boolean isAddonsExistInFastFulfill(){
        List<Long> fastFulfillIds = getFastMerchandiseIds();
        if (fastFulfillIds == null || fastFulfillIds.size() == 0){
            //empty list
            Logger.debug(getClass(), "isRegistrationForCheckInAddonsFulfilled no addon in in fulfillment list");
            return false;
        }
        List<PurchasedAddon> addons = getRegistrationForCheckInPurchasedAddons();
        for (PurchasedAddon addon: addons){
            if (fastFulfillIds.contains(addon.getId())){
                if (addon.getQuantity() > 0){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false at the first fast-merchandise addon with quantity > 0 whose given differs from
     * its quantity. Addons outside the list are only logged, and an empty addon list gives true.
     * In submitFastMerchandiseFulfillment this runs only after the id list has been checked as
     * non-null and non-empty.
     */
    private boolean isRegistrationForCheckInAddonsFulfilled(){
        Logger.info(getClass(), "isRegistrationForCheckInAddonsFulfilled started");
        List<Long> fastFulfillIds = getFastMerchandiseIds();
        List<PurchasedAddon> addons = getRegistrationForCheckInPurchasedAddons();
        for (PurchasedAddon addon: addons){
            if (fastFulfillIds.contains(addon.getId())){
                if (addon.getQuantity() > 0){
                    if (addon.getGiven() != addon.getQuantity()){
                        Logger.info(getClass(), "isRegistrationForCheckInAddonsFulfilled not fulfill: " + addon.getProductName());
                        return false;
                    }
                }
            }
            else {
                Logger.debug(getClass(), "Registration don't have product: " + addon.getId());
            }
        }
        Logger.info(getClass(), "isRegistrationForCheckInAddonsFulfilled all addon fulfilled");
        return true;
    }

    /**
     * Both checks must pass: the registration has cached addons, and at least one of them is fast
     * merchandise with quantity > 0.
     */
    private boolean isRegistrationForCheckInAddonsNeedFastFulfill(){
        if (! isAddonsExist()){
            return false;
        }
        if (! isAddonsExistInFastFulfill()){
            return false;
        }
        return true;
    }

    /**
     * Example: "Smith, John" becomes "Smith  John". Replace returns a new string and leaves the
     * input unchanged.
     */
    private String replaceSpecialCharactersInSearch(String criteria){
        // replace the commas that may come in the criteria with spaces
        return criteria.replace(",", " ");
    }

    /**
     * The getters create any missing list, then each list is cleared in place. Anyone still
     * holding the old list objects sees them emptied.
     */
    private void resetAutoCheckInLists() {
        this.regCompletedForAutoCheckIn = this.getRegsForAutoCheckIn();
        this.regCompletedForAutoCheckIn.clear();
        this.regCompletedForAutoCheckInJson = this.getRegsForAutoCheckInJson();
        this.regCompletedForAutoCheckInJson.clear();
        this.regCompletedCheckInCompleted = this.getRegsCheckInCompleted();
        this.regCompletedCheckInCompleted.clear();
    }

    /**
     * An empty list returns without writing, so any earlier stored value stays. Duplicates are
     * dropped in first-seen order, e.g. [5, 3, 5] is stored as [5, 3]; apply writes to disk
     * asynchronously.
     */
    public static void saveMissedWaiverIds(Long regId, List<Long> ids){
        if (ids.isEmpty()){
            return;
        }
        SharedPreferences sp = OnSiteApplication.getInstance().getNamedPreferences(SP_NAME_REGISTRATION + regId);
        // remove duplicated
        List<Long> removedDup = new ArrayList<>();
        for (Long id: ids){
            if (!removedDup.contains(id)){
                removedDup.add(id);
            }
        }
        Gson gson = new Gson();
        String json = gson.toJson(removedDup);
        sp.edit().putString(SP_KEY_MISSED_WAIVES, json).apply();
    }


    /**
     * The testing flag forces true without reading the config.
     */
    public boolean isFastMerchandiseFulfillment(){
        boolean out = false;
        if (!fastMerchandiseFulfillmentTesting) {
            out = this.getConfigModel().getEventConfig().isFastMerchandiseFulfillment();
        }
        else {
            out = true;
        }
        return out;
    }
    /**
     * Stores the caller's list itself, so later changes by either side are shared. The lock is
     * shared with the other synchronized search-result methods.
     */
    synchronized void setSearchResult(List<RegistrationDisplayObject> results) {
        this.searchResults = results;
    }

    /**
     * Each result is wrapped in a new CheckInSearchResultItem, so clearing searchResults later
     * does not empty the returned list. A null searchResults gives an empty copy.
     */
    public synchronized List<RegistrationDisplayObject> cloneSearchResult() {
        List<RegistrationDisplayObject> copy = new ArrayList<>(100);
        // getSearchResult takes the same lock again, which Java allows, and turns a null field
        // into an empty list.
        for (RegistrationDisplayObject result : getSearchResult()) {
            CheckInSearchResultItem item = new CheckInSearchResultItem(result);
            copy.add(item);
        }
        return copy;
    }

    /**
     * The flags are set on the cached registration before the task starts, so the task sees them.
     * A button check-in also marks the waiver signed, and a registration must already be loaded.
     */
    public void submitCheckInAsync(OnSiteServiceRequestListener listener, boolean button, int sessionNum) {
        Registration registration = getRegistrationForCheckIn();
        registration.setCheckedIn(true);
        if (button) {
            registration.setWaiverSigned(true);
        }

        Logger.info(getClass(), "submitCheckInAsync Registration: " + registration.getId()
                + " addWaiver: " + (button ? "TRUE" : "FALSE"));
        StartSubmitCheckInAsyncTask("checkin", listener, sessionNum, button);
    }

    public void submitMerchandiseFulfillmentChange(OnSiteServiceRequestListener listener,
                                                   List<PurchasedAddon> fulfilledItems,
                                                   int sessionNum){
        /*
        copy the input addons whose given count differs from the registration's addons
         */
        this.regForCheckInPurchasedAddonsFulfilled = new ArrayList<>(fulfilledItems.size());
        for(PurchasedAddon addon: fulfilledItems){
            for (PurchasedAddon orig: this.regForCheckInPurchasedAddons){
                if (addon.getId() == orig.getId() && addon.getGiven() != orig.getGiven()){
                    PurchasedAddon clone = addon.clone();
                    this.regForCheckInPurchasedAddonsFulfilled.add(clone);
                    break;
                }
            }
        }
        CheckInUpdateAddonAsyncTask checkInUpdateAddonAsyncTask = new CheckInUpdateAddonAsyncTask(listener,
                sessionNum, this);
        checkInUpdateAddonAsyncTask.execute();

    }

    /**
     * The listener is told which case applies: 11 when no fast-merchandise addon has quantity > 0,
     * 12 when all are already handed out, 13 when the built list is empty. The update task runs
     * only in the remaining case.
     */
    public void submitFastMerchandiseFulfillment(OnSiteServiceRequestListener listener,
                                                 int sessionNum){
        // check if need fulfill

        if (! isRegistrationForCheckInAddonsNeedFastFulfill()){
            Logger.debug(getClass(), "createAddonListNeedFulfill no addon");
            listener.requestFailed(11, sessionNum);
            return;
        }

        if (isRegistrationForCheckInAddonsFulfilled()){
            Logger.debug(getClass(), "createAddonListNeedFulfill already fulfilled");
            // all fulfilled
           this.regForCheckInPurchasedAddonsFulfilled = createAddonListAlreadyFulfilled();
            listener.requestFailed(12, sessionNum);
            return;
        }
        this.regForCheckInPurchasedAddonsFulfilled = createAddonListNeedFulfill();
        if (this.regForCheckInPurchasedAddonsFulfilled.size() > 0){
            CheckInUpdateAddonAsyncTask checkInUpdateAddonAsyncTask = new CheckInUpdateAddonAsyncTask(listener,
                    sessionNum, this);
            checkInUpdateAddonAsyncTask.execute();
        }
        else {
            listener.requestFailed(13, sessionNum);
        }
    }

    /**
     * Same as submitCheckInAsync except that it clears the checked-in flag; a button press still
     * marks the waiver signed.
     */
    public void submitUncheckInAsync(OnSiteServiceRequestListener listener, boolean button, int sessionNum) {
        Registration registration = getRegistrationForCheckIn();
        registration.setCheckedIn(false);
        if (button) {
            registration.setWaiverSigned(true);
        }

        Logger.info(getClass(), "submitUncheckInAsync Registration: " + registration.getId()
                + " addWaiver: " + (button ? "TRUE" : "FALSE"));
        StartSubmitCheckInAsyncTask("uncheckin", listener, sessionNum, button);
    }

    /**
     * Clears in place, so lists obtained from getSearchResult empty too. Copies from
     * cloneSearchResult keep their own entries.
     */
    public synchronized void clearSearchResult() {
        if (this.searchResults == null) {
            return;
        }
        this.searchResults.clear();
    }

    public void submitRegistrationQuestionsAndAnswersUpdate(OnSiteServiceRequestListener listener, int sessionNum){
        CheckInUpdateAnswerAsyncTask checkInUpdateAnswerAsyncTask = new CheckInUpdateAnswerAsyncTask(listener,
                sessionNum, this);
        checkInUpdateAnswerAsyncTask.execute();
    }

    /*
    copies the given counts of the submitted addons back into the registration's addons.
    pre condition is that a fulfillment list was already built by a submit call
     */
    void updateAddonsAfterSubmit(){
        // Throws if no fulfillment list was built yet. Each entry updates only the first cached
        // addon with the same id and a different given count; the break stops after that match.
        for(PurchasedAddon fulfillment: this.regForCheckInPurchasedAddonsFulfilled){
            for (PurchasedAddon orig: this.regForCheckInPurchasedAddons){
                if (fulfillment.getId() == orig.getId() && fulfillment.getGiven() != orig.getGiven()){
                    orig.setGiven(fulfillment.getGiven());
                    break;
                }
            }
        }
    }


    public Registration getRegistrationForCheckIn() {
        return this.registrationForCheckIn;
    }

    /**
     * Never returns null, so the null check in getRegistrationPurchasedAddons always passes.
     */
    public List<PurchasedAddon> getRegistrationForCheckInPurchasedAddons(){
        if (this.regForCheckInPurchasedAddons == null){
            this.regForCheckInPurchasedAddons = new ArrayList<PurchasedAddon>();
        }
        return regForCheckInPurchasedAddons;
    }

    /**
     * Null until a fulfillment submit has built the list.
     */
    public List<PurchasedAddon> getRegForCheckInPurchasedAddonsFulfilled(){
        return regForCheckInPurchasedAddonsFulfilled;
    }



    /**
     * Creates the list on first use and returns the live list, not a copy.
     */
    public synchronized List<RegistrationDisplayObject> getSearchResult() {
        if (this.searchResults == null) {
            this.searchResults = new ArrayList<>();
        }
        return this.searchResults;
    }

    /**
     * advances the search index and starts a search with it
     */
    public void predictiveSearchAsync(OnSiteServiceRequestListener listener, String criteria, int session) {
        this.currentSearchIndex++;
        // Commas are swapped for spaces before the criteria goes to the search task.
        criteria = replaceSpecialCharactersInSearch(criteria);
        this.startServiceSearchAsyncTask(listener, this.currentSearchIndex, criteria, session);
    }

    /**
     * searches with the next search index without advancing it
     */
    public void manualSearchAsync(OnSiteServiceRequestListener listener, String criteria, int session) {
        criteria = replaceSpecialCharactersInSearch(criteria);
        this.startServiceSearchAsyncTask(listener, this.currentSearchIndex + 1, criteria, session);
    }

    /**
     * quick search always starts with 0
     */
    public void initPredictiveSearchAsync(OnSiteServiceRequestListener listener, int session) {
        this.currentSearchIndex = 0;
        // Empty criteria with index 0 starts an unfiltered search.
        this.startServiceSearchAsyncTask(listener, this.currentSearchIndex, "", session);
    }

    public void getDetailRegistrationAsync(OnSiteServiceRequestListener listener, String registrationId, int session) {
        // Passes the API name "getSearchViewDetailsResultForEvent", the id string and this model
        // to the task.
        CheckInGetRegDetailsAsyncTask checkInGetRegDetailsAsyncTask = new CheckInGetRegDetailsAsyncTask("getSearchViewDetailsResultForEvent", listener, session, registrationId, this);
        checkInGetRegDetailsAsyncTask.execute();
    }

    public void getTeamMembersAsync(OnSiteServiceRequestListener listener, String teamId, int session) {
        CheckInGetTeamMembersAsyncTask checkInGetTeamMembersAsyncTask = new CheckInGetTeamMembersAsyncTask("getTeamById", listener, session, teamId, this);
        checkInGetTeamMembersAsyncTask.execute();
    }

    public List<RegistrationDisplayObject> getTeamMembers() {
        if (this.teamMembers == null) {
            this.teamMembers = new ArrayList<>();
        }
        return this.teamMembers;
    }

    public void getPackageGroupMembersAsync(OnSiteServiceRequestListener listener, String packageGroupId, int session) {
        CheckInGetPackageGroupMembersAsyncTask checkInGetPackageGroupMembersAsyncTask = new CheckInGetPackageGroupMembersAsyncTask("getPackageGroup", listener, session, packageGroupId, this);
        checkInGetPackageGroupMembersAsyncTask.execute();
    }

    public List<RegistrationDisplayObject> getPackageGroupMembers() {
        if (this.packageGroupMembers == null) {
            this.packageGroupMembers = new ArrayList<>();
        }
        return this.packageGroupMembers;
    }



    /**
     * Answers from the cache without starting a task. Success needs a loaded registration whose
     * hasPurchasedAddons is true; otherwise the listener gets code 4.
     */
    public void getRegistrationPurchasedAddons(OnSiteServiceRequestListener listener, String registrationId, int session) {
        Registration registration = getRegistrationForCheckIn();
        if (registration != null && registration.hasPurchasedAddons()
                && getRegistrationForCheckInPurchasedAddons() != null) {
            listener.requestSucceeded(session);
        }
        else  {
            listener.requestFailed(4, session);
        }

    }

    /**
     * Returns null when there are no results, the selection is out of range, or the selected entry
     * is not a team.
     */
    public TeamRegistrationDisplay getSelectedTeamFromSearchResult() {
        if (this.searchResults == null ||
                this.searchResults.isEmpty() ||
                this.selectedSearchResult >= this.searchResults.size() ||
                this.selectedSearchResult < 0) {
            return null;
        }
        RegistrationDisplayObject displayObject = this.searchResults.get(this.selectedSearchResult);
        if (!(displayObject instanceof TeamRegistrationDisplay)) {
            return null;
        }
        return (TeamRegistrationDisplay) displayObject;
    }

    /**
     * Here the empty case is covered by the size check, because the selection is never negative
     * when it reaches that check. A non-package-group entry gives null.
     */
    public PackageGroupRegistrationDisplay getSelectedPackageGroupFromSearchResult() {
        if (this.searchResults == null) {
            return null;
        }
        if (this.selectedSearchResult >= this.searchResults.size()) {
            return null;
        }
        if (this.selectedSearchResult < 0) {
            return null;
        }
        RegistrationDisplayObject displayObject = this.searchResults.get(this.selectedSearchResult);
        if (!(displayObject instanceof PackageGroupRegistrationDisplay)) {
            return null;
        }
        return (PackageGroupRegistrationDisplay) displayObject;
    }

    /**
     * Same bounds rules as the team lookup; returns null unless the selected entry is a
     * RegistrationDisplay.
     */
    RegistrationDisplay getSelectedRegistrationFromSearchResult() {
        if (this.searchResults == null) {
            return null;
        }
        if (this.selectedSearchResult < 0 || this.searchResults.size() == 0 || this.selectedSearchResult >= this.searchResults.size()) {
            return null;
        }
        RegistrationDisplayObject displayObject = this.searchResults.get(this.selectedSearchResult);
        if (!(displayObject instanceof RegistrationDisplay)) {
            return null;
        }
        return (RegistrationDisplay) displayObject;
    }


    public void setSelectedRegOrTeamIndexInSearchResult(int selectedRegOrTeamIndexInSearchResult) {

        // Out-of-range or negative values are ignored and the previous selection is kept. The
        // selection is not reset when results are replaced, which is why each lookup checks the
        // bounds again.
        if (searchResults != null && selectedRegOrTeamIndexInSearchResult >= 0 && selectedRegOrTeamIndexInSearchResult < searchResults.size()) {
            this.selectedSearchResult = selectedRegOrTeamIndexInSearchResult;
        }
    }

    /**
     * Reparses the stored JSON at the same index, so the chosen auto check-in registration becomes
     * the current check-in state. An index at or past the end does nothing.
     */
    public void setRegForAutoCheckInByIndex(int index) {
        if (this.regCompletedForAutoCheckIn == null) {
            return;
        }
        if (index >= this.regCompletedForAutoCheckIn.size()) {
            return;
        }
        String json = this.regCompletedForAutoCheckInJson.get(index);
        parseRegistrationDetails(json);
    }

    public void setRegCompletedForAutoCheckIn(List<Registration> regs, List<String> json) {
        // The old lists are cleared in place first, and then the fields take the caller's lists,
        // which must be parallel by index.
        resetAutoCheckInLists();
        this.regCompletedForAutoCheckIn = regs;
        this.regCompletedForAutoCheckInJson = json;
    }
    /**
     * Clears lists in place and drops the registration and its JSON. The auto check-in lists are
     * emptied; currentSearchIndex and selectedSearchResult are left unchanged.
     */
    public void resetEventRelatedCache(){
        Logger.info(getClass(), "resetEventRelatedCache called");

        if (this.searchResults != null){
            this.searchResults.clear();
        }
        this.registrationForCheckIn = null;
        this.registrationForCheckInJson = null;
        if (this.regForCheckInQuestionsAndAnswers != null){
            this.regForCheckInQuestionsAndAnswers.clear();
        }
        if (this.regForCheckInPurchasedAddons != null){
            this.regForCheckInPurchasedAddons.clear();
        }
        if (this.teamMembers != null){
            this.teamMembers.clear();
        }
        if (this.packageGroupMembers != null){
            this.packageGroupMembers.clear();
        }
        this.resetAutoCheckInLists();

        Logger.info(getClass(), "resetEventRelatedCache done");
    }
    public void submitBibAssignment(OnSiteServiceRequestListener listener, String bibRangeId, int sessionNum) {
        // Sends the bib range id to the "assignBib" task together with this model.
        CheckInAssignBibAsyncTask checkInAssignBibAsyncTask = new CheckInAssignBibAsyncTask("assignBib", listener, sessionNum, bibRangeId, this);
        checkInAssignBibAsyncTask.execute();
    }

    /**
     * Creates both auto check-in lists together when the registration list is missing, so they
     * start paired.
     */
    public List<Registration> getRegsForAutoCheckIn() {
        if (this.regCompletedForAutoCheckIn == null) {
            this.regCompletedForAutoCheckIn = new ArrayList<>(5);
            this.regCompletedForAutoCheckInJson = new ArrayList<>(5);
        }
        return this.regCompletedForAutoCheckIn;
    }

    public List<Registration> getRegsCheckInCompleted() {
        if (this.regCompletedCheckInCompleted == null) {
            this.regCompletedCheckInCompleted = new ArrayList<>(5);
        }
        return this.regCompletedCheckInCompleted;
    }

    /**
     * The JSON entry is removed at the registration's index to keep the lists paired. The break
     * stops iterating after removal, so the for-each loop never continues over a list it has
     * changed.
     */
    public void removeRegForAutoCheckIn(long registrationID) {
        if (this.regCompletedForAutoCheckIn == null) {
            return;
        }
        int regIndex = -1;
        for (Registration registration : this.regCompletedForAutoCheckIn) {
            if (registration.getId() == registrationID) {
                regIndex = this.regCompletedForAutoCheckIn.indexOf(registration);
                this.regCompletedForAutoCheckIn.remove(registration);
                this.regCompletedForAutoCheckInJson.remove(regIndex);
                break;
            }
        }
    }

    /**
     * Copies the current registration, reparses the stored JSON to drop unsaved edits, then
     * restores check-in status, bib, waivers and waiver flags from the copy, so those survive the
     * cancel. Any exception is logged; if it happens before parsing, the result stays true.
     */
    public boolean cancelRegistrationForCheckInUpdate() {
        boolean result = true;
        Registration originalCheckInReg = null;
        try {
            originalCheckInReg = this.registrationForCheckIn.cloneMySelf();
            result = parseRegistrationDetails(registrationForCheckInJson);
            this.registrationForCheckIn.setCheckedIn(originalCheckInReg.isCheckedIn());
            this.registrationForCheckIn.setBibNumber(originalCheckInReg.getBibNumber());
            this.registrationForCheckIn.setWaiverSigned(originalCheckInReg.isWaiverSigned());
            this.registrationForCheckIn.setWaivers(originalCheckInReg.getWaivers());
            this.registrationForCheckIn.setWaiverSignedCache(originalCheckInReg.isWaiverSignedCache());
        } catch (Exception e) {
            Logger.debug(getClass(), "cancelRegistrationForCheckInUpdate clone error: " + e.getMessage());
        }

        return result;
    }

    /**
     * Every search path ends here with its chosen index, criteria and session.
     */
    private void startServiceSearchAsyncTask(OnSiteServiceRequestListener listener, int searchIndex, String criteria, int session) {
        CheckInSearchAsyncTask checkInSearchAsyncTask = new CheckInSearchAsyncTask(listener, session, searchIndex, criteria, this);
        checkInSearchAsyncTask.execute();
    }
    /**
     * Synchronized so parses from tasks and from the UI thread do not overlap. Returns the
     * parser's result; the parser is given this model.
     */
    synchronized boolean parseRegistrationDetails(String json){

        CheckInRegistrationDetailsParser parser = new CheckInRegistrationDetailsParser(this);
        return parser.parseRegistrationDetails(json);
    }


}
