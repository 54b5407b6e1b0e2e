package onsite.module.retrofit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * The method to check if we are offline or not
     *
     * @return True if offline, false otherwise
     */
    public static boolean isOffline() {
        // Reports online when the application is not yet set or the connectivity service is
        // unavailable, so no request is blocked in those cases.
        boolean offline = false;
        if ( RestClient.getApplication() != null ) {
            ConnectivityManager cm = (ConnectivityManager) RestClient.getApplication().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // A network that is still connecting counts as online.
                if ( activeNetwork == null || !activeNetwork.isConnectedOrConnecting() ) {
                    offline = true;
                }
            }
        }
        return offline;
    }

}
