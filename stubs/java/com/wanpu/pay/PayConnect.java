package com.wanpu.pay;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the WAPS (wanpu) billing SDK, which can't be had here. It records each order it is
 * handed and answers unpaid: nothing is charged.
 */
public class PayConnect {

    private static PayConnect instance;

    /** The last order handed in: pay type, order id, bill id, price, description, display price. */
    public static Object[] lastOrder;

    public static PayConnect getInstance(String appId, String channel, Context context) {
        instance = new PayConnect();
        return instance;
    }

    public static PayConnect getInstance(Context context) {
        return instance;
    }

    private void order(Activity activity, String type, String orderId, String billId, float price, String desc,
                       String priceForDisplay) {
        lastOrder = new Object[]{type, orderId, billId, price, desc, priceForDisplay};
        Toast.makeText(activity, "Payment not completed", Toast.LENGTH_SHORT).show();
    }

    public void aliPay(Activity activity, String orderId, String billId, float price, String desc,
                       String priceForDisplay, String url, String extraInfo) {
        order(activity, "alipay", orderId, billId, price, desc, priceForDisplay);
    }

    public void tenPay(Activity activity, String orderId, String billId, float price, String desc,
                       String priceForDisplay, String url, String extraInfo) {
        order(activity, "tenpay", orderId, billId, price, desc, priceForDisplay);
    }

    public void cardPay(Activity activity, String orderId, String billId, float price, String desc,
                        String priceForDisplay, String url, String extraInfo) {
        order(activity, "card", orderId, billId, price, desc, priceForDisplay);
    }

    public void bankPay(Activity activity, String orderId, String billId, float price, String desc,
                        String priceForDisplay, String url, String extraInfo) {
        order(activity, "bank", orderId, billId, price, desc, priceForDisplay);
    }

    public void pay(Activity activity, String orderId, String billId, float price, String desc,
                    String priceForDisplay, String url, String extraInfo) {
        order(activity, "any", orderId, billId, price, desc, priceForDisplay);
    }
}
