/*
 * Robolectric tests of the speed test: the button refuses to start before the server list is
 * loaded, and a run through SpeedTestService measures every server and saves the results. They
 * also check that stop ends a run early, and that the settings screen stores accuracy, threads and
 * two switches, which SpeedTestService takes up as ping count, interval and sample count. One test
 * drives SpeedTestHandler on a Netty EmbeddedChannel to check that a server is reported once and
 * its buffer released. Runs go on off the test thread, so tests wait for the button label to read
 * "Speed test" again, which marks the end of a run.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.dreamarr.oio.org.R;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** J7 speed test, J10 its settings. */
public class SpeedTestTest extends AppTestBase {

    @Test
    public void theSpeedTestWaitsForTheServerList() {
        // Built without launch(), the activity has no list yet, so the tap only toasts and the
        // label stays.
        AioActivity activity = Robolectric.buildActivity(AioActivity.class).create().start().resume().get();
        activity.findViewById(R.id.speedTestButton).performClick();
        assertEquals("Please wait until the server list is loaded", ShadowToast.getTextOfLatestToast());
        assertEquals("Speed test", ((Button) activity.findViewById(R.id.speedTestButton)).getText());
    }

    @Test
    public void theConnectorTesterMeasuresEachServerAndSavesTheResults() {
        AioActivity activity = launch();
        Button button = startRun(activity);
        // the list may be rebuilt while the run goes on, so any row's bar will do
        waitFor(() -> pingBarShown(activity, 0) || pingBarShown(activity, 1) || pingBarShown(activity, 2));
        waitFor(() -> "Speed test".contentEquals(button.getText()));
        for (int i = 0; i < 3; i++) {
            ShadowSocksServer server = activity.serverAdapter.getServerAt(i);
            // Every ping answered gives stability exactly 100, and each row shows the measured
            // speed.
            assertEquals(100.0f, server.reachRatePercentage, 0);
            assertTrue(server.speed > 0);
            View row = activity.serverAdapter.getView(i, null, null);
            assertEquals(server.speed + " KB/s", text(row, R.id.speedValue));
            assertEquals("100.0 %", text(row, R.id.stableValue));
            // Each row's speed bar is hidden again once the run ends.
            assertEquals(View.GONE, row.findViewById(R.id.speedProgressBar).getVisibility());
        }
        // The stored server JSON carries the new stability.
        assertTrue(AppManager.instance.getServersCache().contains("\"reachRatePercentage\":100.0"));
    }

    @Test
    public void stopEndsARunEarlyEvenOnceTheSpeedsAreIn() {
        AioActivity activity = launch();
        Button button = (Button) activity.findViewById(R.id.speedTestButton);
        button.performClick();
        // The click starts the service; it is built here directly to check its restart mode.
        Intent start = nextStartedService(SpeedTestService.class);
        // a run needs the activity, so Android is not to start it again with no intent
        assertEquals(Service.START_NOT_STICKY, Robolectric.buildService(SpeedTestService.class, start).create().get().onStartCommand(start, 0, 1));
        // the connector has every speed long before the pings are through
        waitFor(() -> AioDataPreparer.servers.stream().allMatch(server -> server.speed > 0));
        // Stopping once speeds are in but before the pings end leaves fewer than three servers
        // with any stability.
        button.performClick();
        waitFor(() -> "Speed test".contentEquals(button.getText()));
        assertTrue(AioDataPreparer.servers.stream().filter(server -> server.reachRatePercentage > 0).count() < 3);
    }

