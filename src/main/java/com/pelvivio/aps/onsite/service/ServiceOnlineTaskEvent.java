/*
 * Carries one task result over the EventBus as Message-style what, arg1 and arg2 codes with a
 * payload, plus the posting runnable's action, which the executor uses to match events to its
 * current task.
 */
package com.pelvivio.aps.onsite.service;

public class ServiceOnlineTaskEvent  {
    int what;
    int arg1;
   int arg2;
   Object obj; // request result payload
   String action;

    public ServiceOnlineTaskEvent(int what, int arg1, int arg2, Object obj,  String action) {
        this.what = what;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.obj = obj;
        this.action = action;
    }
}
