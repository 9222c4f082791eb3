/*
 * Robolectric tests of the main server-list screen, each starting AioActivity with launch() and
 * checking what the screen and its shared state show afterwards. They cover the first-run intro
 * and daemon extraction, the gzip config reader, the rows the server adapter builds, the stored
 * list on the next start and portal failover. They also cover both sort buttons and the result
 * spinner, row selection, the terms and privacy items and the back key. Assertions read static
 * state such as AioDataPreparer.servers, AioActivity.selectedServer and AppManager.instance as
 * well as views, since the activity and the data preparer share it.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dreamarr.oio.org.R;
import com.tencent.stat.StatService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/** J1 start, J2 server list, J3 sorting, J4 selection, J13 terms and privacy, J22 back. */
public class MainScreenTest extends AppTestBase {

    @Test
    public void firstStartShowsTheIntroStartsStatsExtractsTheDaemonsAndLoadsAnAd() {
        // The first start must open IntroActivity; the second launch at the end checks that it
        // does not open again.
        AioActivity activity = launch();
        nextStartedActivity(IntroActivity.class);
        // The stats service started by the launch is run here, before the app key it sets is read.
        runStartedService(StatMtaService.class);
        assertEquals("local-stat-key", StatService.appKey);
        // Each of the three binaries must be extracted into filesPath and be executable; the
        // daemon name is the assertion message, so a failure names the binary.
        for (String daemon : new String[]{"ss-local", "ss-tunnel", "redsocks"}) {
            assertTrue(daemon, new File(AioActivity.filesPath + daemon).canExecute());
        }
        assertTrue(new File(AioActivity.filesPath + "redsocks.conf").exists());
        assertTrue(activity.interstitialAd.isLoaded());

        // A separate intro instance is built only to check that its start button finishes it.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.introStartButton).performClick();
        assertTrue(intro.isFinishing());

        // Clearing firstRunCache makes the next launch decide again whether this is a first run
        // instead of reusing the cached answer.
        AppManager.firstRunCache = null;
        launch();
        Intent started;
        // Drain every activity started since the second launch; none of them may be the intro.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            assertNotEquals(IntroActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void theConfigAssetReaderKeepsACharacterThatSpansTwoChunks() throws IOException {
        // The leading one-byte 'a' puts each two-byte é (81 bytes in all) at an odd offset, so any
        // chunk of an even size ends in the middle of a character that the reader must join back
        // together.
        String text = "a" + "\u00e9".repeat(40);
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(text, GzipReader.readGzipString(new ByteArrayInputStream(gzipped.toByteArray())));
    }

    @Test
    public void listsTheServersThatAreOnWithFlagNumberNameBadgeAndResults() {
        AioActivity activity = launch();
        // Only the three servers that are on are listed, and position 2 is the Japan server in the
        // default order.
        assertEquals(3, activity.serverAdapter.getCount());
        // Null convertView and parent make the adapter inflate a fresh row, so the checks see what
        // binding sets.
        View row = activity.serverAdapter.getView(2, null, null);
        // The shown number is the position plus one, so position 2 reads "# 3".
        assertEquals("# 3", text(row, R.id.serverNumber));
        assertEquals("Japan - Tokyo", text(row, R.id.serverDisplayName));
        // The badge is the first child of budgetLayout.
        assertEquals("VIP", ((TextView) ((ViewGroup) row.findViewById(R.id.budgetLayout)).getChildAt(0)).getText());
        // Before any speed test the results are zero, shown with their units and stability with
        // one decimal.
        assertEquals("0 KB/s", text(row, R.id.speedValue));
        assertEquals("0 ms", text(row, R.id.pingValue));
        assertEquals("0.0 %", text(row, R.id.stableValue));
        assertNotNull(((ImageView) row.findViewById(R.id.imageView1)).getDrawable());
        assertEquals("United States - Fremont", text(activity.serverAdapter.getView(1, null, null), R.id.serverDisplayName));
        // The wheel has stopped once the list is bound.
        assertFalse(activity.progressWheel.isSpinning());
    }

    @Test
    public void theNextStartShowsTheCachedListBeforeTheConfigArrives() {
        // The first launch stores the list; the next activity is created without waiting, so
        // serverReady is still false and its rows can only come from what was stored.
        launch();
        freshProcessState();
        AioActivity next = Robolectric.buildActivity(AioActivity.class).create().start().resume().get();
        assertFalse(next.serverReady);
        assertEquals(3, next.serverAdapter.getCount());
        assertEquals("China - Beijing", next.serverAdapter.getServerAt(0).displayName);
    }

    @Test
    public void aFailingMasterIsReplacedByAPlanBPortal() {
        // AppManager is set up before launch so the stored portal and plan B URLs are in place
        // when the data preparer starts.
        AppManager.initialize(RuntimeEnvironment.getApplication());
        // Both stored URLs point at a port other than the test server's, so requests to them fail.
        AppManager.instance.setPortalCache("http://127.0.0.1:9/down");
        // the plan B that answered last time is tried once, then the manifest's
        AppManager.instance.setIpb("http://127.0.0.1:9/stale");
        launch();
        // After both fail, the master is the test server's portal, reached by a /planb request and
        // then the portal's config.
        assertEquals("http://127.0.0.1:18321/portal", AioDataPreparer.masterUrl);
        assertTrue(requested("/planb"));
        assertTrue(requested("/portal/config"));
    }

