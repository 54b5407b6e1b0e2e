/*
 * Records fulfilled addon quantities for the current registration in a locally stored JSON array,
 * then writes the array back, refreshes the model's addons and posts an update event. Each array
 * entry is keyed by productId and holds the given count, a fulfillOffset, an uploaded flag reset
 * to false, and a timestamp. fulfillOffset is the change in the given count against the model's
 * purchased-addon list. The offsets add up while an entry is not uploaded and start over once it
 * is. An empty string from updateAddonJson marks a JSON failure and makes the task report failure.
 */
package com.pelvivio.aps.onsite.service.model.CheckInModel;

import com.pelvivio.aps.onsite.data.PurchasedAddon;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.service.OnSiteServiceRequestListener;
import com.pelvivio.aps.onsite.service.model.RegistrationModel;
import com.pelvivio.aps.onsite.util.LocalRegistrationTimeStamp;

import app.log.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckInUpdateAddonAsyncTask extends CheckInBaseAsyncTask {
    /**
     * Log lines are prefixed with RegistrationModel's simple name.
     */
    private static final String TAG = RegistrationModel.class.getSimpleName();
    OnSiteServiceRequestListener listener;
    int requestCode;

    CheckInUpdateAddonAsyncTask(OnSiteServiceRequestListener listener, int requestCode, CheckInModel checkInModel) {
        super(checkInModel);
        this.listener = listener;
        this.requestCode = requestCode;
    }

    /**
     * Returns the updated addon's given count minus the count of the model addon with the same id,
     * or 0 if there is no match; for example, 2 stored and 5 now gives 3.
     */
    private int getGivenOffset(PurchasedAddon addon) {
        for (PurchasedAddon addon2 : this.checkInModel.getRegistrationForCheckInPurchasedAddons()) {
            if (addon2.getId() == addon.getId()) {
                return addon.getGiven() - addon2.getGiven();
            }
        }
        return 0;
    }

    private String getLocalUpdatedAddonsJson(String registrationId) {
        return getLocalDataManager().getUpdatedAddonJsonFromLocalByRegId(registrationId);
    }

    private String updateAddonJson(String json, List<PurchasedAddon> updatedAddons) {
        // This copy is used only for the "before" log line.
        String origin = json == null ? null : String.copyValueOf(json.toCharArray());
        Logger.info(getClass(), TAG + " Update Local registration addon json before: " + origin);
        String result = "";
        boolean found = false;
        try {
            JSONArray addonsJsonObject;
            // A null or empty stored JSON starts a fresh array.
            if (json == null || json.isEmpty()) {
                addonsJsonObject = new JSONArray();
            } else {
                addonsJsonObject = new JSONArray(json);
            }
            for (PurchasedAddon addon : updatedAddons) {
                found = false;
                int i = 0;
                while (i < addonsJsonObject.length()) {
                    // Entries are matched by productId against the addon id.
                    if (addon.getId() == addonsJsonObject.getJSONObject(i).getLong("productId")) {
                        addonsJsonObject.getJSONObject(i).put("given", addon.getGiven());
                        // For an existing offset of 4 and a new difference of 3, an uploaded entry
                        // gets 3 and a not-uploaded entry gets 7; a missing "uploaded" or
                        // "fulfillOffset" key throws, and the whole result becomes empty.
                        if (addonsJsonObject.getJSONObject(i).getBoolean("uploaded")) {
                            addonsJsonObject.getJSONObject(i).put("fulfillOffset", getGivenOffset(addon));
                        } else {
                            addonsJsonObject.getJSONObject(i).put("fulfillOffset", addonsJsonObject.getJSONObject(i).getInt("fulfillOffset") + getGivenOffset(addon));
                        }
                        addonsJsonObject.getJSONObject(i).put("uploaded", false);
                        addonsJsonObject.getJSONObject(i).put("timeStamp", LocalRegistrationTimeStamp.getTimeStampStringForCurrentTime());
                        found = true;
                        break;
                    }
                    i++;
                }
                // An addon with no matching entry is added as a new entry whose offset is its
                // current difference.
                if (!found) {
                    Map<String, Object> update = new HashMap();
                    update.put("productId", addon.getId());
                    update.put("given", addon.getGiven());
                    update.put("fulfillOffset", getGivenOffset(addon));
                    update.put("uploaded", Boolean.valueOf(false));
                    update.put("timeStamp", LocalRegistrationTimeStamp.getTimeStampStringForCurrentTime());
                    // Putting at index length() appends to the end of the array.
                    addonsJsonObject.put(addonsJsonObject.length(), new JSONObject(update));
                }
            }
            result = addonsJsonObject.toString();
            Logger.info(getClass(), TAG + " Update Local registration addon json after: " + result);
        } catch (JSONException e) {
            Logger.debugFormat(getClass(), TAG + " Update Local registration answer json error: " + e.getMessage(), e);
        }
        return result;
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
        Registration newRegForCheckIn = this.checkInModel.getRegistrationForCheckIn();
        List<PurchasedAddon> fulfilledPurchasedAddons = this.checkInModel.getRegForCheckInPurchasedAddonsFulfilled();
        // With no fulfilled list, nothing is written and the task still reports success.
        if (fulfilledPurchasedAddons != null) {
            String update = updateAddonJson(getLocalUpdatedAddonsJson(String.valueOf(newRegForCheckIn.getId())), fulfilledPurchasedAddons);
            if (!update.equals("")) {
                getLocalDataManager().updateRegistrationAddonToLocal(String.valueOf(newRegForCheckIn.getId()), update);
                // The model's addons are refreshed only after the local write.
                this.checkInModel.updateAddonsAfterSubmit();
                postUpdatedEvent();
            } else {
                return Boolean.valueOf(false);
            }
        }
        return Boolean.valueOf(true);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result.booleanValue()) {
            this.listener.requestSucceeded(this.requestCode);
            return;
        }
        this.listener.requestFailed(9, this.requestCode);
    }
}
