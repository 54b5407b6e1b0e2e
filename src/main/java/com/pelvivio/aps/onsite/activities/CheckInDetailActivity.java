/*
 * Shows one registration's check-in details and lets staff check it in, undo a check-in, assign a
 * bib, confirm waivers and open related screens. onCreate sets the layout and calls bindViews,
 * which finds the views, reads the registration from the check-in model and attaches every
 * listener. onResume reads the registration again, rebinds all views through bindAllDetails and,
 * in fast check-in mode, tries to check in at once. Check-in, un-check-in and add-on loading run
 * asynchronously under request codes 1014, 1020 and 1013, and their results return through
 * requestSucceeded and requestFailed, which navigate or rebind. The registration field, its
 * waiver-signed cache and the waiver radio group form the shared state that the click handlers and
 * the block-reason check read.
 */
package com.pelvivio.aps.onsite.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.CustomContentLabel;
import com.pelvivio.aps.onsite.data.CustomContentValue;
import com.pelvivio.aps.onsite.data.EventConfig;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.RegistrationWaiver;
import com.pelvivio.aps.onsite.data.checkinSearchDisplay.RegistrationStatus;
import com.pelvivio.aps.onsite.util.font.ActiveFontIcons;
import com.joanzapata.iconify.IconDrawable;

