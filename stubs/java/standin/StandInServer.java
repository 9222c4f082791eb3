/*
 * handle sends each request down one route by its path. Paths under /ocvpnaio/ go to agent, while
 * /planb, /test.bin and /apk/ are answered directly. Any other path with a second slash goes to
 * master without its first segment, so /portal/config reaches config().
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's master (portal) server and for the seed servers' /ocvpnaio agents, which
 * can't be had. It listens on 127.0.0.1 and answers from the request and from its data file
 * (servers, pay items, coupon, announcement, update): users live in memory, connections start a
 * real ss-server on a free loopback port, and a TCP port feeds the connector speed test. It grants
 * no VIP time by itself and no payment is ever taken: only grantVip and offerBonus, a test's own
 * calls, give time.
 *
 * Start: java -cp target/classes:gson.jar standin.StandInServer 18321 stubs/server.json
 */
public class StandInServer {

    static final String METHOD = "chacha20-ietf-poly1305";
    static final long DAY = 86400000L;

    static class User {
        String password;
        long expire;
        String bonusCode;
        int bonusDays;
    }

    final Gson gson = new Gson();
    final SecureRandom random = new SecureRandom();
    final JsonObject data;
    final int port;
    final String base;
    final HttpServer http;
    final ServerSocket speedSocket;
    final Map<String, User> users = new ConcurrentHashMap<>();
    final Map<String, Integer> points = new ConcurrentHashMap<>();
    final Map<String, Process> tunnels = new ConcurrentHashMap<>();
    final Map<String, Float> payloads = new ConcurrentHashMap<>();

    /** Every request, as path?query, in the order it came. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    public StandInServer(int port, File dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, port), 50);
        this.port = http.getAddress().getPort();
        base = "http://127.0.0.1:" + this.port;
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        speedSocket = new ServerSocket(0, 50, loopback);
        Thread speedThread = new Thread(this::serveSpeedTest, "standin-speed");
        speedThread.setDaemon(true);
        speedThread.start();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("stand-in server on " + server.base + ", speed test port " + server.speedSocket.getLocalPort());
    }

    public void stop() throws IOException {
        http.stop(0);
        speedSocket.close();
        for (Process tunnel : tunnels.values()) {
            tunnel.destroyForcibly();
        }
    }

    /** A test's own call: the user's VIP time runs for the given days from now. */
    public void grantVip(String userName, int days) {
        users.get(userName).expire = System.currentTimeMillis() + days * DAY;
    }

    /** A test's own call: the user is offered bonus days, which /bonususe adds. */
    public void offerBonus(String userName, int days) {
        users.get(userName).bonusDays = days;
    }

