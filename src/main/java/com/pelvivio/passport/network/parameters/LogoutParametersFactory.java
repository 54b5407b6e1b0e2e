/*
 * Builds the logout parameter list solely from the active environment's app id and redirect URI.
 * With no per-instance state, repeated builds give the same list while the environment is
 * unchanged, and either value is left out when the environment returns null.
 */
package com.pelvivio.passport.network.parameters;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LogoutParametersFactory extends ParametersFactory{

    public static LogoutParametersFactory createACFactory(){
        return new LogoutParametersFactory();}

    public PassportParameters build(){
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        if(getAppId() != null)
            params.add(new BasicNameValuePair("client_id", getAppId()));
        if(getRedirectUri() != null)
            params.add(new BasicNameValuePair("redirect_uri", getRedirectUri()));

        return new PassportParameters(params);
    }
}
