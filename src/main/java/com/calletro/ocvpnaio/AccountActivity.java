/*
 * Shows and changes the account held in AppManager's static fields, and sends each action (log in,
 * register, password change or reset, points exchange) to ServerApi with callbacks that update
 * those fields and the screen. The activity stores itself in AppManager.accountActivity so that
 * other code can call refreshAccount, showPoints, showBonusCode and showToast while it is open.
 * The exchange spinner is built from AioDataPreparer.exchangeConfigs in list order, so a spinner
 * position indexes that same list. After a successful login, the launching intent's extras decide
 * whether to go on to PayActivity, to connect, or to stay here.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dreamarr.oio.org.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The account screen: log in or register, log out, change or reset the password, and the VIP
 * level, expiry, points and bonus code, with the exchange of points for VIP days.
 */
public class AccountActivity extends Activity {

    public static final String EXTRA_PURCHASE_FLOW = "purchaseFlow";
    public static final String EXTRA_SHOW_PAY = "showPay";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        // Set before any request starts, so callbacks that reach the screen through AppManager
        // find this instance.
        AppManager.accountActivity = this;

        onClick(R.id.loginButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logIn(false);
            }
        });
        onClick(R.id.registerButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logIn(true);
            }
        });
        onClick(R.id.logoutButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The screen is redrawn straight away from AppManager's fields, so logout must
                // have cleared them by the time it returns.
                AppManager.instance.logout();
                refreshAccount();
            }
        });
        onClick(R.id.changePasswordButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePassword();
            }
        });
        onClick(R.id.resetPasswordButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // tryPasswordReset decides whether a reset may be sent now; when it returns false,
                // no request goes out.
                if (AppManager.instance.tryPasswordReset()) {
                    ServerApi.sendPasswordReset(text(R.id.userNameEdit), AccountActivity.this);
                }
            }
        });
        onClick(R.id.exchangeButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exchangePoints();
            }
        });

        // One label per exchange config, in the same order, which lets exchangePoints use the
        // selected position as an index into exchangeConfigs.
        List<String> exchanges = new ArrayList<String>();
        for (TapjoyExchangeConfig config : AioDataPreparer.exchangeConfigs) {
            exchanges.add(getString(R.string.exchange_item, config.points, config.days));
        }
        ((Spinner) findViewById(R.id.exchangeSpinner)).setAdapter(
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, exchanges));

        // The field is filled only when a name is known, so a fresh install leaves it empty.
        if (AppManager.accountName != null) {
            ((EditText) findViewById(R.id.userNameEdit)).setText(AppManager.accountName);
        }
        // Cached values show at once; updatePoints then asks the server for this device's points.
        refreshAccount();
        showPoints(AppManager.points);
        showBonusCode(AppManager.bonusCode);
        ServerApi.updatePoints(AppManager.instance.getDeviceId());
    }

    @Override
    protected void onDestroy() {
        // The field is cleared only if it still points here, so a newer instance that has replaced
        // it stays registered.
        if (AppManager.accountActivity == this) {
            AppManager.accountActivity = null;
        }
        super.onDestroy();
    }

    private void onClick(int id, View.OnClickListener listener) {
        findViewById(id).setOnClickListener(listener);
    }

    private String text(int id) {
        // Leading and trailing spaces are trimmed, so " bob " is sent as "bob".
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    /**
     * One request serves both buttons; register picks the server action and the failure message.
     */
    private void logIn(final boolean register) {
        final String userName = text(R.id.userNameEdit);
        final String password = text(R.id.passwordEdit);
        ServerApi.register(userName, password, register, new AioJsonResponseHandler(new AioJsonResponseHandler.SuccessCallback() {
            @Override
            public void handle(JSONObject response) {
                try {
                    // Any "res" other than "ok", compared without case, counts as failure, and
                    // nothing is saved.
                    if (!response.getString("res").equalsIgnoreCase("ok")) {
                        showToast(register ? R.string.register_failed : R.string.account_failed);
                        return;
                    }
                    // Credentials are stored only after the server has accepted them, so a failed
                    // attempt never overwrites the saved account.
                    AppManager.instance.saveAccount(userName, password);
                    if (register) {
                        AppManager.instance.markRegistered();
                    }
                    // A missing "userExpire" or "res" field throws JSONException and ends in the
                    // request_failed toast.
                    AppManager.setExpiryMillis(response.getLong("userExpire"));
                    AppManager.instance.applyBonusJsonAndShow(response, AccountActivity.this);
                    onLoggedIn();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(R.string.request_failed);
                }
            }
        }, new AioJsonResponseHandler.FailureCallback() {
            @Override
            public void onFailed() {
                showToast(R.string.request_failed);
            }
        }));
    }

    private void onLoggedIn() {
        Intent intent = getIntent();
        // PayActivity replaces this screen only when both purchase extras are true; having only
        // one of them set falls through to the autoConnect check.
        if (intent.getBooleanExtra(EXTRA_PURCHASE_FLOW, false) && intent.getBooleanExtra(EXTRA_SHOW_PAY, false)) {
            startActivity(new Intent(this, PayActivity.class));
            finish();
        } else if (intent.getBooleanExtra("autoConnect", false) && AppManager.aioActivity != null) {
            // The connect is started only when the main activity exists; without autoConnect, or
            // without that activity, the account screen stays open.
            finish();
            AppManager.aioActivity.onConnectClicked();
        }
    }

    private void changePassword() {
        final String newPassword = text(R.id.newPasswordEdit);
        // The new password is trimmed like every other field before it is sent.
        ServerApi.changePassword(newPassword, new AioJsonResponseHandler(new AioJsonResponseHandler.SuccessCallback() {
            @Override
            public void handle(JSONObject response) {
                // The stored password changes only after the server succeeds, so a failed change
                // keeps the old one for later logins.
                AppManager.instance.setAccountPassword(newPassword);
                showToast(R.string.password_changed);
            }
        }, new AioJsonResponseHandler.FailureCallback() {
            @Override
            public void onFailed() {
                showToast(R.string.account_failed);
            }
        }));
    }

    private void exchangePoints() {
        int position = ((Spinner) findViewById(R.id.exchangeSpinner)).getSelectedItemPosition();
        // A negative position means no item is selected (for example an empty config list), and
        // then nothing is sent.
        if (position < 0) {
            return;
        }
        TapjoyExchangeConfig config = AioDataPreparer.exchangeConfigs.get(position);
        ServerApi.exchangePoints(AppManager.instance.getDeviceId(), config.exchangeType, AppManager.bonusCode,
                new AioJsonResponseHandler(new AioJsonResponseHandler.SuccessCallback() {
                    @Override
                    public void handle(JSONObject response) {
                        try {
                            // Points are updated before "res" is checked, so the server's count is
                            // kept even when the exchange is refused.
                            AppManager.setPoints(response.getInt("points"));
                            if (response.getString("res").equalsIgnoreCase("ok")) {
                                AppManager.setExpiryMillis(response.getLong("userExpire"));
                                showToast(R.string.exchange_done);
                            } else {
                                showToast(R.string.request_failed);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast(R.string.request_failed);
                        }
                    }
                }));
    }

    public void refreshAccount() {
        TextView status = (TextView) findViewById(R.id.accountStatus);
        status.setText(AppManager.loggedIn ? getString(R.string.logged_in_as, AppManager.accountName) : getString(R.string.not_logged_in));
        ((TextView) findViewById(R.id.vipLevelValue)).setText(getString(R.string.vip_level, AppManager.vipLevel));
        // The expiry is shown only when logged in and expiryMillis is set and above 1; for
        // instance, 0 or null gives "-".
        String expiry = AppManager.loggedIn && AppManager.expiryMillis != null && AppManager.expiryMillis > 1
                ? DateFormat.getDateTimeInstance().format(new Date(AppManager.expiryMillis)) : "-";
        ((TextView) findViewById(R.id.expiryValue)).setText(getString(R.string.expiry, expiry));
    }

    public void showPoints(int points) {
        ((TextView) findViewById(R.id.pointsValue)).setText(getString(R.string.points, points));
    }

    public void showBonusCode(String bonusCode) {
        ((TextView) findViewById(R.id.accountBonusCode)).setText(bonusCode == null ? "" : getString(R.string.bonus_code_title) + ": " + bonusCode);
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }
}
