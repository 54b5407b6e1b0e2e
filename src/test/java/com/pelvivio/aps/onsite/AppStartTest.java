/*
 * A Robolectric check that a fresh launch passes the splash screen and lands on sign-in, with the
 * email and password fields present.
 */
package com.pelvivio.aps.onsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.EditText;

import com.pelvivio.aps.onsite.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartLeadsFromLauncherThroughSplashToSignIn() {
        Activity screen = Screens.startFromLauncher();

        assertEquals(LoginActivity.class, screen.getClass());
        // The casts make a view of the wrong type fail with a ClassCastException, instead of
        // passing as non-null.
        assertNotNull((EditText) screen.findViewById(R.id.loginEmailAddressEditText));
        assertNotNull((EditText) screen.findViewById(R.id.loginPasswordEditText));
    }
}
