/*
 * Shows the dashboard for the selected root event: registration and check-in counts on a bar with
 * a primary and a second progress value, a register button that loads inventory before opening the
 * sub-event list, and a check-in button that follows the registration cache sync. onCreate sends
 * the start to the splash screen when there is no quick-launch data. Otherwise it starts
 * registration syncing and, at startup, requests agency events (code 1002) so currentRootEvent can
 * confirm the stored root event id. onResume requests the root event report (code 1003). That
 * response binds the buttons, shows the report and then opens the kiosk or runs the config checks.
 * Sticky event bus subscribers feed registration and waiver sync percentages, which
 * updateButtonProgress blends into one button value.
 */
package com.pelvivio.aps.onsite.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.autocheckin.AutoCheckIn;
import com.pelvivio.aps.onsite.data.EventConfigInformation;
import com.pelvivio.aps.onsite.data.RootEvent;
import com.pelvivio.aps.onsite.data.RootEventReport;
import com.pelvivio.aps.onsite.datacenter.service.response.InventoryResult;
import com.pelvivio.aps.onsite.service.LocalDataStorageInterface;
import com.pelvivio.aps.onsite.service.VersionUpgradeManager;
import com.pelvivio.aps.onsite.service.model.RootEventListener;
import com.pelvivio.aps.onsite.service.model.RootEventReportFromAgencyUpdatedEvent;
import com.pelvivio.aps.onsite.service.sync.RegistrationsCacheStatus;
import com.pelvivio.aps.onsite.service.sync.SignedWaiverProgressEvent;
import com.pelvivio.aps.onsite.service.sync.SyncProgressEvent;
import com.pelvivio.aps.onsite.widgets.AnimDownloadProgressButton;
import com.pelvivio.aps.onsite.widgets.HoloCircularProgressBar;

import java.util.List;

import app.log.Logger;

import ui.dialog.AlertDialogs;

import onsite.module.fcm.FcmFacade;
import onsite.module.user.UserSession;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Listens for the current root event so a stored event that no longer matches the agency's can
 * send the user back to login.
 */
public class EventHomeActivity extends OnSiteBaseActivity implements RootEventListener
{
    private TextView completedRegistrationsView;
    private TextView availableRegistrationsView;
    private TextView completedCheckInsView;
    private TextView availableCheckInsView;
    private TextView checkinPercentageView;
    private TextView registrationPercentageView;
    private HoloCircularProgressBar progressBar;
    /**
     * Last report read from the event model; null until refreshReport runs. The detail button and
     * the agency update handler do nothing while it is null.
     */
    private RootEventReport rootEventReport;
    /**
     * Read from app storage in onCreate only when the storage reports a startup, then used by
     * currentRootEvent and by the 1002 success branch.
     */
    private String rootEventId;
    /**
     * Created on the first registration attempt and reused by later attempts; its listener is
     * cleared in onDestroy.
     */
    private InventoryLoader inventoryLoader;
    /**
     * Static so that the config reselection is requested only once per process.
     */
    private static boolean configReselectPrompted;
    /**
     * Registrations syncing progress in percentage
     */
    private int syncProgressPercent = 0;

    /**
     * Signed Waivers syncing progress in percentage
     */
    private int signedWaiverProgressPercent = 0;

    /*
     * FCM related
     */
    private void subscribeNotifications()
    {
        // The agency id goes to the notification model on every resume, even when FCM registration
        // is skipped below.
        long agencyId = selectedOrganization.getId();
        OnSiteApplication.getInstance().getModelManager().getNotificationModel().setAgencyId(String.valueOf(agencyId));
        long eventConfigId = getConfigModel().getEventConfigInformation().getId();

        // Registers only when both the config id and the agency id are non-zero.
        if (0 != eventConfigId && 0 != agencyId) {
            FcmFacade.register(getApplication(), agencyId, eventConfigId, UserSession.getInstance().getCookie());
        }
    }

