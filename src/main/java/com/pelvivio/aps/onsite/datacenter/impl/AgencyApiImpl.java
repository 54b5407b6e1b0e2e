/*
 * Keeps each agency's report in Realm as a log row holding the report time, root event summaries
 * found by agency ID, and sub summaries found by root event ID. Reports arrive from a server sync
 * or a push payload and pass through persistenceAgencyReport, which drops reports older than the
 * stored one, clears the old rows and then saves the new ones. Outcomes go out on the event bus:
 * AgencyReportUpdatedEvent after a committed save, SyncAgencyReportEvent with an error on failure.
 * loadAgencyReport rebuilds the report from the same tables.
 */
package com.pelvivio.aps.onsite.datacenter.impl;

import android.text.TextUtils;

import com.pelvivio.aps.onsite.datacenter.AgencyApi;
import com.pelvivio.aps.onsite.datacenter.data.AgencyReport;
import com.pelvivio.aps.onsite.datacenter.data.EventReport;
import com.pelvivio.aps.onsite.datacenter.data.EventSummary;
import com.pelvivio.aps.onsite.datacenter.data.EventSummaryBase;
import com.pelvivio.aps.onsite.datacenter.db.pojo.DBAgencyReportLog;
import com.pelvivio.aps.onsite.datacenter.db.pojo.DBRootEventSummary;
import com.pelvivio.aps.onsite.datacenter.db.pojo.DBSubEventSummary;
import com.pelvivio.aps.onsite.datacenter.events.AgencyReportUpdatedEvent;
import com.pelvivio.aps.onsite.datacenter.events.SyncAgencyReportEvent;
import com.pelvivio.aps.onsite.datacenter.internal.PojoTranslater;
import com.pelvivio.aps.onsite.datacenter.service.AgencyService;
import com.pelvivio.aps.onsite.datacenter.service.request.GetAgencyReportRequest;
import com.pelvivio.aps.onsite.datacenter.service.response.AgencyReportResult;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import onsite.module.retrofit.NetworkUtils;
import onsite.module.retrofit.RestClient;
import onsite.module.retrofit.error.TokenException;
import onsite.module.retrofit.error.SessionException;
import onsite.module.retrofit.error.ConnectionException;
import onsite.module.retrofit.error.WrappedException;
import onsite.module.retrofit.error.ServerException;

public class AgencyApiImpl extends BaseApiImpl implements AgencyApi {
    private static String TAG = "AgencyApiImpl";

    // The block used for manage the agency report persistence.
    private static Object agencyReportPersistenceBlock = new Object();

    /**
     * Nothing is read until subscription, so the Realm query runs on the subscriber's thread; an
     * empty agency ID ends the stream with SessionException instead of a value.
     */
    @Override
    public Observable<AgencyReport> loadAgencyReport(final String agencyId) {
        return Observable.create(e -> emitAgencyReportFromDb(agencyId, e));
    }

    @Override
    public void handleAgencyUpdateFromGcm(String param) {
        // The payload string is handed to setReport; when getResultData then returns null the
        // update is dropped with no event posted at all.
        final AgencyReportResult agencyResult = new AgencyReportResult();
        agencyResult.setReport(param);
        if (agencyResult.getResultData() == null) {
            return;
        }
        // Persistence runs on a new thread rather than the caller's; an error anywhere in the
        // chain reaches subscribers wrapped in a SyncAgencyReportEvent.
        Observable.just(agencyResult.getResultData()).subscribeOn(Schedulers.io()).observeOn(Schedulers.newThread()).subscribe(new io.reactivex.internal.observers.BlockingBaseObserver<AgencyReport>() {
            @Override
            public void onError(Throwable throwable) {
                SyncAgencyReportEvent.post(new WrappedException(throwable));
            }

            @Override
            public void onNext(AgencyReport agencyReport) {
                if (agencyReport == null) {
                    SyncAgencyReportEvent.post(new ServerException());
                } else {
                    persistenceAgencyReport(agencyReport);
                }
            }
        });
    }

