/*
 * Zips the logger's whole log directory into the app files directory under a name built from the
 * HH-mm-ss time string plus "_LOG.zip". It returns a File for that zip, which is written before
 * the File is created.
 */
package com.pelvivio.aps.onsite.service.diagnostics;

import com.pelvivio.aps.onsite.OnSiteApplication;

import app.log.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

class LogFileHelper {

    static File getLogFileForUpload() {
        File file = Logger.getLogDir();
        String timeSuffix = TimeStringHelper.getTimeString(new SimpleDateFormat("HH-mm-ss", Locale.getDefault()));
        String fileName = timeSuffix + "_LOG.zip";
        String logDirPath = file.getPath();
        String outPutFilePath = OnSiteApplication.getInstance().getFilesDir().getAbsolutePath() + "/" + fileName;
        ZipFileHelper.zipFileAtPath(logDirPath, outPutFilePath);
        return new File(OnSiteApplication.getInstance().getFilesDir().getAbsolutePath(), fileName);
    }

}
