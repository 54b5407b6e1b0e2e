package com.pelvivio.aps.onsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.pelvivio.aps.onsite.activities.DiagnosticActivity;
import com.pelvivio.aps.onsite.activities.SettingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Diagnostics (job 27): opened from settings after the login password; log and database zips go to the SFTP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * Polls up to 30000 ms for the latest dialog to be showing and returns it whatever the
     * outcome, so after a timeout the result can be null or a dialog that is not showing.
     */
    private static AlertDialog shownDialog() {
        Screens.waitFor(30000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The prompt is a dialog whose text field carries the registrationWaiverSignature id. After
     * the positive button, idle lets the resulting dialog or screen start before the caller looks.
     */
    private static Activity settingsWithPassword(String password) {
        Screens.signInToEvent();
        Activity settings = Screens.start(SettingActivity.class);
        settings.findViewById(R.id.settingViewDiagnostic).performClick();
        AlertDialog prompt = shownDialog();
        ((EditText) prompt.findViewById(R.id.registrationWaiverSignature)).setText(password);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        return settings;
    }

    @Test
    public void theWrongPasswordIsRefused() {
        Activity settings = settingsWithPassword("Wrong2026");

        assertEquals(settings.getString(R.string.kiosk_setting_incorrect_password_desc),
                String.valueOf(shadowOf(shownDialog()).getMessage()));
        // No started activity is queued, so a refused password keeps the user on settings.
        assertNull(shadowOf(settings).peekNextStartedActivity());
    }

    /**
     * Resetting first clears the earlier dialog, so shownDialog waits for the one this button
     * raises instead of returning the previous message.
     */
    private static String send(Activity diagnostics, int button) {
        ShadowAlertDialog.reset();
        diagnostics.findViewById(button).performClick();
        return String.valueOf(shadowOf(shownDialog()).getMessage());
    }

    /**
     * Lists entry names in archive order without extracting any content.
     */
    private static List<String> entries(Path zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    public void theRightPasswordOpensDiagnosticsWhichUploadsTheLogAndTheDatabase() throws Exception {
        settingsWithPassword("Checkin2026");
        // The diagnostics screen is whatever activity starts within 3000 ms of the accepted
        // password.
        Activity diagnostics = Screens.next(3000);
        assertEquals(DiagnosticActivity.class, diagnostics.getClass());
        assertNotNull("the SFTP stand-in runs", standIn.server.sftp);

        assertEquals("Send log done.", send(diagnostics, R.id.DiagnosticsSendLog));
        assertEquals("Send database done.", send(diagnostics, R.id.DiagnosticsSendDatabase));

        List<Path> uploaded = standIn.server.sftp.files();
        // Exactly two uploads are expected, one per button, and the failure message lists them.
        assertEquals(uploaded.toString(), 2, uploaded.size());
        String folder = "mobile/onSite/Android/Spring 10K_7001/";
        Path log = null;
        Path database = null;
        for (Path file : uploaded) {
            // Every upload must sit under the per-event folder on the SFTP root.
            assertTrue(file.toString(), file.toString().startsWith(folder));
            if (file.toString().endsWith("_LOG.zip")) log = file;
            if (file.toString().endsWith("_SQLITE.zip")) database = file;
        }
        assertTrue(String.valueOf(entries(standIn.server.sftp.root.resolve(log))),
                entries(standIn.server.sftp.root.resolve(log)).stream().anyMatch(n -> n.matches("/?logs/.+\\.log")));
        // The database zip must hold only the event's local registrations database.
        assertEquals(List.of("OnSiteLocalRegistrations_For_7001-local_updated"),
                entries(standIn.server.sftp.root.resolve(database)));
    }
}
