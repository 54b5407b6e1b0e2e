/*
 * Stores one event's registrations in a local SQLite database: downloaded registrations, their
 * signed-waiver lists, and a table of local edits waiting to be uploaded
 * (REGISTRATIONS_LOCAL_UPDATED). Reads are passed to the query helper. Writes go either through
 * statements that are compiled on first use and then reused, or through ContentValues that update
 * or insert a row keyed by registrationId. A bulk load runs as prepareRegistrantsBatchUpdate, then
 * repeated add calls, then endRegistrantsBatchUpdate to commit or cancelRegistrantsBatchUpdate to
 * roll back. Uploaded edits are later checked against freshly downloaded rows, and each one is
 * either confirmed or reset so it is uploaded again.
 */
package com.pelvivio.aps.onsite.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.pelvivio.aps.onsite.data.checkinSearchDisplay.RegistrationDisplayObject;
import com.pelvivio.aps.onsite.util.LocalRegistrationTimeStamp;

import app.log.Logger;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One instance owns one open connection from getWritableDatabase; every cached statement below is
 * compiled against that connection.
 */
public class LocalRegistrationsDatabaseManager {

    /**
     * Each statement is compiled lazily by its getter and then reused for every call; callers bind
     * values, execute, and clear the bindings each time.
     */
    private SQLiteStatement insertStatement;
    private SQLiteStatement updateStatement;
    private SQLiteStatement updateWaiverStatement;
    private SQLiteStatement insertSignedWaiversStatement;
    private LocalRegistrationsDatabaseQueryHelper queryHelper;
    private Gson gson;
    private SQLiteDatabase db;

    /**
     * Mode flags passed to searchRegistrationsByTeamOrGroupName so one query method can search
     * either by team name or by packet group name.
     */
    private static final int SEARCH_TEAMS = 1;
    private static final int SEARCH_GROUP = 2;

    /**
     * Each event gets its own database file: eventId "42" opens "OnSiteLocalRegistrations_For_42".
     * The helper creates or upgrades the schema when the writable database is first opened.
     */
    public LocalRegistrationsDatabaseManager(Context context, String eventId) {

        String localDatabaseName = "OnSiteLocalRegistrations_For_" + eventId;
        LocalRegistrationsDatabaseHelper helper = new LocalRegistrationsDatabaseHelper(context, localDatabaseName, eventId, null);
        db = helper.getWritableDatabase();

        // Write-ahead logging lets reads on other threads go ahead while a batch write transaction
        // is open on this connection.
        db.enableWriteAheadLogging();

        gson = new Gson();
        queryHelper = new LocalRegistrationsDatabaseQueryHelper(db);
    }

    public String getDatabasePath() {
        return db.getPath();
    }

    private String getTimeStampStringForCurrentTime() {
        return LocalRegistrationTimeStamp.getTimeStampStringForCurrentTime();
    }

    public String queryRegistrationJsonByBib(String bibNumber) {
        return queryHelper.queryRegistrationJsonByBib(bibNumber);
    }

    public String queryRegistrationJsonByRegId(String registrationId) {
        return queryHelper.queryRegistrationJsonByRegId(registrationId);
    }

    public int getRegistrationCountByStatus(String status) {
        return queryHelper.getRegistrationCountByStatus(status);
    }

    public int getTotalRegistrationCount() {
        return queryHelper.getTotalRegistrationCount();
    }

