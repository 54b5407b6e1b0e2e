/*
 * Displays a web page opened from a link in a waiver inside a WebView, with that waiver's name in
 * the header. It finds the same registration as the waiver screen through the cart, using the
 * registration index extra when present, and takes the URL from the URL_TO_OPEN extra. Links
 * inside the page load in the same WebView, and the back key walks the WebView history before
 * leaving.
 */
package com.pelvivio.aps.onsite.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.RegistrationWaiver;
import com.pelvivio.aps.onsite.data.ShoppingCart;

import app.log.Logger;

public class RegistrationWaiverLinkActivity extends
		OnSiteBaseActivity {

	RegistrationWaiver waiver;
	Registration registration;
	WebView linkWebView;

	private int getRegistrationIndex() {
		return (getIntent().getExtras().getInt("EXTRA_REGISTRATION_INDEX", -1));
	}

	/**
	 * A negative current index is reset to 0 so that the header has a waiver to name.
	 */
	private void loadWaiver() {
		if (registration.getCurrentRegistrationWaiverIndex() < 0)
			registration.setCurrentRegistrationWaiver(0);
		waiver = registration.getWaivers().get(
				registration.getCurrentRegistrationWaiverIndex());
	}

	@Override
	protected void setupHeader() {

		super.setupHeader();

		// Set right title
		((TextView) findViewById(R.id.header_context_title)).setText(waiver.getName());

		// Set title
		String t = getString(R.string.registration_waiver_title).toUpperCase();
		((TextView) findViewById(R.id.header_title)).setText(t);

		// Enable sub titles
		findViewById(R.id.header_context_sub_title).setVisibility(View.VISIBLE);
		findViewById(R.id.header_context_sub_title).setVisibility(View.GONE);
	}

	protected Registration getRegistration() {
		if (getIntent().hasExtra("EXTRA_REGISTRATION_INDEX"))
			return ShoppingCart.getInstance().getRegistrations().get(getRegistrationIndex());
		return ShoppingCart.getInstance().getWorkingRegistration();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registration_waiver_link_layout);

		registration = getRegistration();
		if (registration == null) {
			Logger.debug(getClass(), "missing essential param: registration");
			// The return stops onCreate before loadWaiver would use the null registration.
			restartApp();
			return;
		} 
		
		loadWaiver();

		linkWebView = (WebView) findViewById(R.id.registrationWaiverLinkView);
		linkWebView.getSettings().setBuiltInZoomControls(true);
		linkWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps navigation inside this WebView.
				view.loadUrl(url);
				return true;
			}
		});

		String urlToOpen = getIntent().getStringExtra("URL_TO_OPEN");
		linkWebView.loadUrl(urlToOpen);
		setupHeader();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && linkWebView.canGoBack()) {
			linkWebView.goBack();
			return true;
		}
		
		// With no WebView history left, the back key gets the default handling.
		return super.onKeyDown(keyCode, event);
	}
}
