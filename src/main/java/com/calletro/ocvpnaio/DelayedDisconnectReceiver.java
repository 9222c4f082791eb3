package com.calletro.ocvpnaio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Disconnects on "delay.stopaio.service.action": the notification's Disconnect action and the end
 * of a free user's time.
 */
public class DelayedDisconnectReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppManager.aioActivity != null) {
            AppManager.aioActivity.disconnectVpn(true);
        }
    }
}
