/*
 * Buffers signed waiver Ids per registration Id in memory and writes them to local storage in
 * batched registrant transactions for one root event. The parser calls onParserSignedWaiver once
 * per waiver Id. flushToDb is tried only when a registration Id not yet in the cache arrives, so
 * the Ids already cached for one registration always go into the same transaction. After parsing
 * ends, flush forces the final write of whatever remains.
 */
package com.pelvivio.aps.onsite.service.sync.waiver;

import com.pelvivio.aps.onsite.OnSiteApplication;
import com.pelvivio.aps.onsite.service.LocalDataStorageInterface;

import app.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Handle signed waivers LocalDb operations in transaction for performance
 */
class SignedWaiverDbOperation implements SignedWaiversResponseParser.DbSignedWaiverOperation {
    // max records insert in a single transaction
    private static final int MEMORY_CACHE_SIZE = 500;

    /**
     * This value is at least MEMORY_CACHE_SIZE; flush assigns it to mItemCount so that flushToDb
     * passes its count check however few Ids are buffered.
     */
    private static final int FORCE_MEMORY_CACHE_SIZE = 600;

    private String mRootEventId;

    private HashMap<String, List<String>> mMemoryCache;
    private LocalDataStorageInterface mLocalDataStorage;
    /**
     * Counts the waiver Ids buffered since the last completed transaction, across all
     * registrations, not the number of map keys.
     */
    private int mItemCount;

    SignedWaiverDbOperation(String rootEventId) {
        mRootEventId = rootEventId;
        mMemoryCache = new HashMap<>();
        mLocalDataStorage = OnSiteApplication.getInstance().getService().getLocalDataStorage();
        mItemCount = 0;
    }

    private void flushToDb () {
        // For example, with 499 Ids buffered a new registration is simply added; once 500 are
        // buffered, the map is written before the new registration's list is started.
        if (mItemCount < MEMORY_CACHE_SIZE || mMemoryCache.isEmpty()) {
            return; // Avoid insert empty records in DB in transaction
        }
        mLocalDataStorage.startRegistrantsTransaction(mRootEventId);

        Set<String> registrationIds = mMemoryCache.keySet();
        for (String registrationId : registrationIds) {
            List<String> signedWaiverIds = mMemoryCache.get(registrationId);
            // On interrupt the transaction is cancelled while the cache and count are kept as they
            // were, so nothing is cleared.
            if (Thread.currentThread().isInterrupted()) {
                mLocalDataStorage.cancelRegistrantsTransaction(mRootEventId);
                Logger.info(getClass(), "Database insert failed thread interrupted");
                return;
            }
            mLocalDataStorage.updateRegistrationSignedWaiversInTransaction(mRootEventId, registrationId, signedWaiverIds);
        }
        mLocalDataStorage.completeRegistrantsTransaction(mRootEventId);
        mItemCount = 0;
        mMemoryCache.clear();
    }

    @Override
    public void flush() {
        mItemCount = FORCE_MEMORY_CACHE_SIZE;
        flushToDb();
    }

    @Override
    public void onParserSignedWaiver(String registrationId, String signedWaiverId) {
        // Put to memory cache and flush to database every MEMORY_CACHE_SIZE records
        List<String> signedWaiverIds = mMemoryCache.get(registrationId);
        if (null == signedWaiverIds) {
            flushToDb();
            signedWaiverIds = new ArrayList<>();
        }
        signedWaiverIds.add(signedWaiverId);
        mItemCount++;
        mMemoryCache.put(registrationId, signedWaiverIds);
    }

}
