/*
 * Robolectric tests of the check-in screens on synced dashboards: searching by name, bib or email
 * domain, scanning QR codes, checking in and undoing it, assigning bibs, saving changed answers,
 * and comparing status badges. Helpers drive the screens and read the test server's registrations.
 * showCode and surfaceMade reach into Robolectric's camera and surface shadows, and use reflection
 * on the scanning screen's private fields, to feed a preview frame the way the camera would. Each
 * result is checked on screen and then, after a wait, in the server's JSON, where synced changes
 * arrive later than the screen shows them.
 */
package com.pelvivio.aps.onsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelvivio.aps.onsite.activities.BiBAssignmentActivity;
import com.pelvivio.aps.onsite.activities.CheckInActivity;
import com.pelvivio.aps.onsite.activities.CheckInCompletedActivity;
import com.pelvivio.aps.onsite.activities.CheckInDetailActivity;
import com.pelvivio.aps.onsite.activities.EventHomeActivity;
import com.pelvivio.aps.onsite.activities.QrCodeScanActivity;
import com.pelvivio.aps.onsite.activities.QuestionsAndAnswersActivity;
import com.pelvivio.aps.onsite.activities.RegistrationUpdateActivity;
import com.pelvivio.aps.onsite.zxing.camera.CameraManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Jobs 17–19 and 23: check-in from the dashboard of an event whose registrations are downloaded (Harbor: registration
 * 70001 + i has bib 1001 + i, is checked in when i is a multiple of 10; 72005 is Ed Shore, bib 3005).
 */
