/*
 * Shows the offer wall when the service is started with the offerAction extra equal to showOffers
 * in any case, passing the userId extra. showTapjoyOffers connects with the app id and key from
 * AssetConfigLoader and sets the user id before showing offers; later calls reuse that connection
 * unless the library has no instance.
 */
package com.calletro.ocvpnaio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tapjoy.TapjoyConnect;

public class TapjoyService  extends Service {

    private boolean connected = false;

    public void showTapjoyOffers(String userId) {
        // connected belongs to this service instance, so a recreated service connects again.
        if(!connected || TapjoyConnect.getTapjoyConnectInstance()==null) {
            TapjoyConnect.requestTapjoyConnect(this, AssetConfigLoader.tapjoyAppId, AssetConfigLoader.tapjoyAppKey);
            TapjoyConnect.getTapjoyConnectInstance().setUserID(userId);
            connected=true;
        }
        TapjoyConnect.getTapjoyConnectInstance().showOffers();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent, which is skipped.
        if (intent != null) {
            String offerAction = intent.getStringExtra("offerAction");

            if ("showOffers".equalsIgnoreCase(offerAction)) {

                String userId = intent.getStringExtra("userId");
                showTapjoyOffers(userId);
            }
        }
        return getApplicationInfo().targetSdkVersion < 5 ? Service.START_STICKY_COMPATIBILITY : Service.START_STICKY;
    }
}
