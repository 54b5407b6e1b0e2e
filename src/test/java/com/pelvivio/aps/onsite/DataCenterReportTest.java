package com.pelvivio.aps.onsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvivio.aps.onsite.activities.EventHomeActivity;
import com.pelvivio.aps.onsite.datacenter.AgencyApi;
import com.pelvivio.aps.onsite.datacenter.DataCenter;
import com.pelvivio.aps.onsite.datacenter.data.AgencyReport;
import com.pelvivio.aps.onsite.datacenter.service.response.AgencyReportResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import onsite.module.user.UserSession;
import standin.EventsApi;

/** Job 31, the report half: the data center's agency report, kept in its store, reaching the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class DataCenterReportTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * Looks the API up from the DataCenter singleton on every call, so every test uses the same
     * instance.
     */
    private static AgencyApi agencyApi() {
        return DataCenter.getInstance().getApi(AgencyApi.class);
    }

    @Test
    public void agencyReportSyncUpdatesTheDashboard() {
        EventHomeActivity home = Screens.openDashboard("Lakeside Running Club", "Lakeside Spring 10K", "Front desk");
        // Carla is checked in at another device: the server counts 4 check-ins now.
        for (JsonElement r : EventsApi.list(standIn.server.data, "registrations")) {
            if (r.getAsJsonObject().get("id").getAsLong() == 60003) r.getAsJsonObject().addProperty("checkedIn", true);
        }

        // The sync needs the session cookie, which exists because openDashboard has already signed
        // in.
        agencyApi().syncAgencyReport("501", UserSession.getInstance().getCookie());

        // The sync delivers its result asynchronously, so the test polls the check-in text until
        // it reads "4 / ".
        assertTrue(Screens.waitFor(10000, () -> "4 / ".equals(EventDashboardTest.text(home, R.id.eventHomeCompletedCheckInsTextView))));
        // Registrations are unchanged, while check-ins become 4 of 7, which shows as 57%.
        assertEquals(List.of("7 / ", "60", "11%", "4 / ", "7", "57%"), EventDashboardTest.totals(home));
        // blockingFirst reads the stored report synchronously, proving that the sync also wrote it
        // to the store.
        AgencyReport stored = agencyApi().loadAgencyReport("501").blockingFirst();
        assertEquals(3, stored.getEventReports().size());
        assertEquals(4, stored.getEventReportById("7001").getRootEventSummary().getTotalCheckedIn());
    }

    /**
     * Builds a one-event report for agency 501 and event 7001 in the compact keys the result
     * parser reads. It is passed through AgencyReportResult, the same parse a server reply goes
     * through. The registrations argument lands in the field that getTotalRegistration later
     * returns.
     */
    private static AgencyReport report(String timeStamp, int registrations) {
        JsonObject summary = new JsonObject();
        summary.addProperty("ei", "7001");
        summary.addProperty("pi", "7001");
        summary.addProperty("tr", registrations);
        summary.addProperty("ci", 0);
        summary.addProperty("rl", 10);
        JsonObject event = new JsonObject();
        event.add("rs", summary);
        event.add("ps", new com.google.gson.JsonArray());
        JsonObject report = new JsonObject();
        report.addProperty("ts", timeStamp);
        report.addProperty("ai", "501");
        report.add("es", new com.google.gson.JsonArray());
        report.getAsJsonArray("es").add(event);
        AgencyReportResult result = new AgencyReportResult();
        result.setReport(report.toString());
        return result.getResultData();
    }

    @Test
    public void anOlderAgencyReportDoesNotReplaceANewerOne() {
        agencyApi().persistenceAgencyReport(report("2027-05-16T12:30:00", 7));
        // The 09:00 report is older than the 12:30 one already stored, so the total must stay 7.
        agencyApi().persistenceAgencyReport(report("2027-05-16T09:00:00", 5));

        assertEquals(7, agencyApi().loadAgencyReport("501").blockingFirst().getEventReportById("7001").getRootEventSummary().getTotalRegistration());

        // A later 13:00 report does replace the stored one, moving the total to 8.
        agencyApi().persistenceAgencyReport(report("2027-05-16T13:00:00", 8));
        assertEquals(8, agencyApi().loadAgencyReport("501").blockingFirst().getEventReportById("7001").getRootEventSummary().getTotalRegistration());
    }
}
