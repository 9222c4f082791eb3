/*
 * Lists VIP plans from the static cachedPayItems with their coupon prices, and takes the payment
 * channel from a spinner. A click asks ServerApi.getPayload for a payload, then starts
 * PingppActivity or WapsActivity with the IntentExtras they read. The activity stores itself in
 * AppManager.payActivity so that refreshItems can be called once the plans arrive. Spinner
 * positions map to channel codes through CHANNEL_CODES.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dreamarr.oio.org.R;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The pay screen: the VIP plans of /payitems with the coupon's price, and the payment channel.
 * Choosing a plan asks the server for its payload and opens the channel's payment screen.
 */
public class PayActivity extends Activity {

    /**
     * Static, so the plans survive across openings of this screen and are requested only while
     * still null.
     */
    static List<AioPayItem> cachedPayItems;

    // the channels of R.array.pay_channel_array: three of Pingpp, then the WAPS pay types
    private static final int[] CHANNEL_CODES = {2, 4, 8, 2, 3, 4, 5, 7};
    /**
     * Spinner positions below this go to Pingpp. For example, position 1 sends code 4 to
     * PingppActivity, and position 4 sends code 3 to WapsActivity.
     */
    private static final int PINGPP_CHANNELS = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        AppManager.payActivity = this;

        ListView itemList = (ListView) findViewById(R.id.payItemList);
        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is built from cachedPayItems in the same order, so a clicked
                // position indexes the plan it shows.
                buy(cachedPayItems.get(position));
            }
        });

        if (cachedPayItems == null) {
            ServerApi.loadPayItems();
        }
        refreshItems();
    }

    @Override
    protected void onDestroy() {
        if (AppManager.payActivity == this) {
            AppManager.payActivity = null;
        }
        super.onDestroy();
    }

    public void refreshItems() {
        // runOnUiThread lets a caller on another thread redraw the coupon and the list safely on
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView couponInfo = (TextView) findViewById(R.id.couponInfo);
                String couponCode = validCouponCode();
                if (couponCode != null) {
                    // The coupon line appears only while validCouponCode is non-null, so
                    // singleCoupon is known to be set here.
                    couponInfo.setText(getString(R.string.pay_coupon, couponCode, AppManager.singleCoupon.pricePercentage)
                            + "\n" + AppManager.singleCoupon.getDesc());
                    couponInfo.setVisibility(View.VISIBLE);
                } else {
                    couponInfo.setVisibility(View.GONE);
                }

                List<String> labels = new ArrayList<String>();
                // Until the plans have loaded, the list is set to an empty adapter.
                if (cachedPayItems != null) {
                    for (AioPayItem item : cachedPayItems) {
                        labels.add(item.desc + "  " + item.getPriceForDisplay());
                    }
                }
                ListView itemList = (ListView) findViewById(R.id.payItemList);
                itemList.setAdapter(new ArrayAdapter<String>(PayActivity.this, android.R.layout.simple_list_item_1, labels));
            }
        });
    }

    private String validCouponCode() {
        SingleCoupon coupon = AppManager.singleCoupon;
        // Uses the same validity check as AioPayItem.getWapsPrice, so the coupon sent with the
        // payload request matches the discounted prices shown.
        return coupon != null && coupon.isValid(System.currentTimeMillis()) ? coupon.couponCode : null;
    }

    private void buy(final AioPayItem item) {
        // The channel is read at click time, before the request, so changing the spinner during
        // the request does not change the payment that opens.
        final int channel = ((Spinner) findViewById(R.id.payChannelSpinner)).getSelectedItemPosition();
        ServerApi.getPayload(item.sku, null, validCouponCode(), new AioJsonResponseHandler(new AioJsonResponseHandler.SuccessCallback() {
            @Override
            public void handle(JSONObject response) {
                try {
                    // A response without "payloadId" throws JSONException and shows request_failed
                    // instead of opening a payment screen.
                    startPayment(item, channel, response.getString("payloadId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppManager.showToast(PayActivity.this, R.string.request_failed);
                }
            }
        }, new AioJsonResponseHandler.FailureCallback() {
            @Override
            public void onFailed() {
                AppManager.showToast(PayActivity.this, R.string.request_failed);
            }
        }));
    }

    private void startPayment(AioPayItem item, int channel, String payloadId) {
        Intent intent = new Intent(this, channel < PINGPP_CHANNELS ? PingppActivity.class : WapsActivity.class);
        intent.putExtra(IntentExtras.PAY_ITEM, new Gson().toJson(item));
        intent.putExtra(IntentExtras.PAY_CHANNEL, CHANNEL_CODES[channel]);
        intent.putExtra(IntentExtras.PAYLOAD_ID, payloadId);
        intent.putExtra(IntentExtras.USER_NAME, AppManager.accountName);
        intent.putExtra(IntentExtras.PACKAGE_NAME, AppManager.getAppPackage());
        intent.putExtra(IntentExtras.ROOT_URL, AioDataPreparer.masterUrl);
        intent.putExtra(IntentExtras.CHARGE_URL, AioDataPreparer.masterUrl + "/charge");
        intent.putExtra(IntentExtras.DISPLAY_TAG, AioDataPreparer.masterUrl + "/wapsnotify");
        // If the package lookup fails, APP_VCODE is left out and the payment screen still starts.
        try {
            intent.putExtra(IntentExtras.APP_VCODE, "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        startActivity(intent);
    }
}
