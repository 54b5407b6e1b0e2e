package com.pelvivio.aps.onsite.push;

import com.pelvivio.aps.onsite.OnSiteApplication;

import java.util.Map;

import app.log.Logger;
import arch.component.fcm.FcmMessageListener;
import onsite.module.fcm.FcmFacade;

/**
 * Handles FCM data messages. A message carrying an agency report (key "report", the report JSON
 * string) updates the stored report; a message with a title or body is shown as a notification.
 */
public class PushListener implements FcmMessageListener {

    public static final String KEY_AGENCY_REPORT = "report";

    @Override
    public void onMessage(Map<String, String> data) {
        Logger.debug(PushListener.class, "onMessage: " + data.keySet());
        final String report = data.get(KEY_AGENCY_REPORT);
        if (report != null && !report.isEmpty()) {
            OnSiteApplication.getInstance().getModelManager().getNotificationModel().handleAgencyUpdateFromFcm(report);
        }
        if (data.containsKey("title") || data.containsKey("body")) {
            FcmFacade.handleNotification(data);
        }
    }
}