    private void openCheckIn()
    {
        Intent intent = new Intent();
        intent.setClass(this, CheckInActivity.class);
        startActivity(intent);
    }

    private void openKiosk()
    {
        Intent intent = new Intent();
        intent.setClass(this, KioskHomeActivity.class);
        startActivity(intent);
    }

    private void startRegistration()
    {
        // Each registration attempt, retries included, starts by emptying the auto check-in cache.
        AutoCheckIn.CacheStore.clearAll();
        showProgressDialog(false);

        if (inventoryLoader == null) {
            inventoryLoader = new InventoryLoader();
        }

        // Both callbacks close the progress dialog first. An error offers a retry, which runs this
        // whole method again.
        inventoryLoader.loadInventory(
            selectedEvent,
            new InventoryLoader.InventoryListener()
            {
                @Override
                public void onError()
                {
                    dismissProgressDialog();
                    showInventoryError();
                }

                @Override
                public void onInventory(List<InventoryResult.SubEventInventory> inventory)
                {
                    dismissProgressDialog();
                    // Whether the sub-event list opens depends on selectedEvent's root inventory
                    // flag; otherwise the loader's sold-out dialog is shown.
                    if (selectedEvent.isRootEventInventoryAvailable()) {
                        Intent intent = new Intent();
                        intent.setClass(EventHomeActivity.this, SubEventListActivity.class);
                        startActivity(intent);
                    }
                    else {
                        inventoryLoader.showSoldOutDialog(EventHomeActivity.this);
                    }
                }
            });
    }

    /**
     * Has the DialogInterface.OnClickListener shape so the retry button can call it; both
     * arguments are ignored.
     */
    private void retryInventory(DialogInterface dialog, int which)
    {
        startRegistration();
    }

    private void resetProgress()
    {
        // Clears both the registration value and the check-in (second) value of the bar.
        progressBar.setProgress(0);
        progressBar.setSecondProgress(0);
    }

    private void showInventoryError()
    {
        // Retry goes to retryInventory; no listener is given for the cancel button here.
        AlertDialogs.createDialogWithNegative(this,
                                              R.string.failed_inventory_service_title,
                                              R.string.failed_inventory_service_msg,
                                              R.string.button_retry,
                                              (dialog, which)->retryInventory(dialog, which),
                                              R.string.button_cancel).create().show();
    }

