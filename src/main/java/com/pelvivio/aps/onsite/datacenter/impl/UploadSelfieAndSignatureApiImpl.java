/*
 * Stores selfie (head shoot) and fingerprint file names per registration in Realm and uploads the
 * matching PNG files from the app's WAIVER_PHOTOS folder in multipart batches.
 * saveRegistrationHeadShootAndFingerPrint writes records as not uploaded with a zero retry count.
 * The two upload entry points load pending rows, and sendUploadRequest slices them into batches of
 * at most 50, builds each request with createUploadRequest, and writes the server's report or an
 * error back onto the same rows. The batch in flight lives in the shared upLoadingList field,
 * which the result writers read, so the entry points must reset it before sending. Every Realm
 * write transaction here holds the static headShootPersistenceBlock lock.
 */
package com.pelvivio.aps.onsite.datacenter.impl;

import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.aps.onsite.datacenter.DataCenter;
import com.pelvivio.aps.onsite.datacenter.UploadSelfieAndSignatureApi;
import com.pelvivio.aps.onsite.datacenter.data.HeadShootAndFingerPrintRecord;
import com.pelvivio.aps.onsite.datacenter.data.UploadSelfieAndSignatureReport;
import com.pelvivio.aps.onsite.datacenter.db.pojo.DBSelfieAndFingerPrint;
import com.pelvivio.aps.onsite.datacenter.internal.PojoTranslater;
import com.pelvivio.aps.onsite.datacenter.service.UploadSelfieAndSignatureService;

import io.reactivex.internal.observers.BlockingBaseObserver;
import io.reactivex.Observable;

import io.realm.Realm;
import io.realm.RealmQuery;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import onsite.module.retrofit.RestClient;

public class UploadSelfieAndSignatureApiImpl extends BaseApiImpl implements UploadSelfieAndSignatureApi {
    /**
     * Session cookie passed to RestClient for every batch; each upload entry point sets it before
     * any request is built.
     */
    private String cookie;
    private static String TAG = "UploadSelfieAndSignatureApiImpl";
    /**
     * Rows whose retry count has reached this value (10) are skipped by getImagesInfoFromDb but
     * are still picked up by the IncludeFailed upload.
     */
    private static int UPLOAD_RETRY_COUNT = 10;
    /**
     * Upper bound on records per request; each record can add up to two files, so one request
     * carries at most 100 parts.
     */
    private static int MAX_ITEMS_COUNT = 50;

    /**
     * Static, so writes from every instance of this class in the process are serialized against
     * each other.
     */
    private static Object headShootPersistenceBlock = new Object();

    /**
     * Returns false for a null or empty list, or when the transaction throws (it is then
     * cancelled); otherwise it returns true, even if every entry was skipped. Entries with
     * registration id 0, or that translateToDbData rejects for having no file names, are not
     * written. The rest are reset to not uploaded with retry count 0, so each written row is
     * queued for upload again.
     */
    private boolean RegistrationHeadShootAndFingerPrintToDb(List<HeadShootAndFingerPrintRecord> os) {
        if (null == os || os.size() == 0) return false;
        boolean result = false;
        synchronized (headShootPersistenceBlock) {
            Realm realm = Realm.getDefaultInstance();
            try {
                realm.beginTransaction();

                for (HeadShootAndFingerPrintRecord hf : os) {
                    if (hf.getRegistrationId() == 0) continue;

                    DBSelfieAndFingerPrint currentItem = PojoTranslater.translateToDbData(hf);
                    if (null != currentItem) {
                        currentItem.setUpload(false);
                        currentItem.setUploadRetryCount(0);
                        currentItem.setModifyTime(new Date());

                        realm.insertOrUpdate(currentItem);
                    }
                }

                realm.commitTransaction();

                result = true;
            } catch (Exception ex) {
                realm.cancelTransaction();
                String errorMessage = "GCM Notification handled error: " + ex.getMessage();

            } finally {
                realm.close();
            }
        }

        return result;
    }

