/*
 * Runs one HTTP request to the service and reports its progress and outcome as Messages sent to a
 * UI Handler. run() times the whole operation and calls doRun(), which stops early when the device
 * is offline or the token refresh fails. Otherwise sendRequestToServer() builds a GET when query
 * parameters were given, or a JSON POST when they were not. It then adds the session cookies,
 * executes the request and passes a 200 response to handleResponse(). Message what codes are 1 for
 * started, 2 for failure with the reason in arg1 (1 offline, 5 refresh failed, 7 interrupted, 3
 * non-200 status, 2 exception), 3 for success with the response text, and 100 for the timing
 * report.
 */
package com.pelvivio.aps.onsite.service;

import android.os.Handler;
import android.os.Message;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.http.OnSiteHttpClient;

import app.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import onsite.module.user.UserSession;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * Every field is set in a constructor and only read afterwards, and run() is synchronized, so two
 * threads handed the same instance run it one after the other.
 */
public class ServiceOnlineRunnableBase implements Runnable {
    protected static final String TAG = ServiceOnlineRunnableBase.class.getSimpleName();

    protected static final String PARAM_UDID = "udid";
    protected static final String PARAM_TICKET = "ticket";
    protected static final String PARAM_ACTION = "action";
    protected static final String APP_JSON_CONTENT_TYPE = "application/json";
    protected static final String ACTIVE_WORK_COOKIE_NAME = "ACTIVEWORKSCOOKIE";
    protected static final String ACTIVE_PASSPORT_COOKIE_NAME = "ACTIVEPASSPORTID";
    protected String action;

    protected Handler                   handler;
    protected LocalDataStorageInterface localDataStorage;
    protected JSONObject                jsonObject;
    ServiceUrlCreator                   urlCreator;
    protected OperationTimeRecorder     recorder;

    /**
     * Holds only trimmed values that are not blank; a non-empty list is what makes
     * createHttpUriRequest choose GET over POST.
     */
    protected List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    protected OnSiteHttpClient httpClient = null;

    /**
     * Init runs before the map check, so urlCreator and recorder exist even though a null or empty
     * map throws IllegalArgumentException. For example {action="list", note="  "} yields the pairs
     * [action=list], and the action key itself also becomes a query parameter. If every value is
     * blank, the list stays empty and the request falls through to POST with no JSON, which
     * reports an empty success.
     */
    protected ServiceOnlineRunnableBase(OnSiteHttpClient onSiteHttpClient, Handler uiHandler, LocalDataStorageInterface localDataStorage, Map<String, String> paramsMap) {
        Init(onSiteHttpClient, uiHandler, localDataStorage);
        if (paramsMap == null || paramsMap.isEmpty()) {
            throw new IllegalArgumentException("request a param list");
        }

        Set<String> keySet = paramsMap.keySet();
        for (String key : keySet) {
            String value = paramsMap.get(key);
            if (value != null && !"".equals(value.trim())) {
                nameValuePairs.add(new BasicNameValuePair(key, value.trim()));
            }
        }
        // Taken from the raw map, so it is untrimmed and is null when the map has no "action" key.
        action = paramsMap.get(PARAM_ACTION);
    }

    /**
     * nameValuePairs stays empty here, so the request is always a POST; a null jsonObject means no
     * request is sent and an empty success message is reported.
     */
    protected ServiceOnlineRunnableBase(OnSiteHttpClient onSiteHttpClient, Handler uiHandler, LocalDataStorageInterface localDataStorage, String action, JSONObject jsonObject) {
        Init(onSiteHttpClient, uiHandler, localDataStorage);
        this.action = action;
        this.jsonObject = jsonObject;
    }

    /**
     * Each instance gets its own URL creator and time recorder, so timings from different requests
     * never mix.
     */
    private void Init(OnSiteHttpClient onSiteHttpClient, Handler uiHandler, LocalDataStorageInterface localDataStorage) {
        this.httpClient = onSiteHttpClient;
        this.handler = uiHandler;
        this.localDataStorage = localDataStorage;
        urlCreator = new ServiceUrlCreator();
        recorder = new OperationTimeRecorder();
    }

