/*
 * Holds a Facebook account's id, name and email as a plain bean. Jackson rebuilds it from JSON
 * through the no-argument constructor and the setters, and skips any JSON fields it does not know.
 * The two-argument constructor leaves email null.
 */
package com.pelvivio.passport.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The Facebook account a sign-in came from. Stored with the session as JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FacebookUser {

    private String id;
    private String name;
    private String email;

    public FacebookUser() {
    }

    public FacebookUser(String id, String name) {
        this(id, name, null);
    }

    public FacebookUser(String id, String name, String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
