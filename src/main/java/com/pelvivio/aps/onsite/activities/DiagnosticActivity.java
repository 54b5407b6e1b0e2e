/*
 * Diagnostics screen with four tappable rows, each of which starts an upload tagged with a request
 * id: 1024 for registrations through the service, 1025 for the log, 1026 for the database and 1027
 * for waiver pictures through DiagnosticsEngine. A row acts only when the app reports it is
 * online. requestStarted and requestSucceeded handle those ids: start shows a progress dialog, and
 * success dismisses it and then shows a result dialog or, for pictures, reloads the counts. The
 * waiver picture row is enabled or disabled from the total and uploaded counts and from the
 * registrations cache status. Upload progress events write a percentage into the open progress
 * dialog.
 */
package com.pelvivio.aps.onsite.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.service.ServiceInterface;
import com.pelvivio.aps.onsite.service.diagnostics.DiagnosticsEngine;
import com.pelvivio.aps.onsite.service.diagnostics.UploadProgressEvent;
import com.pelvivio.aps.onsite.service.sync.RegistrationsCacheStatus;

import app.log.Logger;

import reactive.support.observers.base.ResultObserver;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DiagnosticActivity extends OnSiteBaseActivity {

	/**
	 * Needs selectedEvent to be non-null, because the log and database handlers and
	 * loadWaiverPictureCounts read its name and id. setupHeader runs after setContentView because
	 * it looks up header views in this layout.
	 */
	private void setupViews(){
		setContentView(R.layout.diagnostic_layout);
		TextView forceUploadMenuItem = (TextView)findViewById(R.id.DiagnosticsForceUpload);
		forceUploadMenuItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!OnSiteApplication.isOnline()) {
					showOfflineMessage();
				} else {
					// The id 1024 is the value later matched in requestStarted and
					// requestSucceeded to show the progress dialog and then the upload count.
					getServiceInterface().uploadAllUpdatedRegistrations(1024);
				}
			}
		});
		TextView sendDatabaseMenuItem = (TextView)findViewById(R.id.DiagnosticsSendDatabase);
		sendDatabaseMenuItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!OnSiteApplication.isOnline()) {
					showOfflineMessage();
				} else {
					// The event id goes in as a string alongside the name, and 1026 ties the
					// result back to the database branch of requestSucceeded.
					DiagnosticsEngine.getInstance().uploadDatabase(1026, selectedEvent.getName(), String.valueOf(selectedEvent.getId()));
				}
			}
		});
		TextView sendLogMenuItem = (TextView)findViewById(R.id.DiagnosticsSendLog);
		sendLogMenuItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!OnSiteApplication.isOnline()) {
					showOfflineMessage();
				} else {
					DiagnosticsEngine.getInstance().uploadLog(1025, selectedEvent.getName(), String.valueOf(selectedEvent.getId()));
				}
			}
		});
		LinearLayout sendWaiverPictureMenuItem = (LinearLayout)findViewById(R.id.DiagnosticsSendWaiverPictureButton);
		sendWaiverPictureMenuItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!OnSiteApplication.isOnline()) {
					showOfflineMessage();
				} else {
					// When 1027 succeeds, the counts are reloaded, and that can disable this row
					// once everything is uploaded.
					DiagnosticsEngine.getInstance().uploadWaiverPictures(1027);
				}
			}
		});
		loadWaiverPictureCounts();
		setupHeader();
	}

	private void showOfflineMessage() {
		Toast.makeText(this, R.string.setting_not_allowed_for_offline, Toast.LENGTH_LONG).show();
	}

	/**
	 * Passing null as the positive button's listener means OK only dismisses the dialog.
	 */
	private void showResultDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.dialog_button_ok, null);
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The uploaded count is requested only inside the total's onNext, because the enable decision
	 * needs both numbers. For example, total 5 and uploaded 5 append the suffix and make the row
	 * unclickable; total 5 and uploaded 3 restore the plain label and make it clickable; total 0
	 * always disables it.
	 */
	private void loadWaiverPictureCounts() {
		final DiagnosticsEngine engine = DiagnosticsEngine.getInstance();
		engine.getTotalWaiverPictureItemsCount(String.valueOf(selectedEvent.getId())).subscribe(new ResultObserver<Integer>() {
			@Override
			public void onNext(final Integer total) {
				TextView totalCountText = (TextView) findViewById(R.id.DiagnosticsSendWaiverPictureTotal);
				totalCountText.setText(String.valueOf(total));
				// The total is copied into a final int so the inner observer can compare it with
				// the uploaded count as plain ints.
				final int totalCount = total;
				engine.getUploadedWaiverPictureItemsCount(String.valueOf(selectedEvent.getId())).subscribe(new ResultObserver<Integer>() {
					@Override
					public void onNext(Integer uploadedCount) {
						TextView sendWaiverPictureButtonText = (TextView) findViewById(R.id.DiagnosticsSendWaiverPicture);
						TextView uploadedCountText = (TextView) findViewById(R.id.DiagnosticsSendWaiverPictureUploaded);
						LinearLayout sendWaiverPictureMenuItem = (LinearLayout)findViewById(R.id.DiagnosticsSendWaiverPictureButton);
						uploadedCountText.setText(String.valueOf(uploadedCount));
						if (totalCount == 0 || uploadedCount.intValue() == totalCount) {
							// The contains check stops the suffix from being appended again each
							// time the counts are reloaded.
							String buttonText = String.valueOf(sendWaiverPictureButtonText.getText());
							// The register system has been disabled, not for uploading waiver pictures.
							if (!buttonText.contains(getString(R.string.setting_reload_check_in_system_disabled))) {
								sendWaiverPictureButtonText.setText(buttonText + " " + getString(R.string.setting_reload_check_in_system_disabled));
							}
							sendWaiverPictureMenuItem.setClickable(false);
						} else {
							// Setting the base label string drops any suffix that an earlier load
							// or cache update appended.
							sendWaiverPictureButtonText.setText(getString(R.string.diagnostics_send_picture));
							sendWaiverPictureMenuItem.setClickable(true);
						}
					}

					@Override
					public void onError(Throwable t) {
						// Failures are only logged, so the row keeps whatever text and
						// clickability it had before.
						Logger.debug(DiagnosticActivity.this.getClass(), "Error for get uploaded item count: " + t.getMessage());
					}
				});
			}

			@Override
			public void onError(Throwable t) {
				Logger.debug(DiagnosticActivity.this.getClass(), "Error for get total item count: " + t.getMessage());
			}
		});
	}

	@Override
	protected void updateCacheStatus(RegistrationsCacheStatus status) {
		super.updateCacheStatus(status);
		if(status == RegistrationsCacheStatus.CACHE_STATUS_UPDATING || status == RegistrationsCacheStatus.CACHE_STATUS_INITIATING){
			TextView sendWaiverPictureButtonText = (TextView) findViewById(R.id.DiagnosticsSendWaiverPicture);
			String buttonText = String.valueOf(sendWaiverPictureButtonText.getText());
			// The register system has been disabled, not for uploading waiver pictures.
			if (!buttonText.contains(getString(R.string.setting_reload_check_in_system_disabled))) {
				sendWaiverPictureButtonText.setText(buttonText + " " + getString(R.string.setting_reload_check_in_system_disabled));
			}
			LinearLayout sendWaiverPictureMenuItem = (LinearLayout)findViewById(R.id.DiagnosticsSendWaiverPictureButton);
			sendWaiverPictureMenuItem.setClickable(false);
		} else {
			loadWaiverPictureCounts();
		}
	}

	@Override
	protected boolean shouldCancelOnPause() {
		return false;
	}

	@Override
	protected void setupHeader() {
		super.setupHeader();

		((TextView)findViewById(R.id.header_context_title)).setText(selectedOrganization.getName().toUpperCase());
		findViewById(R.id.header_context_sub_title).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.header_context_sub_title)).setText(selectedEvent.getName().toUpperCase());
		((TextView)findViewById(R.id.header_title)).setText(R.string.diagnostics_title);
		findViewById(R.id.header_left_button).setVisibility(View.GONE);
		findViewById(R.id.header_right_button).setVisibility(View.GONE);

		((TextView)findViewById(R.id.header_date_week)).setText(selectedEvent.getFormattedWeekday());
		((TextView)findViewById(R.id.header_date_day)).setText(selectedEvent.getFormattedDay());
		((TextView)findViewById(R.id.header_date_month)).setText(selectedEvent.getFormattedMonth());
	}

	/***********************************************************************************************
	 Service Methods
	 **********************************************************************************************/

	ServiceInterface getServiceInterface() {
		return OnSiteApplication.getInstance().getService();
	}

	/***********************************************************************************************
	 Activity Lifecycle
	 **********************************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops before any view work if the base onCreate has already started finishing this
		// activity.
		if (isFinishing()) return;
		if(selectedEvent == null) {
			Logger.debug(getClass(), "missing essential param: rootEvent");
			restartApp();
		}
		setupViews();
	}

	/***********************************************************************************************
	 Request Callbacks
	 **********************************************************************************************/

	@Override
	public void requestStarted(int requestId) {
		// All four diagnostic ids share the progress dialog; any other id falls through to the
		// base handling.
		if (requestId == 1024
				|| requestId == 1025
				|| requestId == 1026
				|| requestId == 1027) {
			showProgressDialog(false);
		} else {
			super.requestStarted(requestId);
		}
	}

	@Override
	public void requestSucceeded(int requestId) {
		if (requestId == 1024) {
			dismissProgressDialog();
			OnSiteApplication application = OnSiteApplication.getInstance();
			// The registrations count read from the application's service data is inserted into
			// the localized result format.
			String resultMessage = String.format(getString(R.string.diagnostics_upload_result), application.getServiceData2().getUploadAllRegistrationsCount());
			showResultDialog(getString(R.string.diagnostics_title), resultMessage);
		} else if (requestId == 1025) {
			dismissProgressDialog();
			showResultDialog(getString(R.string.diagnostics_title), getString(R.string.diagnostics_send_log) + " " + getString(R.string.diagnostics_operation_result).toLowerCase() + ".");
		} else if (requestId == 1026) {
			dismissProgressDialog();
			showResultDialog(getString(R.string.diagnostics_title), getString(R.string.diagnostics_send_database) + " " + getString(R.string.diagnostics_operation_result).toLowerCase() + ".");
		} else if (requestId == 1027) {
			dismissProgressDialog();
			// The picture upload shows no result dialog; reloading the counts updates the totals
			// and the row state instead.
			loadWaiverPictureCounts();
		} else {
			super.requestSucceeded(requestId);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void syncProgressUpdated(UploadProgressEvent progressEvent) {
		if (progressDialog != null && progressDialog.isShowing()) {
			final TextView updatePopUpdateTextView = (TextView)progressDialog.findViewById(R.id.tipTextView);
			if (updatePopUpdateTextView != null) {
				int progressInPercentage = progressEvent.getProgressInPercentage();
				updatePopUpdateTextView.setText(progressInPercentage + "%");
			}
		}
	}
}
