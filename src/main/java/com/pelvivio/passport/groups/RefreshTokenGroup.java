/*
 * Checks a stored session and queues one token request that trades its refresh token for new
 * tokens. The constructor does all the work. A null session or an empty refresh token is reported
 * at once through the caller's listener, and nothing is queued. Otherwise refresh-token parameters
 * are built, and a TokenRequest carrying the session is stored in the inherited request field and
 * added to the shared queue.
 */
package com.pelvivio.passport.groups;

import android.content.Context;
import android.text.TextUtils;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.network.TokenRequest;
import com.pelvivio.passport.network.parameters.PassportParameters;
import com.pelvivio.passport.network.parameters.RefreshTokenParametersFactory;

import com.android.volley.VolleyError;

public class RefreshTokenGroup extends PassportGroup {

    private static final String TAG = "RefreshTokenGroup";

    private TokenRequest.TokenListener tokenListener;

    public RefreshTokenGroup(Context ctx, TokenRequest.TokenListener listener, PassportSession ses) {
        super(ctx);

        this.tokenListener = listener;

        // Both failures call the listener synchronously from inside the constructor, before the
        // caller has the group object. The null check must come first because the next branch
        // dereferences the session.
        if (ses == null) {
            tokenListener.onErrorResponse(new VolleyError("Passport session can not be null!",
                    new NullPointerException("Passport session is empty!")));
            return;
        } else if (TextUtils.isEmpty(ses.getRefreshToken())) {
            tokenListener.onErrorResponse(new VolleyError("Refresh token can not be empty!"));
            return;
        }

        PassportParameters params = RefreshTokenParametersFactory.createTokenFactory()
                .setRefreshToken(ses.getRefreshToken()).build();
        request = new TokenRequest(ses, params, tokenListener);
        ActivePassport.getQueue().add(request);
    }
}
