/*
 * Creates and migrates, as an Android SQLiteOpenHelper, one SQLite file for a single event: a
 * REGISTRATIONS table, a REGISTRATIONS_LOCAL_UPDATED table of per-registration changes (check-in,
 * bib, waiver, answer and add-on fields with flags), and from version 112 a signed-waivers table.
 * A new file gets the layout picked by the version field in onCreate. An older file goes through
 * onUpgrade, which calls every step method in ascending order and lets each step decide from
 * oldVersion and newVersion whether it applies. Steps that touch REGISTRATIONS drop and recreate
 * it and blank the event's stored download values, while REGISTRATIONS_LOCAL_UPDATED is extended
 * with ALTER TABLE, so each createLocalUpdatedTable method must end with the columns the ALTER
 * chain produces.
 */
package com.pelvivio.aps.onsite.service.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.service.LocalDataStorageInterface;

import app.log.Logger;

public class LocalRegistrationsDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Every create and drop of the registrations table builds its SQL from this field, so its
     * value is the table name actually used on disk.
     */
    String registrationsTableName ="REGISTRATIONS";
    /**
     * Prefixed to the create and upgrade log messages so they can be told apart from other
     * helpers' output.
     */
    private final static String TAG = LocalRegistrationsDatabaseHelper.class.getSimpleName();

    private static final String TABLE_NAME = "REGISTRATIONS";
    /**
     * Made only by createRegistrationsTableV112; neither drop helper removes it.
     */
    private static final String TABLE_SIGNED_WAIVERS = "REGISTRATIONS_SIGNED_WAIVERS";
    private static final String TABLE_NAME_LOCAL_UPDATED = "REGISTRATIONS_LOCAL_UPDATED";
    /**
     * Exists only inside updateLocalUpdatedTableFromV13ToV101, between the rename and the final
     * drop; SQLite refuses the rename if a table with this name is already present.
     */
    private static final String TABLE_NAME_LOCAL_UPDATED_TEMP = "REGISTRATIONS_LOCAL_UPDATED_TEMP";

    /**
     * onCreate treats every version below this value as the old V13 layout, and versions above it
     * are matched one by one.
     */
    public final static int DATABASE_VERSION_NUMBER_BASE = 100;
    public final static int DATABASE_VERSION_NUMBER_CURRENT = 12;


    static final int DATABASE_VERSION_NUMBER_V13 = 13;

    static final int DATABASE_VERSION_NUMBER_V15 = 15;
    static final int DATABASE_VERSION_NUMBER_V101 = 101;
    static final int DATABASE_VERSION_NUMBER_V102 = 102;
    static final int DATABASE_VERSION_NUMBER_V103 = 103;
    static final int DATABASE_VERSION_NUMBER_V104 = 104;
    static final int DATABASE_VERSION_NUMBER_V105 = 105;
    static final int DATABASE_VERSION_NUMBER_V106 = 106;
    static final int DATABASE_VERSION_NUMBER_V107 = 107;
    static final int DATABASE_VERSION_NUMBER_V108 = 108;
    static final int DATABASE_VERSION_NUMBER_V109 = 109;
    static final int DATABASE_VERSION_NUMBER_V110 = 110;
    static final int DATABASE_VERSION_NUMBER_V111 = 111;
    static final int DATABASE_VERSION_NUMBER_V112 = 112;


    /**
     * Key under which resetRegistrationCacheStatus blanks the stored download values, so each
     * helper instance serves one event.
     */
    String eventId;
    /**
     * Kept because onCreate receives no version argument and must pick a layout from it.
     */
    int version;
    /**
     * Lets a caller build a file at an older layout; for example, version 109 makes onCreate use
     * the V104 registrations table and the V109 local table, and SQLiteOpenHelper then stores 109
     * as the file's version.
     */
    protected LocalRegistrationsDatabaseHelper(Context context, String name,String eventId,
                                               SQLiteDatabase.CursorFactory cursorFactory,
                                               int version) {
        super(context, name, cursorFactory, version);
        this.eventId=eventId;
        this.version = version;
    }



    /**
     * Runs only when the file has no tables yet, and builds the final layout of this.version
     * directly instead of replaying upgrade steps.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Logger.fatal(this.getClass(),TAG+ " Database onCreate: version "+version);
        // For example, version 12 or 15 gives the V13 tables with autoincrement id keys.
        if( version< DATABASE_VERSION_NUMBER_BASE) {
            createRegistrationsTableV13(sqLiteDatabase);
            createLocalUpdatedTableV13(sqLiteDatabase);
        }else if( version == DATABASE_VERSION_NUMBER_V101){
            createRegistrationsTableV104(sqLiteDatabase);
            createLocalUpdatedTableV101(sqLiteDatabase);
        }else if( version == DATABASE_VERSION_NUMBER_V104){
            createRegistrationsTableV104(sqLiteDatabase);
            createLocalUpdatedTableV104(sqLiteDatabase);
        }else if( version == DATABASE_VERSION_NUMBER_V105 || version == DATABASE_VERSION_NUMBER_V106 || version == DATABASE_VERSION_NUMBER_V107){
            createRegistrationsTableV104(sqLiteDatabase);
            createLocalUpdatedTableV105(sqLiteDatabase);
        }else if( version == DATABASE_VERSION_NUMBER_V108){
            createRegistrationsTableV104(sqLiteDatabase);
            createLocalUpdatedTableV107(sqLiteDatabase);
        }else if( version == DATABASE_VERSION_NUMBER_V109){
            createRegistrationsTableV104(sqLiteDatabase);
            createLocalUpdatedTableV109(sqLiteDatabase);
        }else if( version == DATABASE_VERSION_NUMBER_V110 || version == DATABASE_VERSION_NUMBER_V111){
            createRegistrationsTableV110(sqLiteDatabase);
            createLocalUpdatedTableV110(sqLiteDatabase);
        }else if( version== DATABASE_VERSION_NUMBER_V112){
            createRegistrationsTableV110(sqLiteDatabase);
            createLocalUpdatedTableV110(sqLiteDatabase);
            // The signed-waivers table is the only addition of version 112.
            createRegistrationsTableV112(sqLiteDatabase);

        }
    }

    /**
     * Every step is called unconditionally and each guards its own range, so jumps across many
     * versions replay the steps in order. For example, 107→112 skips the first four steps, adds
     * waiverUploaded, then rebuilds REGISTRATIONS four times (V104, V110, V110, V110), adds the
     * addon and aweConfirmed columns, and finally creates the signed-waivers table. Because
     * SQLiteOpenHelper runs this inside its own transaction, an exception in any step leaves the
     * stored version at oldVersion.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Logger.fatal(this.getClass(),TAG+ " onsite database onUpgrade: oldVersion: " + oldVersion + " newVersion: "+newVersion);
        // Must stay first: the later ALTER steps expect the V104 local table this step leaves
        // behind. It returns at once for oldVersion 104 or higher, whatever newVersion is.
        upgradeDatabaseStructureFromOlderToV104(sqLiteDatabase, oldVersion, newVersion);
        upgradeDatabaseStructureFrom104ToV105(sqLiteDatabase,oldVersion,newVersion);
        upgradeDatabaseStructureFrom105ToV106(sqLiteDatabase,oldVersion,newVersion);
        upgradeDatabaseStructureFrom106ToV107(sqLiteDatabase,oldVersion,newVersion);
        upgradeDatabaseStructureFrom107ToV108(sqLiteDatabase,oldVersion,newVersion);
        upgradeDatabaseStructureFrom108ToV109(sqLiteDatabase,oldVersion,newVersion);
        upgradeDatabaseStructureFrom109ToV110(sqLiteDatabase,oldVersion,newVersion);
        upgradeDatabaseStructureFrom110ToV111(sqLiteDatabase,oldVersion,newVersion);
        upgradeDatabaseStructureToV112(sqLiteDatabase,oldVersion,newVersion);
    }

    /**
     * Applies when the range crosses 105; for example, old 101 with new 112 runs it, old 105 does
     * not.
     */
    private void upgradeDatabaseStructureFrom104ToV105(SQLiteDatabase db, int oldVersion, int newVersion){
        if( oldVersion<=DATABASE_VERSION_NUMBER_V104  && newVersion >= DATABASE_VERSION_NUMBER_V105) {
            updateLocalUpdatedTableFromV104ToV105(db);
        }
    }

    /**
     * Leaves REGISTRATIONS_LOCAL_UPDATED untouched; only the registrations table is rebuilt, still
     * with the V104 layout.
     */
    private void upgradeDatabaseStructureFrom105ToV106(SQLiteDatabase db, int oldVersion, int newVersion){
        if( oldVersion<=DATABASE_VERSION_NUMBER_V105  && newVersion >= DATABASE_VERSION_NUMBER_V106) {
            deleteRegistrationTable(db);
            createRegistrationsTableV104(db);
            resetRegistrationCacheStatus();
        }
    }

    /**
     * Same rebuild as the 105→106 step, so an upgrade from 105 runs it twice in a row without
     * harm, since each drop tolerates the table.
     */
    private void upgradeDatabaseStructureFrom106ToV107(SQLiteDatabase db, int oldVersion, int newVersion){
        if( oldVersion<=DATABASE_VERSION_NUMBER_V106  && newVersion >= DATABASE_VERSION_NUMBER_V107) {
            deleteRegistrationTable(db);
            createRegistrationsTableV104(db);
            resetRegistrationCacheStatus();
        }
    }

    /**
     * Changes only the local table; the registrations rows survive this step.
     */
    private void upgradeDatabaseStructureFrom107ToV108(SQLiteDatabase db, int oldVersion, int newVersion){
        if( oldVersion<=DATABASE_VERSION_NUMBER_V107  && newVersion >= DATABASE_VERSION_NUMBER_V108) {
            updateLocalUpdatedTableFromV105ToV107(db);
        }
    }

    /**
     * REGISTRATIONS keeps the V104 layout here; the local table gains addonUpdated and addonJson.
     */
    private void upgradeDatabaseStructureFrom108ToV109(SQLiteDatabase db, int oldVersion, int newVersion){
        if( oldVersion<=DATABASE_VERSION_NUMBER_V108  && newVersion >= DATABASE_VERSION_NUMBER_V109) {
            deleteRegistrationTable(db);
            createRegistrationsTableV104(db);
            resetRegistrationCacheStatus();
            updateLocalUpdatedTableFromV107ToV109(db);
        }
    }

    /**
     * From here REGISTRATIONS uses the V110 layout, which adds participantName, registrationStatus
     * and isCheckedIn; rows are not carried over but left for the next download.
     */
    private void upgradeDatabaseStructureFrom109ToV110(SQLiteDatabase db, int oldVersion, int newVersion){
        if( oldVersion<=DATABASE_VERSION_NUMBER_V109  && newVersion >= DATABASE_VERSION_NUMBER_V110) {
            deleteRegistrationTable(db);
            createRegistrationsTableV110(db);
            resetRegistrationCacheStatus();
            updateLocalUpdatedTableFromV109ToV110(db);
        }
    }

    /**
     * Only a rebuild with the unchanged V110 layout plus a cache reset; the local table is not
     * altered.
     */
    private void upgradeDatabaseStructureFrom110ToV111(SQLiteDatabase db, int oldVersion, int newVersion){
        if( oldVersion<=DATABASE_VERSION_NUMBER_V110  && newVersion >= DATABASE_VERSION_NUMBER_V111) {
            deleteRegistrationTable(db);
            createRegistrationsTableV110(db);
            resetRegistrationCacheStatus();
        }
    }

    /**
     * REGISTRATIONS is only a download cache, so it is always dropped and rebuilt.
     * REGISTRATIONS_LOCAL_UPDATED holds edits made on the device, so it is migrated in place where
     * the old layout allows it. Below 13 and 16–100 those edits are discarded.
     */
    private void upgradeDatabaseStructureFromOlderToV104(SQLiteDatabase db, int oldVersion, int newVersion){
        // Files already at 104 or above have the V104 tables, so all work is left to the later
        // steps.
        if( oldVersion>=DATABASE_VERSION_NUMBER_V104 ){
            return;
        }
        // Dropped and recreated for every old version below 104, whatever layout it had.
        deleteRegistrationTable(db);
        createRegistrationsTableV104(db);

        // Below 13 the file may already have a local-updated table (onCreate below 100 makes one), so
        // it is dropped before the V104 one is created, as for 16–100.
        if(oldVersion<13) {
            deleteRegistrationUpdateTable(db);
            createLocalUpdatedTableV104(db);
        }else if( oldVersion>=13 && oldVersion<=15) {
            updateLocalUpdatedTableFromV13ToV101(db);

            updateLocalUpdatedTableFromV101ToV104(db);

        }else if( oldVersion>15 && oldVersion<=100){
            deleteRegistrationUpdateTable(db);
            createLocalUpdatedTableV104(db);
        }else if( oldVersion==DATABASE_VERSION_NUMBER_V101) {
            updateLocalUpdatedTableFromV101ToV104(db);

        }else if( oldVersion==DATABASE_VERSION_NUMBER_V102 || oldVersion==DATABASE_VERSION_NUMBER_V103 ) {
            updateLocalUpdatedTableFromV101ToV104(db);
        }

        // Run once for every path through this method, since REGISTRATIONS was rebuilt above.
        resetRegistrationCacheStatus();
        Logger.info(this.getClass(),TAG+ " onsite database onUpgrade eventID: " + eventId);

    }

    /**
     * Covers every old version up to 111, including files that came through the earlier steps in
     * this same upgrade.
     */
    private void upgradeDatabaseStructureToV112(SQLiteDatabase db, int oldVersion, int newVersion){
        if( oldVersion<=DATABASE_VERSION_NUMBER_V111  && newVersion >= DATABASE_VERSION_NUMBER_V112) {
            deleteRegistrationTable(db);
            createRegistrationsTableV110(db);
            resetRegistrationCacheStatus();
            // Plain CREATE TABLE fails if the table exists; none of the upgrade paths from 111 or
            // below create it before this line.
            createRegistrationsTableV112(db);
        }
    }

    /**
     * IF EXISTS lets the drop run on files where an earlier step already removed the table, or
     * where it was never made.
     */
    private void deleteRegistrationTable(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS " + registrationsTableName);
    }

    /**
     * Same tolerance as deleteRegistrationTable; used before creating a fresh V104 local table.
     */
    private void deleteRegistrationUpdateTable(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_LOCAL_UPDATED);
    }


    /**
     * Oldest layout: rows are keyed by an autoincrement id, so registrationId may repeat.
     */
    private void createRegistrationsTableV13(SQLiteDatabase db){

        db.execSQL("CREATE TABLE "+ registrationsTableName +
                " (id integer primary key autoincrement, " +
                "registrationId text, " +
                "firstName text, " +
                "lastName text, " +
                "emailAddress text, " +
                "teamName text, " +
                "phoneNumber text, " +
                "bibNumber text, " +
                "isTeamCaptain bool, " +
                "registration text);");
    }


    /**
     * registrationId becomes the key, so inserting the same id twice conflicts; downloadTime is
     * filled with the insert time when omitted.
     */
    private void createRegistrationsTableV104(SQLiteDatabase db){

        db.execSQL("CREATE TABLE "+ registrationsTableName +
                " (registrationId text primary key, " +
                "firstName text, " +
                "middleName text, " +
                "lastName text, " +
                "emailAddress text, " +
                "teamName text, " +
                "phoneNumber text, " +
                "bibNumber text, " +
                "isTeamCaptain bool, " +
                "packageGroupName text, " +
                "registration text, " +
                "downloadTime TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL);");
    }

    /**
     * V104 plus participantName, registrationStatus and isCheckedIn; shared by versions 110 to
     * 112.
     */
    private void createRegistrationsTableV110(SQLiteDatabase db){

        db.execSQL("CREATE TABLE "+ registrationsTableName +
                " (registrationId text primary key, " +
                "firstName text, " +
                "middleName text, " +
                "lastName text, " +
                "participantName text, " +
                "emailAddress text, " +
                "teamName text, " +
                "phoneNumber text, " +
                "bibNumber text, " +
                "registrationStatus text, " +
                "isCheckedIn bool, " +
                "isTeamCaptain bool, " +
                "packageGroupName text, " +
                "registration text, " +
                "downloadTime TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL);");
    }


    /**
     * One row per registrationId, with the signed waivers held as a single text value.
     */
    private void createRegistrationsTableV112(SQLiteDatabase db){

        db.execSQL("CREATE TABLE "+ TABLE_SIGNED_WAIVERS +
                " (registrationId text primary key, " +
                "signedWaivers text);");
    }



    /**
     * Keyed by registrationId; besides the V13 fields it adds names, check-in email and device,
     * answer fields and wave.
     */
    private void createLocalUpdatedTableV101(SQLiteDatabase db){

        db.execSQL("CREATE TABLE "+ TABLE_NAME_LOCAL_UPDATED +
                " (registrationId text primary key, "+
                "firstName text, "+
                "middleName text, "+
                "lastName text, "+
                "checkinUpdated bool, "+
                "checkinNewStatus bool, "+
                "checkinTimeStamp text, "+
                "bibNumberUpdated bool, "+
                "bibNumber text, "+
                "bibNumberTimeStamp text, "+
                "waiversUpdated bool, "+
                "waiverSigned bool, "+
                "waiverSignedTimeStamp text, "+

                "checkinEmail text, "+
                "checkinDevice text, "+

                "answerUpdated bool, "+
                "answerJson text, "+
                "answerUpdateTimeStamp text, "+

                "wave text"+

                ");");
    }

    /**
     * The V101 layout plus uploaded, the same result updateLocalUpdatedTableFromV101ToV104 gives.
     */
    private void createLocalUpdatedTableV104(SQLiteDatabase db){

        db.execSQL("CREATE TABLE "+ TABLE_NAME_LOCAL_UPDATED +
                " (registrationId text primary key, "+
                "firstName text, "+
                "middleName text, "+
                "lastName text, "+
                "checkinUpdated bool, "+
                "checkinNewStatus bool, "+
                "checkinTimeStamp text, "+
                "bibNumberUpdated bool, "+
                "bibNumber text, "+
                "bibNumberTimeStamp text, "+
                "waiversUpdated bool, "+
                "waiverSigned bool, "+
                "waiverSignedTimeStamp text, "+

                "checkinEmail text, "+
                "checkinDevice text, "+

                "answerUpdated bool, "+
                "answerJson text, "+
                "answerUpdateTimeStamp text, "+

                "wave text, "+
                "uploaded boolean DEFAULT 0 "+
                ");");
    }


    /**
     * V104 plus waiverSignature; used by onCreate for versions 105 to 107.
     */
    private void createLocalUpdatedTableV105(SQLiteDatabase db){

        db.execSQL("CREATE TABLE "+ TABLE_NAME_LOCAL_UPDATED +
                " (registrationId text primary key, "+
                "firstName text, "+
                "middleName text, "+
                "lastName text, "+
                "checkinUpdated bool, "+
                "checkinNewStatus bool, "+
                "checkinTimeStamp text, "+
                "bibNumberUpdated bool, "+
                "bibNumber text, "+
                "bibNumberTimeStamp text, "+
                "waiversUpdated bool, "+
                "waiverSigned bool, "+
                "waiverSignedTimeStamp text, "+

                "checkinEmail text, "+
                "checkinDevice text, "+

                "answerUpdated bool, "+
                "answerJson text, "+
                "answerUpdateTimeStamp text, "+

                "wave text, "+
                "uploaded boolean DEFAULT 0, "+
                "waiverSignature text "+
                ");");
    }


    /**
     * V105 plus waiverUploaded; used by onCreate for version 108.
     */
    private void createLocalUpdatedTableV107(SQLiteDatabase db){

        db.execSQL("CREATE TABLE "+ TABLE_NAME_LOCAL_UPDATED +
                " (registrationId text primary key, "+
                "firstName text, "+
                "middleName text, "+
                "lastName text, "+
                "checkinUpdated bool, "+
                "checkinNewStatus bool, "+
                "checkinTimeStamp text, "+
                "bibNumberUpdated bool, "+
                "bibNumber text, "+
                "bibNumberTimeStamp text, "+
                "waiversUpdated bool, "+
                "waiverSigned bool, "+
                "waiverSignedTimeStamp text, "+

                "checkinEmail text, "+
                "checkinDevice text, "+

                "answerUpdated bool, "+
                "answerJson text, "+
                "answerUpdateTimeStamp text, "+

                "wave text, "+
                "uploaded boolean DEFAULT 0, "+
                "waiverSignature text, "+
                "waiverUploaded boolean DEFAULT 0 "+
                ");");
    }


    /**
     * V107 plus addonUpdated and addonJson; used by onCreate for version 109.
     */
    private void createLocalUpdatedTableV109(SQLiteDatabase db){

        db.execSQL("CREATE TABLE "+ TABLE_NAME_LOCAL_UPDATED +
                " (registrationId text primary key, "+
                "firstName text, "+
                "middleName text, "+
                "lastName text, "+
                "checkinUpdated bool, "+
                "checkinNewStatus bool, "+
                "checkinTimeStamp text, "+
                "bibNumberUpdated bool, "+
                "bibNumber text, "+
                "bibNumberTimeStamp text, "+
                "waiversUpdated bool, "+
                "waiverSigned bool, "+
                "waiverSignedTimeStamp text, "+

                "checkinEmail text, "+
                "checkinDevice text, "+

                "answerUpdated bool, "+
                "answerJson text, "+
                "answerUpdateTimeStamp text, "+

                "wave text, "+
                "uploaded boolean DEFAULT 0, "+
                "waiverSignature text, "+
                "waiverUploaded boolean DEFAULT 0, "+
                "addonUpdated boolean DEFAULT 0, "+
                "addonJson text"+
                ");");
    }

    /**
     * Final layout. The ALTER chain appends uploaded, waiverSignature, waiverUploaded,
     * addonUpdated, addonJson and aweConfirmed in this same order, so fresh and upgraded files get
     * identical column lists.
     */
    private void createLocalUpdatedTableV110(SQLiteDatabase db){

        db.execSQL("CREATE TABLE "+ TABLE_NAME_LOCAL_UPDATED +
                " (registrationId text primary key, "+
                "firstName text, "+
                "middleName text, "+
                "lastName text, "+
                "checkinUpdated bool, "+
                "checkinNewStatus bool, "+
                "checkinTimeStamp text, "+
                "bibNumberUpdated bool, "+
                "bibNumber text, "+
                "bibNumberTimeStamp text, "+
                "waiversUpdated bool, "+
                "waiverSigned bool, "+
                "waiverSignedTimeStamp text, "+

                "checkinEmail text, "+
                "checkinDevice text, "+

                "answerUpdated bool, "+
                "answerJson text, "+
                "answerUpdateTimeStamp text, "+

                "wave text, "+
                "uploaded boolean DEFAULT 0, "+
                "waiverSignature text, "+
                "waiverUploaded boolean DEFAULT 0, "+
                "addonUpdated boolean DEFAULT 0, "+
                "addonJson text, "+
                "aweConfirmed boolean DEFAULT 0"+
                ");");
    }

    /**
     * Original local layout with an id key and only check-in, bib and waiver fields; used by
     * onCreate below version 100.
     */
    private void createLocalUpdatedTableV13(SQLiteDatabase db){
        db.execSQL("CREATE TABLE "+ TABLE_NAME_LOCAL_UPDATED +
                " (id integer primary key autoincrement, "+
                "registrationId text, "+
                "checkinUpdated bool, "+
                "checkinNewStatus bool, "+
                "checkinTimeStamp text, "+
                "bibNumberUpdated bool, "+
                "bibNumber text, "+
                "bibNumberTimeStamp text, "+
                "waiversUpdated bool, "+
                "waiverSigned bool, "+
                "waiverSignedTimeStamp text"+
                ");");
    }


    /**
     * Reaches shared storage through the OnSiteApplication singleton, so its service must already
     * exist when an upgrade runs.
     */
    private void resetRegistrationCacheStatus(){
        LocalDataStorageInterface dataStorage=
                OnSiteApplication.getInstance().getService().getLocalDataStorage();
        // All three values are set to an empty string under this helper's eventId, so they change
        // together with the rebuilt table.
        dataStorage.saveToEventLocal(eventId,"timeStamp","");
        dataStorage.saveToEventLocal(eventId,"startIndex","");
        dataStorage.saveToEventLocal(eventId,"totalRegistrationCount","");
    }


    /**
     * SQLite here gets a changed primary key by rebuilding the table, so the old one is renamed, a
     * V101 table is created, rows are copied, and the renamed table is dropped.
     */
    private void updateLocalUpdatedTableFromV13ToV101(SQLiteDatabase db){
        // Nests inside the transaction SQLiteOpenHelper opened for onUpgrade.
        db.beginTransaction();

        try {

            // Frees the main name so createLocalUpdatedTableV101 can use it while the old rows
            // stay readable.
            db.execSQL("ALTER TABLE " + TABLE_NAME_LOCAL_UPDATED +
                    " RENAME TO " + TABLE_NAME_LOCAL_UPDATED_TEMP);

            createLocalUpdatedTableV101(db);

            db.setTransactionSuccessful();

        }finally {
            db.endTransaction();
        }

        // move data from temp table to the new table
        db.beginTransaction();

        try {

            // Copies only the ten V13 columns; names, checkinEmail, checkinDevice, answer fields
            // and wave start null, and the old id column is dropped. The new table keys on
            // registrationId, so the copy needs each registrationId to appear once in the old
            // rows.
            db.execSQL(
                    "INSERT INTO " + TABLE_NAME_LOCAL_UPDATED+
                            " (registrationId," +
                            "checkinUpdated," +
                            "checkinNewStatus," +
                            "checkinTimeStamp," +
                            "bibNumberUpdated," +
                            "bibNumber," +
                            "bibNumberTimeStamp," +
                            "waiversUpdated," +
                            "waiverSigned," +
                            "waiverSignedTimeStamp)" +
                            " SELECT " +
                            "registrationId," +
                            "checkinUpdated," +
                            "checkinNewStatus," +
                            "checkinTimeStamp," +
                            "bibNumberUpdated," +
                            "bibNumber," +
                            "bibNumberTimeStamp," +
                            "waiversUpdated," +
                            "waiverSigned," +
                            "waiverSignedTimeStamp" +
                            " FROM " + TABLE_NAME_LOCAL_UPDATED_TEMP);


            // delete temp table
            db.execSQL("DROP TABLE " +TABLE_NAME_LOCAL_UPDATED_TEMP);


            // The drop sits in the same transaction as the copy, so the temp table is removed only
            // together with a committed copy.
            db.setTransactionSuccessful();

        }finally {
            db.endTransaction();
        }

    }


    /**
     * SQLite fills existing rows with the DEFAULT, so every row kept from an older file reads
     * uploaded as 0.
     */
    private void updateLocalUpdatedTableFromV101ToV104(SQLiteDatabase db){
        db.beginTransaction();
        try {
            db.execSQL("ALTER TABLE " + TABLE_NAME_LOCAL_UPDATED +
                    " ADD COLUMN uploaded boolean DEFAULT 0 ");

            db.setTransactionSuccessful();

        }finally {
            db.endTransaction();
        }

    }


    /**
     * Existing rows get a null waiverSignature, since this column has no default.
     */
    private void updateLocalUpdatedTableFromV104ToV105(SQLiteDatabase db){
        db.beginTransaction();
        try {
            db.execSQL("ALTER TABLE " + TABLE_NAME_LOCAL_UPDATED +
                    " ADD COLUMN waiverSignature text ");

            db.setTransactionSuccessful();

        }finally {
            db.endTransaction();
        }

    }


    /**
     * Existing rows read waiverUploaded as 0 through the DEFAULT.
     */
    private void updateLocalUpdatedTableFromV105ToV107(SQLiteDatabase db){
        db.beginTransaction();
        try {
            db.execSQL("ALTER TABLE " + TABLE_NAME_LOCAL_UPDATED +
                    " ADD COLUMN waiverUploaded boolean DEFAULT 0 ");

            db.setTransactionSuccessful();

        }finally {
            db.endTransaction();
        }

    }

    /**
     * Both columns are added in one transaction; old rows get addonUpdated 0 and a null addonJson.
     */
    private void updateLocalUpdatedTableFromV107ToV109(SQLiteDatabase db){
        db.beginTransaction();
        try {
            db.execSQL("ALTER TABLE " + TABLE_NAME_LOCAL_UPDATED +
                    " ADD COLUMN addonUpdated boolean DEFAULT 0 ");
            db.execSQL("ALTER TABLE " + TABLE_NAME_LOCAL_UPDATED +
                    " ADD COLUMN addonJson text");

            db.setTransactionSuccessful();

        }finally {
            db.endTransaction();
        }

    }

    /**
     * Existing rows read aweConfirmed as 0, which completes the V110 local layout.
     */
    private void updateLocalUpdatedTableFromV109ToV110(SQLiteDatabase db){
        db.beginTransaction();
        try {
            db.execSQL("ALTER TABLE " + TABLE_NAME_LOCAL_UPDATED +
                    " ADD COLUMN aweConfirmed boolean DEFAULT 0 ");

            db.setTransactionSuccessful();

        }finally {
            db.endTransaction();
        }

    }


    /**
     * Fixes both the SQLiteOpenHelper version and the version field at 112, so onCreate builds the
     * newest tables and older files are upgraded to 112.
     */
    public LocalRegistrationsDatabaseHelper(Context context, String name, String eventId,
                                               SQLiteDatabase.CursorFactory cursorFactory) {
        super(context, name, cursorFactory, DATABASE_VERSION_NUMBER_V112);
        this.eventId = eventId;
        this.version=DATABASE_VERSION_NUMBER_V112;
    }


}
