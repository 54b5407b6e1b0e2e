/*
 * Callback that receives the current root event.
 */
package com.pelvivio.aps.onsite.service.model;

import com.pelvivio.aps.onsite.data.RootEvent;

public interface RootEventListener {
    void currentRootEvent(RootEvent rootEvent);
}
