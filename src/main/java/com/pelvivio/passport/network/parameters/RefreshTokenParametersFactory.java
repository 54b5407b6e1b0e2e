/*
 * Builds the parameter list for exchanging a refresh token. In order, it adds the client id and
 * secret from the active environment, the caller's refresh token, a grant type and the redirect
 * URI.
 */
package com.pelvivio.passport.network.parameters;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RefreshTokenParametersFactory extends ParametersFactory{

    private String grantType;
    private String refreshToken;

    public static RefreshTokenParametersFactory createTokenFactory(){
        return new RefreshTokenParametersFactory();}

    public PassportParameters build(){
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        if(getAppId() != null)
            params.add(new BasicNameValuePair("client_id", getAppId()));
        if(getAppSecret() != null)
            params.add(new BasicNameValuePair("client_secret", getAppSecret()));
        // The token is cleared once sent, so each build needs a fresh setRefreshToken call or the
        // parameter is omitted.
        if(this.refreshToken != null){
            params.add(new BasicNameValuePair("refresh_token", this.refreshToken));
            this.refreshToken = null;}
        // Defaults to "refresh_token" and is reset after use, so a custom grant type applies to
        // one build only.
        if(this.grantType == null)
            this.grantType = "refresh_token"; //by default
        params.add(new BasicNameValuePair("grant_type", this.grantType));
        this.grantType = null;
        if(getRedirectUri() != null)
            params.add(new BasicNameValuePair("redirect_uri", getRedirectUri()));

        return new PassportParameters(params);
    }

    /* SET REQUEST PARAMETERS */
    public RefreshTokenParametersFactory setGrantType(String grantType) {
        this.grantType = grantType;
        return this;
    }
    public RefreshTokenParametersFactory setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
        return this;
    }
}
