package com.pelvivio.aps.onsite;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: `mvn -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false` starts the app
 * under Robolectric from its launcher and prints what the screen shows. Not one of the tests (its name is not a
 * test name).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void showFirstScreen() {
        Activity screen = Screens.startFromLauncher();
        System.out.println(Screens.describe(screen));
    }
}
