/*
 * Builds the kiosk-mode home screen. The header shows the selected event's name in upper case, and
 * an unlock button replaces the left button and the date. The Register Now button opens
 * SubEventListActivity. Whenever the base class refreshes network state, that button is relabelled
 * and disabled while offline. Both the back key and the unlock button open
 * KioskLockUnLockActivity, so the user cannot back out of this screen.
 */
package com.pelvivio.aps.onsite.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.R;

import app.log.Logger;

public class KioskHomeActivity extends OnSiteBaseActivity {
	
	private static final String TAG = KioskHomeActivity.class.getSimpleName();

	@Override
	protected void setupHeader() {
		// selectedEvent comes from the base class and supplies the context title.
		super.setupHeader();
		((TextView) findViewById(R.id.header_context_title)).setText(selectedEvent
						.getName().toUpperCase());
		((TextView) findViewById(R.id.header_title))
				.setText(R.string.kiosk_home_title);
		findViewById(R.id.header_left_button).setVisibility(View.GONE);
		
		TextView rightButton = (TextView) findViewById(R.id.header_right_button);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setBackgroundColor(getResources().getColor(R.color.transparent));
		rightButton.setText(R.string.kiosk_home_unlock);

		findViewById(R.id.header_date).setVisibility(View.GONE);
	}
	
	@Override
	protected void refreshNetworkState() {
		Logger.info(getClass(), TAG + " updateNetworkStatus started");
		
		// The base refresh runs first; afterwards only the register button's text and enabled
		// state follow OnSiteApplication.isOnline().
		super.refreshNetworkState();
		
		TextView btn = (TextView) this.findViewById(R.id.kioskHomeRegisterNowButton);
        if (!OnSiteApplication.isOnline()) {
            btn.setText(R.string.kiosk_home_register_now_na);
            btn.setEnabled(false);
        } else {
            btn.setText(R.string.kiosk_home_register_now);
            btn.setEnabled(true);
        }
        
        Logger.info(getClass(), TAG + " updateNetworkStatus exited");
	}

	
	@Override
	public void onBackPressed() {
		// super is not called, so back never finishes this screen; it sends the user to the
		// lock/unlock screen instead.
		Intent intent = new Intent(this, KioskLockUnLockActivity.class);
		startActivity(intent);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base onCreate can finish the activity; returning early skips inflating a layout for
		// a screen that is closing.
		if (isFinishing()) return;
		setContentView(R.layout.kiosk_home_layout);
		
		findViewById(R.id.kioskHomeRegisterNowButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(KioskHomeActivity.this, SubEventListActivity.class);
				// NO_HISTORY drops the sub-event list from the back stack once the user navigates
				// away from it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
				
			}
		});
		
		findViewById(R.id.header_right_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(KioskHomeActivity.this, KioskLockUnLockActivity.class);
				startActivity(intent);
				
			}
		});
		
		// Runs after setContentView because setupHeader looks up header views inside this layout.
		setupHeader();
	}

}
