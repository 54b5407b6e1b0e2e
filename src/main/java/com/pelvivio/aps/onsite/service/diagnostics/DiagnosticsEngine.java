/*
 * Singleton that starts diagnostic uploads: an event's database zip or the log zip goes to an SFTP
 * server, and waiver selfie and signature images go through an API. Each public upload call prunes
 * finished executors, creates a ServiceOnlineTasksExecutor, and queues the runnables on it. It
 * starts the executor and posts a start event with status 1. For SFTP uploads, a credentials fetch
 * task is queued ahead of the upload whenever the user name or password is not yet held. The
 * runnables read the shared fields requestCode, eventName and eventId when they run, and every new
 * call overwrites those fields. Progress and outcome are posted on the default EventBus.
 */
package com.pelvivio.aps.onsite.service.diagnostics;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.datacenter.DataCenter;
import com.pelvivio.aps.onsite.datacenter.UploadSelfieAndSignatureApi;
import com.pelvivio.aps.onsite.service.OnSiteServiceRequestResultEvent;
import com.pelvivio.aps.onsite.service.ServiceOnlineTaskEvent;
import com.pelvivio.aps.onsite.service.ServiceOnlineTaskRunnable;
import com.pelvivio.aps.onsite.service.ServiceOnlineTasksExecutor;
import com.jcraft.jsch.SftpProgressMonitor;

import app.log.Logger;

