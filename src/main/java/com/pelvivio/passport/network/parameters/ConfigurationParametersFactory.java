/*
 * Builds the parameter list for a client configuration request from the active environment's app
 * id and locale, plus a fixed feature name and the JSONP response fields. It holds no state of its
 * own, so each build reflects the environment at that moment.
 */
package com.pelvivio.passport.network.parameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ConfigurationParametersFactory extends ParametersFactory{

    public static ConfigurationParametersFactory createConfigFactory(){
        return new ConfigurationParametersFactory();
    }

    public PassportParameters build(){
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        if(getAppId() != null)
            params.add(new BasicNameValuePair("client_id", getAppId()));
        // A locale is always sent. When the environment has none, the JVM default is used, for
        // example "en_US".
        if(getLocale() != null)
            params.add(new BasicNameValuePair("locale", getLocale()));
        else
            params.add(new BasicNameValuePair("locale", Locale.getDefault().toString()));
        params.add(new BasicNameValuePair("feature", "getClientConfig"));
        params.add(new BasicNameValuePair("request_type", "JSONP"));
        params.add(new BasicNameValuePair("featureResponseType", "JSONP"));
        params.add(new BasicNameValuePair("callback", "handleCallback"));

        return new PassportParameters(params);
    }
}
