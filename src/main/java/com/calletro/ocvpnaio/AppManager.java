/*
 * Keeps the app's account, subscription, server-list and remote-config state, mostly persisted in
 * the private "app" SharedPreferences and partly held in static fields that screens and network
 * callbacks read. Start-up runs initialize, then loadState, which loads saved login data before
 * computing the expiry state, reports the device id and loads the bonus code. The VIP level comes
 * from loggedIn and expiryMillis and is recomputed whenever either changes, after which the
 * account screen is refreshed. Several feature flags start unset, report "disabled" and launch a
 * remote config request whose response fills them in. The first expiry update in a process also
 * fetches the announcement and coupon.
 */
package com.calletro.ocvpnaio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.dreamarr.oio.org.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AppManager {
    Application application;
    /**
     * Shared by applyExpiryState and setExpiryMillis so that the announcement and coupon fetch
     * happens at most once per process, whichever of the two runs first.
     */
    private static boolean initialized = false;
    /**
     * Account fields are static so activities and callbacks can read them without an AppManager
     * reference; loadAccount, saveAccount, setAccountPassword and logout keep them in step with
     * the stored prefs.
     */
    public static String accountName;
    public static String accountPassword;
    public static boolean loggedIn;
    public static int vipLevel;
    public static int points;

    /**
     * Null until the login state is applied; 1L marks a logged-out user, which updateVipLevel
     * treats as already expired.
     */
    public static Long expiryMillis;
    public static String bonusCode;

    static AioActivity aioActivity;
    public static PayActivity payActivity;
    static AccountActivity accountActivity;

    public static SingleCoupon singleCoupon;

    static Typeface typeface;

    static AppManager instance;

    public static void initialize(Application application) {
        instance = new AppManager();
        instance.init(application);
    }

    public static String getAppPackage() {
        // Needs aioActivity to be set already, otherwise this throws a NullPointerException.
        return aioActivity.getResources().getResourcePackageName(R.string.app_name);
    }

    public void init(Application application) {
        this.application = application;
        // Reads the legacy asset config as soon as the Application is attached, before any other
        // method here is called.
        LegacyAssetConfigLoader.loadConfig(this.application);
        Log.d("AioApplication", "init");
    }

    public void setMyIp(String address) {
        prefs().edit().putString("my_ip", address).commit();
    }

    public String getLoopbackAddress() {
        return "127.0.0.1";
    }

    public void loadState() {
        // Order matters: applyExpiryState reads the loggedIn flag that loadAccount sets.
        loadAccount();
        applyExpiryState();
        reportDeviceId();
        loadBonusCode();
    }

    private void loadBonusCode() {
        bonusCode = BonusCodeStore.currentBonusCode();
    }

    private void reportDeviceId() {
        ServerApi.updatePoints(getDeviceId());
    }

    /**
     * Static, so the answer holds for the whole process lifetime, even though the stored marker is
     * written on the first call.
     */
    static Boolean firstRunCache = null;

    public boolean isFirstRun() {
        if (firstRunCache != null) {
            return firstRunCache;
        }

        // The "first_1" key holds the first-run time in milliseconds; it is written only on the
        // call that finds it missing, and that call alone returns true.
        if (prefs().contains("first_1")) {
            firstRunCache = false;
            return firstRunCache;
        } else {
            prefs().edit().putLong("first_1", System.currentTimeMillis()).commit();
            firstRunCache = true;
            return firstRunCache;
        }
    }

    public boolean isSpeedTestBypassIsp() {
        return prefs().getBoolean("speed_test_bypass_isp", false);
    }
    public void setSpeedTestBypassIsp(boolean speedTestBypassIsp) {
        prefs().edit().putBoolean("speed_test_bypass_isp", speedTestBypassIsp).commit();
    }

    public boolean isSpeedTestAntiObstruction() {
        return prefs().getBoolean("speed_test_anti_obstruction", true);
    }

    public void setSpeedTestAntiObstruction(boolean speedTestAntiObstruction) {
        prefs().edit().putBoolean("speed_test_anti_obstruction", speedTestAntiObstruction).commit();
    }

    public boolean isInstalledLongerThan(int seconds) {
        long now = System.currentTimeMillis();
        long firstRunMillis = prefs().getLong("first_1", 0);
        // seconds*1000L widens to long before multiplying, so large values do not overflow int.
        // When "first_1" is missing, firstRunMillis is 0 and the result is true for any realistic
        // value.
        return now - firstRunMillis > seconds*1000L;
    }

    public String getDeviceId() {
        // The id is computed once and stored under "did", so every later call returns the same
        // value even if the inputs change.
        String deviceId = prefs().getString("did", null);
        if (deviceId == null) {
            TelephonyManager telephonyManager = ((TelephonyManager) application
                    .getSystemService(Context.TELEPHONY_SERVICE));
            // MD5 of the ANDROID_ID string concatenated with the telephony device id gives 16
            // bytes; Base64 encodes them as 24 characters, and the first 16 are kept.
            byte[] didBytes = org.apache.commons.codec.digest.DigestUtils.md5(
                    android.provider.Settings.Secure
                            .getString(
                                    application.getApplicationContext().getContentResolver(),
                                    android.provider.Settings.Secure.ANDROID_ID)
                            + telephonyManager.getDeviceId()
            );
            byte[] encodeBase64 = org.apache.commons.codec.binary.Base64.encodeBase64(
                    didBytes);
            deviceId = new String(encodeBase64).substring(0, 16);

            prefs().edit().putString("did", deviceId).commit();
        }
        return deviceId;
    }

    public static void showToast(Context context, int message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Logged-out users get the expired marker and trigger the one-time fetches straight away;
     * logged-in users ask the server for their expiry instead.
     */
    public static void applyExpiryState() {
        if (!loggedIn) {
            expiryMillis = 1L;
            if (!initialized) {
                ServerApi.fetchAnnouncement(aioActivity);
                ServerApi.fetchCoupon(aioActivity);
                initialized = true;
            }
        } else {
            ServerApi.updateUserExpire();
        }
    }

    private void loadAccount() {
        // The login flag is stored separately from the credentials, so after logout the name and
        // password stay in prefs and in these fields while loggedIn is false.
        loggedIn = prefs().getBoolean("account_login", false);
        accountName = prefs().getString("account", null);
        accountPassword = prefs().getString("account_pwd", null);
        if (accountName != null) {

        }
    }

    private SharedPreferences prefs() {
        // Every persisted value in this class lives in this one private preferences file; commit()
        // writes synchronously, so a value is on disk before the next line runs.
        return application.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    public void saveAccount(String username, String password) {
        prefs()
                .edit()
                .putString("account", username)
                .putString("account_pwd", password)
                .putBoolean("account_login", true)
                .remove("stop_service_next_time")
                .commit();
        loggedIn = true;
        accountName = username;
        accountPassword = password;
    }

    public void setAccountPassword(String newPassword) {
        prefs()
                .edit()
                .putString("account_pwd", newPassword)
                .commit();
        accountPassword = newPassword;
    }

    public String getServerDisplay() {
        return prefs().getString(
                "server_display",
                application.getString(R.string.server));
    }

    public void setServerDisplay(String value) {
        prefs().edit().putString("server_display", value).commit();
    }

    public void logout() {
        prefs()
                .edit()
                .putBoolean("account_login", false)
                .putLong("stop_service_next_time", 0)
                .commit();
        loggedIn = false;
        // Recomputes the VIP level with loggedIn now false, so it drops to 0 and the account
        // screen refreshes, as long as expiryMillis is already set.
        updateVipLevel();
    }



    public void cancelAliveSignal() {
        AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);

        // The intent must match the one built in scheduleAliveSignal (same receiver, action and
        // request code 0) for cancel to find it; extras are not part of that match.
        Intent intent = new Intent(application, SendAliveSignalReceiver.class);
        // no need for extras
        intent.setAction("alive.signal.action");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(application, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.cancel(pendingIntent); //cancel any pending alarm
    }

    public boolean isCnServer(String address) {
        if (address == null) return false;
        for (String addr : getCnServers()) {
            // Both sides are trimmed and compared case-insensitively, so " Host.Example " matches
            // "host.example".
            if (addr.trim().equalsIgnoreCase(address.trim())) {
                return true;
            }
        }
        return false;
    }

    public void saveCnServers(List<String> servers) {
        prefs().edit().putString("cn_servers", new Gson().toJson(servers)).commit();
    }

    public List<String> getCnServers() {
        // Returns an empty list when nothing was saved, so callers can loop over it without a null
        // check.
        List<String> result = new ArrayList<>();
        String json = prefs().getString("cn_servers", null);
        if (json != null) {
            // Define a type
            Type listOfStringObject = new TypeToken<List<String>>(){}.getType();
            result = new Gson().fromJson(json, listOfStringObject);
        }
        return result;
    }

    public String getIpb() {
        String base64Ipb = prefs().getString("ipb", null);
        // Stored as Base64 of the string's default-charset bytes and decoded the same way; returns
        // null when nothing was saved.
        if (base64Ipb != null) {
            return new String(org.apache.commons.codec.binary.Base64.decodeBase64(base64Ipb.getBytes()));
        }
        return null;
    }

    public void setIpb(String ipb) {
        // A null value is ignored, so the previously stored one stays.
        if (ipb != null) {
            String base64Ipb = new String(org.apache.commons.codec.binary.Base64.encodeBase64(ipb.getBytes()));
            prefs().edit().putString("ipb", base64Ipb).commit();
        }
    }

    @SuppressLint("NewApi")
    public void scheduleAliveSignal(String address) {
        // Only logged-in users whose VIP level is at least 1 get the alarm; everyone else returns
        // without scheduling.
        if (!loggedIn || vipLevel < 1)return;
        Intent intent = new Intent(application, SendAliveSignalReceiver.class);
        intent.putExtra("password", accountPassword);
        intent.putExtra("userName", accountName);
        intent.putExtra("address", address);
        intent.putExtra("ALIVE_RATE_MS", AioDataPreparer.aliveRateMillis);
        intent.setAction("alive.signal.action");
        // FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent, so the alarm carries the
        // current credentials, address and rate instead of stale extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(application, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Schedule the intent!
        AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        // this will be triggered in the next given milliseconds
        long now = SystemClock.elapsedRealtime();
        // Fires 30 seconds from now on the elapsed-realtime clock, which does not shift when the
        // wall clock changes.
        long timeTrigger = now + 30*1000;
        // From API 19 on, set() may be delayed and batched, so setExact is used there to keep the
        // 30-second timing.
        if (Build.VERSION.SDK_INT < 19) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, timeTrigger, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, timeTrigger, pendingIntent);
        }
    }

    public static void setExpiryMillis(long expire) {
        // Stores the server-provided expiry first so updateVipLevel sees it, then runs the
        // one-time announcement and coupon fetch if applyExpiryState has not already done so.
        expiryMillis = expire;
        updateVipLevel();
        if (!initialized) {
            ServerApi.fetchAnnouncement(AppManager.aioActivity);
            ServerApi.fetchCoupon(AppManager.aioActivity);
            initialized = true;
        }
    }

    public static void updateVipLevel() {
        long now = System.currentTimeMillis();
        // With no expiry known yet, the state is applied instead of computed; for a logged-out
        // user that sets 1L without calling back here.
        if (expiryMillis == null) {
            applyExpiryState();
        } else {
            if (!loggedIn) {
                vipLevel = 0;
            } else if (expiryMillis > now+150*86400*1000L) {
                vipLevel = 2;
            } else if (expiryMillis > now) {
                vipLevel = 1;
            } else {
                vipLevel = 0;
            }
            if (aioActivity != null) {

            }
            if (accountActivity != null) {
                accountActivity.refreshAccount();
            }
        }
    }

    public void setServersCache(String serverSettingsJson) {
        // The key suffix is always the constant loopback address, so a single cache entry exists.
        prefs().edit().putString("servers_cache_" + getLoopbackAddress(), serverSettingsJson).commit();
    }

    public String getServersCache() {
        return prefs().getString("servers_cache_" + getLoopbackAddress(), null);
    }

    public void setLastConnection(String address, String userName) {
        prefs()
                .edit()
                .putString("last_conn_user", userName)
                .putString("last_conn_host", address)
                .commit();
    }

    public String getLastConnUser() {
        return prefs().getString("last_conn_user", null);
    }

    public String getLastConnHost() {
        return prefs().getString("last_conn_host", null);
    }

    public String getPortalCache() {
        String base64Portal = prefs().getString("portal_cache_ie", null);
        if (base64Portal != null) {
            return new String(org.apache.commons.codec.binary.Base64.decodeBase64(base64Portal.getBytes()));
        }
        return null;
    }

    public void setPortalCache(String cache) {
        if (cache != null) {
            String base64Cache = new String(org.apache.commons.codec.binary.Base64.encodeBase64(cache.getBytes()));
            prefs().edit().putString("portal_cache_ie", base64Cache).commit();
        }
    }

    public void refreshConnection() {
        if (aioActivity == null) {
            return;
        }
        // The disconnect runs on the UI thread of the main activity; without a registered activity
        // nothing happens.
        aioActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hosts in the saved CN list use the plain disconnect, all others use
                // disconnectRoot, both with the host and user saved by setLastConnection.
                if (instance.isCnServer(getLastConnHost())) {
                    ServerApi.disconnect(getLastConnHost(), getLastConnUser());
                } else {
                    ServerApi.disconnectRoot(getLastConnHost(), getLastConnUser());
                }
            }
        });
    }

    public Typeface getTypeface() {
        // Loaded from assets once and shared through the static field for later calls.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(application.getAssets(),
                    "fonts/Ubuntu-Regular.ttf");
        }
        return typeface;
    }

    public static void applyActionBarFont(Activity activity, Typeface typeface) {
        // Looks up the framework's action bar title view by its platform id name and applies the
        // font to it.
        int actionBarTitleId = activity.getResources().getIdentifier("action_bar_title", "id", "android");
        TextView actionBarTitleView = (TextView) activity.findViewById(actionBarTitleId);
        actionBarTitleView.setTypeface(typeface);
    }

    public void setStopServiceTime(long stopServiceTime) {
        prefs()
            .edit()
            .putLong("stop_service_next_time", stopServiceTime)
            .commit();
    }

    public long getStopServiceTime() {
        return prefs().getLong("stop_service_next_time", 0);
    }

    public static void setPoints(int value) {
        points = value;
        if (accountActivity != null) {
            accountActivity.showPoints(value);
        }
    }

    public void applyBonusCode(final String bonusCode, final Context context, final boolean show) {
        // Null or empty codes are ignored before anything is saved or shown.
        if (bonusCode == null || bonusCode.equals("")) {
            return;
        }

        BonusCodeStore.saveBonusCode(bonusCode);

        if (AppManager.accountActivity != null) {
            AppManager.accountActivity.showBonusCode(bonusCode);
        }

        // When show is true, context must be an Activity, because showBonusToast casts it.
        if (show) {
            showBonusToast(context, bonusCode);
        }
    }

    public void applyBonusJson(JSONObject responseJson, Context context, boolean show) {
        try {
            // A response without "bonusCode" throws here, the error is printed, and nothing is
            // saved or shown.
            String bonusCode = responseJson.getString("bonusCode");
            applyBonusCode(bonusCode, context, show);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void applyBonusJsonAndShow(JSONObject responseJson, Context context) {
        applyBonusJson(responseJson, context, true);
    }

    private void showBonusToast(Context context, String bonusCode) {
        final Activity activity = (Activity) context;
        // Skips the dialog when the activity is closing, since a dialog cannot be shown for a
        // finishing window.
        if (!activity.isFinishing()) {
            BonusDialogs.createReceiveBonusDialog(context, bonusCode).show();
        }
    }

    public boolean couponShownRecently() {
        long now = System.currentTimeMillis();
        long lastShowCoupon = prefs().getLong("last_coupon_show", 0);
        // Four hours is 14,400,000 ms and fits in int. A false result also records now, so the
        // next false comes at least four hours later.
        if (now < lastShowCoupon + 4*3600*1000) {
            return true;
        }
        prefs().edit().putLong("last_coupon_show", now).commit();
        return false;
    }

    public void saveServers(List<ShadowSocksServer> servers) {
        // The full list goes to the servers cache, and only addresses of servers flagged as CN go
        // to the list isCnServer checks.
        setServersCache(new Gson().toJson(servers));
        List<String> cnServers = new ArrayList<>();
        for (ShadowSocksServer server : servers) {
            if (server.isCn()) {
                cnServers.add(server.address);
            }
        }
        saveCnServers(cnServers);
    }

    public void setLastSortType(int type) {
        prefs().edit().putInt("last_sort_type", type).commit();
    }

    public int getLastSortType() {
        // Sort type 2 is the default when none has been saved.
        return prefs().getInt("last_sort_type", 2);
    }

    public boolean shouldRegister() {
        // Registration is requested only when neither the pref flag nor the marker file on
        // external storage exists, so either one suppresses it.
        if (!prefs().getBoolean("registerred", false)) {
            final String pathPrefix = Environment.getExternalStorageDirectory().getAbsolutePath();
            final File file = new File(pathPrefix + "/.ocvpnaio/mustregisterred");
            if (!file.exists()) {
                return true;
            }
        }
        return false;
    }

    public void markRegistered() {
        final String pathPrefix = Environment.getExternalStorageDirectory().getAbsolutePath();
        final File file = new File(pathPrefix + "/.ocvpnaio/mustregisterred");
        try {
            // A failed file write is only logged; the pref flag is still set below, so
            // shouldRegister returns false afterwards.
            org.apache.commons.io.FileUtils.writeStringToFile(file, "register success");
        } catch (IOException e) {
            e.printStackTrace();
        }

        prefs().edit().putBoolean("registerred", true).commit();
    }

    public boolean isUserTypeCheckDue() {
        long now = System.currentTimeMillis();
        long lastCheckTime = prefs().getLong("last_user_type", 0);
        // Same four-hour window as couponShownRecently, with the opposite meaning: true means the
        // check is due and its time has just been recorded.
        if (now < lastCheckTime + 4*3600*1000) {
            return false;
        }
        prefs().edit().putLong("last_user_type", now).commit();
        return true;
    }

    public boolean shouldShowAnnouncement(Announcement announcement) {
        // Calling isFirstRun also stores the first-run time, so the "first_1" lookup below finds
        // it.
        if (isFirstRun() && !announcement.firstRunShow) {
            Log.d("showAnno", "1");
            return false;
        }

        long now = System.currentTimeMillis();
        long firstRun = prefs().getLong("first_1", now);
        // Whole days by integer division; for example, 36 hours installed is 129,600,000 ms, which
        // gives 1 day.
        final long daysInstalled = (now - firstRun)/24/3600000;

        if (daysInstalled > announcement.maxInstallDays || daysInstalled < announcement.minInstallDays) {
            Log.d("showAnno", "2");
            return false;
        }
        // A logged-out user has expiry 1L, so the difference is negative and becomes 0 days after
        // the clamp below.
        long daysPurchased = expiryMillis == null ? 0 : (expiryMillis - now);
        daysPurchased /= 24;
        daysPurchased /= 3600000;
        if (daysPurchased < 0) {
            daysPurchased = 0;
        }

        if (daysPurchased > announcement.maxExpireDays || daysPurchased < announcement.minExpireDays) {
            Log.d("showAnno", "3");
            return false;
        }

        String lastId = prefs().getString("last_announce_id", null);
        // A new announcement id is shown at once; the same id is shown again only after its
        // durationHours have passed since the last recorded time.
        if (!announcement.id.equals(lastId)) {
            markAnnouncementShown(announcement);
            Log.d("showAnno", "4");
            return true;
        } else {
            long lastShowTime = prefs().getLong("last_announce_time", 0);
            if (now > lastShowTime + 3600000L*announcement.durationHours) {
                markAnnouncementShown(announcement);
                Log.d("showAnno", "5");
                return true;
            } else {
                Log.d("showAnno", "6");
                return false;
            }
        }
    }

    private void markAnnouncementShown(Announcement announcement) {
        prefs().edit()
                .putString("last_announce_id", announcement.id)
                .putLong("last_announce_time", System.currentTimeMillis())
                .commit();
    }

    public int getSpeedTestAccu() {
        return prefs().getInt("speed_test_accu", 0);
    }

    public void setSpeedTestAccu(int val) {
        prefs().edit().putInt("speed_test_accu", val).commit();
        // The value is committed before the service reloads, so it reads the new setting.
        SpeedTestService.loadConfig();
    }

    public int getSpeedTestThreads() {
        return prefs().getInt("speed_test_threads_num", 1);
    }

    public void setSpeedTestThreads(int val) {
        prefs().edit().putInt("speed_test_threads_num", val).commit();
        SpeedTestService.loadConfig();
    }

    public String getResFlag() {
        String resFlag = prefs().getString("res_flag", null);
        // Falls back to the bundled config value, then to an empty string, so callers never get
        // null.
        if (resFlag == null) {
            resFlag = ConfigReader.readValue(application, "resFlag");
            if (resFlag == null) {
                resFlag = "";
            }
        }
        return resFlag;
    }

    public void setResFlag(String value) {
        prefs().edit().putString("res_flag", value).commit();
    }

    public AioResServer getResServer() {
        String value = getResValue();
        if (value != null) {
            return new Gson().fromJson(value, AioResServer.class);
        }
        // Without a stored value, a default-constructed AioResServer is returned instead of null.
        return new AioResServer();
    }

    public String getResValue() {
        return prefs().getString("res_value", null);
    }

    public void setResValue(String value) {
        prefs().edit().putString("res_value", value).commit();
    }

    public boolean tryPasswordReset() {
        long now = System.currentTimeMillis();
        // Allows one reset per 5 seconds; a true result records the attempt time.
        if (now < prefs().getLong("pwd_reset", 0) + 5000) {
            return false;
        }
        prefs().edit().putLong("pwd_reset", now).commit();
        return true;
    }

    public boolean isRateToPromo() {
        return prefs().getBoolean("rate_to_promo", false);
    }

    public void setRateToPromo(boolean value) {
        prefs().edit().putBoolean("rate_to_promo", value).commit();
    }


    public void markNonCnVipConnected() {
        try {
            // The marker file on external storage is written once and never removed here;
            // isNonCnVipConnected only checks that it exists.
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ocvpnaio/meta/nonCnVipConnected");
            if (!file.exists()) {
                org.apache.commons.io.FileUtils.writeStringToFile(file, "1");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public boolean isNonCnVipConnected() {
        final String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ocvpnaio/meta/nonCnVipConnected";
        return new File(filename).exists();
    }

    private String speedTestFilePath = null;

    public String getSpeedTestFilePath() {
        // "/test.bin" is used until the remote config supplies testFilePath.
        if (speedTestFilePath == null) {
            return "/test.bin";
        }
        return speedTestFilePath;
    }

    private Boolean paymentPortalDisabled = null;
    public boolean isPaymentPortalDisabled() {
        if (paymentPortalDisabled != null) {
            return paymentPortalDisabled;
        }
        // The local config value "off" settles the flag as false without a request; otherwise the
        // flag reads true and each call launches another remote fetch until its response sets the
        // cache.
        boolean switchedOff = ConfigReader.readValue(application, "noPaymentPortal").equalsIgnoreCase("off");
        if (switchedOff) {
            paymentPortalDisabled = false;
            return paymentPortalDisabled;
        } else {
            fetchRemoteConfig();
            return true;
        }
    }

    private Boolean freePointsDisabled = null;
    public boolean isFreePointsDisabled() {
        if (freePointsDisabled != null) {
            return freePointsDisabled;
        }
        boolean switchedOff = ConfigReader.readValue(application, "noFreePoints").equalsIgnoreCase("off");
        if (switchedOff) {
            freePointsDisabled = false;
            return freePointsDisabled;
        } else {
            fetchRemoteConfig();
            return true;
        }
    }

    private String ratePackageName = null;
    private Boolean couponDialogDisabled = null;
    public boolean isCouponDialogDisabled() {
        if (couponDialogDisabled != null) {
            return couponDialogDisabled;
        }
        // With no local override, the dialog counts as disabled and a fetch is launched on every
        // call until the response caches an answer.
        fetchRemoteConfig();
        return true;
    }

    private Boolean announcementDialogDisabled = null;
    public boolean isAnnouncementDialogDisabled() {
        if (announcementDialogDisabled != null) {
            return announcementDialogDisabled;
        }
        fetchRemoteConfig();
        return true;
    }

    private String tosUrl = null;
    private String aopUrl = null;
    public String getTosUrl() {
        return tosUrl;
    }
    public String getAopUrl() {
        return aopUrl;
    }

    private Boolean cnOnlyCache = null;
    public boolean isOnlyShowCn() {
        // The non-CN VIP marker file overrides everything else and always shows all servers.
        boolean nonCnVip = isNonCnVipConnected();
        if (nonCnVip) {
            return false;
        }
        if (cnOnlyCache != null) {
            return cnOnlyCache;
        }
        fetchRemoteConfig();
        // Until the remote answer is cached, the local config value decides, and only "on"
        // restricts the list.
        String value = ConfigReader.readValue(application, "onlyShowCn");
        if (value.equalsIgnoreCase("on")) {
            return true;
        }
        return false;
    }

    private void fetchRemoteConfig() {
        try {
            AsyncHttpClient client = new AsyncHttpClient();
            // 120-second timeout and up to 3 retries 2 seconds apart; a failure in building the
            // request is only printed.
            client.setTimeout(120000);
            client.setMaxRetriesAndTimeout(3, 2000);
            client.get(AioDataPreparer.getPlanBUrl(aioActivity),
                    new AioJsonResponseHandler(new AioJsonResponseHandler.SuccessCallback() {
                        @Override
                        public void handle(JSONObject responseJson) {
                            try {
                                JSONObject paymentCfg;
                                // The installation-age rule comes from a region-specific block:
                                // paymentCfgCn for cn, hk and tw locales, paymentCfg elsewhere.
                                if (isChineseRegion()) {
                                    paymentCfg = responseJson.getJSONObject("paymentCfgCn");
                                } else {
                                    paymentCfg = responseJson.getJSONObject("paymentCfg");
                                }
                                boolean installedLongEnough = instance.isInstalledLongerThan(paymentCfg.getInt("validSecondsSinceInstall"));
                                // The portal is disabled when the server says so or when the app
                                // has been installed for less than validSecondsSinceInstall.
                                paymentPortalDisabled = responseJson.getBoolean("noPaymentPortal") || !installedLongEnough;
                                freePointsDisabled = responseJson.getBoolean("noFreePoints");
                                // the menu was built before this answer: build it again to read it
                                aioActivity.invalidateOptionsMenu();
                                // These keys sit in their own try, so a missing coupon or
                                // announcement flag does not stop the fields after it. A missing
                                // required key before this point skips everything that follows.
                                try {
                                    couponDialogDisabled = responseJson.getBoolean("noCouponDialog");
                                    ServerApi.fetchCoupon(aioActivity);

                                    announcementDialogDisabled = responseJson.getBoolean("noAnnoucementDialog");
                                    ServerApi.fetchAnnouncement(aioActivity);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (responseJson.getBoolean("ratePkgNameRemote")) {
                                    ratePackageName = responseJson.getString("ratePkgName");
                                }
                                // org.json's isNull is also true for an absent key, so each of
                                // these optional fields is applied only when present and non-null.
                                if (!responseJson.isNull("testFilePath")) {
                                    speedTestFilePath = responseJson.getString("testFilePath");
                                }
                                if (!responseJson.isNull("resFlag")) {
                                    String resFlag = responseJson.getString("resFlag");
                                    setResFlag(resFlag);
                                }
                                if (!responseJson.isNull("onlyShowCn")) {
                                    cnOnlyCache = responseJson.getBoolean("onlyShowCn");
                                    // The server list is rebuilt because isOnlyShowCn now returns
                                    // the cached answer.
                                    aioActivity.refreshServers();
                                }
                                if (!responseJson.isNull("tosUrl")) {
                                    tosUrl = responseJson.getString("tosUrl");
                                }
                                if (!responseJson.isNull("aopUrl")) {
                                    aopUrl = responseJson.getString("aopUrl");
                                }
                                if (!responseJson.isNull("shareTextCn")) {
                                    setI18n("shareText", "cn", responseJson.getString("shareTextCn"));
                                }
                                if (!responseJson.isNull("shareTextTw")) {
                                    setI18n("shareText", "tw", responseJson.getString("shareTextTw"));
                                }
                                if (!responseJson.isNull("shareTextEn")) {
                                    setI18n("shareText", "en", responseJson.getString("shareTextEn"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getRatePackageName() {
        return ratePackageName;
    }

    public String getI18n(String category) {
        Locale current = Locale.getDefault();
        String i18nPrefix = "i18n_";
        String key = i18nPrefix + category;
        if (current != null) {
            // Example: a zh_HK locale gives the key "i18n_shareText_tw", the same key setI18n
            // writes for lang "tw"; any other country uses "_en".
            if (current.getCountry().toLowerCase().equals("cn")) {
                key = key + "_cn";
            } else if (current.getCountry().toLowerCase().equals("tw")) {
                key = key + "_tw";
            } else if (current.getCountry().toLowerCase().equals("hk")) {
                key = key + "_tw";
            } else {
                key = key + "_en";
            }
        }
        // An empty string is returned when the server has not yet sent text for that language.
        return prefs().getString(key, "");
    }

    public void setI18n(String category, String lang, String value) {
        String i18nPrefix = "i18n_";
        prefs().edit().putString(i18nPrefix + category + "_" + lang, value).commit();
    }

    public static String fillTemplate(String text, String var, String value) {
        if (text != null) {
            if (value == null) {
                value = "";
            }
            // Replaces every "${var}" occurrence; a null value becomes empty, so fillTemplate("Hi
            // ${name}", "name", null) gives "Hi ". Null text comes back as null.
            text = text.replace("${"+var+"}", value);
        }
        return text;
    }

    public boolean isChineseRegion() {
        String country = Locale.getDefault().getCountry().toLowerCase();
        // Uses contains on the country code, so "cn", "hk" and "tw" all count as Chinese regions.
        return country.contains("cn") || country.contains("hk") || country.contains("tw");
    }
}