    @Test
    public void eachServerIsReportedOnceAndEachReadIsReleased() {
        SpeedTestService service = Robolectric.buildService(SpeedTestService.class).get();
        int[] successes = new int[1];
        // A bare tracker whose listener counts successes and ignores progress.
        SpeedTestConnector.ProgressTracker tracker = new SpeedTestConnector.ProgressTracker();
        tracker.listener = service.new SpeedResultTracker() {
            @Override
            void onProgress(long downloaded, long total) {
            }

            @Override
            void onSuccess() {
                successes[0]++;
            }
        };
        // the first read gives the length; each connection's reads add to the one count
        ByteBuf read = Unpooled.buffer().writeLong(1000L).writeBytes(new byte[600]);
        new EmbeddedChannel(new SpeedTestHandler(0, tracker, null)).writeInbound(read);
        // A reference count of 0 shows the handler released the buffer after reading it.
        assertEquals(0, read.refCnt());
        // The handler's 600 bytes plus this 600 pass the 1000 length, and the next add must not
        // report again, so there is one success in all.
        tracker.addBytes(600);
        tracker.addBytes(600);
        assertEquals(1, successes[0]);

        // a success that comes after the interval's timeout reported the server moves nothing on
        SpeedTestService.SpeedResultTracker late = service.new SpeedResultTracker();
        // Set up for server 0, which serverFinished marks as already reported, while currentIndex
        // has moved on to 1.
        late.setup(null, new SpeedTestService.SpeedSample(), 0);
        service.serverFinished.put(0, true);
        SpeedTestService.currentIndex = 1;
        // The late success must leave the index at 1 rather than advance past another server.
        late.onSuccess();
        assertEquals(1, SpeedTestService.currentIndex);
    }

    @Test
    public void theHttpTesterDownloadsTheTestFileBypassingTheCache() {
        AioActivity activity = launch();
        // Anti-obstruction off and bypass-ISP on make the run request the test file with an its=
        // parameter.
        AppManager.instance.setSpeedTestAntiObstruction(false);
        AppManager.instance.setSpeedTestBypassIsp(true);
        Button button = startRun(activity);
        waitFor(() -> "Speed test".contentEquals(button.getText()));
        assertTrue(requested("/test.bin?its="));
        for (ShadowSocksServer server : AioDataPreparer.servers) {
            assertTrue(server.speed > 0);
        }
    }

    @Test
    public void theSettingsScreenShowsAndSavesEachValue() {
        launch();
        AioSettingActivity settings = Robolectric.buildActivity(AioSettingActivity.class).setup().get();
        Spinner accuracy = (Spinner) settings.findViewById(R.id.accuracySpinner);
        Spinner threads = (Spinner) settings.findViewById(R.id.threadsSpinner);
        CheckBox bypassIsp = (CheckBox) settings.findViewById(R.id.bypassIspCheckBox);
        CheckBox antiObstruction = (CheckBox) settings.findViewById(R.id.antiObstructionCheckBox);
        // Defaults are the first entry of each spinner, bypass off and anti-obstruction on.
        assertEquals(0, accuracy.getSelectedItemPosition());
        assertEquals(0, threads.getSelectedItemPosition());
        assertFalse(bypassIsp.isChecked());
        assertTrue(antiObstruction.isChecked());

        accuracy.setSelection(2);
        threads.setSelection(3);
        bypassIsp.performClick();
        antiObstruction.performClick();
        // Idling delivers the spinner callbacks that save the values.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, AppManager.instance.getSpeedTestAccu());
        // Threads position 3 is stored as 4, while accuracy is stored as its position.
        assertEquals(4, AppManager.instance.getSpeedTestThreads());
        assertTrue(AppManager.instance.isSpeedTestBypassIsp());
        assertFalse(AppManager.instance.isSpeedTestAntiObstruction());
        // the speed test takes them up at once: 8 pings and 8 seconds a server, 4 connections
        assertEquals(8, SpeedTestService.pingCount);
        assertEquals(8, SpeedTestService.intervalSeconds);
        assertEquals(4, SpeedTestService.sampleCount);

        // A second screen must read the saved values back.
        AioSettingActivity again = Robolectric.buildActivity(AioSettingActivity.class).setup().get();
        assertEquals(2, ((Spinner) again.findViewById(R.id.accuracySpinner)).getSelectedItemPosition());
        assertTrue(((CheckBox) again.findViewById(R.id.bypassIspCheckBox)).isChecked());
    }

    private static boolean pingBarShown(AioActivity activity, int row) {
        // Reads the ping bar in the adapter's row for that position.
        return activity.serverAdapter.findViewInItem(row, R.id.pingProgressBar).getVisibility() == View.VISIBLE;
    }

    /** Taps Speed test and runs SpeedTestService, as Android would. */
    private static Button startRun(AioActivity activity) {
        Button button = (Button) activity.findViewById(R.id.speedTestButton);
        button.performClick();
        // The label changes as soon as the tap is handled, before the service runs.
        assertEquals("Stop speed test", button.getText());
        runStartedService(SpeedTestService.class);
        return button;
    }
}
