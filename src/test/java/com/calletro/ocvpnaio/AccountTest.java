/*
 * Drives the account screen, the share flow and the bonus dialogs through Robolectric against the
 * test server, reading results from widget texts, toasts, started intents and AppManager's static
 * fields. Each test starts from the static state AppTestBase resets, launches AioActivity so the
 * server config is loaded, and then builds AccountActivity on its own when it needs that screen.
 * Server answers arrive on background work and are posted back to the main looper, so results are
 * polled with waitFor rather than asserted at once.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dreamarr.oio.org.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J12 account, J15 share and bonus code, J19 user bonus. */
public class AccountTest extends AppTestBase {

    @Test
    public void theAccountScreenOpensFromTheMenuAndFromARightwardDrag() {
        AioActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.account_settings);
        nextStartedActivity(AccountActivity.class);

        // Cleared so that the null check below cannot be satisfied or spoiled by an activity left
        // over from the menu path.
        shadowOf(activity).clearNextStartedActivities();
        ListView list = (ListView) activity.findViewById(R.id.serverListView);
        // View keeps its drag listener inside the private ListenerInfo holder and offers no
        // getter, so the listener is read by reflection and called directly instead of running a
        // real drag.
        View.OnDragListener dragListener = ReflectionHelpers.getField(ReflectionHelpers.getField(list, "mListenerInfo"), "mOnDragListener");
        // From x 100 to x 90 is a move of 10 to the left, and no screen may open for it.
        dragListener.onDrag(list, drag(DragEvent.ACTION_DRAG_ENTERED, 100f));
        dragListener.onDrag(list, drag(DragEvent.ACTION_DRAG_ENDED, 90f));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // From x 10 to x 100 is a move of 90 to the right, which must open the account screen.
        dragListener.onDrag(list, drag(DragEvent.ACTION_DRAG_ENTERED, 10f));
        dragListener.onDrag(list, drag(DragEvent.ACTION_DRAG_ENDED, 100f));
        nextStartedActivity(AccountActivity.class);
    }

    @Test
    public void registerLogInLogOutAndChangeThePassword() {
        launch();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        View screen = account.getWindow().getDecorView();
        enter(account, R.id.registerButton, "ann@mail.example", "first");
        // Registering also logs the user in, but the flag turns true only after the server round
        // trip, so it is polled.
        waitFor(() -> AppManager.loggedIn);
        assertEquals("Logged in as ann@mail.example", text(screen, R.id.accountStatus));
        assertEquals("Bonus code: " + AppManager.bonusCode, text(screen, R.id.accountBonusCode));

        // Logging out is asserted with no wait, so it must take effect within the click itself.
        account.findViewById(R.id.logoutButton).performClick();
        assertFalse(AppManager.loggedIn);
        assertEquals("Not logged in", text(screen, R.id.accountStatus));
        // A wrong password shows only the toast and leaves loggedIn false.
        enter(account, R.id.loginButton, "ann@mail.example", "wrong");
        waitFor(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AppManager.loggedIn);
        enter(account, R.id.loginButton, "ann@mail.example", "first");
        waitFor(() -> AppManager.loggedIn);

        ((EditText) account.findViewById(R.id.newPasswordEdit)).setText("second");
        // The change is sent while logged in; afterwards the old password "first" is refused and
        // only "second" logs in.
        account.findViewById(R.id.changePasswordButton).performClick();
        waitFor(() -> "Password changed".equals(ShadowToast.getTextOfLatestToast()));
        account.findViewById(R.id.logoutButton).performClick();
        enter(account, R.id.loginButton, "ann@mail.example", "first");
        waitFor(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
        enter(account, R.id.loginButton, "ann@mail.example", "second");
        waitFor(() -> AppManager.loggedIn);
    }

    @Test
    public void theResetMailIsSentOnceWithinFiveSeconds() {
        launch();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ((EditText) account.findViewById(R.id.userNameEdit)).setText("bob@mail.example");
        // The second tap falls within five seconds of the first, so it must not send a second
        // reset mail.
        account.findViewById(R.id.resetPasswordButton).performClick();
        account.findViewById(R.id.resetPasswordButton).performClick();
        waitFor(() -> "A password reset mail has been sent".equals(ShadowToast.getTextOfLatestToast()));
        // Half a second more lets a second request, had one been sent, reach the server log before
        // the count.
        runFor(500);
        assertEquals(1, server.log.stream().filter(request -> request.startsWith("/ocvpnaiomaster/sendpwdreset?")).count());
    }

    @Test
    public void showsVipLevelExpiryPointsAndBonusCodeAndExchangesPoints() {
        // The account exists and is logged in before launch, with 30 VIP days and 150 points for
        // this device, so the screen has values to show.
        loggedInAs("cid@mail.example");
        server.grantVip("cid@mail.example", 30);
        server.setPoints(AppManager.instance.getDeviceId(), 150);
        launch();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        View screen = account.getWindow().getDecorView();
        waitFor(() -> "VIP level: 1".equals(text(screen, R.id.vipLevelValue)) && "Points: 150".equals(text(screen, R.id.pointsValue)));
        // The expiry text must hold a four-digit year, whatever date format the locale gives.
        assertTrue(text(screen, R.id.expiryValue).matches("Expires: .*\\d{4}.*"));
        long expiry = AppManager.expiryMillis;

        // The first exchange lowers the points from 150 to 50 and moves the expiry by exactly 7 ×
        // 86400000 = 604800000 ms.
        account.findViewById(R.id.exchangeButton).performClick();
        waitFor(() -> "Points: 50".equals(text(screen, R.id.pointsValue)));
        assertEquals(expiry + 7 * 86400000L, (long) AppManager.expiryMillis);
        // With 50 points left the second exchange is refused: the failure toast appears and the
        // expiry stays where the first exchange put it.
        account.findViewById(R.id.exchangeButton).performClick();
        waitFor(() -> "The request failed, please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(expiry + 7 * 86400000L, (long) AppManager.expiryMillis);
    }

    @Test
    public void shareSendsTheAppNameAndTheBonusCodeAndTheBonusDialogCopiesAndShares() {
        AioActivity activity = launch();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        enter(account, R.id.registerButton, "dan@mail.example", "secret");
        // Registering shows a dialog with the new bonus code; it stays open while the share menu
        // is tried.
        AlertDialog received = dialogTitled("You received a bonus code");
        String bonusCode = AppManager.bonusCode;
        assertEquals(bonusCode, text(shadowOf(received).getView(), R.id.bonusCodeValue));

        shadowOf(activity).clickMenuItem(R.id.share_item);
        assertEquals("Get OcVPN AIO with my bonus code " + bonusCode, sharedText());

        // The positive button copies the code to the clipboard and then opens the share dialog,
        // found as the latest alert dialog.
        tap(received, DialogInterface.BUTTON_POSITIVE);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(bonusCode, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        View shareDialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        shareDialog.findViewById(R.id.shareDirectlyButton).performClick();
        assertTrue(sharedText().contains(bonusCode));
        // The store link names the app's own package, the one its R class lives in.
        shareDialog.findViewById(R.id.shareToMarketButton).performClick();
        assertEquals("market://details?id=com.dreamarr.oio.org", nextStartedActivity(intent -> intent.getData() != null).getDataString());
    }

    @Test
    public void anOfferedUserBonusIsAcceptedAndExtendsTheExpiry() {
        loggedInAs("eve@mail.example");
        // Seven days are offered on the server before launch, so the app finds the offer on
        // startup and shows the dialog.
        server.offerBonus("eve@mail.example", 7);
        launch();
        AlertDialog bonus = dialogTitled("User bonus");
        assertEquals("7 days of VIP", text(shadowOf(bonus).getView(), R.id.userBonusValue));
        tap(bonus, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Reward accepted".equals(ShadowToast.getTextOfLatestToast()));
        // Six days rather than seven leaves slack for the time that passes, so only a missing
        // extension fails the check; accepting also makes the user VIP level 1.
        assertTrue(AppManager.expiryMillis > System.currentTimeMillis() + 6 * 86400000L);
        assertEquals(1, AppManager.vipLevel);
    }

    /**
     * Skips any other started activity until an ACTION_CHOOSER intent appears, then returns the
     * text of the intent it wraps.
     */
    private static String sharedText() {
        Intent chooser = nextStartedActivity(intent -> Intent.ACTION_CHOOSER.equals(intent.getAction()));
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Both fields are set on every call, so each call replaces the user name and password left by
     * the previous one.
     */
    private static void enter(AccountActivity account, int button, String userName, String password) {
        ((EditText) account.findViewById(R.id.userNameEdit)).setText(userName);
        ((EditText) account.findViewById(R.id.passwordEdit)).setText(password);
        account.findViewById(button).performClick();
    }

    /**
     * Only the action and the x position are filled in by reflection; every other field of the
     * event keeps its default.
     */
    private static DragEvent drag(int action, float x) {
        DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
        ReflectionHelpers.setField(event, "mAction", action);
        ReflectionHelpers.setField(event, "mX", x);
        return event;
    }
}
