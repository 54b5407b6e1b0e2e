/*
 * Same request pipeline as ServiceOnlineRunnableBase, but every result is posted through
 * sentTaskResult as a ServiceOnlineTaskEvent on the default EventBus, tagged with this task's
 * action, instead of going to a Handler. The map constructor also appends the ticket and udid to
 * the query pairs. Because of that the pair list is never empty, so map-built tasks always send a
 * GET, and only JSON-built tasks send a POST. doRun() checks connectivity and the token refresh
 * before sendRequestToServer(). run() always finishes with a what 100 timing event, which the
 * executor forwards.
 */
package com.pelvivio.aps.onsite.service;

import android.os.Handler;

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
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Unlike the Handler version, run() is not synchronized and there is no onAborted() hook; the
 * handler field is never assigned here.
 */
public class ServiceOnlineTaskRunnableBase implements Runnable {
    protected static final String TAG = ServiceOnlineTaskRunnableBase.class.getSimpleName();

    protected static final String PARAM_UDID = "udid";
    protected static final String PARAM_TICKET = "ticket";
    protected static final String PARAM_ACTION = "action";
    protected static final String PARAM_LOCALE = "locale";
    protected static final String PARAM_EVENT_ID = "event_id";
    protected static final String APP_JSON_CONTENT_TYPE = "application/json";
    protected static final String ACTIVE_WORK_COOKIE_NAME = "ACTIVEWORKSCOOKIE";
    protected static final String ACITIVE_PASSPORT_COOKIE_NAME = "ACTIVEPASSPORTID";
    protected String action;
    protected Handler                   handler;
    protected LocalDataStorageInterface localDataStorage;
    protected JSONObject                jsonObject;
    ServiceUrlCreator                   urlCreator;
    protected OperationTimeRecorder     recorder;

    protected List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    protected OnSiteHttpClient httpClient = null;

    /**
     * The map must be non-null and non-empty. For example {action="sync", id=" 7 "} yields
     * [action=sync, id=7, ticket=<current ticket>, udid=<device id>], in insertion order.
     */
    protected ServiceOnlineTaskRunnableBase(OnSiteHttpClient onSiteHttpClient, LocalDataStorageInterface localDataStorage, Map<String, String> paramsMap) {
        Init(onSiteHttpClient, localDataStorage);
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

        // Appended after the caller's pairs, so a map that already has a "ticket" key ends up with
        // that parameter twice.
        nameValuePairs.add(new BasicNameValuePair(PARAM_TICKET, getServerTicket()));
        // Relies on Init having created urlCreator first.
        nameValuePairs.add(new BasicNameValuePair(PARAM_UDID, urlCreator.getDeviceId()));
        action = paramsMap.get(PARAM_ACTION);
    }

    /**
     * Leaves nameValuePairs empty, so this task always posts JSON; a null jsonObject produces an
     * empty success event and no request.
     */
    protected ServiceOnlineTaskRunnableBase(OnSiteHttpClient onSiteHttpClient, LocalDataStorageInterface localDataStorage, String action, JSONObject jsonObject) {
        Init(onSiteHttpClient, localDataStorage);
        this.action = action;
        this.jsonObject = jsonObject;
    }

    private void Init(OnSiteHttpClient onSiteHttpClient, LocalDataStorageInterface localDataStorage) {
        this.httpClient = onSiteHttpClient;
        this.localDataStorage = localDataStorage;
        urlCreator = new ServiceUrlCreator();
        recorder = new OperationTimeRecorder();
    }

    private boolean checkLoginStatusAndLogin() {
        return UserService.refreshToken();
    }

    /**
     * There is no catch here, so anything that escapes sendRequestToServer ends the thread before
     * run() posts the timing event.
     */
    private void doRun() {
        if (!OnSiteApplication.isOnline()) {
            sentTaskResult(2, 1, 0, null);
            return;
        }

        if (!checkLoginStatusAndLogin()) {
            sentTaskResult(2, 5, 0, null);
            return;
        }

        sendRequestToServer();
    }

    /**
     * Private here, so subclasses cannot supply a different ticket for the cookies or the query
     * pair.
     */
    private String getServerTicket() {
        return UserSession.getInstance().getActiveWorksCookie();
    }

    /**
     * Both cookies use the same ticket value and urlCreator's domain, and they are skipped when
     * the ticket is the empty string.
     */
    protected void addCookies() {
        String serverDomain = getUrlCreator().getDomain();
        if (!"".equals(getServerTicket())) {
            BasicClientCookie activeWorksCookie = new BasicClientCookie(ACTIVE_WORK_COOKIE_NAME, getServerTicket());
            activeWorksCookie.setDomain(serverDomain);
            httpClient.getCookieStore().addCookie(activeWorksCookie);
            Logger.info(getClass(), TAG + " Cookie " + "1" + " added.");

            BasicClientCookie activePassportCookie = new BasicClientCookie(ACITIVE_PASSPORT_COOKIE_NAME, getServerTicket());
            activePassportCookie.setDomain(serverDomain);
            httpClient.getCookieStore().addCookie(activePassportCookie);
            Logger.info(getClass(), TAG + " Cookie " + "2" + " added.");
        }
    }

