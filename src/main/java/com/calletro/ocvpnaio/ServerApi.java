/*
 * Wraps each backend request in a static method that builds a fresh AsyncHttpClient, fills
 * RequestParams from its arguments and from AppManager's shared account fields, and sends a GET.
 * Most requests go to AioDataPreparer.masterUrl; connect, disconnect and keepAlive go to a
 * server's own portal at host plus port suffix plus /ocvpnaio. Nothing is returned, and every call
 * is asynchronous. Results arrive only through the caller's handler or through an
 * AioJsonResponseHandler whose success callback writes into AppManager or the UI. Account fields
 * are read when each request is built, so later changes do not affect requests already sent.
 */
package com.calletro.ocvpnaio;

import android.os.Handler;

import com.dreamarr.oio.org.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerApi {
  /**
   * With register true, this sends the locale, plus the device id when AppManager says the device
   * should register. With register false it sends the loopback address instead of the locale. Only
   * this call passes the password through encodePassword.
   */
  public static void register(String user, String password, boolean register, ResponseHandlerInterface responseHandler) {
    AsyncHttpClient client = new AsyncHttpClient();
    RequestParams params = new RequestParams();
    if (register && AppManager.instance.shouldRegister()) params.put("androidId", AppManager.instance.getDeviceId());
    if (register) params.put("locale", Locale.getDefault().toString());
    else params.put("ip", AppManager.instance.getLoopbackAddress());
    params.put("register", "" + register);
    params.put("userName", user);
    params.put("password", encodePassword(password));
    params.put("packageName", AppManager.getAppPackage());
    // Each attempt gets 120 s, with up to 3 retries 2000 ms apart, so the worst case is about four
    // full timeouts before the handler sees failure.
    client.setTimeout(120000);
    client.setMaxRetriesAndTimeout(3, 2000);
    client.get(AioDataPreparer.masterUrl + "/user/register", params, responseHandler);
  }
  /**
   * Asks the master server to connect via the given server's host name. Credentials are attached
   * only when logged in, so anonymous users send just the server, the master URL and the package
   * name.
   */
  public static void connectRoot(ShadowSocksServer server, ResponseHandlerInterface responseHandler) {
    AsyncHttpClient client = new AsyncHttpClient();
    RequestParams params = new RequestParams();
    if (AppManager.loggedIn) {
      params.put("userName", AppManager.accountName);
      params.put("password", AppManager.accountPassword);
    }
    params.put("seedServer", server.hostName);
    params.put("rootServer", AioDataPreparer.masterUrl);
    params.put("packageName", AppManager.getAppPackage());
    // With retries off and a 30 s timeout, a failed connect reaches the handler after one attempt;
    // the other connect and disconnect calls use the same settings.
    client.setMaxRetriesAndTimeout(0, 0);
    client.setTimeout(30000);
    client.get(AioDataPreparer.masterUrl + "/connroot", params, responseHandler);
  }
  public static void connect(ShadowSocksServer server, ResponseHandlerInterface responseHandler) {
    AsyncHttpClient client = new AsyncHttpClient();
    RequestParams params = new RequestParams();
    if (AppManager.loggedIn) {
      params.put("userName", AppManager.accountName);
      params.put("password", AppManager.accountPassword);
    }
    params.put("rootServer", AioDataPreparer.masterUrl);
    params.put("packageName", AppManager.getAppPackage());
    client.setMaxRetriesAndTimeout(0, 0);
    client.setTimeout(30000);
    String portSuffix = AioDataPreparer.portalSuffix();
    client.get("http://" + server.hostName + portSuffix + "/ocvpnaio/conn", params, responseHandler);
  }
  /**
   * The result goes to a default AioJsonResponseHandler, so callers never learn the outcome. The
   * user name comes from the argument and is always sent, while the stored password is added only
   * when logged in.
   */
  public static void disconnectRoot(String ip, String user) {
    AsyncHttpClient client = new AsyncHttpClient();
    RequestParams params = new RequestParams();
    if (AppManager.loggedIn) {
      params.put("password", AppManager.accountPassword);
    }
    params.put("userName", user);
    params.put("seedServer", ip);
    params.put("rootServer", AioDataPreparer.masterUrl);
    params.put("packageName", AppManager.getAppPackage());
    client.setMaxRetriesAndTimeout(0, 0);
    client.setTimeout(30000);
    client.get(AioDataPreparer.masterUrl + "/disconnectroot", params, new AioJsonResponseHandler());
  }
  /**
   * Same as disconnectRoot, but it goes to the server portal built by buildUrl and sends no
   * seedServer parameter.
   */
  public static void disconnect(String ip, String user) {
    AsyncHttpClient client = new AsyncHttpClient();
    RequestParams params = new RequestParams();
    if (AppManager.loggedIn) {
      params.put("password", AppManager.accountPassword);
    }
    params.put("userName", user);
    params.put("rootServer", AioDataPreparer.masterUrl);
    params.put("packageName", AppManager.getAppPackage());
    client.setMaxRetriesAndTimeout(0, 0);
    client.setTimeout(30000);
    String url = buildUrl(ip, "/disconnect");
    client.get(url, params, new AioJsonResponseHandler());
  }
  public static String encodePassword(String password) {
    // getBytes() with no argument uses the platform default charset, and a null password throws
    // NullPointerException. For example, "abc" becomes "YWJj".
    byte[] encoded = org.apache.commons.codec.binary.Base64.encodeBase64(password.getBytes());
    return new String(encoded, org.apache.commons.codec.Charsets.toCharset("UTF-8"));
  }
  /**
   * Stores userExpire through AppManager.setExpiryMillis. A missing or non-numeric field is
   * printed and leaves the stored expiry unchanged.
   */
  public static void updateUserExpire() {
    fetchUserExpire(new AioJsonResponseHandler(new AioJsonResponseHandler.SuccessCallback()
    {
      @Override
      public void handle(JSONObject response) {
        try {
          long userExpire = response.getLong("userExpire");
          AppManager.setExpiryMillis(userExpire);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }));
  }
  /**
   * Uses the client's default timeout and retry settings, unlike most calls here.
   */
  public static void fetchUserExpire(ResponseHandlerInterface responseHandler) {
    AsyncHttpClient client = new AsyncHttpClient();
    RequestParams params = new RequestParams();
    params.put("userName", AppManager.accountName);
    params.put("password", AppManager.accountPassword);
    client.get(AioDataPreparer.masterUrl + "/user/expire", params, responseHandler);
  }
  public static void getPayload(String skuCode, String bonusCode, String couponCode, ResponseHandlerInterface responseHandler) {
    AsyncHttpClient client = new AsyncHttpClient();
    RequestParams params = new RequestParams();
    params.put("sku", skuCode);
    // bonusCode is dropped when null or empty, while couponCode below is dropped only when null,
    // so an empty coupon code is still sent.
    if (bonusCode != null && !bonusCode.equals(""))
      params.put("bonusCode", bonusCode);
    params.put("userName", AppManager.accountName);
    if (couponCode != null)
      params.put("couponCode", couponCode);
    params.put("packageName", AppManager.getAppPackage());
    client.get(AioDataPreparer.masterUrl + "/payload", params, responseHandler);
  }
  /**
   * Sends the heartbeat to the server portal, with up to 10 retries 1500 ms apart and a 300 s
   * timeout. It then hands the same params object to sendAliveLog, which logs to the master.
   */
  public static void keepAlive(String seedServer, String user, String password) {
    AsyncHttpClient client = new AsyncHttpClient();
    RequestParams params = new RequestParams();
    params.put("userName", user);
    params.put("password", password);
    params.put("rootServer", AioDataPreparer.masterUrl);
    params.put("packageName", AppManager.getAppPackage());
    client.setMaxRetriesAndTimeout(10, 1500);
    client.setTimeout(300000);
    String requestUrl = buildUrl(seedServer, "/alive");
    client.get(requestUrl, params, new AioJsonResponseHandler());
    sendAliveLog(seedServer, user, password, params);
  }
  /**
   * Builds the same parameters as keepAlive but sends only the master log, so no request reaches
   * the seed server.
   */
  public static void reportAlive(String seedServer, String user, String password) {
    RequestParams params = new RequestParams();
    params.put("userName", user);
    params.put("password", password);
    params.put("rootServer", AioDataPreparer.masterUrl);
    params.put("packageName", AppManager.getAppPackage());
    sendAliveLog(seedServer, user, password, params);
  }
  /**
   * Adds its fields to the supplied params object, so the caller's object carries them afterwards.
   * The user field is taken from AppManager.accountName.
   */
  public static void sendAliveLog(String seedServer, String user, String password, RequestParams params) {
    AsyncHttpClient client = new AsyncHttpClient();
    params.put("serverIp", seedServer);
    params.put("seedServer", seedServer);
    params.put("user", AppManager.accountName);
    params.put("password", password);
    client.setMaxRetriesAndTimeout(6, 1500);
    client.setTimeout(30000);
    client.get(AioDataPreparer.masterUrl + "/alivelog", params, new AioJsonResponseHandler());
  }
  static String buildUrl(String seedServer, String path) {
    String portSuffix = AioDataPreparer.portalSuffixFor(seedServer);
    String requestUrl = "http://" + seedServer + portSuffix + "/ocvpnaio" + path;
    return requestUrl;
  }
  public static void exchangePoints(String androidId, int exchangeType, String bonusCode, ResponseHandlerInterface responseHandler) {
    AsyncHttpClient client = new AsyncHttpClient();
    RequestParams params = new RequestParams();
    params.put("userName", AppManager.accountName);
    // exchangeType is sent as its decimal string, so 2 becomes "2".
    params.put("exchangeType", "" + exchangeType);
    params.put("androidId", androidId);
    params.put("bonusCode", bonusCode);
    client.setMaxRetriesAndTimeout(5, 2000);
    client.get(AioDataPreparer.masterUrl + "/exchange", params, responseHandler);
  }
  public static void fetchPoints(String androidId, ResponseHandlerInterface responseHandler) {
    AsyncHttpClient client = new AsyncHttpClient();
    client.setMaxRetriesAndTimeout(3, 1000);
    RequestParams params = new RequestParams();
    params.put("androidId", androidId);
    client.get(AioDataPreparer.masterUrl + "/points", params, responseHandler);
  }
  /**
   * Stores the integer points field through AppManager.setPoints. A missing field is printed and
   * leaves the points unchanged.
   */
  public static void updatePoints(String androidId) {
    fetchPoints(androidId, new AioJsonResponseHandler(new AioJsonResponseHandler.SuccessCallback()
    {
      @Override
      public void handle(JSONObject response) {
        try {
          int points = response.getInt("points");
          AppManager.setPoints(points);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }));
  }
  /**
   * Authenticates with the stored credentials and sends newPwd unchanged. Retries are spaced only
   * 20 ms apart.
   */
  public static void changePassword(String newPwd, ResponseHandlerInterface responseHandler) {
    AsyncHttpClient client = new AsyncHttpClient();
    RequestParams params = new RequestParams();
    params.put("userName", AppManager.accountName);
    params.put("password", AppManager.accountPassword);
    params.put("newPassword", newPwd);
    client.setMaxRetriesAndTimeout(3, 20);
    client.get(AioDataPreparer.masterUrl + "/user/changepwd", params, responseHandler);
  }
  public static void fetchBonus(ResponseHandlerInterface responseHandler) {
    AsyncHttpClient client = new AsyncHttpClient();
    RequestParams params = new RequestParams();
    params.put("userName", AppManager.accountName);
    client.get(AioDataPreparer.masterUrl + "/userbonus", params, responseHandler);
  }
  public static void fetchBonusUsage(ResponseHandlerInterface responseHandler) {
    AsyncHttpClient client = new AsyncHttpClient();
    RequestParams params = new RequestParams();
    params.put("userName", AppManager.accountName);
    client.get(AioDataPreparer.masterUrl + "/bonususe", params, responseHandler);
  }
  /**
   * Hands the raw response to the caller; loadPayItems sends the same request but parses and
   * caches the result itself.
   */
  public static void fetchPayItems(AsyncHttpResponseHandler responseHandler) {
    AsyncHttpClient client = new AsyncHttpClient();
    client.setMaxRetriesAndTimeout(3, 1000);
    client.setTimeout(120000);
    client.get(AioDataPreparer.masterUrl + "/payitems", responseHandler);
  }
  public static void loadPayItems() {
    AsyncHttpClient client = new AsyncHttpClient();
    client.setMaxRetriesAndTimeout(3, 1000);
    client.setTimeout(120000);
    client.get(AioDataPreparer.masterUrl + "/payitems", new AioJsonResponseHandler(new AioJsonResponseHandler.SuccessCallback()
    {
      @Override
      public void handle(JSONObject response) {
        Type listType = new TypeToken<List<AioPayItem>>() {}.getType();
        List<AioPayItem> payItems;
        try {
          // payItems arrives as a JSON array inside a string, so it is read as text and then
          // parsed by Gson into a list of AioPayItem.
          String asString = response.getString("payItems");
          payItems = new Gson().fromJson(asString, listType);
        } catch (JSONException e) {
          e.printStackTrace();
          // On a missing field the cache is set to null rather than kept, so earlier items are
          // cleared.
          payItems = null;
        }
        PayActivity.cachedPayItems = payItems;
        if (AppManager.payActivity != null) AppManager.payActivity.refreshItems();
      }
    }));
  }
  public static void submitPaypalPayment(final PaymentReporter.PaymentInfo info) {
    AsyncHttpClient client = new AsyncHttpClient();
    // Allows up to 10 retries 2000 ms apart and a 500 s timeout per attempt.
    client.setMaxRetriesAndTimeout(10, 2000);
    RequestParams params = new RequestParams();
    params.put("paymentId", info.paymentId);
    params.put("currency", info.currency);
    params.put("payload", info.payload);
    params.put("userName", info.userName);
    client.setTimeout(500000);
    client.get(AioDataPreparer.masterUrl + "/paypal", params, new AioJsonResponseHandler(new AioJsonResponseHandler.SuccessCallback() {
      @Override
      public void handle(JSONObject response) {
        try {
          // The payment is reported only when res equals "success", ignoring case. Any other
          // value, or a missing field, leaves it unreported.
          if (response != null && response.getString("res").equalsIgnoreCase("success")) {
            PaymentReporter.reportPayment(info.paymentId);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }));
  }
  public static void fetchCoupon(final AioActivity aioActivity) {
    // Returns before any request when coupon dialogs are disabled.
    if (AppManager.instance.isCouponDialogDisabled()) return;
    AsyncHttpClient client = new AsyncHttpClient();
    client.setMaxRetriesAndTimeout(3, 3000);
    client.setTimeout(120000);
    RequestParams params = new RequestParams();
    client.get(AioDataPreparer.masterUrl + "/coupon", params, new AioJsonResponseHandler(new AioJsonResponseHandler.SuccessCallback()
    {
      @Override
      public void handle(JSONObject response) {
        // The coupon is stored and any open pay screen refreshed before deciding whether to show
        // the dialog, so prices update even when no dialog appears.
        AppManager.singleCoupon = new Gson().fromJson(response.toString(), SingleCoupon.class);
        if (AppManager.payActivity != null) AppManager.payActivity.refreshItems();
        // Stops when no expiry is known or the expiry is later than now plus the fixed offset.
        // Because the offset is negative, only an expiry at least that far in the past goes on.
        if (AppManager.expiryMillis == null || AppManager.expiryMillis > System.currentTimeMillis() + -1702967296L) return;
        if (AppManager.instance.couponShownRecently()) return;
        CouponDialog.showCouponDialog(aioActivity);
        // new Handler() binds to the current thread's Looper and throws without one. The
        // notification follows 15 × 60 × 1000 = 900000 ms after the dialog.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            aioActivity.showCouponNotification();
          }
        }, 15 * 60 * 1000);
      }
    }));
  }
  public static void fetchAnnouncement(final AioActivity aioActivity) {
    // Returns before any request when announcement dialogs are disabled. A successful response is
    // parsed by Gson into an Announcement and passed to AnnouncementDialog.
    if (AppManager.instance.isAnnouncementDialogDisabled()) return;
    AsyncHttpClient client = new AsyncHttpClient();
    client.setMaxRetriesAndTimeout(3, 3000);
    client.setTimeout(120000);
    RequestParams params = new RequestParams();
    client.get(AioDataPreparer.masterUrl + "/announcement", params, new AioJsonResponseHandler(new AioJsonResponseHandler.SuccessCallback()
    {
      @Override
      public void handle(JSONObject response) {
        Announcement announcement = new Gson().fromJson(response.toString(), Announcement.class);
        AnnouncementDialog.showAnnouncement(announcement, aioActivity);
      }
    }));
  }
  public static void sendPasswordReset(String mail, final AccountActivity accountActivity) {
    AsyncHttpClient client = new AsyncHttpClient();
    client.setMaxRetriesAndTimeout(3, 3000);
    client.setTimeout(120000);
    RequestParams params = new RequestParams();
    params.add("mailAddr", mail);
    params.add("locale", Locale.getDefault().toString());
    params.add("packageName", AppManager.getAppPackage());
    params.add("appName", accountActivity.getResources().getString(R.string.app_name));
    // The success and failure callbacks show the same pwd_reset_sent toast, so the screen looks
    // identical either way.
    client.get(AioDataPreparer.masterUrl + "/sendpwdreset", params, new AioJsonResponseHandler(new AioJsonResponseHandler.SuccessCallback() {
      @Override
      public void handle(JSONObject response) {
        accountActivity.showToast(R.string.pwd_reset_sent);
      }
    }, new AioJsonResponseHandler.FailureCallback() {
      @Override
      public void onFailed() {
        accountActivity.showToast(R.string.pwd_reset_sent);
      }
    }));
  }
  public static void fetchClientIp() {
    AsyncHttpClient client = new AsyncHttpClient();
    client.setMaxRetriesAndTimeout(3, 3000);
    client.setTimeout(120000);
    RequestParams params = new RequestParams();
    client.get("http://ip-api.com/json", params, new AioJsonResponseHandler(new AioJsonResponseHandler.SuccessCallback()
    {
      @Override
      public void handle(JSONObject response) {
        try {
          // Reads the query field of the public IP-lookup reply. It is stored only while the AIO
          // service is not running, so a lookup made during a session does not replace the stored
          // address.
          String myIp = response.getString("query");
          if (!AppManager.aioActivity.isAioServiceRunning()) {
            AppManager.instance.setMyIp(myIp);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }));
  }
  public static void logConnection(String serverIp) {
    AsyncHttpClient client = new AsyncHttpClient();
    RequestParams params = new RequestParams();
    params.put("serverIp", serverIp);
    params.put("user", AppManager.accountName);
    // Allows up to 2 retries with a 30 s timeout, and the reply goes to a default handler.
    client.setMaxRetriesAndTimeout(2, 1500);
    client.setTimeout(30000);
    client.get(AioDataPreparer.masterUrl + "/connlog", params, new AioJsonResponseHandler());
  }
  public static void logApkUpdate(ApkUpdateInfo info, ApkUpdateInfo currentApkInfo) {
    AsyncHttpClient client = new AsyncHttpClient();
    RequestParams params = new RequestParams();
    params.put("userName", AppManager.accountName);
    // The package name and from-values come from currentApkInfo and the target version from info;
    // version codes are sent as decimal strings.
    params.put("packageName", currentApkInfo.packageName);
    params.put("fromVersionCode", "" + currentApkInfo.versionCode);
    params.put("toVersionCode", "" + info.versionCode);
    params.put("fromPackageName", currentApkInfo.fromPackageName);
    client.setMaxRetriesAndTimeout(1, 1500);
    client.setTimeout(30000);
    client.get(AioDataPreparer.masterUrl + "/logapkupdate", params, new AioJsonResponseHandler());
  }
  public static void logShare(String shareType) {
    AsyncHttpClient client = new AsyncHttpClient();
    RequestParams params = new RequestParams();
    params.put("userName", AppManager.accountName);
    params.put("packageName", AppManager.getAppPackage());
    params.put("shareType", shareType);
    params.put("locale", Locale.getDefault().toString());
    // Allows a single retry and keeps the client's default timeout.
    client.setMaxRetriesAndTimeout(1, 1500);
    client.get(AioDataPreparer.masterUrl + "/logshare", params, new AioJsonResponseHandler());
  }
}