    /**
     * Binds the 15 placeholders of the insert statement in table column order, so a column change
     * must be matched here and in getInsertStatement. The registration's own packet group name and
     * the packetGroupName argument fill two adjacent columns, and the current timestamp goes in
     * the last one.
     */
    private void bindRegistrationInsertStatementValues(SQLiteStatement localStatement, LocalRegistration localRegistration, String packetGroupName) {
        int i = 1;

        localStatement.bindString(i++, String.valueOf(localRegistration.getId()));
        bindStringToStatement(localStatement, i++, localRegistration.getFirstName());
        bindStringToStatement(localStatement, i++, localRegistration.getMiddleName());
        bindStringToStatement(localStatement, i++, localRegistration.getLastName());
        bindStringToStatement(localStatement, i++, localRegistration.getParticipantName());
        bindStringToStatement(localStatement, i++, localRegistration.getEmail());
        bindStringToStatement(localStatement, i++, localRegistration.getTeamName());
        bindStringToStatement(localStatement, i++, localRegistration.getPhoneNumber());
        bindStringToStatement(localStatement, i++, localRegistration.getBibNumber());
        bindStringToStatement(localStatement, i++, localRegistration.getRegistrationStatus());
        // Booleans are stored as INTEGER 1 or 0; readers elsewhere in this class treat any value
        // above 0 as true.
        localStatement.bindLong(i++, localRegistration.isCheckedIn() ? 1 : 0);
        localStatement.bindLong(i++, localRegistration.isTeamCaptain() ? 1 : 0);
        bindStringToStatement(localStatement, i++, localRegistration.getPacketGroupName());
        bindStringToStatement(localStatement, i++, packetGroupName);
        localStatement.bindString(i++, getTimeStampStringForCurrentTime());
    }

