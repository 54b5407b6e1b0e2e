/*
 * Holds the three job queues shared between the code that queues work and the executors: page
 * downloads, page parses and signed-waiver fetches. The enqueue methods add at the tail, and the
 * getters hand out the live deques that the executors drain. Each LinkedBlockingDeque is built
 * without a capacity, so add does not fail for lack of room.
 */
package com.pelvivio.aps.onsite.service.sync.regdownload;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/*
* This class is used store the download or parse job runnable
*/

public class RegistrationsDownloadCache {

    private BlockingDeque<Runnable> downloadRunnableQueue;

    private BlockingDeque<Runnable> parseRunnableQueue;

    private BlockingDeque<Runnable> signedWaiversQueue;

    public RegistrationsDownloadCache() {
        super();
        downloadRunnableQueue = new LinkedBlockingDeque<Runnable>();
        parseRunnableQueue = new LinkedBlockingDeque<Runnable>();
        signedWaiversQueue = new LinkedBlockingDeque<Runnable>();
    }

    public void enqueueSignedWaiversRunnable(Runnable runnable) {
        signedWaiversQueue.add(runnable);
    }

    public void enqueueDownloadRunnable(Runnable runnable) {
        downloadRunnableQueue.add(runnable);
    }

    public void enqueueParseRunnable(Runnable runnable) {
        parseRunnableQueue.add(runnable);
    }

    public BlockingDeque<Runnable> getSignedWaiversQueue() {
        return signedWaiversQueue;
    }

    public BlockingDeque<Runnable> getDownloadRunnableQueue() {
        return downloadRunnableQueue;
    }

    public BlockingDeque<Runnable> getParseRunnableQueue() {
        return parseRunnableQueue;
    }
}
