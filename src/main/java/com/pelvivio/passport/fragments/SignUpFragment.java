/*
 * Runs the sign-up screen. onCreateView binds the name, email, password, confirmation and
 * date-of-birth fields and wires the buttons. startSubmit checks those fields locally before
 * handing them to a SignUpRequestGroup. The Facebook button starts a FacebookLoginGroup instead,
 * and both paths report to the same tokenListener, which closes the progress dialog and then
 * passes the session to ppListener or shows or reports the error. The date pickers write
 * dateOfBirth and mYear, which startSubmit reads to work out the age, and onCreateView must run
 * first because the other methods use the views and dialogManager it sets up.
 */
package com.pelvivio.passport.fragments;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvivio.passport.R;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.groups.FacebookLoginGroup;
import com.pelvivio.passport.groups.SignUpRequestGroup;
import com.pelvivio.passport.network.TokenRequest;
import com.pelvivio.passport.server.PassportError;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Provides the interface to sign up with an email account or a Facebook
 * account.
 */
public class SignUpFragment extends PassportFragment {

	private EditText firstNameEdit;
	private EditText lastNameEdit;
	private EditText emailEdit;
	private EditText confirmPwdEdit;
	private EditText passwordEdit;
	private EditText dateOfBirthEdit;
	/**
	 * Background of each input as it was at inflation. startSubmit puts these back before
	 * validating, so yellow highlights from an earlier attempt are cleared and only the fields
	 * failing this attempt stay marked.
	 */
	private final Map<EditText, Drawable> backgrounds = new HashMap<>();
	private TextView signUpButton;
	private TextView signInLinkButton;
	private TextView termsOfUseLinkButton;
	private TextView privacyPolicyLinkButton;
	private TextView facebookLinkButton;

	/**
	 * Created on the first Facebook tap and then reused; onActivityResult forwards to it only once
	 * it exists.
	 */
	private FacebookLoginGroup mGroup;
	/**
	 * Minimum age in whole years. startSubmit compares it with the age from the picked date of
	 * birth, counting the month and day.
	 */
	private static final int SIGN_UP_AGE_LIMIT = 13;
	/**
	 * Picked date as day/month/year without zero padding, written only by the picker callbacks;
	 * null or empty means no date has been picked yet.
	 */
	private String dateOfBirth;
	/**
	 * Year of the last picked date; startSubmit subtracts it from the current year to start the
	 * age calculation.
	 */
	private int mYear;

	public static final String TERMSOFUSELINK = "http://www.passport-host.example/information/terms-of-use.htm";
	public static final String PRIVACYPOLICYLINK = "http://www.passport-host.example/information/privacy-policy.htm";

	/**
	 * The flag is stored in the fragment arguments under "FIRST_ONE" so it is still there when the
	 * fragment is recreated from its arguments.
	 */
	public static SignUpFragment newInstance(boolean firstCreate) {
		SignUpFragment fragment = new SignUpFragment();
		Bundle args = new Bundle();
		args.putBoolean("FIRST_ONE", firstCreate);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Installs both picker listeners on dateOfBirthEdit, so it must run after onCreateView has
	 * bound that field. calender holds the moment of installation and is the default starting date
	 * of both dialogs.
	 */
	public void datePickerDialogSet(){
		final Calendar calender = Calendar.getInstance();
		calender.setTime(new Date());
		dateOfBirthEdit.setOnClickListener(new View.OnClickListener() {

			boolean opened = false;

			@Override
			public void onClick(View v) {
				if (!opened) {
					Calendar calDialog = calender;

					// A click reopens the dialog at the previously picked date. If dateOfBirth is
					// empty or fails to parse, date stays null and the dialog falls back to
					// calender.
					if (dateOfBirth != null && dateOfBirth.length() > 0) {
						Date date = null;
						SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
						try {
							 date = formatter.parse(dateOfBirth);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						if(date != null){
							calDialog = Calendar.getInstance();
							calDialog.setTime(date);
						}
					}
					new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// DatePicker months run 0 to 11, so one is added to store 1 to 12; day
							// 5 with monthOfYear 2 shows year-3-5 in the field and stores 5/3/year
							// in dateOfBirth.
							monthOfYear = monthOfYear + 1;
							dateOfBirthEdit.setText(year + "-" + monthOfYear + "-" + dayOfMonth);
							dateOfBirth = dayOfMonth + "/" + monthOfYear + "/" + year;
							mYear = year;
						}
					}, calDialog.get(Calendar.YEAR), calDialog.get(Calendar.MONTH), calDialog.get(Calendar.DATE)).show();
				}
			}
		});

