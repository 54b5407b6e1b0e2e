/*
 * Receives the session ID on success, or an error code string.
 */
package com.pelvivio.aps.onsite.service;

public interface CreditCardEncryptStatusListener {

    void onEncryptSuccess(String sessionID);

    void onEncryptFailure(String errorCode);
}
