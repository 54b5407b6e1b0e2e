/*
 * Drives an automatic check-in for the first registration queued for it. It may start a
 * waiver-signing screen, then a bib-assignment screen, and it submits the check-in once neither
 * screen is needed. autoCheckIn starts the flow, and the host activity must pass each activity
 * result back to handleResult, which continues with the next step under request codes 1 and 2.
 * CacheStore keeps signature-flow, fingerprint and head-shot strings in preferences only while the
 * event enables auto check-in, and it is cleared right before each submission. CheckInFlag is
 * static process-wide state that lets handleResult carry on after a non-OK result.
 */
package com.pelvivio.aps.onsite.autocheckin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.activities.BiBAssignmentActivity;
import com.pelvivio.aps.onsite.activities.CheckInWaiverActivity;
import com.pelvivio.aps.onsite.data.EventConfig;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.RegistrationWaiver;
import com.pelvivio.aps.onsite.data.RootEvent;
import com.pelvivio.aps.onsite.service.OnSiteServiceRequestListener;
import com.pelvivio.aps.onsite.service.model.AgencyModel;
import com.pelvivio.aps.onsite.service.model.CheckInModel.CheckInModel;
import com.pelvivio.aps.onsite.service.model.ModelManager;

import app.log.Logger;
import app.prefs.Prefs;
import app.prefs.PrefsStore;

import java.util.List;

public class AutoCheckIn {

	/**
	 * Read once at construction. A null config makes every requirement check false and makes
	 * autoCheckIn return 2.
	 */
	private final EventConfig eventConfig;

	public AutoCheckIn() {
		eventConfig = modelManager().getConfigModel().getEventConfig();
	}

	private AgencyModel agencyModel() {
		return modelManager().getAgencyModel();
	}

	private CheckInModel checkInModel() {
		return modelManager().getCheckInModel();
	}

	private static ModelManager modelManager() {
		return OnSiteApplication.getInstance().getModelManager();
	}

	/**
	 * Asks the registration model for the unsigned waivers of the registration under check-in,
	 * scoped to the selected root event; both ids are passed as strings.
	 */
	private List<RegistrationWaiver> unsignedWaivers() {
		Registration reg = checkInModel().getRegistrationForCheckIn();
		RootEvent selectedEvent = agencyModel().getSelectedRootEvent();
		List<Long> signatureWaiverIds = reg.getSignatureWaiverIds();
		List<RegistrationWaiver> unsignedWaivers = OnSiteApplication.getInstance().getModelManager()
				.getRegistrationModel()
				.getUnSignedWaivers(String.valueOf(selectedEvent.getId()), String.valueOf(reg.getId()),
						reg.getWaivers(), signatureWaiverIds);
		return unsignedWaivers;
	}

	private boolean noUnsignedWaivers() {
		return unsignedWaivers().isEmpty();
	}

	private boolean isBibAssignmentOptional() {
		return !isBibAssignmentRequired();
	}

	/**
	 * Required only when the config both uses bib numbers and demands them before check-in; a null
	 * config means not required.
	 */
	private boolean isBibAssignmentRequired() {
		return eventConfig != null
				&& (eventConfig.isUseBibNum() && eventConfig.isRequireBibNumAssignedBeforeCheckin());
	}

	/**
	 * All three conditions must hold; the unsigned-waiver list is queried last, only after both
	 * config flags pass.
	 */
	private boolean isWaiverSigningRequired() {
		return eventConfig != null
				&& eventConfig.isStrongRequireWaivers()
				&& eventConfig.isAllowReviewAndSignDigitalWaivers()
				&& !noUnsignedWaivers();
	}

	/**
	 * Resets CheckInFlag before launching anything, so a later non-OK result ends the flow unless
	 * the flag is enabled again.
	 */
	private void runCheckInSteps(Activity context, OnSiteServiceRequestListener listener) {
		CheckInFlag.disable();
		// Waiver signing first, then bib assignment; submit only when neither screen was started
		if (!launchWaiverSigning(context) && !launchBibAssignment(context)) {
			submitCheckIn(listener);
		}
	}

	/**
	 * Cached capture data is cleared before the request goes out. The signed state is re-read at
	 * submit time, so waivers signed on the waiver screen count.
	 */
	private void submitCheckIn(OnSiteServiceRequestListener listener) {
		CacheStore.clearAll();
		boolean allSigned = noUnsignedWaivers();
		checkInModel().submitCheckInAsync(listener, allSigned, 3);
	}

	/**
	 * Returns true when the screen was started, so callers stop and wait for its result under
	 * request code 2.
	 */
	private boolean launchBibAssignment(Activity context) {
		if (isBibAssignmentOptional()) {
			return false;
		}
		Intent intent = new Intent(context, BiBAssignmentActivity.class);
		intent.putExtra("EXTRA_FROM_AUTO_CHECK_IN", true);
		context.startActivityForResult(intent, 2);
		return true;
	}