		// Because the field takes no typed input, gaining focus also opens a picker; this one
		// always starts from the date captured when the listeners were installed.
		dateOfBirthEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							monthOfYear = monthOfYear + 1;
							dateOfBirthEdit.setText(year + "-" + monthOfYear + "-" + dayOfMonth);
							dateOfBirth = dayOfMonth + "/" + monthOfYear + "/" + year;
							mYear = year;
						}
					}, calender.get(Calendar.YEAR), calender.get(Calendar.MONTH), calender.get(Calendar.DATE)).show();
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The Facebook SDK delivers its login result through the hosting fragment's activity
		// result, so without this forward the callback registered by FacebookLoginGroup never
		// runs.
		if (mGroup != null) mGroup.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.signup_layout, container, false);

		signInLinkButton = (TextView) view.findViewById(R.id.signin_txtview_signup);
		signInLinkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When this screen was created as the first one, the link swaps in a sign-in
				// screen; otherwise passing null hands control back to the listener.
				if (isFirstOne()) {
					ppListener.onFragmentChanged(SignInFragment.newInstance(false));
				} else {
					ppListener.onFragmentChanged(null);
				}
			}
		});

		firstNameEdit = (EditText) view.findViewById(R.id.firstname_edtxt);
		lastNameEdit = (EditText) view.findViewById(R.id.lastname_editxt);
		emailEdit = (EditText) view.findViewById(R.id.email_editxt_signup);
		passwordEdit = (EditText) view.findViewById(R.id.pwd_editxt_signup);
		confirmPwdEdit = (EditText) view.findViewById(R.id.confirm_pwd_editxt);
		dateOfBirthEdit = (EditText) view.findViewById(R.id.dob_editxt);
		// Backgrounds are recorded here, before any highlighting, so startSubmit always has the
		// unmarked look to restore.
		for (EditText edit : new EditText[] {firstNameEdit, lastNameEdit, emailEdit, passwordEdit, confirmPwdEdit, dateOfBirthEdit}) {
			backgrounds.put(edit, edit.getBackground());
		}
		// TYPE_NULL keeps the soft keyboard from opening, so the date can only come from the
		// picker dialogs.
		dateOfBirthEdit.setInputType(InputType.TYPE_NULL);
		dateOfBirthEdit.setOnEditorActionListener(inputEnterListener);
		signUpButton = (TextView) view.findViewById(R.id.signup_button);
		signUpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startSubmit();
			}

		});
		// Called only after dateOfBirthEdit has been bound above, since the listeners are attached
		// to it.
		datePickerDialogSet();
		termsOfUseLinkButton = (TextView) view.findViewById(R.id.termsofuse_txtvw);
		privacyPolicyLinkButton = (TextView) view.findViewById(R.id.privacy_txtvw);
		termsOfUseLinkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the terms-of-use link in whatever app handles ACTION_VIEW for that URI.
				Intent browserIntent = new Intent();
				browserIntent.setData(Uri.parse(TERMSOFUSELINK));
				browserIntent.setAction(Intent.ACTION_VIEW);
				startActivity(browserIntent);
			}

		});
		privacyPolicyLinkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent();
				browserIntent.setData(Uri.parse(PRIVACYPOLICYLINK));
				browserIntent.setAction(Intent.ACTION_VIEW);
				startActivity(browserIntent);
			}

		});

		facebookLinkButton = (TextView) view.findViewById(R.id.facebook_signup_txtvw);

		facebookLinkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reusing one group matters because its constructor registers a new callback with
				// the LoginManager singleton each time it runs.
				if (mGroup == null) {
					mGroup = new FacebookLoginGroup(SignUpFragment.this, tokenListener);
				}
				mGroup.start();
			}

		});

		// Cancelling the progress dialog routes to this fragment's cancel().
		dialogManager = new ProgressDialogManager(getActivity(),
				new ProgressDialogManager.CancelListener() {

					@Override
					public void cancel() {
						SignUpFragment.this.cancel();
					}
				}, getResources().getString(R.string.text_join_upper));

		return view;
	}

	/**
	 * Shared by the email sign-up request and the Facebook login group, so both report results the
	 * same way.
	 */
	private TokenRequest.TokenListener tokenListener = new TokenRequest.TokenListener() {

		@Override
		public void onSuccessResponse(PassportSession session) {
			if (!canceled) {
				dialogManager.closeDialog();
				ppListener.onGotSession(session);
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// The dialog is closed on every error, even after cancellation, whereas on success it
			// is closed only when the attempt was not canceled.
			dialogManager.closeDialog();
			if (!canceled) {
				if (error instanceof PassportError) {
					PassportError ppError = (PassportError) error;
					// The "cancel" code comes from a Facebook login the user backed out of and is
					// dropped silently; "Login" leaves the screen through goBackWithError, and any
					// other code, such as "decline_email", is shown using its description.
					if (!"cancel".equals(ppError.getErrorCode())) {
						if ("Login".equals(ppError.getErrorCode())) {
							goBackWithError(ppError);
						} else {
							sendErrorMessage(new Exception(ppError
									.getErrorDescription(getContext())));
						}
					}
				} else if (error instanceof NoConnectionError) {
					// NoConnectionError errors get the offline message. Any other non-Passport error gets the
					// generic create-account message.
					sendErrorMessage(new Exception(getString(R.string.passport_error_offline)));
				} else {
					sendErrorMessage(new Exception(getString(R.string.passport_error_create_account)));
				}
			}
		}
	};

	/**
	 * Reports the error together with the entered email and leaves this
	 * fragment by calling onFragmentChanged with null.
	 * 
	 * @param error
	 *            the error
	 */
	private void goBackWithError(PassportError error) {
		ppListener.reportError(error, emailEdit.getText().toString());
		ppListener.onFragmentChanged(null);
	}

	@Override
	protected void startSubmit() {
		StringBuffer error = new StringBuffer();
		error.append(getResources().getString(R.string.dialog_correct_des));
		boolean noError = true;
		for (Map.Entry<EditText, Drawable> entry : backgrounds.entrySet()) {
			entry.getKey().setBackgroundDrawable(entry.getValue());
		}
		String firstname = firstNameEdit.getText().toString();
		String lastname = lastNameEdit.getText().toString();
		String email = emailEdit.getText().toString();
		String password = passwordEdit.getText().toString();
		String confirm_pwd = confirmPwdEdit.getText().toString();
		if (firstname == null || firstname.equals("")) {
			error.append("\nFirst name " + getResources().getString(R.string.dialog_blank_txt));
			firstNameEdit.setBackgroundColor(Color.YELLOW);
			noError = false;
		}
		if (lastname == null || lastname.equals("")) {
			error.append("\nLast name " + getResources().getString(R.string.dialog_blank_txt));
			lastNameEdit.setBackgroundColor(Color.YELLOW);
			noError = false;
		}
		if (email == null || email.equals("")) {
			error.append("\nEmail " + getResources().getString(R.string.dialog_blank_txt));
			emailEdit.setBackgroundColor(Color.YELLOW);
			noError = false;
		} else if (!isEmail(email)) {
			error.append("\nEmail " + getResources().getString(R.string.dialog_novalid_txt));
			emailEdit.setBackgroundColor(Color.YELLOW);
			noError = false;
		}
		if (password == null || password.equals("")) {
			error.append("\nPassword " + getResources().getString(R.string.dialog_blank_txt));
			passwordEdit.setBackgroundColor(Color.YELLOW);
			noError = false;
		}
		if (confirm_pwd == null || confirm_pwd.equals("")) {
			error.append("\nPassword Confirm " + getResources().getString(R.string.dialog_blank_txt));
			confirmPwdEdit.setBackgroundColor(Color.YELLOW);
			noError = false;
		} else if (!password.equals(confirm_pwd)) {
			error.append("\n" + getResources().getString(R.string.dialog_pwdnotmatch_txt));
			passwordEdit.setBackgroundColor(Color.YELLOW);
			confirmPwdEdit.setBackgroundColor(Color.YELLOW);
			noError = false;
		}

		// Holds today's date, used for both the year and the month and day comparison below.
		Calendar mCalendar = Calendar.getInstance();
		int currentYear = mCalendar.get(Calendar.YEAR);
		// Year difference, less one while this year's birthday is still ahead.
		int userAge = currentYear - mYear;
		if (dateOfBirth != null && !dateOfBirth.equals("")) {
			// Relies on the day/month/year layout written by the picker. For example, with mYear
			// 13 years before the current year, birth month 6 and current month 3, userAge drops
			// from 13 to 12 and fails the limit.
			String[] dobParts = dateOfBirth.split("/");
			int birthDay = Integer.parseInt(dobParts[0]);
			int birthMonth = Integer.parseInt(dobParts[1]);
			int currentMonth = mCalendar.get(Calendar.MONTH) + 1;
			if (currentMonth < birthMonth
					|| (currentMonth == birthMonth && mCalendar.get(Calendar.DATE) < birthDay)) {
				userAge--;
			}
		}

		// The blank check comes after the age calculation, and the age check runs only when a date
		// was picked.
		if (dateOfBirth == null || dateOfBirth.equals("")) {
			error.append("\nDate of birth " + getResources().getString(R.string.dialog_blank_txt));
			dateOfBirthEdit.setBackgroundColor(Color.YELLOW);
			noError = false;
		} else if (userAge < SIGN_UP_AGE_LIMIT) {
			error.append("\n" + getResources().getString(R.string.signup_overage_txt));
			dateOfBirthEdit.setBackgroundColor(Color.YELLOW);
			noError = false;
		}

		if (!noError) {
			sendErrorMessage(new Exception(error.toString()));
		} else {

			// canceled is reset so that tokenListener passes on the result of this new attempt;
			// the sign-up request itself is left to SignUpRequestGroup, which reports to
			// tokenListener.
			canceled = false;
			dialogManager.showDialog();
			group = new SignUpRequestGroup(getActivity(), tokenListener, firstname, lastname, email,
					password, dateOfBirth);
		}
	}

}
