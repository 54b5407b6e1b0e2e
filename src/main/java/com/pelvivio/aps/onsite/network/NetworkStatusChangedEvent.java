/*
 * EventBus message announcing a connectivity change; the constructor keeps no state.
 */
package com.pelvivio.aps.onsite.network;

public class NetworkStatusChangedEvent {

    NetworkStatusChangedEvent(int status) {
    }
}