@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    @Before
    public void cameraAndNoDialog() {
        // The latest-dialog record outlives a test, so it is reset first. Otherwise dialogMessage
        // could read a dialog left over from another test.
        ShadowAlertDialog.reset();
        // The device's back camera, and the permission to use it.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back camera at index 0 plus the CAMERA permission let the scanning screens start a
        // preview. withoutACameraTheSearchStillWorks clears the camera again to test its absence.
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private static EventHomeActivity harbor() {
        return Screens.openSyncedDashboard("Harbor Triathlon Series", null, null);
    }

    private static CheckInActivity openCheckIn(EventHomeActivity home) {
        home.findViewById(R.id.eventHomeCheckinButton).performClick();
        return Screens.nextScreen(CheckInActivity.class);
    }

    /** Types the text into the search box and presses the keyboard's search key; returns the list's rows then. */
    private static ArrayList<String> search(CheckInActivity screen, String text) {
        // The reset lets the loop below tell a dialog raised by this search from one left by an
        // earlier search.
        ShadowAlertDialog.reset();
        EditText box = screen.findViewById(R.id.checkInSearchEditText);
        ListView list = screen.findViewById(R.id.checkInRegListView);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The typed text's search and the key's search both answer (a pick before the second would be taken for it);
        // each result is listed anew, and none found shows a message.
        Screens.awaitTasks();
        ArrayList<String> rows = new ArrayList<>();
        // When a dialog shows, as it does for no match, the loop stops at once and the result is
        // empty. search(screen, "Nobody") relies on this.
        for (int i = 0; ShadowAlertDialog.getLatestAlertDialog() == null && i < list.getAdapter().getCount(); i++) {
            rows.add(Screens.texts(list.getAdapter().getView(i, null, list)).get(0));
        }
        return rows;
    }

    private static CheckInDetailActivity openDetail(CheckInActivity screen, String bib, String name) {
        // The search must give exactly one row before it is picked, so a second match, or none,
        // fails here instead of opening the wrong registrant.
        assertEquals(java.util.List.of(name), search(screen, bib));
        Screens.pick(screen, R.id.checkInRegListView, name);
        return Screens.nextScreen(CheckInDetailActivity.class);
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns the CharSequence message into text. A missing dialog gives null,
        // not the string "null".
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void press(int button) {
        // A dialog must be showing: with none, getLatestAlertDialog gives null and this throws.
        // idle lets the button's handler run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Screens.idle();
    }

    private static String text(Activity screen, int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    private JsonObject onStandIn(long registrationId) {
        // Unlike the CheckInFlowsTest version, this returns the live object without a lock or a
        // copy, so each call in the waits below sees the current server value.
        for (JsonElement e : standIn.server.data.root.getAsJsonArray("registrations")) {
            if (e.getAsJsonObject().get("id").getAsLong() == registrationId) return e.getAsJsonObject();
        }
        throw new AssertionError("no registration " + registrationId);
    }

    /** Shows the code to the back camera of a scanning screen: a preview frame with it, as the camera delivers one. */
    private static void showCode(QrCodeScanActivity screen, String code, int container) throws Exception {
        // The screen's own start-up search answers first; a code read before that answer would be taken for it.
        Screens.awaitTasks();
        surfaceMade(screen, container);
        // cameraManager and its camera are private, so reflection reads them. isPreviewing
        // confirms surfaceMade started the preview before a frame is fed.
        Camera camera = (Camera) field(field(screen, QrCodeScanActivity.class, "cameraManager"), CameraManager.class, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Encodes the code as a 240 by 240 QR matrix, which is drawn dark on white in the middle
        // of the frame.
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 240, 240);
        // NV21: the luminance plane first, then the colour plane.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 0xff makes every pixel white, and the dark modules are set to 0 below.
        Arrays.fill(frame, (byte) 0xff);
        // Centring: with a width of 640, left = (640 - 240) / 2 = 200.
        int left = (size.width - matrix.getWidth()) / 2;
        int top = (size.height - matrix.getHeight()) / 2;
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Row-major indexing: pixel (x, y) of the code is at (top + y) * width + left + x
                // of the luminance plane.
                if (matrix.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
            }
        }
        // Delivers the frame to the preview callback the screen registered.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** The number a dashboard total ("216 / ") shows. */
    private static int count(String total) {
        // For example, "216 / " becomes "216 " and then 216. The tests format count plus or minus
        // one back into the same "n / " shape.
        return Integer.parseInt(total.replace("/", "").trim());
    }

    /** The platform tells a scanning screen its preview surface is made. */
    private static void surfaceMade(QrCodeScanActivity screen, int container) {
        // The SurfaceView is taken as the first child of the container's first child, so this
        // depends on that view structure.
        SurfaceView surface = (SurfaceView) ((ViewGroup) ((ViewGroup) screen.findViewById(container)).getChildAt(0)).getChildAt(0);
        // The callbacks are copied first, so surfaceCreated can add or remove callbacks while this
        // loop walks them.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(surface.getHolder());
        }
        Screens.idle();
    }

    /**
     * The field is looked up on the declaring class, which has to be the class that declares it,
     * not merely a subclass of it.
     */
    private static Object field(Object owner, Class<?> declaring, String name) throws Exception {
        Field field = declaring.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void aSearchByLastNameOrBibListsTheMatches() {
        CheckInActivity screen = openCheckIn(harbor());

        ArrayList<String> byName = search(screen, "Pier");
        assertTrue(byName.size() > 1);
        for (String row : byName) assertTrue(row, row.startsWith("Pier, "));
        // A search by bib text gives the single registrant with that bib.
        assertEquals(java.util.List.of("Shore, Ed"), search(screen, "3005"));
        search(screen, "Nobody");
        assertEquals(screen.getString(R.string.check_in_search_empty_result), dialogMessage());
    }

    @Test
    public void aScannedCodeOpensItsRegistrationAndAnUnknownOneAsksAgain() throws Exception {
        CheckInActivity screen = openCheckIn(harbor());
        // 99999 matches no registration, so the screen asks for another scan. Pressing the
        // positive button closes that dialog before the next code is shown.
        showCode(screen, "99999", R.id.checkInQrCodeScan);
        String scanAgain = screen.getString(R.string.check_in_search_empty_result_scan);
        assertTrue(Screens.waitFor(10000, () -> scanAgain.equals(dialogMessage())));
        press(DialogInterface.BUTTON_POSITIVE);

        // 72005 is the registration id of Ed Shore, whose bib is 3005, so a scanned code is looked
        // up by registration id.
        showCode(screen, "72005", R.id.checkInQrCodeScan);
        CheckInDetailActivity detail = Screens.nextScreen(CheckInDetailActivity.class);
        assertEquals("Shore, Ed", text(detail, R.id.checkInDetailRegistrantName));
        assertEquals("3005", text(detail, R.id.checkInDetailRegistrantBib));
    }

    @Test
    public void aCheckInIsCompletedAndCountedOnTheDashboard() {
        EventHomeActivity home = harbor();
        // The total is read before the check-in, so the test needs no fixed starting count.
        String checkIns = text(home, R.id.eventHomeCompletedCheckInsTextView);
        CheckInDetailActivity detail = openDetail(openCheckIn(home), "3005", "Shore, Ed");

        detail.findViewById(R.id.checkInDetailCheckInButton).performClick();
        CheckInCompletedActivity completed = Screens.nextScreen(CheckInCompletedActivity.class);
        assertEquals("Ed Shore", text(completed, R.id.checkInCompleteRegistrantName));
        assertEquals("3005", text(completed, R.id.checkInCompleteRegistrantBibNumber));

        completed.findViewById(R.id.checkInCompleteCheckinButton).performClick();
        Screens.nextScreen(EventHomeActivity.class);
        // The dashboard goes on to the search, for the next registrant.
        CheckInActivity next = Screens.nextScreen(CheckInActivity.class);
        assertTrue(Screens.waitFor(20000, () -> onStandIn(72005).get("checkedIn").getAsBoolean()));
        next.onBackPressed();
        EventHomeActivity after = Screens.awaitReport(Screens.nextScreen(EventHomeActivity.class));
        // awaitReport waits for the dashboard's figures after the return, and the count must rise
        // by exactly one.
        assertEquals((count(checkIns) + 1) + " / ", text(after, R.id.eventHomeCompletedCheckInsTextView));
    }

    @Test
    public void anUndoneCheckInIsUndoneOnTheDashboard() {
        EventHomeActivity home = harbor();
        String checkIns = text(home, R.id.eventHomeCompletedCheckInsTextView);
        CheckInActivity search = openCheckIn(home);
        CheckInDetailActivity detail = openDetail(search, "3001", "Shore, Ada");
        // The undo button is visible here because Ada Shore, registration 72001, is already
        // checked in.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.checkInDetailUnCheckInButton).getVisibility());

        detail.findViewById(R.id.checkInDetailUnCheckInButton).performClick();
        // Confirming the dialog undoes the check-in, and the check-in button reappearing is the
        // sign of that on screen.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Screens.waitFor(10000, () -> detail.findViewById(R.id.checkInDetailCheckInButton).getVisibility() == View.VISIBLE));
        // The sync uploads the local record's change.
        assertTrue(Screens.waitFor(20000, () -> !onStandIn(72001).get("checkedIn").getAsBoolean()));
        detail.onBackPressed();
        search.onBackPressed();
        EventHomeActivity after = Screens.awaitReport(Screens.nextScreen(EventHomeActivity.class));
        // The total drops by exactly one.
        assertEquals((count(checkIns) - 1) + " / ", text(after, R.id.eventHomeCompletedCheckInsTextView));
    }

    @Test
    public void aBibTypedOrScannedIsAssignedAndATakenOneRefused() throws Exception {
        CheckInDetailActivity detail = openDetail(openCheckIn(harbor()), "3005", "Shore, Ed");

        detail.findViewById(R.id.checkInAssignBiBButton).performClick();
        BiBAssignmentActivity bib = Screens.nextScreen(BiBAssignmentActivity.class);
        EditText typed = bib.findViewById(R.id.bibAssignmentBibEditText);
        // 1002 belongs to registration 70002 (70001 + 1 has bib 1001 + 1), so it is refused as a
        // duplicate.
        typed.setText("1002");
        bib.findViewById(R.id.bibAssignmentAssignButton).performClick();
        assertTrue(Screens.waitFor(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(bib.getString(R.string.bib_assignment_bib_dup), dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        // 4001 is free, so assigning it finishes the screen. returnResult then passes the result
        // to the detail screen, which shows the new bib.
        typed.setText("4001");
        bib.findViewById(R.id.bibAssignmentAssignButton).performClick();
        assertTrue(Screens.waitFor(10000, bib::isFinishing));
        Screens.returnResult(detail, bib);
        assertEquals("4001", text(detail, R.id.checkInDetailRegistrantBib));

        detail.findViewById(R.id.checkInAssignBiBButton).performClick();
        BiBAssignmentActivity scan = Screens.nextScreen(BiBAssignmentActivity.class);
        // A scanned bib takes the same path and replaces 4001 with 4002, which later reaches the
        // server.
        showCode(scan, "4002", R.id.bibQrCodeScan);
        assertTrue(Screens.waitFor(10000, scan::isFinishing));
        Screens.returnResult(detail, scan);
        assertEquals("4002", text(detail, R.id.checkInDetailRegistrantBib));
        assertTrue(Screens.waitFor(20000, () -> "4002".equals(onStandIn(72005).get("bibNumber").getAsString())));
    }

    @Test
    public void theAnswersShowAndAnUpdateIsSaved() {
        EventHomeActivity home = Screens.openSyncedDashboard("Lakeside Running Club", "Lakeside Spring 10K", "Front desk");
        CheckInActivity search = openCheckIn(home);
        CheckInDetailActivity detail = openDetail(search, "Keller", "Keller, Dan");
        assertEquals("Mia Keller", answerTo(detail, "Emergency Contact Name"));

        detail.findViewById(R.id.header_right_button).performClick();
        Activity update = Screens.nextScreen(RegistrationUpdateActivity.class);
        ((EditText) withHint(update.findViewById(R.id.registrationViewRegistrantLinearLayout), "Emergency Contact Name")).setText("Max Keller");
        update.findViewById(R.id.registrationViewContinueButton).performClick();
        Screens.nextScreen(CheckInDetailActivity.class).onBackPressed();

        // The sync uploads the saved answer.
        assertTrue(Screens.waitFor(20000, () -> onStandIn(60004).get("questions").toString()
                .contains("{\"answer\":\"Max Keller\",\"label\":\"Emergency Contact Name\"}")));
    }

    @Test
    public void withoutACameraTheSearchStillWorks() {
        // Removes the back camera added before each test, before the screen opens.
        ShadowCamera.clearCameraInfo();
        CheckInActivity screen = openCheckIn(harbor());
        // Once the surface is made, the camera start fails: the camera error shows and the scan
        // button is disabled, yet a bib search still works.
        surfaceMade(screen, R.id.checkInQrCodeScan);

        assertEquals(screen.getString(R.string.check_in_camera_error_msg), dialogMessage());
        assertTrue(!screen.findViewById(R.id.checkInScanButton).isEnabled());
        assertEquals(java.util.List.of("Shore, Ed"), search(screen, "3005"));
    }

    @Test
    public void theStatusBadgesOfACheckedInAndACancelledRowDiffer() {
        EventHomeActivity home = Screens.openSyncedDashboard("Lakeside Running Club", "Lakeside Spring 10K", "Front desk");
        CheckInActivity screen = openCheckIn(home);
        // "example.com" matches by email, and its rows include Ava Nguyen, who is checked in, and
        // Finn Murphy, whose registration is cancelled.
        ArrayList<String> rows = search(screen, "example.com");
        ListView list = screen.findViewById(R.id.checkInRegListView);
        // getView builds a fresh row view for each name's position, and the badge background is
        // cast to GradientDrawable to read its colour.
        View checkedIn = list.getAdapter().getView(rows.indexOf("Nguyen, Ava"), null, list).findViewById(R.id.list_item_double_status_text);
        View cancelled = list.getAdapter().getView(rows.indexOf("Murphy, Finn"), null, list).findViewById(R.id.list_item_double_status_text);

        assertNotEquals(((GradientDrawable) checkedIn.getBackground()).getColor().getDefaultColor(),
                ((GradientDrawable) cancelled.getBackground()).getColor().getDefaultColor());
    }

    /** The answer the questions-and-answers screen of a registration's detail shows to the question. */
    private static String answerTo(CheckInDetailActivity detail, String question) {
        detail.findViewById(R.id.checkInViewQuestionButton).performClick();
        Activity answers = Screens.nextScreen(QuestionsAndAnswersActivity.class);
        // If the screen does not show the question, indexOf gives -1, so get(-2) throws instead of
        // returning a wrong answer.
        java.util.List<String> shown = Screens.texts(answers.findViewById(R.id.questionInfoViewLinearLayout));
        answers.onBackPressed();
        // each row: the answer, then its question
        return shown.get(shown.indexOf(question) - 1);
    }

    /**
     * A depth-first search from the given view that returns the first TextView whose hint equals
     * the text, or null if none does.
     */
    private static View withHint(View view, String hint) {
        if (view instanceof TextView && hint.equals(String.valueOf(((TextView) view).getHint()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withHint(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

}
