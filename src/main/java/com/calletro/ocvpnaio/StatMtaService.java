/*
 * Starts the statistics library when the service is started, reading the install channel and app
 * key from the intent extras and turning on its debug output. Any exception, including one from a
 * null intent, is caught and printed, and the service asks to be restarted sticky.
 */
package com.calletro.ocvpnaio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;

public class StatMtaService extends Service {

    public StatMtaService(){

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String installChannel = intent.getStringExtra("installChannel");
            String secretKey = intent.getStringExtra("appKey");

            StatConfig.setDebugEnable(true);
            StatConfig.setInstallChannel(installChannel);
            StatService.startStatService(this, secretKey, "2.0.2");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The compatibility mode is chosen only for apps targeting an SDK level below 5.
        return getApplicationInfo().targetSdkVersion < 5 ? Service.START_STICKY_COMPATIBILITY : Service.START_STICKY;
    }
}
