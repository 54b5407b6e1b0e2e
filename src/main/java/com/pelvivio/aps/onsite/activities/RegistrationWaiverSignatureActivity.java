/*
 * Collects a typed waiver signature and, when the event config asks for a registrant photo, a head
 * shot, for one registration taken from the shopping cart. Camera work goes through inherited
 * BaseCameraActivity calls: a first take or retake tap opens the preview, and a second captures to
 * a temporary PNG. onPictureSaved decodes that PNG, shows it and writes a JPEG whose name is
 * stored on the registration. Every change to the signature, the no-photo checkbox or the preview
 * state runs refreshViews, which sets the buttons from that shared state. Continue either starts
 * the fingerprint screen for request code 3 and finishes when it returns OK, or finishes at once
 * with RESULT_OK.
 */
package com.pelvivio.aps.onsite.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.ShoppingCart;
import com.pelvivio.aps.onsite.util.HeadShootImageHelper;

import app.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RegistrationWaiverSignatureActivity extends BaseCameraActivity {
    CheckBox noSelfieCheckBox;
    ImageView selfieImageView;
    EditText signatureEditor;
    TextView takeSelfieButton;
    TextView retakeSelfieButton;
    TextView continueButton;

    Registration registration;
    AlertDialog permissionDialog;
    /**
     * Set only when the user taps OK on the camera-permission dialog, so markCameraUnavailable
     * stops showing it for the rest of this activity instance.
     */
    boolean permissionDialogAcknowledged;
    LinearLayout cameraPreviewContainer;
    /**
     * Set in onCreate when the registration had no head shot, fingerprint or signature yet, so
     * backing out wipes whatever this screen captured instead of keeping a partial waiver.
     */
    boolean discardOnBack = false;

    /**
     * Target of the raw capture, set in startSelfieCapture just before takePhoto and read and then
     * deleted in onPictureSaved.
     */
    private File beforeCompressFile;

    /**
     * Two-step capture: if no preview is running, the first call only opens it, and the next call,
     * made while previewing, takes the photo.
     */
    private void startSelfieCapture() {
        if (previewing) {
            beforeCompressFile = new File(getEventModel2().getWaiverImageDirectoryFile(), buildBeforeCompressFileName());
            takePhoto(beforeCompressFile);
        } else {
            showCameraPreview();
        }
    }

    private void refreshViews() {
        updateContinueButton();
        updateRetakeButton();
        updateTakeSelfieButton();
    }

    /**
     * Continue is enabled only with a non-empty signature, canContinue true and no preview
     * running. It is hidden while previewing and otherwise shown but disabled. For example, with
     * signature "Jane", photos required, no opt-out and no saved head shot, it stays visible and
     * disabled.
     */
    private void updateContinueButton() {
        if (hasSignature() && canContinue() && !previewing) {
            continueButton.setEnabled(true);
            continueButton.setVisibility(View.VISIBLE);
        } else {
            continueButton.setEnabled(false);
            if (previewing) {
                continueButton.setVisibility(View.GONE);
            } else {
                continueButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fills the editor from the stored signature and puts the cursor at its end. The watcher then
     * copies every edit back onto the registration and refreshes the buttons, so their state
     * follows the typing.
     */
    private void setupSignatureEditor() {
        if (! TextUtils.isEmpty(registration.getWaiverSignature())) {
            signatureEditor.setText(registration.getWaiverSignature());
            registration.setWaiverSignature(registration.getWaiverSignature());
        }

        signatureEditor.setText(registration.getWaiverSignature());
        signatureEditor.setSelection(registration.getWaiverSignature().length());
        signatureEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String signature = editable.toString();

                if (signature != null) {
                    registration.setWaiverSignature(signature);
                }

                refreshViews();
            }
        });
    }

    /**
     * Does nothing when the event does not require a photo. Opting out resets the camera and shows
     * the placeholder. With no saved file name it opens the preview, and otherwise it loads the
     * saved JPEG. setChecked fires the checkbox listener only when the value changes, so the
     * listener calling back here does not loop.
     */
    private void refreshHeadShot() {
        if (!isTakePictureRequired()) {
            return;
        }

        if (!registration.isWaiverNoHeadShot()) {
            if (TextUtils.isEmpty(registration.getWaiverHeadShotFileName())) {
                showCameraPreview();
            } else {
                loadSavedHeadShot(registration.getWaiverHeadShotFileName());
            }
        } else {
            resetCamera();
            showSelfiePlaceholder();
        }

        refreshViews();

        noSelfieCheckBox.setChecked(registration.isWaiverNoHeadShot());
    }

    /**
     * Retake is shown only when not previewing, photos are required, the registrant has not opted
     * out and a head shot file name is recorded.
     */
    private void updateRetakeButton() {
        if (previewing) {
            retakeSelfieButton.setVisibility(View.INVISIBLE);
        } else if(!isTakePictureRequired()) {
            retakeSelfieButton.setVisibility(View.INVISIBLE);
        } else if (registration.isWaiverNoHeadShot()) {
            retakeSelfieButton.setVisibility(View.INVISIBLE);
        } else if (!TextUtils.isEmpty(registration.getWaiverHeadShotFileName())) {
            retakeSelfieButton.setVisibility(View.VISIBLE);
        } else {
            retakeSelfieButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Acts as the counterpart of the continue button: it is hidden once continuing is allowed, and
     * otherwise it is shown only while the preview runs, where a tap captures the photo.
     */
    private void updateTakeSelfieButton() {
        if (hasSignature() && canContinue() && !previewing) {
            takeSelfieButton.setEnabled(false);
            takeSelfieButton.setVisibility(View.GONE);
        } else {
            takeSelfieButton.setEnabled(true);
            if (previewing) {
                takeSelfieButton.setVisibility(View.VISIBLE);
            } else {
                takeSelfieButton.setVisibility(View.GONE);
            }
        }
    }

    private int getRegistrationIndex() {
        Bundle bundle = getIntent().getExtras();

        // Falls back to -1 when the extra is absent, but getRegistration reads this only after
        // hasExtra confirms the key.
        return bundle.getInt("EXTRA_REGISTRATION_INDEX", -1);
    }

    private boolean hasSignature() {
        return !TextUtils.isEmpty(registration.getWaiverSignature());
    }

    /**
     * Allows continuing when photos are not required, when the registrant opted out, when the
     * inherited permissionDenied flag is set, or when a head shot file name is recorded.
     */
    private boolean canContinue() {
        if (!isTakePictureRequired()) {
            return true;
        }

        if (registration.isWaiverNoHeadShot()) {
            return true;
        } else {
            return permissionDenied || !TextUtils.isEmpty(registration.getWaiverHeadShotFileName());
        }
    }

    private void onContinueClicked(View view) {
        onContinueSelected();
    }

    private void onContinueSelected() {
        startFingerPrintCapture();

        // Still runs after finish() is requested inside startFingerPrintCapture, because finish()
        // does not leave this method, so an opted-out registration always ends with an empty head
        // shot name.
        if (registration.isWaiverNoHeadShot()) {
            registration.setWaiverHeadShotFileName("");
        }
    }

    private void showSelfiePlaceholder() {
        selfieImageView.setVisibility(View.VISIBLE);
        selfieImageView.setImageResource(R.drawable.icon_camera);
    }

    /**
     * Writes the bitmap as a JPEG at quality 50 into the waiver image directory and records the
     * file name. The name is cleared when the bitmap is null or the file cannot be opened. Because
     * the name is fixed per registrant, a retake truncates and overwrites the earlier file.
     */
    private void saveHeadShot(Bitmap bitmap) {
        if (bitmap != null) {
            File outputFile = new File(getEventModel2().getWaiverImageDirectoryFile(), buildHeadShotFileName());
            FileOutputStream fos = null;

            try {

                fos = new FileOutputStream(outputFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                registration.setWaiverHeadShotFileName(buildHeadShotFileName());

            } catch (FileNotFoundException e) {
                registration.setWaiverHeadShotFileName("");
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Logger.error(this.getClass(), "CloseFileOutputStreamError", e);
                    }
                }
            }
        } else {
            registration.setWaiverHeadShotFileName("");
        }
    }

    private void initViews() {
        signatureEditor = (EditText) findViewById(R.id.registrationWaiverDigitalSignatureEditor);
        // Set up before the other views are found, so the stored signature is already in place
        // when the final refreshViews reads it.
        setupSignatureEditor();

        continueButton = (TextView) findViewById(R.id.signatureAndSelfieContinueButton);
        noSelfieCheckBox = (CheckBox) findViewById(R.id.noSelfieCheckBox);
        retakeSelfieButton = (TextView) findViewById(R.id.retakeSelfieButtonPrompt);
        takeSelfieButton = (TextView)findViewById(R.id.signatureAndSelfieTakeButton);

        cameraPreviewContainer = (LinearLayout) findViewById(R.id.cameraPreviewContainer);
        selfieImageView = (ImageView) findViewById(R.id.takeSelfieButtonImage);

        // When photos are not required, the whole head shot group is hidden, while canContinue and
        // the other checks skip photo rules for the same case.
        if(!isTakePictureRequired()){
            findViewById(R.id.registrationWaiverHeadShootGroup).setVisibility(View.INVISIBLE);
        }

        noSelfieCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is stored first because refreshHeadShot and refreshViews both read it.
                registration.setWaiverNoHeadShot(isChecked);

                refreshHeadShot();
                refreshViews();
            }
        });

        retakeSelfieButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSelfieCapture();
            }
        });

        takeSelfieButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSelfieCapture();
            }
        });

        continueButton.setOnClickListener(this::onContinueClicked);

        refreshViews();
    }

    private void loadCapturedPhoto(File file) {
        HeadShootImageHelper imageHelper = new HeadShootImageHelper();

        // Asks the helper for a 400 by 400 decode and passes the camera's orientation so it can be
        // applied to the image.
        Bitmap headShot = imageHelper.decodeImageFileWithOrientation(file.getAbsolutePath(), 400 , 400, cameraInfo.orientation);

        showHeadShot(headShot);

        // Saved after showing, so the screen shows the decoded image even if the file write fails.
        saveHeadShot(headShot);
    }

    private void showHeadShot(Bitmap headShot) {
        if (headShot != null) {
            selfieImageView.setImageBitmap(headShot);
            selfieImageView.setVisibility(View.VISIBLE);
        }
    }

    private void loadSavedHeadShot(String headShotFileName) {
        File file = new File(getEventModel2().getWaiverImageDirectoryFile(), headShotFileName);
        // decodeFile yields null for a missing or unreadable file, and showHeadShot then leaves
        // the current image unchanged.
        Bitmap headShot = BitmapFactory.decodeFile(file.getAbsolutePath());

        showHeadShot(headShot);
    }

    private void showCameraPreview() {
        selfieImageView.setVisibility(View.GONE);
        cameraPreviewContainer.setVisibility(View.VISIBLE);

        initPreview(cameraPreviewContainer);
    }

    /**
     * Reuses this activity's own intent, so its extras such as the registration index carry over
     * to the fingerprint screen. Request code 3 is what onActivityResult matches.
     */
    protected void startFingerPrintCapture() {
        if (getConfigModel2().getEventConfig().isAllowFingerPrintSignature()) {
            Intent intent = getIntent();
            intent.setClass(this, RegistrationSignatureCaptureActivity.class);
            startActivityForResult(intent, 3);
        } else {
            finishWithResult();
        }
    }

    @Override
    protected void setupHeader() {
        super.setupHeader();

        //Header title
        String eventName = getString(R.string.registration_waiver_title).toUpperCase();
        ((TextView) findViewById(R.id.header_title)).setText(eventName);
        findViewById(R.id.header_context_sub_title).setVisibility(View.VISIBLE);
        findViewById(R.id.header_context_sub_title).setVisibility(View.GONE);
    }

    @Override
    protected void markCameraUnavailable() {
        super.markCameraUnavailable();

        // Hides the whole photo group before refreshing, and shows the dialog only until the user
        // acknowledges it.
        findViewById(R.id.registrationWaiverHeadShootGroup).setVisibility(View.INVISIBLE);
        refreshViews();

        if (! permissionDialogAcknowledged) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.registration_waiver_camera_permission_disabled));
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    permissionDialogAcknowledged = true;
                }
            });

            permissionDialog = builder.create();
            permissionDialog.show();
        }
    }

    @Override
    protected void onPreviewClosed() {
        super.onPreviewClosed();

        selfieImageView.setVisibility(View.VISIBLE);
        cameraPreviewContainer.setVisibility(View.GONE);

        refreshViews();
    }

    @Override
    protected void onPictureSaved(File file) {
        // Works from beforeCompressFile, the target chosen in startSelfieCapture. Only a failed
        // delete of it is logged. The following refreshHeadShot then finds the new file name and
        // reloads the saved JPEG.
        resetCamera();

        loadCapturedPhoto(beforeCompressFile);

        if (!beforeCompressFile.delete()) {
            Logger.debug(this.getClass(), "delete file failed: " + beforeCompressFile.getAbsolutePath());
        }

        refreshHeadShot();
        refreshViews();
    }

    @Override
    protected void onCameraFailed() {
        super.onCameraFailed();

        cameraPreviewContainer.setVisibility(View.GONE);
        selfieImageView.setVisibility(View.VISIBLE);

        // Hidden here because the camera failed.
        retakeSelfieButton.setVisibility(View.INVISIBLE);

        refreshViews();
    }

    @Override
    protected void onPreviewStarted() {
        super.onPreviewStarted();

        findViewById(R.id.registrationWaiverHeadShootGroup).setVisibility(View.VISIBLE);
        refreshViews();
    }

    @Override
    protected void onCameraReset() {
        super.onCameraReset();

        cameraPreviewContainer.setVisibility(View.GONE);
    }

    protected String buildHeadShotFileName() {
        // Joins the event id, the registration's full name built with "_" as separator and a fixed
        // suffix, so each registrant of an event has one head shot file.
        return selectedEvent.getId() + "-" + registration.getRegistrationFullName("_") + "-" + "HEAD_SHOOT" + ".JPG";
    }

    protected String buildBeforeCompressFileName() {
        // Shared by every registrant of the event, since it holds only a single capture at a time
        // and is deleted once decoded.
        return selectedEvent.getId() + "-" + "-" + "HEAD_SHOOT_BEFORE_COMPRESS" + ".PNG";
    }

    /**
     * With a registration index extra, the registration comes from the cart's list at that index,
     * otherwise from the cart's working registration.
     */
    protected Registration getRegistration() {
        if (getIntent().hasExtra("EXTRA_REGISTRATION_INDEX")) {
            return ShoppingCart.getInstance().getRegistrations().get(getRegistrationIndex());
        } else {
            return ShoppingCart.getInstance().getWorkingRegistration();
        }
    }

    protected boolean isTakePictureRequired() {
        return getConfigModel2().getEventConfig().isTakePictureOfRegistrant();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fingerprint file name is the last path segment of the returned data URI. A null
        // intent leaves the old name in place, and the activity still finishes with OK.
        if (resultCode == RESULT_OK && requestCode == 3) {
            if (data != null) {
                registration.setWaiverFingerPrintFileName(data.getData().getLastPathSegment());
            }

            finishWithResult();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Only a registration that was empty when this screen opened is wiped, so back never
        // clears an earlier finished waiver.
        if (discardOnBack) {
            registration.deleteHeadShootAndFingerPrint();
            registration.setWaiverSignature("");
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signature_and_selfie_layout);

        registration = getRegistration();

        // Without a registration the app restarts and onCreate returns before any view is set up.
        if (registration == null) {
            Logger.debug(getClass(), "missing essential param: registration");
            restartApp();
            return;
        } else {
            onRegistrationLoaded();
        }

        // Checked before initViews so it reflects the registration as it was on arrival, before
        // any typing.
        if (TextUtils.isEmpty(registration.getWaiverHeadShotFileName())
                && TextUtils.isEmpty(registration.getWaiverFingerPrintFileName())
                && TextUtils.isEmpty(registration.getWaiverSignature())
        ) {
            discardOnBack = true;
        }

        initViews();
        setupHeader();
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, for example after the fingerprint activity or a
        // permission prompt, so the photo and buttons match the registration again. A dialog still
        // showing is cancelled, but it is not marked as acknowledged.
        refreshHeadShot();
        refreshViews();

        AlertDialog permissionDialog = this.permissionDialog;
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.cancel();
        }

        super.onResume();
    }

    protected void finishWithResult() {
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Empty hook, called right after the registration is loaded and before views are set up.
     */
    protected void onRegistrationLoaded() {
    }
}
