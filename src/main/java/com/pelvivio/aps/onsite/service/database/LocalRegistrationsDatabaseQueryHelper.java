/*
 * Reads the on-site registration store in SQLite and turns rows into search results, counts,
 * existence checks and registration JSON. Downloaded data sits in REGISTRATIONS, where each row
 * also carries a JSON "registration" blob. Local edits sit in REGISTRATIONS_LOCAL_UPDATED as
 * per-section flags with timestamps. The SQL joins the two tables and takes a local value only
 * when downloadTime is earlier than that edit's timestamp; updateRegistrationByLocalUpdate applies
 * the same rule in Java after the blob is parsed with Gson. Methods that return lists, strings,
 * counts or booleans close their cursors in finally, log any exception and return a default;
 * methods that return a Cursor leave closing it to the caller.
 */
package com.pelvivio.aps.onsite.service.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvivio.aps.onsite.data.checkinSearchDisplay.PackageGroupRegistrationDisplay;
import com.pelvivio.aps.onsite.data.checkinSearchDisplay.RegistrationDisplay;
import com.pelvivio.aps.onsite.data.checkinSearchDisplay.RegistrationDisplayObject;
import com.pelvivio.aps.onsite.data.checkinSearchDisplay.TeamRegistrationDisplay;
import com.pelvivio.aps.onsite.service.model.CheckInModel.CheckInModel;
import com.pelvivio.aps.onsite.util.LocalRegistrationTimeStamp;

