/*
 * Checks the app's version prompts against the release data held in the local server's JSON, which
 * release edits before the app fetches it. Two tests sign in and reach the organization list,
 * where the check runs. The third test opens the launcher screen and then calls
 * VersionUpgradeManager directly. awaitDialog polls until the latest AlertDialog is showing, so
 * the asynchronous check has answered before any title or message is read.
 */
package com.pelvivio.aps.onsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.pelvivio.aps.onsite.activities.OrganizationListActivity;
import com.pelvivio.aps.onsite.service.VersionUpgradeManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 29: the version checks against the stand-in's release data. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * Overwrites one property of the server's appRelease object. It has to run before the sign-in
     * or check that fetches the release data, or the app reads the values as they were.
     */
    private void release(String key, String value) {
        standIn.server.data.root.getAsJsonObject("appRelease").addProperty(key, value);
    }

    /**
     * Waits up to 10000 ms for a dialog that is both created and showing, then returns it. A
     * failed wait fails the test at the assertTrue.
     */
    private static AlertDialog awaitDialog() {
        assertTrue(Screens.waitFor(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aVersionTheServerNoLongerSupportsShowsTheBlockingDialog() {
        // With the minimum raised to 5.1.0, the test expects the support dialog, with its title
        // and description from resources, and the dialog cannot be cancelled.
        release("minimumSupportedVersion", "5.1.0");
        Screens.signIn("staff@example.com", "Checkin2026");
        OrganizationListActivity orgs = Screens.nextScreen(OrganizationListActivity.class);

        AlertDialog dialog = awaitDialog();
        assertEquals(orgs.getString(R.string.version_support_title), String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals(orgs.getString(R.string.version_support_description), String.valueOf(shadowOf(dialog).getMessage()));
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void aSupportedVersionShowsNoDialog() {
        Screens.signIn("staff@example.com", "Checkin2026");
        Screens.nextScreen(OrganizationListActivity.class);

        // The test waits until the service data records that the version was checked before it
        // asserts that no dialog exists. An absent dialog therefore cannot just mean the check is
        // still running.
        assertTrue(Screens.waitFor(10000, () -> OnSiteApplication.getInstance().getServiceData().isVersionChecked()));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aNewerReleaseIsAnnouncedOnceForItsRule() {
        release("latestVersion", "5.2.0");
        Screens.startFromLauncher();
        // The sign-in screen checks once per process; this JVM may have run it already for another test.
        VersionUpgradeManager.getInstance().checkVersionUpgrade();

        AlertDialog dialog = awaitDialog();
        assertEquals("A new version is available", String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals("Update the app from the store to get the latest fixes.", String.valueOf(shadowOf(dialog).getMessage()));

        // The rule says once: a later check finds its id stored and shows nothing more.
        VersionUpgradeManager.getInstance().checkVersionUpgrade();
        // Gives a second dialog up to 2000 ms to appear and ignores the wait's result. The count
        // of shown dialogs decides, so a count of one means the second check showed nothing.
        Screens.waitFor(2000, () -> ShadowAlertDialog.getShownDialogs().size() > 1);
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    }
}
