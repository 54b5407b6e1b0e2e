/* Stand-in for the Facebook SDK's FacebookSdk (a sign-in service; the SDK is not served here). */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
