/*
 * Runs one signed waiver download for the root event that is selected when the task is
 * constructed. sendRequestToServer builds the request body and records the request time, then the
 * base class sends the request. handleResponse streams the body through
 * SignedWaiversResponseParser into a SignedWaiverDbOperation. On success it stores the recorded
 * request time as the next queryAfter bound. In either case it posts a final progress event and
 * reports the result to the handler as WAIVERS_DOWNLOADED.
 */
package com.pelvivio.aps.onsite.service.sync.waiver;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.data.RootEvent;
import com.pelvivio.aps.onsite.http.OnSiteHttpClient;
import com.pelvivio.aps.onsite.service.ServiceOnlineRunnableBase;
import com.pelvivio.aps.onsite.service.sync.SignedWaiverProgressEvent;

import app.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SignedWaiversDownloadRunnable extends ServiceOnlineRunnableBase {

    private static final String ROOT_EVENT_ID = "rootEventId";
    private static final String QUERY_AFTER = "queryAfter";

    public static final int WAIVERS_DOWNLOADED = 101;

    private Long rootEventId;
    private String mTimestamp;
    private Date requestTime;

    public SignedWaiversDownloadRunnable(String signedWaiversTimestamp, OnSiteHttpClient service, Handler handler) {
        super(service, handler, null, "findRegistrationSignedWaiver", null);
        // The root event is read once here, so a later change of selection does not change which
        // event this task requests, writes or timestamps.
        rootEventId = getSelectedRootEvent().getId();
        mTimestamp = signedWaiversTimestamp;
        Logger.info(getClass(), SignedWaiversConstants.LOG + " add download task with timestamp " + signedWaiversTimestamp);
    }

    /**
     * For root event 42 with no stored timestamp the body is {"rootEventId":42}; with a stored
     * timestamp it also carries queryAfter. A JSONException is logged and whatever was put so far
     * is returned.
     */
    private JSONObject createJsonObjectForRequest() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ROOT_EVENT_ID, rootEventId);
            if(!TextUtils.isEmpty(mTimestamp)) {
                jsonObject.put(QUERY_AFTER, mTimestamp);
            }
        } catch (JSONException e) {
            Logger.debugFormat(getClass(), SignedWaiversConstants.LOG + " construct the report params meet json exception", e);
        }
        return jsonObject;
    }

    /**
     * Get the response entity size from the "m_length" header.
     * Return the size value if it is valid, otherwise, return null.
     */
    private Long getResponseSize(HttpResponse response) {
        final Header[] sizeHeaderArray = response.getHeaders("m_length");
        String responseSizeVal = null;
        if (sizeHeaderArray != null && sizeHeaderArray.length > 0) {
            // The loop stops at the first non-empty value; if every header is empty, the last
            // empty value is left and the check below turns it into null.
            for (Header sizeHeader : sizeHeaderArray)  {
                responseSizeVal = sizeHeader.getValue();
                if (TextUtils.isEmpty(responseSizeVal)) {
                    continue;
                }
                break;
            }
        }
        if (TextUtils.isEmpty(responseSizeVal)) {
            return null;
        }
        // Long.valueOf throws NumberFormatException for a value that is not a decimal integer.
        return Long.valueOf(responseSizeVal);
    }

    private  RootEvent getSelectedRootEvent() {
        return OnSiteApplication.getInstance().getModelManager().getAgencyModel().getSelectedRootEvent();
    }

    /**
     * Message.obtain takes a pooled message; the boolean is boxed into obj, which
     * SignedWaiversDownloadHandler casts back to Boolean.
     */
    private void notifyHandler(boolean success) {
        Message message = Message.obtain();
        if (message == null) {
            message = new Message();
        }
        message.what = WAIVERS_DOWNLOADED;
        message.obj = success;
        handler.sendMessage(message);
    }

    @Override
    protected void handleResponse(HttpResponse response) throws IOException {
        // A null size makes the parser skip its intermediate progress events.
        final Long responseSize = getResponseSize(response);
        Logger.info(getClass(), SignedWaiversConstants.LOG + " Start to handle signed waivers response " + responseSize);
        final InputStream in = OnSiteHttpClient.getResponseStream(response);
        // The same root event Id that was sent in the request names the event whose registrants
        // are updated.
        SignedWaiverDbOperation signedWaiverDbOperation = new SignedWaiverDbOperation(String.valueOf(rootEventId));
        SignedWaiversResponseParser signedWaiversResponseParser = new SignedWaiversResponseParser(signedWaiverDbOperation);
        final boolean parseSuccess = signedWaiversResponseParser.parseAndOperate(in, responseSize);
        Logger.info(getClass(), SignedWaiversConstants.LOG + "  " + "parseAndOperate " + parseSuccess);
        // The final progress is 100 only on success; on failure 0 replaces any partial value the
        // parser posted.
        int progressPercentage = (parseSuccess)? 100 : 0;
        // Update leading timestamp in LocalDb after sync waivers is done.
        if (parseSuccess) {
            // A failed parse keeps the previous timestamp, so the next download asks from the same
            // point. The time the request was sent is stored under this task's root event, so the
            // next download also asks for waivers signed while this one was under way.
            SignedWaiversConstants.markSignedWaiversTimestamp(rootEventId, requestTime);
        }
        // Nothing is posted unless a subscriber exists; the old sticky value is removed first,
        // leaving this final percentage as the one later subscribers receive.
        if (EventBus.getDefault().hasSubscriberForEvent(SignedWaiverProgressEvent.class)) {
            EventBus.getDefault().removeStickyEvent(SignedWaiverProgressEvent.class);
            EventBus.getDefault().postSticky(new SignedWaiverProgressEvent(progressPercentage));
        }
        // Once the body reaches the parser, the helper is notified whether parsing succeeded or
        // not.
        notifyHandler(parseSuccess);
    }

    @Override
    protected void sendRequestToServer() {
        jsonObject = createJsonObjectForRequest();
        // handleResponse stores this time as the new timestamp, so it must be set before the
        // request is sent; otherwise markSignedWaiversTimestamp would receive null.
        requestTime = new Date();
        Logger.info(getClass(), SignedWaiversConstants.LOG + " start download signed waivers. " + jsonObject);
        super.sendRequestToServer();
    }

}
