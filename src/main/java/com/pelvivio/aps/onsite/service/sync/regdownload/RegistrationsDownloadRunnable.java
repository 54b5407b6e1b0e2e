/*
 * Runs one page request of a registrations download for an event and reports the outcome through
 * RegistrationsDownloadRunnableListener. sendRequestToServer builds the JSON body from the
 * RegistrationsDownloadOperation, creates the request through the base class, and executes it with
 * downloadResponseHandler, which turns each HTTP response into a result code. A 200 response is
 * streamed to RegistrationsHeaderParser. The parser's callbacks write the start index, timestamp,
 * total, response bytes and parse result into the same operation object, so the listener reads the
 * outcome from the operation rather than from a return value. Non-200 responses are re-queued up
 * to the retry limit, and exceptions and aborts report failure.
 */
package com.pelvivio.aps.onsite.service.sync.regdownload;

import android.os.Handler;

import com.pelvivio.aps.onsite.http.OnSiteHttpClient;
import com.pelvivio.aps.onsite.service.LocalDataStorageInterface;
import com.pelvivio.aps.onsite.service.ServiceOnlineRunnableBase;
import com.pelvivio.aps.onsite.service.sync.regparser.RegistrationsHeaderParser;

import app.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationsDownloadRunnable extends ServiceOnlineRunnableBase {

    /**
     * Retries allowed after the first attempt. The counter starts at 0 and is checked before each
     * increment, so with 5 the request runs at most 6 times, and a sixth retry code reports
     * failure.
     */
    private static final int CURRENT_REQUEST_RETRY_LIMIT = 5;

    /**
     * JSON keys of the request body built by createJsonObjectForRequest.
     */
    private static final String ROOT_EVENT_ID = "rootEventId";
    private static final String START_INDEX = "startIndex";
    private static final String PAGE_SIZE = "pageSize";
    private static final String NEW_SP = "useNewSP";
    private static final String QUERY_AFTER = "queryAfter";


    /**
     * Outcome of the last parse. It starts true, is changed only by the parser's parseCompleted
     * callback, and is read by handleRegDownloadResponse right after parsing returns.
     */
    private boolean regParsingResult = true;
    /**
     * Waiting list for the send loop. It holds at most one request: the initial one or the one
     * re-queued for a retry.
     */
    private ArrayList<HttpUriRequest> requests;
    /**
     * Shared with the parser callbacks, which fill in the response fields that the listener later
     * reads.
     */
    private RegistrationsDownloadOperation operation;
    private RegistrationsDownloadRunnableListener listener;

    public RegistrationsDownloadRunnable(OnSiteHttpClient httpClient, Handler serviceHandler, LocalDataStorageInterface localStorage,
                                         String url, RegistrationsDownloadOperation operation,
                                         RegistrationsDownloadRunnableListener listener) {
        super(httpClient, serviceHandler, localStorage, url, null);
        this.requests = new ArrayList<HttpUriRequest>();
        this.listener = listener;
        this.operation = operation;
    }

    /**
     * Logs the finished page's start index after the listener returns, so the log line follows any
     * work the listener does synchronously.
     */
    private void completeRegistrationDownload() {
        listener.registrationsDownloadCompleted(operation);
        Logger.info(this.getClass(), "download completed startIndex: " + operation.getStartIndex());
    }

    /**
     * Builds the request body from the operation's root event id, start index and page size, plus
     * the useNewSP flag as the string "true". queryAfter is added only when the timestamp is
     * neither null nor empty. A JSONException is logged and the partly filled object is returned,
     * so the request still goes out.
     */
    private JSONObject createJsonObjectForRequest() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(ROOT_EVENT_ID, operation.getEventId());
            jsonObject.put(START_INDEX, operation.getStartIndex());
            jsonObject.put(PAGE_SIZE, operation.getPageSize());
            jsonObject.put(NEW_SP, "true");
            if (operation.getTimestamp() != null && !operation.getTimestamp().equals("")) {
                jsonObject.put(QUERY_AFTER, operation.getTimestamp());
            }
        } catch (JSONException e) {
            Logger.debugFormat(this.getClass(), "construct the report params meet json exception", e);
        }

        return jsonObject;
    }

    /**
     * Hands the stream to RegistrationsHeaderParser. Each callback copies a value the parser finds
     * into the operation, and parseCompleted also records the result in regParsingResult and in
     * the operation's completed flag.
     */
    private void parseRegistrationsForOffline(InputStream contentStream) {
        RegistrationsHeaderParser parser = new RegistrationsHeaderParser(new RegistrationsHeaderParser.RegistrationsHeaderParserListener() {

            @Override
            public void parseCompleted(boolean result) {
                regParsingResult = result;
                operation.setDownloadCompleted(regParsingResult);
                Logger.info(getClass(), "Event: " + operation.getEventId() + " RegistrationParseCompleted " + "parse result: " + result);
            }

            @Override
            public void startIndexFound(int startIndex) {
                operation.setStartIndexInResponse(startIndex);
            }

            @Override
            public void timeStampFound(String timestamp) {
                operation.setTimestampInResponse(timestamp);
            }

            @Override
            public void totalCountFound(int total) {
                operation.setTotal(total);
            }

            @Override
            public void saveResponseBytes(byte[] responseBytes){
                operation.setResponseBytes(responseBytes);
            }

        });
        // handleRegDownloadResponse reads regParsingResult right after this call. It therefore
        // sees whatever parseCompleted set before the call returned, or the earlier value if the
        // callback was not called.
        parser.parseResponseHeaderPart(contentStream);
    }

    /**
     * Returns false when the response has no readable stream, otherwise the parse result. True
     * means the page parsed and its data sits in the operation.
     */
    private boolean handleRegDownloadResponse(HttpResponse downloadResponse) throws IOException {
        InputStream contentStream = OnSiteHttpClient.getResponseStream(downloadResponse);
        Logger.info(this.getClass(), "Start to handle response.");

        boolean result = false;
        if (contentStream != null) {
            parseRegistrationsForOffline(contentStream);
            result = regParsingResult;
        }
        Logger.info(this.getClass(), "handle response done.");
        return result;
    }

    // Result codes: 0 = success, 1 = retry the request, 2 = stop sending requests
    private ResponseHandler<Integer> downloadResponseHandler = new ResponseHandler<Integer>() {
        @Override
        public Integer handleResponse(HttpResponse response) throws IOException {
            Logger.info(this.getClass(), "Event: " + operation.getEventId() + " HTTP request executing ended.");
            StatusLine statusLine = response.getStatusLine();
            Logger.info(this.getClass(), "Event: " + operation.getEventId() + " statusCode - " + statusLine.getStatusCode());
            Logger.info(this.getClass(), "ReasonPhrase - " + statusLine.getReasonPhrase());
            // Closes the timing span opened by startSubOperation in the send loop, one per
            // executed request.
            recorder.endSubOperation("Send request to server");
            // Defaults to the retry code, so a non-200 status falls through with 1 after its body
            // is consumed.
            int result = 1;

            // An interrupted thread drains the body and returns the stop code, which ends the send
            // loop without further retries.
            if (Thread.currentThread().isInterrupted()) {
                Logger.debug(this.getClass(), "Event: " + operation.getEventId() + " Thread interrupted.");
                response.getEntity().consumeContent();
                return 2;
            }

            // Only status 200 is parsed. A parse failure returns the stop code rather than a
            // retry, so the same page is not requested again in this run.
            if (statusLine.getStatusCode() == 200) {
                if (handleRegDownloadResponse(response)) {
                    result = 0;
                } else {
                    Logger.info(this.getClass(), "Event: " + operation.getEventId() + "http response parsing failed.");
                    return 2;
                }
            } else {
                Logger.debug(this.getClass(), "Event: " + operation.getEventId() + " http status code : " + statusLine.getStatusCode());
                // Consumes the unread body before the request is retried.
                response.getEntity().consumeContent();
            }
            return result;
        }
    };

    @Override
    protected void onAborted() {
        // An abort is reported as a failed download of this operation.
        listener.registrationsDownloadFailed(operation);
    }

    @Override
    protected HttpUriRequest createHttpPostRequest() throws IOException {
        HttpUriRequest request = super.createHttpPostRequest();

        Logger.info(this.getClass(), "Event: " + operation.getEventId() + " http request: " + action);
        Logger.info(this.getClass(),
            "Event: " + operation.getEventId() + " http Request: " + request.getURI() + " with json params " + jsonObject.toString());

        return request;
    }

    @Override
    protected void sendRequestToServer() {
        Logger.info(this.getClass(), "start download startIndex: " + operation.getStartIndex());

        // Assigned before the request is created, because createHttpPostRequest reads jsonObject.
        jsonObject = createJsonObjectForRequest();
        addCookies();
        try {
            HttpUriRequest currentRequest = createHttpUriRequest();
            requests.add(currentRequest);
            // Counts retries across the whole run. It is never reset because the list never holds
            // more than one request.
            int currentRequestRetryNo = 0;

            // Code 0 leaves the list empty and ends the loop, code 1 re-queues the same request
            // object, and code 2 breaks out.
            while (requests.size() > 0) {
                recorder.startSubOperation("Send request to server");
                //retrieve first request from waiting list then remove it.
                currentRequest = requests.get(0);
                requests.remove(0);
                Logger.info(this.getClass(), "Event: " + operation.getEventId() + " HTTP request executing started.");
                int httpRequestStatus = httpClient.execute(currentRequest, downloadResponseHandler);
                if (httpRequestStatus == 2) {
                    break;
                } else if (httpRequestStatus == 1) {
                    // Once the limit is reached, failure is reported and the early return skips
                    // completeRegistrationDownload.
                    if (currentRequestRetryNo >= CURRENT_REQUEST_RETRY_LIMIT) {
                        listener.registrationsDownloadFailed(operation);
                        return;
                    }
                    currentRequestRetryNo++;
                    requests.add(currentRequest);
                    Logger.info(this.getClass(), "Event: " + operation.getEventId() + " http retry : " + currentRequestRetryNo);
                }
            }

            // Reached on every loop exit but spent retries, including a stop with code 2. The
            // listener checks operation.isDownloadCompleted() to tell success from a parse failure.
            completeRegistrationDownload();

        } catch (Exception e) {
            // Any exception from building or executing the request, including an IOException from
            // the response handler, ends the run as a failure.
            Logger.error(this.getClass(), e, "Event: " + operation.getEventId());
            listener.registrationsDownloadFailed(operation);
        }
    }
}
