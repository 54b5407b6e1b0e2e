/*
 * Drives the app's sign-in and reset-password screens end to end under Robolectric, against the
 * local server that StandInRule starts for each test. Each test fills a screen through the Screens
 * helpers and then checks one of three results: the activity that opens next, the user session's
 * state, or the message of the latest dialog. The resetPassword helper covers the path from the
 * launcher's sign-in screen through its forgot-password link to the reset form.
 */
package com.pelvivio.aps.onsite;

import static com.pelvivio.aps.onsite.Screens.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.pelvivio.aps.onsite.activities.ForgetPasswordActivity;
import com.pelvivio.aps.onsite.activities.LoginActivity;
import com.pelvivio.aps.onsite.activities.OrganizationListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import onsite.module.user.UserSession;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Before and after every test the rule calls Screens.stopApp, and it starts a fresh server
     * before the test and stops it after. A sign-in or a stored login from one test therefore
     * never reaches the next.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void rightPasswordOpensTheOrganizationList() {
        Screens.signIn("staff@example.com", "Checkin2026");

        // Waits up to 10000 ms for the activity launched after sign-in. The assertNotNull comes
        // first so that an empty result fails with its own message rather than as a
        // NullPointerException from getClass.
        Activity next = Screens.next(10000);
        assertNotNull(next);
        assertEquals(OrganizationListActivity.class, next.getClass());
        assertTrue(UserSession.getInstance().isAuthValid());
    }

    @Test
    public void theSignInScreenShownAgainHasTheEmailButTheStoredPasswordIsNotReadable() {
        Screens.signIn("staff@example.com", "Checkin2026");
        assertNotNull(Screens.next(10000));

        // Opening the sign-in screen a second time shows what it restores from the earlier
        // sign-in. The email is filled in and the password field is empty. The value stored under
        // last_login_pass must differ from the typed password, so the password is not kept as it
        // was typed.
        Activity again = Screens.start(LoginActivity.class);
        assertEquals("staff@example.com", ((EditText) again.findViewById(R.id.loginEmailAddressEditText)).getText().toString());
        assertEquals("", ((EditText) again.findViewById(R.id.loginPasswordEditText)).getText().toString());
        assertNotEquals("Checkin2026", OnSiteApplication.getInstance().getService().getLocalDataStorage()
                .getFromAppLocal("last_login_pass"));
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        Screens.signIn("staff@example.com", "Wrong2026");

        // The expected text is the server's own wording, shown unchanged as the dialog message.
        assertEquals("The email address or password is incorrect.", dialogMessage());
    }

    @Test
    public void anEmptyPasswordIsTheOnlyFieldNamed() {
        Screens.signIn("staff@example.com", "");

        // With the email given and only the password empty, the message names the password field
        // alone.
        assertEquals("Password cannot be blank.", dialogMessage());
    }

    @Test
    public void weakPasswordOffersReset() {
        Activity login = Screens.signIn("weak@example.com", "abc");

        // The weak-password message comes from the app's string resources. Tapping the dialog's
        // positive button must open the forgot-password screen within 3000 ms.
        assertEquals(login.getString(R.string.passport_error_insufficient_pwd_strength_message), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(ForgetPasswordActivity.class, Screens.next(3000).getClass());
    }

    /**
     * Starts the sign-in screen as the launcher does, follows its forgot-password link, types the
     * email into the reset form and taps reset. It returns the reset screen so callers can compare
     * the dialog with that screen's string resources.
     */
    private Activity resetPassword(String email) {
        Activity login = Screens.startFromLauncher();
        login.findViewById(R.id.loginForgetPasswordTextView).performClick();
        Activity reset = Screens.next(3000);
        assertEquals(ForgetPasswordActivity.class, reset.getClass());
        ((EditText) reset.findViewById(R.id.forgetPasswordEmailAddressEditText)).setText(email);
        reset.findViewById(R.id.forgetPasswordResetButton).performClick();
        return reset;
    }

    @Test
    public void resetPasswordOfAKnownEmailSucceeds() {
        Activity reset = resetPassword("staff@example.com");

        assertEquals(reset.getString(R.string.Forget_password_reset_success_message), dialogMessage());
    }

    @Test
    public void resetPasswordOfAnUnknownEmailShowsWhy() {
        Activity reset = resetPassword("nobody@example.com");

        assertEquals(reset.getString(R.string.passport_error_email_address_not_found), dialogMessage());
    }
}
