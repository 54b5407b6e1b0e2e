/*
 * Links one registration id to the file names of its head shot and fingerprint images. The class
 * has no setters, so every value is fixed when the constructor runs.
 */
package com.pelvivio.aps.onsite.datacenter.data;

public class HeadShootAndFingerPrintRecord {
    private long registrationId;
    private String headShootFileName;
    private String fingerPrintFileName;

    public HeadShootAndFingerPrintRecord(long registrationId, String headShootFileName, String fingerPrintFileName) {
        this.registrationId = registrationId;
        this.headShootFileName = headShootFileName;
        this.fingerPrintFileName = fingerPrintFileName;
    }

    public String getFingerPrintFileName() {
        return fingerPrintFileName;
    }

    public String getHeadShootFileName() {
        return headShootFileName;
    }

    public long getRegistrationId() {
        return registrationId;
    }
}
