/*
 * Loads the registrations of a package group from local storage into the model's package group
 * members, reusing the team members task for its listener callbacks.
 */
package com.pelvivio.aps.onsite.service.model.CheckInModel;

import com.pelvivio.aps.onsite.service.OnSiteServiceRequestListener;

class CheckInGetPackageGroupMembersAsyncTask extends CheckInGetTeamMembersAsyncTask{
    private static final String TAG = CheckInGetPackageGroupMembersAsyncTask.class.getSimpleName();

    CheckInGetPackageGroupMembersAsyncTask(String action, OnSiteServiceRequestListener listener, int requestCode, String packageGroupId, CheckInModel checkInModel) {
        super(action, listener, requestCode, packageGroupId, checkInModel);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // The inherited teamName field holds the package group id passed to the constructor.
        checkInModel.packageGroupMembers = getLocalDataManager().getPackageGroupRegistrationsFromLocal(teamName);
        return true;
    }
}
