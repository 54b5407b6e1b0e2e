/*
 * Drives the registration sale from the add-ons screen through the cart, the payment screen and
 * processing, against the server of StandInRule and its billing record. Static helpers build carts
 * of one or two registrants on top of RegistrationSaleTest's form helpers. They walk the screens
 * the app opens with reach and Screens.nextScreen, and they read texts and dialogs. The tests then
 * check the prices and refusals from the server, the stored registrations and charges, and the
 * automatic check-in after a cash sale. PageWebView shadows WebView so that
 * Screens.playCardEncryptionPage can act for the card page, and the shopping cart singleton is
 * destroyed after each test.
 */
package com.pelvivio.aps.onsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvivio.aps.onsite.activities.CheckInCompletedActivity;
import com.pelvivio.aps.onsite.activities.PaymentActivity;
import com.pelvivio.aps.onsite.activities.RegistrationAddonsActivity;
import com.pelvivio.aps.onsite.activities.RegistrationCartActivity;
import com.pelvivio.aps.onsite.activities.RegistrationCompleteActivity;
import com.pelvivio.aps.onsite.activities.RegistrationProcessingActivity;
import com.pelvivio.aps.onsite.activities.SubEventListActivity;
import com.pelvivio.aps.onsite.data.ShoppingCart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import io.card.payment.CreditCard;
import standin.EventsApi;