	/**
	 * Returns true when the screen was started, so callers stop and wait for its result under
	 * request code 1.
	 */
	private boolean launchWaiverSigning(Activity context) {
		if (!isWaiverSigningRequired()) {
			return false;
		}
		Intent intent = new Intent(context, CheckInWaiverActivity.class);
		intent.putExtra("EXTRA_FROM_AUTO_CHECK_IN", true);
		context.startActivityForResult(intent, 1);
		return true;
	}

	/**
	 * A non-OK result ends the flow with false unless CheckInFlag is enabled. Code 1 (waiver
	 * screen done) goes on to bib assignment or submits, and code 2 (bib screen done) submits. Any
	 * other code does nothing but still returns true.
	 */
	public boolean handleResult(Activity context, OnSiteServiceRequestListener listener, int requestCode, int result) {
		if (Activity.RESULT_OK != result && !CheckInFlag.isEnabled()) {
			return false;
		}
		switch (requestCode) {
		case 1:
			if (!launchBibAssignment(context)) {
				submitCheckIn(listener);
			}
			break;
		case 2:
			submitCheckIn(listener);
			break;
		default:
			break;

		}
		return true;
	}

	/**
	 * Returns 1 when the first queued registration was selected and its steps started, 3 when auto
	 * check-in is on but nothing is queued, and 2 when auto check-in is off or there is no config.
	 */
	public int autoCheckIn(Activity context, OnSiteServiceRequestListener listener) {
		if (eventConfig != null && eventConfig.isAutoCheckIn()) {
			List<Registration> regs = checkInModel().getRegsForAutoCheckIn();
			if (regs.size() > 0) {
				checkInModel().setRegForAutoCheckInByIndex(0);
				runCheckInSteps(context, listener);
				return 1;
			}
			return 3;
		}
		return 2;
	}

	public static class CacheStore {

		public static void clearAll() {
			clearSignatureFlow();
			clearHeadShot();
			clearFingerPrint();
		}

		private static void clearEntry(String key) {
			PrefsStore dao = openDao();
			if (dao != null) {
				dao.remove(key);
				Logger.info(CacheStore.class, "clear " + key);
			}
		}

		private static void clearSignatureFlow() {
			clearEntry("cache-signature-auto-check-in-flow");
		}

		private static void clearFingerPrint() {
			clearEntry("cache-waiver-finger-print");
		}

		private static void clearHeadShot() {
			clearEntry("cache-waiver-head-shot");
		}

		private static Context getContext() {
			return OnSiteApplication.getInstance();
		}

		/**
		 * Returns null whenever the current config is missing or has auto check-in off, even if a
		 * value is stored.
		 */
		private static String getEntry(String key) {
			EventConfig eventConfig = modelManager().getConfigModel().getEventConfig();
			if (eventConfig == null || !eventConfig.isAutoCheckIn()) {
				return null;
			}
			PrefsStore dao = openDao();
			if (dao != null) {
				return dao.getString(key);
			}
			return null;
		}

		/**
		 * A new store is created on every call from the application instance; a null context makes
		 * the caller skip its read or write.
		 */
		private static PrefsStore openDao() {
			Context context = getContext();
			if (context == null) {
				Logger.debug(CacheStore.class, "Null context to create dao.");
				return null;
			}
			return Prefs.create(context);
		}

		public static String getSignatureFlow() {
			return getEntry("cache-signature-auto-check-in-flow");
		}

		public static String getFingerPrint() {
			return getEntry("cache-waiver-finger-print");
		}

		public static String getHeadShot() {
			return getEntry("cache-waiver-head-shot");
		}

		/**
		 * Null or empty values are ignored, so they never replace a stored entry; writes also need
		 * auto check-in enabled.
		 */
		private static void putEntry(String key, String value) {
			if (value == null || value.length() == 0) {
				return;
			}
			EventConfig eventConfig = modelManager().getConfigModel().getEventConfig();
			if (eventConfig == null || !eventConfig.isAutoCheckIn()) {
				return;
			}
			PrefsStore dao = openDao();
			if (dao != null) {
				dao.putString(key, value);
				Logger.info(CacheStore.class, "save " + key + " by " + value);
			}
		}

		public static void saveSignatureFlow(String value) {
			putEntry("cache-signature-auto-check-in-flow", value);
		}

		public static void saveFingerPrint(String value) {
			putEntry("cache-waiver-finger-print", value);
		}

		public static void saveHeadShot(String value) {
			putEntry("cache-waiver-head-shot", value);
		}
	}

	public static class CheckInFlag {
		/**
		 * Static, so a single value is shared by every AutoCheckIn instance in the process.
		 */
		private static boolean enabled = false;

		public static void enable() {
			enabled = true;
		}

		public static boolean isEnabled() {
			return enabled;
		}

		public static void disable() {
			enabled = false;
		}

	}
}
