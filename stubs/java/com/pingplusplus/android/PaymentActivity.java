package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Ping++ payment screen, which can't be had here. It reads the charge it is given
 * and answers unpaid ("cancel"); only a test may set answerPaid.
 */
public class PaymentActivity extends Activity {

    public static boolean answerPaid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        try {
            JSONObject charge = new JSONObject(getIntent().getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE"));
            data.putExtra("pay_result", answerPaid ? "success" : "cancel");
            data.putExtra("extra_msg", charge.getString("id"));
        } catch (JSONException | NullPointerException e) {
            data.putExtra("pay_result", "fail");
            data.putExtra("error_msg", "invalid charge");
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
