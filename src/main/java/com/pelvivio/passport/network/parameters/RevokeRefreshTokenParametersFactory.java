/*
 * Builds the parameter list for revoking a refresh token. It does not extend ParametersFactory, so
 * no environment values such as the client id or secret are added.
 */
package com.pelvivio.passport.network.parameters;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RevokeRefreshTokenParametersFactory{

    private String grantType;
    private String refreshToken;

    public static RevokeRefreshTokenParametersFactory createTokenFactory(){
        return new RevokeRefreshTokenParametersFactory();}

    public PassportParameters build(){
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        if(this.refreshToken != null){
            params.add(new BasicNameValuePair("refresh_token", this.refreshToken));
            this.refreshToken = null;}
        // The grant type is always "refresh_token". The field is overwritten here and nulled again
        // after use, so it only carries the value during build.
        this.grantType = "refresh_token";
        params.add(new BasicNameValuePair("grant_type", this.grantType));
        this.grantType = null;

        return new PassportParameters(params);
    }

    /* SET REQUEST PARAMETERS */
    public RevokeRefreshTokenParametersFactory setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
        return this;
    }
}