/** Jobs 13-15: the cart priced by the server, payment by cash or card, processing, and the complete screen's auto check-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class RegistrationPaymentTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    @Before
    public void setUp() {
        // Clears the WebView kept by an earlier test, so playCardEncryptionPage acts on a page
        // this test loaded.
        PageWebView.last = null;
    }

    @After
    public void tearDown() {
        // The cart is a singleton that outlives the test's activities; destroying it keeps one
        // test's registrations out of the next.
        ShoppingCart.destroy();
    }

    // ---- driving the screens ----

    /** Follows the screens the app opens until the one of the given class. */
    static <T extends Activity> T reach(Class<T> cls) {
        // Follows up to five screens, waiting up to 10 seconds for each. A null from Screens.next
        // ends the walk early, and either way the failure names the class that was never reached.
        for (int i = 0; i < 5; i++) {
            Activity next = Screens.next(10000);
            if (next == null) break;
            if (next.getClass() == cls) return cls.cast(next);
        }
        throw new AssertionError("never reached " + cls.getSimpleName());
    }

    /** From the add-ons screen on: no add-on chosen, or the first product of the given group; returns the cart. */
    static RegistrationCartActivity toCart(RegistrationAddonsActivity addons, int group) {
        // group indexes the add-on groups shown on the add-ons screen; callers pass -1 to skip the
        // tap.
        if (group >= 0) RegistrationSaleTest.tapRow(RegistrationSaleTest.addonGroups(addons).get(group), 0);
        addons.findViewById(R.id.registrationViewContinueButton).performClick();
        // Returns only after priced, so callers read a cart that holds either its server price or
        // an error dialog.
        return priced(reach(RegistrationCartActivity.class));
    }

    static RegistrationCartActivity priced(RegistrationCartActivity cart) {
        // The wait ends on either outcome: an enabled checkout button or a showing dialog. Its
        // result is ignored, so after a timeout the cart is still returned and the assertions that
        // follow fail instead.
        Screens.waitFor(10000, () -> cart.findViewById(R.id.cartViewCheckoutButton).isEnabled()
                || ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return cart;
    }

    /** Ava Stone with a post-race massage and Ben Reyes with no add-on, both in the 10K. */
    static RegistrationCartActivity cartOfTwo() {
        // The first registrant takes add-on group 0. The cart's add-registration button then opens
        // the sub-event list again for the second registrant.
        RegistrationCartActivity cart = toCart(RegistrationSaleTest.addons(RegistrationSaleTest.form(RegistrationSaleTest.subEvents()), "Ava", "Stone"), 0);
        cart.findViewById(R.id.cartViewAddRegButton).performClick();
        return toCart(RegistrationSaleTest.addons(RegistrationSaleTest.form(Screens.nextScreen(SubEventListActivity.class)), "Ben", "Reyes"), -1);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void coupon(RegistrationCartActivity cart, String code) {
        EditText field = cart.findViewById(R.id.cartViewCouponEditText);
        field.setText(code);
        // Sending the editor action acts as the keyboard's done key, which submits the code;
        // priced then waits for the new price or a dialog.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        priced(cart);
    }

    static String dialog() {
        // Remembers the dialog showing now and waits for a different one, so a message left over
        // from an earlier step is not read again; String.valueOf turns a null message into the
        // text "null".
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Screens.waitFor(15000, () -> ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    static PaymentActivity payByCard(RegistrationCartActivity cart) {
        ((android.widget.RadioButton) cart.findViewById(R.id.radioCreditCard)).setChecked(true);
        cart.findViewById(R.id.cartViewCheckoutButton).performClick();
        return Screens.nextScreen(PaymentActivity.class);
    }

    /** Holds a card up to the scanner (card.io, a device) that the scan button opens, and hands its reading back. */
    static void scan(PaymentActivity payment, CreditCard card) {
        // The card is set before the scan button opens CardIOActivity, and returnResult hands that
        // activity's result back to the payment screen.
        io.card.payment.CardIOActivity.holdUpCard(card);
        payment.findViewById(R.id.paymentViewScanCardButton).performClick();
        Screens.returnResult(payment, Screens.nextScreen(io.card.payment.CardIOActivity.class));
    }

    private List<JsonObject> stored(String lastName) {
        List<JsonObject> found = new ArrayList<>();
        synchronized (standIn.server.data) {
            // Reads while holding the server's data lock; EventsApi.list gives the registrations
            // array of that data.
            for (JsonElement e : EventsApi.list(standIn.server.data, "registrations")) {
                if (lastName.equals(e.getAsJsonObject().get("lastName").getAsString())) found.add(e.getAsJsonObject());
            }
        }
        return found;
    }

    private void autoCheckIn() {
        for (JsonElement c : EventsApi.list(standIn.server.data, "mobileConfigs")) {
            // Only configuration 9001 changes: auto check-in is turned on and the bib-number
            // requirement is dropped, so the registrants can be checked in as soon as the sale
            // completes.
            if (c.getAsJsonObject().get("id").getAsLong() != 9001) continue;
            c.getAsJsonObject().getAsJsonObject("config").addProperty("autoCheckin", true);
            c.getAsJsonObject().getAsJsonObject("config").addProperty("requireBibNumAssignedBeforeCheckin", false);
        }
    }

    // ---- the jobs ----

    @Test
    public void aCartOfTwoIsPricedByTheServerTakesACouponAndRefusesABadOne() {
        RegistrationCartActivity cart = cartOfTwo();
        // Server prices: 110.00 for the two registrants, plus a 5.00 processing fee, giving
        // 115.00.
        assertEquals("USD 110.00", text(cart, R.id.cartViewSubTotalTextView));
        assertEquals("USD 5.00", text(cart, R.id.cartViewProcessingFeeTextView));
        assertEquals("USD 115.00", text(cart, R.id.cartViewTotalTextView));

        coupon(cart, "AUTUMN50");
        // AUTUMN50 is refused as a pricing error; the cart is priced again once the dialog is
        // dismissed.
        assertEquals("The price could not be loaded. Please try again.", dialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        priced(cart);

        coupon(cart, "SPRING10");
        // SPRING10 takes 20.00 off: 115.00 - 20.00 = 95.00.
        assertEquals("USD -20.00", text(cart, R.id.cartViewDiscountTextView));
        assertEquals("USD 95.00", text(cart, R.id.cartViewTotalTextView));
    }

    @Test
    public void aSoldOutSubEventIsRefusedAtPricing() {
        RegistrationAddonsActivity addons = RegistrationSaleTest.addons(RegistrationSaleTest.form(RegistrationSaleTest.subEvents()), "Ava", "Stone");
        // Meanwhile another device sells the 10K's last places.
        JsonObject tenK = EventsApi.event(standIn.server.data, 7001).getAsJsonArray("subEvents").get(0).getAsJsonObject();
        // Setting the capacity to the first figure subEventTotals reports leaves no free place, so
        // pricing this new registration fails.
        tenK.addProperty("capacity", EventsApi.subEventTotals(standIn.server.data, tenK)[0]);
        RegistrationCartActivity cart = toCart(addons, -1);

        assertEquals("10K Run - 10K is sold out.", dialog());
        assertFalse(cart.findViewById(R.id.cartViewCheckoutButton).isEnabled());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dismissing the sold-out dialog empties the cart and returns to the sub-event list with
        // auto-select turned off.
        assertTrue(Screens.nextScreen(SubEventListActivity.class).getIntent().getBooleanExtra("EXTRA_NO_AUTO_SELECT", false));
        assertTrue(ShoppingCart.getInstance().getRegistrations().isEmpty());
    }

    @Test
    public void paidInCashTheRegistrantsAreStoredAndCheckedInAutomatically() {
        autoCheckIn();
        RegistrationCartActivity cart = cartOfTwo();
        ((android.widget.RadioButton) cart.findViewById(R.id.radioCash)).setChecked(true);
        // A cash sale shows 110.00, because the 5.00 processing fee in the card total is not
        // added.
        assertEquals("USD 110.00", text(cart, R.id.cartViewTotalTextView));
        cart.findViewById(R.id.cartViewCheckoutButton).performClick();

        Screens.nextScreen(RegistrationProcessingActivity.class);
        Screens.nextScreen(RegistrationCompleteActivity.class);
        Activity done = Screens.nextScreen(CheckInCompletedActivity.class);
        // The extra marks that the check-in screen was reached through auto check-in.
        assertTrue(done.getIntent().getBooleanExtra("EXTRA_FROM_AUTO_CHECK_IN", false));

        assertEquals(1, stored("Stone").size());
        JsonObject ben = stored("Reyes").get(0);
        // Ben's record carries 7101 as its event id and the date of birth entered on the form.
        assertEquals("Ben 7101 1990-03-14", ben.get("firstName").getAsString() + " " + ben.get("eventId") + " " + ben.get("dob").getAsString());
        // The check-ins made on the device reach the server through the registrations sync.
        assertTrue(Screens.waitFor(30000, () -> stored("Stone").get(0).get("checkedIn").getAsBoolean()
                && stored("Reyes").get(0).get("checkedIn").getAsBoolean()));
        // The dashboard of the app's next start counts them.
        List<String> totals = EventDashboardTest.totals(Screens.awaitReport((com.pelvivio.aps.onsite.activities.EventHomeActivity) Screens.startAgain(done)));
        // Two of the dashboard totals, read after the app starts again from the done screen, must
        // now show 9 and 5.
        assertEquals(List.of("9 / ", "5 / "), List.of(totals.get(0), totals.get(3)));
    }

    @Test
    public void aCardFailingTheAppsCheckIsRefusedAndAScannedOneIsDeclinedByBilling() {
        PaymentActivity payment = payByCard(cartOfTwo());
        assertEquals("AVA STONE", text(payment, R.id.paymentNameOnCardEditText));
        ((EditText) payment.findViewById(R.id.paymentCardNumberEditText)).setText("4111111111111112");
        ((EditText) payment.findViewById(R.id.paymentCvvEditText)).setText("123");
        payment.findViewById(R.id.paymentViewContinueButton).performClick();
        assertEquals("Please enter Card number\nPlease enter Expiration date", dialog());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        scan(payment, new CreditCard("4242424242424242", 11, 2030, "321", null, null));
        // The scan fills the number and expiry, but the CVV field still holds the 123 typed
        // earlier rather than the card's 321.
        assertEquals("4242424242424242 11/2030 123", text(payment, R.id.paymentCardNumberEditText) + " "
                + text(payment, R.id.paymentExpirationDateTextView) + " " + text(payment, R.id.paymentCvvEditText));
        payment.findViewById(R.id.paymentViewContinueButton).performClick();
        Screens.nextScreen(RegistrationProcessingActivity.class);
        // Robolectric runs no page script, so the test plays the card page's part before the
        // charge goes to billing.
        Screens.playCardEncryptionPage();

        assertEquals("The card was declined. Please check the card details.", dialog());
        // Billing records the declined charge as card type, last four digits, 115.0 including the
        // fee, and approved false; no registration is stored.
        JsonObject charge = standIn.server.billing.charges.get(0);
        assertEquals("VISA 4242 115.0 false", charge.get("cardType").getAsString() + " " + charge.get("last4").getAsString() + " "
                + charge.get("amount") + " " + charge.get("approved"));
        assertTrue(stored("Stone").isEmpty());
    }

    @Test
    public void leavingTheCardScreenUntouchedAsksNoConfirmation() {
        PaymentActivity payment = payByCard(toCart(RegistrationSaleTest.addons(RegistrationSaleTest.form(RegistrationSaleTest.subEvents()), "Ava", "Stone"), -1));
        payment.onBackPressed();

        // With the fields untouched, back finishes the screen without a dialog.
        assertTrue(payment.isFinishing());
    }

    @Test
    public void withBillingPaidTheCardPathCompletes() {
        // Billing approves the charges in this test.
        standIn.server.billing.paid = true;
        PaymentActivity payment = payByCard(cartOfTwo());
        scan(payment, new CreditCard("5555555555554444", 3, 2029, "580", null, null));
        ((EditText) payment.findViewById(R.id.paymentCvvEditText)).setText("580");
        payment.findViewById(R.id.paymentViewContinueButton).performClick();
        Screens.nextScreen(RegistrationProcessingActivity.class);
        Screens.playCardEncryptionPage();

        RegistrationCompleteActivity complete = Screens.nextScreen(RegistrationCompleteActivity.class);
        assertEquals("THANK YOU", text(complete, R.id.header_title));
        // A paid card sale stores the registrants, Reyes exactly once.
        assertEquals(1, stored("Reyes").size());
        assertTrue(standIn.server.billing.charges.get(0).get("approved").getAsBoolean());
    }
}
