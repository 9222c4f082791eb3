/*
 * Runs one payment through the payment library. onCreate initializes it with the channel from the
 * intent, and the first onResume submits the order, choosing one of five payment calls by the
 * intent's pay type. Each call gets the order id, product id, price, description, display price
 * and the display tag as its URL. Any later resume backs out of the activity.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.wanpu.pay.PayConnect;

public class WapsActivity extends Activity {
    /**
     * False until the first onResume has started the payment.
     */
    boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();

        String channel = IntentExtras.getChannel(intent);
        //当未定义渠道时，默认"play_cn"
        if (channel == null) {
            channel = "play_cn";
        }
        // 初始化支付接口
        PayConnect.getInstance("YOUR_WAPS_APP_ID", channel, getApplicationContext());
    }
    @Override
    protected void onResume() {
        super.onResume();
        // After the first resume, returning to this activity closes it.
        if(resumed){
            this.onBackPressed();
        }
        else{
            startPayment();
            resumed=true;
        }
    }



    /**
     * 支付开始(提交订单)
     */
    public void startPayment() {
        final Intent intent = getIntent();
        // The pay item is dereferenced inside each branch, so it must be non-null for any of the
        // five pay types.
        AioPayItem payItem = IntentExtras.getPayItem(intent);

        int payType = IntentExtras.getPayType(intent);
        String orderId = IntentExtras.getOrderId(intent);
        String url = IntentExtras.getDisplayTag(intent);
        String billId=IntentExtras.getProductId(intent);
        // WAPS透传参数中的可传递信息
        String extraInfo = null;
        // A pay type other than 2, 3, 4, 5 or 7 starts no payment, and the activity only closes on
        // its next resume.
        if (payType == 2) {
            // 支付宝支付
            PayConnect.getInstance(this.getApplicationContext()).aliPay(this, orderId, billId,
                    payItem.getWapsPrice(), payItem.desc, payItem.getPriceForDisplay(), url, extraInfo);
        } else if (payType == 3) {
            // 财付通支付
            PayConnect.getInstance(this.getApplicationContext()).tenPay(this, orderId, billId,
                    payItem.getWapsPrice(), payItem.desc, payItem.getPriceForDisplay(), url, extraInfo);
        } else if (payType == 5) {
            // 充值卡支付
            PayConnect.getInstance(this.getApplicationContext()).cardPay(this, orderId, billId,
                    payItem.getWapsPrice(), payItem.desc, payItem.getPriceForDisplay(), url, extraInfo);
        } else if (payType == 4) {
            // 网银支付
            PayConnect.getInstance(this.getApplicationContext()).bankPay(this, orderId, billId,
                    payItem.getWapsPrice(), payItem.desc, payItem.getPriceForDisplay(), url, extraInfo);
        }
        else if (payType == 7) {
            // 通用支付
            PayConnect.getInstance(this.getApplicationContext()).pay(this, orderId, billId,
                    payItem.getWapsPrice(), payItem.desc, payItem.getPriceForDisplay(), url, extraInfo);
        }
    }
}
