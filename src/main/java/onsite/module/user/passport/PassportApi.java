/*
 * Refreshes the session's OAuth2 access token synchronously, posting the refresh grant with the
 * active passport environment's credentials and storing the returned tokens in the user session.
 */
package onsite.module.user.passport;

import android.text.TextUtils;

import com.pelvivio.passport.ActivePassport;

import app.log.Logger;

import java.io.IOException;

import onsite.module.retrofit.RestClient;
import onsite.module.user.UserSession;

import retrofit2.Call;
import retrofit2.Response;

public class PassportApi {

    private static final String TAG = "PassportApi";

    public static boolean refreshToken() {
        String refreshToken = UserSession.getInstance().getRefreshToken();
        Logger.warn(PassportApi.class,"refreshToken------>");
        // Skips the request when no refresh token is stored or the current token is still valid;
        // both cases return false.
        if (!TextUtils.isEmpty(refreshToken) && !UserSession.getInstance().isTokenValid()) {
            Call<RefreshTokenResults> call = RestClient.createServiceWithDefaultUrl(IPassportService.class, false).
                    refreshToken(
                            ActivePassport.getEnvironment().getAppId(),
                            ActivePassport.getEnvironment().getAppSecret(),
                            refreshToken,
                            "refresh_token",
                            ActivePassport.getEnvironment().getRedirectUrl());

            try {
                // execute() sends the request on the calling thread and blocks until the response
                // arrives.
                Response<RefreshTokenResults> response = call.execute();
                // A non-2xx status or empty body falls through to false and leaves the session
                // unchanged.
                if (response.isSuccessful() && null != response.body()) {
                    RefreshTokenResults data = response.body();
                    UserSession.getInstance().updateToken(data);
                    Logger.warn(PassportApi.class,"refreshToken<------");
                    return true;
                }
            } catch (IOException e) {
                // Network or I/O failures are logged and also end in false.
                Logger.error(PassportApi.class, e,"RefreshToken|Exception");
            }
        }
        return false;
    }
}
