/*
 * Runs the passport account operations (email sign-in, sign-in that also loads the user profile,
 * sign-up, Facebook login, password reset and configuration fetch) by starting request groups or
 * queued requests and relaying their results to caller listeners. Every listener call is posted
 * through the shared Handler, so callers get results on that handler's thread. The latest group or
 * request of each kind is kept in a field so cancelAllRequests can stop it, and each completion
 * clears its field only if the field still points to the same object. Each public operation except
 * facebookActivityResult throws a RuntimeException when the handler is null.
 */
package com.pelvivio.passport;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.pelvivio.passport.data.MobileUser;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.event.PassportEvent;
import com.pelvivio.passport.fragments.AbsSignInFragment;
import com.pelvivio.passport.groups.ConfigurationRequestGroup;
import com.pelvivio.passport.groups.FacebookLoginGroup;
import com.pelvivio.passport.groups.SignInRequestGroup;
import com.pelvivio.passport.groups.SignUpRequestGroup;
import com.pelvivio.passport.network.ForgotPasswordRequest;
import com.pelvivio.passport.network.TokenRequest;
import com.pelvivio.passport.network.UserPrimitiveRequest;
import com.pelvivio.passport.network.UserRequest;
import com.pelvivio.passport.network.parameters.ForgotPasswordParametersFactory;
import com.pelvivio.passport.network.parameters.PassportParameters;

import com.android.volley.VolleyError;

public class ActivePassportApi {

    static final String LOGTAG = ActivePassportApi.class.getSimpleName();

    /**
     * Every listener notification in this class is posted through this handler rather than called
     * directly from the network callback.
     */
    Handler handler;
    /**
     * Holds only the most recent sign-in group; a second signIn or signInWithinUserInfo call
     * replaces it without cancelling the first.
     */
    private SignInRequestGroup signInRequestGroup;
    private ForgotPasswordRequest forgotPasswordRequest;
    private SignUpRequestGroup signUpRequestGroup;
    /**
     * Package-visible and shared by facebookLogin, fbTokenLogin, facebookActivityResult and the
     * token listener, which sets it back to null when the server answers.
     */
    FacebookLoginGroup facebookLoginGroup;
    /**
     * Assigned by fetchConfigurations but not touched by cancelAllRequests, so a configuration
     * fetch keeps running after that call.
     */
    private ConfigurationRequestGroup configurationRequestGroup;


    public ActivePassportApi(Handler handler) {
        this.handler = handler;
    }

    /**
     * Cancels each tracked operation and nulls its field, so a callback that still arrives finds
     * its identity check false and leaves the fields alone.
     */
    public void cancelAllRequests() {
        if (signInRequestGroup != null) {
            signInRequestGroup.cancel();
            signInRequestGroup = null;
        }
        if (forgotPasswordRequest != null) {
            forgotPasswordRequest.cancel();
            forgotPasswordRequest = null;
        }
        if (signUpRequestGroup != null) {
            signUpRequestGroup.cancel();
            signUpRequestGroup = null;
        }
        if (facebookLoginGroup != null) {
            facebookLoginGroup.cancel();
            facebookLoginGroup = null;
        }
    }

    public void fetchConfigurations(Context context, ConfigurationRequestGroup.FetchConfigurationListener listener) {
        if (handler == null) {
            throw new RuntimeException("Handler of ActivePassportApi NullPointException.");
        }

        // Only the reference is kept here; nothing else in this class reads or cancels it.
        configurationRequestGroup = new ConfigurationRequestGroup(context, listener);
    }

