package com.pelvivio.aps.onsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvivio.aps.onsite.activities.EventHomeActivity;
import com.pelvivio.aps.onsite.service.LocalDataStorageInterface;
import com.pelvivio.aps.onsite.widgets.AnimDownloadProgressButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 16: the offline registrations cache of an event, kept in sync from its dashboard. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    private static final String EVENT = "7003";

    private static LocalDataStorageInterface storage() {
        return OnSiteApplication.getInstance().getService().getLocalDataStorage();
    }

    @Test
    public void theDashboardDownloadsEveryPageThenEnablesCheckIn() {
        EventHomeActivity home = Screens.openDashboard("Harbor Triathlon Series", "Harbor Sprint Triathlon", null);
        AnimDownloadProgressButton checkIn = home.findViewById(R.id.eventHomeCheckinButton);
        List<Float> progress = new ArrayList<>();
        assertTrue(Screens.waitFor(60000, () -> {
            if (!checkIn.isEnabled()) progress.add(checkIn.getProgress());
            return checkIn.isEnabled();
        }));

        assertEquals(2151, storage().getTotalRegistrantsCountInLocalCache(EVENT));
        assertFalse(progress.isEmpty());
        // The signed waivers and the images came with it.
        assertTrue(Screens.waitFor(10000, () -> storage().getSignedWaiverIds(EVENT, "60010").contains("801")));
        assertEquals(List.of(), storage().getSignedWaiverIds(EVENT, "70002"));
        assertTrue(Screens.waitFor(10000, () -> !storage().getFromEventLocal(EVENT, "902").isEmpty()));
        String url = storage().getFromEventLocal(EVENT, "901");
        assertEquals("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGOQqzgBRAwQCgAjrgV5XtGN4QAAAABJRU5ErkJggg==",
                storage().getFromEventLocal(EVENT, url).replaceAll("\\s", ""));
        home.onBackPressed();
    }
}
