package com.tapjoy;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Tapjoy offer wall, which can't be had here. showOffers opens a plain offer
 * screen for the user; no offers are fetched and no points are granted.
 */
public class TapjoyConnect {

    private static TapjoyConnect instance;

    private final Context context;
    private String userId;

    private TapjoyConnect(Context context) {
        this.context = context;
    }

    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
        instance = new TapjoyConnect(context);
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void setUserID(String userId) {
        this.userId = userId;
    }

    public void showOffers() {
        Intent intent = new Intent(context, TapjoyOffersActivity.class);
        intent.putExtra("userId", userId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
