/*
 * Robolectric tests of buying: a logged-out buy goes through AccountActivity on to PayActivity,
 * and the pay screen lists its items at the coupon price. Each payment channel hands its order on,
 * one to the Pingpp charge screen and one to PayConnect through WapsActivity. The tests also cover
 * the coupon dialog with its later notification and the user-type dialog shown on connect. Tests
 * that read prices first wait for AppManager.singleCoupon, which arrives with the remote config.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dreamarr.oio.org.R;
import com.pingplusplus.android.PaymentActivity;
import com.wanpu.pay.PayConnect;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J8 buy, J9 payment channels, J18 coupon. */
public class PurchaseTest extends AppTestBase {

    @Test
    public void buyingLoggedOutAsksToLogInAndTheLogInGoesOnToThePayScreen() {
        AioActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.buy_menu_item);
        // The intent to the account screen carries the purchase-flow flag.
        assertEquals("Please log in or register before buying", ShadowToast.getTextOfLatestToast());
        Intent intent = nextStartedActivity(AccountActivity.class);
        assertTrue(intent.getBooleanExtra(AccountActivity.EXTRA_PURCHASE_FLOW, false));

        // The account screen is built from that intent so the flag reaches it.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
        ((EditText) account.findViewById(R.id.userNameEdit)).setText("fay@mail.example");
        ((EditText) account.findViewById(R.id.passwordEdit)).setText("secret");
        // Registering with the flag set opens PayActivity and finishes the account screen.
        account.findViewById(R.id.registerButton).performClick();
        nextStartedActivity(PayActivity.class);
        assertTrue(account.isFinishing());
    }

    @Test
    public void thePayScreenListsThePayItemsAtTheCouponPrice() {
        loggedInAs("gil@mail.example");
        AioActivity activity = launch();
        waitFor(() -> AppManager.singleCoupon != null);
        shadowOf(activity).clickMenuItem(R.id.buy_menu_item);
        // The listed prices are after the SAVE20 coupon, whose 80% rate the coupon line states.
        PayActivity pay = openPayScreen(nextStartedActivity(PayActivity.class));
        ListView items = (ListView) pay.findViewById(R.id.payItemList);
        assertEquals("VIP 30 days  12.00 CNY", items.getAdapter().getItem(0));
        assertEquals("VIP 365 days  96.00 CNY", items.getAdapter().getItem(1));
        assertTrue(text(pay.getWindow().getDecorView(), R.id.couponInfo).startsWith("Coupon SAVE20: pay 80%"));
    }

    @Test
    public void aPingppChannelChargesAndShowsTheUnpaidResult() {
        loggedInAs("hal@mail.example");
        launch();
        waitFor(() -> AppManager.singleCoupon != null);
        PayActivity pay = openPayScreen(new Intent());
        // Item 0 on the default channel starts PingppActivity with pay channel 2.
        shadowOf((ListView) pay.findViewById(R.id.payItemList)).performItemClick(0);
        Intent payment = nextStartedActivity(PingppActivity.class);
        assertEquals(2, IntentExtras.getPayChannel(payment));

        ActivityController<PingppActivity> pingpp = Robolectric.buildActivity(PingppActivity.class, payment).setup();
        Intent chargeIntent = nextStartedActivity(PaymentActivity.class);
        String charge = chargeIntent.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE");
        // The charge is for alipay and 1200 in cents, the 12.00 CNY price of item 0.
        assertTrue(charge.contains("\"channel\":\"alipay\"") && charge.contains("\"amount\":1200"));
        PaymentActivity paymentScreen = Robolectric.buildActivity(PaymentActivity.class, chargeIntent).setup().get();
        // The payment screen's result code and intent are fed back to PingppActivity, as Android
        // would on return.
        shadowOf(pingpp.get()).receiveResult(chargeIntent, shadowOf(paymentScreen).getResultCode(), shadowOf(paymentScreen).getResultIntent());
        // An unpaid result shows a dialog whose message starts with the result and then the charge
        // id.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("cancel\nch_"));
        // The user's expiry is still 0, so the unpaid charge added no VIP time.
        assertTrue(standIn("/ocvpnaiomaster/user/expire?userName=hal@mail.example&password=secret").contains("\"userExpire\":0"));
    }

    @Test
    public void aWapsChannelHandsThePriceAndDescriptionToPayConnect() {
        loggedInAs("ida@mail.example");
        launch();
        waitFor(() -> AppManager.singleCoupon != null);
        PayActivity pay = openPayScreen(new Intent());
        ((Spinner) pay.findViewById(R.id.payChannelSpinner)).setSelection(3);
        shadowOf((ListView) pay.findViewById(R.id.payItemList)).performItemClick(1);
        // Setting up WapsActivity with the forwarded intent places the order that
        // PayConnect.lastOrder records.
        Robolectric.buildActivity(WapsActivity.class, nextStartedActivity(WapsActivity.class)).setup();
        // Index 0 is the channel, 2 the product code, 3 the price as a Float, and 4 and 5 the
        // description and price text.
        assertEquals("alipay", PayConnect.lastOrder[0]);
        assertEquals("vip_365", PayConnect.lastOrder[2]);
        assertEquals(96f, (Float) PayConnect.lastOrder[3], 0.001);
        assertEquals("VIP 365 days", PayConnect.lastOrder[4]);
        assertEquals("96.00 CNY", PayConnect.lastOrder[5]);
    }

    @Test
    public void theCouponDialogOpensThePurchaseAndANotificationFollows() {
        AioActivity activity = launch();
        // With no user logged in, the coupon's positive button leads to the account screen.
        AlertDialog coupon = dialogTitled("Coupon");
        assertEquals("20% off every VIP plan this week", shadowOf(coupon).getMessage());
        tap(coupon, DialogInterface.BUTTON_POSITIVE);
        nextStartedActivity(AccountActivity.class);

        // Idling the looper 15 minutes lets the delayed notification post under id 212.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(212);
        assertEquals("20% off every VIP plan this week", shadowOf(notification).getContentTitle());
    }

    @Test
    public void theUserTypeDialogOffersBuyAndGetFreeAsTheRemoteConfigAllows() {
        AioActivity activity = launch();
        // Both options depend on remote config flags, so the connect is only tapped once both are
        // enabled.
        waitFor(() -> !AppManager.instance.isPaymentPortalDisabled() && !AppManager.instance.isFreePointsDisabled());
        select(activity, "jp-1");
        activity.findViewById(R.id.connectButton).performClick();
        AlertDialog userTypes = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup items = (ViewGroup) shadowOf(userTypes).getView();
        // Rows 0 and 2 are the free and pro options.
        assertEquals("FREE: 5 MINUTES A CONNECTION", text(items.getChildAt(0), R.id.userTypeDesc));
        assertEquals("PRO: EVERY SERVER, NO LIMITS", text(items.getChildAt(2), R.id.userTypeDesc));
        tap(userTypes, DialogInterface.BUTTON_POSITIVE);
        nextStartedActivity(AccountActivity.class);

        activity.findViewById(R.id.connectButton).performClick();
        // On a second connect the neutral button goes to free points and starts TapjoyService.
        tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        runStartedService(TapjoyService.class);
    }

    /**
     * Builds PayActivity from the intent and waits until its adapter holds both pay items, which
     * load asynchronously.
     */
    private static PayActivity openPayScreen(Intent intent) {
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        ListView items = (ListView) pay.findViewById(R.id.payItemList);
        waitFor(() -> items.getAdapter() != null && items.getAdapter().getCount() == 2);
        return pay;
    }
}
