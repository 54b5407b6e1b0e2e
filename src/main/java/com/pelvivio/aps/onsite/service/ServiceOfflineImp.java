/*
 * Replays cached server responses when there is no connection. Each request reads the JSON stored
 * for an action from LocalDataManager on a background AsyncTask. It feeds that JSON to
 * ServiceDataImp.processServiceResponse as if the response had just arrived. Progress is reported
 * through EventBus: a started event before the work, then a success event or a failure event with
 * error code 4, each tagged with the caller's request code. The report variant chains several
 * cached actions and stops at the first one that is missing or fails to process.
 */
package com.pelvivio.aps.onsite.service;

import android.os.AsyncTask;

import com.pelvivio.aps.onsite.OnSiteApplication;

import org.greenrobot.eventbus.EventBus;

public class ServiceOfflineImp implements ServiceOffline {

    protected static final String TAG = "ServiceOfflineImp";

    LocalDataManager localDataManager;
    ServiceDataImp serviceData;

    public ServiceOfflineImp(LocalDataManager localDataMgr, ServiceDataImp serviceDataInstance) {
        localDataManager = localDataMgr;
        serviceData = serviceDataInstance;
    }

    @Override
    public void getIsVersionSupported(int requestCode) {
        // This replays only the cached "isVersionSupported" response.
        OfflineAsyncTask getIsVersionSupported = new OfflineAsyncTask(
                        "isVersionSupported", requestCode);
        getIsVersionSupported.execute();
    }

    @Override
    public void getRootEventReportAsync(int requestCode) {
        GetRootEventReportAsyncTask getRootEventReportAsyncTask = new GetRootEventReportAsyncTask(
                "newGetReportForEvent", requestCode);
        getRootEventReportAsyncTask.execute();
    }

    /**
     * Base background task for one cached action. Its events are OnSiteServiceRequestResultEvent
     * with status 1 (started), 3 (success) or 2 (failed), and they carry no message text.
     * Subscribers can tell requests apart only by requestCode.
     */
    private class OfflineAsyncTask extends AsyncTask<Void, Void, Boolean> {
        String action;
        int requestCode;

        OfflineAsyncTask(String action, int requestCode) {
            this.action = action;
            this.requestCode = requestCode;
        }

        /**
         * Only a processing result of 0 counts as success; any other value makes the whole task
         * fail.
         */
        boolean handleServiceResponse(String action, String jsonString) {
            int result = serviceData.processServiceResponse(action, jsonString);
            if (result != 0) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * onPreExecute runs on the UI thread before doInBackground starts, so subscribers always
         * see the started event before the outcome.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            sendStartedResultEvent();
        }

        void sendFailedResultEvent(int errorCode) {
            OnSiteServiceRequestResultEvent resultEvent = new OnSiteServiceRequestResultEvent(
                    2,
                    errorCode,
                    requestCode,
                    "");
            EventBus.getDefault().post(resultEvent);
        }

        void sendStartedResultEvent() {
            OnSiteServiceRequestResultEvent resultEvent = new OnSiteServiceRequestResultEvent(
                    1,
                    0,
                    requestCode,
                    "");
            EventBus.getDefault().post(resultEvent);
        }

        void sendSuccessResultEvent() {
            OnSiteServiceRequestResultEvent resultEvent = new OnSiteServiceRequestResultEvent(
                    3,
                    0,
                    requestCode,
                    "");
            EventBus.getDefault().post(resultEvent);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            String jsonString = localDataManager.getFromCurrentEventLocal(action);
            // A null or empty cache entry means nothing was saved for this action, and it is
            // treated the same as a processing failure.
            if (jsonString== null || "".equals(jsonString)) {
                return false;
            }

            if (!handleServiceResponse(action, jsonString)) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Failure always reports error code 4, whether the cache was empty or processing
            // rejected it.
            if (result) {
                sendSuccessResultEvent();
            } else {
                sendFailedResultEvent(4);
            }
        }
    }

    /**
     * Replays the report and the data it depends on, in this order: report, questions, primary
     * event info, then waivers only when the event config allows digital waiver signing. Returning
     * false at any step skips the remaining ones, but earlier steps have already been applied to
     * serviceData.
     */
    private class GetRootEventReportAsyncTask extends OfflineAsyncTask {
        GetRootEventReportAsyncTask(String action, int requestCode) {
            super(action, requestCode);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            boolean result = super.doInBackground(arg0);
            if (!result) {
                return Boolean.FALSE;
            }

            String questionsJSON = localDataManager
                    .getFromCurrentEventLocal("getMobileQuestionsForEventV2");
            if (questionsJSON == null || "".equals(questionsJSON)) {
                return false;
            }

            if (!handleServiceResponse("getMobileQuestionsForEventV2", questionsJSON)) {
                return false;
            }

            String eventPrimaryJSON = localDataManager
                    .getFromCurrentEventLocal("findEventPrimaryInfo");
            if (eventPrimaryJSON == null || "".equals(eventPrimaryJSON)) {
                return false;
            }

            if (!handleServiceResponse("findEventPrimaryInfo", eventPrimaryJSON)) {
                return false;
            }

            // Waivers are required only when this config flag is on. With it off, success needs
            // just the first three cached responses.
            if (OnSiteApplication.getInstance().getModelManager().getConfigModel().getEventConfig().isAllowReviewAndSignDigitalWaivers()) {
                String waiverJSON = localDataManager
                        .getFromCurrentEventLocal("findMobileWaiverInfoV2");
                if (waiverJSON == null || "".equals(waiverJSON)) {
                    return false;
                }

                if (!handleServiceResponse("findMobileWaiverInfoV2", waiverJSON)) {
                    return false;
                }
            }

            return true;
        }
    }
}
