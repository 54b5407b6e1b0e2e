/*
 * Common base for the check-in background tasks. It holds the shared check-in model, reaches local
 * storage through it and posts the event that tells subscribers a registration changed.
 */
package com.pelvivio.aps.onsite.service.model.CheckInModel;

import android.os.AsyncTask;

import com.pelvivio.aps.onsite.service.LocalDataStorageInterface;
import com.pelvivio.aps.onsite.service.sync.upload.RegistrationUpdatedFromRegistrationOrCheckIn;

import org.greenrobot.eventbus.EventBus;

class CheckInBaseAsyncTask extends AsyncTask<Void, Void, Boolean> {
    protected CheckInModel checkInModel;

    CheckInBaseAsyncTask(CheckInModel checkInModel) {
        this.checkInModel = checkInModel;
    }

    protected LocalDataStorageInterface getLocalDataManager() {
        return checkInModel.getLocalDataManager();
    }

    void postUpdatedEvent() {
        EventBus.getDefault().post(new RegistrationUpdatedFromRegistrationOrCheckIn());
    }
    @Override
    protected Boolean doInBackground(Void... voids) {
        return true;
    }

}