import io.reactivex.internal.observers.BlockingBaseObserver;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import onsite.module.user.UserSession;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticsEngine {
    /**
     * Regex character class matching backslash, slash, ?, %, *, :, |, double quote, < and >; for
     * example "A/B:C" becomes "A-B-C".
     */
    private static final String ReservedChars = "[\\\\/?%*:|\"<>]";
    private static DiagnosticsEngine instance = new DiagnosticsEngine();
    private static final String TAG = "DiagnosticsEngine";
    /**
     * Executors are kept here so that finished ones can be removed by cleanDeadExecutors on the
     * next upload call.
     */
    private List<ServiceOnlineTasksExecutor> requestExecutors;

    private String sftpUserName;
    private String sftpPass;
    /**
     * Host, user name and password are set only by parseFptInfo and are reused for every later
     * SFTP upload.
     */
    private String sfptHostAddress;
    /**
     * Request code of the most recent upload call; runnables and uploadFile use it when posting
     * status.
     */
    private int requestCode;

    private String eventName;
    private String eventId;

    private DiagnosticsEngine() {
        init();
    }

    /**
     * Removes inactive executors in place. The i-- step makes the element that moved into index i
     * get checked next: with [deadA, deadB, C], A is removed at i=0, B shifts to index 0 and is
     * removed as well.
     */
    private void cleanDeadExecutors() {
        for(int i = 0; i < requestExecutors.size(); i++) {
            if (!requestExecutors.get(i).isActive()) {
                requestExecutors.remove(i);
                i--;
            }
        }
    }

    /**
     * The request body for the "getSecurityInfo" online task is a JSON object with type "FTP" and
     * an appName entry.
     */
    private ServiceOnlineTaskRunnable createGetSftpInfoTask() {
        HashMap<String, String> map = new HashMap<>();
        map.put("type", "FTP");
        map.put("appName", "EnduranceOnSite");
        JSONObject object = new JSONObject(map);
        return OnSiteApplication.getInstance().getService().createOnlineTask("getSecurityInfo", object);
    }

    public static DiagnosticsEngine getInstance() {
        return instance;
    }

    private void init() {
        Logger.info(getClass(), TAG + " init started");
        requestExecutors = new ArrayList<>();
        Logger.info(getClass(), TAG + " init completed");
    }

    /**
     * Credentials count as present when user name and password are both non-null; the host is not
     * checked.
     */
    private boolean isPasswordDownloaded() {
        return sftpPass != null && sftpUserName != null;
    }

    private void sendRequestResultEvent(int statusCode, int errorCode, int requestCode, String requestData){
        OnSiteServiceRequestResultEvent event = new OnSiteServiceRequestResultEvent(statusCode, errorCode, requestCode, requestData);
        EventBus.getDefault().post(event);
    }

    private void sentTaskStatus(int statusCode, int errorCode, int requestCode, String requestData) {
        ServiceOnlineTaskEvent event = new ServiceOnlineTaskEvent(statusCode, errorCode, requestCode, requestData, "");
        EventBus.getDefault().post(event);
    }

    /**
     * Creates a new SftpHelper with the current credentials for each upload and blocks until the
     * transfer ends. The local zip is then deleted whatever the result, and the method posts
     * status 3 on success or status 2 with error code 10 on failure.
     */
    private void uploadFile(final File file, String eventName, String eventId) {
        SftpHelper sftpHelper = new SftpHelper(sfptHostAddress, sftpUserName, sftpPass);
        boolean result = sftpHelper.uploadFile(file, eventName, eventId, new SftpProgressMonitor() {
            long countUploaded = 0;
            @Override
            public void init(int op, String src, String dest, long max) {
                countUploaded = 0;
                // Progress is reset to 0 each time a transfer starts.
                EventBus.getDefault().post(new UploadProgressEvent(0));
            }

            @Override
            public boolean count(long count) {
                countUploaded += count;
                // The percentage comes from the cumulative bytes sent over the local file size;
                // for example, 512 of 2048 bytes gives 25. Multiplying before dividing keeps the
                // integer result from truncating to 0.
                int percentageDone = (int)(countUploaded * 100 / file.length());
                EventBus.getDefault().post(new UploadProgressEvent(percentageDone));
                // Returning true lets JSch continue the transfer; returning false would cancel it.
                return true;
            }

            @Override
            public void end() {

            }
        });
        boolean res = file.delete();
        if (!res) {
            Logger.debug(getClass(), TAG + " File delete failed: " + file.getPath());
        }

        if (result) {
            sentTaskStatus(3, 0, requestCode, "");
        } else {
            sentTaskStatus(2, 10, requestCode, "");
        }
    }

    /**
     * The API's Observable is returned unsubscribed, so the caller chooses the schedulers and
     * triggers the request.
     */
    public Observable<Integer> getTotalWaiverPictureItemsCount(String sessionId) {
        DataCenter dataCenter = DataCenter.getInstance();
        UploadSelfieAndSignatureApi api = dataCenter.getApi(UploadSelfieAndSignatureApi.class);
        return api.getTotalRecordsCount(sessionId);
    }

    public Observable<Integer> getUploadedWaiverPictureItemsCount(String sessionId) {
        DataCenter dataCenter = DataCenter.getInstance();
        return dataCenter.getApi(UploadSelfieAndSignatureApi.class).getUploadedRecordsCount(sessionId);
    }

    /**
     * Returns the "success" flag and stores the credentials from "results" only when that flag is
     * true. Malformed JSON or any missing key returns false. Fields assigned before a failing
     * getString keep their new values, so a response with host and username but no password
     * updates those two fields and still returns false.
     */
    public boolean parseFptInfo(String jsonString) {
        boolean res = false;
        try {
            JSONObject json = new JSONObject(jsonString);
            res = json.getBoolean("success");
            if (res) {
                JSONObject results = json.getJSONObject("results");
                sfptHostAddress = results.getString("host");
                sftpUserName = results.getString("username");
                sftpPass = results.getString("password");
            }
        } catch (JSONException e) {
            res = false;
        }
        return res;
    }

    /**
     * Steps run in this order: prune executors, store the parameters, create and register the
     * executor, queue the runnables, start, then report status 1 for this request code.
     */
    public void uploadDatabase(int requestCode, String eventName, String eventId) {
        //Clean the executors that have finished their job.
        cleanDeadExecutors();
        this.requestCode = requestCode;
        this.eventId = eventId;
        //The eventName can have reserved characters, so we replace any of them with "-".
        this.eventName = eventName.replaceAll(ReservedChars, "-");
        //Create a new ServiceOnlineTasksExecutor for our Runnables, init them and add it to the list we track.
        ServiceOnlineTasksExecutor executor = new ServiceOnlineTasksExecutor(requestCode);
        requestExecutors.add(executor);

        // Once credentials are held, later uploads skip the fetch task and reuse them.
        if (!isPasswordDownloaded()) {
            executor.addRunnable(createGetSftpInfoTask());
        }
        executor.addRunnable(uploadDatabaseRunnable);
        executor.start();
        sentTaskStatus(1, 0, requestCode, "");
    }

    /**
     * Follows the same steps as uploadDatabase but queues the log runnable instead.
     */
    public void uploadLog(int requestCode, String eventName, String eventId) {
        //Clean the executors that have finished their job.
        cleanDeadExecutors();
        this.requestCode = requestCode;
        this.eventId = eventId;
        //The eventName can have reserved characters, so we replace any of them with "-".
        this.eventName = eventName.replaceAll(ReservedChars, "-");
        //Create a new ServiceOnlineTasksExecutor for our Runnables, init them and add it to the list we track.
        ServiceOnlineTasksExecutor executor = new ServiceOnlineTasksExecutor(requestCode);
        requestExecutors.add(executor);
        if (!isPasswordDownloaded()) {
            executor.addRunnable(createGetSftpInfoTask());
        }
        executor.addRunnable(uploadLogRunnable);
        executor.start();
        sentTaskStatus(1, 0, requestCode, "");
    }

    /**
     * This upload needs no SFTP credentials, event name or event id. Its start is reported with an
     * OnSiteServiceRequestResultEvent instead of a ServiceOnlineTaskEvent.
     */
    public void uploadWaiverPictures(int requestCode) {
        //Clean the executors that have finished their job.
        cleanDeadExecutors();
        this.requestCode = requestCode;

        this.requestCode = requestCode;
        ServiceOnlineTasksExecutor executor = new ServiceOnlineTasksExecutor(requestCode);
        requestExecutors.add(executor);
        executor.addRunnable(uploadWaiverImageRunnable);
        executor.start();
        sendRequestResultEvent(1, 0, requestCode, "");
    }

    //Runnables run by the task executors.
    private Runnable uploadLogRunnable = new Runnable() {
        @Override
        public void run() {
            File file = LogFileHelper.getLogFileForUpload();
            // eventName and eventId are read when the runnable runs, so a newer upload call made
            // in between changes which folder is used.
            uploadFile(file, eventName, eventId);
        }
    };

    private Runnable uploadDatabaseRunnable = new Runnable() {
        @Override
        public void run() {
            // The database copy is zipped on the executor's thread, then uploaded and deleted by
            // uploadFile.
            File file = DatabaseFileHelper.getDatabaseFileForUpload(eventName, eventId);
            uploadFile(file, eventName, eventId);
        }
    };

    private Runnable uploadWaiverImageRunnable = new Runnable() {
        @Override
        public void run() {
            DataCenter dataCenter = DataCenter.getInstance();
            UploadSelfieAndSignatureApi api = dataCenter.getApi(UploadSelfieAndSignatureApi.class);
            // The session cookie is passed to the API. subscribe returns at once, so run()
            // finishes before the result arrives; each onNext posts status 3, and an error posts
            // status 2 with error code 10.
            api.uploadHeadShootAndSignatureIncludeFailed(UserSession.getInstance().getCookie())
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .subscribe(new BlockingBaseObserver<Boolean>() {
                        @Override
                        public void onError(Throwable e) {
                            sentTaskStatus(2, 10, requestCode, "");
                        }
                        @Override
                        public void onNext(Boolean result) {
                            sentTaskStatus(3, 0, requestCode, "");
                        }
                    });
        }
    };

}