    protected HttpUriRequest createHttpGetRequest(List<NameValuePair> paramsList) {
        HttpUriRequest httpRequest;
        String httpURL = getUrlCreator().getHttpGetUrl(action, paramsList);

        httpRequest = new HttpGet(httpURL);
        Logger.info(getClass(), TAG + " http request:" + httpURL);
        return httpRequest;
    }

    protected HttpUriRequest createHttpPostRequest() throws IOException {
        HttpPost httpRequest;
        if (jsonObject == null) {
            return null;
        }

        String httpURL = getUrlCreator().getHttpPostUrl(action);

        httpRequest = new HttpPost(httpURL);

        httpRequest.setHeader("Content-Type", APP_JSON_CONTENT_TYPE);
        // This version also sets a Content-Encoding header of UTF-8 on the request, beside the
        // UTF-8 body encoding.
        httpRequest.setHeader("Content-Encoding", "UTF-8");
        OnSiteHttpClient.applyJsonHeaders(httpRequest);

        StringEntity entity = new StringEntity(jsonObject.toString(), HTTP.UTF_8);
        entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, APP_JSON_CONTENT_TYPE));
        httpRequest.setEntity(entity);

        Logger.info(getClass(), TAG + " http Request: " + httpURL + " with json params " + jsonObject.toString());
        return httpRequest;
    }
    /**
     * Map-built tasks always reach the GET branch because the ticket and udid pairs are appended
     * unconditionally.
     */
    protected HttpUriRequest createHttpUriRequest() throws IOException {
        HttpUriRequest httpRequest;

        if (nameValuePairs != null && nameValuePairs.size() > 0) {
            httpRequest = createHttpGetRequest(nameValuePairs);
        } else {
            httpRequest = createHttpPostRequest();
        }

        return httpRequest;
    }

    public ServiceUrlCreator getUrlCreator() {
        return urlCreator;
    }

    /**
     * Subclasses replace this to process the body; this default posts the raw text, or null when
     * there is no entity, as a what 3 event.
     */
    protected void handleResponse(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        InputStream inputStream = OnSiteHttpClient.getResponseStream(response);
        Logger.info(getClass(), TAG + " Start to handle response.");

        String responseEntityStr = null;
        if (entity != null) {
            responseEntityStr = OnSiteHttpClient.readResponseText(inputStream);
        }

        Logger.info(getClass(), TAG + " http response :" + responseEntityStr);
        sentTaskResult(3, 0, 0, responseEntityStr);
        Logger.info(getClass(), TAG + " Success message sent.");
    }

    @Override
    public  void run() {
        // The what 100 event is posted after every outcome; the executor forwards it without
        // touching its queue.
        recorder.startOperation(action);

        doRun();

        recorder.endOperation(action);

        // 100 carries the timing report of this operation
        sentTaskResult(100, 0, 0, recorder.getReport());
    }

    protected void sendRequestToServer() {
            Logger.info(getClass(), TAG + " params handled start send waiting message.");
            // The started event carries this task's action like every other event, but the
            // executor ignores what 1.
            sentTaskResult(1, 0, 0, null);
            Logger.info(getClass(), TAG + " params handled start waiting message send successfully.");

        try {
            recorder.startSubOperation("Send request to server");
            HttpUriRequest httpRequest = createHttpUriRequest();
            if (httpRequest == null) {
                sentTaskResult(3, 0, 0, "");
                return;
            }

            addCookies();

            Logger.info(getClass(), TAG + " HTTP request executing started.");
            HttpResponse response = httpClient.execute(httpRequest);
            Logger.info(getClass(), TAG + " HTTP request executing ended.");
            StatusLine statusLine = response.getStatusLine();
            Logger.info(getClass(), TAG + " statusCode - " + statusLine.getStatusCode());
            Logger.info(getClass(), TAG + " ReasonPhrase - " + statusLine.getReasonPhrase());

            // The executor's stop() interrupts this thread; the flag is only seen once execute()
            // has returned, and the task then posts failure 7.
            if (Thread.currentThread().isInterrupted()) {
                Logger.debug(getClass(), TAG + " Thread interrupted.");
                response.getEntity().consumeContent();
                sentTaskResult(2, 7, 0, null);
                return;
            }
            recorder.endSubOperation("Send request to server");

            // Only status 200 reaches handleResponse; anything else closes the response and posts
            // failure 3.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                recorder.startSubOperation("Handle response");
                handleResponse(response);
                recorder.endSubOperation("Handle response");
            } else {
                Logger.info(getClass(), TAG + " http status code : " + statusLine.getStatusCode());
                HttpClientUtils.closeQuietly(response);
                sentTaskResult(2, 3, 0, null);
            }
        } catch (Exception e) {
            // Any exception, including one thrown by an overridden handleResponse, is posted as
            // failure 2.
            Logger.debugFormat(getClass(), TAG + " Thread exception caught: " + e.getMessage(), e);
            sentTaskResult(2, 2, 0, null);
        }
    }

    /**
     * The executor subscribes with ThreadMode.POSTING, so its onThreadMessage runs on this worker
     * thread inside post() before post() returns.
     */
    protected void sentTaskResult(int what, int arg1, int arg2, Object o) {
        ServiceOnlineTaskEvent result = new ServiceOnlineTaskEvent(what, arg1, arg2, o, action);
        EventBus.getDefault().post(result);
    }
}