    @Override
    public void syncAgencyReport(String agencyId, final String token) {
        // The three guards run in this order, and each posts its own error and returns before any
        // request is made: offline gives ConnectionException, an empty token TokenException, an
        // empty agency ID SessionException. For example, an offline call with an empty token
        // reports only ConnectionException.
        if (NetworkUtils.isOffline()) {
            SyncAgencyReportEvent.post(new ConnectionException());
            return;
        }

        if (TextUtils.isEmpty(token)) {
            SyncAgencyReportEvent.post(new TokenException());
            return;
        }
        if (TextUtils.isEmpty(agencyId)) {
            SyncAgencyReportEvent.post(new SessionException());
            return;
        }
        GetAgencyReportRequest reportRequest = new GetAgencyReportRequest(agencyId);
        AgencyService service = RestClient.createPrimaryService(AgencyService.class, token);
        // flatResult turns an unsuccessful response or missing results into AuthException, which
        // onError wraps and posts the same way as a network failure.
        service.getAgencyReport(reportRequest, token)
                .flatMap(this::flatResult)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(new io.reactivex.internal.observers.BlockingBaseObserver<AgencyReport>() {

                    @Override
                    public void onError(Throwable throwable) {
                        SyncAgencyReportEvent.post(new WrappedException(throwable));
                    }

                    @Override
                    public void onNext(AgencyReport agencyReport) {
                        // persistenceAgencyReport ignores null, so calling it before the null
                        // check does nothing harmful; success is announced by saveAgencyReport,
                        // and a report older than the stored one is dropped with no event.
                        persistenceAgencyReport(agencyReport);
                        if (agencyReport == null) {
                            SyncAgencyReportEvent.post(new ServerException());
                        }
                    }
                });
    }

    @Override
    public void loadAgencyEvents(String agencyId) {

    }

    @Override
    public void syncAgencyEvents(String agencyId, String token) {

    }

    /**
     * Load the agency by the agency ID and construct a agency report.
     *
     * @param agencyId is the agency ID of report.
     * @return the agency report.
     */
    private AgencyReport loadAgencyReportFromDb(String agencyId) {
        // An empty ID gives null; any other ID gives a report, with an empty event list when
        // nothing is stored for that agency.
        if (TextUtils.isEmpty(agencyId)) {
            return null;
        }
        AgencyReport agencyReport = new AgencyReport();
        agencyReport.setAgencyId(agencyId);
        List<EventReport> eventReports = new ArrayList<>();

        // Each call opens its own Realm instance on the calling thread and closes it before
        // returning.
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<DBRootEventSummary> queryRootSummary = realm.where(DBRootEventSummary.class);
        queryRootSummary.equalTo("agencyId", agencyId);
        RealmResults<DBRootEventSummary> rootSummaryResult = queryRootSummary.findAll();

        if (rootSummaryResult.size() > 0) {
            for (DBRootEventSummary dbRootEventSummary : rootSummaryResult) {
                // Roots that fail to translate are skipped together with their sub summaries.
                EventSummary rootEventSummary = PojoTranslater.translateDbToData(dbRootEventSummary);
                if (rootEventSummary == null) {
                    continue;
                }
                RealmQuery<DBSubEventSummary> queryOrderSummary = realm.where(DBSubEventSummary.class);
                // Sub summaries are linked to their root only through rootEventId, matching how
                // saveAgencyReport writes them.
                queryOrderSummary.equalTo("rootEventId", rootEventSummary.getEventId());
                RealmResults<DBSubEventSummary> orderSummaryResult = queryOrderSummary.findAll();
                List<EventSummaryBase> orderSummaries = new ArrayList<>();
                if (orderSummaryResult.size() > 0) {
                    for (DBSubEventSummary dbOrderEventSummary : orderSummaryResult) {
                        EventSummaryBase orderEventSummary = PojoTranslater.translateDbToData(dbOrderEventSummary);
                        orderSummaries.add(orderEventSummary);
                    }
                }
                EventReport eventReport = new EventReport();
                eventReport.setRootEventSummary(rootEventSummary);
                eventReport.setSubEventSummaries(orderSummaries);
                eventReports.add(eventReport);
            }
        }
        agencyReport.setEventReports(eventReports);
        realm.close();
        return agencyReport;
    }

