/*
 * Stand-in for the Facebook SDK's AccessToken (a sign-in service; the SDK is not served here).
 * A token is given to the stand-in by whoever plays the user (see LoginManager.giveToken); it
 * carries the user's id and, for the stand-in "me" request, the name and email the user shares.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final String name;
    private final String email;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;
    private final Date expires;

    public AccessToken(String token, String userId, String name, String email,
                       Collection<String> permissions, Collection<String> declinedPermissions, Date expires) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions == null ? Collections.<String>emptySet() : permissions));
        this.declinedPermissions = Collections.unmodifiableSet(new HashSet<>(declinedPermissions == null ? Collections.<String>emptySet() : declinedPermissions));
        this.expires = expires;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }

    public Date getExpires() {
        return expires;
    }

    public boolean isExpired() {
        return expires != null && new Date().after(expires);
    }

    String getName() {
        return name;
    }

    String getEmail() {
        return email;
    }
}
