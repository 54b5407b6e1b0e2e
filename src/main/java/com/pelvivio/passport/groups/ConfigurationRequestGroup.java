/*
 * Fetches the configuration, which arrives as a list of waivers. Building the group sends the
 * request at once: the constructor builds the configuration parameters, wraps the caller's
 * listener and adds a FetchConfigurationRequest to the shared queue. The request is kept in the
 * inherited field, so PassportGroup.cancel can stop it.
 */
package com.pelvivio.passport.groups;

import android.content.Context;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.data.Waiver;
import com.pelvivio.passport.network.FetchConfigurationRequest;
import com.pelvivio.passport.network.parameters.ConfigurationParametersFactory;
import com.pelvivio.passport.network.parameters.PassportParameters;

import com.android.volley.VolleyError;

import java.util.ArrayList;

public class ConfigurationRequestGroup extends PassportGroup {

	private static final String TAG = ConfigurationRequestGroup.class.getSimpleName();
	/**
	 * Receives both outcomes unchanged; the request listener below only forwards the waivers or
	 * the VolleyError.
	 */
	private FetchConfigurationListener mFetchConfigListener;

	public ConfigurationRequestGroup(Context context, FetchConfigurationListener listener) {
		super(context);

		mFetchConfigListener = listener;
		PassportParameters parame = ConfigurationParametersFactory.createConfigFactory().build();
		FetchConfigurationRequest.ConfigurationRequestListener requestListener = new FetchConfigurationRequest.ConfigurationRequestListener() {

			@Override
			public void onSuccessResponse(ArrayList<Waiver> waivers) {
				mFetchConfigListener.onFetchConfigSucceed(waivers);
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				mFetchConfigListener.onFetchConfigFailed(error);
			}

		};
		// Stored in the inherited request field before being queued, so cancel() has a request to
		// act on.
		request = new FetchConfigurationRequest(parame, requestListener);
		ActivePassport.getQueue().add(request);
	}

	/**
	 * Define the listeners for Fetch Configuration request.
	 * 
	 */
	public interface FetchConfigurationListener {

		/**
		 * This method will be called after get the Fetch Configuration.
		 * 
		 * @param waivers
		 *            ArrayList<Waiver>
		 */
		void onFetchConfigSucceed(ArrayList<Waiver> waivers);

		/**
		 * This method will be called after get the fail response.
		 * 
		 * @param error
		 *            the error
		 */
		void onFetchConfigFailed(VolleyError error);

	}

}
