package com.pelvivio.aps.onsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvivio.aps.onsite.activities.EventHomeActivity;
import com.pelvivio.aps.onsite.activities.KioskLockUnLockActivity;
import com.pelvivio.aps.onsite.activities.ReportActivity;
import com.pelvivio.aps.onsite.activities.SettingActivity;
import com.pelvivio.aps.onsite.activities.SubEventListActivity;
import com.pelvivio.aps.onsite.service.sync.RegistrationsCache;
import com.pelvivio.aps.onsite.service.sync.RegistrationsCacheStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import standin.EventsApi;

/** Jobs 7 and 8: the event dashboard and the report screen, with the totals the stand-in counts. */
@RunWith(RobolectricTestRunner.class)
public class EventDashboardTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * The cast fails with ClassCastException if the id names a view that is not a TextView.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** What the dashboard shows of its report: registrations, places, check-ins, of registrations, and the two %. */
    static List<String> totals(Activity home) {
        return List.of(text(home, R.id.eventHomeCompletedRegistrationTextView), text(home, R.id.eventHomeAvailableRegistrationTextView),
                text(home, R.id.eventHomeRegistrationPercentageTextView), text(home, R.id.eventHomeCompletedCheckInsTextView),
                text(home, R.id.eventHomeAvailableCheckInsTextView), text(home, R.id.eventHomeCheckinPercentageTextView));
    }

    @Test
    public void dashboardShowsTheTotalsTheServerCounts() {
        EventHomeActivity home = Screens.openDashboard("Lakeside Running Club", "Lakeside Spring 10K", "Front desk");

        // 7 of the 8 registrations count (one is cancelled), 3 are checked in; 53 places are left of 60.
        assertEquals(List.of("7 / ", "60", "11%", "3 / ", "7", "42%"), totals(home));
        // The check-in button follows the offline copy's state: usable only once the copy is ready.
        RegistrationsCache cache = OnSiteApplication.getInstance().getService().getRegistrationsCache(null);
        RegistrationsCacheStatus status = cache.getCurrentCacheStatus();
        // Updating counts as ready too. The state is read at assertion time rather than forced, so
        // the test holds whichever state the cache has reached.
        boolean ready = status == RegistrationsCacheStatus.CACHE_STATUS_READY || status == RegistrationsCacheStatus.CACHE_STATUS_UPDATING;
        assertEquals(ready, home.findViewById(R.id.eventHomeCheckinButton).isEnabled());
        assertEquals(home.getString(ready ? R.string.event_home_checkin : R.string.event_home_checkin_na), text(home, R.id.eventHomeCheckinButton));
    }

    @Test
    public void reportScreenShowsTheTotalsAndEachSubEvent() {
        EventHomeActivity home = Screens.openDashboard("Lakeside Running Club", "Lakeside Spring 10K", "Front desk");
        home.findViewById(R.id.eventHomeViewDetailReportButton).performClick();
        ReportActivity report = Screens.nextScreen(ReportActivity.class);

        // The report screen writes "7/" with no space, unlike the dashboard's "7 / ".
        assertEquals("7/", text(report, R.id.reportViewCompletedRegistration));
        assertEquals("60", text(report, R.id.reportViewAvailableRegistration));
        assertEquals("3/", text(report, R.id.reportViewCompletedCheckin));
        assertEquals("7", text(report, R.id.reportViewAvailableCheckin));
        ListView subEvents = report.findViewById(R.id.reportViewListView);
        // The event has two sub-events, and each row shows its name and its places left.
        assertEquals(2, subEvents.getAdapter().getCount());
        assertEquals(List.of("10K Run", "35 available"), Screens.texts(subEvents.getAdapter().getView(0, null, subEvents)));
        assertEquals(List.of("5K Fun Run", "18 available"), Screens.texts(subEvents.getAdapter().getView(1, null, subEvents)));
    }

    @Test
    public void theNextStartGoesStraightToTheDashboard() {
        // A null configuration lets the app choose one, which here turns out to be Packet pick-up.
        EventHomeActivity first = Screens.openDashboard("Lakeside Running Club", "Lakeside Summer Half Marathon", null);

        // startAgain starts the app anew. The saved choice must send it past the lists straight to
        // the dashboard.
        Activity screen = Screens.startAgain(first);

        assertEquals(EventHomeActivity.class, screen.getClass());
        // The totals arrive after the screen opens, so the test waits for the report before
        // reading them.
        Screens.awaitReport((EventHomeActivity) screen);
        assertEquals("LAKESIDE SUMMER HALF MARATHON", text(screen, R.id.header_context_title));
        assertEquals("Packet pick-up", text(screen, R.id.header_context_config));
        // 1 of 100 shows 1%, and 0 of 1 checked in shows 0%.
        assertEquals(List.of("1 / ", "100", "1%", "0 / ", "1", "0%"), totals(screen));
    }

    @Test
    public void anEventWithoutCapacityShowsUnlimitedPlaces() {
        // The organization's only event and its only configuration are chosen by the app.
        EventHomeActivity home = Screens.openDashboard("Harbor Triathlon Series", null, null);

        assertEquals("HARBOR SPRINT TRIATHLON", text(home, R.id.header_context_title));
        assertEquals("Transition area", text(home, R.id.header_context_config));
        // With no capacity, the places field shows the unlimited text instead of a number.
        assertEquals(home.getString(R.string.event_home_unlimited), text(home, R.id.eventHomeAvailableRegistrationTextView));
        // Only the check-in half is compared: 216 of 2151 checked in is 10.04 and shows 10%.
        assertEquals(List.of("216 / ", "2151", "10%"), totals(home).subList(3, 6));
    }

    @Test
    public void registerOpensTheSubEventsWhilePlacesAreLeft() {
        EventHomeActivity home = Screens.openDashboard("Lakeside Running Club", "Lakeside Spring 10K", "Front desk");
        home.findViewById(R.id.eventHomeRegisterButton).performClick();

        Screens.nextScreen(SubEventListActivity.class);
    }

    @Test
    public void registerWhenEverySubEventIsFullShowsSoldOut() {
        EventHomeActivity home = Screens.openDashboard("Lakeside Running Club", "Lakeside Spring 10K", "Front desk");
        // Each sub-event's capacity is set to the first figure subEventTotals gives for it. The
        // test relies on this to leave no places in any sub-event. The change is made after the
        // dashboard opens, so only the register tap sees it.
        for (JsonElement e : EventsApi.event(standIn.server.data, 7001).getAsJsonArray("subEvents")) {
            JsonObject subEvent = e.getAsJsonObject();
            subEvent.addProperty("capacity", EventsApi.subEventTotals(standIn.server.data, subEvent)[0]);
        }
        home.findViewById(R.id.eventHomeRegisterButton).performClick();

        // Polls for any dialog to appear, then checks that it carries the sold-out message.
        assertTrue(Screens.waitFor(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.inventory_sold_out_msg), String.valueOf(shadowOf(dialog).getMessage()));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void onATabletTheKioskButtonOpensTheKioskLock() {
        EventHomeActivity home = Screens.openDashboard("Lakeside Running Club", "Lakeside Spring 10K", "Front desk");
        assertEquals(View.VISIBLE, home.findViewById(R.id.header_left_button).getVisibility());
        home.findViewById(R.id.header_left_button).performClick();

        Screens.nextScreen(KioskLockUnLockActivity.class);
    }

    @Test
    public void settingsButtonOpensTheSettings() {
        EventHomeActivity home = Screens.openDashboard("Lakeside Running Club", "Lakeside Spring 10K", "Front desk");
        home.findViewById(R.id.header_right_button).performClick();

        // A phone has no kiosk button.
        assertEquals(View.GONE, home.findViewById(R.id.header_left_button).getVisibility());
        Screens.nextScreen(SettingActivity.class);
    }
}
