/*
 * Stand-in for card.io's scanner screen (a device: the camera and its on-device card reading; io.card:android-sdk is
 * served, but its classes fail the JVM's bytecode verifier here). It reads the card held up to it
 * (CardIOActivity.holdUpCard) and returns it as card.io does, under EXTRA_SCAN_RESULT; with no card it returns
 * RESULT_CANCELED, as a user backing out of the scan. Not card.io's code.
 */
package io.card.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CardIOActivity extends Activity {

    public static final String EXTRA_SCAN_RESULT = "io.card.payment.scanResult";
    public static final int RESULT_CARD_INFO = RESULT_FIRST_USER;

    private static CreditCard held;

    /** The card the camera will see at the next scan (null: none). */
    public static void holdUpCard(CreditCard card) {
        held = card;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CreditCard card = held;
        held = null;
        if (card == null) {
            setResult(RESULT_CANCELED);
        } else {
            CreditCard read = new CreditCard(card.cardNumber, 0, 0, null, null, null);
            if (getIntent().getBooleanExtra("io.card.payment.scanExpiry", true)) {
                read.expiryMonth = card.expiryMonth;
                read.expiryYear = card.expiryYear;
            }
            if (getIntent().getBooleanExtra("io.card.payment.requireCVV", false)) read.cvv = card.cvv;
            setResult(RESULT_CARD_INFO, new Intent().putExtra(EXTRA_SCAN_RESULT, read));
        }
        finish();
    }
}
