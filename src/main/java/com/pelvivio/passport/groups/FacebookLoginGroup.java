/*
 * Logs a user into the passport service with a Facebook access token. start and login first check
 * the current token: if it is valid and holds the needed permissions, a FacebookLoginRequest is
 * queued at once; otherwise LoginManager is asked to log in from mFragment. The login callback,
 * registered only by the fragment constructor, fetches the Graph "me" profile, and
 * facebookAccountLogin then checks for an email before sending the token. loginByFbToken fetches
 * the profile for the existing token first. Every result and error goes to mListener, and the
 * hosting fragment must forward onActivityResult for the login callback to fire.
 */
package com.pelvivio.passport.groups;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.R;
import com.pelvivio.passport.data.FacebookUser;
import com.pelvivio.passport.network.FacebookLoginRequest;
import com.pelvivio.passport.network.TokenRequest;
import com.pelvivio.passport.network.parameters.FacebookLoginParametersFactory;
import com.pelvivio.passport.network.parameters.PassportParameters;
import com.pelvivio.passport.server.FbWithoutEmailError;
import com.pelvivio.passport.server.PassportError;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.GraphResponse;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginGroup extends PassportGroup {
	private static final String TAG = FacebookLoginGroup.class.getSimpleName();
	/**
	 * Always requested; email is required because a profile without one ends in
	 * FbWithoutEmailError.
	 */
	private static final List<String> BASIC_PERMISSIONS = new ArrayList<String>(Arrays.asList("public_profile", "email"));
	/**
	 * Static, so one setting applies to every instance. Null means only the basic permissions are
	 * ever requested.
	 */
	private static List<String> optionalPermissions = null;

	private TokenRequest.TokenListener mListener;
	private Fragment mFragment;
	/**
	 * Only the fragment constructor creates this; with the Context constructor it stays null and
	 * onActivityResult does nothing.
	 */
	CallbackManager callbackManager;
	/**
	 * Profile built from the Graph response; passed to FacebookLoginRequest and to
	 * FbWithoutEmailError.
	 */
	private FacebookUser mFbUser;
	/**
	 * Set by login and cleared by loginByFbToken, so only the login path gets onFbLoginSucceed
	 * calls.
	 */
	private FbLoginListener mFbListener;

	/**
	 * Registers no login callback and leaves mFragment and callbackManager null.
	 */
	public FacebookLoginGroup(Context context, TokenRequest.TokenListener listener) {
		super(context);
		mListener = listener;
	}

	public FacebookLoginGroup(Fragment fragment, TokenRequest.TokenListener listener) {
		super(fragment.getActivity());
		mListener = listener;
		mFragment = fragment;
		callbackManager = CallbackManager.Factory.create();
		// Registered on the LoginManager singleton; its results arrive only through
		// callbackManager.onActivityResult.
		com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

			@Override
			public void onSuccess(LoginResult loginResult) {
				// A result whose getRecentlyDeniedPermissions() contains "email" is reported as "decline_email", and no
				// account is fetched.
				if (loginResult.getRecentlyDeniedPermissions().contains("email")) {
					mListener.onErrorResponse(new PassportError("decline_email", null));
					return;
				}
				fetchFacebookAccount(loginResult.getAccessToken(), false);
			}

			@Override
			public void onCancel() {
				// The "cancel" code lets listeners tell a user cancel apart from a failure.
				mListener.onErrorResponse(new PassportError("cancel", null));
			}

			@Override
			public void onError(FacebookException exception) {
				if (mFragment != null) {
					mListener.onErrorResponse(new VolleyError(mFragment.getString(R.string.passport_error_facebook_cannot_login), exception));
				} else {
					mListener.onErrorResponse(new VolleyError("Facebook error! Can not login", exception));
				}
			}
		});
	}

	/**
	 * With an email, a valid current token that holds the basic permissions is sent straight to
	 * the passport service; otherwise start() runs again and may show the Facebook login. Without
	 * an email the listener gets FbWithoutEmailError carrying the profile.
	 */
	private void facebookAccountLogin(String id, String email, String name) {
		mFbUser = new FacebookUser(id, name, email);
		if (!TextUtils.isEmpty(email)) {
			// Only BASIC_PERMISSIONS are checked here, not optionalPermissions.
			if (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired() && isSubset(BASIC_PERMISSIONS, AccessToken.getCurrentAccessToken().getPermissions())) {
				startFacebookRequest(AccessToken.getCurrentAccessToken());
				if (mFbListener != null) {
					mFbListener.onFbLoginSucceed();
				}
			} else {
				start();
			}
		} else {
			mListener.onErrorResponse(new FbWithoutEmailError(mFbUser));
		}
	}

	/**
	 * mFbListener is notified as soon as the profile fetch begins, so on the login path
	 * onFbLoginSucceed can fire here and again in facebookAccountLogin. mFbUser is cleared so a
	 * profile from an earlier run is never reused.
	 */
	private void fetchFacebookAccount(AccessToken accessToken, final boolean loginByToken) {
		if (mFbListener != null) {
			mFbListener.onFbLoginSucceed();
		}
		mFbUser = null;
		GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {

			@Override
			public void onCompleted(JSONObject object, GraphResponse response) {
				// Each field is read only if present, and a JSONException leaves it null; a
				// response with no JSON object leaves all three null, which leads to the no-email
				// error.
				String id = null, name = null, email = null;
				JSONObject resObject = response.getJSONObject();
				if (resObject != null) {
					if (resObject.has("email")) {
						try {
							email = resObject.getString("email");
						} catch (JSONException e) {
							Log.e(TAG, "JSONException", e);
						}
					}
					if (resObject.has("name")) {
						try {
							name = resObject.getString("name");
						} catch (JSONException e) {
							Log.e(TAG, "JSONException", e);
						}
					}
					if (resObject.has("id")) {
						try {
							id = resObject.getString("id");
						} catch (JSONException e) {
							Log.e(TAG, "JSONException", e);
						}
					}
				}
				// On the token path the profile is built without an email. A missing email ends in
				// FbWithoutEmailError; otherwise the normal permission check runs.
				if (loginByToken) {
					mFbUser = new FacebookUser(id, name);
					if (TextUtils.isEmpty(email)) {
						mListener.onErrorResponse(new FbWithoutEmailError(mFbUser));
					} else {
						start(optionalPermissions == null);
					}
				} else {
					facebookAccountLogin(id, email, name);
				}
			}
		});
		// Limits the Graph response to the three fields read above.
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id, name, email");
		request.setParameters(parameters);
		request.executeAsync();
	}

	/**
	 * Compares two collections. Returns true if every value in 'subset' is also
	 * present in 'superset'. If 'superset' is null or empty, returns true only
	 * if 'subset' is null or empty too.
	 * 
	 * @param subset
	 *            the expected subset items
	 * @param superset
	 *            the set to compare against
	 * @param <T> the type of items in the collections
	 * @return true, if all items of subset in superset, else false
	 */
	public static <T> boolean isSubset(Collection<T> subset, Collection<T> superset) {
		if (superset == null || superset.size() == 0) {
			if (subset == null || subset.size() == 0) {
				return true;
			}
			return false;
		}

		// Copying into a HashSet gives constant-time lookups; for subset [public_profile, email]
		// and superset {public_profile}, the loop returns false at email.
		Set<T> hash = new HashSet<T>(superset);
		for (T t : subset) {
			if (!hash.contains(t)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Set the optional permission that your application need.
	 * 
	 * @param optionalPermission
	 * 			  the list of permissions
	 */
	public static void setOptionalPermissions(List<String> optionalPermission) {
		// Affects only later calls to start, login and loginByFbToken on any instance.
		optionalPermissions = optionalPermission;
	}

	private void startFacebookRequest(AccessToken token) {
		// The token string goes both into the request parameters and into the request itself, and
		// the response goes to mListener.
		PassportParameters param = FacebookLoginParametersFactory.createTokenFactory().setFbat(token.getToken()).build();
		request = new FacebookLoginRequest(param, token.getToken(), mListener, mFbUser);
		ActivePassport.getQueue().add(request);
	}

	/**
	 * Keeps the listener so it can be told when the profile fetch starts.
	 */
	public void login(FbLoginListener listener) {
		mFbListener = listener;
		start(optionalPermissions == null);
	}

	public void loginByFbToken(){
		mFbListener = null;
		// Skips the permission dialog and begins with the profile of the token already held by the
		// SDK.
		fetchFacebookAccount(AccessToken.getCurrentAccessToken(), true);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the fragment constructor makes a callbackManager.
		if (callbackManager != null) callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Same as the private overload with optionalPermissions == null, so optional permissions are
	 * added whenever they are set.
	 */
	public void start() {
		start(optionalPermissions == null);
	}

	private void start(boolean useBasePermission) {
		// Copies BASIC_PERMISSIONS so the static list is never changed; optional permissions ["x"]
		// give [public_profile, email, x].
		List<String> permissions = new ArrayList<String>(BASIC_PERMISSIONS);
		if (!useBasePermission && optionalPermissions != null) {
			permissions.addAll(optionalPermissions);
		}

		// A token that is missing, expired or short of any permission in the list falls through to
		// the interactive login, which reports back through the callback registered in the
		// constructor.
		if (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired() && isSubset(permissions, AccessToken.getCurrentAccessToken().getPermissions())) {
			startFacebookRequest(AccessToken.getCurrentAccessToken());
		} else {
			com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(mFragment, permissions);
		}
	}

	/**
	 * Define the listeners for Facebook Login request.
	 * 
	 */
	public interface FbLoginListener {

		void onFbLoginSucceed();
	}
}
