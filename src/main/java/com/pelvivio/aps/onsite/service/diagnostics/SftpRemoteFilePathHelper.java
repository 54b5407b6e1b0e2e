/*
 * Builds the remote subfolder path: the current date formatted with yyyy-MM-dd, a slash, then the
 * application's getUuid value.
 */
package com.pelvivio.aps.onsite.service.diagnostics;

import com.pelvivio.aps.onsite.OnSiteApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class SftpRemoteFilePathHelper {

    static String getUploadRemotePath() {
        Date uploadDate = new Date();
        String remotePath = "";
        remotePath += TimeStringHelper.getTimeString(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
        remotePath += "/";
        remotePath += OnSiteApplication.getInstance().getUuid();
        return remotePath;
    }

}
