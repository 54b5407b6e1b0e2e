/*
 * Builds the parameter list for a new-account request: the app id from the active environment,
 * then whichever of date of birth, email, names and both password fields were set through the
 * chained setters. Build sends only non-null fields and clears each one it sends, so the instance
 * can be reused for the next user without stale values.
 */
package com.pelvivio.passport.network.parameters;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CreateUserParametersFactory extends ParametersFactory{

    private String dateOfBirth;
    private String email;
    private String firstname;
    private String lastname;
    private String password;
    private String passwordrepeat;

    public static CreateUserParametersFactory createTokenFactory(){
        return new CreateUserParametersFactory();}

    public PassportParameters build(){
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        if(getAppId() != null)
            params.add(new BasicNameValuePair("client_id", getAppId()));
        // The string is sent as-is under dob. Use the Date overload to get the dd/MM/yyyy form.
        if(this.dateOfBirth != null){
            params.add(new BasicNameValuePair("dob", this.dateOfBirth));
            this.dateOfBirth = null;}
        if(this.email != null){
            params.add(new BasicNameValuePair("email", this.email));
            this.email = null;}
        if(this.firstname != null){
            params.add(new BasicNameValuePair("firstname", this.firstname));
        this.firstname = null;}
        if(this.lastname != null){
            params.add(new BasicNameValuePair("lastname", this.lastname));
        this.lastname = null;}
        // Both password fields are passed through unchanged; nothing here compares them.
        if(this.password != null){
            params.add(new BasicNameValuePair("password", this.password));
        this.password = null;}
        if(this.passwordrepeat != null){
            params.add(new BasicNameValuePair("passwordrepeat", this.passwordrepeat));
            this.passwordrepeat = null;}

        return new PassportParameters(params);
    }

    /* SET REQUEST PARAMETERS */
    public CreateUserParametersFactory setDateOfBirth(String s){
        this.dateOfBirth = s;
        return this;
    }
    public CreateUserParametersFactory setEmail(String s){
        this.email = s;
        return this;
    }
    public CreateUserParametersFactory setFirstname(String s){
        this.firstname = s;
        return this;
    }
    public CreateUserParametersFactory setLastname(String s){
        this.lastname = s;
        return this;
    }
    public CreateUserParametersFactory setPassword(String s){
        this.password = s;
        return this;
    }
    public CreateUserParametersFactory setPasswordrepeat(String s){
        this.passwordrepeat = s;
        return this;
    }
    /**
     * Formats with a fresh SimpleDateFormat and Locale.US, so the digits do not depend on the
     * device locale. For example, 5 March 1990 becomes "05/03/1990". The day is taken in the JVM
     * default time zone.
     */
    public CreateUserParametersFactory setDateOfBirth(Date date){
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy",Locale.US);
        this.dateOfBirth = sdf.format(date);
        return this;
    }
}