import app.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class
        CheckInDetailActivity extends OnSiteBaseActivity {
    /**
     * Set in bindViews and again on each onResume from the check-in model. The listeners, the
     * layout callback and the submit methods read this field when they run, not a value captured
     * when they were attached.
     */
    private Registration registration;
    private TextView registrantNameText;
    private TextView teamNameText;
    private TextView emailText;
    private TextView dobText;
    private TextView divisionText;
    private TextView waveText;
    private TextView membershipText;
    private TextView eventDescriptionText;
    private View tShirtImage;
    private TextView tShirtLabel;
    private TextView bibNumberText;
    private RadioGroup waiverRadioGroup;
    private TextView assignBibButtonText;
    private TextView headerRightButton;

    private TextView contentBlock1Text;
    private TextView contentBlock2Text;

    /**
     * Set to true only when request 1014 succeeds. After that, onResume skips both rebinding and
     * the fast check-in attempt, so coming back to this screen does not submit a second check-in.
     */
    boolean checkInSubmitted = false;

    /**
     * Holds a custom content id with its label and value text. showCustomContent builds at most
     * two of these and asks each one to format itself for a fixed slot id.
     */
    private class CustomContentPair {
        private long contentId;
        private String label;
        private String value;
        /**
         * Returns null unless the pair's id equals the requested id. A usable label gives "label:
         * value", or "label: " when the value is null, empty or the literal text "null". For
         * example, label "Club" with value "Tri" gives "Club: Tri". Without a usable label, the
         * raw value is returned, or "" when the value is null.
         */
        private String formatForId(long id) {
            if (contentId != id) {
                return null;
            }
            String formatted;
            if (label != null && !label.equals("null") && label.length() != 0) {
                formatted = label + (value != null && !value.equals("null") && value.length() != 0
                        ? (": " + value)
                        : ": ");
            } else {
                formatted = value != null ? value : "";
            }
            return formatted;
        }
        private  CustomContentPair(long id, String inLabel, String inValue){
            contentId=id;
            label=inLabel;
            value=inValue;
        }
    }

    /**
     * True when digital signing is turned off or when no unsigned waivers remain. The Yes radio
     * handler opens the waiver screen only when this returns false.
     */
    private boolean needsWaiverReview() {
        return skipsDigitalWaivers() || hasNoUnsignedWaivers();
    }

    // Opens the fulfillment screen or the addon list screen based on configuration.
    private void openAddonsOrMerchandise(){
        Intent intent;
        if (!getConfigModel2().isMerchandiseFulfillmentEnabled()) {
            intent = new Intent(this, AddonListViewActivity.class);
        } else {
            intent = new Intent(this, CheckInMerchandiseFulfillmentActivity.class);
        }
        startActivity(intent);
    }

    /**
     * Reuses the intent that started this screen, so its extras go along to the waiver screen.
     * FLAG_ACTIVITY_CLEAR_TOP brings forward an existing instance of that activity and removes the
     * activities above it.
     */
    private void openWaiverActivity() {
        Intent intent = getIntent();
        intent.setClass(this, CheckInWaiverActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Perform checkin, warning first if bib number or waivers are missing.
     */
    private void attemptCheckIn() {
        // Code 0 submits directly. Codes 1 and 2 first show a warning dialog with the same title.
        int blockReason = CheckInDetailActivity.this.getCheckInBlockReason(registration);
        if (blockReason != 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.check_in_incomplete_warning_title);
            // A strictly required item is missing: the dialog's only button dismisses it, so no
            // check-in happens from here.
            if (blockReason == 1) {
                builder.setMessage(R.string.check_in_incomplete_warning_message_both_invalid);
                builder.setNegativeButton(R.string.dialog_button_ok, null);
            } else if (blockReason == 2) {
                // An optional item is missing: Cancel dismisses the dialog, while OK submits the
                // check-in anyway.
                builder.setMessage(R.string.check_in_incomplete_warning_message_both_optional);
                builder.setNegativeButton(R.string.dialog_button_cancel, null);
                builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CheckInDetailActivity.this.submitCheckIn();
                    }
                });
            }
            builder.create().show();
        } else {
            submitCheckIn();
        }
    }

    /**
     * Perform uncheckin after confirmation.
     */
    private void confirmUnCheckIn() {
        // The check-in is undone only through the positive button. Cancel just closes the dialog,
        // and request 1020 is sent only after that confirmation.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(R.string.check_in_un_check_in_warning_title);
        builder.setMessage(R.string.check_in_un_check_in_warning_message);
        builder.setPositiveButton(R.string.check_in_un_check_in_warning_un_check_in_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CheckInDetailActivity.this.submitUnCheckIn();
                    }
                });
        builder.setNegativeButton(R.string.dialog_button_cancel, null);
        builder.create().show();
    }

    /**
     * @return 0 if check in may proceed, 1 if a strictly required item is missing,
     * 2 if an optionally required item is missing
     */
    private int getCheckInBlockReason(Registration r) {
        // The strict checks run before the optional ones, so a strict failure returns 1 even when
        // an optional item is also missing. For example, with fast check-in off and bib numbers
        // required and strongly required, an empty bib gives 1. With the bib required but not
        // strongly required, a bib of "null" gives 2. In fast mode the result is always 0.
        int blockReason = 0;
        final boolean isFastCheckInEnabled = getEventConfig2().isFastCheckIn();
        // Requirements are not evaluated in fast check in mode.
        if (!isFastCheckInEnabled && (isBibRequiredBeforeCheckin() || isWaiverCheckEnabled())) {
            // The waiver part reads the radio group, not the registration, so it follows whatever
            // the user has selected on screen.
            if ((isStrongBibRequired() && !hasValidBibNumber(r)) || (isStrongWaiverRequired() && !isWaiverSelectionYes())) {
                blockReason = 1;
            } else if ((isBibRequiredBeforeCheckin() && !hasValidBibNumber(r)) || (isWaiverCheckEnabled() && !isWaiverSelectionYes())) {
                blockReason = 2;
            }
        }
        return blockReason;
    }

    /**
     * Joins the localized division label, a space and the division. It is called only when the
     * division is not empty.
     */
    private String getDivisionText(Registration r) {
        String div = getResources().getString(R.string.event_division);
        div += " " + r.getDivision();
        return div;
    }

    private String getWaveText(Registration wave) {
        String waveName = getResources().getString(R.string.check_in_detail_wave);
        waveName += " " + wave.getWave();
        return waveName;
    }

    /**
     * Asks the registration model afresh on every call. The returned list must not be null,
     * because isEmpty is called on it directly.
     */
    private boolean hasNoUnsignedWaivers() {
        List<RegistrationWaiver> unsignedWaivers = getUnsignedWaivers();
        boolean isEmpty = unsignedWaivers.isEmpty();
        return isEmpty;
    }

    // Checks if digital waiver review and signing is turned off.
    private boolean skipsDigitalWaivers() {
        EventConfig eventConfig = getEventConfig2();
        final boolean skip = !eventConfig.isAllowReviewAndSignDigitalWaivers();
        return skip;
    }

    /**
     * Passes the event and registration ids as strings, together with the registration's waivers
     * and the waiver ids already signed. It needs both registration and selectedEvent to be set.
     */
    private List<RegistrationWaiver> getUnsignedWaivers() {
        List<Long> signatureWaiverIds = registration.getSignatureWaiverIds();
        return OnSiteApplication.getInstance().getModelManager().getRegistrationModel()
                .getUnSignedWaivers(String.valueOf(selectedEvent.getId()), String.valueOf(registration.getId()),
                        registration.getWaivers(), signatureWaiverIds);
    }

    /**
     * Runs the base back handling directly and skips this class's onBackPressed override. The
     * complete-check-in button therefore leaves the screen without calling clearBiometricData.
     */
    private void callSuperBack(){
        super.onBackPressed();
    }

    /**
     * Called from onBackPressed before the screen closes.
     */
    private void clearBiometricData() {
        registration.deleteHeadShootAndFingerPrint();
    }



    /**
     * Reuses the launch intent, so its extras are forwarded to the completed screen.
     */
    private void openCheckInCompleted() {
        Intent intent = getIntent();
        intent.setClass(CheckInDetailActivity.this, CheckInCompletedActivity.class);
        startActivity(intent);
    }

    /**
     * Request code 1013 is matched in both requestSucceeded and requestFailed, and both lead to
     * openAddonsOrMerchandise. The add-on screen therefore opens whether or not loading succeeds.
     */
    private void loadAddons(String regId) {
        getCheckInModel2().getDetailRegistrationAsync(this, regId,
                1013);
    }

    /**
     * Joins the membership label string, a space and the membership snapshot.
     */
    private String getUsatText(Registration r) {
        String membership = getResources().getString(R.string.check_in_detail_usat);
        membership += " " + r.getMembershipSnapshot();
        return membership;
    }

    /**
     * Team, wave and membership are made visible only when their values are non-empty, and this
     * method never hides them again. Division, by contrast, is switched between visible and gone.
     * The team, wave, membership, shirt size and bib getters must not return null, since equals is
     * called on each result.
     */
    private void bindRegistrationDetails(Registration r) {
        registrantNameText.setText(r.getRegistrationFullName(", "));
        if (!r.getTeamName().equals("")) {
            teamNameText.setVisibility(View.VISIBLE);
            teamNameText.setText(r.getTeamName());
        }
        emailText.setText(r.getEmailAddress());
        dobText.setText(r.getDobString());
        if (!TextUtils.isEmpty(r.getDivision())) {
            divisionText.setVisibility(View.VISIBLE);
            divisionText.setText(getDivisionText(r));
        } else {
            divisionText.setVisibility(View.GONE);
        }
        if (!r.getWave().equals("")) {
            waveText.setVisibility(View.VISIBLE);
            waveText.setText(getWaveText(r));
        }
        if (!r.getMembershipSnapshot().equals("")) {
            membershipText.setVisibility(View.VISIBLE);
            membershipText.setText(getUsatText(r));
        }
        String category = r.getCategory();
        String priceType = r.getPriceType();
        eventDescriptionText.setText(category + " - " + priceType);
        // INVISIBLE rather than GONE keeps the shirt image's space in the layout when there is no
        // size.
        if (!r.getTeeShirtSize().equals("")) {
            tShirtLabel.setText(r.getTeeShirtSize().toUpperCase());
            tShirtImage.setVisibility(View.VISIBLE);
        } else {
            tShirtLabel.setText("");
            tShirtImage.setVisibility(View.INVISIBLE);
        }
        // An empty bib only resets the button label to "assign". Any bib text already shown stays
        // in place.
        if (r.getBibNumber().equals("")) {
            assignBibButtonText.setText(R.string.check_in_detail_assign);
        } else {
            showBibNumber(r.getBibNumber());
        }
    }

    /**
     * Clears biometric data before the normal back navigation.
     */
    @Override
    public void onBackPressed() {
        clearBiometricData();
        super.onBackPressed();
    }

    /**
     * When offline, the register button is disabled and relabelled, and the header edit button is
     * hidden. Going online reverses all three changes.
     */
    private void updateRegisterButton() {
        TextView registerButton =(TextView) findViewById(R.id.checkInCompleteRegisterButton);
        if (!OnSiteApplication.isOnline()) {
            registerButton.setText(R.string.event_home_registration_na);
            registerButton.setEnabled(false);
            headerRightButton.setVisibility(View.GONE);
        } else {
            registerButton.setText(R.string.event_home_registration);
            registerButton.setEnabled(true);
            headerRightButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called at the end of bindViews, after headerRightButton has been found. It always shows the
     * edit button, and a later refreshNetworkState can hide it while offline.
     */
    @Override
    protected void setupHeader() {
        super.setupHeader();
        TextView contextTitle = (TextView) findViewById(R.id.header_context_title);
        contextTitle.setText(selectedEvent.getName().toUpperCase());
        final TextView headerTitle = (TextView) findViewById(R.id.header_title);
        headerTitle.setText(R.string.check_in_detail_title);
        headerRightButton.setVisibility(View.VISIBLE);
        headerRightButton.setBackgroundResource(R.drawable.header_edit_bg);
    }

    /**
     * Refreshes the register and header buttons each time the base class reports a change in
     * network state.
     */
    @Override
    protected void refreshNetworkState() {
        super.refreshNetworkState();
        updateRegisterButton();
    }

    /**
     * Every configuration check goes through this method and reads the config model on each call,
     * with no local copy.
     */
    EventConfig getEventConfig2() {
        return (getConfigModel2().getEventConfig());
    }

    boolean isBibRequiredBeforeCheckin() {
        final boolean requireBibBeforeCheckin = getEventConfig2().isRequireBibNumAssignedBeforeCheckin();
        return requireBibBeforeCheckin;
    }

    boolean isStrongBibRequired() {
        final boolean requiredBibNum = getEventConfig2().isStrongRequireBibNum();
        return requiredBibNum;
    }

    /**
     * Request code 10 is the bib assignment screen started from the bib button. On RESULT_OK, the
     * bib is shown again from the registration field. Other codes and results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 10) {
                showBibNumber(registration.getBibNumber());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops here if the base class has already begun finishing the activity, so no layout is
        // set and no views are bound.
        if (isFinishing()) return;
        if (selectedEvent == null) {
            restartToEventHome();
            return;
        }
        setContentView(R.layout.check_in_detail_layout);
        bindViews();
    }

    /**
     * Reads the registration from the check-in model again, so the screen shows the model's
     * current registration after returning from another screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (selectedEvent == null) {
            return;
        }
        Registration r = getCheckInModel2().getRegistrationForCheckIn();
        registration = r;
        if (!checkInSubmitted) {
            bindAllDetails(r);
            // In fast mode getCheckInBlockReason returns 0, so this submits directly, and
            // submitCheckIn still drops unconfirmed registrations.
            if (!registration.isCheckedIn() && getEventConfig2().isFastCheckIn()) {
                attemptCheckIn();
            }
        }
    }

    /**
     * Rejects a null bib, an empty bib and the literal text "null".
     */
    boolean hasValidBibNumber(Registration r) {
        boolean hasValidBibNum = (r.getBibNumber() != null
                && !r.getBibNumber().equals("")
                && !r.getBibNumber().equals("null"));
        return hasValidBibNum;
    }

    /**
     * Reads the event's waiver check setting. This decides whether a "No" waiver selection can
     * block or warn at check-in.
     */
    boolean isWaiverCheckEnabled() {
        boolean hasValidBibNum = getEventConfig2().isWaiverCheck();
        return hasValidBibNum;
    }

    /**
     * Only failures of the add-on load (1013) are handled here. Every other failure goes to the
     * base class.
     */
    @Override
    public void requestFailed(int reason, int requestCode) {
        Logger.debug(getClass(), "Request failed received reason: " + reason +
                "action: " + requestCode);
        // Continue to the addon screens even when loading the addons failed.
        if (requestCode == 1013) {
            openAddonsOrMerchandise();
        } else {
            super.requestFailed(reason, requestCode);
        }
    }

    /**
     * The base class handles each success first. Then 1014 marks the check-in as submitted and
     * opens the completed screen, 1020 clears the checked-in flag locally and rebinds so the
     * check-in button returns, and 1013 opens the add-on screen.
     */
    @Override
    public void requestSucceeded(int requestId) {
        super.requestSucceeded(requestId);
        if (requestId == 1014) {
            checkInSubmitted = true;
            openCheckInCompleted();
        } else if (requestId == 1020) {
            registration.setCheckedIn(false);
            bindAllDetails(registration);
        } else if (requestId == 1013) {
            openAddonsOrMerchandise();
        }
    }

    /**
     * The status bar and the already-checked-in button group are shown when the registration is
     * unconfirmed or checked in. The un-check-in button appears only when it is checked in. For
     * example, an unconfirmed registration that is not checked in shows the status bar but neither
     * check-in nor un-check-in button.
     */
    private void updateStatusViews(Registration r) {
        View statusView = findViewById(R.id.registration_status);
        if (!r.isConfirmedStatus() || r.isCheckedIn()) {
            statusView.setVisibility(View.VISIBLE);
            updateRegistrationStatus(r);

            findViewById(R.id.checkInDetailCheckInButton).setVisibility(View.GONE);
            findViewById(R.id.checkInDetailAlreadyCheckInButtonGroup).setVisibility(View.VISIBLE);
        } else {
            statusView.setVisibility(View.GONE);
            findViewById(R.id.checkInDetailCheckInButton).setVisibility(View.VISIBLE);
            findViewById(R.id.checkInDetailAlreadyCheckInButtonGroup).setVisibility(View.GONE);
        }

        if (r.isCheckedIn()) {
            findViewById(R.id.checkInDetailUnCheckInButton).setVisibility(View.VISIBLE);
            findViewById(R.id.checkInDetailViewUnCheckInDivider)
                    .setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.checkInDetailUnCheckInButton).setVisibility(View.GONE);
            findViewById(R.id.checkInDetailViewUnCheckInDivider)
                    .setVisibility(View.GONE);
        }
    }

    /**
     * Rebinds text fields, waiver selection and lock state, status views and custom content from
     * one registration. It is used on resume and after a successful un-check-in.
     */
    private void bindAllDetails(Registration r) {
        bindRegistrationDetails(r);
        updateWaiverSelection(r);
        updateStatusViews(r);
        showCustomContent(r);
    }
    
    // Check in is only submitted for confirmed registrations.
    private void submitCheckIn() {
        if (!registration.isConfirmedStatus()) {
            return;
        }
        // Sends the cached waiver flag with the request. The result comes back as request 1014.
        boolean waiverSignedCache = registration.isWaiverSignedCache();
        getCheckInModel2().submitCheckInAsync(this, waiverSignedCache, 1014);
    }
    
    /**
     * waiverChanged is true only when the cache says signed and the registration says not signed.
     * Cache true with signed false gives true, and cache false always gives false.
     */
    private void submitUnCheckIn() {
        boolean waiverChanged = registration.isWaiverSignedCache()!=registration.isWaiverSigned()
                &&registration.isWaiverSignedCache();
        getCheckInModel2().submitUncheckInAsync(this, waiverChanged, 1020);
    }

    boolean isStrongWaiverRequired() {
        boolean requiredWaiver = getEventConfig2().isStrongRequireWaivers();
        return requiredWaiver;
    }

    /**
     * Any id other than radioNo counts as yes, including -1 when nothing is selected.
     */
    boolean isWaiverSelectionYes() {
        return waiverRadioGroup.getCheckedRadioButtonId() != R.id.radioNo;
    }

    /**
     * Finds the views first, because the listeners and setupHeader use them. If no registration is
     * available, it restarts to event home and returns early, which leaves the waiver, add-on,
     * register, un-check-in and header listeners unset and skips setupHeader.
     */
    private void bindViews() {
        registrantNameText = (TextView)
                findViewById(R.id.checkInDetailRegistrantName);
        teamNameText = (TextView)
                findViewById(R.id.checkInDetailRegistrantTeamName);
        emailText = (TextView)
                findViewById(R.id.checkInDetailRegistrantEmail);
        dobText = (TextView)
                findViewById(R.id.checkInDetailRegistrantDOB);
        divisionText = (TextView)
                findViewById(R.id.checkInDetailRegistrantDivision);
        waveText = (TextView)
                findViewById(R.id.checkInDetailRegistrantWave);
        membershipText = (TextView)
                findViewById(R.id.checkInDetailRegistrantMembership);
        eventDescriptionText = (TextView)
                findViewById(R.id.checkInDetailRegistrantEventDescription);
        tShirtImage =
                findViewById(R.id.t_shirt_img);
        tShirtLabel = (TextView)
                findViewById(R.id.t_shirt_label);
        bibNumberText = (TextView)
                findViewById(R.id.checkInDetailRegistrantBib);
        assignBibButtonText =
                (TextView) findViewById(R.id.checkInAssignBiBButtonText);
        headerRightButton =
                (TextView) findViewById(R.id.header_right_button);
        contentBlock1Text = (TextView)
                findViewById(R.id.checkInDetailRegistrantContentBlock1);
        contentBlock2Text = (TextView)
                findViewById(R.id.checkInDetailRegistrantContentBlock2);

        // Shrink the T-shirt label text when the size name is long.
        ViewTreeObserver vto = tShirtLabel.getViewTreeObserver();
        // Runs on every global layout pass and reads the registration field at that moment. Only
        // shirt size names longer than 15 characters are resized.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (registration.getTeeShirtSize().length() > 15) {
                    int tShirtWidth = tShirtLabel.getWidth();
                    float textSize = computeTextSize(registration.getTeeShirtSize(), tShirtWidth);
                    tShirtLabel.setTextSize(textSize);
                }
            }
        });
        View bibButton = findViewById(R.id.checkInAssignBiBButton);
        // With bib numbers turned off, both the bib text and the assign button are hidden and no
        // click handler is attached.
        if (getEventConfig2().isUseBibNum()) {
            bibButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CheckInDetailActivity.this, BiBAssignmentActivity.class);
                    startActivityForResult(intent, 10);
                }
            });
        } else {
            bibNumberText.setVisibility(View.GONE);
            bibButton.setVisibility(View.GONE);
        }

        findViewById(R.id.checkInViewQuestionButton).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CheckInDetailActivity.this, QuestionsAndAnswersActivity.class);
                        startActivity(intent);
                    }
                });
        findViewById(R.id.checkInViewAddonsButton).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        loadAddons(String.valueOf(registration.getId()));
                    }
                });

        findViewById(R.id.checkInDetailCheckInButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptCheckIn();
            }
        });

        // Reads the registration before the waiver group is set up, because the initial selection
        // depends on it.
        registration = getCheckInModel2().getRegistrationForCheckIn();
        if (registration == null) {
            Logger.debug(getClass(), "missing essential param: reg or regId");
            restartToEventHome();
            return;
        }

        waiverRadioGroup = (RadioGroup) findViewById(R.id.checkInWaiverSignedRadioGroup);

        // Uses the same rule as updateWaiverSelection. It runs before the change listener is
        // attached, so setting the initial selection does not trigger that listener.
        if (registration.isAllWaiversSigned()
                || (registration.isWaiverSignedCache() && hasNoUnsignedWaivers())) {
            waiverRadioGroup.check(R.id.radioYes);
        } else {
            waiverRadioGroup.check(R.id.radioNo);
        }

        waiverRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Choosing No only clears the cached flag. The lock state of the controls is left
                // unchanged.
                if (checkedId == R.id.radioNo) {
                    registration.setWaiverSignedCache(false);
                } else if (checkedId == R.id.radioYes) {
                    // When digital signing is on and unsigned waivers remain, Yes opens the waiver
                    // screen instead of marking the waivers signed here.
                    if (!needsWaiverReview()) {
                        openWaiverActivity();
                    } else {
                        // Mark all unsigned waivers as signed when digital signing is turned off.
                        if (skipsDigitalWaivers()) {
                            // The unsigned waiver ids are added between onWaiverSignatureCancel
                            // and onWaiverSignatureDone, in that order. Nothing is recorded when
                            // the list is null or empty.
                            List<RegistrationWaiver> unsignedWaivers = getUnsignedWaivers();
                            if (unsignedWaivers != null && !unsignedWaivers.isEmpty()) {
                                registration.onWaiverSignatureCancel();
                                for (RegistrationWaiver waiver : unsignedWaivers) {
                                    registration.addSignatureWaiverId(waiver.getId());
                                }
                                registration.onWaiverSignatureDone();
                            }
                        }
                        registration.setWaiverSignedCache(true);
                        registration.setAllWaiverSigned(true);
                    }
                    // After the else branch, allWaiversSigned is true, so canChangeWaivers returns
                    // true and the controls lock.
                    setWaiverViewsEnabled(canChangeWaivers(registration));
                }
            }
        });

        // Hide if no addons.
        if (!registration.hasPurchasedAddons()) {
            View addonButton = findViewById(R.id.checkInViewAddonsButton);
            addonButton.setVisibility(View.GONE);
            View addonDivider = findViewById(R.id.checkInViewAddonsDivider);
            addonDivider.setVisibility(View.GONE);
        }

        findViewById(R.id.checkInCompleteRegisterButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEventHomeRegister();
            }
        });

        // Leaves through callSuperBack, so biometric data is kept on this path.
        findViewById(R.id.checkInCompleteCheckinButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckInDetailActivity.this.callSuperBack();
            }
        });

        findViewById(R.id.checkInDetailUnCheckInButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmUnCheckIn();
            }
        });
        headerRightButton
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openRegistrationUpdate();
                    }
                });
        setupHeader();
    }

    /**
     * Builds a fresh intent, so this screen's extras are not passed on. The boolean extra asks
     * event home to jump to registration, and CLEAR_TOP returns to an existing event home
     * instance.
     */
    private void openEventHomeRegister() {
        Intent intent = new Intent();
        intent.setClass(CheckInDetailActivity.this, EventHomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXTRA_JUMP_TO_REGISTER", true);
        startActivity(intent);
    }

    /**
     * Builds a fresh intent with no extras. The update screen has to take the registration from
     * elsewhere.
     */
    private void openRegistrationUpdate() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(this, RegistrationUpdateActivity.class);
        startActivity(intent);
    }

    /**
     * @return a text size between 9 and 16 at which half of the text fits into four fifths of the width
     */
    private float computeTextSize(String text, int width) {
        // Only the first half of the text is measured, using integer division, so a 17-character
        // name measures 8 characters.
        String halfText = text.substring(0, text.length() / 2);

        Paint paint = new Paint();
        float sizeOfScale = getResources().getDisplayMetrics().density;
        float textLastSize = 16;
        float textLength = 0;
        // For example, a 200 px width becomes 160 px. If half the text measures 7.5 px per
        // text-size unit and the density is 2, sizes 16 down to 11 fail, because 15 × 11 = 165 >
        // 160. Size 10 fits at 150, so 10 is returned.
        width =  width * 4 / 5;

        paint.setTextSize(textLastSize);
        textLength = paint.measureText(halfText);
        while (true) {
            // 9 is the floor: the loop stops there even if the text still does not fit.
            if (textLastSize <= 9) {
                break;
            }

            if ((textLength * sizeOfScale) <= width) {
                break;
            }
            textLastSize --;
            if (textLastSize <= 9) {
                textLastSize = 9;
                break;
            }
            paint.setTextSize(textLastSize);
            textLength = paint.measureText(halfText);
        }
        return textLastSize;
    }

    /**
     * @param toggle true disables the waiver controls, false enables them
     */
    private void setWaiverViewsEnabled(boolean toggle) {
        // The child indexes assume the radio group has at least two children, the Yes and No
        // buttons.
        if (toggle) {
            Logger.info(getClass(), "waivers is disabled.");
            waiverRadioGroup.setEnabled(false);
            waiverRadioGroup.getChildAt(0).setClickable(false);
            waiverRadioGroup.getChildAt(1).setClickable(false);
            waiverRadioGroup.setClickable(false);
        } else {
            Logger.info(getClass(), "waivers is still enabled.");
            waiverRadioGroup.setEnabled(true);
            waiverRadioGroup.getChildAt(0).setClickable(true);
            waiverRadioGroup.getChildAt(1).setClickable(true);
            waiverRadioGroup.setClickable(true);
        }
    }

    /**
     * Sets Yes when all waivers are signed, or when the cache says signed and none remain
     * unsigned. Otherwise it sets No, and then applies the lock state.
     */
    private void updateWaiverSelection(Registration r) {

        if (r.isAllWaiversSigned()
                || (r.isWaiverSignedCache() && hasNoUnsignedWaivers())) {
            waiverRadioGroup.check(R.id.radioYes);
        } else {
            waiverRadioGroup.check(R.id.radioNo);
        }
        setWaiverViewsEnabled(canChangeWaivers(r));
    }

    /**
     * @return true when the waiver controls should be disabled
     */
    private boolean canChangeWaivers(Registration registration) {
        // For example, a confirmed registration that is not checked in, with unsigned waivers and
        // a false cache, gives false, so the controls stay usable.
        return !registration.isConfirmedStatus()
                || registration.isCheckedIn()
                || registration.isAllWaiversSigned()
                || (registration.isWaiverSignedCache()
                && hasNoUnsignedWaivers());
    }

    /**
     * Shows the bib and changes the button label from assign to change.
     */
    private void showBibNumber(String bibNumber) {
        bibNumberText.setText(bibNumber);
        assignBibButtonText.setText(R.string.check_in_detail_change);
    }

    private void showCustomContent(Registration r) {
        // Returns early when labels or values are null or empty, leaving both content blocks as
        // they were.
        List<CustomContentLabel> labels = selectedEvent.getCustomContentLabels();
        List<CustomContentValue> values = r.getCustomContentValues();
        if (labels == null || labels.isEmpty() || values == null || values.isEmpty()) {
            return;
        }
        List<CustomContentPair> pairs = new ArrayList<CustomContentPair>();
        // Labels and values are paired by list position, and at most two positions are read.
        for (int pairIndex = 0; pairIndex < Math.min(2, Math.min(labels.size(), values.size())); ++pairIndex) {
            // When the ids match, or the value's id is 0, the label's id is used. When a label has
            // its own, different id, that position is dropped, which moves a later pair to index
            // 0. For example, label ids 3 and 2 with value ids 1 and 2 keep only the second pair.
            // It then sits at index 0, and formatForId(1) returns null for it.
            if ((labels.get(pairIndex).getId() != values.get(pairIndex).getId()) && (values.get(pairIndex).getId() != 0)) {
                // Ids differ: use the value's id only when the label has none.
                if (labels.get(pairIndex).getId() == 0) {
                    pairs.add(
                            new CustomContentPair(values.get(pairIndex).getId(),
                                    labels.get(pairIndex).getName(),values.get(pairIndex).getValue())
                    );
                }
            } else {
                pairs.add(
                        new CustomContentPair(labels.get(pairIndex).getId(),
                                labels.get(pairIndex).getName(),values.get(pairIndex).getValue())
                );
            }
        }
        // The first pair is shown only if its id is 1 and the second only if its id is 2; any
        // other id, or a missing pair, leaves the block as it was.
        String ft1=pairs.size() > 0 ? pairs.get(0).formatForId(1) : null;
        String ft2=pairs.size() > 1 ? pairs.get(1).formatForId(2) : null;
        if (ft1!=null&&ft1.length()!=0) {
            contentBlock1Text.setText(ft1);
            contentBlock1Text.setVisibility(View.VISIBLE);
        }
        if (ft2!=null&&ft2.length()!=0) {
            contentBlock2Text.setText(ft2);
            contentBlock2Text.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A checked-in registration gets the check icon. Otherwise it gets the info icon, and the bib
     * text takes the status color on a gray bib background. getRegStatus must not return null,
     * because its color and tip are read directly.
     */
    private void updateRegistrationStatus(Registration r) {
        RegistrationStatus status = r.getRegStatus();
        IconDrawable iconDrawable;
        if (r.isCheckedIn()) {
            iconDrawable = new IconDrawable(this, ActiveFontIcons.ic_check_r)
                    .colorRes(R.color.v3_white);
        } else {
            iconDrawable = new IconDrawable(this, ActiveFontIcons.ic_info_r)
                    .colorRes(R.color.v3_white);
            bibNumberText.setTextColor(status.getBackgroundColor());
            bibNumberText.setBackgroundResource(R.drawable.ic_bib_small_gray);
        }
        ((ImageView) findViewById(R.id.registration_status_icon))
                .setImageDrawable(iconDrawable);
        findViewById(R.id.registration_status).setBackgroundColor(
                status.getBackgroundColor());
        ((TextView) findViewById(R.id.registration_status_tip))
                .setText(status.getTipString());
    }
}
