/*
 * Builds the parameter list for a password-reset request: a fixed action name first, then the app
 * id from the active environment, then the email set by the caller.
 */
package com.pelvivio.passport.network.parameters;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ForgotPasswordParametersFactory extends ParametersFactory{

    private static final String ACTION = "getpwd";
    private String email;

    public static ForgotPasswordParametersFactory createForgotPasswordFactory(){
        return new ForgotPasswordParametersFactory();
    }

    public PassportParameters build(){
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("action", ACTION));
        if(getAppId() != null)
            params.add(new BasicNameValuePair("client_id", getAppId()));
        // The email is cleared after use, so building again without calling setEmail sends no
        // email parameter.
        if(this.email != null) {
            params.add(new BasicNameValuePair("email", this.email));
            this.email = null;
        }

        return new PassportParameters(params);
    }

    /* SET REQUEST PARAMETERS */
    public ForgotPasswordParametersFactory setEmail(String email) {
        this.email = email;
        return this;
    }
}
