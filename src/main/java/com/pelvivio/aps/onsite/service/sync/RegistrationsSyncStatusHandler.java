package com.pelvivio.aps.onsite.service.sync;

import android.os.Handler;
import android.os.Message;

import com.pelvivio.aps.onsite.service.sync.upload.RegistrationsSyncStatusListener;

import app.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Handler to process messages indicating events in the process of
 * synchronizing local and remote/cloud registration data.
 * Messages are fired by the download and upload operations -
 * here we handle those messages, and status the listener accordingly.
 * <p>
 */
public class RegistrationsSyncStatusHandler extends Handler {

    private RegistrationsSyncStatusListener mListener;

    private String mEventId;

    /**
     * The no-arg Handler binds to the creating thread's Looper, so listener callbacks run on that
     * thread.
     */
    public RegistrationsSyncStatusHandler(RegistrationsSyncStatusListener listener, String eventId) {

        mListener = listener;
        mEventId = eventId;
    }

    /**
     * Process a service response
     *
     * @param response String object with expected JSON response
     */
    private void handleServiceResponse(Object response) {

        // Non-String or unparsable responses, or success false, fail with code 4; an empty string
        // succeeds, as does a parsed success true.
        Logger.info(getClass(), "downloader/uploader Response received");

        if (!(response instanceof String)) {
            Logger.d(getClass(), "Response Type invalid");
            mListener.requestFailed(mEventId, 4);
            return;
        }

        //an empty string means the response has already been handled by the runner
        if ("".equals(response)) {
            Logger.info(getClass(), "Response has been handled by runner continue");
            mListener.requestSucceeded(mEventId);
            return;
        } else {
            try {
                JSONObject jsonObject = new JSONObject((String) response);

                // getBoolean throws when "success" is missing or not boolean, which lands in the
                // catch as a failure.
                if (!jsonObject.getBoolean("success")) {
                    Logger.d(getClass(), "server response false: " + jsonObject.toString());
                    mListener.requestFailed(mEventId, 4);
                    return;
                }
                mListener.requestSucceeded(mEventId);

            } catch (JSONException e) {
                Logger.debugFormat(getClass(), "JSON exception : " + e.getMessage(), e);
                mListener.requestFailed(mEventId, 4);
                return;
            }
        }

        Logger.info(getClass(), "downloader handle response done");

    }

    @Override
    public void handleMessage(Message message) {

        // Codes: 1 started, 2 failed with arg1 as error code, 3 response in obj, 100 performance
        // report; any other code throws on the handler's thread.
        switch (message.what) {
        case 1:
            //the process is underway
            mListener.requestStarted(mEventId);
            break;
        case 2:
            Logger.d(getClass(), "talk to server failed, reason is: " + message.arg1);
            mListener.requestFailed(mEventId, message.arg1);
            break;
        case 3:
            Logger.info(getClass(), "talk to server success with response:" + message.obj);
            handleServiceResponse(message.obj);
            break;
        case 100:
            // String.valueOf turns a null obj into "null" rather than failing.
            String performanceReport = String.valueOf(message.obj);
            mListener.requestPerformanceInformationReceived(mEventId, performanceReport);
            break;
        default:
            Logger.d(getClass(), "Unknown Message received: " + message.what);
            throw new RuntimeException("Unknown Message received from thread : " + message.what);
        }
    }
}
