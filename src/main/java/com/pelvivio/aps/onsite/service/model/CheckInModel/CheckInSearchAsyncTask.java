/*
 * Runs a local search over registrations and teams in the background and publishes the results to
 * the shared CheckInModel, notifying the listener when the search starts and when it ends. Each
 * task carries the search index it was created with. On completion, results from a task whose
 * index is below the model's currentSearchIndex are dropped, so an older search that finishes late
 * cannot overwrite a newer one.
 */
package com.pelvivio.aps.onsite.service.model.CheckInModel;

import com.pelvivio.aps.onsite.data.checkinSearchDisplay.RegistrationDisplayObject;
import com.pelvivio.aps.onsite.service.OnSiteServiceRequestListener;

import app.log.Logger;

import java.util.List;

class CheckInSearchAsyncTask extends CheckInBaseAsyncTask {
    private static final int LOCAL_SEARCH_RESULT_MAX_COUNT = 100;
    private OnSiteServiceRequestListener listener;
    private int requestCode;
    private List<RegistrationDisplayObject> searchResults;
    private int searchIndex;
    private String searchText;

    CheckInSearchAsyncTask(OnSiteServiceRequestListener listener, int code, int searchIndex, String searchText, CheckInModel checkInModel) {
        super(checkInModel);
        this.listener = listener;
        this.requestCode = code;
        this.searchIndex = searchIndex;
        this.searchText = searchText;
        this.checkInModel = checkInModel;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.listener != null) {
            this.listener.requestStarted(this.requestCode);
        }
    }

    @Override
    protected Boolean doInBackground(Void... values) {
        // An index of 0 skips the search and leaves searchResults null, and that null is then
        // stored as the model's result.
        if (this.searchIndex == 0) {
            return true;
        }
        Logger.info(getClass(), "search keywords: " + this.searchText);
        this.searchResults = getLocalDataManager().searchRegistrationsAndTeamsFromLocal(this.searchText);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // An index equal to the current one is accepted, so only strictly older searches are
        // skipped.
        if (this.searchIndex >= this.checkInModel.currentSearchIndex) {
            if (result.booleanValue()) {
                this.checkInModel.setSearchResult(this.searchResults);
                this.listener.requestSucceeded(this.requestCode);
                return;
            }
            this.listener.requestFailed(4, this.requestCode);
            return;
        }
        Logger.info(getClass(), "Skipp predictive search result searchIndex : " + this.searchIndex + " currentSearchIndex : " + this.checkInModel.currentSearchIndex);
    }
}
