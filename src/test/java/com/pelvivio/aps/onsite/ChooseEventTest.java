/*
 * Robolectric tests that sign in, walk the organization, event and configuration list screens, and
 * check what each list shows and what the dashboard keeps once a configuration is chosen. Every
 * test starts from organizations(), so a signed-in session exists before any row is picked. The
 * rows helper turns a list screen into plain strings, and Screens moves from one screen to the
 * next in the same order a user would tap.
 */
package com.pelvivio.aps.onsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivio.aps.onsite.activities.EventConfigListActivity;
import com.pelvivio.aps.onsite.activities.EventHomeActivity;
import com.pelvivio.aps.onsite.activities.EventListActivity;
import com.pelvivio.aps.onsite.activities.OrganizationListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Jobs 4-6: choosing the organization, the event and the configuration after signing in. */
@RunWith(RobolectricTestRunner.class)
public class ChooseEventTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * Waits up to 10000 ms for the adapter to hold at least one row, then renders each row with
     * getView and joins its visible texts with " | ". The wait's result is not checked, so if
     * nothing arrives in time the loop still runs and returns whatever the adapter holds, possibly
     * an empty list.
     */
    private static List<String> rows(Activity screen, int listId) {
        ListView list = screen.findViewById(listId);
        Screens.waitFor(10000, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // For an event row the four texts give, for example, "Sun | 16 | May | Lakeside Spring
            // 10K".
            rows.add(String.join(" | ", Screens.texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    /**
     * Signs in with the staff account and waits for the organization list, the screen every test
     * here begins from.
     */
    private static Activity organizations() {
        Screens.signIn("staff@example.com", "Checkin2026");
        return Screens.nextScreen(OrganizationListActivity.class);
    }

    @Test
    public void pickingAnOrganizationListsItsEvents() {
        Activity orgs = organizations();
        assertEquals(List.of("Lakeside Running Club", "Harbor Triathlon Series", "Ridge Trail Society"),
                rows(orgs, R.id.orgViewListView));

        // Rows are picked by their visible text, so the name must match the label shown in the
        // list exactly.
        Screens.pick(orgs, R.id.orgViewListView, "Lakeside Running Club");
        Activity events = Screens.nextScreen(EventListActivity.class);

        assertEquals(List.of("Sun | 16 | May | Lakeside Spring 10K", "Sun | 18 | Jul | Lakeside Summer Half Marathon",
                        "Sun | 12 | Sep | Lakeside Relay Weekend"),
                rows(events, R.id.eventListViewListView));
        // The event list header shows the chosen organization's name in capitals.
        assertEquals("LAKESIDE RUNNING CLUB", ((TextView) events.findViewById(R.id.header_context_title)).getText().toString());
        // The empty-list warning stays hidden when the organization has events.
        assertEquals(View.GONE, events.findViewById(R.id.tv_no_events_warning).getVisibility());
    }

    @Test
    public void anOrganizationWithoutEventsShowsItsWarning() {
        Activity orgs = organizations();
        Screens.pick(orgs, R.id.orgViewListView, "Ridge Trail Society");
        Activity events = Screens.nextScreen(EventListActivity.class);

        // The warning can turn visible only after the event load finishes, so the test polls for
        // it.
        assertTrue(Screens.waitFor(10000, () -> events.findViewById(R.id.tv_no_events_warning).getVisibility() == View.VISIBLE));
        assertEquals(0, ((ListView) events.findViewById(R.id.eventListViewListView)).getAdapter().getCount());
    }

    @Test
    public void anEventWithSeveralConfigurationsListsThem() {
        Activity orgs = organizations();
        Screens.pick(orgs, R.id.orgViewListView, "Lakeside Running Club");
        // Picking the event needs the event list screen that opened after the organization pick,
        // so the calls are chained.
        Screens.pick(Screens.nextScreen(EventListActivity.class), R.id.eventListViewListView, "Lakeside Spring 10K");
        Activity configs = Screens.nextScreen(EventConfigListActivity.class);

        // The second has no summary, so the app describes it from its settings.
        assertEquals(List.of("1 | Front desk | Registration and check-in with bib numbers",
                        "2 | Self check-in kiosk | " + configs.getString(R.string.config_check_in_fast_check_in)),
                rows(configs, R.id.eventListViewListView));
    }

    @Test
    public void pickingAConfigurationOpensTheDashboardWithIt() {
        // openDashboard performs the same three picks as the tests above and returns the dashboard
        // that opens last.
        EventHomeActivity home = Screens.openDashboard("Lakeside Running Club", "Lakeside Spring 10K", "Self check-in kiosk");

        assertEquals("Self check-in kiosk", ((TextView) home.findViewById(R.id.header_context_config)).getText().toString());
        assertEquals("LAKESIDE SPRING 10K", ((TextView) home.findViewById(R.id.header_context_title)).getText().toString());
        // The choice is saved in app-local storage under config_index, here 9002 for the self
        // check-in kiosk.
        assertEquals("9002", OnSiteApplication.getInstance().getService().getLocalDataStorage().getFromAppLocal("config_index"));
    }
}
