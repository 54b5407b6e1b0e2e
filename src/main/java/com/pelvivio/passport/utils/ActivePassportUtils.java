/*
 * Static helpers for the Passport screens: unwrapping a JSONP-style answer to its JSON, checking
 * the shape of an email, and showing simple alert dialogs. Nothing is kept between calls except
 * the compiled email pattern.
 */
package com.pelvivio.passport.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.regex.Pattern;

public class ActivePassportUtils {

    private static final Pattern EMAIL = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");

    /**
     * Unwraps a JSONP answer: "handleCallback({...});" gives "{...}". Text without the wrapper is
     * returned trimmed.
     */
    public static String trimCallbackString(String callback) {
        String text = callback.trim();
        int start = text.indexOf('(');
        int end = text.lastIndexOf(')');
        // Text that already starts with { or [ is returned whole, so a JSON body whose strings
        // contain parentheses is not cut. The last ')' is used so that inner parentheses stay in.
        if (start >= 0 && end > start && "{[".indexOf(text.charAt(0)) < 0) {
            return text.substring(start + 1, end).trim();
        }
        return text;
    }

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text.trim()).matches();
    }

    public static void showFormError(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showErrorWithAction(Context context, String title, String message, String button,
                                           DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, listener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
