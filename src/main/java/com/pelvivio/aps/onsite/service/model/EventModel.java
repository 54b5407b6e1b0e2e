/*
 * Caches the data of the selected root event: its report, currency and language, registration
 * questions and waivers. Each parse method takes a raw service response, checks its success flag
 * and rebuilds the matching fields. Getters then serve filtered copies, with waiver selection
 * handed to EventModelHelper using the event and add-on waiver lists split during parsing.
 * resetEventRelatedCache clears all of it, and waiver photos live in a WAIVER_PHOTOS folder under
 * the app files directory, created on demand and deleted recursively.
 */
package com.pelvivio.aps.onsite.service.model;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.data.NameRegistrationQuestion;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.RegistrationQuestion;
import com.pelvivio.aps.onsite.data.RegistrationWaiver;
import com.pelvivio.aps.onsite.data.RootEventReport;

import app.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This model should only needed for the case we need to operate on the
 * event-specific data.
 */
public class EventModel extends BaseModel {

    /**
     * Store the current event's related data.
     */
    private RootEventReport rootEventReport;

    /**
     * Current event's currency parsed from the root event primary info
     */
    private String rootEventCurrency;

    /**
     * Current Event's language. Same reason as currency
     */
    private String rootEventLanguage;

    /**
     * All parsed waivers. parseRegistrationWaivers also puts each one into exactly one of
     * addonWaivers or eventWaivers, and the three lists are created and cleared together.
     */
    private List<RegistrationWaiver> registrationWaivers;

    private List<RegistrationWaiver> addonWaivers;
    private List<RegistrationWaiver> eventWaivers;

    private List<RegistrationQuestion> registrationQuestions;

    /**
     * EventModelHelper keeps only static constants, so one instance serves every call.
     */
    private final EventModelHelper mEventModelHelper = new EventModelHelper();

    private AgencyModel getAgencyModel() {
        return OnSiteApplication.getInstance().getModelManager().getAgencyModel();
    }

    /**
     * Only builds the path; callers decide whether to create the folder or delete it.
     */
    private File provideWaiverImageDirectoryFile() {
        String dir = OnSiteApplication.getInstance().getFilesDir().getAbsolutePath();
        return new File(dir + File.separator + "WAIVER_PHOTOS");
    }

    public void clearWaiverImageDirectory() {
        File file = provideWaiverImageDirectoryFile();
        if (file.exists()) {
            deleteRecursively(file);
        }
    }

