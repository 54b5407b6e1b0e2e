/*
 * Uploads head shots and signatures through the data center API using the current session cookie.
 * Progress is reported to a Handler as signal codes: 1 when it starts, 2 on error, and 3 when a
 * value arrives.
 */
package com.pelvivio.aps.onsite.service.sync.upload;

import android.os.Handler;
import android.os.Message;

import com.pelvivio.aps.onsite.datacenter.DataCenter;
import com.pelvivio.aps.onsite.datacenter.UploadSelfieAndSignatureApi;

import io.reactivex.internal.observers.BlockingBaseObserver;

import onsite.module.user.UserSession;

public class UploadHeadShootAndFingerPrintRunnable implements Runnable {
    protected static final String TAG = UploadHeadShootAndFingerPrintRunnable.class.getSimpleName();
    Handler handler;

    public UploadHeadShootAndFingerPrintRunnable(Handler handler) {
        this.handler = handler;
    }

    private void obtainMessageAndSend(int signal, int statusCode, int internalErrorCode, Object serverMessage) {
        // The message's what field is the signal, arg1 a status code, arg2 an internal error code,
        // and obj the server message.
        Message message = handler.obtainMessage(signal, statusCode, internalErrorCode, serverMessage);
        handler.sendMessage(message);
    }
    @Override
    public void run() {
        // 1: request started, 2: request failed, 3: request succeeded
        obtainMessageAndSend(1, 0, 0, null);
        DataCenter.getInstance().getApi(UploadSelfieAndSignatureApi.class)
            .uploadHeadShootAndSignature(UserSession.getInstance().getCookie())
            .subscribe(new BlockingBaseObserver<Boolean>() {
                @Override
                public void onError(Throwable e) {
                    // The error path sends failure signal 2 with status code 3 and no message
                    // object.
                    obtainMessageAndSend(2, 3, 0, null);
                }

                @Override
                public void onNext(Boolean aBoolean) {
                    // Sent once per emitted value; a stream that completes without emitting sends
                    // no finish signal.
                    obtainMessageAndSend(3, 0, 0, "");
                }
            });
    }
}
