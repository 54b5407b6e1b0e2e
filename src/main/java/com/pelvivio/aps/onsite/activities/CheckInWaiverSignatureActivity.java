/*
 * Adapts the waiver signature screen to check-in. The registration comes from the check-in model,
 * and head-shot file names are built from the event id and registration id. In auto check-in, a
 * cached head shot is applied when the registration loads. After the photo step, it moves on to
 * fingerprint capture only when the event config allows fingerprint signatures for check-in;
 * otherwise it finishes with its result.
 */
package com.pelvivio.aps.onsite.activities;

import android.content.Intent;

import com.pelvivio.aps.onsite.autocheckin.AutoCheckIn;
import com.pelvivio.aps.onsite.data.Registration;

public class CheckInWaiverSignatureActivity extends RegistrationWaiverSignatureActivity {
    private boolean isFromAutoCheckIn() {
        return getIntent().hasExtra("EXTRA_FROM_AUTO_CHECK_IN")
                && getIntent().getBooleanExtra("EXTRA_FROM_AUTO_CHECK_IN", false);
    }
    @Override
    protected void startFingerPrintCapture() {
        if (getConfigModel2().getEventConfig().isAllowFingerPrintSignatureForCheckIn()) {
            // The current intent is forwarded with the auto check-in value restated, so the
            // capture screen can apply its cached fingerprint.
            Intent intent = getIntent();
            intent.putExtra("EXTRA_FROM_AUTO_CHECK_IN", isFromAutoCheckIn());
            intent.setClass(this, CheckInSignatureCaptureActivity.class);
            startActivityForResult(intent, 3);
        } else {
            finishWithResult();
        }
    }

    @Override
    protected String buildHeadShotFileName() {
        return selectedEvent.getId() + "-" + String.valueOf(registration.getId()) + "-HEAD_SHOOT.JPG";
    }

    @Override
    protected String buildBeforeCompressFileName() {
        return selectedEvent.getId() + "-" + String.valueOf(registration.getId()) + "-HEAD_SHOOT_BEFORE_COMPRESS.PNG";
    }

    @Override
    protected Registration getRegistration() {
        return getCheckInModel2().getRegistrationForCheckIn();
    }

    @Override
    protected void onRegistrationLoaded() {
        if (isFromAutoCheckIn()) {
            String headShot = AutoCheckIn.CacheStore.getHeadShot();
            if (headShot != null) {
                registration.setWaiverHeadShotFileName(headShot);
                // A cached head shot also clears the no-head-shot marker, so the registration is
                // treated as having a photo.
                registration.setWaiverNoHeadShot(false);
            }
        }
    }

    @Override
    protected boolean isTakePictureRequired() {
        return getConfigModel2().getEventConfig().isTakePictureOfRegistrantForCheckIn();
    }
}
