/*
 * Checks settings one function at a time: sign-out, re-downloading the registrations, switching
 * the language, the about page and the 45-day login expiry. Each test gets there through
 * settings(), which signs in and selects the organization and event with Screens.signInToEvent,
 * then opens the settings screen directly by class. Requests the app makes are read from the
 * rule's server records, cleared just before the action under test so earlier traffic does not
 * count. Screens the settings screen starts for a result are started and answered by hand, because
 * Robolectric only records such starts.
 */
package com.pelvivio.aps.onsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivio.aps.onsite.activities.AboutActivity;
import com.pelvivio.aps.onsite.activities.LanguageSelectActivity;
import com.pelvivio.aps.onsite.activities.LoginActivity;
import com.pelvivio.aps.onsite.activities.SettingActivity;
import com.pelvivio.aps.onsite.service.LocalDataStorageInterface;
import com.pelvivio.aps.onsite.util.LoginTimeStamp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Settings (job 24), language choice (job 26) and the about page (job 28), reached from a signed-in event. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * The event that signInToEvent's parsed events answer selects; per-event storage such as the
     * time stamp and the language id is kept under it.
     */
    private static final String EVENT_ID = "7001";

    /**
     * Starts settings by class rather than through the dashboard, relying on signInToEvent having
     * already stored an organization and an event selection.
     */
    private Activity settings() {
        Screens.signInToEvent();
        Activity settings = Screens.start(SettingActivity.class);
        assertEquals(SettingActivity.class, settings.getClass());
        return settings;
    }

    @Test
    public void signOutReturnsToTheSignInScreen() {
        Activity settings = settings();

        settings.findViewById(R.id.settingViewSignOut).performClick();

        // Peeking leaves the intent queued, so Screens.next can still take and start it two lines
        // later.
        Intent opened = shadowOf(settings).peekNextStartedActivity();
        // Both flags and nothing else: the sign-in screen opens in a new task with the old screens
        // cleared, so back cannot return to them.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, opened.getFlags());
        assertEquals(LoginActivity.class, Screens.next(3000).getClass());
    }

    @Test
    public void reDownloadRefetchesTheRegistrations() {
        Activity settings = settings();
        // The dashboard starts the event's registrations cache; a finished download leaves its time stamp.
        LocalDataStorageInterface storage = OnSiteApplication.getInstance().getService().getLocalDataStorage();
        storage.saveToEventLocal(EVENT_ID, "timeStamp", "2026-05-01T08:00:00");
        OnSiteApplication.getInstance().getService().getRegistrationsCache(EVENT_ID).startSyncingRegistrations();
        standIn.server.requests.clear();

        settings.findViewById(R.id.settingViewReloadCheckinCache).performClick();

        assertEquals("the local copy is dropped", "", storage.getFromEventLocal(EVENT_ID, "timeStamp"));
        assertTrue(Screens.waitFor(10000,
                () -> standIn.server.requests.contains("/api?action=getRegistrationsForOfflineMode")));
    }

    @Test
    public void anotherLanguageShowsTheScreensInIt() {
        Activity settings = settings();
        settings.findViewById(R.id.settingViewChangeLanguage).performClick();
        // The settings screen asks for a result, so the intent is taken from that queue and
        // started here with Screens.start.
        Intent asked = shadowOf(settings).getNextStartedActivityForResult().intent;
        Activity languages = Screens.start(asked);
        assertEquals(LanguageSelectActivity.class, languages.getClass());

        ListView list = languages.findViewById(R.id.languageList);
        String[] names = languages.getResources().getStringArray(R.array.language_name);
        // Found by display name so the test does not depend on the array's order; a missing name
        // would give -1 and fail in getView.
        int french = java.util.Arrays.asList(names).indexOf("Français (Canada)");
        list.performItemClick(list.getAdapter().getView(french, null, list), french, french);
        assertTrue(languages.isFinishing());
        // Passing the same intent lets Robolectric match the request and call the settings
        // screen's onActivityResult with the language screen's result code and data; the idle then
        // runs what that posts.
        shadowOf(settings).receiveResult(asked, shadowOf(languages).getResultCode(), shadowOf(languages).getResultIntent());
        Screens.idle();

        assertEquals("Se déconnecter", ((TextView) settings.findViewById(R.id.settingViewSignOut)).getText().toString());
        assertEquals("PARAMÈTRES", ((TextView) settings.findViewById(R.id.header_title)).getText().toString());
        // The choice is kept per event under the stored key, as the short code of the chosen
        // language.
        assertEquals("fr", OnSiteApplication.getInstance().getService().getLocalDataStorage()
                .getFromEventLocal(EVENT_ID, "language_id"));
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        Activity settings = settings();
        TextView version = settings.findViewById(R.id.settingViewVersion);
        assertEquals("Version 5.0.3", version.getText().toString());

        version.performClick();
        // Tapping the version label opens the about screen, which next waits up to 3 s for.
        Activity about = Screens.next(3000);

        assertEquals(AboutActivity.class, about.getClass());
        String page = shadowOf((android.webkit.WebView) about.findViewById(R.id.htmlView)).getLastLoadedUrl();
        assertEquals("file:///android_asset/about.html", page);
        // The label and the bundled page must carry the same version, so the asset is read
        // directly.
        try (InputStream in = about.getAssets().open("about.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Version 5.0.3"));
        }
    }

    /** The 45-day check of the last login, as UserService writes its time stamp (UTC wall clock). */
    @Test
    public void aLoginOlderThan45DaysIsExpired() {
        // Only the sign-in matters here: it writes last_login_timestamp, which must then read as
        // not expired.
        settings();
        String justNow = OnSiteApplication.getInstance().getService().getLocalDataStorage()
                .getFromAppLocal("last_login_timestamp");
        assertNotNull(justNow);
        assertFalse(LoginTimeStamp.fromString(justNow).isExpired());

        // The same pattern and UTC zone as the stored stamp, so the stamps built below parse the
        // way a real one does.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // One day in milliseconds, 86,400,000.
        long day = 24 * 3600_000L;
        // A stamp 44 days old passes and one 46 days old is expired, which places the limit
        // between them; exactly 45 days is not checked.
        assertFalse(LoginTimeStamp.fromString(format.format(new Date(System.currentTimeMillis() - 44 * day))).isExpired());
        assertTrue(LoginTimeStamp.fromString(format.format(new Date(System.currentTimeMillis() - 46 * day))).isExpired());
    }
}
