/*
 * Builds the parameter list for a login with a Facebook access token held in fbat. Unlike most
 * factories here, it sends no client id and no environment values.
 */
package com.pelvivio.passport.network.parameters;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FacebookLoginParametersFactory extends ParametersFactory{

    private String fbat;
    private String remember;

    public static FacebookLoginParametersFactory createTokenFactory(){
        return new FacebookLoginParametersFactory();}

    public PassportParameters build(){
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        if(this.fbat != null){
            params.add(new BasicNameValuePair("fbat", this.fbat));
            this.fbat = null;}
        // Defaults to "true". Unlike fbat, remember is not cleared after build, so a defaulted or
        // set value carries over to later builds.
        if(this.remember == null)
            this.remember = "true"; //by default
        params.add(new BasicNameValuePair("remember", this.remember));

        return new PassportParameters(params);
    }

    /* SET REQUEST PARAMETERS */
    public FacebookLoginParametersFactory setFbat(String fbat) {
        this.fbat = fbat;
        return this;
    }
    public FacebookLoginParametersFactory setRemember(String remember) {
        this.remember = remember;
        return this;
    }
}
