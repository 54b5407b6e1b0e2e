/*
 * Closes a registration flow by working through a queue of registrations waiting for automatic
 * check-in, then showing a completion screen or moving to the check-in summary. Each pass of
 * startCheckInFlow asks AutoCheckIn for the next stage. A check-in request with code 3 that
 * succeeds moves the head registration to the completed list, one that fails just drops it, and
 * both start the next pass. From the completion screen the user can register again, through an
 * inventory check unless a kiosk password is set, or jump to check-in. onCreate also starts
 * syncing the event's registrations.
 */
package com.pelvivio.aps.onsite.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.autocheckin.AutoCheckIn;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.datacenter.service.response.InventoryResult;

import app.log.Logger;

import java.util.List;

import ui.dialog.AlertDialogs;

public class RegistrationCompleteActivity extends OnSiteBaseActivity {

    private AutoCheckIn checkInHelper;
    /**
     * Created on first use and reused for retries; its listener is cleared in onDestroy.
     */
    private InventoryLoader inventoryLoader;

    private static final String TAG = RegistrationCompleteActivity.class.getSimpleName();

    @Override
    protected void onDestroy() {
        if (inventoryLoader != null) {
            inventoryLoader.clearListener();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    /**
     * Called only after a code-3 success, taking the head of the queue as the registration just
     * checked in.
     */
    private void completeAutoCheckIn() {
        // Auto checkin completed
        // Remove the registration from the queue
        Registration currentReg = getCheckInModel2().getRegsForAutoCheckIn().get(0);
        getCheckInModel2().removeRegForAutoCheckIn(currentReg.getId());

        // Add it to the list of registrations that got checked in
        getCheckInModel2().getRegsCheckInCompleted().add(currentReg);
        // Go one to the next check in, if any
        startCheckInFlow();
    }

    private void startCheckInFlow() {
        // A new helper is made for each pass, and onActivityResult uses the most recent one. Any
        // other stage leaves the current screen as it is.
        checkInHelper = new AutoCheckIn();
        // 2: show the completion screen, 3: all check-ins are done
        int nextStage = checkInHelper.autoCheckIn(this, this);
        switch (nextStage) {
            case 2:
                setupViews();
                break;
            case 3:
                goToCheckInCompleted();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // checkInHelper is set by the time a result arrives, because onCreate runs
        // startCheckInFlow first.
        if (!checkInHelper.handleResult(this, this, requestCode, resultCode)) {
            // Need to start the flow if flow failed...
            startCheckInFlow();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startCheckInFlow();

        // Runs alongside the check-in flow, whatever stage it returned.
        OnSiteApplication.getInstance().getService()
                .getRegistrationsCache(String.valueOf(selectedEvent.getId())).startSyncingRegistrations();
    }

    private void onRegisterClicked() {
        // With a kiosk password set, registering again goes straight to the kiosk home; otherwise
        // inventory must load first.
        boolean hasKioskPassword = ((OnSiteApplication) getApplication()).hasKioskPassword();
        if (!hasKioskPassword) {
            loadInventory();
        } else {
            // Go to kiosk home page
            final Intent regIntent = new Intent(this, KioskHomeActivity.class);
            regIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(regIntent);
            finish();
        }
    }

    private void onRetryClicked(DialogInterface dialogInterface, int which) {
        loadInventory();
    }

    private void loadInventory() {
        if (inventoryLoader == null) {
            inventoryLoader = new InventoryLoader();
        }
        inventoryLoader.loadInventory(selectedEvent, new InventoryLoader.InventoryListener() {
            @Override
            public void onInventory(List<InventoryResult.SubEventInventory> response) {
                dismissProgressDialog();
                // The response list is not read; availability is judged from the selected event
                // once loading finishes.
                if (selectedEvent.isRootEventInventoryAvailable()) {
                    // Go to subEvent select screen
                    final Intent subEventListIntent = new Intent(RegistrationCompleteActivity.this,
                            SubEventListActivity.class);
                    subEventListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(subEventListIntent);
                    finish();
                } else {
                    inventoryLoader.showSoldOutDialog(RegistrationCompleteActivity.this);
                }
            }

            @Override
            public void onError() {
                dismissProgressDialog();
                showInventoryFailure();
            }
        });
    }

    /**
     * Retry calls loadInventory again with the same loader; Cancel just closes the dialog.
     */
    private void showInventoryFailure() {
        AlertDialogs.createDialogWithNegative(this,
                R.string.failed_inventory_service_title, R.string.failed_inventory_service_msg,
                R.string.button_retry, this::onRetryClicked, R.string.button_cancel).create().show();
    }

    @Override
    protected void setupHeader() {
        super.setupHeader();

        // Setup header views
        TextView headerContextTitle = (TextView) findViewById(R.id.header_context_title);
        headerContextTitle.setText(selectedEvent.getName().toUpperCase());

        TextView headerTitle = (TextView) findViewById(R.id.header_title);
        headerTitle.setText(R.string.reg_complete_title);
    }

    /**
     * The layout is set here, not in onCreate, so the screen appears only when stage 2 is reached.
     */
    private void setupViews() {
        // Set up main view
        setContentView(R.layout.reg_complete_layout);
        setupHeader();
        // Set up button lister
        boolean hasKioskPassword = ((OnSiteApplication) getApplication()).hasKioskPassword();
        findViewById(R.id.regCompleteRegisterButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onRegisterClicked();
                    }
                });
        // The check-in button is hidden in kiosk mode.
        findViewById(R.id.regCompleteCheckinButton).setVisibility(
                hasKioskPassword ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.regCompleteCheckinButton)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(RegistrationCompleteActivity.this,
                                EventHomeActivity.class);
                        // Clean up stack
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Tells the event home screen to open check-in directly.
                        intent.putExtra("EXTRA_JUMP_TO_CHECK_IN", true);
                        startActivity(intent);
                        finish();
                    }
                });
        refreshNetworkState();
    }

    private void goToCheckInCompleted() {
        // The current intent and its extras are forwarded with a flag marking the auto check-in
        // origin.
        Intent intent = getIntent();
        intent.putExtra("EXTRA_FROM_AUTO_CHECK_IN", true);
        intent.setClass(RegistrationCompleteActivity.this, CheckInCompletedActivity.class);
        startActivity(intent);
    }

    @Override
    protected void refreshNetworkState() {
        super.refreshNetworkState();

        // Change some views based the current network state
        TextView registerButton = (TextView) findViewById(R.id.regCompleteRegisterButton);
        // The button exists only once setupViews has set the layout. This is skipped before that,
        // or when stage 3 was reached first.
        if (registerButton != null) {
            if (!OnSiteApplication.isOnline()) {
                registerButton.setText(R.string.event_home_registration_na);
                registerButton.setEnabled(false);
            } else {
                registerButton.setText(R.string.event_home_registration);
                registerButton.setEnabled(true);
            }
        }
    }

    @Override
    public void requestFailed(int errorCode, int requestCode) {
        // Other requests, such as the version check, are the base class's.
        if (requestCode != 3) {
            super.requestFailed(errorCode, requestCode);
            return;
        }
        dismissProgressDialog();
        // A failed check-in drops the head registration from the queue without adding it to the
        // completed list. The flow then moves on to the next one.
        Registration currentReg = getCheckInModel2().getRegsForAutoCheckIn().get(0);
        // 3: check-in request
        if (requestCode == 3) {
            Logger.debug(getClass(), TAG
                    + " Check in failed after register: " + currentReg.getId()
                    + " " + currentReg.getRegistrationFullName(" "));
        }
        // Auto checkin completed, but failed for the current registration
        // Remove the registration from the queue
        getCheckInModel2().removeRegForAutoCheckIn(currentReg.getId());
        // Go one to the next check in, if any
        startCheckInFlow();
    }

    @Override
    public void requestSucceeded(int requestCode) {
        // The base class sees every success first; code 3 then advances the queue.
        super.requestSucceeded(requestCode);
        if (requestCode == 3) {
            completeAutoCheckIn();
        }
    }

}
