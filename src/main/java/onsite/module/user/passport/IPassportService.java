package onsite.module.user.passport;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface IPassportService {
    /**
     * Sends the OAuth2 refresh grant as form fields in the body of a POST request.
     */
    @FormUrlEncoded
    @POST("/oauth2/token")
    Call<RefreshTokenResults> refreshToken(
            @Field("client_id") String clientId,
            @Field("client_secret") String clientSecret,
            @Field("refresh_token") String refreshToken,
            @Field("grant_type") String grantType,
            @Field("redirect_uri") String redirectUri);
}
