/*
 * Signs in to an event, then starts a second test server on the port of the second entry in the
 * app's api_envs array, so that switching environments has somewhere real to send requests. The
 * test opens the environment list, checks its two rows and taps the second, then checks that
 * RestClient's base changed and that a registrations re-download from settings reaches only the
 * second server. The second server is stopped in a finally block, so it ends even when an
 * assertion fails.
 */
package com.pelvivio.aps.onsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvivio.aps.onsite.activities.SettingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;

import onsite.module.retrofit.RestClient;
import onsite.module.retrofit.ServerListActivity;
import standin.StandIn;

/** The server environment list (job 32): it shows the environments, and a tap on one moves the app's requests there. */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {

    /**
     * Serves the first environment and records its request paths in standIn.server.requests;
     * Screens.stopApp notes it also resets the app's statics around each test.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void theListShowsTheEnvironmentsAndATapMovesTheAppsRequests() throws Exception {
        Screens.signInToEvent();
        // Index 1 is the second environment; its port is where the second server must listen for
        // the app's switched requests to arrive.
        String secondUrl = OnSiteApplication.getInstance().getResources().getStringArray(R.array.api_envs)[1];
        StandIn second = StandIn.start(URI.create(secondUrl).getPort());
        try {
            Activity list = Screens.start(ServerListActivity.class);
            RecyclerView rows = list.findViewById(R.id.recycler_view);
            assertEquals(2, rows.getChildCount());
            assertEquals("Local stand-in", ((TextView) rows.getChildAt(0).findViewById(R.id.title)).getText().toString());
            assertEquals("Second local stand-in", ((TextView) rows.getChildAt(1).findViewById(R.id.title)).getText().toString());
            assertTrue(((TextView) rows.getChildAt(1).findViewById(R.id.detail)).getText().toString().contains(secondUrl));

            // The tap alone switches the environment: the base URL is read at once, with no
            // further idling or screen.
            rows.getChildAt(1).performClick();
            assertEquals("local2", RestClient.getBaseUrl());

            // The dashboard's registrations cache, then settings' re-download: its requests now go to the second server.
            OnSiteApplication.getInstance().getService().getRegistrationsCache("7001").startSyncingRegistrations();
            Activity settings = Screens.start(SettingActivity.class);
            // Cleared after signing in and starting the cache, so the assertFalse below only sees
            // requests made by the reload.
            standIn.server.requests.clear();
            settings.findViewById(R.id.settingViewReloadCheckinCache).performClick();
            assertTrue(Screens.waitFor(10000, () -> second.requests.contains("/api?action=getRegistrationsForOfflineMode")));
            assertFalse(standIn.server.requests.contains("/api?action=getRegistrationsForOfflineMode"));
        } finally {
            // Runs on every path, including a failed assertion.
            second.stop();
        }
    }
}
