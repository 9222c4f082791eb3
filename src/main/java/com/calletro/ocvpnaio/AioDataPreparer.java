/*
 * Prepares the server list and settings that AioActivity shows. start fills the adapter from the
 * cached servers at once and probes the master URL; the first portal whose /status answers "ok"
 * becomes masterUrl, is cached, and triggers resume, which fetches /config. When the master probe
 * fails, fetchPortals asks a plan-B URL for a "portal" array and probes each entry, and
 * exceedsThreshold caps how often that lookup runs. applyConfig decodes the Base64 config and
 * rebuilds servers through parseServers, which keeps the per-group measurements from the cache.
 * All state is static, so it is shared across activity instances and survives between calls.
 */
package com.calletro.ocvpnaio;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dreamarr.oio.org.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.Charsets;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AioDataPreparer {

    /**
     * Epoch millis after which exceedsThreshold opens a new counting window; null until the first
     * reset.
     */
    static Long thresholdExpiry;
    /**
     * Base URL for /status and /config. start replaces it with the "RootInit" meta-data, then
     * loadMasterUrl replaces it with the cached portal, and the first portal that answers "ok"
     * replaces it again.
     */
    static String masterUrl = "http://master.example/ocvpnaiomaster";
    /**
     * Servers whose on flag is set, in the form the adapter shows; each load replaces the whole
     * list.
     */
    static List<ShadowSocksServer> servers = new ArrayList<ShadowSocksServer>();
    // every server of the list, also those that the CN-only view leaves out of servers
    static List<ShadowSocksServer> allServers = new ArrayList<ShadowSocksServer>();
    /**
     * Parsed from the string held under "exchangeConfigs" in the config.
     */
    static List<TapjoyExchangeConfig> exchangeConfigs = new ArrayList<TapjoyExchangeConfig>();

    /**
     * Five minutes until applyConfig sets it to freeLimitSeconds × 1000.
     */
    static long freeLimitMillis = 5 * 60 * 1000;
    /**
     * Ten minutes until applyConfig derives it from aliveRateSeconds.
     */
    static long aliveRateMillis = 10 * 60 * 1000;

    /**
     * Replaced by the "speedTestServerPort" config key when present.
     */
    static int speedTestServerPort = 218;
    /**
     * Replaced by "cnSeedSvcPort" when present; portalSuffix and portalSuffixFor compare it with
     * "80".
     */
    static String seedServicePort = "80";

    /**
     * groupId to the cached server of that group. Parsing the cache fills it, and a fresh parse
     * reads the measurements out of it and then clears it.
     */
    static Map<String, ShadowSocksServer> serversByGroup = new HashMap<String, ShadowSocksServer>();
    /**
     * Set by the first portal that answers "ok"; from then on every probe and the portal loop stop
     * early. Only start clears it.
     */
    static boolean portalChosen = false;

    static Gson gson = new Gson();

    /**
     * Index into the plan-B source list used by getChosenPlanUrl. It starts at 2 and wraps to 0
     * once it passes the end.
     */
    static int planBIndex = 2;

    /**
     * Hosts fetched for each source index. An index without an entry was never fetched, or its
     * reply had no "planbs".
     */
    static Map<Integer, List<String>> planBLists = new HashMap<Integer, List<String>>();

    /**
     * Makes getPlanBUrl consult the stored ipb only on its first call.
     */
    static boolean ipbTried = false;

    /**
     * The first plan-B lookup that does not return the ipb uses the raw "PlanB" meta-data; later
     * ones go through getChosenPlanUrl.
     */
    static boolean ipbDone = false;

    static int counter = 0;


    /**
     * The order matters. The threshold window restarts, masterUrl takes the meta-data before
     * probeMaster may replace it with the cached portal, and portalChosen is cleared so the probe
     * can run. Cached servers reach the adapter at once, while the network result arrives later
     * through probePortal and resume.
     */
    public static void start(final AioActivity activity) {

        Log.d("AioData", "start to prepare aiodata");
        resetThreshold();

        masterUrl = readMetaData(activity, "RootInit");

        portalChosen = false;
        // probe master
        probeMaster(activity);

        servers = loadCachedServers(activity);
        allServers = new ArrayList<ShadowSocksServer>(servers);

        if (servers.isEmpty() == false) {
            // The adapter is refilled while holding the lock of the list that was just loaded.
            synchronized (servers) {
                activity.serverAdapter.clear();
                activity.serverAdapter.addAll(servers);
                activity.serverAdapter.applySortMode(AppManager.instance.getLastSortType());
            }
        }

    }

    /**
     * Returns "" when the package info or its meta-data bundle is missing. A missing key in a
     * present bundle gives null from Bundle.getString.
     */
    static String readMetaData(Context context, String key) {
        ApplicationInfo ai = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ai == null || ai.metaData == null ? "" : ai.metaData.getString(key);
    }

    /**
     * Swaps the legacy host for appPH, then replaces appPH with a random host of the current
     * source when that source's hosts are known. When they are not known yet, it starts
     * fetchPlanBs and returns the URL with appPH, so the fetched hosts only apply on a later call.
     * In both cases the index moves on; for example, with three sources and index 2 it uses source
     * 2, then wraps to 0.
     */
    private static String getChosenPlanUrl(String url) {
        String appPH = "http://primary.example/";
        String newUrl = url.replace("http://legacy.example/", appPH);
        List<String> lists = BonusHelper.loadEncryptedStringList();

        // With no sources, only the legacy host is swapped and planBIndex stays as it is.
        if (lists.size() == 0) {
            return newUrl;
        }
        // Brings an index that is past the end back to 0, such as the initial 2 when there are
        // fewer than three sources.
        if (planBIndex >= lists.size()) {
            planBIndex = 0;
        }
        List<String> planBList = planBLists.get(planBIndex);
        if (planBList == null) {
            fetchPlanBs(lists.get(planBIndex), planBIndex);
        } else {
            newUrl = newUrl.replace(
                    appPH,
                    planBList.get(new Random().nextInt(
                            planBList.size())));
        }
        // rotate through the plan B sources
        if (planBIndex >= lists.size() - 1) {
            planBIndex = 0;
        } else {
            planBIndex++;
        }
        return newUrl;
    }

    /**
     * The arguments mean: no fix for missing HTTP responses, port 80 for http and port 443 for
     * https.
     */
    private static AsyncHttpClient newClient() {
        return new AsyncHttpClient(false, 80, 443);
    }

    /**
     * Stores the "planbs" string array of the reply under index, for getChosenPlanUrl to pick
     * from. A failure, or a reply without "planbs", stores nothing, so the source is fetched again
     * the next time its index comes up.
     */
    private static void fetchPlanBs(String url, final int index) {
        final AsyncHttpClient client = newClient();
        client.setEnableRedirects(true);
        client.setTimeout(30000);
        client.setMaxRetriesAndTimeout(3, 2000);

        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                JsonObject config = new JsonParser().parse(new String(responseBody)).getAsJsonObject();
                if (config.has("planbs")) {
                    Iterator<JsonElement> iter = config.get("planbs").getAsJsonArray().iterator();
                    List<String> planBList = new ArrayList<String>();
                    while (iter.hasNext()) {
                        planBList.add(iter.next().getAsString());
                    }
                    planBLists.put(index, planBList);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {

            }
        });
    }

    /**
     * Fetches /config only while serverReady is false. applyConfig sets it true, and sets it back
     * to false on a JSONException, so a failed parse is retried on the next resume.
     */
    public static void resume(final AioActivity activity) {
        Log.d("AioData", "continue to prepare aiodata");
        // get configuration
        if (!activity.serverReady) {
            fetchConfig(activity);
        }
    }

    /**
     * A non-empty portal that probePortal cached earlier overrides masterUrl.
     */
    public static void loadMasterUrl(AioActivity activity) {
        String portalCache = AppManager.instance.getPortalCache();
        if (portalCache != null && !portalCache.equals("")) {
            masterUrl = portalCache;
        }
    }

    // find right master
    private static void probeMaster(final AioActivity activity) {

        loadMasterUrl(activity);

        // Tries the master with a single retry as a first-round probe, so a failure falls back to
        // fetchPortals. A null planUrl leaves the stored ipb unchanged.
        probePortal(masterUrl, activity, 1, !portalChosen, null);
    }

    /**
     * Asks the plan-B URL for a "portal" array and probes each entry with three retries. The
     * probes run asynchronously: the first "ok" sets portalChosen, and later probes return early.
     */
    private static void fetchPortals(final AioActivity activity) {
        // Counts toward the limit of 20 calls per 180-second window, which bounds the chain of
        // retries through probePortal.
        if (exceedsThreshold()) {
            Log.d("AioData", "exceedsThreshold");
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(20000);
        client.setMaxRetriesAndTimeout(3, 2000);
        final String planBUrl = getPlanBUrl(activity);
        client.get(planBUrl,
                new AioJsonResponseHandler(
                        new AioJsonResponseHandler.SuccessCallback() {
                            @Override
                            public void handle(JSONObject responseBody) {
                                try {
                                    final JSONArray ar = responseBody.getJSONArray("portal");

                                    if (!portalChosen) {
                                        for (int i = 0; i < ar.length(); i++) {
                                            String portalUrl = ar.getString(i);
                                            // The loop runs only while portalChosen is false, so
                                            // each probe started here gets firstRound true, and a
                                            // failed probe calls fetchPortals again.
                                            probePortal(portalUrl, activity, 3, !portalChosen, planBUrl);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }));


    }


    /**
     * Counts calls in a 180-second window that starts at the first call, or at the first call
     * after the window has run out. The 21st call in a window and every later call return true;
     * for example, after 20 calls within one minute, the next ones return true until the window
     * ends.
     */
    private static boolean exceedsThreshold() {
        if (thresholdExpiry == null) {
            resetThreshold();
        } else if (System.currentTimeMillis() > thresholdExpiry) {
            resetThreshold();
        }
        requestCount++;

        return requestCount > 20;

    }

    /**
     * start also calls this so that each start opens a fresh window.
     */
    private static void resetThreshold() {
        thresholdExpiry = System.currentTimeMillis() + 180000L;
        requestCount = 0;
    }

    static int requestCount = 0;

    /**
     * The first call returns the stored ipb if there is one. The next call, or the first one when
     * no ipb is stored, returns the raw "PlanB" meta-data. Every later call goes through
     * getChosenPlanUrl, which rotates the host.
     */
    public static String getPlanBUrl(AioActivity activity) {

        String r = null;
        if (!ipbTried) {
            r = AppManager.instance.getIpb();
            ipbTried = true;
            if (r != null) {
                return r;
            }
        }

        final String planB = readMetaData(activity, "PlanB");
        if (!ipbDone) {
            r = planB;
            ipbDone = true;
        } else {
            r = getChosenPlanUrl(planB);
        }
        return r;
    }

    /**
     * GETs portalUrl + "/status" with a challengePortal parameter. The winner becomes masterUrl,
     * is cached, loads state, requests the bonus, checks two update targets, stores planUrl as ipb
     * when one was given, and calls resume to fetch /config. Any other outcome falls back to
     * fetchPortals, but only for a first-round probe.
     */
    private static void probePortal(final String portalUrl, final AioActivity activity,
                                    int maxRetries,
                                    final boolean firstRound,
                                    final String planUrl) {
        if (portalChosen) {
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(6000);
        client.setMaxRetriesAndTimeout(maxRetries, 2000);

        RequestParams params = new RequestParams();
        params.add("challengePortal", portalUrl);
        client.get(portalUrl + "/status", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {

                        if (statusCode == 200) {
                            String bodyStr = new String(responseBody);

                            // portalChosen is checked again because several probes can be in
                            // flight, and only the first "ok" may win. The body comparison ignores
                            // case.
                            if (bodyStr != null
                                    && bodyStr.equalsIgnoreCase("ok")
                                    && !portalChosen) {
                                portalChosen = true;
                                masterUrl = portalUrl;
                                AppManager.instance
                                        .setPortalCache(masterUrl);
                                AppManager.instance.loadState();
                                BonusHelper
                                        .requestBonus(activity);
                                ApkUpdateUtils.checkUpdate(activity, null);
                                ApkUpdateUtils.checkUpdate(activity, "com.calletro.ocvpnaio.allpay.archie");
                                // planUrl is null for the master probe, so the stored ipb changes
                                // only when a portal found through a plan-B list wins.
                                if (planUrl != null) {
                                    AioDataPreparer.chosenPlanUrl = planUrl;
                                    AppManager.instance.setIpb(planUrl);
                                }

                                resume(activity);
                            } else if (firstRound) {
                                fetchPortals(activity);
                            }

                        } else if (firstRound) {
                            fetchPortals(activity);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] errorResponse, Throwable e) {
                        if (firstRound) {
                            fetchPortals(activity);
                        }
                    }

                });
    }

    /**
     * Sends the stored resFlag to masterUrl + "/config". applyConfig runs only for a JSON object
     * reply, because no failure callback is set.
     */
    private static void fetchConfig(final AioActivity activity) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(30000);
        client.setMaxRetriesAndTimeout(3, 2000);

        RequestParams params = new RequestParams();

        String resFlag = AppManager.instance.getResFlag();
        params.add("resFlag", resFlag);

        client.get(masterUrl + "/config", params,
                new AioJsonResponseHandler(
                        new AioJsonResponseHandler.SuccessCallback() {
                            @Override
                            public void handle(JSONObject responseBody) {
                                applyConfig(activity, responseBody);
                            }
                        }));
    }

    /**
     * Parsing with cached true also refills serversByGroup. Without a cache the result is an empty
     * list.
     */
    public static List<ShadowSocksServer> loadCachedServers(AioActivity activity) {
        // load cached servers
        String cached = AppManager.instance.getServersCache();
        List<ShadowSocksServer> servers = new ArrayList<ShadowSocksServer>();
        if (cached != null) {
            Log.d("AioData", "load servers cache");
            servers = parseServers(activity, cached, true);
        }
        return servers;
    }

    /**
     * "res" holds Base64 of a UTF-8 JSON object. serverReady is set first, so a second resume does
     * not fetch again while this one is being applied.
     */
    protected static void applyConfig(AioActivity activity, JSONObject responseBody) {
        try {
            Log.d("AioData", "prepareConfig: ");
            activity.serverReady = true;
            JsonParser parser = new JsonParser();
            String encoded = responseBody.getString("res");

            byte[] decoded = org.apache.commons.codec.binary.Base64.decodeBase64(encoded);
            String jsonStr = new String(decoded, Charsets.UTF_8);
            JsonObject config = parser.parse(jsonStr).getAsJsonObject();

            if (config.has("serverRes")) {
                String serverRes = config.get("serverRes").getAsString();
                if (serverRes != null) {
                    AppManager.instance.setResValue(serverRes);
                }
            }

            // parseServers copies the cached measurements before the list reaches the adapter and
            // the cache, so a refresh keeps the speeds that are shown.
            servers = parseServers(activity,
                    config.get("servers").getAsString(), false);
            allServers = new ArrayList<ShadowSocksServer>(servers);

            activity.serverAdapter.showingCache = false;
            activity.serverAdapter.clear();
            activity.serverAdapter.addAll(servers);
            activity.serverAdapter
                    .applySortMode(AppManager.instance.getLastSortType());
            AppManager.instance.saveServers(servers);

            // Seconds to milliseconds; for example, 300 gives 300000.
            freeLimitMillis = config.get("freeLimitSeconds").getAsInt()
                    * 1000;

            aliveRateMillis = config.get("aliveRateSeconds").getAsInt() * 1000;

            // Half of the alive rate minus two minutes, and at least one minute. For example, 600
            // s gives (600000 − 120000) / 2 = 240000, while 180 s gives 30000, which is raised to
            // 60000.
            aliveRateMillis = Math.max(1 * 60 * 1000,
                    (aliveRateMillis - (2 * 60 * 1000)) / 2);

            // These keys are optional, and an error in them is logged while the rest of the config
            // still applies.
            try {
                if (config.has("isRateToPromoApp")) {
                    boolean rateToPromo = config.get("isRateToPromoApp").getAsBoolean();
                    AppManager.instance.setRateToPromo(rateToPromo);
                }
                if (config.has("speedTestServerPort")) {
                    speedTestServerPort = config.get("speedTestServerPort").getAsInt();
                }
                if (config.has("cnSeedSvcPort")) {
                    seedServicePort = config.get("cnSeedSvcPort").getAsString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Type listType = new TypeToken<List<TapjoyExchangeConfig>>() {
            }.getType();

            // The key holds a JSON string, which Gson parses in a second step.
            exchangeConfigs = gson.fromJson(config.get("exchangeConfigs").getAsString(),
                    listType);

            ProgressWheelUtils.update(activity.progressWheel);

        } catch (JSONException e) {
            e.printStackTrace();
            // fetched again on the next resume
            activity.serverReady = false;
        }
    }


    /**
     * Gson turns the JSON array into servers, and servers with on false are removed. With cached
     * true, each kept server is stored in serversByGroup by groupId. With cached false, the speed
     * test stops and each server takes speed, ping and reach rate from the cached server of its
     * group, after which the map is cleared. Every kept server gets a displayName.
     */
    static List<ShadowSocksServer> parseServers(AioActivity activity, String encoded,
                                                boolean cached) {


        Type listType = new TypeToken<List<ShadowSocksServer>>() {
        }.getType();

        List<ShadowSocksServer> servers = gson.fromJson(encoded, listType);

        AioResServer resServer = activity.getAppState().getResServer();
        Log.d("AioData", "loadServers ars " + resServer.toString());
        try {
            if (!cached) {
                activity.stopSpeedTest();
            }
            Iterator<ShadowSocksServer> it = servers.iterator();

            if (!cached) {
                if (serversByGroup.isEmpty()) {
                    // The returned list is discarded; the recursive parse with cached true only
                    // refills serversByGroup so the measurements can be copied.
                    loadCachedServers(activity);
                }
            }
            while (it != null && it.hasNext()) {
                ShadowSocksServer server = it.next();

                if (!server.on) {
                    it.remove();
                    continue;
                }

                if (cached) {
                    // With duplicate groupIds, the later server replaces the earlier one in the
                    // map.
                    serversByGroup.put(server.groupId, server);
                } else {
                    if (serversByGroup.containsKey(server.groupId)) {
                        ShadowSocksServer cachedServer = serversByGroup.get(server.groupId);
                        server.speed = cachedServer.speed;
                        server.ping = cachedServer.ping;
                        server.reachRatePercentage = cachedServer.reachRatePercentage;
                    }
                }

                setDisplayName(activity, server, resServer);
            }
            if (!cached) {
                serversByGroup.clear();
            }

        } catch (Exception e) {
            Log.e("AioData", "loadServers error due to cache or return data");
            e.printStackTrace();
        }
        return servers;
    }

    /**
     * The country name is the resServer entry for server.country under "language_COUNTRY" (for
     * example "zh_CN"); if that is missing, the platform's display name for the code; if that is
     * missing, the raw code. Ten known cities map, ignoring case, to string resources, and other
     * cities stay as given. The result is "country - city"; for example, "tokyo" becomes
     * R.string.city_tokyo after the country name.
     */
    public static void setDisplayName(AioActivity activity, ShadowSocksServer server, AioResServer resServer) {
        StringBuilder sb = new StringBuilder();

        String countryName = null;
        try {
            String localeStr = Locale.getDefault().getLanguage()
                    + "_" + Locale.getDefault().getCountry();
            countryName = (resServer != null && resServer.countryValues.containsKey(server.country)) ?
                    resServer.countryValues.get(server.country).localeValues.get(localeStr) : null;

            if (countryName == null ||
                    countryName.equals("")) {
                // The language is a dummy, so that the Locale only yields the country's display
                // name in the default locale.
                Locale locale = new Locale("unknown", server.country);
                if (locale != null) {
                    countryName = locale.getDisplayCountry();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (countryName == null ||
                countryName.equals("")) {
            countryName = server.country;
        }

        final String city = server.city.equalsIgnoreCase("tokyo") ? activity
                .getString(R.string.city_tokyo)
                : server.city.equalsIgnoreCase("lax") ? activity
                .getString(R.string.city_lax)
                : server.city.equalsIgnoreCase("buffalo") ? activity
                .getString(R.string.city_buffalo)
                : server.city.equalsIgnoreCase("chicago") ? activity
                .getString(R.string.city_chicago)
                : server.city.equalsIgnoreCase("dallas") ? activity
                .getString(R.string.city_dallas)
                : server.city.equalsIgnoreCase("beijing") ? activity
                .getString(R.string.city_beijing)
                : server.city.equalsIgnoreCase("shanghai") ? activity
                .getString(R.string.city_shanghai)
                : server.city.equalsIgnoreCase("fremont") ? activity
                .getString(R.string.city_fremont)
                : server.city.equalsIgnoreCase("seattle") ? activity
                .getString(R.string.city_seattle)
                : server.city.equalsIgnoreCase("singapore") ? activity
                .getString(R.string.city_singapore) : server.city;


        String sep = " - ";
        sb.append(countryName).append(sep)
                .append(city);
        server.displayName = sb.toString();
    }

    /**
     * "" for port "80", otherwise ":" plus the port; for example, "8080" gives ":8080".
     */
    public static String portalSuffix() {
        return seedServicePort.equals("80") ? "" : ":" + seedServicePort;
    }

    /**
     * The same suffix, but only for addresses that AppManager treats as CN servers; other
     * addresses get "".
     */
    public static String portalSuffixFor(String ipAddress) {
        return AppManager.instance.isCnServer(ipAddress) ?
                (seedServicePort.equals("80") ? "" : ":" + seedServicePort) : "";
    }

    /**
     * The plan-B URL that led to the winning portal, set in probePortal.
     */
    static String chosenPlanUrl = null;

}
