/*
 * Runnable that parses one downloaded page's saved response bytes and writes the registrations to
 * the local database in batches. The parser callbacks buffer each registration with its JSON. When
 * the buffer reaches the batch size, it is written in one transaction and
 * PARSER_AND_SAVE_DB_UPDATE is posted with the batch count, or PARSER_AND_SAVE_DB_FAILED if the
 * write was interrupted. At the end, leftover entries are flushed and COMPLETED is posted on a
 * successful parse, or FAILED otherwise. The handler can therefore receive several messages for
 * one operation.
 */
package com.pelvivio.aps.onsite.service.sync.regparser;

import android.os.Handler;
import android.os.Message;

import com.pelvivio.aps.onsite.service.LocalDataStorageInterface;
import com.pelvivio.aps.onsite.service.database.LocalRegistration;
import com.pelvivio.aps.onsite.service.sync.regdownload.RegistrationsDownloadOperation;

import app.log.Logger;

import java.util.ArrayList;

/*
 * RegistrationsParseRunnable class parse and save downloaded data to db in the same thread
 */
public class RegistrationsParseRunnable implements Runnable {

	/**
	 * Message.what codes for the handler; Message.obj carries the operation, and update messages
	 * put the saved batch count in arg1.
	 */
	public final static int PARSER_AND_SAVE_DB_UPDATE = 103;
	public final static int PARSER_AND_SAVE_DB_FAILED = 104;
	public final static int PARSER_AND_SAVE_DB_COMPLETED = 105;

	// the number that calls a DB batch update
	private static int batchWriteToDbSize = 50;

	private String mEventId;
	private Handler mHandle;
	/**
	 * Parallel buffers: entry i of mRegistrationsJSON is the serialized form of entry i of
	 * mRegistrations.
	 */
	private ArrayList<LocalRegistration> mRegistrations = new ArrayList<>();
	private ArrayList<String> mRegistrationsJSON = new ArrayList<>();
	private LocalDataStorageInterface mLocalDataStorage; // local DB
	private RegistrationsDownloadOperation mOperation;

	public RegistrationsParseRunnable(String eventId, LocalDataStorageInterface localDataStorage,
			RegistrationsDownloadOperation operation, Handler handler) {
		mOperation = operation;
		mHandle = handler;
		mEventId = eventId;
		mLocalDataStorage = localDataStorage;
	}

	/*
	 * Notify the handler with fail message
	 */
	protected void callBackParserSaveDbFailed(RegistrationsDownloadOperation operation) {
		Message failMessage = Message.obtain();
		if (failMessage == null) {
			failMessage = new Message();
		}

		failMessage.what = PARSER_AND_SAVE_DB_FAILED;
		failMessage.obj = operation;
		mHandle.sendMessage(failMessage);
	}

	/*
	 * Notify the handler with complete message
	 */
	protected void callBackParserSaveDbCompleted(RegistrationsDownloadOperation operation) {
		Message completeMessage = Message.obtain();
		if (completeMessage == null) {
			completeMessage = new Message();
		}

		completeMessage.what = PARSER_AND_SAVE_DB_COMPLETED;
		completeMessage.obj = operation;
		mHandle.sendMessage(completeMessage);
	}

	/*
	 * Notify the handler with update message
	 */
	protected void callBackParserSaveDbUpdate(RegistrationsDownloadOperation operation, int processedAmount) {
		Message updatedMessage = Message.obtain();
		if (updatedMessage == null) {
			updatedMessage = new Message();
		}

		updatedMessage.what = PARSER_AND_SAVE_DB_UPDATE;
		updatedMessage.obj = operation;
		// arg1 carries only the size of the batch just saved, not a running total.
		updatedMessage.arg1 = processedAmount;
		mHandle.sendMessage(updatedMessage);
	}

	/*
	 * parse the downloaded registrations and save them to database in batches
	 */
	@Override
	public void run() {
		RegistrationsForOfflineParser registrationsParser = new RegistrationsForOfflineParser
				(new RegistrationsForOfflineParser.RegistrationsBodyParserListener() {

					@Override
					public void registrationParseUpdate(LocalRegistration registration, String json) {
						mRegistrations.add(registration);
						mRegistrationsJSON.add(json);

						// call DB update here
						if (mRegistrations.size() >= batchWriteToDbSize) {
							// Batches flush at 50. For example, 120 registrations flush here at 50
							// and 100, each posting an update with arg1 50; the last 20 are
							// flushed at completion.
							callDataUpdate();
						}
					}

					private void callDataUpdate() {
						if (saveToDb(mRegistrations, mRegistrationsJSON)) {
							// The size is read before the lists are replaced below, so arg1
							// matches the saved batch.
							callBackParserSaveDbUpdate(mOperation, mRegistrations.size());
						} else {
							callBackParserSaveDbFailed(mOperation);
						}

						// Fresh lists are used whether the save succeeded or failed, so a failed
						// batch is dropped rather than retried.
						mRegistrations = new ArrayList<>();
						mRegistrationsJSON = new ArrayList<>();
					}

					private boolean saveToDb(ArrayList<LocalRegistration> registrations, ArrayList<String> registrationsJSON) {
						// One transaction per batch. If the thread is interrupted mid-batch, the
						// transaction is cancelled, nothing from that batch is completed, and
						// false is returned.
						mLocalDataStorage.startRegistrantsTransaction(mEventId);

						int index = 0;

						for (LocalRegistration reg : registrations) {
							// Break out of transaction if thread has been interrupted
							if (Thread.currentThread().isInterrupted()) {
								mLocalDataStorage.cancelRegistrantsTransaction(mEventId);
								Logger.info(getClass(), "Database insert failed thread interrupted");

								return false;
							}

							// The running index pairs each registration with its JSON from the
							// parallel list.
							mLocalDataStorage.updateRegistrationInTransaction(mEventId, reg, registrationsJSON.get(index));
							index++;
						}

						mLocalDataStorage.completeRegistrantsTransaction(mEventId);
						return true;
					}

					@Override
					public void registrationParseCompleted(boolean success) {
						if (success) {
							// final update
							if (mRegistrations.size() > 0) {
								// Flushes the final partial batch, which is smaller than 50 and
								// was never reached by the size check.
								callDataUpdate();
								Logger.info(getClass(),
										"parse Registrations completed, startIndex: " + mOperation.getStartIndex());
							}

							// Posted after the final flush even if that flush itself posted a
							// failure.
							callBackParserSaveDbCompleted(mOperation);
						} else {
							callBackParserSaveDbFailed(mOperation);
						}
					}
				});

		Logger.info(getClass(), "parse Registrations, startIndex: " + mOperation.getStartIndex());
		// The response bytes are stored on the operation. Null bytes make the parser report
		// failure, which posts PARSER_AND_SAVE_DB_FAILED.
		registrationsParser.parseResponseBodyPart(mOperation.getResponseBytes());
	}
}
