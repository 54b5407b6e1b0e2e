/*
 * Builds the settings screen for the selected organization and event, and wires each option to its
 * action when initViews runs. initViews runs from onCreate and again from recreateActivity, and
 * each run resets the registration-count state. Registration counts are read off the main thread
 * by RegistrationCountThread. It stores them in the count fields and posts message 0 to
 * updateHandler, which redraws them on the main thread. That thread is started from onResume and
 * from the two sticky EventBus subscriptions, but only while registrationCountsVisible is true.
 * Cache status callbacks lock the reload option during a sync, and a language result is saved per
 * event before the locale changes.
 */
package com.pelvivio.aps.onsite.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.service.LocalDataStorageInterface;
import com.pelvivio.aps.onsite.service.UserService;
import com.pelvivio.aps.onsite.service.sync.RegistrationsCacheStatus;
import com.pelvivio.aps.onsite.service.sync.SignedWaiverProgressEvent;
import com.pelvivio.aps.onsite.service.sync.SyncProgressEvent;
import com.pelvivio.aps.onsite.util.LoginTimeStamp;

import app.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Settings screen for the selected organization and event. It offers changing the event,
 * re-downloading the registration cache, signing out, changing the language and opening
 * diagnostics. It also shows the app version (a tap opens the about page), the device UUID and
 * two normally hidden views: registration counts and login expiration.
 */
public class SettingActivity extends OnSiteBaseActivity {

    /**
     * Latest count loader; it is interrupted before leaving through change event or sign out.
     */
    private RegistrationCountThread countThread;
    /**
     * Gates every count load and count reset; initViews sets it to false.
     */
    private boolean registrationCountsVisible;
    /**
     * Baseline compared with confirmedCount in updateRegistrationCounts; while it holds 0, any
     * nonzero confirmed count is drawn in red.
     */
    private int previousConfirmedCount = 0;
    /**
     * These counts are written by RegistrationCountThread in the background and read by
     * updateRegistrationCounts on the main thread.
     */
    private int totalRegistrationsCount = 0;
    private int confirmedCount = 0;
    private int cancelledCount = 0;
    private int transferredCount = 0;
    /**
     * Assigned in initViews and read by showLoginExpiration.
     */
    TextView loginExpirationView;

