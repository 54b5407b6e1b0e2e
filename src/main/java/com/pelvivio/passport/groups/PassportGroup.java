package com.pelvivio.passport.groups;

import android.content.Context;

import com.pelvivio.passport.network.PassportRequest;

public class PassportGroup {

	protected Context context;
	protected boolean canceled;
	protected PassportRequest request;

	public PassportGroup(Context context) {
		super();
		this.context = context;
		canceled = false;
	}

	/**
	 * Marks the group canceled even without a request, and callbacks that check canceled then drop
	 * their responses.
	 */
	public void cancel() {
		if (request != null) {
			request.cancel();
		}
		canceled = true;
	}

}