    /**
     * Runs after every report response and in recreateActivity; setOnClickListener replaces
     * earlier listeners, so repeated calls do not stack them.
     */
    private void bindButtons()
    {
        findViewById(R.id.eventHomeViewDetailReportButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The detail report opens only once a report has been loaded.
                if (rootEventReport == null) {
                    Logger.debug(EventHomeActivity.class, "root event report not ready, skip request.");
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(EventHomeActivity.this, ReportActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.header_right_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.setClass(EventHomeActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });

        // Opens the kiosk lock screen; setupHeader hides this button on phones.
        findViewById(R.id.header_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(EventHomeActivity.this, KioskLockUnLockActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.eventHomeRegisterButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startRegistration();
            }
        });

        findViewById(R.id.eventHomeCheckinButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openCheckIn();
            }
        });


    }

    /**
     * READY and UPDATING enable the button with both percentages zeroed. NO_CACHE, INITIATING and
     * EMPTY disable it and show the sync progress. Any other status leaves the button unchanged.
     */
    private void updateCheckInButton(RegistrationsCacheStatus status)
    {
        AnimDownloadProgressButton button = findViewById(R.id.eventHomeCheckinButton);


        Logger.info(getClass(), "setupCheckInButtonStatus  isLocalDataAvailable query started");
        Logger.info(getClass(), "setupCheckInButtonStatus  cache status is : " + status);

        if (status == RegistrationsCacheStatus.CACHE_STATUS_READY || status == RegistrationsCacheStatus.CACHE_STATUS_UPDATING) {
            button.setText(R.string.event_home_checkin);
            button.setCurrentText(getString(R.string.event_home_checkin));
            syncProgressPercent = 0;
            signedWaiverProgressPercent = 0;
            // With both percentages at zero this sets the button progress to 0.
            updateButtonProgress(button);
            button.setState(0);
            button.setEnabled(true);
        }
        else if (status == RegistrationsCacheStatus.CACHE_STATUS_NO_CACHE || status == RegistrationsCacheStatus.CACHE_STATUS_INITIATING || status == RegistrationsCacheStatus.CACHE_STATUS_EMPTY) {
            // cache is not ready, or there is no cache: disable the button.
            button.setText(R.string.event_home_checkin_na);
            // The syncing progress handlers below run only while the button is disabled, so this
            // branch is where progress is visible.
            button.setCurrentText(getString(R.string.event_home_checkin_na));
            button.setState(1);
            // Resetting the progress to zero when there is no cache
            if (status == RegistrationsCacheStatus.CACHE_STATUS_NO_CACHE) {
                syncProgressPercent = 0;
                signedWaiverProgressPercent = 0;
            }
            // For INITIATING or EMPTY the last percentages are kept, so the progress does not jump
            // back to zero.
            updateButtonProgress(button);
            button.setEnabled(false);
        }
    }

    private void updateRegisterButton()
    {
        TextView button = findViewById(R.id.eventHomeRegisterButton);

        // Registration needs the network; refreshNetworkState calls this again when connectivity
        // changes.
        if (!OnSiteApplication.isOnline()) {
            button.setText(R.string.event_home_registration_na);
            button.setEnabled(false);
        }
        else {
            button.setText(R.string.event_home_registration);
            button.setEnabled(true);
        }
    }

    private void bindViews()
    {
        // The layout has to be inflated before the views are looked up, and before showReport uses
        // those fields.
        setContentView(R.layout.event_home_layout);

        this.completedRegistrationsView = findViewById(R.id.eventHomeCompletedRegistrationTextView);
        this.completedCheckInsView = findViewById(R.id.eventHomeCompletedCheckInsTextView);
        this.availableRegistrationsView = findViewById(R.id.eventHomeAvailableRegistrationTextView);
        this.availableCheckInsView = findViewById(R.id.eventHomeAvailableCheckInsTextView);
        this.checkinPercentageView = findViewById(R.id.eventHomeCheckinPercentageTextView);
        this.registrationPercentageView = findViewById(R.id.eventHomeRegistrationPercentageTextView);
        this.progressBar = findViewById(R.id.eventHomeProgressBar);

        // setupHeader reads header views of the new layout, so it runs after setContentView.
        setupHeader();
        updateRegisterButton();

    }

    private void refreshReport()
    {
        // May store null if the model has no report yet; showReport handles that case.
        this.rootEventReport = getEventModel().getRootEventReport();
        showReport(this.rootEventReport);
    }

    private void showReport(RootEventReport report)
    {
        Logger.info(getClass(), "Show root event report on UI");

        // With no report the bar stays visible with both values cleared, and the text views keep
        // what they showed before.
        if (report == null) {
            Logger.info(getClass(), "Show root event report empty report");
            progressBar.setVisibility(View.VISIBLE);
            resetProgress();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        findViewById(R.id.eventHomeViewDetailReportButton).setEnabled(true);

        // A total of zero or less, or 900000 and above, counts as unlimited. No percentage is
        // shown, and the bar is full when there is any registration, else empty.
        if (report.getTotalAvailable() <= 0 || report.getTotalAvailable() >= 900000) {
            this.availableRegistrationsView.setText(R.string.event_home_unlimited);
            this.registrationPercentageView.setVisibility(View.GONE);
            if (report.getTotalRegistrations() > 0) {
                progressBar.setProgress(1);
            }
            else {
                progressBar.setProgress(0);
            }
        }
        else {
            this.availableRegistrationsView.setText(String.valueOf(report.getTotalAvailable()));
            // The product is cast to int before an integer division, so the result is truncated:
            // 37 registrations of 200 gives 3700 / 200 = 18, shown as 18% and drawn as 0.18.
            int percentage = (int) (report.getTotalRegistrations() * 100.0) / (report.getTotalAvailable());
            this.registrationPercentageView.setText(percentage + "%");
            progressBar.setProgress(percentage / (float) 100);
        }
        // These views pair up as "registrations / available" and "check-ins / registrations".
        this.completedRegistrationsView.setText(report.getTotalRegistrations() + " / ");
        this.completedCheckInsView.setText(report.getTotalCheckins() + " / ");
        this.availableCheckInsView.setText(String.valueOf(report.getTotalRegistrations()));


        /*
        The second progress has a minimum of 0.0001 so that any check-in shows on the progress bar,
        even when its percentage is too small to display.
         */
        if (report.getTotalCheckins() > 0 && report.getTotalRegistrations() > 0) {
            // Same truncation as above: 3 check-ins of 400 registrations gives 300 / 400 = 0, so
            // the text reads 0% and the bar gets the 0.0001 minimum.
            int percentage = (int) (report.getTotalCheckins() * 100.0) / (report.getTotalRegistrations());
            this.checkinPercentageView.setText(percentage + "%");
            float setPogress = (float) percentage / 100;

            if (setPogress < 0.0001f) {
                progressBar.setSecondProgress(0.0001f);
            }
            else {
                progressBar.setSecondProgress(setPogress);
            }

            Logger.info(getClass(), "Root Event Report" + ("Total Reg: " + report.getTotalRegistrations() + " Total Checkin: " + report.getTotalCheckins() + " Percentage: " + setPogress));

        }
        else {
            this.checkinPercentageView.setText("0%");
            progressBar.setSecondProgress(0);
        }
    }

    /**
     * This method updates progress bar according to the progress in percentage
     */
    private void updateButtonProgress(AnimDownloadProgressButton button)
    {
        // Waiver progress weighs 20% and registration sync 80%: waivers at 50 and sync at 75 give
        // 10 + 60 = 70.
        int totalProgressInPercentage = (int) (((double) signedWaiverProgressPercent * 0.2) + ((double) syncProgressPercent * 0.8));
        button.setProgress(totalProgressInPercentage);
    }

    private void applyRootEventLanguage()
    {
        LocalDataStorageInterface storage = OnSiteApplication.getInstance().getService().getLocalDataStorage();

        String language = getEventModel().getRootEventLanguage();
        // The event language is expected as language_country; any value that does not split into
        // exactly two parts is ignored.
        String[] split = language.split("_");
        if (split.length != 2) {
            return;
        }

        String appliedCountryCode = split[1];
        String appliedLanguageCode = split[0];

        String countryId = storage.getFromCurrentEventLocal("country_id");
        String languageId = storage.getFromCurrentEventLocal("language_id");
        // The event's language is used only when neither a country nor a language has been stored,
        // so a stored choice always takes precedence.
        if ("".equals(countryId) && "".equals(languageId)) {
            changeLocale(appliedLanguageCode, appliedCountryCode);
        }
    }

    private void applyStoredLanguage()
    {
        LocalDataStorageInterface storage = OnSiteApplication.getInstance().getService().getLocalDataStorage();
        String countryId = storage.getFromCurrentEventLocal("country_id");
        String languageId = storage.getFromCurrentEventLocal("language_id");

        // Both stored values must be non-empty. The locale changes only when either differs,
        // ignoring case, from the inherited current codes.
        if (!"".equals(countryId) && !"".equals(languageId)) {
            if (!countryCode.equalsIgnoreCase(countryId) || !languageCode.equalsIgnoreCase(languageId)) {
                changeLocale(languageId, countryId);
            }
        }
    }

    @Override
    protected void updateCacheStatus(RegistrationsCacheStatus status)
    {
        Logger.info(getClass(), "updateCacheStatus started");
        ImageView cacheViewAnimation = findViewById(R.id.header_cache_status);
        if (cacheViewAnimation != null) {
            // UPDATING and INITIATING spin the header icon one full turn per second, endlessly;
            // every other status hides it.
            if (status == RegistrationsCacheStatus.CACHE_STATUS_UPDATING || status == RegistrationsCacheStatus.CACHE_STATUS_INITIATING) {
                RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                rotateAnimation.setRepeatMode(Animation.RESTART);
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                rotateAnimation.setDuration(1000);
                cacheViewAnimation.startAnimation(rotateAnimation);
                cacheViewAnimation.setVisibility(View.VISIBLE);
            }
            else {
                cacheViewAnimation.setVisibility(View.GONE);
            }
        }
        // The check-in button is updated even when the header icon is not in the layout.
        updateCheckInButton(status);
        Logger.info(getClass(), "updateCacheStatus exited");
    }

    @Override
    protected void setupHeader()
    {
        super.setupHeader();

        // The left button is made visible here, but the tablet check at the end of this method
        // decides its final visibility.
        findViewById(R.id.header_left_button).setVisibility(View.VISIBLE);
        findViewById(R.id.header_right_button).setVisibility(View.VISIBLE);
        findViewById(R.id.header_date_pane).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.header_context_title)).setText(selectedEvent.getName().toUpperCase());

        EventConfigInformation eventConfigInformation = getConfigModel().getEventConfigInformation();

        if (eventConfigInformation != null) {
            String configName = eventConfigInformation.getName();
            // The config name shows only for a named config whose id is not -1 and whose event id
            // is not 0. EventListActivity uses the opposite test to skip the config list.
            if (configName != null && !configName.equals("") && eventConfigInformation.getId() != -1 && eventConfigInformation.getEventId() != 0) {
                findViewById(R.id.header_context_config).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.header_context_config)).setText(configName);
            }
        }
        else {
            // Only a null config hides the label; a config that fails the test above leaves its
            // visibility unchanged.
            findViewById(R.id.header_context_config).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.header_title)).setText(R.string.event_home_title);
        ((TextView) findViewById(R.id.header_left_button)).setText(R.string.event_home_kiosk);
        ((TextView) findViewById(R.id.header_right_button)).setText("");

        ((TextView) findViewById(R.id.header_date_week)).setText(selectedEvent.getFormattedWeekday());
        ((TextView) findViewById(R.id.header_date_day)).setText(selectedEvent.getFormattedDay());
        ((TextView) findViewById(R.id.header_date_month)).setText(selectedEvent.getFormattedMonth());

        // The header left button is shown on tablets only
        if (((OnSiteApplication) getApplication()).isTablet()) {
            findViewById(R.id.header_left_button).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.header_left_button).setVisibility(View.GONE);
        }
    }

    @Override
    protected void refreshNetworkState()
    {
        Logger.info(getClass(), "updateNetworkStatus started");
        // The base class updates first, then the register button follows the new online state.
        super.refreshNetworkState();
        updateRegisterButton();
        Logger.info(getClass(), "updateNetworkStatus exited");
    }

    @Override
    public void currentRootEvent(final RootEvent currentEvent)
    {
        // rootEventId is read from storage in onCreate before the agency events request that leads
        // here. A missing or different root event clears the event cache and returns to login.
        // The events are parsed on the request thread, so the screen change runs on the UI thread.
        runOnUiThread(() -> {
            // rootEventId must already be set here. It is set in onCreate on the same startup path
            // that starts the request leading to this callback.
            if (currentEvent == null || !rootEventId.equals(String.valueOf(currentEvent.getId()))) {
                OnSiteApplication.getInstance().getService().clearCurrentEventCache();
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void recreateActivity()
    {
        // The views are rebuilt and the cache status re-applied, but report values are not redrawn
        // here; they come with the next report response.
        bindViews();
        bindButtons();
        refreshCacheStatus();
    }

    @Override
    public void onBackPressed()
    {
        // Registration syncing is stopped before the screen is left with back.
        OnSiteApplication.getInstance().getService().getRegistrationsCache(null).stopSyncingRegistrations();
        super.onBackPressed();
    }

    @Override
    protected boolean isLoginRequired()
    {
        // Without quick launch data onCreate sends the start through the splash to login itself.
        return OnSiteApplication.getInstance().getService().getLocalDataStorage().isQuickLaunchAvailable();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Marked before super.onCreate runs.
        BaseOnSiteActivity.markLaunchedFromHome();
        super.onCreate(savedInstanceState);
        // The base class may already have finished this activity during its own onCreate.
        if (isFinishing()) return;
        Logger.info(getClass(), "OnCreate started.");

        LocalDataStorageInterface storage = OnSiteApplication.getInstance().getService().getLocalDataStorage();
        Logger.info(getClass(), "Local Storage start to check isQuickLaunchAvailable .");

        if (!storage.isQuickLaunchAvailable()) {
            Intent intent = new Intent(this, SplashActivity.class);
            // NEW_TASK with CLEAR_TOP starts the splash as the root of the flow, and this screen
            // finishes.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            Logger.info(getClass(), "Local Storage check isQuickLaunchAvailable false .");
            return;
        }

        applyStoredLanguage();

        if (selectedEvent != null && selectedOrganization != null) {
            // Only at startup is the stored root event checked against the agency's events, with
            // request code 1002 and this activity as the root event listener.
            if (storage.isStartup()) {

                rootEventId = storage.getFromAppLocal("root_event_id");
                getAgencyModel().getAgencyEvents(this, selectedOrganization.getId(), 1002, this);
            }

            // Registration syncing for the selected event starts on every create that gets this
            // far.
            OnSiteApplication.getInstance().getService().getRegistrationsCache(String.valueOf(selectedEvent.getId())).startSyncingRegistrations();

            // Buttons get their listeners later, when the report request answers in
            // requestSucceeded or requestFailed.
            bindViews();

            Logger.info(getClass(), "OnCreate exit");
        }
        else {
            Logger.debug(getClass(), "missing essential param: rootEvent");
            Intent intent = new Intent(this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            Logger.info(getClass(), "root event or organization is null .");
        }
    }

    @Override
    protected void onDestroy()
    {
        // Detaches the inventory callback so a load still running does not call back into this
        // destroyed activity.
        if (inventoryLoader != null) {
            inventoryLoader.clearListener();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Handles jumps while the activity already exists. The new intent is not stored with
        // setIntent, and its extras are not removed.
        if (intent.hasExtra("EXTRA_JUMP_TO_REGISTER")) {
            startRegistration();
        }
        else if (intent.hasExtra("EXTRA_JUMP_TO_CHECK_IN")) {
            openCheckIn();
        }
    }

    @Override
    protected void onResume()
    {
        Logger.info(getClass(), "onResume started");
        super.onResume();
        // Runs on every resume, including resumes that take a jump below.
        subscribeNotifications();
        // A jump extra is removed once used, so a later resume shows the dashboard. The jump skips
        // the report request, the upgrade check and the inventory refresh mark.
        if (getIntent().hasExtra("EXTRA_JUMP_TO_REGISTER")) {
            getIntent().removeExtra("EXTRA_JUMP_TO_REGISTER");
            startRegistration();
            return;
        }
        if (getIntent().hasExtra("EXTRA_JUMP_TO_CHECK_IN")) {
            getIntent().removeExtra("EXTRA_JUMP_TO_CHECK_IN");
            openCheckIn();
            return;
        }
        // The answer arrives in requestSucceeded or requestFailed with code 1003.
        getEventModel().getRootEventReportAsync(1003);
        // Paired with unRegisterListener in onStop.
        VersionUpgradeManager.getInstance().registerListener(EventHomeActivity.this);
        // The version check runs at most once while the manager reports it unchecked, and only
        // when online.
        if (!VersionUpgradeManager.getInstance().isChecked() && OnSiteApplication.isOnline()) {
            VersionUpgradeManager.getInstance().checkVersionUpgrade();
        }
        Logger.info(getClass(), "onResume exited");
        // Reached only on a resume without a jump extra.
        selectedEvent.markInventoryShouldRefresh();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Closes any inventory or report progress dialog left open when the screen stops.
        this.dismissProgressDialog();
        VersionUpgradeManager.getInstance().unRegisterListener();
    }

    @Override
    public void requestFailed(int errorCode, int requestCode)
    {
        // Only report failures are handled. The model's cached report is shown and the buttons are
        // bound, but the config checks do not run.
        if (requestCode == 1003) {
            dismissProgressDialog();
            refreshReport();
            bindButtons();
            if (OnSiteApplication.getInstance().hasKioskPassword()) {
                openKiosk();
            }
        }
    }

    @Override
    public void requestSucceeded(int requestCode)
    {
        super.requestSucceeded(requestCode);
        if (requestCode == 1003) {
            Logger.info(getClass(), "Event report response received in EventHomeActivity");
            // The event language is applied before the report is redrawn. It changes the locale
            // only when no language has been stored.
            applyRootEventLanguage();
            resetProgress();
            refreshReport();
            bindButtons();
            Logger.info(getClass(), "Check In Ready");
        }

        if (requestCode == 1002) {
            // Selects the agency's root event that matches the id read from storage in onCreate.
            getAgencyModel().setSelectedRootEventById(rootEventId);
        }

        // The kiosk opens after the report request when a kiosk password is set. The config
        // checks below run only without one.
        if (requestCode == 1003 && OnSiteApplication.getInstance().hasKioskPassword()) {
            openKiosk();
        }
        else if (requestCode == 1003) {
            // A missing current config opens the config list with CURRENT_PROFILE_DELETE set;
            // NO_HISTORY and CLEAR_TOP keep it off the back stack.
            if (!getConfigModel().isCurrentConfigExist()) {
                Intent intent = new Intent();
                intent.setClass(EventHomeActivity.this, EventConfigListActivity.class);
                intent.putExtra("CURRENT_PROFILE_DELETE", true);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            else if (!configReselectPrompted) {
                configReselectPrompted = true;
                getConfigModel().selectConfigAgain();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void rootEventReportFromAgencyUpdated(RootEventReportFromAgencyUpdatedEvent event)
    {
        Logger.info(getClass(), "FCM update refresh Event Home");
        // Get the up to date rootEventReport, update values, refresh view
        if (this.rootEventReport != null) {
            // Agency update events are ignored until a report has been loaded. The update is
            // merged into the held report, then the view is refreshed from the model.
            this.rootEventReport.updateRootEventReportByEventReport(event.getReport());
            refreshReport();
        }
    }

    /**
     * This method subscribes to registration caching progress update event.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void syncProgressUpdated(SyncProgressEvent event)
    {
        // As a sticky subscriber this also receives the most recent progress event posted before
        // registration.
        AnimDownloadProgressButton button = findViewById(R.id.eventHomeCheckinButton);
        if (!button.isEnabled()) {
            // Only progress for the selected event counts; events for other event ids are dropped.
            if (String.valueOf(selectedEvent.getId()).equals(event.getEventID())) {
                button.setCurrentText(getString(R.string.event_home_checkin_na));
                syncProgressPercent = event.getProgressInPercentage();
                updateButtonProgress(button);
            }
        }
    }

    /**
     * This method subscribes to waiver caching progress update event.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void syncSignedWaiversProgressUpdated(SignedWaiverProgressEvent event)
    {
        // Unlike registration progress, waiver progress is not filtered by event id.
        AnimDownloadProgressButton button = findViewById(R.id.eventHomeCheckinButton);
        // Progress is only shown while the button is disabled
        if (!button.isEnabled()) {
            button.setCurrentText(getString(R.string.event_home_checkin_na));
            signedWaiverProgressPercent = event.getProgressInPercentage();
            updateButtonProgress(button);
        }
    }
}