    /**
     * Joins the waiver ids with commas and no spaces, so ["w1","w2","w3"] is stored as "w1,w2,w3".
     * A null list throws when size() is called.
     */
    private void bindSignedWaiversInsertStatementValues(SQLiteStatement localStatement, String registrationId, List<String> waiverIds) {
        localStatement.bindString(1, registrationId);
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i  < waiverIds.size(); i++) {
            stringBuilder.append(waiverIds.get(i));
            // The separator is added only between items, so no trailing comma follows the last id.
            if (i < (waiverIds.size() - 1)) {
                stringBuilder.append(",");
            }
        }
        bindStringToStatement(localStatement, 2, stringBuilder.toString());
    }

    /**
     * SQLiteStatement.bindString rejects null, so null values are bound as SQL NULL instead.
     */
    private void bindStringToStatement(SQLiteStatement statement, int position, String value) {
        if (value != null) {
            statement.bindString(position, value);
        } else {
            statement.bindNull(position);
        }
    }

    /**
     * INSERT OR REPLACE replaces any row that conflicts on a unique key, so loading the same
     * registration again overwrites it instead of failing.
     */
    private SQLiteStatement getInsertStatement() {
        if (insertStatement == null) {
            String INSERT_SQL = "INSERT OR REPLACE INTO REGISTRATIONS" +
                    " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
            insertStatement = db.compileStatement(INSERT_SQL);
        }
        return insertStatement;
    }

    /**
     * Each row holds a registration id and its comma-joined waiver list; a conflicting row is
     * replaced rather than duplicated.
     */
    private SQLiteStatement getSignedWaiverInsertStatement() {
        if (insertSignedWaiversStatement == null) {
            String INSERT_SIGNED_WAIVERS_SQL = "INSERT OR REPLACE INTO REGISTRATIONS_SIGNED_WAIVERS" +
                    " VALUES(?, ?);";
            insertSignedWaiversStatement = db.compileStatement(INSERT_SIGNED_WAIVERS_SQL);
        }
        return insertSignedWaiversStatement;
    }

    /**
     * Marks an edit row as uploaded and leaves waiverUploaded unchanged. It matches no rows, and
     * so does nothing, if the registration has no edit row.
     */
    private SQLiteStatement getChangeUploadStatusStatement() {
        if (updateStatement == null) {
            String UPDATE_SQL = "UPDATE REGISTRATIONS_LOCAL_UPDATED" +
                    " SET " +
                    "uploaded=1 WHERE registrationId=?";
            updateStatement = db.compileStatement(UPDATE_SQL);
        }
        return updateStatement;
    }

    /**
     * Same as the upload-status statement, but it also sets waiverUploaded in the same row.
     */
    private SQLiteStatement getChangeUploadAndWaiverStatusStatement() {
        if (updateWaiverStatement == null) {
            String UPDATE_WAIVER_SQL = "UPDATE REGISTRATIONS_LOCAL_UPDATED" +
                    " SET " +
                    "uploaded=1, " +
                    "waiverUploaded=1 WHERE registrationId=?";
            updateWaiverStatement = db.compileStatement(UPDATE_WAIVER_SQL);
        }
        return updateWaiverStatement;
    }

    public ArrayList<RegistrationDisplayObject> searchRegistrationsAndTeamsFromLocal(String keyword) {
        return queryHelper.queryParticipantAndTeamsFromDatabase(keyword);
    }

    public ArrayList<RegistrationDisplayObject> searchRegistrationsByTeamName(String teamKeyword) {
        return queryHelper.searchRegistrationsByTeamOrGroupName(teamKeyword, SEARCH_TEAMS);
    }

    public ArrayList<RegistrationDisplayObject> searchRegistrationsByPackageGroupName(String groupKeyword) {
        return queryHelper.searchRegistrationsByTeamOrGroupName(groupKeyword, SEARCH_GROUP);
    }

    public boolean isBibNumberExist(String bibNumber) {
        return queryHelper.isBibNumberExist(bibNumber);
    }

    /**
     * Runs the delete in its own transaction. If this thread already holds a transaction, the
     * begin nests inside it, and the delete is committed only when that outer transaction ends.
     */
    public void clearAllRegistrants() {
        db.beginTransactionNonExclusive();
        db.execSQL("DELETE FROM REGISTRATIONS");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void clearAllSignedWaivers() {
        db.beginTransactionNonExclusive();
        db.execSQL("DELETE FROM REGISTRATIONS_SIGNED_WAIVERS");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Opens a transaction only when this thread has none, so repeated calls do not nest, and a
     * single endRegistrantsBatchUpdate commits everything added since.
     */
    public void prepareRegistrantsBatchUpdate() {
        if (db.isDbLockedByCurrentThread()) {
            synchronized (db) {
                if (!db.inTransaction()) {
                    db.beginTransactionNonExclusive();
                }
            }
        } else {
            if (!db.inTransaction()) {
                db.beginTransactionNonExclusive();
            }
        }
    }

    /**
     * Commits by marking the transaction successful and then ending it; does nothing when this
     * thread holds no transaction. It must run on the thread that began the batch, because
     * inTransaction reports on the calling thread.
     */
    public void endRegistrantsBatchUpdate() {
        if (db.isDbLockedByCurrentThread()) {
            synchronized (db) {
                if (db.inTransaction()) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            }
        } else {
            if (db.inTransaction()) {
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
    }

    /**
     * Ends the transaction without marking it successful, so every row added since
     * prepareRegistrantsBatchUpdate is rolled back.
     */
    public void cancelRegistrantsBatchUpdate() {
        if (db.inTransaction()) {
            db.endTransaction();
        }
    }

    /**
     * Writes one registration row with the single shared insert statement. Bind, execute and
     * clearBindings must run together because the bindings live on that shared statement. Inside a
     * prepare/end pair the rows commit together; outside one, each execute commits on its own.
     */
    public void addRegistrantToBatchUpdate(LocalRegistration localRegistration, String packetGroupName) {
        SQLiteStatement localInsertStatement = getInsertStatement();

        if (db.isDbLockedByCurrentThread()) {
            synchronized (localInsertStatement) {
                bindRegistrationInsertStatementValues(localInsertStatement, localRegistration, packetGroupName);
                localInsertStatement.execute();
                // Clears the bindings so this registration's values cannot carry over into the
                // next insert.
                localInsertStatement.clearBindings();
            }
        } else {
            bindRegistrationInsertStatementValues(localInsertStatement, localRegistration, packetGroupName);
            localInsertStatement.execute();
            localInsertStatement.clearBindings();
        }
    }

    /**
     * hasWaiver chooses the statement that also flags the waiver as uploaded; registrationId is
     * the only parameter in both statements.
     */
    public void updateUpdatedRegistrantUploadStatus(String registrationId, boolean hasWaiver) {

        SQLiteStatement localStatement;

        if (hasWaiver) {
            localStatement = getChangeUploadAndWaiverStatusStatement();
        } else {
            localStatement = getChangeUploadStatusStatement();
        }

        if (db.isDbLockedByCurrentThread()) {
            synchronized (localStatement) {
                localStatement.bindString(1, registrationId);
                localStatement.execute();
                localStatement.clearBindings();
            }
        } else {
            localStatement.bindString(1, registrationId);
            localStatement.execute();
            localStatement.clearBindings();
        }
    }

    /**
     * Each endTransaction closes one nesting level without marking success, so the loop rolls back
     * all unfinished batch work this thread holds before the connection is closed.
     */
    public void closeDB() {

        while (db.isDbLockedByCurrentThread() && db.inTransaction()) {
            Logger.debug(getClass(), "Rolling back open transaction before close");
            db.endTransaction();
        }

        Logger.debug(getClass(), "Close DB.");
        db.close();
    }

    /**
     * Records a bib change as a pending edit. Resetting uploaded and aweConfirmed makes the edit
     * go through upload and checking again, and the timestamp is later compared with downloadTime
     * in checkAllUploadedDataSucceedOnAwe.
     */
    public void updateRegistrationBibNumber(String registrationId, String bibNumber) {
        ContentValues values = new ContentValues();

        String timeStamp = getTimeStampStringForCurrentTime();
        values.put("bibNumberUpdated", true);
        values.put("bibNumber", bibNumber);
        values.put("bibNumberTimeStamp", timeStamp);
        values.put("uploaded", false);
        values.put("aweConfirmed", false);
        updateRegistrationToLocalUpdateTable(registrationId, values);

    }

    /**
     * eventId is stored in the checkinDevice column. The waiver columns are written only when
     * activeWaiverSigned is true; otherwise any waiver values already in the edit row are kept,
     * because an update changes only the columns it is given.
     */
    public void updateRegistrationCheckInStatus(String registrationId, boolean newStatus, String userEmail, String eventId, boolean activeWaiverSigned, String waiverFirebaseUrl) {
        ContentValues values = new ContentValues();

        String timeStamp = getTimeStampStringForCurrentTime();
        values.put("checkinUpdated", true);
        values.put("checkinNewStatus", newStatus);
        values.put("checkinTimeStamp", timeStamp);
        values.put("checkinEmail", userEmail);
        values.put("checkinDevice", eventId);

        if (activeWaiverSigned) {
            values.put("waiversUpdated", true);
            values.put("waiverSigned", true);
            values.put("waiverSignature", waiverFirebaseUrl);
            values.put("waiverSignedTimeStamp", timeStamp);
            values.put("waiverUploaded", false);
        }
        values.put("uploaded", false);
        values.put("aweConfirmed", false);
        updateRegistrationToLocalUpdateTable(registrationId, values);
    }

    /**
     * Writes one row per call holding every waiver id for the registration as a single
     * comma-joined string.
     */
    public void addRegistrantSignedWaiversToBatchUpdate(String registrationId, List<String> waiverIds) {
        SQLiteStatement localInsertStatement = getSignedWaiverInsertStatement();

        if (db.isDbLockedByCurrentThread()) {
            synchronized (localInsertStatement) {
                bindSignedWaiversInsertStatementValues(localInsertStatement, registrationId, waiverIds);
                localInsertStatement.execute();
                localInsertStatement.clearBindings();
            }
        } else {
            bindSignedWaiversInsertStatementValues(localInsertStatement, registrationId, waiverIds);
            localInsertStatement.execute();
            localInsertStatement.clearBindings();
        }
    }

    /**
     * Records a name edit only when a stored name part is non-null and differs from the new one.
     * For example, stored "Ann"/null/"Lee" compared with new "Ann"/"M"/"Lee" records nothing,
     * because the stored middle name is null. Only the first matching row is checked, and a failed
     * query counts as no change.
     */
    public void updateRegistrationName(String registrationId, String firstName, String middleName, String lastName) {
        boolean updateName = false;
        Cursor cursor = null;

        try {
            cursor = queryHelper.queryTheCursorByRegId(registrationId, "REGISTRATIONS");
            while (cursor.moveToNext()) {
                String firstNameInDb = cursor.getString(cursor.getColumnIndex("firstName"));
                String middleNameInDb = cursor.getString(cursor.getColumnIndex("middleName"));
                String lastNameInDb = cursor.getString(cursor.getColumnIndex("lastName"));
                if ((firstNameInDb != null && !firstNameInDb.equals(firstName)) ||
                        (middleNameInDb != null && !middleNameInDb.equals(middleName)) ||
                        (lastNameInDb != null && !lastNameInDb.equals(lastName))) {
                    updateName = true;
                }
                break;
            }
        } catch (Exception e) {
            Logger.debugFormat(this.getClass(), "updateRegistrationName Database Exception: " + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (updateName) {
            ContentValues values = new ContentValues();
            values.put("firstName", firstName);
            values.put("middleName", middleName);
            values.put("lastName", lastName);
            values.put("uploaded", false);
            updateRegistrationToLocalUpdateTable(registrationId, values);
        }
    }

    /**
     * The wave is read from the registration JSON stored in the "registration" column. An edit is
     * recorded only when both the stored and the new wave are non-null and differ, so "Wave A" to
     * "Wave B" is recorded, while a null new wave is not.
     */
    public void updateRegistrationWave(String registrationId, String waveName) {
        boolean updateWave = false;
        Cursor cursor = null;

        try {
            cursor = queryHelper.queryTheCursorByRegId(registrationId, "REGISTRATIONS");

            while (cursor.moveToNext()) {
                LocalRegistration localRegistration = gson.fromJson(cursor.getString(cursor.getColumnIndex("registration")), LocalRegistration.class);
                if (localRegistration.getWave() != null && waveName != null && !localRegistration.getWave().equals(waveName)) {
                    updateWave = true;
                }
                break;
            }
        } catch (Exception e) {
            Logger.debugFormat(this.getClass(), "updateRegistrationWave Database Exception: " + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (updateWave) {
            ContentValues values = new ContentValues();
            values.put("wave", waveName);
            values.put("uploaded", false);
            updateRegistrationToLocalUpdateTable(registrationId, values);
        }
    }

    /**
     * Writes only the addon flag and JSON; uploaded, aweConfirmed and any timestamps keep their
     * current values.
     */
    public void updateRegistrationAddons(String registrationId, String updatedAddons) {
        ContentValues values = new ContentValues();
        values.put("addonUpdated", true);
        values.put("addonJson", updatedAddons);
        updateRegistrationToLocalUpdateTable(registrationId, values);
    }

    /**
     * Stores the answer JSON with its edit time and resets uploaded so it is sent with the next
     * upload.
     */
    public void updateRegistrationAnswers(String registrationId, String updatedAnswers) {
        ContentValues values = new ContentValues();
        String timeStamp = getTimeStampStringForCurrentTime();
        values.put("answerUpdated", true);
        values.put("answerJson", updatedAnswers);
        values.put("answerUpdateTimeStamp", timeStamp);
        values.put("uploaded", false);
        updateRegistrationToLocalUpdateTable(registrationId, values);
    }

    /**
     * Updates the registration's edit row if one exists, otherwise inserts one. registrationId is
     * put into values so an inserted row gets its key. The result (rows changed, or the new row
     * id, which is -1 when the insert fails) is only logged, and exceptions are logged without
     * being rethrown.
     */
    private void updateRegistrationToLocalUpdateTable(String registrationId, ContentValues values) {
        values.put("registrationId", registrationId);
        long index = -1;
        try {
            if (queryHelper.isRegistrationExistInLocalUpdate(registrationId)) {
                index = db.update("REGISTRATIONS_LOCAL_UPDATED", values, "registrationId = ?", new String[]{registrationId});
                Logger.info(this.getClass(), "updateRegistrationToLocalUpdateTable update index: " + index);
            } else {
                index = db.insert("REGISTRATIONS_LOCAL_UPDATED", null, values);
                Logger.info(this.getClass(), "updateRegistrationToLocalUpdateTable insert index: " + index);
            }
        } catch (Exception e) {
            Logger.debugFormat(this.getClass(), "updateRegistrationToLocalUpdateTable Database Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the signedWaivers string of the last row read. It returns null when there is no row,
     * when the query fails, or when the thread is interrupted before the first row.
     */
    public String findSignedWaivers(String registrationId) {
        String value = null;
        Cursor cursor = null;
        try {
            cursor = queryHelper.querySignedWaiverIds(registrationId);

            while (cursor != null && cursor.moveToNext() && !Thread.currentThread().isInterrupted()) {
                value = cursor.getString(cursor.getColumnIndex("signedWaivers"));
            }
        } catch (Exception e) {
            Logger.debugFormat(getClass(), "FindSignedWaivers|Exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return value;
    }

    /**
     * Checks uploaded but unconfirmed edits against the downloaded data, which the query returns
     * in REGISTRATIONS_-prefixed columns. Every field that was updated must be confirmed for the
     * row to get aweConfirmed; otherwise uploaded is cleared so the edit is sent again. All
     * changes run in one transaction, which the finally block commits even after an exception.
     */
    public void checkAllUploadedDataSucceedOnAwe() {

        Cursor cursor = null;

        try {
            db.beginTransactionNonExclusive();
            cursor = queryHelper.queryUploadedNotConfirmed();
            while (cursor != null && cursor.moveToNext() && !Thread.currentThread().isInterrupted()) {
                String regId = cursor.getString(cursor.getColumnIndex("registrationId"));
                boolean bibNumberUpdated;
                // Flags are stored as integers, and any value above 0 counts as set.
                if (cursor.getInt(cursor.getColumnIndex("bibNumberUpdated")) > 0) {
                    bibNumberUpdated = true;
                } else {
                    bibNumberUpdated = false;
                }

                boolean checkInUpdated;
                if (cursor.getInt(cursor.getColumnIndex("checkinUpdated")) > 0) {
                    checkInUpdated = true;
                } else {
                    checkInUpdated = false;
                }

                boolean bibNumberConfirmed = false;
                if (bibNumberUpdated) {
                    // check bib number confirmed
                    String updateBibNumber = cursor.getString(cursor.getColumnIndex("bibNumber"));
                    // A null bib here leaves bibNumberConfirmed false.
                    String registrationBibNumber = cursor.getString(cursor.getColumnIndex("REGISTRATIONS_bibNumber"));
                    // 为空时说明本地数据库中不存在注册人所以添加bib失败
                    if (registrationBibNumber != null) {
                        // Equal bibs confirm the edit at once: an edit of "1024" with a downloaded
                        // "1024" is confirmed.
                        if (updateBibNumber.equals(registrationBibNumber)) {
                            bibNumberConfirmed = true;
                        } else {
                            // bib号相同或updated时间小于下载时间才可以算作成功
                            String downloadTime = cursor.getString(cursor.getColumnIndex("downloadTime"));
                            String updateTime = cursor.getString(cursor.getColumnIndex("bibNumberTimeStamp"));
                            // Different bibs still count as confirmed if the edit is more than 5 s
                            // older than the download: an edit at 10:00:00 with a download at
                            // 10:00:10 is confirmed, but a download at 10:00:03 is not.
                            if (isNewerThanLocal(updateTime, downloadTime)) {
                                bibNumberConfirmed = true;
                            }
                        }
                    }
                }

                boolean checkInConfirmed = false;
                if (checkInUpdated) {
                    // Both values are reduced to 0 or 1 so that any stored value above 0 compares
                    // as checked in.
                    int updateCheckInValue = cursor.getInt(cursor.getColumnIndex("checkinNewStatus")) > 0 ? 1 : 0;
                    int registrationCheckInValue = cursor.getInt(cursor.getColumnIndex("REGISTRATIONS_isCheckedIn")) > 0 ? 1 : 0;
                    if (updateCheckInValue == registrationCheckInValue) {
                        checkInConfirmed = true;
                    } else {
                        String downloadTime = cursor.getString(cursor.getColumnIndex("downloadTime"));
                        String updateTime = cursor.getString(cursor.getColumnIndex("checkinTimeStamp"));
                        if (isNewerThanLocal(updateTime, downloadTime)) {
                            checkInConfirmed = true;
                        }
                    }
                }

                Logger.info(this.getClass(), "Checked registrationId: " + regId + ": bibNumberUpdated: " + bibNumberUpdated +
                                 ", bibNumberConfirmed: " + bibNumberConfirmed + ", checkedInUpdated: " + checkInUpdated + ", checkedInConfirmed: " + checkInConfirmed);
                ContentValues values = new ContentValues();

                // Each flag that is set must have its field confirmed. For example, when both
                // flags are set and the bib is confirmed but check-in is not, uploaded is cleared
                // and aweConfirmed stays false.
                if (bibNumberUpdated) {
                    if (checkInUpdated) {
                        if (bibNumberConfirmed && checkInConfirmed) {
                            values.put("aweConfirmed", true);
                        } else {
                            values.put("uploaded", false);
                        }
                    } else {
                        if (bibNumberConfirmed) {
                            values.put("aweConfirmed", true);
                        } else {
                            values.put("uploaded", false);
                        }
                    }
                } else {
                    if (checkInUpdated) {
                        if (checkInConfirmed) {
                            values.put("aweConfirmed", true);
                        } else {
                            values.put("uploaded", false);
                        }
                    }
                }

                // When neither flag is set, values is empty, and the write changes nothing but
                // registrationId.
                updateRegistrationToLocalUpdateTable(regId, values);
            }
            // The count is read after the loop, so it includes any rows skipped because the thread
            // was interrupted.
            Logger.info(this.getClass(), "checkAllUploadedDataSucceedOnAwe cursor count: " + (cursor != null ? cursor.getCount() : 0));

        } catch (Exception e) {
            Logger.debug(getClass(), "checkAllUploadedDataSucceedOnAwe caught exception: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Commits the transaction begun above, so any rows already updated are kept even if
            // the loop failed part way.
            endRegistrantsBatchUpdate();
        }
    }

    /**
     * Both times are parsed as UTC in the form yyyy-MM-dd'T'HH:mm:ss. The result is true only when
     * the update time plus 5000 ms is strictly earlier than the download time. A null or
     * unparseable value returns false.
     */
    private boolean isNewerThanLocal(String updateTime, String downloadTime) {
        // Allowed gap between the update time and the download time, in milliseconds
        Long TIME_GAP = 5000L;
        String _Format = "yyyy-MM-dd'T'HH:mm:ss";
        try {
            SimpleDateFormat gmtFormat = new SimpleDateFormat(_Format, Locale.getDefault());
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            gmtFormat.setTimeZone(timeZone);
            Date updateTimestamp = gmtFormat.parse(updateTime);
            Date downloadTimestamp = gmtFormat.parse(downloadTime);

            // find newer timestamp
            return (updateTimestamp.getTime() + TIME_GAP) < downloadTimestamp.getTime();
        } catch (Exception ex) {
            Logger.debug(this.getClass(), "isNewerThanLocal caught exception: " + ex.getMessage());
            return false;
        }
    }

    public ArrayList<LocalCheckInUpdatedRegInfo> getAllCheckInUpdatedRegistrations() {
        return queryHelper.getAllCheckInUpdatedRegistrations();
    }

    public ArrayList<LocalCheckInUpdatedRegInfo> getCheckInUpdatedRegistrations() {
        return queryHelper.getCheckInUpdatedRegistrations();
    }

    public String queryUpdatedAddonJsonByRegId(String registrationId) {
        return queryHelper.queryUpdatedAddonJsonByRegId(registrationId);
    }
}
