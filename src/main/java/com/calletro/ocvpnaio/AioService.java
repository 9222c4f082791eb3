package com.calletro.ocvpnaio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connection with root: the server gives a shadowsocks account for the selected server,
 * and ss-local, ss-tunnel, pdnsd and redsocks run from filesPath, with nat rules that send the
 * traffic through them. It stops on the "ocvpnaio.close" broadcast.
 */
public class AioService extends Service {

    BroadcastReceiver closeReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (closeReceiver == null) {
            closeReceiver = registerCloseReceiver(this);
        }
        requestConnection(this);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        cancelFreeTimeEnd(this);
        super.onDestroy();
    }

    void startTunnel(ShadowSocksServer server, JSONObject account) throws JSONException {
        String path = AioActivity.filesPath;
        StringBuilder command = proxyCommands(this, server, account);
        command.append(String.format("%sredsocks -p %sredsocks.pid -c %sredsocks.conf", path, path, path)).append("\n");

        // DNS goes to pdnsd and every other TCP connection to redsocks, but for the server itself
        String iptables = ShellUtil.iptablesPath();
        command.append(iptables).append(" -t nat -A OUTPUT -p udp --dport 53 -j DNAT --to-destination 127.0.0.1:8153\n");
        command.append(iptables).append(" -t nat -A OUTPUT -p tcp -d ").append(server.hostName).append(" -j RETURN\n");
        command.append(iptables).append(" -t nat -A OUTPUT -p tcp -d 127.0.0.1 -j RETURN\n");
        command.append(iptables).append(" -t nat -A OUTPUT -p tcp -j DNAT --to-destination 127.0.0.1:8123\n");

        ShellUtil.runCommand(command.toString());
    }

    static BroadcastReceiver registerCloseReceiver(final Service service) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                service.stopSelf();
            }
        };
        service.registerReceiver(receiver, new IntentFilter("ocvpnaio.close"));
        return receiver;
    }

    /**
     * Asks for the selected server's account: a CN server's own agent, any other through the
     * master, as AppManager.refreshConnection disconnects them.
     */
    static void requestConnection(final Service service) {
        final ShadowSocksServer server = AioActivity.selectedServer;
        AioJsonResponseHandler handler = new AioJsonResponseHandler(new AioJsonResponseHandler.SuccessCallback() {
            @Override
            public void handle(JSONObject response) {
                try {
                    if (!response.getString("res").equalsIgnoreCase("ok")) {
                        onConnectionFailed(service);
                        return;
                    }
                    if (service instanceof AioVpnService) {
                        ((AioVpnService) service).startTunnel(server, response);
                    } else {
                        ((AioService) service).startTunnel(server, response);
                    }
                    onConnected(service, server);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onConnectionFailed(service);
                }
            }
        }, new AioJsonResponseHandler.FailureCallback() {
            @Override
            public void onFailed() {
                onConnectionFailed(service);
            }
        });

        if (AppManager.instance.isCnServer(server.address)) {
            ServerApi.connect(server, handler);
        } else {
            ServerApi.connectRoot(server, handler);
        }
    }

    /**
     * Writes the pdnsd config and gives the commands that start ss-local (SOCKS on 1080), ss-tunnel
     * (DNS on 8163) and pdnsd with the account, each with its pid file in filesPath.
     */
    static StringBuilder proxyCommands(Service service, ShadowSocksServer server, JSONObject account) throws JSONException {
        String path = AioActivity.filesPath;
        PdnsdConfig.writePdnsdConfig(path, service);
        String shadowsocks = String.format("-s %s -p %d -k %s -m %s -b 127.0.0.1", server.hostName,
                account.getInt("port"), account.getString("password"), account.getString("method"));

        StringBuilder command = new StringBuilder();
        command.append(String.format("%sss-local %s -l 1080 -f %sss-local.pid", path, shadowsocks, path)).append("\n");
        command.append(String.format("%sss-tunnel %s -l 8163 -L 8.8.8.8:53 -u -f %sss-tunnel.pid", path, shadowsocks, path)).append("\n");
        command.append(String.format("%spdnsd -c %spdnsd.conf", path, path)).append("\n");
        return command;
    }

    /**
     * Records the connection, limits a free user's time, starts the alive signal and tells the
     * activity.
     */
    static void onConnected(Service service, ShadowSocksServer server) {
        AppManager appManager = AppManager.instance;
        appManager.setLastConnection(server.address, AppManager.accountName);
        appManager.setServerDisplay(server.displayName);

        if (AppManager.vipLevel < 1) {
            long stopTime = SystemClock.elapsedRealtime() + AioDataPreparer.freeLimitMillis;
            appManager.setStopServiceTime(stopTime);

            AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, stopTime, freeTimeEnd(service));
        }

        appManager.scheduleAliveSignal(server.address);

        if (AppManager.aioActivity != null) {
            AppManager.aioActivity.onVpnConnected(service);
        }
    }

    /** The end of a free user's time: request code 1, apart from the notification's Disconnect (0). */
    static PendingIntent freeTimeEnd(Service service) {
        Intent intent = new Intent(service, DelayedDisconnectReceiver.class);
        intent.setAction("delay.stopaio.service.action");
        return PendingIntent.getBroadcast(service, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** The end of the free time belongs to the connection that set it, and goes with its service. */
    static void cancelFreeTimeEnd(Service service) {
        ((AlarmManager) service.getSystemService(Context.ALARM_SERVICE)).cancel(freeTimeEnd(service));
    }

    static void onConnectionFailed(Service service) {
        if (AppManager.aioActivity != null) {
            AppManager.aioActivity.onDisconnected(true);
        }
        service.stopSelf();
    }
}