    /**
     * A false result aborts the run before any request is built.
     */
    private boolean checkLoginStatusAndLogin() {
        return UserService.refreshToken();
    }

    /**
     * Called when the request is not sent at all (offline, or the token refresh failed).
     */
    protected void onAborted() {
    }

    private void doRun() {
        // Connectivity is checked before the token refresh, so no refresh is attempted while
        // offline; each abort sends its failure message first and then calls onAborted().
        if (!OnSiteApplication.isOnline()) {
            obtainMessageAndSend(2, 1, 0, null);
            onAborted();
            return;
        }

        if (!checkLoginStatusAndLogin()) {
            obtainMessageAndSend(2, 5, 0, null);
            onAborted();
            return;
        }

        // sendRequestToServer() catches its own errors after the started message, so this mainly
        // logs anything thrown earlier in it.
        try {
            sendRequestToServer();
        } catch (Exception exception) {
            Logger.debugFormat(getClass(), "Send request to server failed.", exception);
        }
    }

    /**
     * Both cookies carry the same ticket value and the domain from urlCreator, and they are
     * skipped when the ticket is the empty string.
     */
    protected void addCookies() {
        String serverDomain = getUrlCreator().getDomain();
        if (!"".equals(getServerTicket())) {
            BasicClientCookie activeWorksCookie = new BasicClientCookie(ACTIVE_WORK_COOKIE_NAME, getServerTicket());
            activeWorksCookie.setDomain(serverDomain);
            httpClient.getCookieStore().addCookie(activeWorksCookie);
            Logger.info(getClass(), TAG + " Cookie " + "1" + " added.");

            BasicClientCookie activePassportCookie = new BasicClientCookie(ACTIVE_PASSPORT_COOKIE_NAME, getServerTicket());
            activePassportCookie.setDomain(serverDomain);
            httpClient.getCookieStore().addCookie(activePassportCookie);
            Logger.info(getClass(), TAG + " Cookie " + "2" + " added.");
        }
    }

    protected HttpUriRequest createHttpGetRequest(List<NameValuePair> paramsList) {
        HttpUriRequest httpRequest;
        // The URL is built by urlCreator from the action and the query pairs.
        String httpURL = getUrlCreator().getHttpGetUrl(action, paramsList);

            httpRequest = new HttpGet(httpURL);
        Logger.info(getClass(), TAG + " http request:" + httpURL);
        return httpRequest;
    }

