/*
 * Robolectric tests of the jobs reached from the main screen's menu and dialogs: the feedback mail
 * and its report file, the offer wall behind the free-points item, and the store page opened by
 * the rate button and by the announcement. They also cover the APK update, which is downloaded,
 * prompted and installed only for a higher version code with a matching signer. The class-level
 * shadow makes any media scan call back at once with a file URI. Network work is awaited through
 * the test server's request log.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.Window;

import com.dreamarr.oio.org.R;
import com.tapjoy.TapjoyOffersActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;

/** J11 feedback, J14 free points, J16 rate, J17 announcement, J20 APK update. */
@Config(shadows = MiscJobsTest.ShadowScanner.class)
public class MiscJobsTest extends AppTestBase {

    /** The host's media scanner: it answers each scan with the file's URI. */
    @Implements(MediaScannerConnection.class)
    public static class ShadowScanner {
        /**
         * Replaces MediaScannerConnection.scanFile: it calls back synchronously with the first
         * path and a file URI for it; other paths and the MIME types are not used.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            callback.onScanCompleted(paths[0], Uri.fromFile(new File(paths[0])));
        }
    }

    @Test
    public void feedbackWritesTheReportAndMailsIt() throws IOException {
        // The report's user line must come from this logged-in account.
        loggedInAs("joe@mail.example");
        AioActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.send_feedback_item);
        // The mail is wrapped in a chooser, so the send intent is read from the chooser's
        // EXTRA_INTENT.
        Intent mail = nextStartedActivity(intent -> Intent.ACTION_CHOOSER.equals(intent.getAction())).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("OcVPN AIO feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The attachment URI is a file URI, so its path is read straight from disk.
        String report = FileUtils.readFileToString(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()), "UTF-8");
        assertTrue(report.contains("user: joe@mail.example\n"));
        assertTrue(report.contains("locale: en_US\n"));
        assertTrue(report.contains("version: 135 1.5.21\n"));
    }

    @Test
    public void getFreePointsOpensTheOfferWallForTheDevice() {
        AioActivity activity = launch();
        // the menu is built before the remote config has answered, so it hides both items at first
        ReflectionHelpers.setField(AppManager.instance, "paymentPortalDisabled", null);
        ReflectionHelpers.setField(AppManager.instance, "freePointsDisabled", null);
        activity.invalidateOptionsMenu();
        // Wait until the config has set the flag again, then give the menu time to be rebuilt.
        waitFor(() -> ReflectionHelpers.getField(AppManager.instance, "freePointsDisabled") != null);
        runFor(100);
        // The built options menu is read through reflection on the window's getPanelState for the
        // options panel.
        Menu menu = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false)), "menu");
        assertTrue(menu.findItem(R.id.buy_menu_item).isVisible());
        assertTrue(menu.findItem(R.id.get_pts_menu_item).isVisible());
        shadowOf(activity).clickMenuItem(R.id.get_pts_menu_item);
        // The item starts TapjoyService; running it opens the offer activity, whose userId must be
        // this device's id.
        runStartedService(TapjoyService.class);
        assertEquals(AppManager.instance.getDeviceId(), nextStartedActivity(TapjoyOffersActivity.class).getStringExtra("userId"));
    }

    @Test
    public void theRateButtonOpensTheStorePage() {
        AioActivity activity = launch();
        activity.findViewById(R.id.rateButton).performClick();
        // The first started intent that has data is the store page for this package.
        assertEquals("market://details?id=com.dreamarr.oio.org", nextStartedActivity(intent -> intent.getData() != null).getDataString());
    }

    @Test
    public void theAnnouncementShowsOnceByItsRulesAndOkOpensTheStore() {
        AioActivity activity = launch();
        // The announcement fetched at launch shows as a dialog titled "Rate us", and its positive
        // button opens the store page.
        AlertDialog announcement = dialogTitled("Rate us");
        assertEquals("Do you like the app? Rate it on the store.", shadowOf(announcement).getMessage());
        tap(announcement, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.dreamarr.oio.org", nextStartedActivity(intent -> intent.getData() != null).getDataString());

        // Count announcement fetches so far, fetch again and wait for a new one, then check the
        // dialog was still shown only once.
        long fetches = server.log.stream().filter(request -> request.startsWith("/ocvpnaiomaster/announcement?")).count();
        ServerApi.fetchAnnouncement(activity);
        waitFor(() -> server.log.stream().filter(request -> request.startsWith("/ocvpnaiomaster/announcement?")).count() > fetches);
        runFor(300);
        assertEquals(1, ShadowAlertDialog.getShownDialogs().stream().filter(dialog -> isTitled(dialog, "Rate us")).count());
    }

    @Test
    public void aHigherVersionIsDownloadedPromptedAndInstalledAndAnEqualOneIsNot() throws IOException {
        // The cached path is registered as this package signed with the app's own key, so a
        // download there can be offered.
        File apk = new File(Environment.getExternalStorageDirectory(), "ocvpnaio/update/com.dreamarr.oio.org.apk");
        archiveSignedWith(apk, "c0de");
        AioActivity activity = launch();
        // The update prompt has an empty title.
        AlertDialog prompt = dialogTitled("");
        assertEquals("A new version has been downloaded. Install it now?", shadowOf(prompt).getMessage());
        // The file's content shows the launch downloaded version 136 to that path.
        assertEquals("update com.dreamarr.oio.org 136", FileUtils.readFileToString(apk, "UTF-8"));
        tap(prompt, DialogInterface.BUTTON_POSITIVE);
        // Installing starts an intent for the file with the package-archive MIME type.
        Intent install = nextStartedActivity(intent -> "application/vnd.android.package-archive".equals(intent.getType()));
        assertEquals(Uri.fromFile(apk), install.getData());
        // The install is reported with the version it moves to.
        waitFor(() -> requested("/ocvpnaiomaster/logapkupdate?"));
        assertTrue(server.log.stream().anyMatch(request -> request.contains("toVersionCode=136")));

        // Installed and offered are both 136, so nothing is downloaded and no dialog is shown.
        ApkUpdateInfo installed = new ApkUpdateInfo();
        installed.packageName = "com.dreamarr.oio.org";
        installed.versionCode = 136;
        ApkUpdateInfo offered = new ApkUpdateInfo();
        offered.packageName = "com.dreamarr.oio.org";
        offered.versionCode = 136;
        offered.updateEnable = true;
        offered.updateUrl = "http://127.0.0.1:18321/apk/com.dreamarr.oio.org.apk";
        int dialogs = ShadowAlertDialog.getShownDialogs().size();
        long downloads = server.log.stream().filter(request -> request.startsWith("/apk/")).count();
        ApkUpdateUtils.startDownloadIfNeeded(activity, offered, installed);
        // runFor gives any download time to start before the counts are compared.
        runFor(500);
        assertEquals(downloads, server.log.stream().filter(request -> request.startsWith("/apk/")).count());
        assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size());

        // a package of another signer, in the cached file's place or freshly downloaded, is not offered
        installed.versionCode = 135;
        // At 135 the offer is newer, but the cached file now reads as signed with another key, so
        // the call deletes it instead of prompting.
        archiveSignedWith(apk, "0bad");
        ApkUpdateUtils.startDownloadIfNeeded(activity, offered, installed);
        assertFalse(apk.exists());
        // A second call downloads afresh; the path still reads as the other signer, so the new
        // file is deleted too and no prompt appears.
        ApkUpdateUtils.startDownloadIfNeeded(activity, offered, installed);
        waitFor(() -> server.log.stream().filter(request -> request.startsWith("/apk/")).count() > downloads);
        runFor(500);
        assertFalse(apk.exists());
        assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size());
    }

    /** The host's package parser: the file reads as this app signed with the key; the app is signed with "c0de". */
    private static void archiveSignedWith(File apk, String key) {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // The installed app's signatures are set on every call, so the comparison always has the
        // app's side.
        shadowOf(packageManager).getInternalMutablePackageInfo("com.dreamarr.oio.org").signatures = new Signature[]{new Signature("c0de")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.dreamarr.oio.org";
        archive.signatures = new Signature[]{new Signature(key)};
        // Registering archive info for the path makes it read as this package with the given key,
        // whatever bytes the file holds.
        shadowOf(packageManager).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
    }

    private static boolean isTitled(Dialog dialog, String title) {
        // getTitle gives a CharSequence, so contentEquals compares its characters; dialogs that
        // are not AlertDialogs never match.
        return dialog instanceof AlertDialog && title.contentEquals(shadowOf((AlertDialog) dialog).getTitle());
    }
}
