/*
 * Runs one Ping++ payment and then shows its outcome. On the first resume it sends a GET request
 * to a charge URL taken from the launching intent and hands the JSON reply to PaymentActivity.
 * When that activity returns with request code 1, onActivityResult reads the result strings and
 * shows them in a dialog. The paymentStarted flag makes any later resume close the activity rather
 * than start a second payment.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.pingplusplus.android.PaymentActivity;

import org.json.JSONObject;

public class PingppActivity extends Activity {
	boolean paymentStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A later resume, such as after PaymentActivity returns, leaves through onBackPressed
		// rather than charging again.
		if (paymentStarted) {
			onBackPressed();
			return;
		}

		startPayment();

		// The request runs asynchronously, so the flag is set before any response arrives.
		paymentStarted = true;
	}

	public void startPayment() {
		AioJsonResponseHandler jsonRes = new AioJsonResponseHandler(new AioJsonResponseHandler.SuccessCallback() {
			@Override
			public void handle(JSONObject response) {
				try {
					String resString = response.toString();
					Log.d("PingppActivity", "res="+response.toString());
					
					Intent intent = new Intent(PingppActivity.this, PaymentActivity.class);
					// The whole JSON reply is passed unchanged as the charge string under the
					// extra key that PaymentActivity reads.
					intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", resString);
					// The request code 1 must match the check in onActivityResult.
					startActivityForResult(intent, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		requestCharge(jsonRes);
	}

	public void requestCharge(ResponseHandlerInterface jsonHandler) {
		Intent intent = getIntent();
		AioPayItem payItem = IntentExtras.getPayItem(intent);
		int channel = IntentExtras.getPayChannel(intent);
		
		String channelString = null;
		
		// Maps the channel bit to a Ping++ name: 2 gives alipay, 4 gives upacp and 8 gives wx. Any
		// other value leaves channelString null.
		if (channel == 2) {
			channelString = "alipay";
		} else if (channel == 4) {
			channelString = "upacp";
		} else if (channel == 8) {
			channelString = "wx";
		}
		
		AsyncHttpClient client = new AsyncHttpClient();
		// Sets 3 retries and a 1000 ms retry timeout for this client's requests.
		client.setMaxRetriesAndTimeout(3, 1000);
		
		RequestParams params = new RequestParams();
		params.put("payloadId", IntentExtras.getPayloadId(intent));
		params.put("userName", IntentExtras.getUserName(intent));
		params.put("channel", channelString);
		// The item's desc is used as both the product title and the description.
		params.put("productName", payItem.desc); // 商品的标题
		params.put("productDesc", payItem.desc); // 商品的描述信息
		params.put("packageName", IntentExtras.getPackageName(intent));
		params.put("rootUrl", IntentExtras.getRootUrl(intent));
		
		// appVCode is only sent when the intent carries it.
		String appVCode = IntentExtras.getAppVCode(intent);
		if (appVCode != null) {
			params.put("appVCode", appVCode);
		}
		
		client.get(IntentExtras.getChargeUrl(intent), params, jsonHandler);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			// The result and both messages are read from the extras that PaymentActivity sets.
			String result = data.getExtras().getString("pay_result");
			String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
			String extraMsg = data.getExtras().getString("extra_msg"); // 额外信息
			
			Log.d("PINGPP onActivityResult", String.format("result=%s err=%s extra=%s", result, errorMsg, extraMsg));
			showResult(result, errorMsg, extraMsg);
		}
	}

	public void showResult(String result, String errorMsg, String extraMsg) {
		// The message is the result followed by each non-empty message on its own line, for
		// example "fail\nno network" when only errorMsg is set.
		String message = result;
		if (errorMsg != null && errorMsg.length() != 0) {
			message += "\n" + errorMsg;
		}
		if(extraMsg != null && extraMsg.length() != 0) {
			message += "\n" + extraMsg;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle("Pingpp Info");
		builder.setPositiveButton("OK", null);
		builder.create().show();
	}
}