    /** A test's own call: the device holds these points. */
    public void setPoints(String androidId, int value) {
        points.put(androidId, value);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        Map<String, String> query = parseQuery(rawQuery);
        log.add(path + "?" + (rawQuery == null ? "" : rawQuery));
        try {
            Object answer;
            if (path.startsWith("/ocvpnaio/")) {
                answer = agent(path.substring("/ocvpnaio".length()), query);
            } else if (path.equals("/planb")) {
                answer = remoteConfig();
            } else if (path.equals("/test.bin")) {
                answer = new byte[data.get("testFileBytes").getAsInt()];
            } else if (path.startsWith("/apk/")) {
                JsonObject update = data.getAsJsonObject("update");
                answer = ("update " + update.get("packageName").getAsString() + " " + update.get("versionCode")).getBytes(StandardCharsets.UTF_8);
            } else if (path.indexOf('/', 1) > 0) {
                answer = master(path.substring(path.indexOf('/', 1)), query);
            } else {
                answer = null;
            }
            if (answer == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof byte[]) {
                send(exchange, 200, "application/octet-stream", (byte[]) answer);
            } else if (answer instanceof Integer) {
                // An Integer answer is a status code: a 403 from master or connect goes out with a
                // denied JSON body.
                send(exchange, (Integer) answer, "application/json", "{\"res\":\"denied\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                String type = answer instanceof String ? "text/plain" : "application/json";
                send(exchange, 200, type, answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object master(String path, Map<String, String> q) throws IOException {
        User user = q.get("userName") == null ? null : users.get(q.get("userName"));
        boolean authorized = user != null && user.password.equals(q.get("password"));
        switch (path) {
            case "/status":
                return "ok";
            case "/config":
                return config();
            case "/user/register":
                return register(q);
            case "/user/expire":
                return authorized ? result("ok").put("userExpire", user.expire).json : 403;
            case "/user/changepwd":
                if (!authorized) {
                    return 403;
                }
                user.password = q.get("newPassword");
                return result("ok").json;
            case "/sendpwdreset":
                return result(users.containsKey(q.get("mailAddr")) ? "ok" : "unknown").json;
            case "/points":
                return result("ok").put("points", points.getOrDefault(q.get("androidId"), 0)).json;
            case "/exchange":
                return exchange(user, q);
            case "/userbonus":
                return user != null && user.bonusDays > 0 ? result("ok").put("bonusDays", "" + user.bonusDays).json : result("none").json;
            case "/bonususe":
                if (user == null || user.bonusDays <= 0) {
                    return result("none").json;
                }
                // Bonus days start from the later of now and the current expiry: with two days
                // left, three bonus days leave five.
                user.expire = Math.max(user.expire, System.currentTimeMillis()) + user.bonusDays * DAY;
                user.bonusDays = 0;
                return result("ok").put("userExpire", user.expire).json;
            case "/payitems":
                return result("ok").put("payItems", gson.toJson(data.get("payItems"))).json;
            case "/payload":
                return payload(q);
            case "/charge":
                return charge(q);
            case "/paypal":
                // no payment can be verified here, so none grants time
                return result("unverified").json;
            case "/coupon":
                JsonObject coupon = data.getAsJsonObject("coupon").deepCopy();
                long now = System.currentTimeMillis();
                coupon.addProperty("startDate", now - DAY);
                coupon.addProperty("endDate", now + coupon.get("validDays").getAsInt() * DAY);
                return coupon;
            case "/announcement":
                return data.get("announcement");
            case "/checkupdate":
                return checkUpdate(q);
            case "/connroot":
                return connect(q, user, authorized);
            case "/disconnectroot":
                return disconnect(q);
            case "/connlog":
            case "/alivelog":
            case "/logshare":
            case "/logapkupdate":
                return result("ok").json;
            default:
                return null;
        }
    }

    private Object agent(String path, Map<String, String> q) throws IOException {
        User user = q.get("userName") == null ? null : users.get(q.get("userName"));
        switch (path) {
            case "/conn":
                return connect(q, user, user != null && user.password.equals(q.get("password")));
            case "/disconnect":
                return disconnect(q);
            case "/alive":
                return result("ok").json;
            default:
                return null;
        }
    }

    private JsonObject remoteConfig() {
        JsonObject config = data.getAsJsonObject("remote").deepCopy();
        JsonArray portals = new JsonArray();
        portals.add(base + "/portal");
        config.add("portal", portals);
        config.addProperty("tosUrl", base + "/tos.html");
        config.addProperty("aopUrl", base + "/privacy.html");
        config.addProperty("testFilePath", ":" + port + "/test.bin");
        return config;
    }

    private JsonObject config() {
        JsonObject serverRes = data.getAsJsonObject("serverRes").deepCopy();
        serverRes.addProperty("defaultUrl", base + "/flags/");
        JsonObject config = new JsonObject();
        config.addProperty("servers", gson.toJson(data.get("servers")));
        config.addProperty("serverRes", gson.toJson(serverRes));
        config.add("freeLimitSeconds", data.get("freeLimitSeconds"));
        config.add("aliveRateSeconds", data.get("aliveRateSeconds"));
        config.addProperty("speedTestServerPort", speedSocket.getLocalPort());
        config.addProperty("cnSeedSvcPort", "" + port);
        config.addProperty("exchangeConfigs", gson.toJson(data.get("exchangeConfigs")));
        // servers, serverRes and exchangeConfigs are embedded as JSON strings, and the whole
        // object is sent Base64-encoded under res.
        String encoded = Base64.getEncoder().encodeToString(config.toString().getBytes(StandardCharsets.UTF_8));
        return result("ok").put("res", encoded).json;
    }

    private JsonObject register(Map<String, String> q) {
        String name = q.get("userName");
        // The password comes Base64-encoded. If it is missing, decode throws, and handle turns
        // that into a 500.
        String password = new String(Base64.getDecoder().decode(q.get("password")), StandardCharsets.UTF_8);
        User user = users.get(name);
        if (Boolean.parseBoolean(q.get("register"))) {
            if (user != null || name == null || name.isEmpty()) {
                return result("exists").json;
            }
            user = new User();
            user.password = password;
            // 1679616 is 36 to the fourth power, so the code has at most four base-36 characters.
            user.bonusCode = Integer.toString(Math.abs(name.hashCode() % 1679616), 36).toUpperCase();
            users.put(name, user);
        } else if (user == null || !user.password.equals(password)) {
            return result("wrong").json;
        }
        return result("ok").put("userExpire", user.expire).put("bonusCode", user.bonusCode).json;
    }

    private JsonObject exchange(User user, Map<String, String> q) {
        for (JsonElement element : data.getAsJsonArray("exchangeConfigs")) {
            JsonObject config = element.getAsJsonObject();
            if (user != null && config.get("exchangeType").getAsString().equals(q.get("exchangeType"))) {
                int have = points.getOrDefault(q.get("androidId"), 0);
                int cost = config.get("points").getAsInt();
                if (have < cost) {
                    return result("insufficient").put("points", have).json;
                }
                points.put(q.get("androidId"), have - cost);
                user.expire = Math.max(user.expire, System.currentTimeMillis()) + config.get("days").getAsInt() * DAY;
                return result("ok").put("points", have - cost).put("userExpire", user.expire).json;
            }
        }
        return result("invalid").json;
    }

    private Object payload(Map<String, String> q) {
        for (JsonElement element : data.getAsJsonArray("payItems")) {
            JsonObject item = element.getAsJsonObject();
            if (item.get("sku").getAsString().equals(q.get("sku"))) {
                float price = item.get("price").getAsFloat();
                JsonObject coupon = data.getAsJsonObject("coupon");
                if (coupon.get("couponCode").getAsString().equals(q.get("couponCode"))) {
                    // pricePercentage scales the price: 10 at 80 percent becomes 8.
                    price = price * coupon.get("pricePercentage").getAsFloat() / 100;
                }
                String payloadId = "PL" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                payloads.put(payloadId, price);
                return result("ok").put("payloadId", payloadId).put("price", price).json;
            }
        }
        return null;
    }

    private Object charge(Map<String, String> q) {
        Float price = q.get("payloadId") == null ? null : payloads.get(q.get("payloadId"));
        if (price == null || q.get("channel") == null) {
            return null;
        }
        // The amount is in cents (8.0 becomes 800), and paid is always false.
        return result("ok").put("id", "ch_" + q.get("payloadId")).put("object", "charge")
                .put("order_no", q.get("payloadId")).put("channel", q.get("channel"))
                .put("amount", Math.round(price * 100)).put("currency", "cny")
                .put("subject", q.get("productName")).put("body", q.get("productDesc")).put("paid", false).json;
    }

    private JsonObject checkUpdate(Map<String, String> q) {
        JsonObject update = data.getAsJsonObject("update");
        if (!update.get("packageName").getAsString().equals(q.get("packageName"))) {
            return new JsonObject();
        }
        JsonObject info = update.deepCopy();
        info.addProperty("updateEnable", true);
        info.addProperty("forceUpdate", false);
        info.addProperty("updateUrl", base + "/apk/" + q.get("packageName") + ".apk");
        return info;
    }

    /** Starts an ss-server for the user (or the guest) and answers its port, password and method. */
    private Object connect(Map<String, String> q, User user, boolean authorized) throws IOException {
        if (q.get("userName") != null && !authorized) {
            return 403;
        }
        String key = user == null ? "guest" : q.get("userName");
        stopTunnel(key);
        int tunnelPort;
        // The probe binds port 0 to learn a free port and is closed before ss-server binds it.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            tunnelPort = probe.getLocalPort();
        }
        String password = Long.toHexString(random.nextLong());
        Process process = new ProcessBuilder("ss-server", "-s", "127.0.0.1", "-p", "" + tunnelPort, "-k", password, "-m", METHOD)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        tunnels.put(key, process);
        // Waits up to 50 tries of 100 ms, about five seconds, for ss-server to accept, then
        // answers either way.
        for (int i = 0; i < 50; i++) {
            try (Socket ignored = new Socket("127.0.0.1", tunnelPort)) {
                break;
            } catch (IOException notYet) {
                sleep(100);
            }
        }
        return result("ok").put("port", tunnelPort).put("password", password).put("method", METHOD).json;
    }

    private JsonObject disconnect(Map<String, String> q) {
        return result(stopTunnel(q.get("userName") == null ? "guest" : q.get("userName")) ? "ok" : "none").json;
    }

    private boolean stopTunnel(String key) {
        Process process = tunnels.remove(key);
        if (process != null) {
            process.destroyForcibly();
        }
        return process != null;
    }

    /** Each connection gets the file length as an 8-byte big-endian number, then that many bytes. */
    private void serveSpeedTest() {
        while (!speedSocket.isClosed()) {
            try {
                final Socket socket = speedSocket.accept();
                new Thread(() -> {
                    try (Socket s = socket; OutputStream out = s.getOutputStream()) {
                        long length = data.get("testFileBytes").getAsLong();
                        byte[] header = new byte[8];
                        for (int i = 0; i < 8; i++) {
                            // Big-endian: byte 0 holds bits 56 to 63, so a length of 1024 gives
                            // seven zero bytes, then 4, then 0.
                            header[i] = (byte) (length >>> (56 - 8 * i));
                        }
                        out.write(header);
                        byte[] chunk = new byte[8192];
                        // The last chunk is cut short: 10000 bytes go out as 8192, then 1808.
                        for (long sent = 0; sent < length; sent += chunk.length) {
                            out.write(chunk, 0, (int) Math.min(chunk.length, length - sent));
                        }
                    } catch (IOException closedByClient) {
                        // the app closes the connections once it has enough bytes
                    }
                }).start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                // Pairs with no '=' or an empty name are dropped.
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer there is no body.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Result result(String res) {
        return new Result(res);
    }

    private static class Result {
        final JsonObject json = new JsonObject();

        Result(String res) {
            json.addProperty("res", res);
        }

        Result put(String key, Object value) {
            if (value instanceof Number) {
                json.addProperty(key, (Number) value);
            } else if (value instanceof Boolean) {
                json.addProperty(key, (Boolean) value);
            } else {
                json.addProperty(key, (String) value);
            }
            return this;
        }
    }
}
