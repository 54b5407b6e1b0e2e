/*
 * Adapts the registration waiver screen to check-in. It reads the registration from the check-in
 * model and asks for a signature capture step only when the event's check-in config wants a photo
 * or a fingerprint. The waiver is never skipped. Signing marks the registration's waiver as
 * signed; auto check-in then sets the check-in flag and closes, while a normal check-in returns to
 * check-in detail. Each relaunch carries the auto check-in extra forward.
 */
package com.pelvivio.aps.onsite.activities;

import android.content.Intent;

import com.pelvivio.aps.onsite.autocheckin.AutoCheckIn;
import com.pelvivio.aps.onsite.data.Registration;

public class CheckInWaiverActivity extends RegistrationWaiverActivity {

    private boolean isFromAutoCheckIn() {
        return getIntent().hasExtra("EXTRA_FROM_AUTO_CHECK_IN")
                && getIntent().getBooleanExtra("EXTRA_FROM_AUTO_CHECK_IN", false);
    }

    @Override
    protected void launchSignatureFlow() {
        if (isFromAutoCheckIn()) {
            // In auto check-in, the signature cached by the auto check-in flow is placed on the
            // registration before the base flow runs.
            registration.setWaiverSignature(AutoCheckIn.CacheStore.getSignatureFlow());
        }
        super.launchSignatureFlow();
    }

    @Override
    protected Registration getRegistration() {
        return getCheckInModel2().getRegistrationForCheckIn();
    }

    @Override
    protected boolean requiresSignatureCapture() {
        // Capture is needed if either a registrant photo or a fingerprint signature is enabled for
        // check-in.
        return getConfigModel2().getEventConfig().isTakePictureOfRegistrantForCheckIn()
                || getConfigModel2().getEventConfig().isAllowFingerPrintSignatureForCheckIn();
    }

    @Override
    protected void startSignatureActivity() {
        // The current intent is reused, so its extras travel to the signature screen along with
        // the explicit auto check-in value.
        Intent intent = getIntent();
        intent.setClass(this, CheckInWaiverSignatureActivity.class);
        intent.putExtra("EXTRA_FROM_AUTO_CHECK_IN", isFromAutoCheckIn());
        startActivityForResult(intent, 1);
    }

    @Override
    protected void saveRegistrationToCart() {
        registration.setWaiverSignedCache(true);
        if (isFromAutoCheckIn()) {
            // Auto check-in only sets its flag and closes this screen, with no navigation of its
            // own.
            AutoCheckIn.CheckInFlag.enable();
            finish();
        } else {
            returnToCheckInDetail();
        }
    }

    @Override
    protected boolean shouldSkipWaiver() {
        return false;
    }

    @Override
    protected void reloadWaiver() {
        Intent intent = getIntent();
        intent.setClass(this, this.getClass());
        intent.putExtra("EXTRA_FROM_AUTO_CHECK_IN", isFromAutoCheckIn());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void returnToAddons() {
        // In auto check-in, returning to add-ons does nothing.
        if (!isFromAutoCheckIn()) {
            returnToCheckInDetail();
        }
    }

    private void returnToCheckInDetail() {
        Intent intent = getIntent();
        intent.setClass(this, CheckInDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onSignatureCancelled() {
    }
}