    public void signIn(Context context, final String username, final String password,
                       final Boolean grantPermanentToken,
                       final SignInListener listener) {
        if (handler == null) {
            throw new RuntimeException("Handler of ActivePassportApi NullPointException.");
        }

        // A one-element array lets the anonymous listener refer to the group that is being
        // constructed, which a plain local could not do inside its own initializer.
        final SignInRequestGroup[] group = new SignInRequestGroup[1];
        signInRequestGroup = group[0] = new SignInRequestGroup(context, new TokenRequest.TokenListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // Posting puts the listener call on the handler's thread; the field clearing below
                // runs at once on the callback's thread, so it usually happens before the listener
                // runs.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSignInFailed(PassportEvent.Type.SignIn, error);
                    }
                });

                // If signIn was called again in the meantime, the field now holds the newer group;
                // the check keeps that newer group tracked instead of wiping it when the older one
                // finishes.
                if (signInRequestGroup == group[0]) {
                    signInRequestGroup = null;
                }
            }

            @Override
            public void onSuccessResponse(final PassportSession response) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSignedIn(PassportEvent.Type.SignIn, response);
                    }
                });

                if (signInRequestGroup == group[0]) {
                    signInRequestGroup = null;
                }
            }
        }, username, password, grantPermanentToken);
    }

    /**
     * Unlike signIn, the group here reports a MobileUser together with the session, and the
     * listener is notified only after the user is attached to the session and the session is
     * stored.
     */
    public void signInWithinUserInfo(final Context context, String username, String password,
                                     final Boolean grantPermanentToken, final SignInListener listener) {
        if (handler == null) {
            throw new RuntimeException("Handler of ActivePassportApi NullPointException.");
        }

        final SignInRequestGroup[] group = new SignInRequestGroup[1];
        signInRequestGroup = group[0] = new SignInRequestGroup(context, new UserRequest.UserListener() {
            @Override
            public void onLoadUser(final MobileUser mobileUser, final PassportSession session) {
                // The user is attached before storeSession so the stored session includes it, and
                // both happen before the post, so the listener sees a session that is already
                // stored.
                session.setMobileUser(mobileUser);
                session.storeSession(context);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSignedIn(PassportEvent.Type.SignIn, session);
                    }
                });
                
                if (signInRequestGroup == group[0]) {
                    signInRequestGroup = null;
                }
            }

            @Override
            public void onLoadUserFailed(final VolleyError error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSignInFailed(PassportEvent.Type.SignIn, error);
                    }
                });
                
                if (signInRequestGroup == group[0]) {
                    signInRequestGroup = null;
                }
            }
        }, username, password, grantPermanentToken);
    }


    public void join(String emailAddress, String password, String firstName, String lastName,
                     String phoneNumber, final SignUpListener listener) {

        if (handler == null) {
            throw new RuntimeException("Handler of ActivePassportApi NullPointException.");
        }

        final SignUpRequestGroup[] group = new SignUpRequestGroup[1];
        // The sign-up group gets a null Context, unlike the sign-in groups, which receive the
        // caller's context.
        signUpRequestGroup = group[0] = new SignUpRequestGroup(null, new TokenRequest.TokenListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSignUpFailed(error);
                    }
                });
                if (signUpRequestGroup == group[0]) {
                    signUpRequestGroup = null;
                }
            }

            @Override
            public void onSuccessResponse(final PassportSession response) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSignedUp(response);
                    }
                });
                if (signUpRequestGroup == group[0]) {
                    signUpRequestGroup = null;
                }
            }
        }, emailAddress, password, firstName, lastName, phoneNumber);
    }

    /**
     * Facebook activity results are forwarded only while a login group exists; once the token
     * listener nulls the field, later results are dropped.
     */
    public void facebookActivityResult(int requestCode, int resultCode, Intent data) {
        if (facebookLoginGroup != null) {
            facebookLoginGroup.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void facebookLogin(Fragment fragment, final SignInListener listener,
                              FacebookLoginGroup.FbLoginListener fbLoginListener) {
        if (handler == null) {
            throw new RuntimeException("Handler of ActivePassportApi NullPointException.");
        }
        PassportEvent.Type eventType;
        // The constant is the receiver of equals, so a fragment with no tag gives false instead of
        // throwing, and any tag other than AbsSignInFragment.TAG, including null, reports
        // FbSignUp.
        if (AbsSignInFragment.TAG.equals(fragment.getTag())) {  //SignIn
            eventType = PassportEvent.Type.FbSignIn;
        } else {
            eventType = PassportEvent.Type.FbSignUp;
        }
        // The field is assigned before login runs, so facebookActivityResult can route the
        // Facebook activity result to this group.
        facebookLoginGroup = new FacebookLoginGroup(fragment, getFbTokenListener(fragment.getContext(), listener, eventType));
        facebookLoginGroup.login(fbLoginListener);
    }

    /**
     * Logs in with a Facebook token through a group built from a Context, not a Fragment, and
     * always reports its results as FbSignIn.
     */
    public void fbTokenLogin(Context context, final SignInListener listener) {
        if (handler == null) {
            throw new RuntimeException("Handler of ActivePassportApi NullPointException.");
        }

        PassportEvent.Type eventType = PassportEvent.Type.FbSignIn;
        facebookLoginGroup = new FacebookLoginGroup(context, getFbTokenListener(context, listener, eventType));
        facebookLoginGroup.loginByFbToken();
    }

    /**
     * Builds the listener shared by both Facebook paths; eventType is fixed when the listener is
     * built, so every callback from it reports the same type.
     */
    private TokenRequest.TokenListener getFbTokenListener(final Context context, final SignInListener listener, final PassportEvent.Type eventType) {

        return new TokenRequest.TokenListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Log.e(LOGTAG, "SignInByFacebookError", error);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSignInFailed(eventType, error);
                    }
                });
                facebookLoginGroup = null;
            }

            @Override
            public void onSuccessResponse(final PassportSession session) {
                final String LOGTAG = ActivePassportApi.LOGTAG + " facebookLogin success";

                // When ActivePassport says no user info is needed, the session goes straight to
                // the listener; otherwise a user request must finish first, and only then is the
                // listener notified.
                if (!ActivePassport.isNeedsUserInfo()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSignedIn(eventType, session);
                        }
                    });
                } else {

                    // Without an app name only the primitive user request is available
                    if(ActivePassport.getAppName() == null){
                        // The user request is added straight to the shared queue and kept in no
                        // field, so cancelAllRequests cannot cancel it.
                        ActivePassport.getQueue().add(new UserPrimitiveRequest(session, new UserRequest.UserListener() {
                            @Override
                            public void onLoadUser(final MobileUser mobileUser, final PassportSession session) {
                                // Same steps as in signInWithinUserInfo: attach the user, store
                                // the session, then post, so the stored session already holds the
                                // user.
                                session.setMobileUser(mobileUser);
                                session.storeSession(context);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSignedIn(eventType, session);
                                    }
                                });
                            }

                            @Override
                            public void onLoadUserFailed(final VolleyError error) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSignInFailed(eventType, error);
                                    }
                                });
                            }
                        }));
                    }else {
                        // Parameters come from ActivePassport: its API version and the app name
                        // that the branch condition just checked is not null.
                        UserRequest.Params params = new UserRequest.Params();
                        params.setApiVersion(ActivePassport.getApiVersion());
                        params.setAppName(ActivePassport.getAppName());

                        ActivePassport.getQueue().add(new UserRequest(params ,session, new UserRequest.UserListener() {
                            @Override
                            public void onLoadUser(final MobileUser mobileUser, final PassportSession session) {
                                session.setMobileUser(mobileUser);
                                session.storeSession(context);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSignedIn(eventType, session);
                                    }
                                });
                            }

                            @Override
                            public void onLoadUserFailed(final VolleyError error) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSignInFailed(eventType, error);
                                    }
                                });
                            }
                        }));
                    }
                }
                // Runs right after the user request is queued, not when it completes, so on this
                // path facebookActivityResult stops forwarding before the user has loaded.
                facebookLoginGroup = null;
            }
        };
    }

    public void resetPassword(String emailAddress, final ForgotPasswordListener listener) {

        if (handler == null) {
            throw new RuntimeException("Handler of ActivePassportApi NullPointException.");
        }

        // The reset request's parameters carry only the email address.
        PassportParameters parameters = ForgotPasswordParametersFactory.createForgotPasswordFactory()
                .setEmail(emailAddress).build();

        final ForgotPasswordRequest[] request = new ForgotPasswordRequest[1];
        // Uses the same one-element-array identity check as signIn, so a finished older request
        // does not clear a newer one held in the field.
        forgotPasswordRequest = request[0] = new ForgotPasswordRequest(parameters, new ForgotPasswordRequest.ForgotPasswordListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onForgotPasswordFailed(error);
                    }
                });
                if (forgotPasswordRequest == request[0]) {
                    forgotPasswordRequest = null;
                }
            }

            @Override
            public void onSuccessResponse() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPasswordForgotten();
                    }
                });
                if (forgotPasswordRequest == request[0]) {
                    forgotPasswordRequest = null;
                }
            }
        });

        // This method adds its request to the shared queue itself; the group-based methods above
        // only construct their groups.
        ActivePassport.getQueue().add(forgotPasswordRequest);
    }

    public interface SignUpListener {
        void onSignUpFailed(VolleyError error);

        void onSignedUp(PassportSession session);
    }

    /**
     * eventType lets one listener tell plain sign-in apart from the Facebook sign-in and sign-up
     * paths.
     */
    public interface SignInListener {
        void onSignedIn(PassportEvent.Type eventType, PassportSession session);

        void onSignInFailed(PassportEvent.Type eventType, VolleyError error);
    }

    public interface ForgotPasswordListener {
        void onPasswordForgotten();

        void onForgotPasswordFailed(VolleyError error);
    }
}