    // Emits the locally stored report of the agency, or an error when no agency ID is given.
    private void emitAgencyReportFromDb(final String agencyId, final ObservableEmitter<AgencyReport> e) throws Exception {
        if (TextUtils.isEmpty(agencyId)) {
            e.onError(new SessionException());
        } else {
            // onComplete follows the single value, so each subscription gets exactly one report.
            e.onNext(loadAgencyReportFromDb(agencyId));
            e.onComplete();
        }
    }

    @Override
    public void persistenceAgencyReport(final AgencyReport agencyReport) {
        // Reports without an agency ID or time stamp cannot be matched and compared with the
        // stored log row, so they are ignored, as is null.
        if (agencyReport == null || TextUtils.isEmpty(agencyReport.getAgencyId()) || agencyReport.getTimeStamp() == null) {
            return;
        }
        // Inside the lock: find the stored log row, decide from its time whether the incoming
        // report replaces it, clear the old rows if so, then save.
        synchronized (agencyReportPersistenceBlock) {
            boolean needPersistenceToDb = true;
            Realm realm = Realm.getDefaultInstance();
            RealmQuery<DBAgencyReportLog> query = realm.where(DBAgencyReportLog.class);
            query.equalTo("agencyId", agencyReport.getAgencyId());
            DBAgencyReportLog dbAgencyReportLog = query.findFirst();
            if (dbAgencyReportLog != null) {
                // The stored report is replaced unless the incoming one is strictly older.
                // Example: stored time T and incoming T minus one minute makes before() true, so
                // nothing is cleared or saved; incoming exactly T or later clears and saves; a
                // stored row with no time is always replaced.
                boolean needClearAgencyReport = dbAgencyReportLog.getReportTime() == null || !agencyReport.getTimeStamp().before(dbAgencyReportLog.getReportTime());
                if (!needClearAgencyReport) {
                    needPersistenceToDb = false;
                }
                // The log row's time is already read, since managed Realm objects cannot be used
                // after their instance closes; this instance is closed before clearAgencyReport
                // opens its own.
                realm.close();
                if (needClearAgencyReport) {
                    // Clearing first removes the event summaries that are missing from the newer
                    // report. Saving alone would only write the summaries that are present and
                    // would leave the old ones in place.
                    // When clearing fails, its log row stays and the save is skipped.
                    needPersistenceToDb = clearAgencyReport(agencyReport.getAgencyId());
                }
            } else {
                // No log row means nothing is stored yet for this agency, so the report is saved
                // without clearing.
                realm.close();
            }

            if (needPersistenceToDb) {
                saveAgencyReport(agencyReport);
            }
        }
    }

