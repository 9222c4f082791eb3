/*
 * Handles a repeating alarm that sends an alive signal for the server and account named in the
 * intent extras. Servers that AppManager reports as CN get keepAlive and all others get
 * reportAlive. The receiver then re-arms the alarm with the same intent, so each broadcast
 * schedules the next one.
 */
package com.calletro.ocvpnaio;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

public class SendAliveSignalReceiver extends BroadcastReceiver {
	@Override
	@SuppressLint("NewApi")
	public void onReceive(Context context, Intent intent) {
		String serverAddr = intent.getStringExtra("address");
		String userName = intent.getStringExtra("userName");
		String password = intent.getStringExtra("password");
		
		if (AppManager.instance.isCnServer(serverAddr)) {
			ServerApi.keepAlive(serverAddr, userName, password);
		} else {
			ServerApi.reportAlive(serverAddr, userName, password);
		}
		        
        // reschedule this receiver with the same intent
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        
        // The interval comes from the ALIVE_RATE_MS extra, defaulting to
        // AioDataPreparer.aliveRateMillis. It is measured on the elapsed-realtime clock that the
        // alarm type below expects.
        long triggerAt = SystemClock.elapsedRealtime() + intent.getLongExtra("ALIVE_RATE_MS", AioDataPreparer.aliveRateMillis);
        
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // From API 19, set may be delivered late, so setExact is used to keep the interval.
        if(Build.VERSION.SDK_INT < 19) {
            manager.set(AlarmManager.ELAPSED_REALTIME, triggerAt, pendingIntent);
        } else {
        	manager.setExact(AlarmManager.ELAPSED_REALTIME, triggerAt, pendingIntent);
        }
	}
}
