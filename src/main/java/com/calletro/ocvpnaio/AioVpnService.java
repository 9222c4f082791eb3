/*
 * Runs the same flow as AioService (close receiver, server request, proxy commands) but sends
 * traffic through a tun interface that tun2socks forwards to ss-local's SOCKS port. The open
 * interface is kept in tunInterface, which is replaced on each tunnel start and closed when the
 * service is destroyed.
 */
package com.calletro.ocvpnaio;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * The connection after the VPN consent: as AioService, with a tun device from VpnService.Builder
 * and tun2socks in place of redsocks and the nat rules.
 */
public class AioVpnService extends VpnService {

    BroadcastReceiver closeReceiver;
    /**
     * The established tun interface; its file descriptor is passed to tun2socks.
     */
    ParcelFileDescriptor tunInterface;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (closeReceiver == null) {
            closeReceiver = AioService.registerCloseReceiver(this);
        }
        AioService.requestConnection(this);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        closeTun();
        AioService.cancelFreeTimeEnd(this);
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        // The close broadcast reaches this service's own receiver, so a revoked permission stops
        // the service the same way a user's disconnect does.
        sendBroadcast(new Intent("ocvpnaio.close"));
        super.onRevoke();
    }

    void startTunnel(ShadowSocksServer server, JSONObject account) throws JSONException {
        String path = AioActivity.filesPath;
        StringBuilder command = AioService.proxyCommands(this, server, account);

        // Any earlier interface is closed before a new one is built, so a reconnect does not leave
        // the old tun open.
        closeTun();
        Builder builder = new Builder();
        builder.setSession(server.displayName == null ? "" : server.displayName);
        builder.setMtu(1500);
        builder.addAddress("26.26.26.1", 24);
        builder.addRoute("0.0.0.0", 0);
        builder.addDnsServer("8.8.8.8");
        tunInterface = builder.establish();

        // establish returns null when the VPN consent is missing or revoked; in that case only the
        // proxy commands run, with no tun2socks.
        if (tunInterface != null) {
            command.append(String.format("%stun2socks --netif-ipaddr 26.26.26.2 --netif-netmask 255.255.255.0"
                    + " --socks-server-addr 127.0.0.1:1080 --tunfd %d --tunmtu 1500 --loglevel 3 --pid %stun2socks.pid",
                    path, tunInterface.getFd(), path)).append("\n");
        }
        ShellUtil.runCommand(command.toString());
    }

    private void closeTun() {
        if (tunInterface != null) {
            try {
                tunInterface.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The field is cleared even when close fails, so later calls do not try to close it
            // again.
            tunInterface = null;
        }
    }
}
