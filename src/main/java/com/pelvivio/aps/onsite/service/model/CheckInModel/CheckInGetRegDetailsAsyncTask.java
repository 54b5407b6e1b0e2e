/*
 * Looks up a registration in local storage from a comma-separated list of identifiers and has the
 * check-in model parse the first match. The listener is told when the lookup starts and whether it
 * succeeded.
 */
package com.pelvivio.aps.onsite.service.model.CheckInModel;

import com.pelvivio.aps.onsite.service.OnSiteServiceRequestListener;

class CheckInGetRegDetailsAsyncTask extends CheckInBaseAsyncTask {
    private String regId;
    private String action;
    private int requestCode;
    private final OnSiteServiceRequestListener listener;

    CheckInGetRegDetailsAsyncTask(String action, OnSiteServiceRequestListener listener, int requestCode, String regIds, CheckInModel checkInModel) {
        super(checkInModel);
        this.action = action;
        this.listener = listener;
        this.requestCode = requestCode;
        this.regId = regIds;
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
        String registrationJson = null;
        String[] regIds = null;
        // A null list fails at once, so the listener gets the failure callback.
        if(regId == null) {
            return false;
        }
        regIds = regId.split(",");
        for (String id : regIds) {
            // Identifiers that contain a semicolon, an asterisk or an apostrophe are skipped
            // rather than looked up.
            if (!id.contains(";") && !id.contains("*") && !id.contains("'")){
                //regId
                registrationJson = getLocalDataManager().getRegistrationJsonFromLocalByRegId(id);
                if (null != registrationJson && !"".equals(registrationJson)){
                    // The first hit ends the loop, so later identifiers are never tried, and the
                    // task's result is whatever the model's parse returns.
                    return checkInModel.parseRegistrationDetails(registrationJson);
                }else {
                   // try bibNo
                    registrationJson = getLocalDataManager().getRegistrationJsonFromLocalByBib(id);
                    if (null != registrationJson && !"".equals(registrationJson)){
                        return checkInModel.parseRegistrationDetails(registrationJson);

                    }
                }
            }
        }
        return false; //Didn't manage to find anything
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
