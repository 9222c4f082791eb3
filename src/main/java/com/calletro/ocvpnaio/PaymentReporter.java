package com.calletro.ocvpnaio;

import android.util.Log;

/**
 * A payment that the server confirmed: the expiry it extended is fetched again.
 */
public class PaymentReporter {

    public static class PaymentInfo {
        String paymentId;
        String currency;
        String payload;
        String userName;
    }

    public static void reportPayment(String paymentId) {
        Log.d("PaymentReporter", "payment confirmed " + paymentId);
        ServerApi.updateUserExpire();
    }
}
