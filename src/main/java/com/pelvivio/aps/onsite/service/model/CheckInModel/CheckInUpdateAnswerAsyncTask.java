/*
 * Saves the check-in registration's edited question answers, name and wave to local storage on a
 * background thread, then updates the in-memory display lists so search screens show the new name.
 * onPreExecute tells the listener a request started with the given requestCode. doInBackground
 * reads the registration from the shared CheckInModel, turns its answers into a JSON array string,
 * writes through the local data manager, updates the three model lists and calls postUpdatedEvent.
 * onPostExecute reports success, or failure with code 9 when building the JSON threw.
 */
package com.pelvivio.aps.onsite.service.model.CheckInModel;

import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.RegistrationQuestion;
import com.pelvivio.aps.onsite.data.checkinSearchDisplay.RegistrationDisplay;
import com.pelvivio.aps.onsite.data.checkinSearchDisplay.RegistrationDisplayObject;
import com.pelvivio.aps.onsite.data.checkinSearchDisplay.TeamRegistrationDisplay;
import com.pelvivio.aps.onsite.service.OnSiteServiceRequestListener;

import app.log.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckInUpdateAnswerAsyncTask extends CheckInBaseAsyncTask {

    private final OnSiteServiceRequestListener listener;
    private int requestCode;

    CheckInUpdateAnswerAsyncTask(OnSiteServiceRequestListener listener, int requestCode, CheckInModel checkInModel) {
        super(checkInModel);
        this.listener = listener;
        this.requestCode = requestCode;
    }

    /**
     * Rows are matched by comparing their string id with the registration's numeric id as a
     * string. Individual rows get first, middle and last name copied. Team rows whose captain id
     * matches get the captain name rebuilt with a ", " separator. A null list returns at once, and
     * rows of any other type are left unchanged.
     */
    private void updateServiceDataInList(List<RegistrationDisplayObject> list, Registration registration) {
        if (list == null) {
            return;
        }

        for (RegistrationDisplayObject displayObject : list) {
            if (displayObject instanceof RegistrationDisplay) {
                RegistrationDisplay registrationDisplay = (RegistrationDisplay) displayObject;
                if (registrationDisplay.getId().equals(String.valueOf(registration.getId()))) {
                    registrationDisplay.setFirstName(registration.getFirstName());
                    registrationDisplay.setMiddleName(registration.getMiddleName());
                    registrationDisplay.setLastName(registration.getLastName());
                }
            } else if (displayObject instanceof TeamRegistrationDisplay) {
                TeamRegistrationDisplay teamRegistrationDisplay = (TeamRegistrationDisplay) displayObject;
                if (teamRegistrationDisplay.getTeamCaptainRegistrationId().equals(String.valueOf(registration.getId()))) {
                    teamRegistrationDisplay.setTeamCaptainName(registration.getRegistrationFullName(", "));
                }
            }
        }
    }

    /**
     * One registration can appear in the search results, a team member list and a package group
     * list, so all three are updated; a null list is skipped inside updateServiceDataInList.
     */
    private void updateServiceDataInSearchResult(Registration registration) {

        updateServiceDataInList(checkInModel.getSearchResult(), registration);
        updateServiceDataInList(checkInModel.getTeamMembers(), registration);
        updateServiceDataInList(checkInModel.getPackageGroupMembers(), registration);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (listener != null) {
            listener.requestStarted(requestCode);
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        Registration registration = checkInModel.getRegistrationForCheckIn();
        String answers;

        try {

            List<RegistrationQuestion> customerQuestions = registration.getCustomerQuestions();
            if (customerQuestions != null) {
                // convert customer questions to JSONArray, then convert to string
                JSONArray questionsJsonArray = new JSONArray();

                // The index is kept apart from the loop so skipped questions leave no gaps:
                // questions A, B (secondary, unselected) and C become entries 0 and 1.
                int index = 0;
                for (RegistrationQuestion question : customerQuestions) {
                    if (question.isSecondaryQuestion() && !question.isSubQuestionSelected()) {
                        // skip secondary question when its sub question is not selected
                        continue;
                    }

                    Map<String, String> map = new HashMap<>();
                    map.put("label", question.getLabel());
                    map.put("answer", question.getAnswer());
                    // put with an explicit index is declared to throw JSONException, which is why
                    // the whole conversion sits inside the try.
                    questionsJsonArray.put(index, new JSONObject(map));

                    index++;
                }

                // Gives a string such as [{"label":"...","answer":"..."}], with one object per
                // kept question.
                answers = questionsJsonArray.toString();
            } else {
                // no answer, save default
                answers = "";
            }

        } catch (JSONException e) {
            Logger.d(getClass(), "answers json error: " + e.getMessage());
            // Returning false skips every local write, and onPostExecute then reports failure code
            // 9.
            return false;
        }

        String registrationId = String.valueOf(registration.getId());
        this.getLocalDataManager().updateRegistrationAnswersToLocal(registrationId, answers);
        this.getLocalDataManager().updateRegistrationNameToLocal(registrationId, registration.getFirstName(), registration.getMiddleName(), registration.getLastName());
        // The wave is written only when set, so a null wave leaves the stored value as it was.
        if (registration.getWave() != null) {
            this.getLocalDataManager().updateRegistrationWaveToLocal(registrationId, registration.getWave());
        }

        // The in-memory lists are updated only after the local writes, so the screens match what
        // was stored.
        updateServiceDataInSearchResult(registration);
        this.postUpdatedEvent();

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        if (result) {
            listener.requestSucceeded(requestCode);
        } else {
            listener.requestFailed(9, requestCode);
        }
    }
}