    /**
     * Adds one part keyed by the file name; an empty name is ignored. A missing or unreadable file
     * is only logged, so the record still joins the batch without that part. Because the map is
     * keyed by name, two records that share a file name yield a single part.
     */
    private void addAFileToRequestMap(Map<String, RequestBody> fileMap, String headShoot) {
        if (TextUtils.isEmpty(headShoot)) return;

        MediaType mediaType = MediaType.get("image/png");
        File file = new File(getWaiverImageDirectoryFile(), headShoot);
        try (FileInputStream inputStream = new FileInputStream(file)) {
            RequestBody requestBody = RequestBody.create(mediaType, inputStreamToByteArray(inputStream));
            // The key is the field name file followed by quoted filetype and filename parameters
            // built from the stored name.
            fileMap.put("file\"; filetype=\"image/png\"; filename=\"" + headShoot, requestBody);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not find: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Io exception: " + e.getMessage());
        }
    }

    /**
     * Pending rows are those not uploaded and with fewer than UPLOAD_RETRY_COUNT attempts; for
     * example, a row at retry count 9 is returned, but one at 10 is not.
     */
    private List<DBSelfieAndFingerPrint> getImagesInfoFromDb(Realm realm) {
        RealmQuery<DBSelfieAndFingerPrint> query = realm.where(DBSelfieAndFingerPrint.class);
        query.equalTo("upload", false);
        query.lessThan("uploadRetryCount", UPLOAD_RETRY_COUNT);

        return query.findAll();
    }

    /**
     * Same as getImagesInfoFromDb without the retry limit, so rows that used up their attempts are
     * tried again.
     */
    private List<DBSelfieAndFingerPrint> getImagesInfoFromDbIncludeFailed(Realm realm) {
        RealmQuery<DBSelfieAndFingerPrint> query = realm.where(DBSelfieAndFingerPrint.class);
        query.equalTo("upload", false);

        return query.findAll();
    }

    /**
     * Resolves to the app files dir plus WAIVER_PHOTOS and creates the folder if needed. If
     * creation fails it only logs and still returns the path, so later file opens fail instead.
     */
    private File getWaiverImageDirectoryFile() {
        String imageDir = DataCenter.getInstance().getApplicationContext().getFilesDir().getAbsolutePath();
        File fileDir = new File(imageDir + File.separator + "WAIVER_PHOTOS");
        if (!fileDir.exists() && !fileDir.mkdirs()) {
            Log.e(TAG, "create waiver photo folder failed");
        }

        return fileDir;
    }

