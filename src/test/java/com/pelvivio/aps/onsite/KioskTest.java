/*
 * Drives the kiosk lock screen under Robolectric against the server of StandInRule. Each test
 * signs in to an event, opens the lock screen and feeds it password pairs through submit, then
 * reads the next started screen, the dialog message and the application's kiosk-password flag. The
 * first test locks the app, goes back from kiosk home to the unlock form, and tries a wrong
 * password and then the right one. The second test shows that a mismatched or empty pair leaves
 * the app unlocked and opens no screen.
 */
package com.pelvivio.aps.onsite;

import static com.pelvivio.aps.onsite.Screens.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.pelvivio.aps.onsite.activities.EventHomeActivity;
import com.pelvivio.aps.onsite.activities.KioskHomeActivity;
import com.pelvivio.aps.onsite.activities.KioskLockUnLockActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Kiosk lock, kiosk home and unlock (job 25). */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {

    /**
     * JUnit builds a new test instance, and so a new rule, for each test method.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * Fills both fields and clicks the lock/unlock button, then lets the main looper settle
     * through Screens.idle, so the dialog or next activity the click causes is in place before the
     * caller asserts.
     */
    private static void submit(Activity lock, String password, String confirmation) {
        ((EditText) lock.findViewById(R.id.kioskSettingPasswordEditText)).setText(password);
        ((EditText) lock.findViewById(R.id.kioskConfirmEditText)).setText(confirmation);
        lock.findViewById(R.id.kioskSettingLockUnLockButton).performClick();
        Screens.idle();
    }

    @Test
    public void aPasswordLocksIntoKioskHomeAndOnlyTheRightOneUnlocks() {
        Screens.signInToEvent();
        OnSiteApplication app = OnSiteApplication.getInstance();
        Activity lock = Screens.start(KioskLockUnLockActivity.class);
        submit(lock, "Kiosk2026", "Kiosk2026");

        Activity home = Screens.next(3000);
        assertEquals(KioskHomeActivity.class, home.getClass());
        assertTrue(app.hasKioskPassword());
        // Back on the kiosk home leads only to the unlock screen.
        home.onBackPressed();
        Activity unlock = Screens.next(3000);
        assertEquals(KioskLockUnLockActivity.class, unlock.getClass());
        // The unlock form hides the confirmation field, so the tests pass an empty confirmation
        // from here on.
        assertEquals(View.GONE, unlock.findViewById(R.id.kioskConfirmLayout).getVisibility());

        submit(unlock, "Kiosk2025", "");
        assertEquals(unlock.getString(R.string.kiosk_setting_incorrect_password_desc), dialogMessage());
        // peekNextStartedActivity leaves the queue untouched, so this proves a wrong password
        // started no activity at all.
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertTrue(app.hasKioskPassword());

        submit(unlock, "Kiosk2026", "");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(EventHomeActivity.class.getName(), opened.getComponent().getClassName());
        // Masking out the other flags lets the check hold whatever else the app sets on the
        // intent.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, opened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The right password clears the stored kiosk password as the app leaves kiosk mode.
        assertFalse(app.hasKioskPassword());
    }

    @Test
    public void aLockWithoutAMatchingConfirmationIsRefused() {
        Screens.signInToEvent();
        Activity lock = Screens.start(KioskLockUnLockActivity.class);

        submit(lock, "Kiosk2026", "Kiosk2062");
        assertEquals(lock.getString(R.string.kiosk_setting_password_not_match_desc), dialogMessage());
        // An empty pair matches itself, so this reaches the empty-password refusal rather than the
        // mismatch one.
        submit(lock, "", "");
        assertEquals(lock.getString(R.string.kiosk_setting_invalid_password_desc), dialogMessage());

        assertFalse(OnSiteApplication.getInstance().hasKioskPassword());
        assertNull(shadowOf(OnSiteApplication.getInstance()).peekNextStartedActivity());
    }
}
