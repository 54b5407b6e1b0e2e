/*
 * Builds a zipped copy of one event's SQLite database for upload. getDatabaseFileForUpload closes
 * the event's database, copies the file to the same path with "-local_updated" appended, drops the
 * REGISTRATIONS table from that copy and vacuums it. It then zips the copy, or the original
 * database file if the copy step failed, into the app files directory. The method is static
 * synchronized, so two calls cannot write the same copy path at once.
 */
package com.pelvivio.aps.onsite.service.diagnostics;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.service.LocalDataStorageInterface;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

class DatabaseFileHelper {

    /**
     * Returns true only when the source exists and the copy, DROP and VACUUM all finish without an
     * exception. A missing source returns false, and an empty target file may be left behind; any
     * exception is logged and also returns false.
     */
    private static boolean createSimplifyDatabase(String targetPath, String srcPath){
        File srcFile = new File(srcPath);
        File dstFile = new File(targetPath);
        FileInputStream input = null;
        FileOutputStream output = null;

        boolean isDone = false;

        try {
            // A failed create is only logged; the FileOutputStream below opens the target again
            // and overwrites any existing content.
            if (!dstFile.exists() && !dstFile.createNewFile()) {
                Log.e("DatabaseFileHelper", "createSimplifyDatabase: create new file failed");
            }
            if (srcFile.exists()) {
                byte[] buffer = new byte[1444];
                input = new FileInputStream(srcPath);
                output = new FileOutputStream(targetPath);
                int bytes = 0;
                int len = 0;
                while ((bytes =  input.read(buffer)) != -1) {
                    len += bytes;
                    output.write(buffer, 0, bytes);
                }
                String s = "createSimplifyDatabase: total bytes: " + len;
                SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(targetPath, null);
                try {
                    // These statements run on the copy, so the original database keeps its
                    // REGISTRATIONS table.
                    db.execSQL("DROP TABLE IF EXISTS REGISTRATIONS");
                    db.execSQL("VACUUM");
                } finally {
                    // Closing in finally releases the handle even when DROP or VACUUM throws; that
                    // exception then reaches the outer catch and the method returns false.
                    db.close();
                }

                isDone = true;
            }
        } catch (Exception e){
            Log.e("DatabaseFileHelper", "createSimplifyDatabase caught exception: " + e.getMessage());
        } finally {
            safeClose(input);
            safeClose(output);
        }

        return isDone;
    }

    /**
     * Tolerates null, because a stream is still null when an exception happens before it is
     * opened; an IOException is printed but not rethrown, so closing input cannot stop output from
     * being closed.
     */
    private static void safeClose(Closeable closeable){
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static synchronized File getDatabaseFileForUpload(String eventName, String eventId) {
        LocalDataStorageInterface localDataStorage = OnSiteApplication.getInstance().getService().getLocalDataStorage();
        String databasePath = localDataStorage.getDatabasePath(eventId);
        // The event's database is closed before its file is read and copied.
        localDataStorage.closeDatabaseForEvent(eventId);

        File resultFile = new File(databasePath);
        String dstPath = databasePath + "-local_updated";
        // When the simplified copy cannot be built, resultFile keeps pointing at the original
        // database file.
        if (createSimplifyDatabase(dstPath, databasePath)) {
            resultFile = new File(dstPath);
        }

        // The time part comes from TimeStringHelper with the HH-mm-ss pattern, so for event "Run",
        // id "42" and time part 14-05-09 the name is Run_42_14-05-09_SQLITE.zip.
        String fileName = eventName + "_" + eventId + "_"
                + TimeStringHelper.getTimeString(new SimpleDateFormat("HH-mm-ss", Locale.getDefault())) + "_SQLITE.zip";
        String outPutPath = OnSiteApplication.getInstance().getFilesDir().getAbsolutePath();
        String outPutFilePath = outPutPath + "/" + fileName;
        ZipFileHelper.zipFile(resultFile.getPath(), outPutFilePath);
        return new File(outPutPath, fileName);
    }

}
