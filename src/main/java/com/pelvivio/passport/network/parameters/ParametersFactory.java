/*
 * Base for the parameter builders. Each getter reads the current value from the active passport
 * environment at call time, so subclasses pick up environment changes between builds; build
 * returns the finished parameter set.
 */
package com.pelvivio.passport.network.parameters;

import com.pelvivio.passport.ActivePassport;

public abstract class ParametersFactory {


    private String appId, appSecret, redirectUri;

    public String getAppId(){
        return ActivePassport.getEnvironment().getAppId();}

    public String getAppSecret(){
        return ActivePassport.getEnvironment().getAppSecret();}

    public String getLocale(){
        return ActivePassport.getEnvironment().getLocale();}

    public String getRedirectUri(){
        return ActivePassport.getEnvironment().getRedirectUrl();}


    public abstract PassportParameters build();
}
