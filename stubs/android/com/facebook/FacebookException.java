/* Stand-in for the Facebook SDK's FacebookException (a sign-in service; the SDK is not served here). */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException() {
    }

    public FacebookException(String message) {
        super(message);
    }

    public FacebookException(String message, Throwable cause) {
        super(message, cause);
    }
}
