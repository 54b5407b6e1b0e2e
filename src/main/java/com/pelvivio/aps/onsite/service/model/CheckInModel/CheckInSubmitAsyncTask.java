/*
 * Saves the current check-in status of the model's registration to local storage in the background
 * and reports the outcome to the listener. doInBackground saves any signature waiver ids, then
 * writes the status with the session user name, device uuid and signature. On check-in it also
 * raises the device check-in count and records the signed waivers locally. When updateWaiver is
 * set it stores the head-shot and fingerprint file names through an asynchronous API call. Finally
 * it copies the new status into the model's search, team and package-group lists, calls
 * onWaiverSignatureCancel on the registration and posts an update event.
 */
package com.pelvivio.aps.onsite.service.model.CheckInModel;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.data.EventConfig;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.RootEvent;
import com.pelvivio.aps.onsite.data.checkinSearchDisplay.RegistrationDisplay;
import com.pelvivio.aps.onsite.data.checkinSearchDisplay.RegistrationDisplayObject;
import com.pelvivio.aps.onsite.datacenter.DataCenter;
import com.pelvivio.aps.onsite.datacenter.UploadSelfieAndSignatureApi;
import com.pelvivio.aps.onsite.datacenter.data.HeadShootAndFingerPrintRecord;
import com.pelvivio.aps.onsite.service.OnSiteServiceRequestListener;
import com.pelvivio.aps.onsite.service.model.ConfigModel;

import app.log.Logger;

import common.rx.observers.base.ResultObserver;

import java.util.ArrayList;
import java.util.List;

import onsite.module.user.UserSession;

public class CheckInSubmitAsyncTask extends CheckInBaseAsyncTask {
    private String action;
    private OnSiteServiceRequestListener listener;
    private int requestCode;
    private boolean updateWaiver;

    CheckInSubmitAsyncTask(String action, OnSiteServiceRequestListener listener, int requestCode, boolean updateWaiver, CheckInModel checkInModel) {
        super(checkInModel);
        this.action = action;
        this.listener = listener;
        this.requestCode = requestCode;
        this.updateWaiver = updateWaiver;
    }

    private RootEvent getSelectedRootEvent() {
        return OnSiteApplication.getInstance().getModelManager().getAgencyModel().getSelectedRootEvent();
    }

    private boolean needSaveHeadShotAndFingerPrint() {
        EventConfig eventConfig = getConfigModel().getEventConfig();
        // The files are saved only when the event asks for a photo or a fingerprint signature at
        // check-in and fast check-in is off.
        return (eventConfig.isTakePictureOfRegistrantForCheckIn() || eventConfig.isAllowFingerPrintSignatureForCheckIn()) && !eventConfig.isFastCheckIn();
    }

    private void saveHeadShootAndSignatureToDb(Registration regForCheckIn) {
        if (!needSaveHeadShotAndFingerPrint()) {
            return;
        }

        ArrayList arr = new ArrayList(1);
        arr.add(new HeadShootAndFingerPrintRecord(regForCheckIn.getId(), regForCheckIn.getWaiverHeadShotFileName(), regForCheckIn.getWaiverFingerPrintFileName()));
        // The save runs asynchronously, and its errors are only logged, so they never change this
        // task's result.
        DataCenter.getInstance().getApi(UploadSelfieAndSignatureApi.class).saveRegistrationHeadShootAndFingerPrint(arr).subscribe(new ResultObserver<Boolean>() {
            @Override
            public void onError(Throwable e) {
                Logger.debug(getClass(), "Insert into database error: " + e.getMessage());
            }

            @Override
            public void onNext(Boolean _it) {
                Logger.info(getClass(), "Insert into database done!");
            }
        });
    }

    private void syncSignedWaiverToLocalDb(final Registration checkInRegistration) {
        // Nothing is written when the registration has no waiver list or no signature waiver ids.
        if (checkInRegistration.getWaivers() == null || checkInRegistration.getSignatureWaiverIds().isEmpty()) {
            return;
        }

        long rootEventId = getSelectedRootEvent().getId();
        List<String> signedWaiverIds = new ArrayList();
        for (Long waiveId : checkInRegistration.getSignatureWaiverIds()) {
            signedWaiverIds.add(String.valueOf(waiveId.longValue()));
        }

        // The signed ids are stored as strings against the selected root event and the
        // registration id.
        getLocalDataManager().updateRegistrationSignedWaiversInTransaction(String.valueOf(rootEventId), String.valueOf(checkInRegistration.getId()), signedWaiverIds);
    }

    private void updateCheckInStatusInList(List<RegistrationDisplayObject> list, Registration datail) {
        if (list != null) {
            for (RegistrationDisplayObject object : list) {
                if (object instanceof RegistrationDisplay) {
                    RegistrationDisplay _object = (RegistrationDisplay) object;
                    // Display items are matched by comparing their string id with the registration
                    // id turned into a string.
                    if (_object.getId().equals(String.valueOf(datail.getId()))) {
                        _object.setCheckedIn(datail.isCheckedIn());
                    }
                }
            }
        }
    }

    private void updateCheckinStatusInServiceData(Registration datail) {
        // All three cached lists get the new status, so lists already loaded in the model show it
        // without a new search.
        updateCheckInStatusInList(this.checkInModel.getSearchResult(), datail);
        updateCheckInStatusInList(this.checkInModel.getTeamMembers(), datail);
        updateCheckInStatusInList(this.checkInModel.getPackageGroupMembers(), datail);
    }

    public ConfigModel getConfigModel() {
        return OnSiteApplication.getInstance().getModelManager().getConfigModel();
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.listener != null) {
            this.listener.requestStarted(this.requestCode);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Registration regForCheckIn = this.checkInModel.getRegistrationForCheckIn();
        List<Long> missedWaiverIds = regForCheckIn.getSignatureWaiverIds();
        // Signature waiver ids are saved through CheckInModel, keyed by registration id, before
        // the status is written.
        if (missedWaiverIds != null && !missedWaiverIds.isEmpty()) {
            CheckInModel.saveMissedWaiverIds(regForCheckIn.getId(), missedWaiverIds);
        }
        String uuid = OnSiteApplication.getInstance().getUuid();
        String signatureInfo = regForCheckIn.getWaiverSignature();
        getLocalDataManager().updateRegistrationCheckInStatusToLocal(String.valueOf(regForCheckIn.getId()), regForCheckIn.isCheckedIn(), UserSession.getInstance().getUserName(), uuid, this.updateWaiver, signatureInfo);
        // The device count and signed-waiver sync run only when the registration is checked in,
        // not when the status is false.
        if (regForCheckIn.isCheckedIn()) {
            getLocalDataManager().increaseDeviceTotalCheckInCount();
            syncSignedWaiverToLocalDb(regForCheckIn);
        }
        if (this.updateWaiver) {
            saveHeadShootAndSignatureToDb(regForCheckIn);
        }
        updateCheckinStatusInServiceData(regForCheckIn);
        // This runs after the steps above have read the registration's waiver ids, signature and
        // file names.
        regForCheckIn.onWaiverSignatureCancel();
        postUpdatedEvent();
        // The result is always true when no exception escapes.
        return Boolean.valueOf(true);
    }


    @Override
    protected void onPostExecute(Boolean result) {
        if (result.booleanValue()) {
            this.listener.requestSucceeded(this.requestCode);
            return;
        }
        this.listener.requestFailed(3, this.requestCode);
    }
}
