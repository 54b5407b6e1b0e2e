/*
 * Builds AlertDialog.Builder objects and returns them unshown, so callers can adjust them before
 * calling show(). Each short form calls a full form with negative id 0. A zero id leaves out the
 * title or a button, and the positive button also needs a non-null listener. The negative button
 * only dismisses the dialog. One pair of methods takes the message as a resource id, the other as
 * a string.
 */
package ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDialogs {
    public static AlertDialog.Builder createDialog(Context context, int titleId, int messageId, int buttonId,
                                                   DialogInterface.OnClickListener onClickListener) {
        // Negative id 0 gives a dialog with at most one button.
        return AlertDialogs.createDialogWithNegative(context, titleId, messageId, buttonId, onClickListener, 0);
    }

    public static AlertDialog.Builder createDialogWithNegative(Context context, int titleId, int messageId, int positiveButtonId,
                                                               DialogInterface.OnClickListener onClickListener, int negativeButtonId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        // The message id is set with no zero check, so callers must pass a valid resource.
        builder.setMessage(messageId);
        // A button without a listener is not added, so passing a null listener also hides the
        // positive button.
        if (positiveButtonId != 0 && onClickListener != null) {
            builder.setPositiveButton(positiveButtonId, onClickListener);
        }
        if (negativeButtonId != 0) {
            // The negative button needs no listener from the caller because it only closes the
            // dialog.
            builder.setNegativeButton(negativeButtonId, (dialog, which) -> dialog.dismiss());
        }
        return builder;
    }

    public static AlertDialog.Builder createMessageDialog(Context context, int titleId, String content, int positiveButtonId,
                                                          DialogInterface.OnClickListener onClickListener) {
        // Negative id 0 leaves out the dismiss button.
        return AlertDialogs.createMessageDialogWithNegative(context, titleId, content,
                positiveButtonId, onClickListener, 0);
    }

    public static AlertDialog.Builder createMessageDialogWithNegative(Context context, int titleId, String content,
                                                                      int positiveButtonId, DialogInterface.OnClickListener onClickListener,
                                                                      int negativeButtonId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        // The text is used as given, unlike createDialogWithNegative, which takes a resource id.
        builder.setMessage(content);
        if (positiveButtonId != 0 && onClickListener != null) {
            builder.setPositiveButton(positiveButtonId, onClickListener);
        }
        if (negativeButtonId != 0) {
            builder.setNegativeButton(negativeButtonId, (dialog, which) -> dialog.dismiss());
        }
        return builder;
    }
}
