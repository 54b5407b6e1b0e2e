/*
 * Loads a team's registrations from local storage into the check-in model's team members in the
 * background, and notifies the listener when the load starts and when it finishes.
 */
package com.pelvivio.aps.onsite.service.model.CheckInModel;

import com.pelvivio.aps.onsite.service.OnSiteServiceRequestListener;

class CheckInGetTeamMembersAsyncTask extends CheckInBaseAsyncTask {
    private static final String TAG = CheckInGetTeamMembersAsyncTask.class.getSimpleName();
    /**
     * Public so that the package group subclass can read it as its lookup key.
     */
    public String teamName;
    private String action;
    private int requestCode;
    private OnSiteServiceRequestListener listener;

    CheckInGetTeamMembersAsyncTask(String action, OnSiteServiceRequestListener listener, int requestCode, String teamName, CheckInModel checkInModel) {
        super(checkInModel);
        this.action = action;
        this.listener = listener;
        this.requestCode = requestCode;
        this.teamName = teamName;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(listener != null){
            listener.requestStarted(requestCode);
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Always returns true, so onPostExecute always takes the success branch, and whatever the
        // lookup returns replaces the model's previous list.
        checkInModel.teamMembers = getLocalDataManager().getTeamRegistrationsFromLocal(teamName);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if(success) {
            listener.requestSucceeded(requestCode);
        }else {
            listener.requestFailed(4, requestCode);
        }
    }
}
