/*
 * Base for request groups: holds the context, the single in-flight request and the canceled flag
 * that subclass callbacks check.
 */
package com.pelvivio.passport.groups;

import android.content.Context;

import com.android.volley.Request;

public class PassportGroup {

	protected Context context;
	protected boolean canceled;
	protected Request<?> request;

	public PassportGroup(Context context) {
		super();
		this.context = context;
		canceled = false;
	}

	/**
	 * Cancels the request if one was stored and sets canceled so that later callbacks are ignored.
	 */
	public void cancel() {
		if (request != null) {
			request.cancel();
		}
		canceled = true;
	}

}
