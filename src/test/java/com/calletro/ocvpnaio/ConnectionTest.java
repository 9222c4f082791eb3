/*
 * Exercises connecting and disconnecting from the main screen: the checks before a connection, the
 * VPN consent path without root, and on a rooted device the full run of AioService with its
 * notification, alarms and server requests. The rooted path sets ShellUtil's cached root flag so
 * the app's commands go through su, then runs the service the app started. Results are read from
 * the Connect button, toasts, the notification with id 211, scheduled alarms, the server's request
 * log and whether local port 1080 accepts connections.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dreamarr.oio.org.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.List;

/** J5 connect, J6 disconnect, J21 alive signal. */
public class ConnectionTest extends AppTestBase {

    @Test
    public void connectWantsASelectedServerAndVipServersWantVip() {
        AioActivity activity = launch();
        Button connect = (Button) activity.findViewById(R.id.connectButton);
        // With nothing selected, Connect only shows a toast and stays enabled.
        connect.performClick();
        assertEquals("Please select a server first", ShadowToast.getTextOfLatestToast());
        assertTrue(connect.isEnabled());

        // For a free user this VIP server is refused with a toast and the user-type dialog, whose
        // view has three children, while the button stays an enabled Connect.
        select(activity, "jp-1");
        connect.performClick();
        assertEquals("This server is for VIP users", ShadowToast.getTextOfLatestToast());
        ViewGroup userTypes = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(3, userTypes.getChildCount());
        assertEquals("Connect", connect.getText());
        assertTrue(connect.isEnabled());

        // a device without root asks for the VPN consent, then connects through the VpnService
        AppManager.instance.isUserTypeCheckDue();
        select(activity, "cn-1");
        connect.performClick();
        ShadowActivity.IntentForResult[] consent = new ShadowActivity.IntentForResult[1];
        // The consent request is the next activity started for result; the assignment inside the
        // condition keeps it for the reply.
        waitFor(() -> (consent[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        // RESULT_OK acts as the user accepting, after which the last started service must be
        // AioVpnService.
        shadowOf(activity).receiveResult(consent[0].intent, Activity.RESULT_OK, null);
        List<Intent> services = shadowOf(activity.getApplication()).getAllStartedServices();
        assertEquals(AioVpnService.class.getName(), services.get(services.size() - 1).getComponent().getClassName());
    }

    @Test
    public void aFreeUserConnectsThroughTheDaemonsAndDisconnects() throws Exception {
        AioActivity activity = launch();
        Button connect = (Button) activity.findViewById(R.id.connectButton);
        select(activity, "cn-1");
        // With no recent user-type check, the first Connect shows the user-type dialog and does
        // not connect.
        connect.performClick();
        // a free user is shown the user types first
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Connect", connect.getText());

        connectAgain(activity);
        // On this server the free connection is reported through the conn path.
        assertTrue(requested("/ocvpnaio/conn?"));
        Notification notification = notification(activity);
        assertEquals("Connected", shadowOf(notification).getContentTitle());
        assertEquals("Disconnect", notification.actions[0].title.toString());
        TextView status = (TextView) activity.findViewById(R.id.connectStats);
        // A free user gets a countdown shown as mm:ss under five minutes, such as 04:59.
        waitFor(() -> status.getText().toString().matches("0[0-4]:[0-5]\\d"));
        String countdown = status.getText().toString();
        runFor(2000);
        // Equal-width mm:ss strings compare like the times they show, so after 2 s, for example,
        // 04:57 sorts below 04:59.
        assertTrue(status.getText().toString().compareTo(countdown) < 0);
        // Reaching the test server through port 1080 shows the SOCKS daemon is up and forwarding.
        assertEquals("ok", fetchThroughSocks());

        // The button now reads Disconnect; tapping it sends the disconnect request and returns
        // label, notification and port to idle.
        connect.performClick();
        waitFor(() -> requested("/ocvpnaio/disconnect?"));
        assertEquals("Connect", connect.getText());
        assertNull(notification(activity));
        assertFalse(socksOpen());
    }

    @Test
    public void theNotificationActionAndTheEndOfFreeTimeDisconnect() throws Exception {
        AioActivity activity = launch();
        // the user types were shown a moment ago, so Connect connects at once
        AppManager.instance.isUserTypeCheckDue();
        select(activity, "us-1");
        AioService first = connectAgain(activity);
        // This server is reported through connroot rather than conn.
        assertTrue(requested("/ocvpnaiomaster/connroot?"));
        // Sending the first action's PendingIntent does what tapping Disconnect in the
        // notification would.
        notification(activity).actions[0].actionIntent.send();
        waitFor(() -> requested("/ocvpnaiomaster/disconnectroot?"));
        assertEquals("Connect", ((Button) activity.findViewById(R.id.connectButton)).getText());
        assertFalse(socksOpen());
        // Android destroys the stopped service, and the end of its free time goes with it
        waitFor(() -> shadowOf(first).isStoppedBySelf());
        // The stopped service is destroyed by hand, and only after that must the free-time alarm
        // be gone.
        first.onDestroy();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        connectAgain(activity);
        ShadowAlarmManager.ScheduledAlarm freeTimeEnd = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(DelayedDisconnectReceiver.class.getName(),
                shadowOf(freeTimeEnd.operation).getSavedIntent().getComponent().getClassName());
        // The new connection schedules a DelayedDisconnectReceiver broadcast at exactly
        // getStopServiceTime.
        assertEquals(AppManager.instance.getStopServiceTime(), freeTimeEnd.triggerAtTime);
        // Firing the alarm early ends the connection as if the free time had run out.
        freeTimeEnd.operation.send();
        waitFor(() -> "Connect".contentEquals(((Button) activity.findViewById(R.id.connectButton)).getText()));
        assertFalse(socksOpen());
    }

    @Test
    public void aVipConnectionFetchesAnUnknownExpiryAndSendsAliveSignals() throws Exception {
        loggedInAs("vip@mail.example");
        server.grantVip("vip@mail.example", 30);
        AioActivity activity = launch();
        // The VIP grant reaches the app only after launch, so the level is awaited before the
        // expiry is cleared to force a fetch on connect.
        waitFor(() -> AppManager.vipLevel == 1);
        AppManager.expiryMillis = null;
        select(activity, "cn-1");
        connectAgain(activity);
        assertTrue(requested("/ocvpnaiomaster/user/expire?"));
        TextView status = (TextView) activity.findViewById(R.id.connectStats);
        // A VIP connection shows "Connected" where a free user sees the countdown.
        waitFor(() -> "Connected".contentEquals(status.getText()));

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alive = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(SendAliveSignalReceiver.class.getName(),
                shadowOf(alive.operation).getSavedIntent().getComponent().getClassName());
        // Cleared so that the next check sees only an alarm scheduled by the signal itself.
        shadowOf(alarms).getScheduledAlarms().clear();
        alive.operation.send();
        waitFor(() -> requested("/ocvpnaio/alive?") && requested("/ocvpnaiomaster/alivelog?"));
        // One signal must reach both paths and leave a new alarm behind, so the signals repeat.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        activity.findViewById(R.id.connectButton).performClick();
        waitFor(() -> requested("/ocvpnaio/disconnect?"));
    }

    @Test
    public void anInterstitialTakesTheAttemptsPlaceAndARefusedConnectionEnds() {
        loggedInAs("kim@mail.example");
        AioActivity activity = launch();
        AppManager.instance.isUserTypeCheckDue();
        // With adDeadline at 0 this Connect goes to the interstitial instead of connecting; the ad
        // is not loaded and the button stays enabled for another try.
        ReflectionHelpers.setField(activity, "adDeadline", 0L);
        select(activity, "us-1");
        activity.connectButton.performClick();
        assertFalse(activity.interstitialAd.isLoaded());
        assertTrue(activity.connectButton.isEnabled());

        // Changing the password on the server makes the app's saved credentials fail, so the next
        // connection is refused.
        standIn("/ocvpnaiomaster/user/changepwd?userName=kim@mail.example&password=secret&newPassword=other");
        rooted();
        activity.connectButton.performClick();
        AioService service = runStartedService(AioService.class);
        // The refused service stops itself, and the button returns to an enabled Connect with no
        // SOCKS port left open.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("Connect", activity.connectButton.getText());
        assertTrue(activity.connectButton.isEnabled());
        assertFalse(socksOpen());
    }

    /** Taps Connect on a rooted device and runs AioService, as Android would, until the activity shows it connected; gives the service. */
    private static AioService connectAgain(AioActivity activity) {
        // Root is forced before every tap because prepareShell resets the cached flag to null, so
        // a value set earlier may not last.
        rooted();
        activity.findViewById(R.id.connectButton).performClick();
        // The running instance is returned so callers can check or destroy the very service that
        // ran.
        AioService service = runStartedService(AioService.class);
        waitFor(() -> "Disconnect".contentEquals(activity.connectButton.getText()));
        return service;
    }

    /** A rooted device: its su runs the app's commands, here the machine's own su. */
    private static void rooted() {
        // With the flag true, isRootAvailable skips its file checks and runCommand passes noRoot
        // false, so exec starts su.
        ReflectionHelpers.setStaticField(ShellUtil.class, "rootAvailable", true);
    }

    private static Notification notification(AioActivity activity) {
        // The connection notification is posted under id 211; null means it has been cancelled.
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(211);
    }

    /** A page of the stand-in server fetched through ss-local's SOCKS port. */
    private static String fetchThroughSocks() throws IOException {
        Proxy socks = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1080));
        // The page is served on port 18321 but fetched through the SOCKS proxy on 1080, so it only
        // arrives if the tunnel works.
        try (InputStream in = new URL("http://127.0.0.1:18321/ocvpnaiomaster/status").openConnection(socks).getInputStream()) {
            return new String(in.readAllBytes());
        }
    }

    private static boolean socksOpen() {
        // A refused connection throws IOException and counts as closed; a successful one is closed
        // at once by the try-with-resources.
        try (Socket ignored = new Socket("127.0.0.1", 1080)) {
            return true;
        } catch (IOException refused) {
            return false;
        }
    }
}
