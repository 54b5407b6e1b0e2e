package com.pelvivio.aps.onsite.datacenter.data;

/**
 * The outcome of a version-upgrade check: the response status and the rule to show.
 */
public class VersionUpgrade {

    private boolean success;
    private String errorString;
    private long id;
    private String title;
    private String message;
    private boolean displayOnce;
    private boolean needUpgrade;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isDisplayOnce() {
        return displayOnce;
    }

    public void setDisplayOnce(boolean displayOnce) {
        this.displayOnce = displayOnce;
    }

    public boolean isNeedUpgrade() {
        return needUpgrade;
    }

    public void setNeedUpgrade(boolean needUpgrade) {
        this.needUpgrade = needUpgrade;
    }
}
