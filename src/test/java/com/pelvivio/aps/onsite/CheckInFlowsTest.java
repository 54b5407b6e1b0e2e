/*
 * Robolectric tests that drive the check-in screens of the Lakeside Relay Weekend from start to
 * finish, then check what reached the test server: checked-in flags, signed waiver ids, uploaded
 * photo files and merchandise given counts. Private helpers walk the screens (checkIn, find,
 * checkInSigned, checkInMember), and others read the server's JSON (onStandIn, uploadedFiles).
 * configure and the event edit in the last tests change that JSON before checkIn is called, so the
 * app sees the changed options when it loads the event.
 */
package com.pelvivio.aps.onsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvivio.aps.onsite.activities.AddonListViewActivity;
import com.pelvivio.aps.onsite.activities.CheckInActivity;
import com.pelvivio.aps.onsite.activities.CheckInCompletedActivity;
import com.pelvivio.aps.onsite.activities.CheckInDetailActivity;
import com.pelvivio.aps.onsite.activities.CheckInFulfillCompletedActivity;
import com.pelvivio.aps.onsite.activities.CheckInMerchandiseFulfillmentActivity;
import com.pelvivio.aps.onsite.activities.CheckInSignatureCaptureActivity;
import com.pelvivio.aps.onsite.activities.CheckInWaiverActivity;
import com.pelvivio.aps.onsite.activities.CheckInWaiverSignatureActivity;
import com.pelvivio.aps.onsite.activities.EventHomeActivity;
import com.pelvivio.aps.onsite.activities.PackageGroupMemberActivity;
import com.pelvivio.aps.onsite.activities.TeamMemberActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.EventsApi;