    /**
     * Deletes depth first, because File.delete fails on a non-empty directory; listFiles returns
     * null for a plain file, which ends the recursion. A failed delete is only logged, so the tree
     * can be left partly removed.
     */
    private void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (!file.delete()) {
            Logger.debug(getClass(), "delete failed: " + file.getName());
        }
    }

    /**
     * Returns a new list of cloned questions, so the cached ones are never handed out. Before any
     * questions are parsed the result is empty.
     */
    public List<RegistrationQuestion> getRegistrationQuestionsForSubEvent(String subEventName, String priceType) {
        List<RegistrationQuestion> qs = new ArrayList<>();
        if (registrationQuestions == null) {
            return qs;
        }

        for (RegistrationQuestion q : registrationQuestions) {
            RegistrationQuestion question = null;
            // A missing value, an empty string and the text null all count as empty.
            boolean categoryNameEmpty = q.getCategoryName() == null || q.getCategoryName().equals("") || q.getCategoryName().equals("null");
            boolean priceTypeEmpty = q.getPriceType() == null || q.getPriceType().equals("") || q.getPriceType().equals("null");

            // A question without category name and price type is always shown;
            // otherwise both have to match and the question has to be a mobile one
            if (!(categoryNameEmpty && priceTypeEmpty)) {
                // Matching ignores case: a question with category 5K and price type Adult is kept
                // for ("5k", "ADULT") only if it is also mobile. A question with both fields empty
                // skips this check, isMobile included.
                if (!subEventName.equalsIgnoreCase(q.getCategoryName())
                        || !priceType.equalsIgnoreCase(q.getPriceType())
                        || !q.isMobile()) {
                    continue;
                }
            }

            Logger.info(getClass(), "question json: " + q.toJSonObject().toString());
            // tricky way to deep copy RegistrationQuestion
            try {
                // A question that fails to clone is left out rather than returned uncopied.
                question = q.cloneSelf();
            } catch (Exception e) {
                Logger.debug(getClass(), e.getLocalizedMessage());
                continue;
            }

            // Drops later questions whose id matches one already collected, so the first match
            // wins.
            boolean exists = false;
            for (RegistrationQuestion q1 : qs) {
                if (q1.getId() == question.getId()) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                // adding question copy in the list to be returned
                qs.add(question);
            }
        }
        return qs;
    }

    public List<RegistrationWaiver> getRegistrationWaivers(String subEventId, boolean onSiteWaiver) {
        // Passes no products, so no add-on waivers are appended.
        return getRegistrationWaivers(subEventId, null, onSiteWaiver);
    }

    public String getRootEventCurrency() {
        // Never null; an unset currency comes back as an empty string.
        return rootEventCurrency == null ? "" : "".equals(rootEventCurrency) ? "" : rootEventCurrency;
    }

    public String getRootEventLanguage() {
        // Never null; an unset language comes back as an empty string.
        return this.rootEventLanguage == null ? "" : "".equals(this.rootEventLanguage) ? "" : this.rootEventLanguage;
    }

    /**
     * Synchronized on the model, the same lock parseRootEventReport holds, so a report set there
     * on another thread is seen here. Null until a report has been parsed.
     */
    public synchronized RootEventReport getRootEventReport() {
        Logger.info(getClass(), "getRootEventReport called and done");
        return rootEventReport;
    }

    /**
     * Only asks the service to fetch the report; getRootEventReport keeps returning the last
     * parsed one.
     */
    public void getRootEventReportAsync(int rootEventId) {
        Logger.info(getClass(), "getRootEventReportAsync started");
        OnSiteApplication.getInstance().getService().getRootEventReportAsync(rootEventId);
        Logger.info(getClass(), "getRootEventReportAsync ended");
    }

    public File getWaiverImageDirectoryFile() {

        File file = provideWaiverImageDirectoryFile();

        if (!file.exists()) {
            // A failed mkdirs is only logged, so the returned directory may not exist.
            if (!file.mkdirs()) {
                Logger.debug(getClass(), "create waiver photo folder failed");
            }
        }

        return file;
    }

    public boolean isQuestionDownloaded() {
        // True after any successful parse, even one that produced an empty question list.
        return this.registrationQuestions != null;
    }

    public boolean isWaiverDownloaded() {
        // registrationWaivers is created at the start of parseRegistrationWaivers, so this becomes
        // true once that method runs, whatever its outcome.
        return this.registrationWaivers != null;
    }

    public boolean parseRegistrationQuestions(String result) {
        boolean success = false;
        try {
            JSONObject object = new JSONObject(result);
            boolean responseSuccess = object.getBoolean("success");
            if (responseSuccess) {
                // The list is replaced only on success; if parsing fails midway it holds the
                // questions read so far.
                registrationQuestions = new ArrayList<>();
                JSONObject results = object.getJSONObject("results");
                JSONArray questionArray = results.getJSONArray("questions");
                for (int i = 0; i < questionArray.length(); i++) {
                    RegistrationQuestion question;
                    String type = questionArray.getJSONObject(i).getString("type");
                    // Both name types are inflated as first/last name rows, which need the name labels.
                    if (type.equalsIgnoreCase("PARTICIPANT_NAME_QUESTION") || type.equalsIgnoreCase("NAME_QUESTION")) {
                        question = new NameRegistrationQuestion(questionArray.getJSONObject(i));
                    } else {
                        question = new RegistrationQuestion(questionArray.getJSONObject(i));
                    }
                    registrationQuestions.add(question);
                }
            }
            success = responseSuccess;
        } catch (JSONException e) {
            Logger.debug(getClass(),  "parseRegistrationQuestions: parse error:" + e.getMessage());
        }

        return success;
    }

    /**
     * Parse the waivers of a root event into event waivers and add-on waivers.
     */
    public synchronized boolean parseRegistrationWaivers(String result) {
        // All three lists are rebuilt before parsing, so the size log below never meets null, and
        // a failed parse leaves them empty or partly filled.
        registrationWaivers = new ArrayList<>(5);
        // waiver info
        addonWaivers = new ArrayList<>();
        eventWaivers = new ArrayList<>();
        boolean success = false;
        try {
            JSONObject obj = new JSONObject(result);
            boolean responseSuccess = obj.getBoolean("success");
            if (responseSuccess) {
                JSONObject rest = obj.getJSONObject("results");
                JSONArray waiverArr = rest.getJSONArray("waiverInfo");
                for (int index = 0; index < waiverArr.length(); index ++) {
                    JSONObject item = waiverArr.getJSONObject(index);
                    RegistrationWaiver waiver = new RegistrationWaiver(item);
                    registrationWaivers.add(waiver);
                    if (waiver.isAddonWaiver()) {
                        addonWaivers.add(waiver);
                    } else {
                        eventWaivers.add(waiver);
                    }
                }
            }
            success = responseSuccess;
        } catch (JSONException e) {
            Logger.debug(getClass(), "Parse currency failed for reason " + e.getMessage());
        }

        Logger.warn(getClass(),
                "Download waiver:\n" +
                "\tevent waiver size=" + eventWaivers.size() +
                "\n\taddon waiver size=" + addonWaivers.size() +
                "\n\tall=" + registrationWaivers.size());
        return success;
    }

    public boolean parseRootEventPrimaryInfo(String result) {
        boolean success = false;
        try {
            JSONObject obj = new JSONObject(result);
            success = obj.getBoolean("success");
            if (success) {
                JSONObject rest = obj.getJSONObject("results");
                JSONObject primaryObj = rest.getJSONObject("primary_info");
                // Both fields are required: if currency is read and language is missing, the new
                // currency stays, language keeps its old value, and false is returned.
                rootEventCurrency = primaryObj.getString("currency");
                rootEventLanguage = primaryObj.getString("language");
            }
        } catch (JSONException e) {
            Logger.debug(getClass(), "Parse currency failed for reason " + e.getMessage());
            success = false;
        }
        return success;
    }

    /**
     * Parse the report for a root event.
     */
    public synchronized boolean parseRootEventReport(String result) {
        Logger.info(getClass(), "parseRootEventReport called");
        boolean success = false;
        try {
            JSONObject obj = new JSONObject(result);
            success = obj.getBoolean("success");
            if (success) {
                // The report is built against the currently selected root event, and its total
                // registration count is saved to current-event storage under
                // reportTotalRegistrationCount.
                rootEventReport = new RootEventReport(getAgencyModel().getSelectedRootEvent(), obj);
                OnSiteApplication.getInstance().getService().getLocalDataStorage()
                        .saveToCurrentEventLocal(
                                "reportTotalRegistrationCount",
                                String.valueOf(rootEventReport.getTotalRegistrations())
                        );
            }
        } catch (JSONException e) {
            Logger.debug(getClass(), "parseRootEventReport: parse root event report error:" + e.getMessage());
            success = false;
        }
        Logger.info(getClass(), "parseRootEventReport done");
        return success;
    }

    @Override
    public void resetEventRelatedCache() {

        if (registrationQuestions != null) {
            registrationQuestions.clear();
            registrationQuestions = null;
        }

        // eventWaivers and addonWaivers are only assigned in parseRegistrationWaivers and here,
        // always alongside registrationWaivers, so they are non-null whenever it is.
        if (registrationWaivers != null) {
            registrationWaivers.clear();
            registrationWaivers = null;

            eventWaivers.clear();
            eventWaivers = null;

            addonWaivers.clear();
            addonWaivers = null;
        }

        rootEventReport = null;
        // Reset to empty strings rather than null; the getters return empty either way.
        rootEventCurrency = "";
        rootEventLanguage = "";

    }

    /**
     * @param subEventId        which event id this waiver is for
     * @param onSiteWaiver      for on site used?
     * @param registration      the Registration to find related waivers
     * @return                  the list of waivers
     */
    public List<RegistrationWaiver> getRegistrationWaivers(String subEventId, boolean onSiteWaiver, Registration registration) {
        // Add-on entries overwrite included ones with the same product id, and only the keys are
        // used downstream: included {5:1} and add-ons {9:2} give ids "5" and "9".
        Map<Long, Integer> productMap = new HashMap<>();

        if (registration != null) {
            if (registration.getIncludedProducts() != null && !registration.getIncludedProducts().isEmpty()) {
                productMap.putAll(registration.getIncludedProducts());
            }
            if (registration.getAddonProducts() != null && !registration.getAddonProducts().isEmpty()) {
                productMap.putAll(registration.getAddonProducts());
            }
        }

        return getRegistrationWaivers(subEventId, productMap, onSiteWaiver);

    }

    /**
     * Get registered waiver for the given sub event, including add-on waivers.
     *
     * @param subEventId            which event id this waiver is for
     * @param registrationProducts  the product maps of this registration
     * @param onSiteWaiver          is it an on site waiver
     * @return                      the list of waivers
     *
     */
    public List<RegistrationWaiver> getRegistrationWaivers(String subEventId, Map<Long, Integer> registrationProducts, boolean onSiteWaiver) {
        // The helper receives the live cached lists and returns cloned waivers.
        return mEventModelHelper.getRegistrationWaivers(eventWaivers, addonWaivers, registrationProducts, subEventId, onSiteWaiver);
    }


}