    /**
     * Repeats the caller's guard so it stands alone, then writes the log row and all summaries in
     * one transaction, so a failure leaves none of this report's rows behind.
     */
    private void saveAgencyReport(AgencyReport agencyReport) {
        if (agencyReport == null || TextUtils.isEmpty(agencyReport.getAgencyId()) || agencyReport.getTimeStamp() == null) {
            return;
        }

        Realm realm = Realm.getDefaultInstance();

        try {
            realm.beginTransaction();
            realm.insertOrUpdate(new DBAgencyReportLog(agencyReport.getAgencyId(), agencyReport.getTimeStamp()));
            if (agencyReport.getEventReports() != null && agencyReport.getEventReports().size() > 0) {
                for (EventReport eventReport : agencyReport.getEventReports()) {
                    // Roots without an event ID are skipped because their sub summaries are keyed
                    // by that ID and could not be linked back.
                    if (eventReport.getRootEventSummary() == null || TextUtils.isEmpty(eventReport.getRootEventSummary().getEventId())) {
                        continue;
                    }
                    DBRootEventSummary dbRoot = PojoTranslater.translateToDbRootEventSummary(agencyReport.getAgencyId(), eventReport.getRootEventSummary());
                    if (dbRoot == null) {
                        continue;
                    }
                    realm.insertOrUpdate(dbRoot);
                    if (eventReport.getSubEventSummaries() != null && eventReport.getSubEventSummaries().size() > 0) {
                        for (EventSummaryBase orderSummary : eventReport.getSubEventSummaries()) {
                            // Each sub summary takes the stored root's event ID, which is the
                            // field loadAgencyReportFromDb and clearAgencyReport query on.
                            DBSubEventSummary dbOrderEventSummary = PojoTranslater.translateToDbSubEventSummary(dbRoot.getEventId(), orderSummary);
                            if (dbOrderEventSummary == null) {
                                continue;
                            }
                            realm.insertOrUpdate(dbOrderEventSummary);
                        }
                    }
                }
            }
            realm.commitTransaction();

            // Posted only after the commit, so subscribers that reload from Realm see the new
            // rows.
            AgencyReportUpdatedEvent.post(agencyReport.getAgencyId());
        } catch (Exception e) {
            // Any exception rolls back the whole transaction and is reported as a wrapped
            // SyncAgencyReportEvent; the finally closes the instance on both paths.
            realm.cancelTransaction();
            String errorDescription = "FCM Notification handled error: " + e.getMessage();
            SyncAgencyReportEvent.post(new WrappedException(e));
        } finally {
            realm.close();
        }
    }

    /**
     * Deletes the agency's log row, its sub summaries and its root summaries in one transaction,
     * returning true only once it commits; an empty ID returns false without touching Realm.
     */
    private boolean clearAgencyReport(String agencyId) {
        if (TextUtils.isEmpty((agencyId))) {
            return false;
        }
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            RealmQuery<DBAgencyReportLog> query = realm.where(DBAgencyReportLog.class);
            query.equalTo("agencyId", agencyId);
            // persistenceAgencyReport calls this only after finding this row, so it is expected to
            // be present here.
            DBAgencyReportLog dbAgencyReportLog = query.findFirst();
            dbAgencyReportLog.deleteFromRealm();

            RealmQuery<DBRootEventSummary> rootSummaryQuery = realm.where(DBRootEventSummary.class);
            rootSummaryQuery.equalTo("agencyId", agencyId);
            RealmResults<DBRootEventSummary> rootSummaries = rootSummaryQuery.findAll();
            if (rootSummaries.size() > 0) {
                for (DBRootEventSummary dbRootEventSummary : rootSummaries) {
                    // Sub summaries are deleted root by root before the roots themselves, since
                    // their query needs each root's event ID; roots without an ID are skipped here
                    // and removed with the rest below.
                    if (TextUtils.isEmpty(dbRootEventSummary.getEventId())) {
                        continue;
                    }
                    RealmQuery<DBSubEventSummary> orderQuery = realm.where(DBSubEventSummary.class);
                    orderQuery.equalTo("rootEventId", dbRootEventSummary.getEventId());
                    orderQuery.findAll().deleteAllFromRealm();
                }
                rootSummaries.deleteAllFromRealm();
            }
            realm.commitTransaction();
            return true;
        } catch (Exception e) {
            // On failure the transaction is rolled back, the error posted, and false tells
            // persistenceAgencyReport to skip the save, leaving the old rows as they were.
            realm.cancelTransaction();
            SyncAgencyReportEvent.post(new WrappedException(e));
            return false;
        } finally {
            realm.close();
        }
    }
}