    /**
     * Reads in 2048-byte chunks until read returns -1, so a file of any size is held whole in
     * memory; the caller closes the stream.
     */
    private static byte[] inputStreamToByteArray(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[2048];
        int read;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        while ((read = inputStream.read(buffer, 0, buffer.length)) != -1)
            byteArrayOutputStream.write(buffer, 0, read);

        byteArrayOutputStream.flush();

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Holds the records of the batch being sent. createUploadRequest fills it and
     * sendUploadRequest empties it after each batch. Both result writers iterate it, so it has to
     * match the request being answered.
     */
    List<DBSelfieAndFingerPrint> upLoadingList;
    /**
     * Deletes the local head shoot and fingerprint files of each batch record whose two names are
     * both absent from the report's failed map. Files already gone are ignored, and a failed
     * delete is only logged.
     */
    private void removeImageFiles(UploadSelfieAndSignatureReport report) {
        for (DBSelfieAndFingerPrint item : upLoadingList) {
            if (report.getFailedHeadShootsAndFingerPrints().containsKey(item.getHeadShoot())
                    == false &&
                    report.getFailedHeadShootsAndFingerPrints().containsKey(item.getFingerPrint()) == false) {
                File file = new File(getWaiverImageDirectoryFile(), item.getHeadShoot());
                if (file.exists() && !file.delete()) {
                    Log.e(TAG, "Delete file failed: " + item.getHeadShoot());
                }

                File fingerPrintFile = new File(getWaiverImageDirectoryFile(), item.getFingerPrint());
                if (fingerPrintFile.exists() && !fingerPrintFile.delete()) {
                    Log.e(TAG, "Delete file failed: " + item.getFingerPrint());
                }
            }
        }
    }

    /**
     * Takes records from startIndex onward, up to MAX_ITEMS_COUNT of them or the end of the list;
     * for example, startIndex 100 on a 120-item list takes indexes 100 to 119. Each taken record
     * is appended to upLoadingList even when none of its files could be read.
     */
    private Map<String, RequestBody> createUploadRequest(List<DBSelfieAndFingerPrint> imageInfoList, int startIndex) {
        Map<String, RequestBody> fileMap = new HashMap<>(10);

        for (int index = startIndex; index < imageInfoList.size() && index - startIndex < MAX_ITEMS_COUNT; index++) {
            DBSelfieAndFingerPrint item = imageInfoList.get(index);
            addAFileToRequestMap(fileMap, item.getHeadShoot());
            addAFileToRequestMap(fileMap, item.getFingerPrint());

            upLoadingList.add(item);
        }

        return fileMap;
    }

    private void sendUploadRequest(List<DBSelfieAndFingerPrint> imageInfoList) {
        // Copies the records into a plain list, so the loop indexes a fixed list.
        imageInfoList = new ArrayList<>(imageInfoList);
        int startIndex = 0;
        // upLoadingList is empty at the top of each pass, so this acts as startIndex < size. With
        // 120 records, the passes start at 0, 50 and 100, and the loop ends at 120. An empty list
        // sends nothing.
        while (startIndex + upLoadingList.size() < imageInfoList.size()) {
            Map<String, RequestBody> fileMap = createUploadRequest(imageInfoList, startIndex);
            RestClient.createService(UploadSelfieAndSignatureService.class, cookie).
                    uploadHeadShootAndSignatures(fileMap).
                    flatMap(this::<UploadSelfieAndSignatureReport>flatBaseResult).
                    subscribe(new BlockingBaseObserver<UploadSelfieAndSignatureReport>() {
                        @Override
                        public void onError(Throwable e) {
                            // Any transport or server error counts as one failed attempt for every
                            // record in the batch.
                            updateFailResultToDb();
                            Log.e(TAG, "Upload image to service error: " + e.getMessage());
                        }

                        @Override
                        public void onNext(UploadSelfieAndSignatureReport response) {
                            // Each record's outcome is decided from the report's failed map.
                            updateResultToDb(response);
                        }
                    });

            // Advances past exactly the records put in this batch, then empties the list for the
            // next one.
            startIndex += upLoadingList.size();
            upLoadingList.clear();
        }
    }

    /**
     * Adds one attempt to every batch record and writes it back. On any exception the whole
     * transaction is cancelled, so no record in the batch is counted.
     */
    private void updateFailResultToDb() {
        synchronized (headShootPersistenceBlock) {
            Realm realm = Realm.getDefaultInstance();
            try {
                realm.beginTransaction();

                for (DBSelfieAndFingerPrint item : upLoadingList) {
                    item.increaseRetryCount();
                    realm.insertOrUpdate(item);
                }

                realm.commitTransaction();
            } catch (Exception ex) {
                realm.cancelTransaction();
                String errorMessage = "GCM Notification handled error: " + ex.getMessage();
            } finally {
                realm.close();
            }
        }
    }

    /**
     * A record counts as failed when either its head shoot or its fingerprint name is a key in the
     * report's failed map; it then stays not uploaded with one more attempt. The other records are
     * marked uploaded with the current time, and their count rises as well.
     */
    private void updateResultToDb(UploadSelfieAndSignatureReport rpt) {
        synchronized (headShootPersistenceBlock) {
            Realm realm = Realm.getDefaultInstance();
            try {
                realm.beginTransaction();

                for (DBSelfieAndFingerPrint item : upLoadingList) {
                    if (rpt.getFailedHeadShootsAndFingerPrints().containsKey(item.getHeadShoot()) ||
                        rpt.getFailedHeadShootsAndFingerPrints().containsKey(item.getFingerPrint())) {
                        item.increaseRetryCount();
                        realm.insertOrUpdate(item);
                        continue;
                    }

                    item.setUpload(true);
                    item.setUploadTime(new Date());
                    item.increaseRetryCount();

                    realm.insertOrUpdate(item);
                }

                realm.commitTransaction();
            } catch (Exception ex) {
                realm.cancelTransaction();
                String errorMessage = "GCM Notification handled error: " + ex.getMessage();
            } finally {
                realm.close();
            }
        }
    }

    /**
     * Counts files rather than rows: each row whose head shoot or fingerprint name contains
     * agencyId adds one for each non-empty name. For example, a row with both names adds 2 even if
     * only one name contains the id. The count is computed in this call, and the Realm is closed
     * before the value is wrapped.
     */
    @Override
    public Observable<Integer> getTotalRecordsCount(String agencyId) {
        Realm realm = Realm.getDefaultInstance();

        RealmQuery<DBSelfieAndFingerPrint> query = realm.where(DBSelfieAndFingerPrint.class);
        query.contains("HeadShoot", agencyId);
        query.or();
        query.contains("FingerPrint", agencyId);

        int totalRecordsCount = 0;

        io.realm.RealmResults<DBSelfieAndFingerPrint> list = query.findAll();
        for (DBSelfieAndFingerPrint item : list) {
            if (TextUtils.isEmpty(item.getHeadShoot()) == false) {
                ++totalRecordsCount;
            }

            if (TextUtils.isEmpty(item.getFingerPrint()) == false) {
                ++totalRecordsCount;
            }
        }

        realm.close();

        return Observable.just(totalRecordsCount);
    }

    @Override
    public Observable<Integer> getUploadedRecordsCount(String agencyId) {
        Realm realm = Realm.getDefaultInstance();

        RealmQuery<DBSelfieAndFingerPrint> query = realm.where(DBSelfieAndFingerPrint.class);
        query.equalTo("upload", true);
        // The group makes the condition read upload AND (head shoot OR fingerprint contains
        // agencyId); without it the or would sit outside the upload test.
        query.beginGroup();
        query.contains("HeadShoot", agencyId);
        query.or();
        query.contains("FingerPrint", agencyId);
        query.endGroup();

        int uploadedRecordsCount = 0;

        io.realm.RealmResults<DBSelfieAndFingerPrint> list = query.findAll();
        for (DBSelfieAndFingerPrint item : list) {
            if (TextUtils.isEmpty(item.getHeadShoot()) == false) {
                ++uploadedRecordsCount;
            }

            if (TextUtils.isEmpty(item.getFingerPrint()) == false) {
                ++uploadedRecordsCount;
            }
        }

        realm.close();

        return Observable.just(uploadedRecordsCount);
    }

    @Override
    public Observable<Boolean> saveRegistrationHeadShootAndFingerPrint(List<HeadShootAndFingerPrintRecord> o) {
        boolean saveResult = RegistrationHeadShootAndFingerPrintToDb(o);

        return Observable.just(saveResult);
    }

    @Override
    public Observable<Boolean> uploadHeadShootAndSignature(String cookie) {
        this.cookie = cookie;
        upLoadingList = new ArrayList<>(10);

        Realm realm = Realm.getDefaultInstance();

        List<DBSelfieAndFingerPrint> list = getImagesInfoFromDb(realm);
        sendUploadRequest(list);

        realm.close();

        return Observable.just(true);
    }

    @Override
    public Observable<Boolean> uploadHeadShootAndSignatureIncludeFailed(String cookie) {
        this.cookie = cookie;
        upLoadingList = new ArrayList<>(10);

        Realm realm = Realm.getDefaultInstance();

        List<DBSelfieAndFingerPrint> list = getImagesInfoFromDbIncludeFailed(realm);
        sendUploadRequest(list);

        realm.close();

        return Observable.just(true);
    }
}
