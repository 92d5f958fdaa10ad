/*
 * Stand-in for the platform's checkout screen: the purchase is never paid, so it answers at once
 * through the caller's "result_receiver" with an "error_code" and finishes.
 */
package com.lorletix.horizon.service;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

public class CheckoutActivity extends Activity {

    /** Answered when the purchase was not paid. */
    public static final int ERROR_NOT_PAID = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResultReceiver receiver = getIntent().getParcelableExtra("result_receiver");
        Bundle answer = new Bundle();
        answer.putInt("error_code", ERROR_NOT_PAID);
        answer.putString("sku", getIntent().getStringExtra("sku"));
        receiver.send(RESULT_CANCELED, answer);
        finish();
    }
}
