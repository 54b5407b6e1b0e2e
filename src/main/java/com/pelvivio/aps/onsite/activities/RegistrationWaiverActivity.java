/*
 * Shows one unsigned waiver of a registration at a time, keeps the continue button hidden until
 * the text has been scrolled to the bottom, and ends in a signature step before the registration
 * is saved to the shopping cart. The registration comes from the cart, either through an index in
 * the launching intent (editing) or as the cart's working registration (new). The shared state is
 * the registration's current waiver index. Continue and back move it along the list of unsigned
 * waiver positions and relaunch this activity with CLEAR_TOP, so each waiver is shown by a fresh
 * pass through onCreate. The launching intent is reused and retargeted for the link viewer, the
 * signature screen, the cart and the add-ons screen.
 */
package com.pelvivio.aps.onsite.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.RegistrationWaiver;
import com.pelvivio.aps.onsite.data.ShoppingCart;
import com.pelvivio.aps.onsite.util.TextViewLinkHandler;
import com.pelvivio.aps.onsite.widgets.BorderScrollView;

import app.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class RegistrationWaiverActivity extends OnSiteBaseActivity {
	/**
	 * Waiver on screen, or null after loadUnsignedWaivers when the registration model reports
	 * nothing left to sign.
	 */
	RegistrationWaiver waiver;
	Registration registration;
	/**
	 * Positions within registration.getWaivers() of the waivers still needing a signature, in list
	 * order; continue and back step through this list rather than the full waiver list.
	 */
	private List<Integer> unsignedWaiverIndexes;

	private int getRegistrationIndex() {
		// Only meaningful when the extra exists; callers check hasExtra first, since -1 would fail
		// as a list index.
		return (getIntent().getExtras().getInt("EXTRA_REGISTRATION_INDEX", -1));
	}
	
	// 1 = new registration, 2 = editing an existing one
	private int getEditMode() {
		if (getIntent().hasExtra("EXTRA_REGISTRATION_INDEX"))
			return 2;
		else
			return 1;
	}
	
	/**
	 * Asks the registration model which of the registration's waivers are unsigned and records
	 * their positions. It then points waiver at the registration's current waiver, seeding that
	 * index with the first unsigned position when none is set. Example: waivers [A,B,C] with B and
	 * C unsigned give indexes [1,2], and with no current index B is shown.
	 */
	private void loadUnsignedWaivers() {
		// Filter out signed waivers
		List<RegistrationWaiver> eventWaivers = registration.getWaivers();
		String eventId = String.valueOf(registration.getId());
		List<RegistrationWaiver> serverUnsignedWaivers =
				OnSiteApplication.getInstance().getModelManager().getRegistrationModel().getUnSignedWaivers(String.valueOf(selectedEvent.getId()), eventId, eventWaivers);
		// Cleared so that a repeat call does not append duplicate positions.
		unsignedWaiverIndexes.clear();
		
		if (serverUnsignedWaivers.isEmpty())
			waiver = null;  // No waivers need a signature
		else {
			// Map remaining waivers to positions
			for (int i = 0; i < eventWaivers.size(); i++) {
				// contains relies on RegistrationWaiver equality, so the model's list must hold
				// objects equal to those in the registration.
				if (serverUnsignedWaivers.contains(eventWaivers.get(i)))
					unsignedWaiverIndexes.add(i);
			}
			
			// If this is the first waiver we saw, save the index
			if (registration.getCurrentRegistrationWaiverIndex() <= 0)
				registration.setCurrentRegistrationWaiver(unsignedWaiverIndexes.get(0));
			
			// Reset the current waiver object with the unsigned waiver
			waiver = registration.getWaivers().get(registration.getCurrentRegistrationWaiverIndex());
		}
	}

	/**
	 * Reuses the launching intent, so the link viewer also gets the registration index extra it
	 * needs to find the same registration.
	 */
	private void openWaiverLink(String url) {
		Intent launchIntent = getIntent();
		launchIntent.putExtra("URL_TO_OPEN", url);
		launchIntent.setClass(RegistrationWaiverActivity.this, RegistrationWaiverLinkActivity.class);
		startActivity(launchIntent);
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
	
	/**
	 * If any signature-capture option is on in the event config, the user goes to the signature
	 * activity; otherwise a typed-name dialog is shown.
	 */
	protected void launchSignatureFlow() {
		if (requiresSignatureCapture())
			startSignatureActivity();
		else {
			showSignatureDialog();
		}
	}
	
	/**
	 * Editing reads the cart entry at the intent's index; a new registration comes from the
	 * working registration, which saveRegistrationToCart clears.
	 */
	protected Registration getRegistration() {
		if (getIntent().hasExtra("EXTRA_REGISTRATION_INDEX"))
			return ShoppingCart.getInstance().getRegistrations().get(getRegistrationIndex());
		return ShoppingCart.getInstance().getWorkingRegistration();
	}

	protected boolean requiresSignatureCapture() {
		return (getConfigModel2().getEventConfig().isAllowFingerPrintSignature() || getConfigModel2().getEventConfig().isTakePictureOfRegistrant());
	}
	
	protected void onSignatureCancelled() {
		registration.onWaiverSignatureCancel();
	}

	protected boolean shouldSkipWaiver() {
		// True when digital waivers are turned off or the registration has no waivers; onCreate
		// then saves straight to the cart.
		return (!getConfigModel2().getEventConfig().isShowDigitalWaivers() || registration.getWaivers() == null || registration.getWaivers().size() == 0);
	}

	
	/**
	 * Typed-signature dialog. OK is enabled only while the field is non-empty, and pressing it
	 * stores the text, resets the waiver index to 0, marks signing done and saves to the cart;
	 * Cancel only dismisses.
	 */
	protected void showSignatureDialog() {
		View signatureDialog = LayoutInflater.from(this).inflate(R.layout.signature_edit_layout, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setInverseBackgroundForced(true);
		builder.setTitle(R.string.registration_waiver_title);
		builder.setView(signatureDialog);
		final EditText signatureEditText = (EditText) signatureDialog.findViewById(R.id.registrationWaiverSignature);
		builder.setPositiveButton(R.string.dialog_button_ok,  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				registration.setWaiverSignature(signatureEditText.getText().toString());
				registration.setCurrentRegistrationWaiver(0);
				registration.onWaiverSignatureDone();
				saveRegistrationToCart();
			}
		});

		builder.setNegativeButton(R.string.dialog_button_cancel, null);
		final AlertDialog dialog = builder.create();
		// Attached before the setText call below, so pre-filling the field also runs this enable
		// check.
		signatureEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				if (!signatureEditText.getText().toString().isEmpty())
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				else
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}
		});
		// AlertDialog creates its buttons only once shown, so every getButton call here must come
		// after show().
		dialog.show();
		
		if (registration.getWaiverSignature().isEmpty())
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		else
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
		
		// Pre-fills any earlier signature and puts the cursor at its end.
		signatureEditText.setText(registration.getWaiverSignature());
		signatureEditText.setSelection(registration.getWaiverSignature().length());
		// Keep the soft keyboard visible while the signature field has focus
		signatureEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

				}
			}
		});
	}
	
	protected void startSignatureActivity() {
		Intent launchIntent = getIntent();
		launchIntent.setClass(RegistrationWaiverActivity.this,  RegistrationWaiverSignatureActivity.class);
		// Request code 1 is the one matched in onActivityResult.
		startActivityForResult(launchIntent, 1);
	}
	
	/**
	 * A new registration is appended to the cart and an edited one replaces the entry at its
	 * index. The working registration is then cleared and the cart screen opened, and this
	 * activity finishes.
	 */
	protected void saveRegistrationToCart() {
		Registration workingRegistration = getRegistration();
		if (getEditMode() == 1)
			ShoppingCart.getInstance().addRegistration(workingRegistration);
		else
			ShoppingCart.getInstance().updateRegistration(getRegistrationIndex(), workingRegistration);
		ShoppingCart.getInstance().setWorkingRegistration(null);
		
		Intent launchIntent = getIntent();
		launchIntent.setClass(RegistrationWaiverActivity.this,  RegistrationCartActivity.class);
		launchIntent.addFlags(0);
		startActivity(launchIntent);
		finish();
	}
	
	/**
	 * Relaunches this activity class with CLEAR_TOP so that onCreate runs again and shows the
	 * waiver at the registration's updated current index.
	 */
	protected void reloadWaiver() {
		Intent launchIntent = getIntent();
		launchIntent.setClass(RegistrationWaiverActivity.this,  this.getClass());
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(launchIntent);
	}
	
	protected void returnToAddons() {
		Intent launchIntent = getIntent();
		launchIntent.setClass(RegistrationWaiverActivity.this,  RegistrationAddonsActivity.class);
		// Tells the add-ons screen it was reached by backing out of the waivers.
		launchIntent.putExtra("EXTRA_BACK_FROM_WAIVER", true);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(launchIntent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int result, Intent data) {
		// Only request code 1, the signature activity, is handled. A successful result resets the
		// waiver index, updates the signed flags and saves to the cart; any other result for code
		// 1 counts as a cancel.
		if (result == RESULT_OK) {
			switch (requestCode) {
				case 1: {
					registration.setCurrentRegistrationWaiver(0);
					registration.setWaiverSigned(false);
					registration.setWaiverSignedCache(true);
					registration.onWaiverSignatureDone();
					saveRegistrationToCart();
				}
				break;
			}
		}
		else if (1 == requestCode) { // Cancelled
				onSignatureCancelled();
		}
			
		super.onActivityResult(requestCode, result, data);		
	}

	/**
	 * we will override the back press button, because if we are backing out of the waiver system, we essentially want it to back a level up.
	 * we should cycle backwards through the waivers rather than going back 1 level.
	 */
	@Override
	public void onBackPressed() {
		// Determine if we can move back one step
		int currentIndex = registration.getCurrentRegistrationWaiverIndex();
		// Gives -1 when the current index is not an unsigned position, which, like the first
		// position, leads back to add-ons. Example: indexes [1,2] at waiver 2 give sequence 1, so
		// back shows waiver 1.
		int currentSequence = unsignedWaiverIndexes.indexOf(currentIndex);
		if (currentSequence <= 0)
			returnToAddons();
		else {
			// Go back to previous waiver
			currentIndex = unsignedWaiverIndexes.get(currentSequence-1);
			registration.setCurrentRegistrationWaiver(currentIndex);
			reloadWaiver();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_waiver_layout);
		
		final BorderScrollView scrollView;
		final TextView waiverTextView;
		
		// unsignedWaiverIndexes is created right after, so onBackPressed has a list even on the
		// restart path.
		registration = getRegistration();
		unsignedWaiverIndexes = new ArrayList<Integer>();
		if (registration == null || selectedEvent == null) {
			Logger.debug(getClass(), "missing essential param: registration");
			restartToEventHome();
		} else {
			
			if (shouldSkipWaiver()) {
				saveRegistrationToCart();
				finish();
				return;
			}


			// load first unsigned waiver
			loadUnsignedWaivers();
			// A null waiver means every waiver is already signed, so the registration is saved
			// without showing one.
			if (waiver == null) {
				saveRegistrationToCart();
				finish();
				return;
			}
			
			// add waiver to signature list
			registration.addSignatureWaiverId(waiver.getId());
			
			// Continue button
			View continueButton = findViewById(R.id.registrationWaiveViewContinueButton);
			continueButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// increment to next waiver
					int currentIndex = registration.getCurrentRegistrationWaiverIndex();
					// At the last position of the full waiver list no later unsigned waiver can
					// exist, so signing starts at once. Example: indexes [1,3] of four waivers,
					// sitting at waiver 1, give next sequence 1, so continue shows waiver 3, and
					// at 3 it signs.
					if (currentIndex >= registration.getWaivers().size()-1)
						
						// we're on the last one, launch the signature flow
						launchSignatureFlow();
					else {
						
						// Find next waiver in list
						int currentSequence = unsignedWaiverIndexes.indexOf(currentIndex);
						int nextSequence = currentSequence + 1;
						
						// If there's more...
						if (nextSequence < unsignedWaiverIndexes.size()) {
							currentIndex = unsignedWaiverIndexes.get(nextSequence);
							
							// ...show the next unsigned waiver
							registration.setCurrentRegistrationWaiver(currentIndex);
							reloadWaiver();
						}
						else
							// ...not more, go to signature page
							launchSignatureFlow();
					}
				}
			});	
			
			// Set up header
			setupHeader();			
			
			// Only unviewed waivers get the scroll-to-bottom listener, which marks the waiver
			// viewed and reveals continue.
			if (waiver.isViewed() == false) {
				// Set up on-scroll-to-bottom listener
				scrollView = (BorderScrollView) findViewById(R.id.registrationWaiverScrollView);
				scrollView.setOnBorderListener(new BorderScrollView.OnBorderListener() {
					
					@Override
					public void onTop() {
					}
					
					@Override
					public void onBottom() {
						waiver.setViewed(true);
						findViewById(R.id.registrationWaiveViewContinueButton).setVisibility(View.VISIBLE);
					}
				});
			}
			
			// Load waiver HTML and make links clickable
			waiverTextView = (TextView) findViewById(R.id.registrationWaiver);
			// Waiver content is rendered as HTML, and link clicks are routed to openWaiverLink.
			waiverTextView.setText(Html.fromHtml(waiver.getContent()));
			waiverTextView.setMovementMethod(new TextViewLinkHandler() {
				@Override
				public void onLinkClick(String url) {
					openWaiverLink(url);
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		final BorderScrollView scrollView = (BorderScrollView) findViewById(R.id.registrationWaiverScrollView);
		final TextView waiverTextView = (TextView)findViewById(R.id.registrationWaiver);
		// Continue stays hidden until the waiver has been seen to the end, either by scrolling
		// (onBottom) or by the fit check below.
		if (waiver.isViewed() == false) {
			findViewById(R.id.registrationWaiveViewContinueButton).setVisibility(View.GONE);
			
			// After a short delay, show the continue button if the whole
			// waiver text already fits inside the scroll view.
			waiverTextView.postDelayed(new Runnable() {
				public void run() {
					// Example: text 500 px tall in a 600 px scroll view at scroll 0 gives 500 <=
					// 600, so the waiver counts as viewed without any scrolling.
					if (waiverTextView.getHeight() <= scrollView.getScrollY() + scrollView.getHeight()) {
						waiver.setViewed(true);
						findViewById(R.id.registrationWaiveViewContinueButton).setVisibility(View.VISIBLE);
					}
					else
						findViewById(R.id.registrationWaiveViewContinueButton).setVisibility(View.GONE);
				}
			}, 300);
		}
	}
}
