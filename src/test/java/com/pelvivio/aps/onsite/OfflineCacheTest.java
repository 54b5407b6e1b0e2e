/*
 * Checks the event dashboard's offline cache against the server of StandInRule. Each test signs
 * in, picks the Harbor Triathlon Series organization and lands on the dashboard of event 7003,
 * then watches the app's local data storage and the server's JSON data. Downloads and uploads run
 * in the background, so every check polls with Screens.waitFor. Some tests hold or rewrite a
 * server route before the dashboard opens, so that the sync meets a slow, refused or cut answer.
 * Each test ends with onBackPressed on the dashboard.
 */
package com.pelvivio.aps.onsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvivio.aps.onsite.activities.EventConfigListActivity;
import com.pelvivio.aps.onsite.activities.EventHomeActivity;
import com.pelvivio.aps.onsite.activities.EventListActivity;
import com.pelvivio.aps.onsite.activities.OrganizationListActivity;
import com.pelvivio.aps.onsite.datacenter.DataCenter;
import com.pelvivio.aps.onsite.datacenter.UploadSelfieAndSignatureApi;
import com.pelvivio.aps.onsite.datacenter.data.HeadShootAndFingerPrintRecord;
import com.pelvivio.aps.onsite.service.OnSiteServiceRequestListener;
import com.pelvivio.aps.onsite.service.model.CheckInModel.CheckInModel;
import com.pelvivio.aps.onsite.service.sync.upload.RegistrationUpdatedFromRegistrationOrCheckIn;
import com.pelvivio.aps.onsite.service.sync.waiver.SignedWaiversConstants;
import com.pelvivio.aps.onsite.service.LocalDataStorageInterface;
import com.pelvivio.aps.onsite.widgets.AnimDownloadProgressButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.greenrobot.eventbus.EventBus;

import standin.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

