/*
 * Creates a registrations database at an older schema version, writes a row as that version would,
 * closes it, and reopens it through LocalRegistrationsDatabaseHelper's constructor without a
 * version so its upgrade runs. columns lists a table's column names, and assertCurrentLayout
 * checks the upgraded tables against required names. Each test then reads back the row written
 * before the upgrade, with its values intact.
 */
package com.pelvivio.aps.onsite.service.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The event's registrations database: files of older versions open at the current one with their local changes. */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseUpgradeTest {

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> columns = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (cursor.moveToNext()) columns.add(cursor.getString(1));
        }
        return columns;
    }

    /** A file made at an older version, opened as the app opens it (version 112). */
    private static SQLiteDatabase upgrade(int oldVersion, String... oldStatements) {
        Context context = RuntimeEnvironment.getApplication();
        // Both helpers get the same file name and key 7003, so the second open finds the file the
        // first one made, still at oldVersion.
        String name = "OnSiteLocalRegistrations_For_7003";
        SQLiteDatabase old = new LocalRegistrationsDatabaseHelper(context, name, "7003", null, oldVersion).getWritableDatabase();
        for (String sql : oldStatements) old.execSQL(sql);
        // The old handle is closed before the second helper opens the same file.
        old.close();
        return new LocalRegistrationsDatabaseHelper(context, name, "7003", null).getWritableDatabase();
    }

    private static void assertCurrentLayout(SQLiteDatabase db) {
        assertTrue(columns(db, "REGISTRATIONS").containsAll(List.of("participantName", "registrationStatus", "isCheckedIn", "downloadTime")));
        assertTrue(columns(db, "REGISTRATIONS_LOCAL_UPDATED").containsAll(List.of("waiverSignature", "waiverUploaded", "addonUpdated", "addonJson", "aweConfirmed")));
        // This uses assertEquals rather than containsAll, so the signed-waivers table must hold
        // exactly these two columns, in this order.
        assertEquals(List.of("registrationId", "signedWaivers"), columns(db, "REGISTRATIONS_SIGNED_WAIVERS"));
    }

    @Test
    public void aVersion105FileKeepsTheChangesNotYetUploaded() {
        // A pending check-in (checkinUpdated 1, uploaded 0) written at version 105 must keep its
        // values after the upgrade. The aweConfirmed column it lacked must read 0 for that row.
        SQLiteDatabase db = upgrade(105, "INSERT INTO REGISTRATIONS_LOCAL_UPDATED (registrationId, checkinUpdated, checkinNewStatus, uploaded) VALUES ('70002', 1, 1, 0)");

        assertCurrentLayout(db);
        try (Cursor cursor = db.rawQuery("SELECT checkinNewStatus, uploaded, aweConfirmed FROM REGISTRATIONS_LOCAL_UPDATED WHERE registrationId = ?", new String[] {"70002"})) {
            assertTrue(cursor.moveToNext());
            assertEquals(List.of(1, 0, 0), List.of(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)));
        }
        db.close();
    }

    @Test
    public void aVersion101FileKeepsTheNamesAndCheckInDetailsEditedOnTheDevice() {
        // A version 101 row holding names and check-in details edited on the device. After the
        // upgrade these read back unchanged, and the row's uploaded column reads 0.
        SQLiteDatabase db = upgrade(101, "INSERT INTO REGISTRATIONS_LOCAL_UPDATED (registrationId, firstName, checkinEmail, wave) VALUES ('70003', 'Ava', 'staff@example.com', 'A')");

        assertCurrentLayout(db);
        try (Cursor cursor = db.rawQuery("SELECT firstName, checkinEmail, wave, uploaded FROM REGISTRATIONS_LOCAL_UPDATED WHERE registrationId = ?", new String[] {"70003"})) {
            assertTrue(cursor.moveToNext());
            assertEquals("Ava staff@example.com A 0", cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2) + " " + cursor.getInt(3));
        }
        db.close();
    }

    @Test
    public void aVersion12FileOpens() {
        // No rows are written, so this test only checks that the oldest path shown here still
        // reaches the current layout.
        SQLiteDatabase db = upgrade(12);

        assertCurrentLayout(db);
        db.close();
    }
}