    @Test
    public void sortButtonsToggleTheOrderAndTheSpinnerSortsByEachResult() {
        AioActivity activity = launch();
        // The first tap on a sort button puts jp-1 first and a second tap reverses the order,
        // putting it last.
        activity.findViewById(R.id.sortByGroupButton).performClick();
        assertEquals("jp-1", activity.serverAdapter.getServerAt(0).groupId);
        activity.findViewById(R.id.sortByGroupButton).performClick();
        assertEquals("jp-1", activity.serverAdapter.getServerAt(2).groupId);
        // The country button toggles the same way, between us-1 and cn-1 at the top.
        activity.findViewById(R.id.sortByCountryButton).performClick();
        assertEquals("us-1", activity.serverAdapter.getServerAt(0).groupId);
        activity.findViewById(R.id.sortByCountryButton).performClick();
        assertEquals("cn-1", activity.serverAdapter.getServerAt(0).groupId);
        assertEquals(1, AppManager.instance.getLastSortType());

        // speed, ping, stability and the server's own score each give another order
        int[][] results = {{30, 100, 100, 30}, {10, 200, 50, 20}, {20, 300, 90, 10}};
        // Each results row is ping, speed, stability and score: cn-1 takes row 0, us-1 row 1, jp-1
        // row 2.
        for (ShadowSocksServer server : AioDataPreparer.servers) {
            int[] result = results[server.groupId.equals("cn-1") ? 0 : server.groupId.equals("us-1") ? 1 : 2];
            server.ping = result[0];
            server.speed = result[1];
            server.reachRatePercentage = result[2];
            server.nodeScore = result[3];
        }
        // Position 1 sorts by speed, highest first (jp 300, us 200, cn 100); 2 by ping, lowest
        // first (us 10, jp 20, cn 30); 3 by stability, highest first (cn 100, jp 90, us 50); 4 by
        // score, highest first (cn 30, us 20, jp 10).
        String[] orders = {"jp-1 us-1 cn-1", "us-1 jp-1 cn-1", "cn-1 jp-1 us-1", "cn-1 us-1 jp-1"};
        Spinner spinner = (Spinner) activity.findViewById(R.id.speedTestSpinner);
        for (int position = 1; position <= 4; position++) {
            spinner.setSelection(position);
            // Idling the main looper delivers the spinner's selection callback, which does the
            // sort.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(orders[position - 1], order(activity));
            // Each spinner position is stored as sort type position + 1, so 2 to 5.
            assertEquals(position + 1, AppManager.instance.getLastSortType());
        }

        // stabilities less than a percent apart tie, and only within the same whole percent
        for (ShadowSocksServer server : AioDataPreparer.servers) {
            int i = server.groupId.equals("cn-1") ? 0 : server.groupId.equals("us-1") ? 1 : 2;
            // This gives stabilities 100.0, 99.4 and 98.8 with pings 30, 20 and 10 for cn, us and
            // jp; neighbours are 0.6 apart but in different whole percents, so nothing ties on to
            // ping and the order stays cn, us, jp.
            server.reachRatePercentage = 100.0f - 0.6f * i;
            server.ping = 30 - 10 * i;
        }
        spinner.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cn-1 us-1 jp-1", order(activity));

        // the servers that only the CN-only view left out come back once it is off
        ReflectionHelpers.setField(AppManager.instance, "cnOnlyCache", true);
        // The tap re-sorts, so the CN-only flag is read again and only cn-1 remains.
        activity.findViewById(R.id.sortByGroupButton).performClick();
        assertEquals("cn-1", order(activity));
        ReflectionHelpers.setField(AppManager.instance, "cnOnlyCache", false);
        activity.findViewById(R.id.sortByGroupButton).performClick();
        // With the flag cleared, sorting again brings all three back.
        assertEquals(3, activity.serverAdapter.getCount());
    }

    /**
     * Joins the group ids in display order with single spaces, e.g. "cn-1 us-1 jp-1", so a whole
     * order is compared in one assertion.
     */
    private static String order(AioActivity activity) {
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < activity.serverAdapter.getCount(); i++) {
            order.append(i == 0 ? "" : " ").append(activity.serverAdapter.getServerAt(i).groupId);
        }
        return order.toString();
    }

    @Test
    public void tappingARowHighlightsItAndSelectsItsServer() {
        AioActivity activity = launch();
        ListView list = (ListView) activity.findViewById(R.id.serverListView);
        // Clicking position 1 selects us-1 and gives its row the highlight colour.
        shadowOf(list).performItemClick(1);
        assertEquals("us-1", AioActivity.selectedServer.groupId);
        assertEquals(-5059782, ((ColorDrawable) activity.serverAdapter.getView(1, null, list).getBackground()).getColor());
        // Selecting another row leaves the earlier row transparent again.
        shadowOf(list).performItemClick(0);
        assertEquals("cn-1", AioActivity.selectedServer.groupId);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) activity.serverAdapter.getView(1, null, list).getBackground()).getColor());
    }

    @Test
    public void termsAndPrivacyOpenTheRemoteUrlsElseStayTuned() {
        AioActivity activity = launch();
        // The terms URL comes with the remote config, so the menu is only tapped once it is set.
        waitFor(() -> AppManager.instance.getTosUrl() != null);
        shadowOf(activity).clickMenuItem(R.id.tos_item);
        assertEquals("http://127.0.0.1:18321/tos.html", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.privay_item);
        assertEquals("http://127.0.0.1:18321/privacy.html", shadowOf(activity).getNextStartedActivity().getDataString());

        // Initializing AppManager again leaves it without the remote URLs, so the terms item falls
        // back to a toast.
        AppManager.initialize(activity.getApplication());
        shadowOf(activity).clickMenuItem(R.id.tos_item);
        assertEquals("Coming soon, stay tuned", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backMovesTheTaskToTheBackgroundAndKeepsTheActivity() {
        AioActivity activity = launch();
        // Back must not finish the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }
}
