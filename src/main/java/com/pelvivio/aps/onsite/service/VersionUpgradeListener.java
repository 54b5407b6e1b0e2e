/*
 * Callback that receives the title and message of an upgrade notice.
 */
package com.pelvivio.aps.onsite.service;

public interface VersionUpgradeListener {
    void onCheckVersionUpgradeCompleted(String title, String message);
}
