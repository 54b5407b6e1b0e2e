/*
 * Uploads one file to an SFTP server on port 22 with password login. uploadFile opens a session
 * and an sftp channel and walks the remote folder path, creating missing folders. The path is the
 * working directory, then a folder named by event name and id, then the path from
 * SftpRemoteFilePathHelper. It streams the file in, replacing any remote file of the same name.
 * The session lives in a field from initSession until disconnectSession, so one helper serves one
 * upload at a time.
 */
package com.pelvivio.aps.onsite.service.diagnostics;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import app.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

class SftpHelper {

    private static final String TAG = DiagnosticsEngine.class.getSimpleName();
    private static final String WORKING_DIRECTORY = "/mobile/onSite/Android/";
    private String hostAddress;
    private String password;
    private String userName;
    private Session session;

    SftpHelper(String hostAddress, String userName, String password) {
        this.hostAddress = hostAddress;
        this.userName = userName;
        this.password = password;
    }

    private void disconnectSession() {
        session.disconnect();
    }

    private void initSession() throws JSchException {
        JSch jSch = new JSch();
        session = jSch.getSession(userName, hostAddress, 22);
        session.setPassword(password);
        Properties properties = new Properties();
        // With StrictHostKeyChecking set to "no", JSch connects to hosts whose key is not in its
        // known hosts list instead of failing.
        properties.put("StrictHostKeyChecking", "no");
        session.setConfig(properties);
        session.connect();
    }

    /**
     * Splits the full path on "/" and skips empty segments, such as the leading one or the one
     * between the directory's trailing slash and the added slash. It then changes into each
     * segment relative to the current directory; for event "Run" and id "42" this gives mobile,
     * onSite, Android and Run_42, then the date and id folders. When cd fails, the folder is
     * created and entered, and a failing mkdir throws out of the method.
     */
    private void prepareAndEnterUploadPath(ChannelSftp sftpChannel, String eventName, String eventId) throws SftpException {
        String path = WORKING_DIRECTORY + "/" + eventName + "_" + eventId + "/" + SftpRemoteFilePathHelper.getUploadRemotePath();
        String[] foldersArray = path.split("/");
        for (String folder : foldersArray) {
            if (folder.length() > 0) {
                try {
                    sftpChannel.cd(folder);
                } catch (SftpException e) {
                    sftpChannel.mkdir(folder);
                    sftpChannel.cd(folder);
                }
            }
        }
    }

    private void safeCloseStream(InputStream inputStream) {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            Logger.debugFormat(getClass(), TAG + " JSch exception: " + e.getMessage(), e);
        }
    }

    boolean uploadFile(File fileName, String eventName, String eventId, SftpProgressMonitor progressMonitor) {
        boolean result = true;
        FileInputStream fis = null;
        try {
            initSession();
            ChannelSftp sftpChannel = (ChannelSftp) session.openChannel("sftp");
            sftpChannel.connect();
            prepareAndEnterUploadPath(sftpChannel, eventName, eventId);

            fis = new FileInputStream(fileName);
            // The remote file takes the local file's name, OVERWRITE replaces an existing one, and
            // the monitor receives the byte counts.
            sftpChannel.put(fis, fileName.getName(), progressMonitor, ChannelSftp.OVERWRITE);
            sftpChannel.exit();
        } catch (JSchException|SftpException|FileNotFoundException e) {
            result = false;
            Logger.debugFormat(getClass(), TAG + " JSch exception: " + e.getMessage(), e);
        } finally {
            safeCloseStream(fis);
            disconnectSession();
        }
        return result;
    }
}
