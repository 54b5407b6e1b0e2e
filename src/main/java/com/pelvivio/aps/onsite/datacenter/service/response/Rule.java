/*
 * Data holder for an upgrade rule: an id, a title, a message, and two flags telling whether an
 * upgrade is needed and whether the notice shows only once. Jackson fills it through the
 * no-argument constructor and the setters, and VersionUpgradeResult copies each field into a
 * VersionUpgrade.
 */
package com.pelvivio.aps.onsite.datacenter.service.response;

public class Rule {

    private long id;
    private String message;
    private boolean needUpgrade;
    private boolean displayOnce;
    private String title;

    public Rule(){}

    public long getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDisplayOnce() {
        return displayOnce;
    }

    public boolean isNeedUpgrade() {
        return needUpgrade;
    }

    public void setDisplayOnce(boolean displayOnce) {
        this.displayOnce = displayOnce;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNeedUpgrade(boolean needUpgrade) {
        this.needUpgrade = needUpgrade;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Strings are appended without quotes, so a null title or message prints as the word null.
     */
    @Override
    public String toString() {
        return "Rule{" +
                "id=" + id +
                ", message=" + message +
                ", needUpgrade=" + needUpgrade +
                ", displayOnce=" + displayOnce +
                ", title=" + title +"}";
    }

    /**
     * The parameter order puts message before title, unlike the field order, so swapping the two
     * strings at a call site still compiles.
     */
    public Rule(long id, String message, String title, boolean needUpgrade, boolean displayOnce) {
        this.id = id;
        this.message = message;
        this.needUpgrade = needUpgrade;
        this.displayOnce = displayOnce;
        this.title = title;
    }

}
