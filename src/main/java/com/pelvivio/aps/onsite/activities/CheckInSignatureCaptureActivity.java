/*
 * Adapts the registration signature capture screen to check-in: the registration comes from the
 * check-in model, and the fingerprint file is named after the event id and registration id. In
 * auto check-in, a cached fingerprint file name is applied to the registration during setup when
 * one exists.
 */
package com.pelvivio.aps.onsite.activities;

import com.pelvivio.aps.onsite.autocheckin.AutoCheckIn;
import com.pelvivio.aps.onsite.data.Registration;

public class CheckInSignatureCaptureActivity extends RegistrationSignatureCaptureActivity {
    private boolean isFromAutoCheckIn() {
        return getIntent().hasExtra("EXTRA_FROM_AUTO_CHECK_IN")
                && getIntent().getBooleanExtra("EXTRA_FROM_AUTO_CHECK_IN", false);
    }

    @Override
    protected String buildFingerPrintFileName() {
        return selectedEvent.getId() + "-" + String.valueOf(registration.getId()) + "-FINGER_PRINT.PNG";
    }

    @Override
    protected Registration resolveRegistration() {
        return getCheckInModel2().getRegistrationForCheckIn();
    }

    @Override
    protected void onExtraSetup() {
        if (isFromAutoCheckIn()) {
            String fingerPrint = AutoCheckIn.CacheStore.getFingerPrint();
            if (fingerPrint != null) {
                registration.setWaiverFingerPrintFileName(fingerPrint);
            }
        }
    }
}
