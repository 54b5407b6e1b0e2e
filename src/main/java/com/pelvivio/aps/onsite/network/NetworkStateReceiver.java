/*
 * Receives connectivity broadcasts, reads the current status from NetworkUtil, logs it, and posts
 * a NetworkStatusChangedEvent on the default EventBus.
 */
package com.pelvivio.aps.onsite.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvivio.aps.onsite.util.NetworkUtil;

import app.log.Logger;

import org.greenrobot.eventbus.EventBus;

public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The status is read fresh from the context, not from the intent's extras.
        int status = NetworkUtil.getConnectivityStatus(context);
        Logger.info(NetworkStateReceiver.class, "Network status changed to: " + status);
        EventBus.getDefault().post(new NetworkStatusChangedEvent(status));
        Logger.info(NetworkStateReceiver.class, "Network status changed event posted.");
    }
}
