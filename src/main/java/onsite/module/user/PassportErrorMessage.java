/*
 * Chooses the user-facing text for a passport failure. It starts from the service-unavailable
 * string and keeps it for a null error. Otherwise it replaces it with the error's code resource
 * text or, if that is empty, with the error's description.
 */
package onsite.module.user;

import android.content.Context;
import android.text.TextUtils;

import com.pelvivio.passport.server.PassportError;

class PassportErrorMessage {

    static String getErrorMessage(Context context, PassportError error) {
        String msg = context.getString(com.pelvivio.passport.R.string.passport_service_unavailable);
        if (error == null) {
            return msg;
        }

        if (!TextUtils.isEmpty(error.getErrorCodeRes(context))) {
            msg = error.getErrorCodeRes(context);
        } else if (!TextUtils.isEmpty(error.getErrorDescription(context))) {
            msg = error.getErrorDescription(context);
        }
        return msg;
    }
}
