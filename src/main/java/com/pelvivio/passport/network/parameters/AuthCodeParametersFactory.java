/*
 * Builds the form parameter list for an authorization-code request. It mixes client values read
 * from the active passport environment with per-request values set through chained setters.
 * Callers create an instance, call the setters, then call build. Build consumes most per-request
 * values by nulling them, so each build starts again from defaults; reAgree is the exception and
 * keeps its last value. The list always ends with the three JSONP response fields.
 */
package com.pelvivio.passport.network.parameters;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AuthCodeParametersFactory extends ParametersFactory{

    private String force_redirect;
    private String password;
    /**
     * Unlike the other fields, build never resets this one, and it must stay non-null because
     * build unboxes it in a plain if.
     */
    private Boolean reAgree = false;
    private String remember;
    private String response_type;
    private String type;
    private String username;

    public static AuthCodeParametersFactory createACFactory(){
        return new AuthCodeParametersFactory();}

    public PassportParameters build(){
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        if(getAppId() != null)
            params.add(new BasicNameValuePair("client_id", getAppId()));
        // Defaults to "true" when unset. The value is reset right after it is added, so a later
        // build falls back to the default unless the setter is called again.
        if(this.force_redirect == null)
            this.force_redirect = "true"; //by default
        params.add(new BasicNameValuePair("force_redirect", this.force_redirect));
        this.force_redirect = null;
        if(getRedirectUri() != null)
            params.add(new BasicNameValuePair("redirect_uri", getRedirectUri()));
        if(this.remember != null) {
            params.add(new BasicNameValuePair("remember", this.remember));
            this.remember = null;
        }
        // Defaults to "code" and is reset after use, in the same way as force_redirect.
        if(this.response_type == null)
            this.response_type = "code";
        params.add(new BasicNameValuePair("response_type", this.response_type));
        this.response_type = null;
        if(this.type != null) {
            params.add(new BasicNameValuePair("type", this.type));
            this.type = null;
        }
        if(this.username != null) {
            params.add(new BasicNameValuePair("username", this.username));
            this.username = null;
        }
        if(this.password != null) {
            params.add(new BasicNameValuePair("password", this.password));
            this.password = null;
        }
        if(this.reAgree)
            params.add(new BasicNameValuePair("reagree", "true"));
        // Fixed trailer asking for a JSONP reply wrapped in handleCallback. These entries come
        // after every per-request value in the list order.
        params.add(new BasicNameValuePair("request_type", "JSONP"));
        params.add(new BasicNameValuePair("featureResponseType", "JSONP"));
        params.add(new BasicNameValuePair("callback", "handleCallback"));

        return new PassportParameters(params);
    }

    /* SET REQUEST PARAMETERS */
    public AuthCodeParametersFactory setForce_redirect(String force_redirect) {
        this.force_redirect = force_redirect;
        return this;
    }
    public AuthCodeParametersFactory setPassword(String password) {
        this.password = password;
        return this;
    }
    public AuthCodeParametersFactory setReAgree(Boolean boo){
        this.reAgree = boo;
        return this;
    }
    public AuthCodeParametersFactory setRemember(String remember) {
        this.remember = remember;
        return this;
    }
    public AuthCodeParametersFactory setResponse_type(String response_type) {
        this.response_type = response_type;
        return this;
    }
    public AuthCodeParametersFactory setType(String type) {
        this.type = type;
        return this;
    }
    public AuthCodeParametersFactory setUsername(String username) {
        this.username = username;
        return this;
    }
}
