/*
 * Wraps one ProgressDialog that a fragment shows while a request runs and closes when it ends. The
 * dialog can be cancelled by the user only when a CancelListener is supplied.
 */
package com.pelvivio.passport.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ProgressDialogManager {
    private ProgressDialog dialog;

    public ProgressDialogManager(Context context, final ProgressDialogManager.CancelListener listener) {
        this(context, listener, null);
    }

    public ProgressDialogManager(Context context, final ProgressDialogManager.CancelListener listener, String title) {
        this.dialog = new ProgressDialog(context);
        // Style 0 is ProgressDialog's spinner style, so no progress numbers are shown.
        this.dialog.setProgressStyle(0);
        this.dialog.setTitle(title);
        this.dialog.setIndeterminate(false);
        // Without a listener, back press and outside touch do nothing, and only closeDialog()
        // dismisses the dialog.
        this.dialog.setCancelable(listener != null);
        this.dialog.setCanceledOnTouchOutside(listener != null);
        if (listener != null) {
            this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    listener.cancel();
                }
            });
        }

    }

    public void closeDialog() {
        this.dialog.dismiss();
    }

    public void setTitle(String title) {
        this.dialog.setTitle(title);
    }

    public void showDialog() {
        // This guard stops repeated submits from calling show() on a dialog that is already on
        // screen.
        if (!this.dialog.isShowing()) {
            this.dialog.show();
        }

    }

    public interface CancelListener {
        void cancel();
    }
}