/** Job 16: the offline registrations cache of an event, kept in sync from its dashboard. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * The event id as a string, the form the local storage methods take.
     */
    private static final String EVENT = "7003";

    /**
     * Reaches the storage through the application singleton, so assertions see what the background
     * sync has written.
     */
    private static LocalDataStorageInterface storage() {
        return OnSiteApplication.getInstance().getService().getLocalDataStorage();
    }

    /** The dashboard of the only event of its organization, which the app chooses with its only configuration. */
    private static EventHomeActivity harborDashboard() {
        // The event and configuration lists are only waited on and not tapped, because with one
        // entry each the app moves past them by itself.
        Screens.signIn("staff@example.com", "Checkin2026");
        Screens.pick(Screens.nextScreen(OrganizationListActivity.class), R.id.orgViewListView, "Harbor Triathlon Series");
        Screens.nextScreen(EventListActivity.class);
        Screens.nextScreen(EventConfigListActivity.class);
        return Screens.awaitReport(Screens.nextScreen(EventHomeActivity.class));
    }

    /** The dashboard of the event with several pages of registrations, once its check-in button is enabled. */
    private static EventHomeActivity syncedDashboard() {
        EventHomeActivity home = harborDashboard();
        // The check-in button stays disabled until the registration download is stored, so its
        // enabling is the signal that the cache is complete; 60 seconds leaves room for the many
        // pages.
        assertTrue(Screens.waitFor(60000, () -> home.findViewById(R.id.eventHomeCheckinButton).isEnabled()));
        return home;
    }

    /**
     * Looks a registration up by id in the server's data; a missing id fails the test at once
     * rather than returning null.
     */
    private JsonObject onStandIn(long registrationId) {
        for (JsonElement e : standIn.server.data.root.getAsJsonArray("registrations")) {
            if (e.getAsJsonObject().get("id").getAsLong() == registrationId) return e.getAsJsonObject();
        }
        throw new AssertionError("no registration " + registrationId);
    }

    /** Records which requests of the app's models succeeded. */
    private static final class Results implements OnSiteServiceRequestListener {
        final List<Integer> succeeded = new ArrayList<>();

        @Override
        public void requestFailed(int reason, int requestCode) {
        }

        @Override
        public void requestStarted(int requestCode) {
        }

        @Override
        public void requestSucceeded(int requestCode) {
            succeeded.add(requestCode);
        }
    }

    @Test
    public void theDashboardDownloadsEveryPageThenEnablesCheckIn() {
        EventHomeActivity home = harborDashboard();
        AnimDownloadProgressButton checkIn = home.findViewById(R.id.eventHomeCheckinButton);
        List<Float> progress = new ArrayList<>();
        // Samples the button's progress on each poll while it is still disabled, so a non-empty
        // list proves that progress was shown before the button was enabled.
        assertTrue(Screens.waitFor(60000, () -> {
            if (!checkIn.isEnabled()) progress.add(checkIn.getProgress());
            return checkIn.isEnabled();
        }));

        // This is the full count the server holds for event 7003; a page that was lost or stored
        // twice would change it.
        assertEquals(2151, storage().getTotalRegistrantsCountInLocalCache(EVENT));
        assertFalse(progress.isEmpty());
        // The signed waivers and the images came with it.
        assertTrue(Screens.waitFor(10000, () -> storage().getSignedWaiverIds(EVENT, "60010").contains("801")));
        assertEquals(List.of(), storage().getSignedWaiverIds(EVENT, "70002"));
        // Key 902 appears once its download finishes. Key 901 holds a URL, and the image is stored
        // under that URL as its key. The comparison strips whitespace, so wrapped text still
        // matches.
        assertTrue(Screens.waitFor(10000, () -> !storage().getFromEventLocal(EVENT, "902").isEmpty()));
        String url = storage().getFromEventLocal(EVENT, "901");
        assertEquals("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGOQqzgBRAwQCgAjrgV5XtGN4QAAAABJRU5ErkJggg==",
                storage().getFromEventLocal(EVENT, url).replaceAll("\\s", ""));
        home.onBackPressed();
    }

    @Test
    public void aCheckInOnTheDeviceIsUploaded() {
        EventHomeActivity home = syncedDashboard();
        assertFalse(onStandIn(70002).get("checkedIn").getAsBoolean());

        CheckInModel checkIn = OnSiteApplication.getInstance().getModelManager().getCheckInModel();
        Results results = new Results();
        // The detail request (code 1013) is awaited before the submit (code 1014) is sent, so the
        // check-in acts on a registration the model has already loaded.
        checkIn.getDetailRegistrationAsync(results, "70002", 1013);
        assertTrue(Screens.waitFor(10000, () -> results.succeeded.contains(1013)));
        checkIn.submitCheckInAsync(results, false, 1014);

        // The check-in reaches the server through the background upload, so the test polls the
        // server's record rather than the request result; the recorded e-mail is that of the
        // signed-in user.
        assertTrue(Screens.waitFor(20000, () -> onStandIn(70002).get("checkedIn").getAsBoolean()));
        assertEquals("staff@example.com", onStandIn(70002).get("checkInByEmail").getAsString());
        home.onBackPressed();
    }

    @Test
    public void headShotAndFingerprintAreUploaded() throws Exception {
        EventHomeActivity home = syncedDashboard();
        // Writes two files under the app's files directory, named event-registration-kind, with 5
        // and 3 bytes; those sizes are checked again on the server.
        File photos = new File(DataCenter.getInstance().getApplicationContext().getFilesDir(), "WAIVER_PHOTOS");
        photos.mkdirs();
        Files.write(new File(photos, "7003-70003-HEAD_SHOOT.JPG").toPath(), new byte[] {1, 2, 3, 4, 5});
        Files.write(new File(photos, "7003-70003-FINGER_PRINT.PNG").toPath(), new byte[] {9, 8, 7});
        // As a check-in with a picture and a fingerprint does.
        DataCenter.getInstance().getApi(UploadSelfieAndSignatureApi.class).saveRegistrationHeadShootAndFingerPrint(
                List.of(new HeadShootAndFingerPrintRecord(70003, "7003-70003-HEAD_SHOOT.JPG", "7003-70003-FINGER_PRINT.PNG"))).blockingFirst();
        EventBus.getDefault().post(new RegistrationUpdatedFromRegistrationOrCheckIn());

        // The server's data gains uploadedFiles only once a file arrives, so has() is checked
        // before the size.
        assertTrue(Screens.waitFor(20000, () -> standIn.server.data.root.has("uploadedFiles")
                && standIn.server.data.root.getAsJsonArray("uploadedFiles").size() == 2));
        List<String> uploaded = new ArrayList<>();
        for (JsonElement file : standIn.server.data.root.getAsJsonArray("uploadedFiles")) {
            uploaded.add(file.getAsJsonObject().get("name").getAsString() + " " + file.getAsJsonObject().get("size").getAsInt());
        }
        // Sorting makes the check independent of upload order; each entry is a name plus its byte
        // size, for example the fingerprint with 3.
        uploaded.sort(null);
        assertEquals(List.of("7003-70003-FINGER_PRINT.PNG 3", "7003-70003-HEAD_SHOOT.JPG 5"), uploaded);
        // The app's own count of uploaded records must also reach 2, which shows the app marked
        // the uploads done and did not merely send them.
        assertTrue(Screens.waitFor(10000, () -> DataCenter.getInstance().getApi(UploadSelfieAndSignatureApi.class)
                .getUploadedRecordsCount(EVENT).blockingFirst() == 2));
        home.onBackPressed();
    }

    @Test
    public void aRegistrationAddedOnTheStandInArrivesWithTheNextUpdate() {
        EventHomeActivity home = syncedDashboard();
        JsonObject added = new JsonObject();
        added.addProperty("id", 79999);
        added.addProperty("firstName", "Nia");
        added.addProperty("lastName", "Latecomer");
        added.addProperty("eventId", 7301);
        added.addProperty("productId", 8301);
        added.addProperty("registrationStatus", "CONFIRMED");
        added.addProperty("checkedIn", false);
        // Locks the server's data while changing it, because the server reads the same tree while
        // it answers the app.
        synchronized (standIn.server.data) {
            standIn.server.data.root.getAsJsonArray("registrations").add(added);
        }

        // The app asks for updates on its download timer, at most once every 30 seconds.
        assertTrue(Screens.waitFor(90000, () -> {
            // Advances the main looper five seconds per poll so that the app's download timer
            // fires within the wait; 2152 is the earlier 2151 plus the one added registration.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return storage().getTotalRegistrantsCountInLocalCache(EVENT) == 2152;
        }));
        home.onBackPressed();
    }

    @Test
    public void aRefusedSignedWaiversAnswerIsAskedAgainAndLeavesTheirTimeStampUnset() {
        String waivers = "/api?action=findRegistrationSignedWaiver";
        JsonObject refused = new JsonObject();
        refused.addProperty("success", false);
        refused.addProperty("errorString", "Try again later.");
        // Every signed-waiver request gets an answer with success false.
        standIn.server.route(waivers, r -> StandIn.Response.json(refused));
        EventHomeActivity home = syncedDashboard();

        // Asked twice more; with no time stamp the next ask fetches every signed waiver again.
        assertTrue(Screens.waitFor(20000, () -> Collections.frequency(standIn.server.requests, waivers) >= 3));
        assertEquals("", SignedWaiversConstants.getSignedWaiversTimestamp());
        home.onBackPressed();
    }

    @Test
    public void signedWaiversAreNextAskedFromTheTimeTheLastDownloadWasAsked() throws Exception {
        String waivers = "/api?action=findRegistrationSignedWaiver";
        CountDownLatch answer = new CountDownLatch(1);
        // held keeps the waivers request open until the latch is counted down, which lets the test
        // take a time after the request but before the answer.
        standIn.server.held.put(waivers, answer);
        EventHomeActivity home = harborDashboard();
        assertTrue(Screens.waitFor(60000, () -> standIn.server.requests.contains(waivers)));
        // asked is taken after the request was seen, so a stamp no later than it must come from
        // the time of asking and not from the time of answering.
        long asked = System.currentTimeMillis();
        answer.countDown();

        // A waiver signed while the answer was on its way is asked for again next time.
        assertTrue(Screens.waitFor(20000, () -> !SignedWaiversConstants.getSignedWaiversTimestamp().isEmpty()));
        // The stamp is parsed in UTC with this pattern; text that does not fit the pattern makes
        // parse throw and fails the test.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertTrue(utc.parse(SignedWaiversConstants.getSignedWaiversTimestamp()).getTime() <= asked);
        home.onBackPressed();
    }

    @Test
    public void aDownloadCutByTheNetworkFinishesWhenItComesBack() {
        // The first page is answered only once the network is cut, so the cut comes while the download is under way.
        CountDownLatch firstPage = new CountDownLatch(1);
        standIn.server.held.put("/api?action=getRegistrationsForOfflineMode", firstPage);
        EventHomeActivity home = harborDashboard();
        AnimDownloadProgressButton checkIn = home.findViewById(R.id.eventHomeCheckinButton);
        assertTrue(Screens.waitFor(60000, () -> standIn.server.requests.contains("/api?action=getRegistrationsForOfflineMode")));
        Screens.setNetwork(false);
        firstPage.countDown();
        // Just after the cut the download has not finished, so the button is still disabled.
        assertFalse(checkIn.isEnabled());

        Screens.setNetwork(true);
        // Once the network is back the download completes, and the count equals the uncut run's
        // 2151, so no page was lost or stored twice.
        assertTrue(Screens.waitFor(60000, checkIn::isEnabled));
        assertEquals(2151, storage().getTotalRegistrantsCountInLocalCache(EVENT));
        home.onBackPressed();
    }
}
