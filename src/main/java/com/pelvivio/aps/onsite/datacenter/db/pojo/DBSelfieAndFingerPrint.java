/*
 * Realm entity, keyed by registration id, that holds a registration's head shot and fingerprint
 * values, an uploaded flag, modification and upload times, and a retry counter.
 */
package com.pelvivio.aps.onsite.datacenter.db.pojo;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class DBSelfieAndFingerPrint extends RealmObject {

    /**
     * As the primary key, registrationId must be unique per row. Copying in a second object with
     * the same id fails unless it is written as an insert-or-update.
     */
    @PrimaryKey
    long registrationId;

    /**
     * These capitalized names must match the HeadShoot and FingerPrint columns created by the
     * migration. Renaming them would need a new migration step.
     */
    String HeadShoot;

    String FingerPrint;

    boolean upload;

    Date modifyTime;

    Date uploadTime;

    int uploadRetryCount;

    public String getFingerPrint() {
        return FingerPrint;
    }

    public String getHeadShoot() {
        return HeadShoot;
    }

    public int getUploadRetryCount() {
        return uploadRetryCount;
    }

    /**
     * Adds one in place. On a managed object this must run inside a Realm write transaction.
     */
    public void increaseRetryCount() {
        this.uploadRetryCount++;
    }

    public void setFingerPrint(String fingerPrint) {
        FingerPrint = fingerPrint;
    }

    public void setHeadShoot(String headShoot) {
        HeadShoot = headShoot;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setRegistrationId(long registrationId) {
        this.registrationId = registrationId;
    }

    public void setUpload(boolean upload) {
        this.upload = upload;
    }

    public void setUploadRetryCount(int uploadRetryCount) {
        this.uploadRetryCount = uploadRetryCount;
    }

    public void setUploadTime(Date uploadTime) {
        this.uploadTime = uploadTime;
    }
}