    /**
     * Returns null when there is no JSON body; sendRequestToServer treats that as success with an
     * empty payload. The body is the JSON text encoded as UTF-8.
     */
    protected HttpUriRequest createHttpPostRequest() throws IOException {
        HttpPost httpRequest;
        if (jsonObject == null) {
            return null;
        }

        String httpURL = getUrlCreator().getHttpPostUrl(action);

            httpRequest = new HttpPost(httpURL);

            httpRequest.setHeader("Content-Type", APP_JSON_CONTENT_TYPE);
            OnSiteHttpClient.applyJsonHeaders(httpRequest);

            StringEntity entity = new StringEntity(jsonObject.toString(), HTTP.UTF_8);
            entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, APP_JSON_CONTENT_TYPE));
            httpRequest.setEntity(entity);

        Logger.info(getClass(), TAG + " http Request: " + httpURL + " with json params " + jsonObject.toString());
        return httpRequest;
    }
    protected HttpUriRequest createHttpUriRequest() throws IOException {
        HttpUriRequest httpRequest;

        // Any query pair selects GET; only an empty list falls through to the JSON POST.
        if (nameValuePairs != null && nameValuePairs.size() > 0) {
            httpRequest = createHttpGetRequest(nameValuePairs);
        } else {
            httpRequest = createHttpPostRequest();
        }

        return httpRequest;
    }

    /**
     * Read from the session on every call, so cookies use whatever ticket is current when the
     * request is sent.
     */
    protected String getServerTicket() {
        return UserSession.getInstance().getActiveWorksCookie();
    }

    public ServiceUrlCreator getUrlCreator() {
        return urlCreator;
    }

    /**
     * The body is read only when the response has an entity; otherwise the success message carries
     * null as its payload.
     */
    protected void handleResponse(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        InputStream inputStream = OnSiteHttpClient.getResponseStream(response);
        Logger.info(getClass(), TAG + " Start to handle response.");

        String responseEntityStr = null;
        if (entity != null) {
            responseEntityStr = OnSiteHttpClient.readResponseText(inputStream);
        }

        Logger.info(getClass(), TAG + " http response: " + responseEntityStr);
        obtainMessageAndSend(3, 0, 0, responseEntityStr);
        Logger.info(getClass(), TAG + " Success message sent.");
    }

    /**
     * The handler must be non-null, and the message is handled on the handler's own thread, not on
     * this worker thread.
     */
    protected void obtainMessageAndSend(int what, int arg1, int arg2, Object data) {
        Message message = handler.obtainMessage(what, arg1, arg2, data);
        handler.sendMessage(message);
    }

    @Override
    public synchronized void run() {
        // The timing report is sent after doRun() returns, whatever the outcome, so it always
        // follows the started, success or failure message.
        recorder.startOperation(action);

        doRun();

        recorder.endOperation(action);

        // 100 carries the timing report of this operation
        obtainMessageAndSend(100, 0, 0, recorder.getReport());
    }

    protected void sendRequestToServer() {
            Logger.info(getClass(), TAG + " params handled start send waiting message.");
            // The started message goes out before the request is built, so a listener sees it even
            // when building fails.
            obtainMessageAndSend(1, 0, 0, null);
            Logger.info(getClass(), TAG + " params handled start waiting message send successfully.");

        try {
            recorder.startSubOperation("Send request to server");
            HttpUriRequest httpRequest = createHttpUriRequest();
            // No request could be built, which happens only for a POST without JSON, so an empty
            // success is reported and nothing is sent.
            if (httpRequest == null) {
                obtainMessageAndSend(3, 0, 0, "");
                return;
            }

            // Cookies are added after the request is built and before it executes, so they carry
            // the ticket read at that moment.
            addCookies();

            Logger.info(getClass(), TAG + " HTTP request executing started.");
            HttpResponse response = httpClient.execute(httpRequest);
            Logger.info(getClass(), TAG + " HTTP request executing ended.");
            StatusLine statusLine = response.getStatusLine();
            Logger.info(getClass(), TAG + " statusCode - " + statusLine.getStatusCode());
            Logger.info(getClass(), TAG + " ReasonPhrase - " + statusLine.getReasonPhrase());

            // The interrupt flag is checked only after execute() returns. The content is consumed
            // so the connection is released, and failure 7 is sent; the send sub-operation is then
            // left without an end mark.
            if (Thread.currentThread().isInterrupted()) {
                Logger.debug(getClass(), TAG + " Thread interrupted.");
                response.getEntity().consumeContent();
                obtainMessageAndSend(2, 7, 0, null);
                return;
            }
            recorder.endSubOperation("Send request to server");

            // Only 200 counts as success; any other status closes the response and sends failure
            // 3.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                recorder.startSubOperation("Handle response");
                handleResponse(response);
                recorder.endSubOperation("Handle response");
            } else {
                Logger.info(getClass(), TAG + " http status code : " + statusLine.getStatusCode());
                HttpClientUtils.closeQuietly(response);
                obtainMessageAndSend(2, 3, 0, null);
            }
        } catch (Exception e) {
            // Any exception here, including one thrown inside handleResponse or a subclass
            // override, becomes failure 2.
            Logger.debugFormat(getClass(), TAG + " Thread exception caught: " + e.getMessage(), e);
            obtainMessageAndSend(2, 2, 0, null);
        }
    }
}