/**
 * Jobs 20-22: the check-in waiver, signature and fingerprint; package-group and team members; merchandise. The
 * Lakeside Relay Weekend's only configuration ("Relay check-in") asks for waivers, a head shot and a fingerprint at
 * check-in and has merchandise fulfilment.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckInFlowsTest {

    /**
     * The helpers below read and edit the rule's server data, standIn.server.data.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();

    /** A new process; the device has a front camera, which the app may use. */
    @Before
    public void setUp() throws Exception {
        // Camera 0 is registered as front-facing with a 270-degree orientation, and CAMERA is
        // granted. This lets the screens that open the camera find one and be allowed to use it.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(OnSiteApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        // ShadowCamera keeps camera info statically, so it is cleared here to stop it carrying
        // into the next test.
        ShadowCamera.clearCameraInfo();
    }

    // ---- driving the screens ----

    /** From the app's start to the check-in search of the Relay Weekend, once its registrations are downloaded. */
    private static CheckInActivity checkIn() {
        EventHomeActivity home = Screens.openDashboard("Lakeside Running Club", "Lakeside Relay Weekend", null);
        // The button's enabled state is the sign that the download has finished. The wait allows
        // up to 60000 ms.
        assertTrue(Screens.waitFor(60000, () -> home.findViewById(R.id.eventHomeCheckinButton).isEnabled()));
        home.findViewById(R.id.eventHomeCheckinButton).performClick();
        return Screens.nextScreen(CheckInActivity.class);
    }

    /** Searches as the keyboard's search key does and taps the row that shows the text. */
    private static void find(CheckInActivity screen, String text, String row) {
        EditText box = screen.findViewById(R.id.checkInSearchEditText);
        box.setText(text);
        // Sending IME_ACTION_SEARCH takes the same path as the keyboard's search key. awaitTasks
        // lets the searches finish before the row is picked, so the pick is made on the final
        // list.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Screens.awaitTasks();
        Screens.pick(screen, R.id.checkInRegListView, row);
    }

    /**
     * Waits up to 10 s for a non-empty adapter, then builds each row's view and keeps the first
     * string Screens.texts gives for it. The wait's result is not asserted: a null or empty
     * adapter gives an empty list, and the caller's assertEquals reports that.
     */
    private static List<String> rows(Activity screen, int listId) {
        ListView list = screen.findViewById(listId);
        Screens.waitFor(10000, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            List<String> texts = Screens.texts(list.getAdapter().getView(i, null, list));
            rows.add(texts.get(0));
        }
        return rows;
    }

    /** On the detail screen: the waiver is marked signed (as staff do for one signed before) and the registrant checked in. */
    private static CheckInCompletedActivity checkInSigned(CheckInDetailActivity detail) {
        // Here radioYes records the waiver as already signed. For Raj Patel the same click opens
        // the waiver screen instead, so this helper is used with registrants for whom it does not.
        detail.findViewById(R.id.radioYes).performClick();
        detail.findViewById(R.id.checkInDetailCheckInButton).performClick();
        return Screens.nextScreen(CheckInCompletedActivity.class);
    }

    /** Taps a member of a team or group list and checks them in; returns to the list with "check in next". */
    private static <T extends Activity> T checkInMember(T members, String name) {
        // The steps are pick, check in on the detail screen, then press the completed screen's
        // check-in button. That button leads back to a new instance of the list's class, which is
        // returned so calls can be chained.
        Screens.pick(members, R.id.teamMemberRegListView, name);
        CheckInCompletedActivity done = checkInSigned(Screens.nextScreen(CheckInDetailActivity.class));
        done.findViewById(R.id.checkInCompleteCheckinButton).performClick();
        @SuppressWarnings("unchecked")
        T back = (T) Screens.nextScreen(members.getClass());
        return back;
    }

    private JsonObject onStandIn(long registrationId) {
        // Reads under the data object's lock, the same lock uploadedFiles takes. The match is
        // deep-copied, so the caller can read it after the lock is released without seeing later
        // changes.
        synchronized (standIn.server.data) {
            for (JsonElement e : standIn.server.data.root.getAsJsonArray("registrations")) {
                if (e.getAsJsonObject().get("id").getAsLong() == registrationId) return e.getAsJsonObject().deepCopy();
            }
        }
        // An unknown id fails the test at once instead of returning null.
        throw new AssertionError("no registration " + registrationId);
    }

    private boolean checkedInOnStandIn(long registrationId) {
        // A registration without a checkedIn key gives a NullPointerException here.
        return onStandIn(registrationId).get("checkedIn").getAsBoolean();
    }

    /** The given count of a purchased add-on on the stand-in. */
    private String givenOnStandIn(long registrationId, String productId) {
        // Add-ons are matched by productId text, for example "8451". The given count is read with
        // getAsString, so a numeric 1 and the string "1" both come out as "1".
        for (JsonElement a : onStandIn(registrationId).getAsJsonArray("purchasedAddons")) {
            if (a.getAsJsonObject().get("productId").getAsString().equals(productId)) return a.getAsJsonObject().get("given").getAsString();
        }
        throw new AssertionError("no add-on " + productId);
    }

    private List<String> uploadedFiles() {
        List<String> names = new ArrayList<>();
        synchronized (standIn.server.data) {
            // If no upload has reached the server yet, there is no uploadedFiles key, and this
            // gives an empty list instead of an error.
            if (standIn.server.data.root.has("uploadedFiles")) {
                for (JsonElement f : standIn.server.data.root.getAsJsonArray("uploadedFiles")) names.add(f.getAsJsonObject().get("name").getAsString());
            }
        }
        return names;
    }

    /** Sets an option of the Relay Weekend's configuration. */
    private void configure(String option, boolean value) {
        // Edits the config objects in place, so it has to run before checkIn for the app to load
        // the changed option. 9005 is the id the helper uses for the Relay Weekend's
        // configuration.
        for (JsonElement c : EventsApi.list(standIn.server.data, "mobileConfigs")) {
            if (c.getAsJsonObject().get("id").getAsLong() == 9005) {
                c.getAsJsonObject().getAsJsonObject("config").addProperty(option, value);
            }
        }
    }

    // ---- the jobs ----

    @Test
    public void anUnsignedWaiverIsReadSignedWithHeadShotAndFingerprintThenTheRegistrantIsCheckedIn() {
        CheckInActivity search = checkIn();
        find(search, "Patel", "Patel, Raj");
        CheckInDetailActivity detail = Screens.nextScreen(CheckInDetailActivity.class);

        // Raj Patel's waiver is unsigned, so choosing Yes leads to the waiver screen instead of
        // staying on the detail screen.
        detail.findViewById(R.id.radioYes).performClick();
        CheckInWaiverActivity waiver = Screens.nextScreen(CheckInWaiverActivity.class);
        // Lets the waiver screen settle for 400 ms before its header title is read.
        Screens.idleFor(400);
        assertEquals("Relay release", ((TextView) waiver.findViewById(R.id.header_context_title)).getText().toString());
        waiver.findViewById(R.id.registrationWaiveViewContinueButton).performClick();

        CheckInWaiverSignatureActivity sign = Screens.nextScreen(CheckInWaiverSignatureActivity.class);
        // No skipping the signature: continue waits for it and for the head shot.
        assertFalse(sign.findViewById(R.id.signatureAndSelfieContinueButton).isEnabled());
        ((EditText) sign.findViewById(R.id.registrationWaiverDigitalSignatureEditor)).setText("Raj Patel");
        RegistrationSaleTest.takeHeadShot(sign);
        sign.findViewById(R.id.signatureAndSelfieContinueButton).performClick();
        // Continue opens a pad for a drawn signature. returnResult then hands each finished
        // screen's result to the screen below it: first pad to sign, then sign to waiver.
        CheckInSignatureCaptureActivity pad = Screens.nextScreen(CheckInSignatureCaptureActivity.class);
        RegistrationSaleTest.draw(pad.findViewById(R.id.signature_view));
        pad.findViewById(R.id.signatureCaptureContinueButton).performClick();
        Screens.returnResult(sign, pad);
        Screens.returnResult(waiver, sign);

        // Once the results are returned, the detail screen is in front again with Yes checked,
        // meaning the waiver now counts as signed.
        detail = Screens.nextScreen(CheckInDetailActivity.class);
        assertTrue(((android.widget.RadioButton) detail.findViewById(R.id.radioYes)).isChecked());
        detail.findViewById(R.id.checkInDetailCheckInButton).performClick();
        Screens.nextScreen(CheckInCompletedActivity.class);

        // The files are named by event id, registration id and kind, as in
        // 7004-61007-HEAD_SHOOT.JPG. Both must exist locally, and both names must then reach the
        // server along with the check-in.
        File photos = OnSiteApplication.getInstance().getModelManager().getEventModel().getWaiverImageDirectoryFile();
        assertTrue(new File(photos, "7004-61007-HEAD_SHOOT.JPG").isFile());
        assertTrue(new File(photos, "7004-61007-FINGER_PRINT.PNG").isFile());
        assertTrue(Screens.waitFor(20000, () -> checkedInOnStandIn(61007)
                && uploadedFiles().containsAll(List.of("7004-61007-HEAD_SHOOT.JPG", "7004-61007-FINGER_PRINT.PNG"))));
        JsonObject raj = onStandIn(61007);
        // signedWaiverIds is compared as JSON text, so "[411]" means the array holds exactly one
        // id, 411.
        assertEquals("[411]", raj.get("signedWaiverIds").toString());
        assertEquals("Raj Patel", raj.get("signatoryInitials").getAsString());
    }

    @Test
    public void twoMembersOfAPackageGroupAreCheckedInFromItsList() {
        CheckInActivity search = checkIn();
        find(search, "Rivera", "Rivera Family");
        PackageGroupMemberActivity group = Screens.nextScreen(PackageGroupMemberActivity.class);
        assertEquals(List.of("Rivera, Kai", "Rivera, Lea", "Rivera, Max"), rows(group, R.id.teamMemberRegListView));

        // The inner call checks in Lea and returns a fresh group list, on which Max is then
        // checked in. 61001 is left out, and the last assertion confirms it stays not checked in.
        checkInMember(checkInMember(group, "Rivera, Lea"), "Rivera, Max");

        assertTrue(Screens.waitFor(20000, () -> checkedInOnStandIn(61002) && checkedInOnStandIn(61003)));
        assertFalse(checkedInOnStandIn(61001));
    }

    @Test
    public void twoMembersOfATeamAreCheckedInFromItsList() {
        CheckInActivity search = checkIn();
        find(search, "Quick", "Quick Feet");
        TeamMemberActivity team = Screens.nextScreen(TeamMemberActivity.class);
        // The team list's header shows the team name in capitals.
        assertEquals("QUICK FEET", ((TextView) team.findViewById(R.id.header_title)).getText().toString());
        assertEquals(List.of("Haddad, Omar", "Quinn, Nora", "Sato, Pia"), rows(team, R.id.teamMemberRegListView));

        // Nora is checked in before Omar, not in list order. 61006, Pia, must stay not checked in.
        checkInMember(checkInMember(team, "Quinn, Nora"), "Haddad, Omar");

        assertTrue(Screens.waitFor(20000, () -> checkedInOnStandIn(61004) && checkedInOnStandIn(61005)));
        assertFalse(checkedInOnStandIn(61006));
    }

    @Test
    public void oneItemMarkedGivenOnTheFulfilmentScreenIsUploaded() {
        CheckInActivity search = checkIn();
        find(search, "Kai", "Rivera, Kai");
        CheckInDetailActivity detail = Screens.nextScreen(CheckInDetailActivity.class);
        detail.findViewById(R.id.checkInViewAddonsButton).performClick();
        CheckInMerchandiseFulfillmentActivity merchandise = Screens.nextScreen(CheckInMerchandiseFulfillmentActivity.class);
        assertEquals(List.of("Relay singlet", "Water bottle"), rows(merchandise, R.id.addonFulfillmentListView));

        ListView list = merchandise.findViewById(R.id.addonFulfillmentListView);
        // getView builds a fresh row view for the first item, Relay singlet, and its add button
        // marks one given. Going back then finishes the screen, after which the count reaches the
        // server.
        list.getAdapter().getView(0, null, list).findViewById(R.id.addonFulfillImageAdd).performClick();
        merchandise.onBackPressed();

        assertTrue(Screens.waitFor(10000, merchandise::isFinishing));
        // Only product 8451 gets 1. 8452, the second row, stays at 0.
        assertTrue(Screens.waitFor(20000, () -> givenOnStandIn(61001, "8451").equals("1")));
        assertEquals("0", givenOnStandIn(61001, "8452"));
    }

    @Test
    public void fastFulfilmentGivesEveryItemOfATeamMemberAndShowsThem() {
        // With this option, tapping a team member opens the fulfilment-complete screen instead of
        // the detail screen, and every item is given without any tap on the list.
        configure("fastMerchandiseFulfillment", true);
        CheckInActivity search = checkIn();
        find(search, "Quick", "Quick Feet");
        TeamMemberActivity team = Screens.nextScreen(TeamMemberActivity.class);
        Screens.pick(team, R.id.teamMemberRegListView, "Sato, Pia");

        CheckInFulfillCompletedActivity fulfilled = Screens.nextScreen(CheckInFulfillCompletedActivity.class);
        // The list becomes visible only once the fulfilment has run, so its visibility is awaited
        // before the rows are read.
        assertTrue(Screens.waitFor(10000, () -> fulfilled.findViewById(R.id.checkInFulfillmentListView).getVisibility() == View.VISIBLE));
        assertEquals(List.of("Relay singlet", "Water bottle"), rows(fulfilled, R.id.checkInFulfillmentListView));
        // Each item is given at its full count, here 2 singlets and 1 bottle, for registration
        // 61006.
        assertTrue(Screens.waitFor(20000, () -> givenOnStandIn(61006, "8451").equals("2") && givenOnStandIn(61006, "8452").equals("1")));

        // The screen's continue button leads back to the team list.
        fulfilled.findViewById(R.id.checkInCompleteCheckinButton).performClick();
        Screens.nextScreen(TeamMemberActivity.class);
    }

    // ---- the rules they rest on ----

    @Test
    public void withoutMerchandiseFulfilmentThePurchasedItemsAreOnlyListed() {
        // Turning the flag off on event 7004 makes the add-ons button open the plain list instead
        // of the fulfilment screen.
        EventsApi.event(standIn.server.data, 7004).addProperty("allowMerchandiseFulfillment", false);
        CheckInActivity search = checkIn();
        find(search, "Kai", "Rivera, Kai");
        Screens.nextScreen(CheckInDetailActivity.class).findViewById(R.id.checkInViewAddonsButton).performClick();

        AddonListViewActivity addons = Screens.nextScreen(AddonListViewActivity.class);
        assertEquals(List.of("Relay singlet", "Water bottle"), rows(addons, R.id.eventListViewListView));
    }

    @Test
    public void theWaiverIsSkippedOnlyWhenTheConfigurationTurnsDigitalWaiversOff() {
        // On, the waiver is shown even though the configuration does not show digital waivers in the sale (see the job's test).
        configure("allowReviewAndSignDigitalWaivers", false);
        CheckInActivity search = checkIn();
        find(search, "Patel", "Patel, Raj");
        CheckInDetailActivity detail = Screens.nextScreen(CheckInDetailActivity.class);

        detail.findViewById(R.id.radioYes).performClick();
        // A null result means no new screen opened within 1000 ms, so Yes did not lead to the
        // waiver screen.
        assertEquals(null, Screens.next(1000));
        detail.findViewById(R.id.checkInDetailCheckInButton).performClick();
        Screens.nextScreen(CheckInCompletedActivity.class);
        // Even with the waiver screen skipped, checking in records waiver 411 as signed. The wait
        // checks the key as well as checkedIn, because the key can arrive later.
        assertTrue(Screens.waitFor(20000, () -> checkedInOnStandIn(61007) && onStandIn(61007).has("signedWaiverIds")));
        assertEquals("[411]", onStandIn(61007).get("signedWaiverIds").toString());
    }
}
