/*
 * Sets up the user module at startup: init configures the passport library and then loads the
 * cached session into UserSession. initActivePassport builds a TLS socket factory from a default
 * SSLContext and uses it for a Volley request queue. It then constructs an ActivePassport from the
 * environment, URLs, host and path in RestClient's settings. If the SSLContext cannot be created,
 * passport setup is skipped with only a log line, and UserSession.init still runs.
 */
package onsite.module.user;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.pelvivio.passport.ActivePassport;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import app.net.TlsSocketFactory;
import onsite.module.retrofit.RestClient;
import onsite.module.retrofit.StringIds;

public class UserModule {

    private static final String TAG = UserModule.class.getSimpleName();

    private static final String DEF_REDIRECT_URI = "http://onsite.example";

    public static void init(Application application) {
        initActivePassport(application);
        UserSession.getInstance().init(application);
    }


    private static void initActivePassport(Context context) {
        TlsSocketFactory sf = null;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Passing null key managers, trust managers and random source makes the SSLContext use
            // the platform defaults.
            sslContext.init(null, null, null);
            sf = new TlsSocketFactory(sslContext.getSocketFactory());
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            Log.e(TAG, "KeyManagementException|NoSuchAlgorithmException", e);
        }

        if (sf != null) {
            // The environment id selects the passport environment, RestClient supplies the OAuth
            // client, and its env config the passport (secondary service, as for PassportApi's
            // token refresh) and mobile (primary service) hosts.
            String envDisplay = RestClient.getSettings().getEnvId();
            // HurlStack with a null URL rewriter leaves URLs as they are and opens HTTPS
            // connections through the TLS factory.
            RequestQueue queue = Volley
                    .newRequestQueue(context, new HurlStack(null, sf));
            ActivePassport passport = new ActivePassport(queue,
                    envConversation(envDisplay).setUrls(RestClient.getSettings().getUrl(context.getString(StringIds.FCM_PREFIX_RES)),
                    RestClient.getNotificationUrl()), RestClient.getHostFor(), RestClient.getPath(),
                    DEF_REDIRECT_URI, true);
            // Adds user_friends as an optional Facebook permission for the passport to request.
            List<String> permissions = new ArrayList<>();
            permissions.add("user_friends");
            passport.setOptionalFacebookPermissions(permissions);

        } else {
            Log.e(TAG, "SSLSocketFactory created failed.");
        }
    }

    /**
     * Maps an environment id to ActivePassport.ENV, so "performance" gives PERF while any unlisted
     * id, such as "dev", falls to REG. A null id throws NullPointerException from the string
     * switch.
     */
    private static ActivePassport.ENV envConversation(String envName) {
        switch (envName) {
            case "qa":
                return ActivePassport.ENV.QA;
            case "stage":
                return ActivePassport.ENV.STAGE;
            case "int":
                return ActivePassport.ENV.INT;
            case "performance":
                return ActivePassport.ENV.PERF;
            case "production":
                return ActivePassport.ENV.PROD;
            case "pint":
                return ActivePassport.ENV.PINT;
            default:
                return ActivePassport.ENV.REG;
        }
    }
}