    /**
     * A Handler built without a Looper binds to the thread that creates it, here the activity's
     * main thread, so handleMessage may touch views.
     */
    private Handler updateHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only message code 0, sent by RegistrationCountThread, is handled; other codes are
            // ignored.
            if (msg.what == 0) {
                updateRegistrationCounts();
            }
        }
    };

    /**
     * Turns a login stamp such as "yyyy-MM-ddTHH:mm:ss" into the expiration time 45 days later, in
     * the same pattern but with a space in place of the T. Parsing and formatting share the
     * default time zone, so only the day offset differs. An unparsable stamp yields an empty
     * string.
     */
    private String formatExpirationDate(String timeStamp) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String strDate = "";
        String timeStampFormated = timeStamp.replace("T", " ");
        try {
            Date date = dateFormat.parse(timeStampFormated);

            long currentTime = date.getTime();

            // 45*24*60*60 is 3,888,000 as an int; multiplying by 1000L switches to long, giving
            // 3,888,000,000 ms, which would overflow an int.
            currentTime = currentTime + 45*24*60*60*1000L;// add 45 days

            strDate = dateFormat.format(new Date(currentTime));

        } catch (ParseException e) {
            Logger.debug(getClass(), "parse time stamp failed");
        }

        return strDate;

    }

    /**
     * An empty stamp means there is no recorded login, so it shows "will not check". Otherwise
     * LoginTimeStamp decides whether the login has expired, and formatExpirationDate supplies the
     * date shown.
     */
    private void showLoginExpiration(String timeStamp) {
        if(!timeStamp.equals("")) {
            LoginTimeStamp localTimeStamp = LoginTimeStamp.fromString(timeStamp);

            if(localTimeStamp.isExpired()) {
                loginExpirationView.setText(getString(R.string.test_login_expiration) + ": "
                        + formatExpirationDate(timeStamp) + " - Expired");
            } else {
                loginExpirationView.setText(getString(R.string.test_login_expiration) + ": "
                        + formatExpirationDate(timeStamp) + " - Not Expired");
            }
        } else {
            loginExpirationView.setText(getString(R.string.test_login_expiration) + ": will not check");
        }
    }

    /**
     * Inflates the whole layout and binds every view. Any state tied to views must be set here,
     * because recreateActivity calls this again.
     */
    private void initViews() {
        setContentView(R.layout.setting_view_layout);
        // Setting view change event button.
        TextView changeEventButton = (TextView)findViewById(R.id.settingViewChangeEvent);

        changeEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Changing event needs the network; offline, only a toast is shown.
            	if(!OnSiteApplication.isOnline()) {
                    showOfflineMessage();
                    return;
                }
                // Stops the registration sync for the current event before the event is left.
                OnSiteApplication.getInstance().getService().getRegistrationsCache(null)
                        .stopSyncingRegistrations();

                if(registrationCountsVisible && countThread != null) {
                    countThread.interrupt();
                }

                Intent intent = new Intent(SettingActivity.this, OrganizationListActivity.class);
                // CLEAR_TOP finishes the activities above an existing OrganizationListActivity
                // instance, this one included.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        /* Setting view, re-download all check-in. */
        TextView reloadCheckInSystemButton = (TextView)findViewById(R.id.settingViewReloadCheckinCache);

        reloadCheckInSystemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	if(!OnSiteApplication.isOnline()) {
                    showOfflineMessage();
                    return;
                }
            	// Zeroes the counts and redraws them at once, so old numbers are not shown while
            	// the re-download runs.
            	if (registrationCountsVisible) {
                    totalRegistrationsCount = 0;
                    confirmedCount = 0;
                    cancelledCount = 0;
                    transferredCount = 0;
                    updateRegistrationCounts();
            	}
                OnSiteApplication.getInstance().getService().getRegistrationsCache(null)
			        .reDownloadAllRegistrations();

                
            }
        });

        // Setting view signOut button.
        View signOutButton = findViewById(R.id.settingViewSignOut);

        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cache is cleared before logout and before the count loader is interrupted.
                OnSiteApplication.getInstance().getService().clearCache();
                if (registrationCountsVisible && countThread != null) {
                    countThread.interrupt();
                }
                logout();
            }
        });

        // Show APP version name.
        TextView version = (TextView)findViewById(R.id.settingViewVersion);
        String verionText = getResources().getString(R.string.setting_version);

        // On NameNotFoundException the label is shown without a version name.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            verionText += " ";
            verionText += pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.debugFormat(getClass(),"No Version name", e);
        }

        version.setText(verionText);
        version.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingActivity.this, AboutActivity.class);
                // AboutActivity reads the page to load from the EXTRA_PAGE_URL extra.
                intent.putExtra("EXTRA_PAGE_URL", "about.html");
                startActivity(intent);
            }
        });

        // Setting view language select button.
        TextView changeLanguageButton = (TextView)findViewById(R.id.settingViewChangeLanguage);

        changeLanguageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingActivity.this, LanguageSelectActivity.class);
                // Request code 0; onActivityResult does not check it and acts on any result that
                // carries both locale extras.
                startActivityForResult(intent, 0);
            }
        });

        TextView diagnosticButton = (TextView)findViewById(R.id.settingViewDiagnostic);

        diagnosticButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Diagnostics need the network and then the password dialog.
                if(!OnSiteApplication.isOnline()) {
                    showOfflineMessage();
                    return;
                }
                showDiagnosticPasswordDialog();
            }
        });

        // Display the device UUID
        TextView deviceUUIDTextView = (TextView) findViewById(R.id.settingViewDeviceUUID);
        String deviceUUIDLabel = getResources().getString(R.string.setting_device_uuid);
        deviceUUIDLabel += " ";
        // The label and the UUID are separated by the space added above.
        deviceUUIDTextView.setText(deviceUUIDLabel + OnSiteApplication.getInstance().getUuid());

        // Display the registration count
        registrationCountsVisible = false;
        TextView registrationCountsTextView  = (TextView) findViewById(R.id.settingViewRegistrations);
        // The count text and its splitter start hidden, matching registrationCountsVisible being
        // false.
        registrationCountsTextView.setVisibility(View.GONE);
        LinearLayout registrationCountsSplitter  = (LinearLayout) findViewById(R.id.settingViewRegistrationsSplitter);
        registrationCountsSplitter.setVisibility(View.GONE);

        loginExpirationView  = (TextView) findViewById(R.id.settingViewLoginExpirationTesting);
        loginExpirationView.setVisibility(View.GONE);
        // Each tap reads "last_login_timestamp" again from the default preferences, so the shown
        // status reflects the latest login.
        loginExpirationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);

                String lastLoginTimestamp = prefs.getString("last_login_timestamp", "");

                showLoginExpiration(lastLoginTimestamp);
            }
        });

        // Runs after setContentView, because setupHeader looks up header views in this layout.
        setupHeader();
    }

    private void showOfflineMessage() {
        Toast.makeText(SettingActivity.this,
                R.string.setting_not_allowed_for_offline, Toast.LENGTH_LONG).show();
    }

    /**
     * Start a thread to update the registration counts
     */
    private void startCountThread() {
        // Each call makes a new thread and replaces countThread, so later interrupts reach only
        // the newest one.
        countThread = new RegistrationCountThread();
        countThread.start();
    }

    /**
     * Show the unlock diagnostic dialog
     */
    private void showDiagnosticPasswordDialog() {

        // Inflated with no parent; the dialog supplies the container through setView.
        View dialogLayout = LayoutInflater.from(this).inflate(R.layout.diagnostic_unlock_layout, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingActivity.this);
        dialogBuilder.setInverseBackgroundForced(true);

        dialogBuilder.setTitle(R.string.diagnostics_title);

        dialogBuilder.setView(dialogLayout);

        final EditText passwordInput = (EditText)  dialogLayout.findViewById(R.id.registrationWaiverSignature);
        dialogBuilder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A valid password opens DiagnosticActivity. An invalid one clears the field and
                // shows a message whose OK button calls showDiagnosticPasswordDialog again,
                // building a fresh password dialog.
                if(UserService.isPasswordValid(passwordInput.getText().toString())) {
                    Intent intent = new Intent(SettingActivity.this, DiagnosticActivity.class);
                    startActivity(intent);
                } else {
                    passwordInput.setText("");
                    //We need to show the dialog again , if it's incorrect password

                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                    builder.setTitle(R.string.diagnostics_title);
                    builder.setMessage(R.string.kiosk_setting_incorrect_password_desc);

                    final DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showDiagnosticPasswordDialog();
                        }

                    };

                    builder.setPositiveButton(R.string.dialog_button_ok, okClickListener);
                    final AlertDialog passwordDialog = builder.create();
                    passwordDialog.show();
                }
            }
        });

        // A null listener still dismisses the dialog when Cancel is pressed.
        dialogBuilder.setNegativeButton(R.string.dialog_button_cancel, null);

        final AlertDialog dialog = dialogBuilder.create();

        // The watcher calls dialog.getButton, which is valid here because text can only change
        // after dialog.show below.
        passwordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The OK button is only enabled while a password is entered
                if(!passwordInput.getText().toString().isEmpty()) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The keyboard's Done action does the same as tapping OK.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            }
        });

        // AlertDialog buttons exist only after show, so OK can be disabled only from this point
        // on.
        dialog.show();

        // We display the dialog, and disable the OK initially
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    // Forces the soft keyboard open whenever the password field gains focus inside
                    // the dialog.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }

    /**
     * Update the registration counts
     */
    private void updateRegistrationCounts() {
        // Builds two lines. For total 12, confirmed 5, cancelled 2 and transferred 1, it gives
        // "Registrations: 12" then "Confirmed: 5 Cancelled: 2 Transferred: 1". If confirmedCount
        // differs from previousConfirmedCount, the span from "Confirmed:" up to " Cancelled:"
        // ("Confirmed: 5") is drawn in red.
        TextView registrationCountsTextView = (TextView) findViewById(R.id.settingViewRegistrations);

        StringBuilder registrationInformation = new StringBuilder();
        registrationInformation.append("Registrations: ");
        registrationInformation.append(totalRegistrationsCount);
        registrationInformation.append("\n\r");
        registrationInformation.append("Confirmed: ");
        registrationInformation.append(confirmedCount);
        registrationInformation.append(" Cancelled: ");
        registrationInformation.append(cancelledCount);
        registrationInformation.append(" Transferred: ");
        registrationInformation.append(transferredCount);
        if (confirmedCount != previousConfirmedCount) {
            int start = registrationInformation.toString().indexOf("Confirmed:");
            int end = registrationInformation.toString().indexOf(" Cancelled:");
            SpannableString colourString =  new SpannableString( registrationInformation.toString() );
            // INCLUSIVE_EXCLUSIVE covers the start index but not the end, so the space before
            // "Cancelled:" stays uncolored.
            colourString.setSpan( new ForegroundColorSpan( Color.RED ), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE );
            registrationCountsTextView.setText(colourString);
        } else {
            registrationCountsTextView.setText(registrationInformation.toString());
        }
    }

    @Override
	protected void updateCacheStatus(RegistrationsCacheStatus status) {
        super.updateCacheStatus(status);

        /* Setting view, re-download all check-in. */
        TextView reloadCheckInSystemButton = (TextView)findViewById(R.id.settingViewReloadCheckinCache);
		if (status == RegistrationsCacheStatus.CACHE_STATUS_UPDATING
				|| status == RegistrationsCacheStatus.CACHE_STATUS_INITIATING) {
			reloadCheckInSystemButton.setClickable(false);
			String s = getString(R.string.setting_reload_check_in_system)
					+ getString(R.string.setting_reload_check_in_system_disabled);
			reloadCheckInSystemButton.setText(s);
		} else {
			reloadCheckInSystemButton.setClickable(true);
			reloadCheckInSystemButton.setText(R.string.setting_reload_check_in_system);
		}
	}

    @Override
    protected void setupHeader() {
        super.setupHeader();

        ((TextView)findViewById(R.id.header_context_title)).setText(selectedOrganization.getName().toUpperCase());
        findViewById(R.id.header_context_sub_title).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.header_context_sub_title)).setText(selectedEvent.getName().toUpperCase());
        ((TextView)findViewById(R.id.header_title)).setText(R.string.setting_title);
        findViewById(R.id.header_left_button).setVisibility(View.GONE);
        findViewById(R.id.header_right_button).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.header_date_week)).setText(selectedEvent.getFormattedWeekday());
        ((TextView) findViewById(R.id.header_date_day)).setText(selectedEvent.getFormattedDay());
        ((TextView) findViewById(R.id.header_date_month)).setText(selectedEvent.getFormattedMonth());
    }

    @Override
    protected void recreateActivity() {
        initViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Make sure the request was successful
        if (resultCode == RESULT_OK && data != null && data.hasExtra("LANGUAGE_ID") && data.hasExtra("COUNTRY_ID")) {
            String selectedLanguageId = data.getStringExtra("LANGUAGE_ID");
            String selectedCountryId = data.getStringExtra("COUNTRY_ID");

            LocalDataStorageInterface lds = OnSiteApplication.getInstance().getService().getLocalDataStorage();
            lds.saveToCurrentEventLocal("country_id", selectedCountryId);
            lds.saveToCurrentEventLocal("language_id", selectedLanguageId);

            changeLocale(selectedLanguageId, selectedCountryId);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (selectedEvent == null) {
            Logger.debug(getClass(), "missing essential param: rootEvent");
            restartApp();
        }

        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (registrationCountsVisible) {
           startCountThread();
        }
    }

    /**
     * Loads the registration counts of the selected event from the local cache.
     */
    private class RegistrationCountThread extends Thread
    {
        @Override
        public void run()
        {
            String selectedEventId = String.valueOf(selectedEvent.getId());
            LocalDataStorageInterface lds = OnSiteApplication.getInstance().getService().getLocalDataStorage();
            totalRegistrationsCount = lds.getTotalRegistrantsCountInLocalCache(selectedEventId);
            confirmedCount = lds.getRegistrantsCountByStatus(selectedEventId, "CONFIRMED");
            cancelledCount = lds.getRegistrantsCountByStatus(selectedEventId, "CANCELLED");
            transferredCount = lds.getRegistrantsCountByStatus(selectedEventId, "TRANSFERRED");
            // Message 0 makes updateHandler call updateRegistrationCounts on the main thread.
            updateHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Sticky delivery also passes on the last posted event when the subscriber registers;
     * ThreadMode.MAIN runs this on the main thread. Each sync progress event starts a fresh count
     * load.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void syncProgressUpdated(SyncProgressEvent event) {
        if (registrationCountsVisible) {
            startCountThread();
        }
    }

    /**
     * Same refresh, triggered by signed-waiver progress events.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void syncSignedWaiversProgressUpdated(SignedWaiverProgressEvent event) {
        if (registrationCountsVisible) {
            startCountThread();
        }
    }
}
