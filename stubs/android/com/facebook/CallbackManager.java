/*
 * Stand-in for the Facebook SDK's CallbackManager (a sign-in service; the SDK is not served
 * here). The stand-in login answers without a login screen, so no activity result is ever
 * waiting for it: onActivityResult returns false.
 */
package com.facebook;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, android.content.Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
