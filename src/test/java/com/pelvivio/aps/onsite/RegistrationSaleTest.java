/*
 * Robolectric tests that sell registrations through the app's real screens, from an event
 * dashboard up to the cart, together with the static helpers that RegistrationSaleRulesTest
 * reuses. prepare edits the rule's server data and registers a front camera before each test. The
 * helpers then chain as subEvents, form, fill or addons, waiver and sign; each one clicks a button
 * and takes the next activity from Screens.nextScreen, so a test reads as the path through the
 * screens. views walks a view tree and underlies field, choose, addonGroups and the cart row
 * checks. working reads the registration in progress from the ShoppingCart singleton, which
 * tearDown destroys together with the camera info so that tests share no state.
 */
package com.pelvivio.aps.onsite;

import static com.pelvivio.aps.onsite.Screens.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.hardware.Camera;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvivio.aps.onsite.activities.EventHomeActivity;
import com.pelvivio.aps.onsite.activities.RegistrationAddonsActivity;
import com.pelvivio.aps.onsite.activities.RegistrationCartActivity;
import com.pelvivio.aps.onsite.activities.RegistrationCreateActivity;
import com.pelvivio.aps.onsite.activities.RegistrationSignatureCaptureActivity;
import com.pelvivio.aps.onsite.activities.RegistrationWaiverActivity;
import com.pelvivio.aps.onsite.activities.RegistrationWaiverLinkActivity;
import com.pelvivio.aps.onsite.activities.RegistrationWaiverSignatureActivity;
import com.pelvivio.aps.onsite.activities.SubEventListActivity;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.RegistrationQuestion;
import com.pelvivio.aps.onsite.data.RegistrationWaiver;
import com.pelvivio.aps.onsite.data.ShoppingCart;
import com.pelvivio.aps.onsite.util.TextViewLinkHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.EventsApi;

