package onsite.module.user.passport;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface IPassportService {
    /**
     * Sends the OAuth2 refresh grant as query parameters on a GET request.
     */
    @GET("/oauth2/token")
    Call<RefreshTokenResults> refreshToken(
            @Query("client_id") String clientId,
            @Query("client_secret") String clientSecret,
            @Query("refresh_token") String refreshToken,
            @Query("grant_type") String grantType,
            @Query("redirect_uri") String redirectUri);
}
