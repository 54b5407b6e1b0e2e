/*
 * Logs the user out. Each constructor builds logout parameters and queues a LogoutRequest straight
 * away, so building the group sends the request. On success the cached session is cleared and
 * whichever listener was given is notified; an error is passed on as it is. Both outcomes are
 * dropped after cancel(). The deprecated constructors report to a PassportListener, while the
 * other one sends PassportEvent logout events.
 */
package com.pelvivio.passport.groups;

import android.app.Activity;
import android.content.Context;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.event.PassportEvent;
import com.pelvivio.passport.network.LogoutRequest;
import com.pelvivio.passport.network.parameters.LogoutParametersFactory;
import com.pelvivio.passport.network.parameters.PassportParameters;

import com.android.volley.VolleyError;

public class LogoutGroup extends PassportGroup {

	private static final String TAG = LogoutGroup.class.getSimpleName();

	/**
	 * At most one of the two listeners is set, depending on the constructor used.
	 */
	private ActivePassport.PassportListener ppListener;
	private ActivePassport.PassportEventListener eventListener;

	@Deprecated
	public LogoutGroup(Activity activity) {
		super(activity);

		/*
		 * The same behavior as LogoutGroup(Context context,
		 * PassportListener ppListener), but the activity itself is used as
		 * the listener.
		 */
		try {
			ppListener = (ActivePassport.PassportListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message naming the activity, so a host that does not implement
			// PassportListener fails here when the group is built.
			throw new ClassCastException(activity.toString() + " must implement PassportListener");
		}

		PassportParameters params = LogoutParametersFactory.createACFactory().build();
		request = new LogoutRequest(params, logoutListener);
		ActivePassport.getQueue().add(request);
	}

	public LogoutGroup(Context context, ActivePassport.PassportEventListener eventListener) {
		super(context);
		this.eventListener = eventListener;
		PassportParameters params = LogoutParametersFactory.createACFactory().build();
		request = new LogoutRequest(params, logoutListener);
		ActivePassport.getQueue().add(request);
	}

	@Deprecated
	public LogoutGroup(Context context, ActivePassport.PassportListener ppListener) {
		super(context);
		this.ppListener = ppListener;
		PassportParameters params = LogoutParametersFactory.createACFactory().build();
		request = new LogoutRequest(params, logoutListener);
		ActivePassport.getQueue().add(request);
	}

	/**
	 * Field initializers run before each constructor body, so this listener already exists when
	 * the constructors pass it to LogoutRequest.
	 */
	private LogoutRequest.LogoutListener logoutListener = new LogoutRequest.LogoutListener() {

		@Override
		public void onSuccessResponse(String response) {
			if (!canceled) {
				// clear the cached session
				PassportSession.clearSessionFromCache(context);

				if (ppListener != null) {
					ppListener.onFinishedLogout();
				}
				if (eventListener != null) {
					eventListener.onPassportEvent(PassportEvent.LogoutEvent(null));
				}
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			if (!canceled) {
				if (ppListener != null) {
					ppListener.onErrorResponse(error);
				}
				if (eventListener != null) {
					// The event carries the error, whereas the success event carries null.
					eventListener.onPassportEvent(PassportEvent.LogoutEvent(error));
				}
			}
		}

	};

}
