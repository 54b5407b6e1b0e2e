/*
 * Converts event summary and selfie/fingerprint objects to and from their Realm row classes,
 * copying fields one by one. Each method returns null instead of throwing when a required key is
 * missing, and RegistrationHeadShootAndFingerPrintToDb skips such null results.
 */
package com.pelvivio.aps.onsite.datacenter.internal;

import android.text.TextUtils;

import com.pelvivio.aps.onsite.datacenter.data.EventSummary;
import com.pelvivio.aps.onsite.datacenter.data.EventSummaryBase;
import com.pelvivio.aps.onsite.datacenter.data.HeadShootAndFingerPrintRecord;
import com.pelvivio.aps.onsite.datacenter.db.pojo.DBRootEventSummary;
import com.pelvivio.aps.onsite.datacenter.db.pojo.DBSelfieAndFingerPrint;
import com.pelvivio.aps.onsite.datacenter.db.pojo.DBSubEventSummary;

import java.util.Date;

public class PojoTranslater {
    /**
     * Returns null for a null row or an empty event id. Both overloads copy the same five fields,
     * one from root rows and one from sub rows.
     */
    public static EventSummary translateDbToData(DBRootEventSummary dbRecord) {
        if (null == dbRecord || TextUtils.isEmpty(dbRecord.getEventId())) return null;

        EventSummary summary = new EventSummary();
        summary.setEventId(dbRecord.getEventId());
        summary.setProductId(dbRecord.getProductId());
        summary.setTotalRegistration(dbRecord.getTotalRegistration());
        summary.setTotalCheckedIn(dbRecord.getTotalCheckedIn());
        summary.setRegistrationLeft(dbRecord.getRegistrationLeft());

        return summary;
    }

    public static EventSummary translateDbToData(DBSubEventSummary dbRecord) {
        if (null == dbRecord || TextUtils.isEmpty(dbRecord.getEventId())) return null;

        EventSummary summary = new EventSummary();
        summary.setEventId(dbRecord.getEventId());
        summary.setProductId(dbRecord.getProductId());
        summary.setTotalRegistration(dbRecord.getTotalRegistration());
        summary.setTotalCheckedIn(dbRecord.getTotalCheckedIn());
        summary.setRegistrationLeft(dbRecord.getRegistrationLeft());

        return summary;
    }

    /**
     * Returns null when parentEventId, data or its event id is missing; parentEventId is stored
     * through setAgencyId.
     */
    public static DBRootEventSummary translateToDbRootEventSummary(String parentEventId, EventSummaryBase data) {
        if (TextUtils.isEmpty(parentEventId) || (null == data) || TextUtils.isEmpty(data.getEventId()))
            return null;

        DBRootEventSummary summary = new DBRootEventSummary();
        summary.setAgencyId(parentEventId);
        summary.setEventId(data.getEventId());
        summary.setProductId(data.getProductId());
        summary.setTotalRegistration(data.getTotalRegistration());
        summary.setTotalCheckedIn(data.getTotalCheckedIn());
        summary.setRegistrationLeft(data.getRegistrationLeft());

        return summary;
    }

    /**
     * Applies the same checks as the root variant, but here parentEventId goes to setRootEventId.
     */
    public static DBSubEventSummary translateToDbSubEventSummary(String parentEventId, EventSummaryBase data) {
        if (TextUtils.isEmpty(parentEventId) || (null == data) || TextUtils.isEmpty(data.getEventId()))
            return null;

        DBSubEventSummary summary = new DBSubEventSummary();
        summary.setRootEventId(parentEventId);
        summary.setEventId(data.getEventId());
        summary.setProductId(data.getProductId());
        summary.setTotalRegistration(data.getTotalRegistration());
        summary.setTotalCheckedIn(data.getTotalCheckedIn());
        summary.setRegistrationLeft(data.getRegistrationLeft());

        return summary;
    }

    /**
     * Expects a non-null record. It rejects registration id 0 or a record with neither file name.
     * A single empty name is allowed, and the count methods then add only one for that row. The
     * row starts not uploaded; the retry count is not set here, and
     * RegistrationHeadShootAndFingerPrintToDb sets it to 0.
     */
    public static DBSelfieAndFingerPrint translateToDbData(HeadShootAndFingerPrintRecord record) {
        if (record.getRegistrationId() == 0
                || (TextUtils.isEmpty(record.getFingerPrintFileName()) &&
                    TextUtils.isEmpty(record.getHeadShootFileName())))
            return null;

        DBSelfieAndFingerPrint dbData = new DBSelfieAndFingerPrint();
        dbData.setRegistrationId(record.getRegistrationId());
        dbData.setFingerPrint(record.getFingerPrintFileName());
        dbData.setHeadShoot(record.getHeadShootFileName());
        dbData.setUpload(false);
        dbData.setModifyTime(new Date());

        return dbData;
    }
}
