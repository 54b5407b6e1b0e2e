/*
 * Registers a new account and then signs it in, ending with a token delivered to the caller's
 * listener. The constructor queues an account-creation request built from the name, email,
 * password (sent twice as password and repeat) and date of birth. On success, the create listener
 * queues an auth-code request with the same email and password. On success of that, the code
 * listener queues the token request. Email and password are kept in fields because the second
 * stage runs after the constructor has returned. Every callback checks the inherited canceled flag
 * before calling the caller or queuing more work.
 */
package com.pelvivio.passport.groups;

import android.content.Context;
import android.util.Log;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.R;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.network.AuthCodeRequest;
import com.pelvivio.passport.network.CreateUserRequest;
import com.pelvivio.passport.network.TokenRequest;
import com.pelvivio.passport.network.parameters.AuthCodeParametersFactory;
import com.pelvivio.passport.network.parameters.CreateUserParametersFactory;
import com.pelvivio.passport.network.parameters.PassportParameters;
import com.pelvivio.passport.network.parameters.TokenParametersFactory;
import com.pelvivio.passport.server.PassportError;

import com.android.volley.VolleyError;

public class SignUpRequestGroup extends PassportGroup {

    private static final String TAG = "SignUpRequestGroup";

    private TokenRequest.TokenListener tokenListener;
    /**
     * Read by the create listener when building the sign-in parameters.
     */
    private String email;
    private String password;

    public SignUpRequestGroup(Context ctx, TokenRequest.TokenListener listener,
                              String firstname, String lastname, String email, String password,
                              String dob) {
        super(ctx);
        this.tokenListener = listener;
        this.email = email;
        this.password = password;
        PassportParameters params = CreateUserParametersFactory.createTokenFactory()
                .setFirstname(firstname).setLastname(lastname).setEmail(email).setPassword(password)
                .setPasswordrepeat(password).setDateOfBirth(dob).build();
        // createListener is a field initializer, so it is already set when this line runs.
        request = new CreateUserRequest(params, createListener);
        ActivePassport.getQueue().add(request);
    }

    private CreateUserRequest.CreateUserListener createListener =
            new CreateUserRequest.CreateUserListener() {
                @Override
                public void onSuccessResponse() {
                    if (!canceled) {
                        // Unlike sign-in, no re-agree flag is sent here, and remember is fixed at
                        // "true".
                        PassportParameters params = AuthCodeParametersFactory.createACFactory()
                                .setUsername(email).setPassword(password).setRemember("true")
                                .build();
                        // This request is queued without being stored in the request field, so the
                        // field still holds the create request during this stage.
                        ActivePassport.getQueue().add(new AuthCodeRequest(params, codeListener));
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "VolleyError", error);
                    // Creation errors reach the caller unchanged. They are logged even when the
                    // group is canceled.
                    if (!canceled) tokenListener.onErrorResponse(error);
                }
            };

    private AuthCodeRequest.AuthCodeListener codeListener =
            new AuthCodeRequest.AuthCodeListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "VolleyError", error);
                    // Whatever the auth-code failure was, the caller receives an
                    // invalid-credential PassportError. The original error is only logged.
                    PassportError e = new PassportError("Login", R.string.passport_error_invalid_credential);
                    if (!canceled) tokenListener.onErrorResponse(e);
                }

                @Override
                public void onSuccessResponse(final PassportSession response) {
                    if (!canceled) {

                        PassportParameters params = TokenParametersFactory.createTokenFactory()
                                .setAuthCode(response.getAuthCode()).build();
                        // The token request replaces the create request in the request field, and
                        // its result goes straight to the caller's token listener.
                        request = new TokenRequest(response, params, tokenListener);
                        ActivePassport.getQueue().add(request);
                    }
                }
            };
}
