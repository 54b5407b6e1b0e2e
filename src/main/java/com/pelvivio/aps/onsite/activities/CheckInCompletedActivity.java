/*
 * Shows the screen after a check-in: one registrant's name and bib number, or, after an auto
 * check-in that finished a number of registrations other than one, a list of them. onCreate builds
 * the views first and then the header. The register button follows network state through
 * refreshNetworkState. Leaving by the check-in button, or by back outside auto check-in, goes to
 * the team member, package group member or event home screen, chosen from intent extras.
 * Registrations and event settings come from the check-in and config models reached through the
 * base activity.
 */
package com.pelvivio.aps.onsite.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.EventConfig;
import com.pelvivio.aps.onsite.data.Registration;

import java.util.List;

public class CheckInCompletedActivity extends OnSiteBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the base onCreate already finished the activity, building views and the header is
		// skipped.
		if (isFinishing()) return;

		setupViews();

		setupHeader();
	}

	/**
	 * Starts at 48 and lowers the size until the measured text fits a third of maxWidth on large
	 * screens (steps of 2) or a quarter elsewhere (steps of 1), never going below 12. Strings over
	 * 8 characters are measured by their first half, but by at least 8 characters. For example, a
	 * 20-character bib is measured on its first 10 characters, and a 12-character one on its first
	 * 8.
	 */
	private float fitTextSize(String str, int maxWidth) {
		if (str.length() > 8) {
			int len = str.length() / 2;
			str = str.substring(0, len < 8 ? 8 : len);
		}
	    Paint paint = new Paint();
	    float maxTextSize = 48;
	    float minTextSize = 12;
	    paint.setTextSize(maxTextSize);
	    if(isLargeScreen(this)) {
	    	// On a large screen the sizes tried are 48, 46 and so on down to 14; one more step
	    	// reaches 12, which is returned directly.
	    	while(maxTextSize > minTextSize && paint.measureText(str) > maxWidth/3) {
	    		maxTextSize=maxTextSize-2;
	    		if(maxTextSize > minTextSize) {
	    			paint.setTextSize(maxTextSize);
	    		} else {
	    			return minTextSize;
	    		}
	    	}
	    }else {
		    while (maxTextSize > minTextSize && paint.measureText(str) > maxWidth/4) {
		        maxTextSize = maxTextSize-1;
		        if (maxTextSize > minTextSize) {
		        	paint.setTextSize(maxTextSize);
		        } else {
		        	return minTextSize;
		        }
		    }
	    }
	    return maxTextSize;
	}

	/**
	 * This and the next two checks return false when the extra is absent or set to false.
	 */
	private boolean isFromPackageCheckIn() {
		if(getIntent().hasExtra("EXTRA_FROM_PACKAGE_CHECK_IN")) {
			return getIntent().getBooleanExtra("EXTRA_FROM_PACKAGE_CHECK_IN", false);
		}
		return false;
	}

	private boolean isFromAutoCheckIn() {
		if(getIntent().hasExtra("EXTRA_FROM_AUTO_CHECK_IN")) {
			return getIntent().getBooleanExtra("EXTRA_FROM_AUTO_CHECK_IN", false);
		}
		return false;
	}
	private boolean isFromTeamCheckIn() {
		if(getIntent().hasExtra("EXTRA_FROM_TEAM_CHECK_IN")) {
			return getIntent().getBooleanExtra("EXTRA_FROM_TEAM_CHECK_IN",false);
		}
		return false;
	}

	/**
	 * Masks the size bits of screenLayout; both large and extra-large count, because the size
	 * constants rise with screen size.
	 */
	public static boolean isLargeScreen(Context context) {
	    int screenSize = context.getResources().getConfiguration().screenLayout &
	            Configuration.SCREENLAYOUT_SIZE_MASK;
	    return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Team check-in wins over package check-in, and event home is the fallback, told to open its
	 * check-in section. CLEAR_TOP closes the activities above the target when it is already in the
	 * task.
	 */
	private void navigateAfterCheckIn() {
		Intent i = new Intent();
		if (isFromTeamCheckIn()) {
			i.setClass(this, TeamMemberActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);

		} else if(isFromPackageCheckIn()) {
			i.setClass(this, PackageGroupMemberActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} else {
			i.setClass(this, EventHomeActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("EXTRA_JUMP_TO_CHECK_IN", true);
			startActivity(i);
		}
	}

	/**
	 * Opens event home with the flag that makes it jump to registration.
	 */
	private void goToRegister() {
		Intent i = new Intent();
		i.setClass(this, EventHomeActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("EXTRA_JUMP_TO_REGISTER", true);
		startActivity(i);
	}

	private void setupViews() {



		setContentView(R.layout.check_in_complete_layout);
		// A single completed auto check-in is shown in the single-registrant layout through
		// getRegistrationForCheckIn, not through the list entry. An empty list still goes to the
		// list view, with no rows.
		if(isFromAutoCheckIn()) {
			List<Registration> completedRegistrations = getCheckInModel2().getRegsCheckInCompleted();
			if(completedRegistrations.size() == 1) {
				setupSingleRegistration(getCheckInModel2().getRegistrationForCheckIn());
			} else {
				setupRegistrationList(completedRegistrations);
			}
		} else {
			setupSingleRegistration(getCheckInModel2().getRegistrationForCheckIn());
		}
		findViewById(R.id.checkInCompleteRegisterButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToRegister();
			}

		});
		OnSiteApplication app = (OnSiteApplication) this.getApplication();
		// With a kiosk password set, the check-in button is hidden and gets no listener, so this
		// screen offers no way forward except registration.
		if (app.hasKioskPassword()) {
			findViewById(R.id.checkInCompleteCheckinButton).setVisibility(View.GONE);
		} else {
			findViewById(R.id.checkInCompleteCheckinButton).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					navigateAfterCheckIn();
				}

			});
		}


		// Must follow setContentView, because it ends in updateRegisterButton, which looks up the
		// register button in the layout.
		refreshNetworkState();

	}
	/**
	 * Swaps the single-registrant views for the list and its header, upper-casing the header
	 * labels' layout text in place.
	 */
	private void setupRegistrationList(List<Registration> completedRegistrations) {
		((TextView)findViewById(R.id.checkInCompleteRegistrantName)).setVisibility(View.GONE);
		findViewById(R.id.checkInCompleteRegistrantBibNumberLayout).setVisibility(View.GONE);
		findViewById(R.id.list_header).setVisibility(View.VISIBLE);
		String name = String.valueOf(((TextView)findViewById(R.id.reg_name)).getText());
		name = name.toUpperCase();
		((TextView)findViewById(R.id.reg_name)).setText(name);

		EventConfig config = getConfigModel2().getEventConfig();
		// The bib column header shows only when bib numbers are used and must be assigned before
		// check-in.
		if(!config.isUseBibNum() || !config.isRequireBibNumAssignedBeforeCheckin()) {
			findViewById(R.id.reg_bib_number).setVisibility(View.GONE);
		} else {
			String bibNumberText = String.valueOf(((TextView)findViewById(R.id.reg_bib_number)).getText());
			bibNumberText = bibNumberText.toUpperCase();
			((TextView)findViewById(R.id.reg_bib_number)).setText(bibNumberText);
		}


		RegistrationAdapter adapter = new RegistrationAdapter(this, completedRegistrations);
		ListView lv = (ListView) findViewById(R.id.checkInSuccessListView);
		lv.setAdapter(adapter);
		lv.setVisibility(View.VISIBLE);
		lv.setClickable(false);
	}

	/**
	 * When fast check-in is on or bib numbers are off, the bib area is made INVISIBLE, so it keeps
	 * its space in the layout.
	 */
	private void setupSingleRegistration(Registration registration) {
		TextView registrantName = (TextView) findViewById(R.id.checkInCompleteRegistrantName);
		registrantName.setText(registration.getRegistrationFullNameFirstNameFirst(" "));

		EventConfig config = getConfigModel2().getEventConfig();
		if (config.isFastCheckIn() || !config.isUseBibNum()) {
			((LinearLayout)findViewById(R.id.checkInCompleteRegistrantBibNumberLayout)).setVisibility(View.INVISIBLE);
		} else {
			TextView bibNumber = (TextView) findViewById(R.id.checkInCompleteRegistrantBibNumber);
			bibNumber.setText(registration.getBibNumber());
			bibNumber.setBackgroundResource(R.drawable.bg_bib_number);

			// The bib bitmap is decoded only to read its width. The text view is set to that
			// width, and the text is fitted to it minus the horizontal padding.
			Bitmap b = BitmapFactory.decodeResource(
					this.getResources(), R.drawable.ic_bib_large);
			bibNumber.setWidth(b.getWidth());
			int boundWidth = b.getWidth() - bibNumber.getPaddingLeft()
					- bibNumber.getPaddingRight();
			bibNumber.setTextSize(fitTextSize(registration.getBibNumber(), boundWidth));
		}
	}

	private void updateRegisterButton() {
		TextView registerButton = (TextView) findViewById(R.id.checkInCompleteRegisterButton);

        // When offline, the register button shows the unavailable label and is disabled.
        if (!OnSiteApplication.isOnline()) {
            registerButton.setText(R.string.event_home_registration_na);
            registerButton.setEnabled(false);
        } else {
            registerButton.setText(R.string.event_home_registration);
            registerButton.setEnabled(true);
        }
	}

	@Override
	protected void setupHeader() {
		super.setupHeader();

		//Return to event home if no event is selected
		if(this.selectedEvent == null) {
			this.restartToEventHome();
			return;
		}

		TextView headerContextTitle = (TextView) findViewById(R.id.header_context_title);
		headerContextTitle.setText(this.selectedEvent.getName().toUpperCase());

		TextView headerTitle = (TextView) findViewById(R.id.header_title);
		headerTitle.setText(R.string.check_in_complete_title);
	}

	@Override
	protected void refreshNetworkState() {
		super.refreshNetworkState();

		updateRegisterButton();
	}

	@Override
	public void onBackPressed() {
		// During auto check-in, back does nothing. Otherwise it routes the same way as the
		// check-in button.
		if(!isFromAutoCheckIn()) {
			navigateAfterCheckIn();
		}
	}

	/**
	 * Backs the completed-registrations list by reading straight from the list passed in. Each
	 * item's id is its position.
	 */
	static class RegistrationAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<Registration> registrations;

		public RegistrationAdapter(Context context, List<Registration> registrations) {
			this.registrations = registrations;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return this.registrations.size();
		}

		@Override
		public Object getItem(int position) {
			return this.registrations.get(position);
		}

		@Override
		public long getItemId(int position) {
			return (long) position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call, and convertView is not used.
			View rowView = inflater.inflate(R.layout.v3_check_in_complete_single_line_list_cell, null);
			Registration registration = (Registration) this.getItem(position);


			TextView registrantName = (TextView) rowView.findViewById(
					R.id.list_check_in_completed_name_text);
			registrantName.setText(registration.getRegistrationFullNameFirstNameFirst(" "));
			registrantName.setEllipsize(TextUtils.TruncateAt.END);

			TextView bibNumberLb =  (TextView) rowView.findViewById(R.id.list_check_in_completed_bib_text);
			// The bib label is removed from the row when the bib number is null or empty.
			if (registration.getBibNumber() == null || "".equals(registration.getBibNumber())) {
				bibNumberLb.setVisibility(View.GONE);
			} else {
				bibNumberLb.setText(registration.getBibNumber());
			}
			bibNumberLb.setEllipsize(TextUtils.TruncateAt.END);


			return rowView;
		}

	}
}
