/*
 * Switches kiosk mode on and off through a password held by OnSiteApplication. At click time the
 * handler treats hasKioskPassword() as the locked state. While unlocked, the user enters and
 * confirms a new password; it is stored and KioskHomeActivity opens. While locked, the entered
 * password must equal the stored one; the stored value is then set to an empty string and
 * EventHomeActivity is brought forward. onResume rearranges the fields, button text and
 * description from the same state.
 */
package com.pelvivio.aps.onsite.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.R;

public class KioskLockUnLockActivity extends OnSiteBaseActivity {

	private EditText passwordField, confirmPasswordField;
	private TextView lockToggleButton;
	
	/**
	 * In the locked state the password must be non-empty and exactly equal to the stored one. In
	 * the unlocked state both fields must be non-empty and equal to each other. Comparisons are
	 * case-sensitive and untrimmed: "1234" against "1243", or " 1234" against "1234", fails. Each
	 * failure shows its own alert and returns false.
	 */
	private boolean validatePasswords(boolean isLocked) {
		if (isLocked) {
			if ("".equalsIgnoreCase(passwordField.getText().toString())) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.kiosk_setting_invalid_password_title);
				builder.setMessage(R.string.kiosk_setting_invalid_password_desc);
				builder.setPositiveButton(R.string.dialog_button_ok, null);
				builder.create().show();
				return false;
			} else if (!passwordField.getText().toString().equals(((OnSiteApplication) getApplication()).getKioskPassword())) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setTitle(R.string.kiosk_setting_incorrect_password_title);
	            builder.setMessage(R.string.kiosk_setting_incorrect_password_desc);
	            builder.setPositiveButton(R.string.dialog_button_ok, null);
	            builder.create().show();
				return false;
			}
			return true;
		} else {
			// "".equalsIgnoreCase acts as a plain emptiness test here, since an empty string
			// matches only another empty string.
			if ("".equalsIgnoreCase(passwordField.getText().toString()) || "".equalsIgnoreCase(confirmPasswordField.getText().toString())) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.kiosk_setting_invalid_password_title);
				builder.setMessage(R.string.kiosk_setting_invalid_password_desc);
				builder.setPositiveButton(R.string.dialog_button_ok, null);
				builder.create().show();
				return false;
			} else if (!passwordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setTitle(R.string.kiosk_setting_password_not_match_title);
	            builder.setMessage(R.string.kiosk_setting_password_not_match_desc);
	            builder.setPositiveButton(R.string.dialog_button_ok, null);
	            builder.create().show();
				return false;
			}
			return true;
		}
		
	}
	
	
	@Override
	protected void setupHeader() {
		super.setupHeader();
		((TextView) findViewById(R.id.header_context_title)).setText(selectedEvent
						.getName().toUpperCase());
		((TextView) findViewById(R.id.header_title))
				.setText(R.string.kiosk_setting_title);
		findViewById(R.id.header_left_button).setVisibility(View.GONE);
		findViewById(R.id.header_right_button).setVisibility(View.GONE);
		findViewById(R.id.header_date).setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing()) return;
		setContentView(R.layout.kiosk_lock_unlock_layout);
		
		passwordField = (EditText) findViewById(R.id.kioskSettingPasswordEditText);
		confirmPasswordField = (EditText) findViewById(R.id.kioskConfirmEditText);
		
		lockToggleButton = (TextView) findViewById(R.id.kioskSettingLockUnLockButton);
		lockToggleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Read on every click rather than taken from onResume, so validation and the
				// action use the stored state at that moment.
				boolean isLocked = ((OnSiteApplication)getApplication()).hasKioskPassword();
				if (!validatePasswords(isLocked)) {
					return;
				}
				if (isLocked) {
					((OnSiteApplication)getApplication()).setKioskPassword("");
					
					// With CLEAR_TOP, an EventHomeActivity already in the task is brought forward
					// and the kiosk screens above it are closed.
					Intent intent = new Intent(KioskLockUnLockActivity.this, EventHomeActivity.class);
			    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	startActivity(intent);
				} else {
					((OnSiteApplication)getApplication()).setKioskPassword(passwordField.getText().toString());
					
					// After a password is stored, the kiosk home screen opens on top of this one.
					Intent intent = new Intent(KioskLockUnLockActivity.this, KioskHomeActivity.class);
					startActivity(intent);
				}
				
			}
		});
		
		setupHeader();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs in onResume so that returning to this screen after the lock state changed shows the
		// matching layout and labels.
		TextView description = ((TextView) findViewById(R.id.kioskSettingDescription));
		// The password field is visible in both states; the confirm field appears only when no
		// kiosk password is set, which matches what validatePasswords reads.
		if (((OnSiteApplication)getApplication()).hasKioskPassword()) {
			findViewById(R.id.kioskPasswordLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.kioskConfirmLayout).setVisibility(View.GONE);
			lockToggleButton.setText(R.string.kiosk_setting_unlock);
			description.setText(R.string.kiosk_setting_description_on);
			
		} else {
			findViewById(R.id.kioskPasswordLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.kioskConfirmLayout).setVisibility(View.VISIBLE);
			lockToggleButton.setText(R.string.kiosk_setting_lock);
			description.setText(R.string.kiosk_setting_description_off);
		}
		
	}
	
}