import app.log.Logger;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class LocalRegistrationsDatabaseQueryHelper {


    /**
     * Sort suffix for the registration search. It orders by the lowercased "last first" name key
     * and keeps at most 100 rows. It is appended directly after the conditions, with no WHERE or
     * AND before it.
     */
    private static final String DB_REGISTRATION_QUERY_WITH_LINE_ORDER = " ORDER BY line ASC LIMIT 100";
    /**
     * Registration search base. Each CASE takes the local value only when downloadTime < the
     * matching local timestamp. With no local row the timestamp is NULL, the comparison is NULL,
     * and the ELSE branch returns the downloaded value. "line" is the lowercased sort key: last
     * name, a space, then first and middle names joined with nothing between them.
     */
    private static final String DB_REGISTRATION_QUERY_WITH_ORDER_BASE = "SELECT registrationId, lower(REGISTRATIONS.lastName) || ' ' || lower(REGISTRATIONS.firstName) || '' || lower(REGISTRATIONS.middleName) as line, (CASE WHEN downloadTime < answerUpdateTimeStamp THEN REGISTRATIONS_LOCAL_UPDATED.lastName ELSE REGISTRATIONS.lastName END) AS _lastName, (CASE WHEN downloadTime < answerUpdateTimeStamp THEN REGISTRATIONS_LOCAL_UPDATED.firstName ELSE REGISTRATIONS.firstName END) AS _firstName, (CASE WHEN downloadTime < answerUpdateTimeStamp THEN REGISTRATIONS_LOCAL_UPDATED.middleName ELSE REGISTRATIONS.middleName END) AS _middleName, participantName, (CASE WHEN downloadTime < bibNumberTimeStamp THEN REGISTRATIONS_LOCAL_UPDATED.bibNumber ELSE REGISTRATIONS.bibNumber END) AS _bibNumber, emailAddress, teamName, phoneNumber, registrationStatus, (CASE WHEN downloadTime < checkinTimeStamp THEN checkinNewStatus ELSE isCheckedIn END) AS isCheckedIn FROM REGISTRATIONS LEFT OUTER JOIN REGISTRATIONS_LOCAL_UPDATED USING (registrationId)";
    /**
     * Group "order" suffix. It begins with a condition because queryTheCursorByKeywords always
     * puts WHERE or AND in front of it. Empty group names are excluded and at most 20 groups are
     * kept.
     */
    private static final String DB_GROUP_QUERY_WITH_LINE_ORDER = "NOT (packageGroupName = '') ORDER BY line ASC LIMIT 20";
    /**
     * DISTINCT gives one row per package group name; "line" is the lowercased name used for
     * sorting.
     */
    private static final String DB_GROUP_QUERY_WITH_ORDER_BASE = "SELECT DISTINCT packageGroupName, lower(packageGroupName) as line  FROM REGISTRATIONS";
    /**
     * These three names are the aliases given by the CASE expressions and team selects, so reads
     * through them get the effective (local or downloaded) name.
     */
    private static final String COLUMN_LAST_NAME = "_lastName";
    private static final String COLUMN_FIRST_NAME = "_firstName";
    private static final String COLUMN_MIDDLE_NAME = "_middleName";
    /**
     * The search type decides how queryTheCursorByKeywords binds and joins. Registrations bind 8
     * parameters per keyword and append the order suffix bare. Teams and groups bind 1 parameter
     * per keyword and need WHERE or AND before the suffix.
     */
    private static final int SEARCH_REGISTRATIONS = 0;
    private static final int SEARCH_TEAMS = 1;
    private static final int SEARCH_GROUP = 2;
    /**
     * Team base without a sort key. Captain names come straight from REGISTRATIONS, so local name
     * edits are not reflected.
     */
    private static final String DB_TEAM_QUERY_BASE = "SELECT teamName, REGISTRATIONS.registrationId, REGISTRATIONS.firstName AS _firstName, REGISTRATIONS.middleName AS _middleName, REGISTRATIONS.lastName AS _lastName FROM REGISTRATIONS LEFT OUTER JOIN REGISTRATIONS_LOCAL_UPDATED USING (registrationId)";
    /**
     * Keeps only captain rows with a non-empty team name, which gives one row per captained team,
     * sorted by lowercased name and capped at 20.
     */
    private static final String DB_TEAM_QUERY_WITH_LINE_ORDER = "(isTeamCaptain = 1) AND NOT (teamName = '') ORDER BY line ASC LIMIT 20";
    private static final String DB_TEAM_QUERY_ORDER = "(isTeamCaptain = 1) AND NOT (teamName = '') ORDER BY teamName ASC LIMIT 20";
    /**
     * One placeholder per keyword, matched as a substring of the team name.
     */
    private static final String DB_TEAM_QUERY_CONDITIONS = "(teamName LIKE ?)";
    /**
     * Team search base with the lowercased "line" sort key; captain names again come from
     * REGISTRATIONS only.
     */
    private static final String DB_TEAM_QUERY_WITH_ORDER_BASE = "SELECT teamName, REGISTRATIONS.registrationId, lower(teamName) as line, REGISTRATIONS.firstName AS _firstName, REGISTRATIONS.middleName AS _middleName, REGISTRATIONS.lastName AS _lastName FROM REGISTRATIONS LEFT OUTER JOIN REGISTRATIONS_LOCAL_UPDATED USING (registrationId)";
    /**
     * Orders by the effective name aliases, then email, capped at 100; used where no "line" column
     * is selected.
     */
    private static final String DB_REGISTRATION_QUERY_ORDER = " ORDER BY _lastName, _firstName, _middleName, emailAddress ASC LIMIT 100";
    private static final long fiveMinutes = 300000;
    private static final long oneMinute = 60000;
    /**
     * Both fragments are padded with spaces so they can be concatenated between SQL pieces without
     * further spacing.
     */
    private static final String DB_QUERY_WHERE = " WHERE ";
    private static final String DB_QUERY_AND = " AND ";
    /**
     * Matches on the effective bib, so a newer local bib is found under its new number, and
     * returns the stored JSON blob in "registration".
     */
    private static final String DB_BIB_NUMBER_QUERY = "SELECT registrationId, (CASE WHEN downloadTime < bibNumberTimeStamp THEN REGISTRATIONS_LOCAL_UPDATED.bibNumber ELSE REGISTRATIONS.bibNumber END) AS _bibNumber, registration FROM REGISTRATIONS LEFT OUTER JOIN REGISTRATIONS_LOCAL_UPDATED USING (registrationId) WHERE _bibNumber = ?";
    /**
     * Same effective columns as the sorted base, but without the "line" key; pairs with
     * DB_REGISTRATION_QUERY_ORDER.
     */
    private static final String DB_REGISTRATION_QUERY_BASE = "SELECT registrationId, (CASE WHEN downloadTime < answerUpdateTimeStamp THEN REGISTRATIONS_LOCAL_UPDATED.lastName ELSE REGISTRATIONS.lastName END) AS _lastName, (CASE WHEN downloadTime < answerUpdateTimeStamp THEN REGISTRATIONS_LOCAL_UPDATED.firstName ELSE REGISTRATIONS.firstName END) AS _firstName, (CASE WHEN downloadTime < answerUpdateTimeStamp THEN REGISTRATIONS_LOCAL_UPDATED.middleName ELSE REGISTRATIONS.middleName END) AS _middleName, participantName, (CASE WHEN downloadTime < bibNumberTimeStamp THEN REGISTRATIONS_LOCAL_UPDATED.bibNumber ELSE REGISTRATIONS.bibNumber END) AS _bibNumber, emailAddress, teamName, phoneNumber, registrationStatus, (CASE WHEN downloadTime < checkinTimeStamp THEN checkinNewStatus ELSE isCheckedIn END) AS isCheckedIn FROM REGISTRATIONS LEFT OUTER JOIN REGISTRATIONS_LOCAL_UPDATED USING (registrationId)";
    /**
     * Eight placeholders ORed together. One keyword is bound to all eight, and the groups for
     * successive keywords are ANDed, so every keyword must match some field.
     */
    private static final String DB_REGISTRATION_QUERY_CONDITIONS = "(_firstName LIKE ? OR _lastName LIKE ? OR _middleName LIKE ? OR emailAddress LIKE ? OR teamName LIKE ? OR packageGroupName LIKE ? OR phoneNumber LIKE ? OR _bibNumber LIKE ?)";
    private static final String DB_GROUP_QUERY_BASE = "SELECT DISTINCT packageGroupName FROM REGISTRATIONS";
    private static final String DB_GROUP_QUERY_ORDER = "NOT (packageGroupName = '') ORDER BY packageGroupName ASC LIMIT 20";
    private static final String DB_GROUP_QUERY_CONDITIONS = "(packageGroupName LIKE ?)";
    /**
     * Database handle supplied by the creator; this class never opens or closes it.
     */
    private SQLiteDatabase db;
    /**
     * Converts the REGISTRATIONS JSON blob to LocalRegistration and back when local edits are
     * overlaid.
     */
    private Gson gson;

    LocalRegistrationsDatabaseQueryHelper(SQLiteDatabase db) {
        this.db = db;
        gson = new Gson();
    }

    /**
     * Copies the current row of a REGISTRATIONS_LOCAL_UPDATED cursor into a
     * LocalCheckInUpdatedRegInfo. The caller must already have moved to a row, and the cursor must
     * contain every column read here, so callers pass SELECT * cursors. isCheckInNeedEnable gates
     * the check-in, bib, waiver, answer and aweConfirmed parts, and isEnableAddon gates the addon
     * part. Within each part, detail columns are read only when that part's flag column is 1;
     * otherwise those fields keep their defaults.
     */
    private LocalCheckInUpdatedRegInfo createLocalCheckInUpdatedRegInfoFromCursor(Cursor cursor, boolean isCheckInNeedEnable, boolean isEnableAddon) {
        LocalCheckInUpdatedRegInfo localCheckInUpdatedRegInfo = new LocalCheckInUpdatedRegInfo();
        String registrationId = cursor.getString(cursor.getColumnIndex("registrationId"));
        localCheckInUpdatedRegInfo.setRegistrationId(registrationId);
        // The waiver id list is attached only when it is non-null and non-empty; otherwise the
        // field stays at its default.
        List<Long> signedWaiverIds = CheckInModel.getMissedWaiverIds(registrationId);
        if(signedWaiverIds != null && !signedWaiverIds.isEmpty())
            localCheckInUpdatedRegInfo.setSignedWaiverIds(signedWaiverIds);

        if (isCheckInNeedEnable) {
            boolean isCheckinUpdated = false;
            boolean isCheckinNewStatus = false;
            // Flags are stored as integers; only the value 1 counts as true, so 0, 2 or NULL (read
            // as 0) all mean "not updated".
            if (cursor.getInt(cursor.getColumnIndex("checkinUpdated")) == 1) {
                isCheckinUpdated = true;
            }
            localCheckInUpdatedRegInfo.setCheckinUpdated(isCheckinUpdated);
            if (isCheckinUpdated) {
                if (cursor.getInt(cursor.getColumnIndex("checkinNewStatus")) == 1) {
                    isCheckinNewStatus = true;
                }
                localCheckInUpdatedRegInfo.setCheckinNewStatus(isCheckinNewStatus);
                // The timestamp is kept for both new states, since it decides against downloadTime
                // whether the local state wins. Email and device are read only when the new state
                // is checked in.
                localCheckInUpdatedRegInfo.setCheckinTimeStamp(cursor.getString(cursor.getColumnIndex("checkinTimeStamp")));
                if (isCheckinNewStatus) {
                    localCheckInUpdatedRegInfo.setCheckinEmail(cursor.getString(cursor.getColumnIndex("checkinEmail")));
                    localCheckInUpdatedRegInfo.setCheckinDevice(cursor.getString(cursor.getColumnIndex("checkinDevice")));
                }

            }

            boolean isBibNumberUpdated = false;
            if (cursor.getInt(cursor.getColumnIndex("bibNumberUpdated")) == 1) {
                isBibNumberUpdated = true;
            }
            localCheckInUpdatedRegInfo.setBibNumberUpdated(isBibNumberUpdated);
            if (isBibNumberUpdated) {
                // This is the local table's own bibNumber column, the value the device assigned.
                localCheckInUpdatedRegInfo.setBibNumber(cursor.getString(cursor.getColumnIndex("bibNumber")));
                localCheckInUpdatedRegInfo.setBibNumberTimeStamp(cursor.getString(cursor.getColumnIndex("bibNumberTimeStamp")));
            }

            boolean isWaiversUpdated = false;
            if (cursor.getInt(cursor.getColumnIndex("waiversUpdated")) == 1) {
                isWaiversUpdated = true;
            }
            localCheckInUpdatedRegInfo.setWaiversUpdated(isWaiversUpdated);
            if (isWaiversUpdated) {
                localCheckInUpdatedRegInfo.setWaiverSigned(cursor.getInt(cursor.getColumnIndex("waiverSigned")) == 1);
                localCheckInUpdatedRegInfo.setWaiverSignedTimeStamp(cursor.getString(cursor.getColumnIndex("waiverSignedTimeStamp")));
                localCheckInUpdatedRegInfo.setWaiverSignature(cursor.getString(cursor.getColumnIndex("waiverSignature")));
                localCheckInUpdatedRegInfo.setWaiverUploaded(cursor.getInt(cursor.getColumnIndex("waiverUploaded")) == 1);
            }

            boolean isAnswerUpdated = false;
            if (cursor.getInt(cursor.getColumnIndex("answerUpdated")) == 1) {
                isAnswerUpdated = true;
            }
            localCheckInUpdatedRegInfo.setAnswersUpdated(isAnswerUpdated);
            if (isAnswerUpdated) {
                // Names and wave travel with the answers because the search SQL takes local names
                // under answerUpdateTimeStamp, the same timestamp as the answers.
                localCheckInUpdatedRegInfo.setAnswersJson(cursor.getString(cursor.getColumnIndex("answerJson")));
                localCheckInUpdatedRegInfo.setAnswersTimeStamp(cursor.getString(cursor.getColumnIndex("answerUpdateTimeStamp")));
                localCheckInUpdatedRegInfo.setFirstName(cursor.getString(cursor.getColumnIndex("firstName")));
                localCheckInUpdatedRegInfo.setMiddleName(cursor.getString(cursor.getColumnIndex("middleName")));
                localCheckInUpdatedRegInfo.setLastName(cursor.getString(cursor.getColumnIndex("lastName")));
                localCheckInUpdatedRegInfo.setWave(cursor.getString(cursor.getColumnIndex("wave")));
            }
            // aweConfirmed is read whenever the check-in part is enabled, whatever the update
            // flags say.
            localCheckInUpdatedRegInfo.setAweConfirmed(cursor.getInt(cursor.getColumnIndex("aweConfirmed")) == 1);
        }

        // The addon JSON is read only when addonUpdated is 1, so with the part enabled and no
        // addon change, addonJson stays at its default.
        if (isEnableAddon) {
            boolean isAddonUpdated = false;
            if (cursor.getInt(cursor.getColumnIndex("addonUpdated")) == 1) {
                isAddonUpdated = true;
            }
            localCheckInUpdatedRegInfo.setAddonUpdated(isAddonUpdated);
            if (isAddonUpdated) {
                localCheckInUpdatedRegInfo.setAddonJson(cursor.getString(cursor.getColumnIndex("addonJson")));
            }
        }
        return localCheckInUpdatedRegInfo;
    }

    /**
     * Returns the UTC time five minutes before now as "yyyy-MM-dd'T'HH:mm:ss", with no zone
     * suffix. For example, a current time of 12:07:30 UTC gives "…T12:02:30". Any exception is
     * logged and null is returned, and queryUploadedNotConfirmed then returns null.
     */
    private String getCurrentUTCTimeDifference() {
        String currentTime = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // 60 × 1000 × 5 = 300000 milliseconds.
            Long fiveMinutesSecond = 60*1000 * 5l;
            Long currentTimeInLong = new Date().getTime() - fiveMinutesSecond;
            Date date = new Date(currentTimeInLong);
            currentTime = sdf.format(date);
        } catch (Exception ex) {
            Logger.debug(getClass(), "getFiveMinutesBefore caught exception: " + ex.getMessage());
        }
        return currentTime;
    }

    /**
     * Builds "SELECT column FROM table" and optionally filters on one column. SQL identifiers
     * cannot be bound as parameters, so the table must be one of the two known names, and anything
     * else throws a RuntimeException. A null, "?", "*" or empty value means no filter, and every
     * row is returned. Any other value is bound to "columnName=?" with LIMIT 1, so the cursor
     * holds zero or one row.
     */
    private Cursor queryColumnCursor(String columnValue, String columnName, String column, String table) {
        if (table.equals("REGISTRATIONS") || table.equals("REGISTRATIONS_LOCAL_UPDATED")) {
            StringBuilder queryStringBuilder = new StringBuilder();
            queryStringBuilder.append("SELECT ");
            queryStringBuilder.append(column);
            queryStringBuilder.append(" FROM ");
            queryStringBuilder.append(table);
            if (columnValue == null || "?".equals(columnValue) || "*".equals(columnValue) || "".equals(columnValue)) {
                return db.rawQuery(queryStringBuilder.toString(), null);
            } else {
                queryStringBuilder.append(" WHERE ");
                queryStringBuilder.append(columnName);
                queryStringBuilder.append("=?");
                queryStringBuilder.append(" LIMIT 1");
                return db.rawQuery(queryStringBuilder.toString(), new String[] {columnValue});
             }
        } else {
            throw new RuntimeException("Table not exist");
        }
    }

    /**
     * Shorthand that filters on registrationId; the same no-filter values apply.
     */
    private Cursor queryColumnCursorByRegId(String columnValue, String column, String table) {
        return queryColumnCursor(columnValue, "registrationId", column, table);
    }

    /**
     * The status is bound as a parameter; the cursor holds one registrationId per exact match.
     */
    private Cursor queryRegistrationsByStatus(String status) {
        String query = "SELECT registrationId FROM REGISTRATIONS WHERE registrationStatus = ?";
        return db.rawQuery(query, new String[]{status});
    }

    private Cursor queryTheCursorByBib(String bibNumber) {
        return db.rawQuery(DB_BIB_NUMBER_QUERY, new String[]{bibNumber});
    }

    /**
     * Builds and runs a keyword search. Keywords come from splitting on single spaces. Two spaces
     * in a row give an empty keyword bound as "%%", and trailing spaces are dropped by split. For
     * registrations, "ann lee" becomes WHERE (8 LIKEs) AND (8 LIKEs) ORDER…, with 16 parameters:
     * eight "%ann%" then eight "%lee%". For teams and groups it becomes WHERE (LIKE) AND (LIKE)
     * AND suffix. A null, "?", "*" or empty keyword string skips all filtering.
     */
    private Cursor queryTheCursorByKeywords(int searchType, String keywords, String baseQuery, String conditionsQuery, String orderQuery) {
        String queryString = baseQuery;
        Cursor cursor;

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append(queryString);

        if (keywords == null || "?".equals(keywords) || "*".equals(keywords) || "".equals(keywords)) {
            // Registration suffixes start with ORDER BY, while team and group suffixes start with
            // a condition and need WHERE in front, which is why the two paths differ.
            if (searchType == SEARCH_REGISTRATIONS) {
                queryBuilder.append(orderQuery);
                cursor = db.rawQuery(queryBuilder.toString(), null);
            } else {
                queryBuilder.append(DB_QUERY_WHERE);
                queryBuilder.append(orderQuery);
                cursor = db.rawQuery(queryBuilder.toString(), null);
            }
        } else {
            String[] keywordList = keywords.split(" ");
            // registration search binds each keyword to all 8 LIKE conditions
            String[] params = new String[searchType == SEARCH_REGISTRATIONS ? keywordList.length * 8 : keywordList.length];

            queryBuilder.append(DB_QUERY_WHERE);

            int currentKeywordIndex = 0;
            for (String keyword: keywordList) {
                if (currentKeywordIndex == 0) {
                    queryBuilder.append(conditionsQuery);
                } else {
                    queryBuilder.append(DB_QUERY_AND);
                    queryBuilder.append(conditionsQuery);
                }
                if (searchType == SEARCH_REGISTRATIONS) {
                    for (int i=0; i<8; i++) {
                        // Slot index = keyword position × 8 + i, so keyword 1 fills slots 8–15,
                        // matching its eight placeholders in order.
                        params[currentKeywordIndex * 8 + i] = "%" + keyword + "%";
                    }
                } else {
                    for (int i=0; i<1; i++) {
                        // A single slot per keyword, so the slot index equals the keyword
                        // position.
                        params[currentKeywordIndex + i] = "%" + keyword + "%";
                    }
                }
                currentKeywordIndex++;
            }

            if (searchType == SEARCH_REGISTRATIONS) {
                queryBuilder.append(orderQuery);
            } else {
                // The team and group suffix starts with more conditions, so it is joined to the
                // keyword conditions with AND rather than appended bare.
                queryBuilder.append(DB_QUERY_AND);
                queryBuilder.append(orderQuery);
            }

            cursor = db.rawQuery(queryBuilder.toString(), params);
        }

        Logger.info(getClass(), "search query : " + queryBuilder.toString());
        Logger.info(getClass(), "search keywords : " + keywords);
        // getCount makes the query run now, so the count logged is the real number of result rows.
        Logger.info(getClass(), "search result count " + cursor.getCount());

        return cursor;
    }

    /**
     * Lists the members of one team or package group by exact name, with the same effective name,
     * bib and check-in columns as the registration search. They are sorted by effective names,
     * then email, and capped at 100. Only SEARCH_TEAMS and SEARCH_GROUP add SQL to the builder.
     */
    private Cursor queryTheCursorByTeamOrGroupName(String teamOrGroupName, int searchType) {
        StringBuilder queryBuilder = new StringBuilder();
        if (searchType == SEARCH_TEAMS) {

            queryBuilder.append("SELECT registrationId, (CASE WHEN downloadTime < answerUpdateTimeStamp THEN REGISTRATIONS_LOCAL_UPDATED.lastName ELSE REGISTRATIONS.lastName END) AS _lastName, (CASE WHEN downloadTime < answerUpdateTimeStamp THEN REGISTRATIONS_LOCAL_UPDATED.firstName ELSE REGISTRATIONS.firstName END) AS _firstName, (CASE WHEN downloadTime < answerUpdateTimeStamp THEN REGISTRATIONS_LOCAL_UPDATED.middleName ELSE REGISTRATIONS.middleName END) AS _middleName, participantName, (CASE WHEN downloadTime < bibNumberTimeStamp THEN REGISTRATIONS_LOCAL_UPDATED.bibNumber ELSE REGISTRATIONS.bibNumber END) AS _bibNumber, emailAddress, teamName, phoneNumber, registrationStatus, (CASE WHEN downloadTime < checkinTimeStamp THEN checkinNewStatus ELSE isCheckedIn END) AS isCheckedIn FROM REGISTRATIONS LEFT OUTER JOIN REGISTRATIONS_LOCAL_UPDATED USING (registrationId)");

            queryBuilder.append(" Where teamName = ? ");
            queryBuilder.append(DB_REGISTRATION_QUERY_ORDER);
        } else if (searchType == SEARCH_GROUP) {

            queryBuilder.append("SELECT registrationId, (CASE WHEN downloadTime < answerUpdateTimeStamp THEN REGISTRATIONS_LOCAL_UPDATED.lastName ELSE REGISTRATIONS.lastName END) AS _lastName, (CASE WHEN downloadTime < answerUpdateTimeStamp THEN REGISTRATIONS_LOCAL_UPDATED.firstName ELSE REGISTRATIONS.firstName END) AS _firstName, (CASE WHEN downloadTime < answerUpdateTimeStamp THEN REGISTRATIONS_LOCAL_UPDATED.middleName ELSE REGISTRATIONS.middleName END) AS _middleName, participantName, (CASE WHEN downloadTime < bibNumberTimeStamp THEN REGISTRATIONS_LOCAL_UPDATED.bibNumber ELSE REGISTRATIONS.bibNumber END) AS _bibNumber, emailAddress, teamName, phoneNumber, registrationStatus, (CASE WHEN downloadTime < checkinTimeStamp THEN checkinNewStatus ELSE isCheckedIn END) AS isCheckedIn FROM REGISTRATIONS LEFT OUTER JOIN REGISTRATIONS_LOCAL_UPDATED USING (registrationId)");

            queryBuilder.append(" Where packageGroupName = ? ");
            queryBuilder.append(DB_REGISTRATION_QUERY_ORDER);
        }
        // The single parameter fills the "= ?" in whichever branch was built.
        Cursor cursor = db.rawQuery(queryBuilder.toString(), new String[]{teamOrGroupName});
        Logger.info(getClass(), "team or group members search query : " + queryBuilder.toString());
        Logger.info(getClass(), "team or group members search keywords : " + teamOrGroupName);
        Logger.info(getClass(), "team or group members result count " + cursor.getCount());
        return cursor;
    }


    /**
     * Reads the raw downloadTime of the registration's REGISTRATIONS row. It returns an empty
     * string when there is no row or the query fails. The result is the baseline that each local
     * timestamp must be later than to take effect.
     */
    private String queryTheRegistrationDownloadTimeStamp(LocalRegistration registration) {
        String downloadTime = "";
        Cursor cursor = null;

        try {
            cursor = queryColumnCursorByRegId(String.valueOf(registration.getId()), "downloadTime", "REGISTRATIONS");
            if (cursor.moveToNext()) {
                downloadTime =  cursor.getString(cursor.getColumnIndex("downloadTime"));
            }
        } catch (Exception ex) {
            Logger.debugFormat(getClass(), "queryTheRegistrationDownloadTimeStamp Database Exception: " + ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return downloadTime;
    }

    /**
     * Runs the group keyword search with the lowercase sort key and returns at most 20
     * PackageGroupRegistrationDisplay items. On error it logs and returns whatever was collected
     * before the failure.
     */
    private ArrayList<RegistrationDisplayObject> searchPackageGroup(String keywords) {
        ArrayList<RegistrationDisplayObject> packageGroupNames = new ArrayList<RegistrationDisplayObject>(20);
        Cursor cursor = null;
        try {
            cursor = queryTheCursorByKeywords(SEARCH_GROUP, keywords, DB_GROUP_QUERY_WITH_ORDER_BASE, DB_GROUP_QUERY_CONDITIONS, DB_GROUP_QUERY_WITH_LINE_ORDER);

            while (cursor.moveToNext()) {
                PackageGroupRegistrationDisplay registration = new PackageGroupRegistrationDisplay();
                registration.setPackageGroupName(cursor.getString(cursor.getColumnIndex("packageGroupName")));
                packageGroupNames.add(registration);
            }
        } catch (Exception ex) {
            Logger.debug(getClass(), "searchPackageGroup Database Exception: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return packageGroupNames;
    }

    /**
     * Runs the registration keyword search sorted by the lowercased name key. Each row, up to 100,
     * becomes a RegistrationDisplay built from the effective name and check-in columns.
     */
    private ArrayList<RegistrationDisplayObject> searchRegistrations(String keywords) {
        ArrayList<RegistrationDisplayObject> registrations = new ArrayList<>(100);
        Cursor cursor = null;

        try {
            cursor = queryTheCursorByKeywords(SEARCH_REGISTRATIONS, keywords, DB_REGISTRATION_QUERY_WITH_ORDER_BASE, DB_REGISTRATION_QUERY_CONDITIONS, DB_REGISTRATION_QUERY_WITH_LINE_ORDER);

            while (cursor.moveToNext()) {
                RegistrationDisplay registration = new RegistrationDisplay();
                registration.setId(cursor.getString(cursor.getColumnIndex("registrationId")));
                registration.setParticipantName(cursor.getString(cursor.getColumnIndex("participantName")));
                registration.setFirstName(cursor.getString(cursor.getColumnIndex(COLUMN_FIRST_NAME)));
                registration.setLastName(cursor.getString(cursor.getColumnIndex(COLUMN_LAST_NAME)));
                registration.setMiddleName(cursor.getString(cursor.getColumnIndex(COLUMN_MIDDLE_NAME)));
                registration.setEmailAddress(cursor.getString(cursor.getColumnIndex("emailAddress")));
                registration.setRegistrationStatus(cursor.getString(cursor.getColumnIndex("registrationStatus")));
                // isCheckedIn is the CASE result, either the local checkinNewStatus or the
                // downloaded value; any positive integer counts as checked in.
                registration.setCheckedIn(cursor.getInt(cursor.getColumnIndex("isCheckedIn")) > 0);
                registrations.add(registration);
            }
        } catch (Exception ex) {
            Logger.debug(getClass(), "searchRegistrations Database Exception: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return registrations;
    }

    /**
     * Same mapping as searchRegistrations, but the rows are sorted by effective last, first and
     * middle name and then email instead of by the lowercased key.
     */
    private ArrayList<RegistrationDisplayObject> searchRegistrationsOld(String keywords) {
        ArrayList<RegistrationDisplayObject> registrations = new ArrayList<>(100);
        Cursor cursor = null;

        try {
            cursor = queryTheCursorByKeywords(SEARCH_REGISTRATIONS, keywords, DB_REGISTRATION_QUERY_BASE, DB_REGISTRATION_QUERY_CONDITIONS, DB_REGISTRATION_QUERY_ORDER);

            while (cursor.moveToNext()) {
                RegistrationDisplay registration = new RegistrationDisplay();
                registration.setId(cursor.getString(cursor.getColumnIndex("registrationId")));
                registration.setParticipantName(cursor.getString(cursor.getColumnIndex("participantName")));
                registration.setFirstName(cursor.getString(cursor.getColumnIndex(COLUMN_FIRST_NAME)));
                registration.setLastName(cursor.getString(cursor.getColumnIndex(COLUMN_LAST_NAME)));
                registration.setMiddleName(cursor.getString(cursor.getColumnIndex(COLUMN_MIDDLE_NAME)));
                registration.setEmailAddress(cursor.getString(cursor.getColumnIndex("emailAddress")));
                registration.setRegistrationStatus(cursor.getString(cursor.getColumnIndex("registrationStatus")));
                registration.setCheckedIn(cursor.getInt(cursor.getColumnIndex("isCheckedIn")) > 0);
                registrations.add(registration);
            }
        } catch (Exception ex) {
            Logger.debug(getClass(), "searchRegistrations Database Exception: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return registrations;
    }

    /**
     * Runs the team keyword search over captain rows, up to 20. Each result holds the team name,
     * the captain's registration id and, when first, middle and last names are all non-null, a
     * display name "Last, First" with each part trimmed. For example, "Doe " and "Jane" give "Doe,
     * Jane". The middle name is required but does not appear in the text.
     */
    private ArrayList<RegistrationDisplayObject> searchTeams(String keywords) {
        ArrayList<RegistrationDisplayObject> teams = new ArrayList<>(20);
        Cursor cursor = null;

        try {
            cursor = queryTheCursorByKeywords(SEARCH_TEAMS, keywords, DB_TEAM_QUERY_WITH_ORDER_BASE, DB_TEAM_QUERY_CONDITIONS, DB_TEAM_QUERY_WITH_LINE_ORDER);

            while (cursor.moveToNext()) {
                TeamRegistrationDisplay team = new TeamRegistrationDisplay();
                team.setTeamName(cursor.getString(cursor.getColumnIndex("teamName")));
                team.setTeamCaptainRegistrationId(cursor.getString(cursor.getColumnIndex("registrationId")));
                String TeamCaptainFirstName = cursor.getString(cursor.getColumnIndex(COLUMN_FIRST_NAME));
                String TeamCaptainMiddleName = cursor.getString(cursor.getColumnIndex(COLUMN_MIDDLE_NAME));
                String TeamCaptainLastName = cursor.getString(cursor.getColumnIndex(COLUMN_LAST_NAME));
                if (TeamCaptainFirstName != null && TeamCaptainLastName != null && TeamCaptainMiddleName != null ) {
                    team.setTeamCaptainName(TeamCaptainLastName.trim() + ", " + TeamCaptainFirstName.trim());
                }
                teams.add(team);
            }
        } catch (Exception ex) {
            Logger.debug(getClass(), "searchTeams Database Exception: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return teams;
    }

    /**
     * Applies a local answers JSON array to the registration's questions. Each element needs
     * "label" and "answer"; the answer goes to the first question whose label is equal, and
     * unmatched labels are ignored. A JSONException stops processing at that element, and elements
     * already applied stay changed.
     */
    private void updateRegistrationAnswersByLocalCheckIns(LocalRegistration registration, String localJSONData) {

        try {
            JSONArray localAnswers = new JSONArray (localJSONData);
            for (int j = 0; j < localAnswers.length(); j++) {
                String label = localAnswers.getJSONObject(j).getString("label");
                for (LocalQuestion question : registration.getQuestions()) {
                    if (label.equals(question.getLabel())) {
                        question.setAnswer(localAnswers.getJSONObject(j).getString("answer"));
                        break;
                    }
                }
            }
        } catch (JSONException ex) {
            Logger.debugFormat(getClass(), "Update Local registration answer json error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Overlays the local edit row for this registration, if one exists, onto the parsed object,
     * with both the check-in and addon parts enabled. A null registration is left alone. Database
     * errors are logged, and any changes made before the error stay on the object.
     */
    private void updateRegistrationByLocalCheckIns(LocalRegistration registration) {

        if (registration == null) return;

        Cursor cursor = null;
        try {
            cursor = queryTheCursorByRegId(String.valueOf(registration.getId()), "REGISTRATIONS_LOCAL_UPDATED");
            if (cursor.moveToNext()) {
                updateRegistrationByLocalUpdate(registration, createLocalCheckInUpdatedRegInfoFromCursor(cursor, true, true));
            }
        } catch (Exception ex) {
            Logger.debugFormat(getClass(), "updateRegistrationByLocalCheckIns Database Exception: " + ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Applies each locally edited part only when its flag is set and the download happened before
     * the edit's timestamp, so a newer download beats an older local edit. This mirrors the SQL
     * CASE rule. The download time is read again from REGISTRATIONS for each call.
     */
    private void updateRegistrationByLocalUpdate(LocalRegistration registration, LocalCheckInUpdatedRegInfo info) {
        LocalRegistrationTimeStamp downloadTimeStamp = LocalRegistrationTimeStamp.fromString(queryTheRegistrationDownloadTimeStamp(registration));
        //checkin
        if (info.isCheckinUpdated() && downloadTimeStamp.isBefore(info.getCheckinTimeStamp())) {
           registration.setCheckedIn(info.isCheckinNewStatus());
        }
        //bib
        if (info.isBibNumberUpdated() && downloadTimeStamp.isBefore(info.getBibNumberTimeStamp())) {
            registration.setBibNumber(info.getBibNumber());
        }

        if (info.isWaiversUpdated() && downloadTimeStamp.isBefore(info.getWaiverSignedTimeStamp())) {
            registration.setSignWaiver(info.isWaiverSigned());
        }
        //answer
        if (info.isAnswersUpdated() && downloadTimeStamp.isBefore(info.getAnswersTimeStamp())) {
            updateRegistrationAnswersByLocalCheckIns(registration, info.getAnswersJson());
            // Wave is overwritten only when non-null, and the participant name only when it is
            // non-blank after trimming.
            if (info.getWave() != null) {
                registration.setWave(info.getWave());
            }
            if (!info.getParticipantName().trim().isEmpty()) {
               registration.setParticipantName(info.getParticipantName());
            }
        }

        // Addon
        if (info.isAddonUpdated()) {
            try {
                JSONArray localAnswers = new JSONArray(info.getAddonJson());
                for (int j = 0; j < localAnswers.length(); j++) {
                    String productId = localAnswers.getJSONObject(j).getString("productId");
                    for (LocalPurchasedAddons addon: registration.getPurchasedAddons()) {
                        if (addon.getProductId().equals(productId)
                                && downloadTimeStamp.isBefore(localAnswers.getJSONObject(j).getString("timeStamp"))) {
                            addon.setGiven(localAnswers.getJSONObject(j).getString("given"));
                            break;
                        }
                    }
                }
            } catch (JSONException ex) {
                Logger.debugFormat(getClass(), "Update Local registration answer json error: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Returns every row in REGISTRATIONS_LOCAL_UPDATED with both parts read, whether or not it was
     * uploaded. On error it logs and returns the rows collected so far.
     */
    public ArrayList<LocalCheckInUpdatedRegInfo> getAllCheckInUpdatedRegistrations() {
        ArrayList<LocalCheckInUpdatedRegInfo> localCheckInUpdatedRegInfos = new ArrayList<LocalCheckInUpdatedRegInfo>();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT * FROM REGISTRATIONS_LOCAL_UPDATED", null);
            while (cursor.moveToNext()) {
                LocalCheckInUpdatedRegInfo localCheckInUpdatedRegInfo = createLocalCheckInUpdatedRegInfoFromCursor(cursor, true, true);
                localCheckInUpdatedRegInfos.add(localCheckInUpdatedRegInfo);
                Logger.info(getClass(), "getAllCheckInUpdatedRegistrations registration: " + localCheckInUpdatedRegInfo.getRegistrationId());
            }
        } catch (Exception ex) {
            Logger.debug(getClass(), "getCheckInUpdatedRegistrations Database Exception: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return localCheckInUpdatedRegInfos;
    }

    /**
     * Collects local edits in two passes. The first takes rows not yet uploaded that have a
     * check-in, bib, waiver or answer change but no addon change, with the addon part off. The
     * second takes every row with an addon change, uploaded or not; it reads the check-in part
     * only when uploaded is 0 and always reads the addon part. Because the first pass excludes
     * addon rows, no registration appears twice.
     */
    public ArrayList<LocalCheckInUpdatedRegInfo> getCheckInUpdatedRegistrations() {
        ArrayList<LocalCheckInUpdatedRegInfo> localCheckInUpdatedRegInfos = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT * FROM REGISTRATIONS_LOCAL_UPDATED WHERE (uploaded = 0 and (checkinUpdated = 1 or bibNumberUpdated = 1 or waiversUpdated = 1 or answerUpdated = 1 ) ) and addonUpdated = 0 ", null);
            while (cursor.moveToNext()) {
                // The WHERE clause has already required uploaded = 0, so this flag is true for
                // every row of the first pass.
                boolean isOnCheckInPage = (cursor.getInt(cursor.getColumnIndex("uploaded")) == 0);
                LocalCheckInUpdatedRegInfo localCheckInUpdatedRegInfo = createLocalCheckInUpdatedRegInfoFromCursor(cursor, isOnCheckInPage, false);
                localCheckInUpdatedRegInfos.add(localCheckInUpdatedRegInfo);
                Logger.info(getClass(), "getCheckInUpdatedRegistrations registration: " + localCheckInUpdatedRegInfo.getRegistrationId());
            }
            // The first cursor is closed here because the variable is reassigned next, and the
            // finally block only sees the second cursor.
            cursor.close();

            cursor = db.rawQuery("SELECT * FROM REGISTRATIONS_LOCAL_UPDATED WHERE addonUpdated = 1 ", null);

            while (cursor.moveToNext()) {
                // Rows from the second pass may already be uploaded; for those, only the addon
                // data is read.
                boolean isOnCheckInPage = (cursor.getInt(cursor.getColumnIndex("uploaded")) == 0);
                boolean isUpdatedAddon = (cursor.getInt(cursor.getColumnIndex("addonUpdated")) == 1);
                LocalCheckInUpdatedRegInfo localCheckInUpdatedRegInfo = createLocalCheckInUpdatedRegInfoFromCursor(cursor, isOnCheckInPage, isUpdatedAddon);
                localCheckInUpdatedRegInfos.add(localCheckInUpdatedRegInfo);
                Logger.info(getClass(), "getCheckInUpdatedRegistrations addon registration: " + localCheckInUpdatedRegInfo.getRegistrationId());
            }
        } catch (Exception ex) {
            Logger.debug(getClass(), "getCheckInUpdatedRegistrations Database Exception: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return localCheckInUpdatedRegInfos;
    }


    /**
     * Counts the REGISTRATIONS rows whose status equals the argument exactly; returns 0 on error.
     */
    public int getRegistrationCountByStatus(String status) {
        int count = 0;
        Cursor cursor = null;

        try {
            cursor = queryRegistrationsByStatus(status);
            count = cursor.getCount();
        } catch (Exception ex) {
            Logger.debug(getClass(), "getRegistrationCountByStatus Database Exception: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    public int getTotalRegistrationCount() {
        int count = 0;
        Cursor cursor = null;

        try {
            // A null value means no filter, so the cursor holds one row per registration and
            // getCount is the table size.
            cursor = queryColumnCursorByRegId(null, "registrationId", "REGISTRATIONS");
            count = cursor.getCount();
        } catch (Exception ex) {
            Logger.debug(getClass(), "getTotalRegistrationCount Database Exception: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Reports whether a bib is in use, checking the stored bibNumber in REGISTRATIONS first and
     * then the bibNumber column of the local edits table. The second query runs only when the
     * first finds nothing. Both cursors are closed in finally because either may be open. On error
     * it logs and returns false unless a match was already found.
     */
    public boolean isBibNumberExist(String bibNumber) {
        boolean result = false;
        Cursor cursor = null;
        Cursor cursor2 = null;

        try {
            cursor = db.rawQuery("SELECT bibNumber FROM REGISTRATIONS WHERE bibNumber=?", new String[]{bibNumber});
            if (cursor.getCount() > 0) {
                result = true;
                Logger.info(getClass(), "isBibNumberExist REGISTRATIONS count: " + cursor.getCount());
            } else {
                cursor2 = db.rawQuery("SELECT bibNumber FROM REGISTRATIONS_LOCAL_UPDATED WHERE bibNumber=?", new String[] {bibNumber});
                if (cursor2.getCount() > 0) {
                    result = true;
                    Logger.info(getClass(), "isBibNumberExist REGISTRATIONS_LOCAL_UPDATED count: " + cursor2.getCount());
                }
            }
        } catch (Exception ex) {
            Logger.debug(getClass(), "isBibNumberExist Database Exception: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (cursor2 != null) {
                cursor2.close();
            }
        }
        return result;
    }

    public boolean isRegistrationExistInLocalUpdate(String registrationId) {
        boolean result = false;
        Cursor cursor = null;

        try {
            // The lookup uses LIMIT 1, so the count is 0 or 1, unless registrationId is null, "?",
            // "*" or empty, which counts every row in the table.
            cursor = queryColumnCursorByRegId(registrationId, "registrationId", "REGISTRATIONS_LOCAL_UPDATED");
            if (cursor.getCount() > 0) {
                result = true;
                Logger.info(getClass(), "isRegistrationExistInLocalUpdate cursor count: " + cursor.getCount());
            } else {
                result = false;
            }
        } catch (Exception ex) {
            Logger.debugFormat(getClass(), "isRegistrationExistInLocalUpdate Database Exception: " + ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Combines the three keyword searches in display order: groups, then teams, then
     * registrations, for at most 20 + 20 + 100 = 140 items. Each search catches its own errors, so
     * one failure leaves the other result sets in place.
     */
    public ArrayList<RegistrationDisplayObject> queryParticipantAndTeamsFromDatabase(String keywords) {
        ArrayList<RegistrationDisplayObject> registrationObjects = new ArrayList<>();

        registrationObjects.addAll(searchPackageGroup(keywords));
        registrationObjects.addAll(searchTeams(keywords));
        registrationObjects.addAll(searchRegistrations(keywords));

        return registrationObjects;
    }

    /**
     * Finds the first registration whose effective bib equals the argument. It parses its JSON
     * blob, overlays the local edits and returns the object serialized again. It returns an empty
     * string when no row matches or an error occurs before the first assignment.
     */
    public String queryRegistrationJsonByBib(String bibNumber) {
        String registration = "";
        Cursor cursor = null;

        try {
            cursor = queryTheCursorByBib(bibNumber);
            if (cursor.moveToNext()) {
                registration = cursor.getString(cursor.getColumnIndex("registration"));
                LocalRegistration localRegistration = gson.fromJson(registration, LocalRegistration.class);
                updateRegistrationByLocalCheckIns(localRegistration);
                registration = gson.toJson(localRegistration);
            }
        } catch (Exception ex) {
            Logger.debug(getClass(), "queryRegistrationJsonByRegId Database Exception: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return registration;
    }

    /**
     * Same as the bib lookup, but keyed on registrationId with LIMIT 1; it returns an empty string
     * when no row matches.
     */
    public String queryRegistrationJsonByRegId(String registrationId) {
        String registration = "";
        Cursor cursor = null;

        try {
            cursor = queryColumnCursorByRegId(registrationId, "registration", "REGISTRATIONS");
            if (cursor.moveToNext()) {
                registration = cursor.getString(cursor.getColumnIndex("registration"));
                LocalRegistration localRegistration = gson.fromJson(registration, LocalRegistration.class);
                updateRegistrationByLocalCheckIns(localRegistration);
                registration = gson.toJson(localRegistration);
            }
        } catch (Exception ex) {
            Logger.debug(getClass(), "queryRegistrationJsonByRegId Database Exception: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return registration;
    }

    /**
     * Returns an open cursor over the signed waiver rows for one registration; the caller must
     * close it.
     */
    public Cursor querySignedWaiverIds(String registrationId) {
        String query = "SELECT registrationId, signedWaivers FROM REGISTRATIONS_SIGNED_WAIVERS WHERE  registrationId = ?";
        return db.rawQuery(query, new String[]{registrationId});
    }

    /**
     * Selects all columns of the given table for one registration, LIMIT 1. A null, "?", "*" or
     * empty id returns every row instead. The caller must close the cursor, and the table must be
     * REGISTRATIONS or REGISTRATIONS_LOCAL_UPDATED.
     */
    public Cursor queryTheCursorByRegId(String registrationId, String TABLE_NAME) {
        return queryColumnCursorByRegId(registrationId, "*", TABLE_NAME);
    }

    /**
     * Returns the stored local addon JSON only when the row exists and addonUpdated is 1;
     * otherwise it returns an empty string.
     */
    public String queryUpdatedAddonJsonByRegId(String registrationId) {
        String addonJson = "";
        Cursor cursor = null;

        try {
            cursor = queryTheCursorByRegId(registrationId, "REGISTRATIONS_LOCAL_UPDATED");
            if (cursor.moveToNext()) {
                boolean isUpdatedAddon = cursor.getInt(cursor.getColumnIndex("addonUpdated")) == 1;
                if (isUpdatedAddon) {
                    addonJson = cursor.getString(cursor.getColumnIndex("addonJson"));
                }
            }
        } catch (Exception ex) {
            Logger.debugFormat(getClass(), "updateRegistrationByLocalCheckIns Database Exception: " + ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return addonJson;
    }

    /**
     * Finds uploaded edits with aweConfirmed = 0 whose check-in or bib timestamp is older than
     * five minutes ago. The cutoff is written into the SQL as a quoted literal, and the comparison
     * is textual, so it follows time order when stored stamps use the same zero-padded format. It
     * returns null when the cutoff could not be formatted; otherwise the caller must close the
     * cursor.
     */
    public Cursor queryUploadedNotConfirmed(){
        StringBuilder queryBuilder = new StringBuilder();
        String fiveMinutesBefore = getCurrentUTCTimeDifference();
        if(fiveMinutesBefore == null)
            return null;
        Logger.info(getClass(), "queryUploadedNotConfirmed: five minutes before: " + fiveMinutesBefore);
        queryBuilder.append("SELECT REGISTRATIONS_LOCAL_UPDATED.registrationId, REGISTRATIONS_LOCAL_UPDATED.checkinUpdated, REGISTRATIONS_LOCAL_UPDATED.checkinNewStatus, REGISTRATIONS_LOCAL_UPDATED.checkinTimeStamp, REGISTRATIONS_LOCAL_UPDATED.bibNumberUpdated, REGISTRATIONS_LOCAL_UPDATED.bibNumber, REGISTRATIONS_LOCAL_UPDATED.bibNumberTimeStamp, ");
        // The downloaded bib and check-in columns are aliased with a "REGISTRATIONS_" prefix so
        // they can be read apart from the local columns of the same names.
        queryBuilder.append("REGISTRATIONS_LOCAL_UPDATED.uploaded, REGISTRATIONS_LOCAL_UPDATED.aweConfirmed, REGISTRATIONS.bibNumber AS REGISTRATIONS_bibNumber, REGISTRATIONS.isCheckedIn AS REGISTRATIONS_isCheckedIn, REGISTRATIONS.downloadTime ");
        queryBuilder.append("FROM ");
        queryBuilder.append("REGISTRATIONS LEFT OUTER JOIN REGISTRATIONS_LOCAL_UPDATED ");
        // Because the join condition is in WHERE, only registrations that have a local edit row
        // are returned, as with an inner join.
        queryBuilder.append("WHERE REGISTRATIONS_LOCAL_UPDATED.registrationId = REGISTRATIONS.registrationId AND uploaded = 1 AND aweConfirmed = 0 AND (checkinTimeStamp < '");
        queryBuilder.append(fiveMinutesBefore) ;
        queryBuilder.append("' OR bibNumberTimeStamp < '") ;
        queryBuilder.append(fiveMinutesBefore) ;
        queryBuilder.append("')");
        return db.rawQuery(queryBuilder.toString(),null);
    }

    /**
     * Lists the members of the named team (SEARCH_TEAMS) or package group (SEARCH_GROUP) as
     * RegistrationDisplay items, up to 100, adding each member's team name. On error it logs and
     * returns the members collected so far.
     */
    public ArrayList<RegistrationDisplayObject> searchRegistrationsByTeamOrGroupName(String teamOrGroupName, int searchType) {
        ArrayList<RegistrationDisplayObject> registrations = new ArrayList<>(100);
        Cursor cursor = null;

        try {
            cursor = queryTheCursorByTeamOrGroupName(teamOrGroupName, searchType);

            while (cursor.moveToNext()) {
                RegistrationDisplay registration = new RegistrationDisplay();
                registration.setId(cursor.getString(cursor.getColumnIndex("registrationId")));
                registration.setParticipantName(cursor.getString(cursor.getColumnIndex("participantName")));
                registration.setFirstName(cursor.getString(cursor.getColumnIndex(COLUMN_FIRST_NAME)));
                registration.setLastName(cursor.getString(cursor.getColumnIndex(COLUMN_LAST_NAME)));
                registration.setMiddleName(cursor.getString(cursor.getColumnIndex(COLUMN_MIDDLE_NAME)));
                registration.setEmailAddress(cursor.getString(cursor.getColumnIndex("emailAddress")));
                registration.setRegistrationStatus(cursor.getString(cursor.getColumnIndex("registrationStatus")));
                registration.setTeamName(cursor.getString(cursor.getColumnIndex("teamName")));
                registration.setCheckedIn(cursor.getInt(cursor.getColumnIndex("isCheckedIn")) > 0);
                registrations.add(registration);
            }
        } catch (Exception ex) {
            Logger.debug(getClass(), "searchRegistrationsByTeamOrGroupName Database Exception: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return registrations;
    }
}
