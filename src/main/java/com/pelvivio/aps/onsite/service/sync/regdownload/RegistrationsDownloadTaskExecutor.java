/*
 * Runs download tasks from a shared deque on a fixed pool, with one semaphore permit per pool
 * thread. A dispatcher thread started by the constructor takes a permit, then a task, then submits
 * the task. Permits come back only through releaseSemaphore, so callers must call it once per
 * finished task, or dispatch stops after poolSize tasks. stop interrupts the dispatcher and shuts
 * the pool down, forcing it after a short wait.
 */
package com.pelvivio.aps.onsite.service.sync.regdownload;

import app.log.Logger;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class RegistrationsDownloadTaskExecutor {
    /**
     * Milliseconds that stop waits for running tasks before calling shutdownNow.
     */
    private static final int AWAIT_TIME = 500;

    private Semaphore semaphore;
    private ExecutorService mExecutorService;
    private BlockingDeque<Runnable> mBlockingDeque;
    private Thread mPoolThread;

    public RegistrationsDownloadTaskExecutor(final BlockingDeque<Runnable> blockingDeque, int poolSize) {
        mExecutorService = Executors.newFixedThreadPool(poolSize);
        semaphore = new Semaphore(poolSize);
        mBlockingDeque = blockingDeque;

        mPoolThread = new Thread() {
            public void run() {
                while (!isInterrupted() && !mExecutorService.isShutdown()) {
                    try {
                        // The permit is acquired before taking, so a task leaves the deque only
                        // when a slot is free. An interrupt ends the loop.
                        semaphore.acquire();
                        // Blocks while the deque is empty, holding the permit until a task
                        // arrives.
                        Runnable task = mBlockingDeque.take();
                        mExecutorService.execute(task);
                    } catch (InterruptedException ignore) {
                        Logger.debug(this.getClass(), "caught InterruptedException");
                        break;
                    } catch (RejectedExecutionException ree) {
                        Logger.debug(this.getClass(), "caught RejectedExecutionException: " + ree.getMessage());
                        break;
                    }
                }
            }
        };
        mPoolThread.start();
    }

    /**
     * Returns a permit for a finished task. After shutdown it does nothing, so late callbacks add
     * no permits.
     */
    public synchronized void releaseSemaphore(){
        if (mExecutorService.isShutdown()) return;
        semaphore.release();
    }

    /**
     * Interrupts the dispatcher, then shuts the pool down and waits up to AWAIT_TIME before
     * calling shutdownNow. An interrupt during the wait also leads to shutdownNow, which
     * interrupts running tasks.
     */
    public synchronized void stop() {
        Logger.info(this.getClass(), "stop");

        mPoolThread.interrupt();
        try {
            mExecutorService.shutdown();
            if (!mExecutorService.awaitTermination(AWAIT_TIME, TimeUnit.MILLISECONDS)) {
                mExecutorService.shutdownNow();
            }
        } catch (InterruptedException ignore) {
            Logger.debug(this.getClass(), "awaitTermination interrupted: " + ignore.getMessage());
            mExecutorService.shutdownNow();
        }
    }
}
