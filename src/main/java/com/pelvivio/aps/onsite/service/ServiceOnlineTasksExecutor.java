/*
 * Runs queued runnables one after another, each on a new thread at maximum priority, and moves
 * through the queue by reacting to the events they post. start() posts a started result and
 * launches the head of the list after registering on the EventBus. A what 3 event whose action
 * matches the head removes it and launches the next task, and an empty list posts overall success
 * and unregisters. A matching what 2 event clears the queue, unregisters and forwards the error,
 * while what 100 timing events are forwarded as they arrive. Listeners receive every outcome as an
 * OnSiteServiceRequestResultEvent tagged with requestCode.
 */
package com.pelvivio.aps.onsite.service;

import app.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ServiceOnlineTasksExecutor {
    protected static final String TAG = ServiceOnlineTasksExecutor.class.getSimpleName();

    protected Thread thread;
    /**
     * Set by start() and cleared when the queue ends in success or error; it is a plain field read
     * by isActive() from other threads.
     */
    boolean isOngoing = false;
    int requestCode;
    /**
     * The head is the task currently running, and it is removed only when its success event
     * arrives.
     */
    List<Runnable> runnableList;


     public ServiceOnlineTasksExecutor(int requestCode) {
         Logger.info(getClass(), TAG + " Constructor called");
         this.requestCode = requestCode;
         runnableList = new ArrayList<>();
         Logger.info(getClass(), TAG + " Constructor finished");
     }

     public void addRunnable(Runnable runnableTask){
        runnableList.add(runnableTask);
     }

    public boolean isActive() {
        return isOngoing;
    }

    // what: 3 = success, 2 = error, 100 = timing report
    @Subscribe(threadMode = ThreadMode.POSTING)
    public synchronized void onThreadMessage(ServiceOnlineTaskEvent msg) {
        // Runs on the posting worker thread. For example, with the queue [A with action "x", B], a
        // what 3 event with action "x" removes A and starts B's thread from inside A's thread.
        if (msg.what == 3) {

            if(runnableList.get(0) instanceof ServiceOnlineTaskRunnableBase ){
                ServiceOnlineTaskRunnableBase currentHandleRunnable = (ServiceOnlineTaskRunnableBase)runnableList.get(0);
                // Events whose action differs from the head's are ignored, so a stale event cannot
                // advance the queue.
                if (currentHandleRunnable.action.equals( msg.action)){
                    runnableList.remove(0);
                    startThreadForServerRequest();
                }
            } else if ("".equals(msg.action)) {
                // Plain runnables (diagnostics) post their results with an empty action.
                runnableList.remove(0);

                startThreadForServerRequest();
            }

        } else if (msg.what == 2) {

            // Errors are matched by action only for these two runnable types; for other heads,
            // only an event with an empty action stops the queue.
            if(runnableList.get(0) instanceof ServiceOnlineTaskRunnable ){
                ServiceOnlineTaskRunnable currentHandleRunnable = (ServiceOnlineTaskRunnable)runnableList.get(0);
                if (currentHandleRunnable.action.equals( msg.action)){
                    isOngoing = false;
                    runnableList.clear();
                    if (EventBus.getDefault().isRegistered(this)) {
                        EventBus.getDefault().unregister(this);
                    }
                    sendRequestResultEvent(msg);
                }
            }else  if(runnableList.get(0) instanceof UploadAllRegistrationsTaskRunnable ){
                UploadAllRegistrationsTaskRunnable currentHandleRunnable = (UploadAllRegistrationsTaskRunnable)runnableList.get(0);
                if (currentHandleRunnable.action.equals( msg.action)){
                    isOngoing = false;
                    runnableList.clear();
                    if (EventBus.getDefault().isRegistered(this)) {
                        EventBus.getDefault().unregister(this);
                    }
                    sendRequestResultEvent(msg);
                }
            }else if ("".equals(msg.action)) {
            isOngoing = false;
            runnableList.clear();
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            sendRequestResultEvent(msg);
            }
        } else if (msg.what == 100) {
            // Timing reports are forwarded whatever the queue state, and they are the only what
            // 100 events listeners receive.
            sendRequestResultEvent(msg);
        }
    }

    /**
     * arg1 carries the failure reason and requestCode takes the place of arg2; a payload that is
     * not a String is sent as the empty string.
     */
    void sendRequestResultEvent(ServiceOnlineTaskEvent message){
        String  response = "";
        if(message.obj instanceof String)
            response = (String)message.obj;
        OnSiteServiceRequestResultEvent result = new OnSiteServiceRequestResultEvent(message.what, message.arg1, requestCode, response);
        EventBus.getDefault().post(result);
    }

    void sendStartedResultEvent(){
        OnSiteServiceRequestResultEvent result = new OnSiteServiceRequestResultEvent(1, 0, requestCode, "");
        EventBus.getDefault().post(result);
    }

    /**
     * Unregisters so that later events from other executors' tasks no longer reach this one.
     */
    void sendSuccessResultEvent(){
        OnSiteServiceRequestResultEvent result = new OnSiteServiceRequestResultEvent(3, 0, requestCode, "");
        EventBus.getDefault().post(result);
        EventBus.getDefault().unregister(this);
    }

    public void start() {
        isOngoing = true;
        sendStartedResultEvent();
        startThreadForServerRequest();
    }

    /**
     * Registers before starting the thread, so even the first event from the new task is received;
     * an empty queue means every task succeeded.
     */
    synchronized void startThreadForServerRequest(){


        if (runnableList.size() > 0) {

            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this);

                thread = new Thread(runnableList.get(0));
                thread.setPriority(Thread.MAX_PRIORITY);
                thread.start();

        } else if (runnableList.size() == 0){
            Logger.info(getClass(), TAG + "  requestSucceeded send to listener ");
            isOngoing = false;
            sendSuccessResultEvent();
        }
    }

    /**
     * Only interrupts the thread; the queue is cleared when the running task notices the interrupt
     * and posts its failure 7 event.
     */
    public void stop() {
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Lets a caller holding several executors stop only the one created with the given code.
     */
    public void stop(int requestCode) {
        if (this.requestCode == requestCode) {
            stop();
        }
    }
}
