/*
 * Builds the parameter list for exchanging an authorization code for tokens. In order, it adds the
 * client id and secret from the active environment, the code set by the caller, a grant type and
 * the redirect URI.
 */
package com.pelvivio.passport.network.parameters;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TokenParametersFactory extends ParametersFactory{

    private String authCode;
    private String grant_type;

    public static TokenParametersFactory createTokenFactory(){
        return new TokenParametersFactory();}

    public PassportParameters build(){
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        if(getAppId() != null)
            params.add(new BasicNameValuePair("client_id", getAppId()));
        if(getAppSecret() != null)
            params.add(new BasicNameValuePair("client_secret", getAppSecret()));
        // The code is cleared once sent, so reusing the factory without calling setAuthCode omits
        // it.
        if(this.authCode != null) {
            params.add(new BasicNameValuePair("code", this.authCode));
            this.authCode = null;
        }
        // Defaults to "authorization_code" and is reset after use, so an override lasts for one
        // build.
        if(this.grant_type == null)
            this.grant_type = "authorization_code"; //by default
        params.add(new BasicNameValuePair("grant_type", this.grant_type));
        this.grant_type = null;
        if(getRedirectUri() != null)
            params.add(new BasicNameValuePair("redirect_uri", getRedirectUri()));

        return new PassportParameters(params);
    }

    /* SET REQUEST PARAMETERS */
    public TokenParametersFactory setAuthCode(String authCode) {
        this.authCode = authCode;
        return this;
    }
    public TokenParametersFactory setGrant_type(String grant_type) {
        this.grant_type = grant_type;
        return this;
    }
}
