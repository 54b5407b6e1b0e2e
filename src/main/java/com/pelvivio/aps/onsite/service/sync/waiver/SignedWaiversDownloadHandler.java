/*
 * Passes the outcome of a signed waiver download to a RegistrationsCacheDownloadHelper on the
 * thread of this handler's looper. The helper is held through a weak reference, so messages that
 * arrive after it has been collected are dropped rather than keeping it alive.
 */
package com.pelvivio.aps.onsite.service.sync.waiver;

import android.os.Handler;
import android.os.Message;

import com.pelvivio.aps.onsite.service.sync.regdownload.RegistrationsCacheDownloadHelper;

import app.log.Logger;

import java.lang.ref.WeakReference;

public class SignedWaiversDownloadHandler extends Handler {

    private WeakReference<RegistrationsCacheDownloadHelper> downloaderReference;

    public SignedWaiversDownloadHandler(RegistrationsCacheDownloadHelper downloader) {
        downloaderReference = new WeakReference<>(downloader);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        RegistrationsCacheDownloadHelper downloader = downloaderReference.get();
        if (downloader == null) {
            return;
        }
        Logger.info(getClass(), "SignedWaiversSync handleMessage what: " + msg.what + ", obj: "+ msg.obj);
        // WAIVERS_DOWNLOADED carries a Boolean in msg.obj; what 2 is a request that failed before
        // any response was handled.
        if(SignedWaiversDownloadRunnable.WAIVERS_DOWNLOADED == msg.what) {
            // The cast relies on notifyHandler in SignedWaiversDownloadRunnable putting the boxed
            // outcome in obj.
            downloader.signedWaiversDownloadResults((Boolean) msg.obj);
        } else if (msg.what == 2) {
            downloader.signedWaiversDownloadResults(false);
        }
    }
}
