/*
 * Assigns a bib number to the registration the check-in model currently holds, off the main
 * thread. The background step checks that the number is free in local storage. It then writes the
 * number to the in-memory registration, to the matching entries of the model's auto check-in list
 * and to local storage, and posts an update event. The listener hears when the task starts and
 * whether it succeeded.
 */
package com.pelvivio.aps.onsite.service.model.CheckInModel;

import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.service.OnSiteServiceRequestListener;

public class CheckInAssignBibAsyncTask extends CheckInBaseAsyncTask {
    OnSiteServiceRequestListener listener;
    int requestCode;
    String action;
    String bibNumber;

    CheckInAssignBibAsyncTask(String action, OnSiteServiceRequestListener listener, int requestCode, String bibNo, CheckInModel checkInModel) {
        super(checkInModel);
        this.action = action;
        this.listener = listener;
        this.requestCode = requestCode;
        this.bibNumber = bibNo;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(null != listener) {
            listener.requestStarted(requestCode);
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Registration registration = checkInModel.getRegistrationForCheckIn();

        // An unavailable number ends the task before any object or storage is touched, so a
        // failure leaves everything as it was.
        boolean bibNumberAvailable = getLocalDataManager().isBibNumberAvailable(bibNumber);
        if (!bibNumberAvailable) {
            return false;
        }
        registration.setBibNumber(bibNumber); //Updating bib number for local object

        updateBibNumberInServiceData(registration);

        getLocalDataManager().updateRegistrationBibNumberToLocal(String.valueOf(registration.getId()), bibNumber);
        postUpdatedEvent();
        return true;
    }

    private void updateBibNumberInServiceData(Registration registration) {
        // Entries are matched by id, so an entry that is a separate object for the same
        // registration still gets the new number.
        for(Registration reg : checkInModel.getRegsForAutoCheckIn()) {
            if(reg.getId() == registration.getId()) {
                reg.setBibNumber(bibNumber);
            }
        }
        for(Registration reg : checkInModel.getRegsForAutoCheckIn()) {
            if(reg.getId() == registration.getId()) {
                reg.setBibNumber(bibNumber);
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if(success) {
            listener.requestSucceeded(requestCode);
        }else {
           listener.requestFailed(9, requestCode);
        }
    }
}
