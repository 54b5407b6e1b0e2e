/*
 * Robolectric tests of three rules of the registration sale, each driven through the real screens
 * with helpers from RegistrationSaleTest. Choosing another country swaps the address questions and
 * applies that country's postal code check. A sold-out add-on row shows a message and adds neither
 * the product nor its waiver. Refusing the camera lets the typed signature alone unlock the
 * signing step. Each test starts from RegistrationSaleTest.prepare on the rule's server data;
 * unlike RegistrationSaleTest, setUp grants no camera permission, so the signing screen has to ask
 * for it.
 */
package com.pelvivio.aps.onsite;

import static com.pelvivio.aps.onsite.RegistrationSaleTest.addonGroups;
import static com.pelvivio.aps.onsite.RegistrationSaleTest.addons;
import static com.pelvivio.aps.onsite.RegistrationSaleTest.choose;
import static com.pelvivio.aps.onsite.RegistrationSaleTest.field;
import static com.pelvivio.aps.onsite.RegistrationSaleTest.fill;
import static com.pelvivio.aps.onsite.RegistrationSaleTest.form;
import static com.pelvivio.aps.onsite.RegistrationSaleTest.subEvents;
import static com.pelvivio.aps.onsite.RegistrationSaleTest.tapRow;
import static com.pelvivio.aps.onsite.RegistrationSaleTest.views;
import static com.pelvivio.aps.onsite.RegistrationSaleTest.waiver;
import static com.pelvivio.aps.onsite.RegistrationSaleTest.working;
import static com.pelvivio.aps.onsite.Screens.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.pelvivio.aps.onsite.activities.RegistrationAddonsActivity;
import com.pelvivio.aps.onsite.activities.RegistrationCreateActivity;
import com.pelvivio.aps.onsite.activities.RegistrationSignatureCaptureActivity;
import com.pelvivio.aps.onsite.activities.RegistrationWaiverSignatureActivity;
import com.pelvivio.aps.onsite.data.RegistrationWaiver;
import com.pelvivio.aps.onsite.data.ShoppingCart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

