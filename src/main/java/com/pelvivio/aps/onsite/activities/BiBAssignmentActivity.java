/*
 * Lets staff enter or scan a bib number for the registration being checked in and submit it to the
 * check-in model. The number can be typed and confirmed with the Done action, the Enter key or the
 * assign button, or read from a QR code; every path ends in submitBib. submitBib rejects an empty
 * field with a dialog and finishes at once when the number equals the current one. Otherwise it
 * sends request 10, and the result is RESULT_OK after a successful save or a duplicate-bib dialog
 * after a failure. Each dialog pauses the camera and restarts scanning when dismissed, and back is
 * blocked when bib assignment is required before an automatic check-in.
 */
package com.pelvivio.aps.onsite.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.EventConfig;
import com.pelvivio.aps.onsite.data.Registration;

import app.log.Logger;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

public class BiBAssignmentActivity extends ScanEnabledActivity {

    private EditText bibEditText;

    private Registration registration;

    /**
     * Most recent error dialog; onResume checks it so scanning is not set up under a dialog that
     * is still open.
     */
    private AlertDialog dialog;

    @Override
    protected void setupHeader() {
        super.setupHeader();
        if (!isFromAutoCheckIn()) {
            TextView tv = (TextView) findViewById(R.id.header_context_title);
            tv.setText(this.selectedEvent.getName().toUpperCase());
        } else {
            TextView tv = (TextView) findViewById(R.id.header_context_title);
            Registration registration = this.registration;
            tv.setText(registration.getRegistrationFullNameFirstNameFirst(" ").toUpperCase());
        }
        TextView tv2 = (TextView) findViewById(R.id.header_title);
        tv2.setText(R.string.bib_assignment_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        setContentView(R.layout.bib_assignment_layout);
        // Taken from the check-in model, which is the same object updated in requestSucceeded.
        registration = getCheckInModel().getRegistrationForCheckIn();
        if (this.selectedEvent == null || this.registration == null) {
            Logger.debug(this.getClass(), "missing essential param: rootEvent or reg");
            restartApp();
        }
        bibEditText = (EditText) findViewById(R.id.bibAssignmentBibEditText);
        // Prefills the current bib and puts the cursor at its end, so the operator can edit or
        // confirm it.
        bibEditText.setText(registration.getBibNumber());
        bibEditText.setSelection(bibEditText.getText().length());
        bibEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns false even after submitting, so the default handling of the Done action
                // still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitBib();
                }
                return false;
            }

        });

        bibEditText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    submitBib();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.bibAssignmentAssignButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitBib();
            }

        });
        setupHeader();
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        LinearLayout container = (LinearLayout) findViewById(R.id.bibQrCodeScan);
        // When a dialog is open the container is not attached here; the dialog's OK and cancel
        // handlers restart scanning instead.
        if (this.dialog == null || !this.dialog.isShowing()) {
            setContainer(container);
        }
    }

    private boolean hasBibText() {
        return !TextUtils.isEmpty(bibEditText.getText());
    }

    private EventConfig getRootEventConfig() {
        return getConfigModel().getEventConfig();
    }

    private boolean isFromAutoCheckIn() {
        // True only when the extra is present and set to true.
        return getIntent().hasExtra("EXTRA_FROM_AUTO_CHECK_IN")
                && getIntent().getBooleanExtra("EXTRA_FROM_AUTO_CHECK_IN", false);
    }

    @Override
    protected void onDecodeSuccess(Result result, Bitmap barcode) {
        ParsedResult parsed = ResultParser.parseResult(result);
        Logger.info(this.getClass(), "QR code scan result: " + parsed.getDisplayResult());
        // Carriage returns are removed and the text trimmed, then capped at 29 characters; for
        // example "B1024\r\n" becomes "B1024", and a 40-character code keeps its first 29.
        String resultText = parsed.getDisplayResult().replace("\r", "").trim();
        if (resultText.length() > 29) {
            resultText = resultText.substring(0, 29);
        }
        bibEditText.setText(resultText);
        bibEditText.setSelection(resultText.length());
        // A successful scan submits at once, without waiting for the operator to confirm.
        submitBib();
    }

    @Override
    protected void stopPreview() {
        // Also hides the QR area so the layout collapses around the text field.
        super.stopPreview();
        LinearLayout qrCodeContainer = (LinearLayout) findViewById(R.id.bibQrCodeScan);
        qrCodeContainer.setVisibility(View.GONE);
    }

    private void submitBib() {
        if (!hasBibText()) {
            // The camera is paused while the dialog is up, and either closing path calls
            // startScanning again.
            pauseCamera();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.bib_assignment_error_title);
            StringBuffer sb = new StringBuffer();
            sb.append(getString(R.string.registration_validation_msg_prefix));
            sb.append(" ");
            sb.append(getString(R.string.bib_assignment_bib_prompt));
            builder.setMessage(sb);
            // Set OK button listener
            builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    startScanning();
                }

            });
            // Set dismiss listener
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    startScanning();
                }

            });
            dialog = builder.create();
            dialog.show();
        } else {
            String bibStr = bibEditText.getText().toString().trim();
            // The comparison ignores case after trimming; for example a stored "a12" and typed
            // "A12 " count as the same bib, and no request is sent.
            if (bibStr.equalsIgnoreCase(registration.getBibNumber())) {
                // same bib, nothing to submit
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            } else {
                // Request code 10 is the one requestSucceeded and requestFailed look for.
                getCheckInModel().submitBibAssignment(this, bibStr, 10);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing only when all three hold: opened from auto check-in, the event uses
        // bib numbers, and it requires one before check-in. Otherwise the screen closes with
        // RESULT_CANCELED.
        if (isFromAutoCheckIn() && getRootEventConfig().isUseBibNum()
                && getRootEventConfig().isRequireBibNumAssignedBeforeCheckin()) {
            // required to assign BIB number
            return;
        }
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void requestSucceeded(int action) {
        super.requestSucceeded(action);
        if (action == 10) {
            // update registration
            registration.setBibNumber(bibEditText.getText().toString().trim());
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        }

    }

    @Override
    public void requestFailed(int reason, int action) {
        // Every failure of request 10, whatever its reason, shows the duplicate-bib message after
        // dismissing the progress dialog; other actions go to the base handler.
        if (action == 10) {
            pauseCamera();
            this.dismissProgressDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.bib_assignment_bib_dup);
            // Set OK button listener
            builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    startScanning();
                }

            });
            // Set dismiss listener
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    startScanning();
                }

            });
            dialog = builder.create();
            dialog.show();
        } else {
            super.requestFailed(reason, action);
        }
    }
}
