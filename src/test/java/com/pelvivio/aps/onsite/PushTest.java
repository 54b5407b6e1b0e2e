package com.pelvivio.aps.onsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    /** The stand-in's device registrations for this profile (configuration), as its data set keeps them. */
    private List<JsonObject> devices(long profileId) {
        List<JsonObject> found = new ArrayList<>();
        synchronized (standIn.server.data) {
            for (JsonElement device : standIn.server.data.root.getAsJsonArray("pushDevices")) {
                if (device.getAsJsonObject().get("profileId").getAsLong() == profileId) {
                    found.add(device.getAsJsonObject().deepCopy());
                }
            }
        }
        return found;
    }

    private boolean subscribed(JsonObject device) {
        return device.get("active").getAsBoolean() && device.get("subscribed").getAsBoolean();
    }

    /** Signs in from the app's start and picks the organization, event and configuration (9001) in their lists. */
    private Activity signInAndOpenDashboard() {
        return Screens.openDashboard("Lakeside Running Club", "Lakeside Spring 10K", "Front desk");
    }

    /** From the organization list through the event and configuration lists to the dashboard. */
    private static Activity pickDashboard(Activity organizations) {
        Screens.pick(organizations, R.id.orgViewListView, "Lakeside Running Club");
        Screens.pick(Screens.nextScreen(EventListActivity.class), R.id.eventListViewListView, "Lakeside Spring 10K");
        Screens.pick(Screens.nextScreen(EventConfigListActivity.class), R.id.eventListViewListView, "Front desk");
        return Screens.nextScreen(EventHomeActivity.class);
    }

    private static Intent message(String title, String body) {
        return new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", title).putExtra("body", body);
    }

    @Test
    public void dashboardRegistersTheDeviceAndTheOrganizationListUnregistersIt() {
        Activity dashboard = signInAndOpenDashboard();

        assertTrue("registered", Screens.waitFor(10000, () -> devices(9001).stream().anyMatch(this::subscribed)));
        JsonObject device = devices(9001).get(0);
        assertEquals(501, device.get("organizationId").getAsLong());
        assertEquals(1001, device.get("userId").getAsLong());

        // The dashboard binds its buttons once its report request has answered.
        assertTrue(Screens.waitFor(10000, () -> dashboard.findViewById(R.id.header_right_button).hasOnClickListeners()));
        dashboard.findViewById(R.id.header_right_button).performClick();
        Activity settings = Screens.next(5000);
        settings.findViewById(R.id.settingViewChangeEvent).performClick();
        Activity organizations = Screens.next(3000);
        assertEquals(OrganizationListActivity.class, organizations.getClass());
        assertTrue("unregistered", Screens.waitFor(10000, () -> !devices(9001).get(0).get("active").getAsBoolean()));

        // Once the app has cleared its record of the registration, the dashboard registers the device again.
        assertTrue(Screens.waitFor(10000, () -> !android.preference.PreferenceManager
                .getDefaultSharedPreferences(OnSiteApplication.getInstance()).contains("success.token")));
        // The organization list dropped the stored selection: the event and configuration are chosen again.
        pickDashboard(organizations);
        assertTrue("registered again", Screens.waitFor(10000, () -> subscribed(devices(9001).get(0))));
    }

    @Test
    public void aNewTokenIsRegisteredAgain() {
        signInAndOpenDashboard();
        assertTrue(Screens.waitFor(10000, () -> devices(9001).stream().anyMatch(this::subscribed)));

        Screens.pushToApp(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "rotated-token-1"));

        assertTrue("the new token registered", Screens.waitFor(10000, () -> devices(9001).stream()
                .anyMatch(d -> subscribed(d) && d.get("registrationId").getAsString().equals("rotated-token-1"))));
    }

    @Test
    public void messagesShowAsAGroupOfNotificationsAndATapOpensTheApp() {
        Context app = OnSiteApplication.getInstance();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        Screens.pushToApp(message("Doors open", "Packet pick-up starts at 7:00."));
        Screens.pushToApp(message("Course change", "Mile 3 moves to Elm Street."));

        // Each Application of earlier tests in this JVM left its message listener in the process-wide FCM component,
        // so a message may be shown more than once here: the test looks at the distinct messages.
        Set<String> messages = new TreeSet<>();
        List<Notification> shown = new ArrayList<>();
        Notification[] summary = new Notification[1];
        assertTrue(Screens.waitFor(5000, () -> {
            messages.clear();
            shown.clear();
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
                    summary[0] = n;
                } else {
                    shown.add(n);
                    messages.add(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            return messages.size() == 2 && summary[0] != null;
        }));
        assertEquals(Set.of("Course change: Mile 3 moves to Elm Street.", "Doors open: Packet pick-up starts at 7:00."), messages);
        for (Notification n : shown) {
            assertEquals(summary[0].getGroup(), n.getGroup());
        }

        // The app is not in front when its notification is tapped.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        Screens.tap(shown.get(0));

        assertEquals(EventHomeActivity.class, Screens.next(5000).getClass());
    }
}
