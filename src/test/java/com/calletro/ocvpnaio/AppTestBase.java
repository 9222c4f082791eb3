package com.calletro.ocvpnaio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dreamarr.oio.org.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import standin.StandInServer;

/**
 * Runs the app under Robolectric against the stand-in server of stubs/, on the port the
 * manifest's RootInit names. The app keeps its state in static fields, which outlive a test in
 * Robolectric's sandbox, so each test starts them as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static StandInServer server;

    ActivityController<AioActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer(18321, new File("stubs/server.json"));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void freshProcessState() {
        ReflectionHelpers.setStaticField(AppManager.class, "initialized", false);
        AppManager.loggedIn = false;
        AppManager.accountName = null;
        AppManager.accountPassword = null;
        AppManager.vipLevel = 0;
        AppManager.points = 0;
        AppManager.expiryMillis = null;
        AppManager.bonusCode = null;
        AppManager.singleCoupon = null;
        AppManager.firstRunCache = null;
        AppManager.typeface = null;
        AppManager.payActivity = null;
        AppManager.accountActivity = null;
        AioActivity.selectedServer = null;
        AioActivity.vpnConnected = false;
        AioActivity.assetsExtracted = false;
        AioDataPreparer.masterUrl = "http://master.example/ocvpnaiomaster";
        AioDataPreparer.servers = new ArrayList<ShadowSocksServer>();
        AioDataPreparer.allServers = new ArrayList<ShadowSocksServer>();
        AioDataPreparer.serversByGroup = new HashMap<String, ShadowSocksServer>();
        AioDataPreparer.portalChosen = false;
        AioDataPreparer.ipbTried = false;
        AioDataPreparer.ipbDone = false;
        PayActivity.cachedPayItems = null;
        server.log.clear();
    }

    /** Starts AioActivity and waits until it shows the servers of the stand-in's config. */
    AioActivity launch() {
        controller = Robolectric.buildActivity(AioActivity.class).setup();
        AioActivity activity = controller.get();
        waitFor(() -> activity.serverReady && activity.serverAdapter.getCount() > 0);
        return activity;
    }

    /** A user that registered earlier and is still logged in, with the password "secret". */
    static void loggedInAs(String userName) {
        standIn("/ocvpnaiomaster/user/register?register=true&userName=" + userName + "&password="
                + Base64.getEncoder().encodeToString("secret".getBytes(StandardCharsets.UTF_8)));
        AppManager.initialize(RuntimeEnvironment.getApplication());
        AppManager.instance.saveAccount(userName, "secret");
    }

    /** A test's own request to the stand-in server. */
    static String standIn(String pathAndQuery) {
        try (InputStream in = new URL("http://127.0.0.1:18321" + pathAndQuery).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static boolean requested(String pathPrefix) {
        synchronized (server.log) {
            for (String request : server.log) {
                if (request.startsWith(pathPrefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits for the app to start an activity of the given class; others started before it are skipped. */
    static Intent nextStartedActivity(Class<?> activityClass) {
        return nextStartedActivity(intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(activityClass.getName()));
    }

    static Intent nextStartedActivity(Predicate<Intent> wanted) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            found[0] = intent != null && wanted.test(intent) ? intent : null;
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps a button of the dialog; the dialog hands the tap on through the main looper. */
    static void tap(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a dialog with that title to be shown. */
    static AlertDialog dialogTitled(String title) {
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && title.contentEquals(shadowOf((AlertDialog) dialog).getTitle())) {
                    found[0] = (AlertDialog) dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for the app to start a service of that class and runs it, as Android would. */
    static <S extends Service> S runStartedService(Class<S> serviceClass) {
        return Robolectric.buildService(serviceClass, nextStartedService(serviceClass)).create().startCommand(0, 1).get();
    }

    /** Waits for the app to start a service of that class; others started before it are skipped. */
    static Intent nextStartedService(Class<? extends Service> serviceClass) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            found[0] = intent != null && intent.getComponent().getClassName().equals(serviceClass.getName()) ? intent : null;
            return found[0] != null;
        });
        return found[0];
    }

    static void select(AioActivity activity, String groupId) {
        for (int i = 0; i < activity.serverAdapter.getCount(); i++) {
            if (activity.serverAdapter.getServerAt(i).groupId.equals(groupId)) {
                shadowOf((ListView) activity.findViewById(R.id.serverListView)).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no server " + groupId);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Runs the main looper, with its clock beside the real one, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper for the given real time. */
    static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end);
    }
}
