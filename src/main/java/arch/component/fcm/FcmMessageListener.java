/*
 * Receives each incoming message's data map when it is non-empty.
 */
package arch.component.fcm;

import java.util.Map;

public interface FcmMessageListener {
    void onMessage(Map<String, String> data);
}
