/*
 * Names the intent extras that PayActivity fills and the payment screens read back. The accessors
 * read one key at a time and give null or 0 when a key is missing.
 */
package com.calletro.ocvpnaio;

import android.content.Intent;

import com.google.gson.Gson;

/**
 * The extras PayActivity hands to the payment screens (PingppActivity, WapsActivity).
 */
public class IntentExtras {

    static final String PAY_ITEM = "payItem";
    /**
     * The same key carries either a Pingpp channel or a WAPS pay type, depending on which screen
     * the intent opens.
     */
    static final String PAY_CHANNEL = "payChannel";
    static final String PAYLOAD_ID = "payloadId";
    static final String USER_NAME = "userName";
    static final String PACKAGE_NAME = "packageName";
    static final String ROOT_URL = "rootUrl";
    static final String APP_VCODE = "appVCode";
    static final String CHARGE_URL = "chargeUrl";
    static final String CHANNEL = "channel";
    static final String DISPLAY_TAG = "displayTag";

    public static AioPayItem getPayItem(Intent intent) {
        // PayActivity writes the item as Gson JSON, so this gives a new copy each time it is
        // called, and getProductId parses the JSON again on each call.
        return new Gson().fromJson(intent.getStringExtra(PAY_ITEM), AioPayItem.class);
    }

    /** The Pingpp channel: 2 alipay, 4 upacp, 8 wx. */
    public static int getPayChannel(Intent intent) {
        // Returns 0 when the extra is absent, which is neither a Pingpp channel nor a WAPS type.
        return intent.getIntExtra(PAY_CHANNEL, 0);
    }

    /** The WAPS pay type: 2 alipay, 3 tenpay, 4 bank, 5 card, 7 any. */
    public static int getPayType(Intent intent) {
        return intent.getIntExtra(PAY_CHANNEL, 0);
    }

    public static String getPayloadId(Intent intent) {
        return intent.getStringExtra(PAYLOAD_ID);
    }

    /** The order is the payload the server made for it. */
    public static String getOrderId(Intent intent) {
        return intent.getStringExtra(PAYLOAD_ID);
    }

    public static String getProductId(Intent intent) {
        return getPayItem(intent).sku;
    }

    public static String getUserName(Intent intent) {
        return intent.getStringExtra(USER_NAME);
    }

    public static String getPackageName(Intent intent) {
        return intent.getStringExtra(PACKAGE_NAME);
    }

    public static String getRootUrl(Intent intent) {
        return intent.getStringExtra(ROOT_URL);
    }

    public static String getAppVCode(Intent intent) {
        // Carried as a string of the version code, for example "12"; it is null if the package
        // lookup failed in PayActivity.
        return intent.getStringExtra(APP_VCODE);
    }

    public static String getChargeUrl(Intent intent) {
        return intent.getStringExtra(CHARGE_URL);
    }

    public static String getChannel(Intent intent) {
        return intent.getStringExtra(CHANNEL);
    }

    public static String getDisplayTag(Intent intent) {
        return intent.getStringExtra(DISPLAY_TAG);
    }
}
