package com.calletro.ocvpnaio;

import android.content.Context;
import android.content.Intent;

/**
 * Opens the offer wall, where the device earns the points that /points counts.
 */
public class FreeOfferHelper {

    public static void showFreeOffer(Context context) {
        Intent intent = new Intent(context, TapjoyService.class);
        intent.putExtra("offerAction", "showOffers");
        intent.putExtra("userId", AppManager.instance.getDeviceId());
        context.startService(intent);
    }
}
