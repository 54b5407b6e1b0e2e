/*
 * Signs a user in with email and password by chaining requests on the shared queue. First an
 * authorization-code request is queued. On success, its auth code is exchanged in a token request.
 * In the user-listener variant, the token is then used to load the user. The two constructors
 * differ only in which listener they keep, and the other listener is set to null. The callbacks
 * rely on that null to choose the path. Each stage overwrites the inherited request field, so it
 * always refers to the latest queued stage.
 */
package com.pelvivio.passport.groups;

import android.content.Context;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.network.AuthCodeRequest;
import com.pelvivio.passport.network.TokenRequest;
import com.pelvivio.passport.network.UserPrimitiveRequest;
import com.pelvivio.passport.network.UserRequest;
import com.pelvivio.passport.network.parameters.AuthCodeParametersFactory;
import com.pelvivio.passport.network.parameters.PassportParameters;
import com.pelvivio.passport.network.parameters.TokenParametersFactory;

import com.android.volley.VolleyError;

public class SignInRequestGroup extends PassportGroup {

    private static final String TAG = "SignInRequestGroup";

    private TokenRequest.TokenListener tokenListener;
    private UserRequest.UserListener userListener;

    public SignInRequestGroup(Context ctx, TokenRequest.TokenListener listener, String email, String password, Boolean isAgreeTerms) {
        super(ctx);
        this.tokenListener = listener;
        this.userListener = null;
        // Remember is always sent as "true", and the caller's terms-agreement flag is passed on as
        // re-agree.
        PassportParameters params = AuthCodeParametersFactory.createACFactory()
                .setUsername(email).setPassword(password).setRemember("true").setReAgree(isAgreeTerms)
                .build();
        // this.listener is a field initializer. Java runs it after super returns and before the
        // rest of this body, so it is already set here.
        request = new AuthCodeRequest(params, this.listener);
        ActivePassport.getQueue().add(request);
    }

    public SignInRequestGroup(Context ctx, UserRequest.UserListener listener, String email, String password, Boolean isAgreeTerms) {
        super(ctx);
        this.userListener = listener;
        this.tokenListener = null;
        PassportParameters params = AuthCodeParametersFactory.createACFactory()
                .setUsername(email).setPassword(password).setRemember("true").setReAgree(isAgreeTerms)
                .build();
        request = new AuthCodeRequest(params, this.listener);
        ActivePassport.getQueue().add(request);
    }

    /**
     * Shared by both constructors. It routes results to whichever caller listener is non-null.
     */
    private AuthCodeRequest.AuthCodeListener listener =
            new AuthCodeRequest.AuthCodeListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // When the group is canceled, the error is dropped and no listener is called.
                    // Otherwise the token listener gets it, or failing that, the user listener's
                    // load-failed callback.
                    if (!canceled)
                        if (tokenListener != null)
                            tokenListener.onErrorResponse(error);
                        else
                            userListener.onLoadUserFailed(error);
                }

                @Override
                public void onSuccessResponse(final PassportSession response) {
                    // Nothing further is queued once the group is canceled, so cancellation stops
                    // the chain between stages.
                    if (!canceled) {

                        PassportParameters params = TokenParametersFactory.createTokenFactory()
                                .setAuthCode(response.getAuthCode()).build();
                        // Token-listener variant. The token response goes straight to the caller,
                        // and the chain ends here.
                        if (tokenListener != null) {
                            request = new TokenRequest(response, params, tokenListener);
                            ActivePassport.getQueue().add(request);
                        } else if (userListener != null) {
                            // User-listener variant. This adapter turns a token failure into
                            // onLoadUserFailed, and it turns a token success into one more request
                            // that loads the user.
                            request = new TokenRequest(response, params, new TokenRequest.TokenListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    userListener.onLoadUserFailed(error);
                                }

                                @Override
                                public void onSuccessResponse(PassportSession response) {
                                    // With no app name configured, the primitive user request is
                                    // used. Otherwise a full UserRequest carries the configured
                                    // API version and app name.
                                    if (ActivePassport.getAppName() == null) {
                                        request = new UserPrimitiveRequest(response, userListener);
                                    } else {
                                        UserRequest.Params params = new UserRequest.Params();
                                        params.setApiVersion(ActivePassport.getApiVersion());
                                        params.setAppName(ActivePassport.getAppName());
                                        request = new UserRequest(params, response, userListener);
                                    }
                                    // The user request replaces the token request in the request
                                    // field before it is queued.
                                    ActivePassport.getQueue().add(request);
                                }
                            });
                            ActivePassport.getQueue().add(request);
                        }
                    }
                }
            };
}