/** Jobs 9-12: selling registrations from the dashboard up to the cart: sub-events, the form, add-ons, waivers. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationSaleTest {

    /**
     * Its server holds the data that prepare edits before each test.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * The 5K of the Lakeside Spring 10K is made full; its "Front desk" configuration shows the waivers and asks for a
     * head shot and a drawn signature. The device has a front camera.
     */
    static void prepare(standin.StandIn server) {
        // Sets the capacity of sub-event 7102 of event 7001 to the first total that
        // EventsApi.subEventTotals gives for it, so its capacity equals that count; the sub-event
        // list test then expects the second row to be marked sold out.
        for (JsonElement e : EventsApi.event(server.data, 7001).getAsJsonArray("subEvents")) {
            JsonObject subEvent = e.getAsJsonObject();
            if (subEvent.get("id").getAsLong() == 7102) {
                subEvent.addProperty("capacity", EventsApi.subEventTotals(server.data, subEvent)[0]);
            }
        }
        // Only the mobile config with id 9001 is changed: it turns on digital waivers, the
        // registrant's picture and the drawn signature, which sign and the signing tests rely on.
        for (JsonElement c : EventsApi.list(server.data, "mobileConfigs")) {
            JsonObject config = c.getAsJsonObject().getAsJsonObject("config");
            if (c.getAsJsonObject().get("id").getAsLong() != 9001) continue;
            config.addProperty("showDigitalWaivers", true);
            config.getAsJsonObject("registration").addProperty("takePictureOfRegistrant", true);
            config.getAsJsonObject("registration").addProperty("allowFingerPrintSignature", true);
        }
        // A front-facing camera at index 0 lets the signing screens open a preview for
        // takeHeadShot; tearDown clears it again.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
    }

    /** As prepare(), and the app may use the camera. */
    @Before
    public void setUp() {
        prepare(standIn.server);
        // Granting CAMERA here lets the signing screens in these tests take a head shot;
        // RegistrationSaleRulesTest leaves it ungranted.
        shadowOf(OnSiteApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        ShoppingCart.destroy();
        ShadowCamera.clearCameraInfo();
    }

    // ---- driving the screens ----

    static <T extends View> List<T> views(View root, Class<T> type) {
        // Depth-first pre-order: the root comes first if it matches, then each child's subtree in
        // child order, so results follow screen order; a view that is not a ViewGroup ends the
        // recursion.
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    static View questions(Activity form) {
        // The form helpers search only inside the registrant layout, so buttons elsewhere on the
        // screen are not matched.
        return form.findViewById(R.id.registrationViewRegistrantLinearLayout);
    }

    /** The form's text box with this hint (its question's label). */
    static EditText field(Activity form, String hint) {
        // Returns the first EditText whose hint has the same characters as the text; if none
        // matches, the failure includes a description of the whole screen.
        for (EditText e : views(questions(form), EditText.class)) {
            if (hint.contentEquals(e.getHint())) return e;
        }
        throw new AssertionError("no field " + hint + " in\n" + Screens.describe(form));
    }

    /** Picks the option of the form's choice whose label (shown above it) is the text. */
    static void choose(Activity form, String label, String option) {
        for (Spinner s : views(questions(form), Spinner.class)) {
            // A spinner belongs to a label when the texts of its parent's first child contain that
            // label, as with STATE above the state choice; spinners under other labels are
            // skipped.
            if (!Screens.texts(((ViewGroup) s.getParent()).getChildAt(0)).contains(label)) continue;
            for (int i = 0; i < s.getAdapter().getCount(); i++) {
                // Options are compared with equals against the adapter's items, so the option text
                // must match an item exactly.
                if (option.equals(s.getAdapter().getItem(i))) {
                    s.setSelection(i);
                    // Waiting 100 ms lets the form react to the selection, for example by
                    // replacing the address questions after a new country, before the caller looks
                    // at the screen again.
                    Screens.idleFor(100);
                    return;
                }
            }
        }
        throw new AssertionError("no choice " + label + ": " + option + " in\n" + Screens.describe(form));
    }

    /** Taps the date question with this hint and sets the date in the picker that opens. */
    static void pickDate(Activity form, String hint, int year, int month0, int day) {
        for (TextView t : views(questions(form), TextView.class)) {
            // EditTexts are skipped, so the match is a plain TextView with this hint, whose click
            // opens the date picker.
            if (t instanceof EditText || t.getHint() == null || !hint.contentEquals(t.getHint())) continue;
            t.performClick();
            // The picker is taken as the latest dialog, so the click is expected to have opened it
            // already.
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // month0 counts from zero as DatePickerDialog does: fill passes 2, which is stored as
            // 1990-03-14, and 9, which is stored as 2026-10-04.
            picker.updateDate(year, month0, day);
            picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
            Screens.idle();
            return;
        }
        throw new AssertionError("no date " + hint);
    }

    static Registration working() {
        // The registration being built lives in the ShoppingCart instance rather than on a screen,
        // so tests check the stored answers here.
        return ShoppingCart.getInstance().getWorkingRegistration();
    }

    static String answer(Registration registration, String label) {
        // Custom questions are matched by their exact label; the first match's answer is returned.
        for (RegistrationQuestion q : registration.getCustomerQuestions()) {
            if (q.getLabel().equals(label)) return q.getAnswer();
        }
        throw new AssertionError("no question " + label);
    }

    /** From the dashboard of the Lakeside Spring 10K (front desk) to its sub-events. */
    static SubEventListActivity subEvents() {
        // Opens the dashboard with the club, event and configuration names that prepare's edits
        // apply to.
        EventHomeActivity home = Screens.openDashboard("Lakeside Running Club", "Lakeside Spring 10K", "Front desk");
        home.findViewById(R.id.eventHomeRegisterButton).performClick();
        return Screens.nextScreen(SubEventListActivity.class);
    }

    static RegistrationCreateActivity form(Activity subEvents) {
        // form always picks the 10K Run, whose questions fill and the other helpers expect.
        Screens.pick(subEvents, R.id.registerViewSubEventListView, "10K Run");
        return Screens.nextScreen(RegistrationCreateActivity.class);
    }

    /** Answers every question of the 10K form except the emergency contact. */
    static void fill(Activity form, String first, String last, String email) {
        // The email is used as given, so a caller can pass a bad one, as the form test does with
        // ava.example.com.
        field(form, "First name").setText(first);
        field(form, "Last name").setText(last);
        field(form, "Email").setText(email);
        field(form, "Phone").setText("312-555-0142");
        pickDate(form, "Date of birth", 1990, 2, 14);
        ((RadioGroup) form.findViewById(R.id.radioGroupGender)).check(R.id.radioFemale);
        field(form, "Address").setText("12 Shore Rd");
        field(form, "City").setText("Lakeside");
        // Choices are found by the capitalised label shown above them, while text boxes are found
        // by their hints.
        choose(form, "STATE", "Illinois");
        field(form, "ZIP code").setText("60601");
        choose(form, "T-SHIRT SIZE", "M");
        choose(form, "RUNNING CLUB MEMBER", "Yes");
        field(form, "Club name").setText("Lakeside Striders");
        pickDate(form, "Date of your last 10K", 2026, 9, 4);
    }

    static RegistrationAddonsActivity addons(Activity form, String first, String last) {
        fill(form, first, last, first.toLowerCase() + "@example.com");
        field(form, "Emergency Contact Name").setText("Max " + last);
        form.findViewById(R.id.registrationViewContinueButton).performClick();
        return Screens.nextScreen(RegistrationAddonsActivity.class);
    }

    /** The add-on groups' product lists, in screen order. */
    static List<ListView> addonGroups(Activity addons) {
        // Each add-on group on the screen is a ListView inside this layout, so the list index is
        // the group's position on screen.
        return views(addons.findViewById(R.id.eventAddonsViewAddonsLinearLayout), ListView.class);
    }

    static void tapRow(ListView list, int row) {
        // The row view is built fresh from the adapter and passed with its position and id, so the
        // tap reaches the list's item click handling even for a row that is not laid out.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        Screens.idleFor(50);
    }

    private static void addOne(ListView list, int row) {
        // Unlike tapRow, this presses the row's add image, which raises its count by one per
        // press; it uses the laid-out child, so the row must be on screen.
        list.getChildAt(row).findViewById(R.id.addonProductImageAdd).performClick();
        Screens.idleFor(50);
    }

    /** The waiver screen, once it has shown its continue button (after scrolling, or when the text fits). */
    static RegistrationWaiverActivity waiver() {
        RegistrationWaiverActivity waiver = Screens.nextScreen(RegistrationWaiverActivity.class);
        // 400 ms gives the screen time to show continue, whether the text fits or has been
        // scrolled.
        Screens.idleFor(400);
        assertEquals(View.VISIBLE, waiver.findViewById(R.id.registrationWaiveViewContinueButton).getVisibility());
        return waiver;
    }

    /** Opens the front camera's preview of a signing screen (the device creates its surface) and takes the photo. */
    static void takeHeadShot(Activity sign) {
        // The first SurfaceView inside the preview container is taken as the camera preview.
        SurfaceView surface = views(sign.findViewById(R.id.cameraPreviewContainer), SurfaceView.class).get(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Calling surfaceCreated by hand does what the device does when the surface appears; the
        // callback list is copied first so a callback that changes the list cannot disturb the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        Screens.idle();
        // The take button is pressed only after the preview has started and the main looper has
        // idled.
        sign.findViewById(R.id.signatureAndSelfieTakeButton).performClick();
        Screens.idle();
    }

    /** Draws a stroke on the signature pad. */
    static void draw(View pad) {
        // Three events share one down time and are 20 ms apart: down at (20, 40), a move to (80,
        // 20) and up at (140, 60), which make one stroke.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 80, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 140, 60, 0));
    }

    /** Accepts the last waiver shown, signs with a typed signature, a head shot and a drawn signature; returns the cart. */
    private static RegistrationCartActivity sign(RegistrationWaiverActivity lastWaiver, String signature) {
        // The order follows the screens: accept the waiver, type the signature, take the head shot
        // before continuing, draw on the pad, then return each result down the stack.
        lastWaiver.findViewById(R.id.registrationWaiveViewContinueButton).performClick();
        RegistrationWaiverSignatureActivity sign = Screens.nextScreen(RegistrationWaiverSignatureActivity.class);
        ((EditText) sign.findViewById(R.id.registrationWaiverDigitalSignatureEditor)).setText(signature);
        takeHeadShot(sign);
        sign.findViewById(R.id.signatureAndSelfieContinueButton).performClick();
        RegistrationSignatureCaptureActivity pad = Screens.nextScreen(RegistrationSignatureCaptureActivity.class);
        draw(pad.findViewById(R.id.signature_view));
        pad.findViewById(R.id.signatureCaptureContinueButton).performClick();
        // The pad's result goes back to the signing screen, then the signing screen's result goes
        // to the waiver, after which the cart opens.
        Screens.returnResult(sign, pad);
        Screens.returnResult(lastWaiver, sign);
        return Screens.nextScreen(RegistrationCartActivity.class);
    }

    // ---- the jobs ----

    @Test
    public void registerListsTheSubEventsWithPlacesAndMarksTheSoldOutOne() {
        SubEventListActivity subEvents = subEvents();
        ListView list = subEvents.findViewById(R.id.registerViewSubEventListView);
        // The adapter is set once the sub-events have loaded; the wait allows up to 10000 ms.
        Screens.waitFor(10000, () -> list.getAdapter() != null);

        // Rows are built from the adapter at positions 0 and 1, so this checks the list's order
        // rather than the rows laid out on screen.
        View tenK = list.getAdapter().getView(0, null, list);
        View fiveK = list.getAdapter().getView(1, null, list);
        assertEquals("10K Run", ((TextView) tenK.findViewById(R.id.list_item_double_line_first_line_text)).getText().toString());
        assertEquals(View.GONE, tenK.findViewById(R.id.sold_out_text).getVisibility());
        assertEquals("5K Fun Run", ((TextView) fiveK.findViewById(R.id.list_item_double_line_first_line_text)).getText().toString());
        assertEquals(View.VISIBLE, fiveK.findViewById(R.id.sold_out_text).getVisibility());

        Screens.pick(subEvents, R.id.registerViewSubEventListView, "5K Fun Run");
        // A null from Screens.next shows that no screen opened within 1000 ms of tapping the
        // sold-out row.
        assertNull("a sold-out sub-event can't be chosen", Screens.next(1000));
        Screens.pick(subEvents, R.id.registerViewSubEventListView, "10K Run");
        Screens.nextScreen(RegistrationCreateActivity.class);
    }

    @Test
    public void theFormTakesEveryQuestionTypeAndRejectsABlankRequiredFieldAndABadEmail() {
        RegistrationCreateActivity form = form(subEvents());
        // ava.example.com has no @ sign, and the emergency contact is still blank.
        fill(form, "Ava", "Stone", "ava.example.com");
        form.findViewById(R.id.registrationViewContinueButton).performClick();

        // Both problems are reported in one alert, one per line, and no screen follows.
        assertEquals("Please enter Email\nPlease enter Emergency Contact Name", dialogMessage());
        assertNull(Screens.next(500));

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        field(form, "Email").setText("ava@example.com");
        field(form, "Emergency Contact Name").setText("Max Stone");
        form.findViewById(R.id.registrationViewContinueButton).performClick();
        Screens.nextScreen(RegistrationAddonsActivity.class);

        Registration ava = working();
        // The date picked with month0 2 is stored as 1990-03-14, and the checked radio button as
        // FEMALE.
        assertEquals("Ava Stone ava@example.com 1990-03-14 FEMALE", ava.getFirstName() + " " + ava.getLastName() + " "
                + ava.getEmailAddress() + " " + ava.getDobString() + " " + ava.getGender());
        assertEquals("Illinois 60601", ava.getAddress().getState() + " " + ava.getAddress().getAddressField("postalCode"));
        assertEquals("312-555-0142", answer(ava, "Phone"));
        assertEquals("Max Stone", answer(ava, "Emergency Contact Name"));
        assertEquals("Lakeside Striders", answer(ava, "Club name"));
        assertEquals("2026-10-04", answer(ava, "Date of your last 10K"));
        // Included products map product to count: one of 8112 here, while the edit test, which
        // changes T-SHIRT SIZE from M to L, expects 8113 instead.
        assertEquals(Map.of(8112L, 1), ava.getIncludedProducts());
    }

    @Test
    public void aCartEntryIsEditedWithItsAnswersShownAgain() {
        RegistrationAddonsActivity addons = addons(form(subEvents()), "Ava", "Stone");
        addons.findViewById(R.id.registrationViewContinueButton).performClick();
        RegistrationCartActivity cart = sign(waiver(), "Ava Stone");

        cart.findViewById(R.id.registration_edit_button).performClick();
        com.pelvivio.aps.onsite.activities.RegistrationEditActivity edit =
                Screens.nextScreen(com.pelvivio.aps.onsite.activities.RegistrationEditActivity.class);
        assertEquals("Stone", field(edit, "Last name").getText().toString());
        assertEquals("Lakeside Striders", field(edit, "Club name").getText().toString());
        // Picking Yes again must not repeat the question or its Club name field; the two frequency
        // counts below check this.
        choose(edit, "RUNNING CLUB MEMBER", "Yes");
        List<String> texts = Screens.texts(questions(edit));
        List<String> hints = new ArrayList<>();
        for (EditText e : views(questions(edit), EditText.class)) hints.add(String.valueOf(e.getHint()));
        assertEquals(1, java.util.Collections.frequency(texts, "RUNNING CLUB MEMBER"));
        assertEquals(1, java.util.Collections.frequency(hints, "Club name"));
        field(edit, "Last name").setText("Stone-Hill");
        choose(edit, "T-SHIRT SIZE", "L");
        edit.findViewById(R.id.registrationViewContinueButton).performClick();
        // The add-on screen is passed without choosing anything.
        Screens.nextScreen(RegistrationAddonsActivity.class).findViewById(R.id.registrationViewContinueButton).performClick();
        // Signed before: the typed signature, the head shot and the drawn signature are kept and only confirmed.
        RegistrationWaiverActivity release = waiver();
        release.findViewById(R.id.registrationWaiveViewContinueButton).performClick();
        RegistrationWaiverSignatureActivity sign = Screens.nextScreen(RegistrationWaiverSignatureActivity.class);
        // The earlier typed signature is shown again, and continue is pressed without taking a new
        // head shot.
        assertEquals("Ava Stone", ((EditText) sign.findViewById(R.id.registrationWaiverDigitalSignatureEditor)).getText().toString());
        sign.findViewById(R.id.signatureAndSelfieContinueButton).performClick();
        RegistrationSignatureCaptureActivity pad = Screens.nextScreen(RegistrationSignatureCaptureActivity.class);
        // Continue on the pad is pressed without drawing again.
        pad.findViewById(R.id.signatureCaptureContinueButton).performClick();
        Screens.returnResult(sign, pad);
        Screens.returnResult(release, sign);
        Screens.nextScreen(RegistrationCartActivity.class);

        // Editing replaces the entry: the cart still holds one registration, now with the new last
        // name and 8113 for size L.
        assertEquals(1, ShoppingCart.getInstance().getRegistrations().size());
        Registration ava = ShoppingCart.getInstance().getRegistrations().get(0);
        assertEquals("Ava Stone-Hill", ava.getFirstName() + " " + ava.getLastName());
        assertEquals(Map.of(8113L, 1), ava.getIncludedProducts());
    }

    @Test
    public void chosenAddOnsGoWithTheRegistrationAndBringTheirWaiver() {
        RegistrationAddonsActivity addons = addons(form(subEvents()), "Ava", "Stone");
        List<ListView> groups = addonGroups(addons);
        // A tap chooses row 0 of the first group, while the product in the second group is added
        // twice with its add image.
        tapRow(groups.get(0), 0);
        addOne(groups.get(1), 0);
        addOne(groups.get(1), 0);
        assertEquals("2", ((TextView) groups.get(1).getChildAt(0).findViewById(R.id.addonProductCount)).getText().toString());

        addons.findViewById(R.id.registrationViewContinueButton).performClick();
        waiver();

        // Chosen add-ons map product to count: 8121 once from the tap and 8131 twice from the add
        // image.
        assertEquals(Map.of(8121L, 1, 8131L, 2), working().getAddonProducts());
        List<String> waivers = new ArrayList<>();
        for (RegistrationWaiver w : working().getWaivers()) waivers.add(w.getName());
        // The chosen add-on brings a second waiver, listed after the base one.
        assertEquals(List.of("Release of liability", "Massage consent"), waivers);
    }

    @Test
    public void twoRegistrantsSignTheirWaiversAndReachTheCartWithTheirAddOns() {
        RegistrationAddonsActivity addons = addons(form(subEvents()), "Ava", "Stone");
        tapRow(addonGroups(addons).get(0), 0);
        addons.findViewById(R.id.registrationViewContinueButton).performClick();

        RegistrationWaiverActivity release = waiver();
        assertEquals("Release of liability", ((TextView) release.findViewById(R.id.header_context_title)).getText().toString());
        // Robolectric's text layout can't map a touch to a character: the link handler gets the tap of the link.
        Spanned text = (Spanned) ((TextView) release.findViewById(R.id.registrationWaiver)).getText();
        // The first URL span in the waiver text is the link that is followed.
        URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
        ((TextViewLinkHandler) ((TextView) release.findViewById(R.id.registrationWaiver)).getMovementMethod()).onLinkClick(link.getURL());
        RegistrationWaiverLinkActivity page = Screens.nextScreen(RegistrationWaiverLinkActivity.class);
        // The page loads from the local server on standin.StandIn.PORT at the link's path.
        assertEquals("http://127.0.0.1:" + standin.StandIn.PORT + "/waiver-pages/course-rules",
                shadowOf((WebView) page.findViewById(R.id.registrationWaiverLinkView)).getLastLoadedUrl());
        // Going back returns to the first waiver so that it can be accepted.
        page.onBackPressed();

        release.findViewById(R.id.registrationWaiveViewContinueButton).performClick();
        // Accepting the first waiver opens the add-on's waiver; only the last waiver shown leads
        // to signing.
        RegistrationWaiverActivity consent = waiver();
        assertEquals("Massage consent", ((TextView) consent.findViewById(R.id.header_context_title)).getText().toString());
        RegistrationCartActivity cart = sign(consent, "Ava Stone");

        Registration ava = ShoppingCart.getInstance().getRegistrations().get(0);
        assertEquals("Ava Stone", ava.getWaiverSignature());
        // The head shot and the drawn signature are saved as files in the event's waiver image
        // directory, under the names kept in the registration.
        File photos = OnSiteApplication.getInstance().getModelManager().getEventModel().getWaiverImageDirectoryFile();
        assertTrue(new File(photos, ava.getWaiverHeadShotFileName()).isFile());
        assertTrue(new File(photos, ava.getWaiverFingerPrintFileName()).isFile());

        // Adding another registration opens the sub-event list again, while the cart keeps Ava's
        // entry.
        cart.findViewById(R.id.cartViewAddRegButton).performClick();
        addons = addons(form(Screens.nextScreen(SubEventListActivity.class)), "Ben", "Reyes");
        addOne(addonGroups(addons).get(1), 0);
        addons.findViewById(R.id.registrationViewContinueButton).performClick();
        cart = sign(waiver(), "Ben Reyes");

        List<String> rows = new ArrayList<>();
        // Each registration in the cart has its own product ListView whose parent holds the name,
        // so every row joins the name and the product lines with " | ".
        for (ListView products : views(cart.findViewById(R.id.cartViewProductsLinearLayout), ListView.class)) {
            View registration = (View) products.getParent();
            StringBuilder row = new StringBuilder(((TextView) registration.findViewById(R.id.registration_name)).getText());
            for (int i = 0; i < products.getAdapter().getCount(); i++) {
                row.append(" | ").append(((TextView) products.getAdapter().getView(i, null, products)
                        .findViewById(R.id.list_item_double_line_first_line_text)).getText());
            }
            rows.add(row.toString());
        }
        // Each registrant's own add-on follows the 10K entry and the T-shirt size from fill.
        assertEquals(List.of("Ava Stone | 10K Run - 10K | T-shirt size - M | Post-race massage - 15 minutes",
                "Ben Reyes | 10K Run - 10K | T-shirt size - M | Pasta dinner - Dinner ticket"), rows);
    }
}
