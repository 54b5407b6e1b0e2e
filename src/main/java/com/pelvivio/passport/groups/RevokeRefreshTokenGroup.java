/*
 * Queues one request that revokes a given refresh token, reporting the outcome to the caller's
 * revoke listener. A null or empty token is reported through that listener from inside the
 * constructor, and nothing is queued. Otherwise the token is wrapped in revoke parameters, and the
 * request is stored in the inherited request field before being queued.
 */
package com.pelvivio.passport.groups;

import android.content.Context;
import android.text.TextUtils;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.network.RevokeRefreshTokenRequest;
import com.pelvivio.passport.network.parameters.PassportParameters;
import com.pelvivio.passport.network.parameters.RevokeRefreshTokenParametersFactory;

import com.android.volley.VolleyError;

public class RevokeRefreshTokenGroup extends PassportGroup {

    private static final String TAG = "RefreshTokenGroup";

    private RevokeRefreshTokenRequest.RevokeTokenListener tokenListener;

    public RevokeRefreshTokenGroup(Context ctx, RevokeRefreshTokenRequest.RevokeTokenListener listener, String refreshToken) {
        super(ctx);

        this.tokenListener = listener;

        if (TextUtils.isEmpty(refreshToken)) {
            tokenListener.onErrorResponse(new VolleyError("Refresh token can not be empty!"));
            return;
        }

        PassportParameters params = RevokeRefreshTokenParametersFactory.createTokenFactory()
                .setRefreshToken(refreshToken).build();
        // Only the parameters and the listener are passed on, since this request carries no
        // session.
        request = new RevokeRefreshTokenRequest(params, tokenListener);
        ActivePassport.getQueue().add(request);
    }
}