/** The rules the registration sale rests on: addresses by country, sold-out add-ons, signing without a camera. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationSaleRulesTest {

    /**
     * The rule owns the server whose data prepare edits; JUnit applies it only because the field
     * is public.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Before
    public void setUp() {
        // Only prepare runs here, not RegistrationSaleTest.setUp, so the camera permission stays
        // ungranted for the refusal test.
        RegistrationSaleTest.prepare(standIn.server);
    }

    @After
    public void tearDown() {
        // ShoppingCart keeps a shared instance; destroying it keeps one test's working
        // registration out of the next test.
        ShoppingCart.destroy();
        // prepare registers camera 0 before every test, so it is cleared after each one.
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void anotherCountryBringsItsOwnAddressFieldsAndPostalCodeRule() {
        RegistrationCreateActivity form = form(subEvents());
        fill(form, "Cleo", "Roy", "cleo@example.com");
        field(form, "Emergency Contact Name").setText("Max Roy");
        // The address fields are entered again after this choice because the questions for Canada
        // replace the ones fill answered for Illinois.
        choose(form, "COUNTRY", "Canada");

        List<String> labels = new ArrayList<>();
        // Each spinner's tag is read as text, such as PROVINCE>required, so the list shows which
        // choices the form now holds and whether they are required.
        for (Spinner s : views(form.findViewById(R.id.registrationViewRegistrantLinearLayout), Spinner.class)) {
            labels.add(String.valueOf(s.getTag()));
        }
        assertTrue(labels.toString(), labels.contains("PROVINCE>required"));
        assertFalse(labels.toString(), labels.contains("STATE>required"));
        field(form, "Address").setText("1 Bay St");
        field(form, "City").setText("Toronto");
        choose(form, "PROVINCE", "Ontario");
        // A United States ZIP code in a Canadian address must fail the postal code rule, which
        // gives the same message as a blank field.
        field(form, "Postal code").setText("60601");
        form.findViewById(R.id.registrationViewContinueButton).performClick();
        assertEquals("Please enter Postal code", dialogMessage());
        // The alert is dismissed before the corrected postal code is tried.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        field(form, "Postal code").setText("M5J 2N8");
        form.findViewById(R.id.registrationViewContinueButton).performClick();
        // Reaching the add-on screen means the answers were stored: country code CA, the province
        // kept as the address state, and the postal code field.
        Screens.nextScreen(RegistrationAddonsActivity.class);
        assertEquals("CA Ontario M5J 2N8", working().getAddress().getCountryCode() + " " + working().getAddress().getState()
                + " " + working().getAddress().getAddressField("postalCode"));

        // A country without a state list keeps no state from an earlier one.
        choose(form, "COUNTRY", "United Kingdom");
        // The United Kingdom questions are named Town and Postcode, and the form shows no state
        // choice for this country.
        field(form, "Address").setText("1 Mill Ln");
        field(form, "Town").setText("York");
        field(form, "Postcode").setText("YO1 7HH");
        form.findViewById(R.id.registrationViewContinueButton).performClick();
        Screens.nextScreen(RegistrationAddonsActivity.class);
        // The two spaces come from an empty state between the country code and the postcode, so
        // Ontario was not carried over.
        assertEquals("GB  YO1 7HH", working().getAddress().getCountryCode() + " " + working().getAddress().getState()
                + " " + working().getAddress().getAddressField("postalCode"));
    }

    @Test
    public void aSoldOutAddOnCannotBeChosenNorBringsItsWaiver() {
        // addons fills the whole form for Dana Fox and stops on the add-on screen.
        RegistrationAddonsActivity addons = addons(form(subEvents()), "Dana", "Fox");
        // Row 1 of the first add-on group is sold out; tapping it shows the sold-out message
        // instead of choosing the product.
        tapRow(addonGroups(addons).get(0), 1);
        assertEquals(addons.getString(R.string.event_addons_view_sold_out_message), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        addons.findViewById(R.id.registrationViewContinueButton).performClick();
        // waiver waits until the first waiver screen shows its continue button.
        waiver();
        assertTrue(working().getAddonProducts().isEmpty());
        List<String> waivers = new ArrayList<>();
        for (RegistrationWaiver w : working().getWaivers()) waivers.add(w.getName());
        // Only the base waiver is listed, so the sold-out add-on added no waiver.
        assertEquals(List.of("Release of liability"), waivers);
    }

    @Test
    public void withTheCameraRefusedTheTypedSignatureIsEnough() {
        RegistrationAddonsActivity addons = addons(form(subEvents()), "Eli", "Moss");
        addons.findViewById(R.id.registrationViewContinueButton).performClick();
        // Accepting the only waiver moves on to the signing screen.
        waiver().findViewById(R.id.registrationWaiveViewContinueButton).performClick();
        RegistrationWaiverSignatureActivity sign = Screens.nextScreen(RegistrationWaiverSignatureActivity.class);
        View continueButton = sign.findViewById(R.id.signatureAndSelfieContinueButton);
        ((EditText) sign.findViewById(R.id.registrationWaiverDigitalSignatureEditor)).setText("Eli Moss");
        // The head shot is turned on by prepare and not yet taken, so a typed signature alone
        // leaves continue disabled.
        assertFalse("a head shot is asked for first", continueButton.isEnabled());

        // The user refuses the camera when the app asks for it.
        ShadowActivity.PermissionsRequest request = shadowOf(sign).getLastRequestedPermission();
        // The refusal is delivered by hand with the request code and permissions the screen itself
        // asked for, as the platform would after the user answers.
        sign.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // Idling runs whatever the screen posted in response before the checks below.
        Screens.idle();

        assertEquals(sign.getString(R.string.registration_waiver_camera_permission_disabled), dialogMessage());
        // The head shot group is hidden and the typed signature is now enough to enable continue.
        assertEquals(View.INVISIBLE, sign.findViewById(R.id.registrationWaiverHeadShootGroup).getVisibility());
        assertTrue(continueButton.isEnabled());
        continueButton.performClick();
        Screens.nextScreen(RegistrationSignatureCaptureActivity.class);
        // No head shot is recorded: the file name is empty.
        assertEquals("", working().getWaiverHeadShotFileName());
    }
}
