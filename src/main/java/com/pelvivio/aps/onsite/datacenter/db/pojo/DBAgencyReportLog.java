/*
 * Realm entity that records an agency id with a report time. Realm needs the no-argument
 * constructor to create instances, and the two-argument constructor sets both fields at once.
 */
package com.pelvivio.aps.onsite.datacenter.db.pojo;

import io.realm.RealmObject;

import java.util.Date;

public class DBAgencyReportLog extends RealmObject {

    private String agencyId;

    private Date reportTime;

    public String getAgencyId() {
        return agencyId;
    }

    public Date getReportTime() {
        return reportTime;
    }

    public void setAgencyId(String agencyId) {
        this.agencyId = agencyId;
    }

    public void setReportTime(Date reportTime) {
        this.reportTime = reportTime;
    }

    public DBAgencyReportLog(String agencyId, Date reportTime) {
        this.agencyId = agencyId;
        this.reportTime = reportTime;
    }

    public DBAgencyReportLog() {

    }
}
