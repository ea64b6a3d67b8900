// A stand-in, for tests only, for the account server (node1/node2/jump.vpn.example:8443 under /redddssl/redirect/),
// the public-IP service (api.ipify.org), the reachability site (www.google.com), the key portal
// (api.vpn-portal.example) and the download file host (www.vpnsite.example: the update file and the router flags).
// It keeps its state in memory (accounts, e-mail codes, coupons used, payments, enabled interfaces, reports), seeded
// from stubs/stub-data.json, and computes every answer from the request and that state. stubs/hosts maps the names
// to 127.0.0.1; target/stub/stub.p12 (made by stubs/cert.sh) is its key store and the tests' trust store.
package com.wireguard.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    /** Paths relative to the project root, the tests' working directory. */
    public static final String DATA = "stubs/stub-data.json", STORE = "target/stub/stub.p12";
    private static final String API = "/redddssl/redirect/", JVM_KEY = "com.wireguard.stub.StubServer";
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static StubServer instance;

    /** One account: its keys are in the shape of the app's KeyData, one per router. */
    public static class Account {
        public String email, password, name, udid, token, ip;
        public long expiration, lastLogin;
        public int serial;
        public final List<JsonObject> keys = new ArrayList<>();
        public final Set<String> enabled = new HashSet<>();
        public final List<JsonObject> payments = new ArrayList<>();
    }

    public final JsonObject data;
    /** What checkNotify gives ({text, hasNo, hasYes, noCap, yesCap, urlYes}); null: no notice. */
    public JsonObject notice;
    public int newestVersion;
    public final Map<String, String> routerKeys = new LinkedHashMap<>();
    public final Map<String, Account> accounts = Collections.synchronizedMap(new LinkedHashMap<>());
    /** E-mail address -> the code last sent to it by validemail. */
    public final Map<String, String> codes = Collections.synchronizedMap(new HashMap<>());
    public final Set<String> usedCoupons = Collections.synchronizedSet(new HashSet<>());
    public final Set<String> purchaseTokens = Collections.synchronizedSet(new HashSet<>());
    /** setip, reportiface and reportop requests as received, each with its "op". */
    public final List<JsonObject> reports = Collections.synchronizedList(new ArrayList<>());
    private final List<HttpServer> servers = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /** A refusal: the status and the reason the app shows. */
    static class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Refused(int status, String why) { super(why); this.status = status; }
    }

    /** Starts the servers once per JVM (a server left by another Robolectric sandbox is stopped first). */
    public static synchronized StubServer start() {
        if (instance != null) return instance;
        try {
            Object old = System.getProperties().get(JVM_KEY);
            if (old != null) old.getClass().getMethod("stop").invoke(old);
            instance = new StubServer();
            System.getProperties().put(JVM_KEY, instance);
            return instance;
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    /** For the tests that need the servers. */
    public static StubServer ensureStarted() {
        return start();
    }

    private StubServer() throws Exception {
        try (FileReader r = new FileReader(DATA, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        notice = data.get("notice").isJsonNull() ? null : data.getAsJsonObject("notice");
        newestVersion = data.get("newestVersion").getAsInt();
        for (JsonElement r : data.getAsJsonArray("routers"))
            routerKeys.put(r.getAsJsonObject().get("id").getAsString(), newKey());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(STORE)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        servers.add(server(ssl, 8443));
        servers.add(server(ssl, 443));
        servers.get(0).createContext(API, ex -> answer(ex, () -> account(ex)));
        servers.get(1).createContext("/", ex -> answer(ex, () -> byHost(ex)));
        servers.forEach(HttpServer::start);
    }

    public void stop() {
        servers.forEach(s -> s.stop(0));
    }

    private static HttpsServer server(SSLContext ssl, int port) throws IOException {
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub"); t.setDaemon(true); return t; }));
        return s;
    }

    private interface Work { Object run() throws Exception; }

    /** Sends what the work gives: bytes as they are, a String as text, anything else as JSON; a refusal as JSON. */
    private void answer(HttpExchange ex, Work work) throws IOException {
        int status = 200;
        Object out;
        try {
            out = work.run();
        } catch (Refused r) {
            status = r.status;
            out = obj("message", r.getMessage());
        } catch (Exception e) {
            status = 500;
            out = obj("message", String.valueOf(e));
        }
        byte[] body = out instanceof byte[] ? (byte[]) out
                : (out instanceof String ? (String) out : gson.toJson(out)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "application/octet-stream"
                : out instanceof String ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    // ---- the account API on 8443 ----

    private synchronized Object account(HttpExchange ex) throws IOException {
        String op = ex.getRequestURI().getPath().substring(API.length());
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject q = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        String email = str(q, "email");
        long now = System.currentTimeMillis();
        switch (op) {
            case "signup": {
                if (email.isEmpty() || accounts.containsKey(email)) throw new Refused(409, "This e-mail is already registered");
                Account a = new Account();
                a.email = email;
                a.password = str(q, "password");
                a.name = str(q, "name");
                a.udid = str(q, "uuid").isEmpty() ? str(q, "udid") : str(q, "uuid");
                a.serial = accounts.size() + 1;
                a.expiration = now + data.get("trialDays").getAsLong() * DAY;
                JsonArray routers = data.getAsJsonArray("routers");
                for (int i = 0; i < routers.size(); i++) a.keys.add(keyFor(a, i, routers.get(i).getAsJsonObject()));
                accounts.put(email, a);
                return obj("message", "Account created for " + email, "data", obj("email", email, "expiration", a.expiration));
            }
            case "validemail":
                codes.put(email, str(q, "code"));
                return obj("message", "A code was sent to " + email);
            case "signin": {
                Account a = need(email);
                String pw = str(q, "password");
                if (!pw.equals(a.password) && !pw.equals(a.udid)) throw new Refused(401, "Wrong e-mail or password");
                return obj("message", "Signed in as " + email, "data", login(a, now));
            }
            case "signAuto": {
                String udid = str(q, "udid");
                synchronized (accounts) {
                    for (Account a : accounts.values())
                        if (!udid.isEmpty() && udid.equals(a.udid)) return obj("message", "Signed in as " + a.email, "data", login(a, now));
                }
                throw new Refused(404, "No account is registered on this device");
            }
            case "forgotpw":
                need(email);
                return obj("message", "A link to reset the password was sent to " + email);
            case "checkNotify":
                if (notice == null) throw new Refused(404, "No notice");
                return obj("message", "notice", "data", notice);
            case "privacy":
                return obj("message", data.get("privacy").getAsString());
            case "update": {
                int vc = q.has("versionCode") ? q.get("versionCode").getAsInt() : 0;
                if (newestVersion <= vc) throw new Refused(404, "Version " + vc + " is the newest");
                return obj("message", "Version " + newestVersion + " is available", "data", obj("versionCode", newestVersion,
                        "url", "https://www.vpnsite.example/" + data.get("download").getAsString()));
            }
            case "getlink":
                return obj("code", 200, "message", "links", "data", data.getAsJsonObject("links"));
            case "setip":
                if (accounts.containsKey(email)) accounts.get(email).ip = str(q, "ip");
                // fall through: recorded as well
            case "reportiface":
            case "reportop":
                q.addProperty("op", op);
                q.addProperty("time", now);
                reports.add(q);
                return obj("message", op + " recorded");
            case "enableiface":
            case "hardbuild": {
                Account a = need(email);
                if (op.equals("enableiface") && a.expiration < now) throw new Refused(403, "The subscription has expired");
                String ep = str(q, "endpoint");
                if (a.keys.stream().noneMatch(k -> ep.equals(k.getAsJsonObject("peer").get("endpoint").getAsString())))
                    throw new Refused(404, ep + " is not one of this account's routers");
                a.enabled.add(ep);
                return obj("message", "Interface " + ep + " enabled");
            }
            case "disableiface":
                need(email).enabled.remove(str(q, "endpoint"));
                return obj("message", "Interface " + str(q, "endpoint") + " disabled");
            case "checkcoupon": {
                JsonObject c = coupon(str(q, "coupon"));
                boolean valid = !usedCoupons.contains(str(q, "coupon"));
                return obj("message", valid ? "The coupon is valid" : "This coupon was already used", "data",
                        obj("name", c.get("name").getAsString(), "days", c.get("days").getAsInt(), "couponkey", str(q, "coupon"), "valid", valid));
            }
            case "applycoupon": {
                Account a = need(email);
                String code = str(q, "coupon");
                JsonObject c = coupon(code);
                if (!usedCoupons.add(code)) throw new Refused(409, "This coupon was already used");
                extend(a, c.get("days").getAsInt(), c.get("name").getAsString(), 0, "", now);
                return obj("message", "Coupon applied", "data", obj("expiration", a.expiration));
            }
            case "applysubs": {
                Account a = need(email);
                JsonObject p = q.has("purchaseData") && q.get("purchaseData").isJsonObject() ? q.getAsJsonObject("purchaseData") : new JsonObject();
                String token = str(p, "token");
                if (token.isEmpty() || !purchaseTokens.add(token)) throw new Refused(409, "This purchase is unknown or already applied");
                extend(a, p.get("days").getAsInt(), str(p, "productId"), p.get("price").getAsDouble(), str(p, "currency"), now);
                return obj("message", "Subscription applied", "data", obj("expiration", a.expiration));
            }
            case "querypayments":
                return obj("message", "payments", "data", obj("payments", need(email).payments));
            default:
                throw new Refused(404, "Unknown request " + op);
        }
    }

    private Account need(String email) {
        Account a = accounts.get(email);
        if (a == null) throw new Refused(404, "No account for " + email);
        return a;
    }

    private JsonObject coupon(String code) {
        for (JsonElement c : data.getAsJsonArray("coupons"))
            if (c.getAsJsonObject().get("code").getAsString().equals(code)) return c.getAsJsonObject();
        throw new Refused(404, "Unknown coupon " + code);
    }

    /** Adds the days to the expiry (from now if it has passed) and records the payment, newest first. */
    private void extend(Account a, int days, String name, double price, String currency, long now) {
        a.expiration = Math.max(a.expiration, now) + days * DAY;
        a.payments.add(0, obj("date", now, "name", name, "days", days, "price", price, "currency", currency));
    }

    private JsonObject login(Account a, long now) {
        a.lastLogin = now;
        a.token = newKey();
        return obj("email", a.email, "password", a.password, "expiration", a.expiration, "token", a.token, "userkey", a.keys);
    }

    /** The account's key for router i, as the app's KeyData reads it with Gson. */
    private JsonObject keyFor(Account a, int i, JsonObject r) {
        String id = r.get("id").getAsString();
        return obj("idd", a.serial * 100 + i, "iface_name", "wg-" + a.serial, "RouterID", id,
                "iface", obj("address", "10.66." + i + "." + a.serial + "/32", "listenport", 51820, "privatekey", newKey(),
                        "dns", data.get("dns").getAsString()),
                "peer", obj("publickey", routerKeys.get(id), "allowedips", data.get("allowedips").getAsString(),
                        "endpoint", r.get("endpoint").getAsString()),
                "country", r.get("country").getAsString(), "flag", r.get("flag").getAsString());
    }

    /** 32 random bytes in base64, as com.wireguard.crypto.Key reads a key. */
    private String newKey() {
        byte[] b = new byte[32];
        random.nextBytes(b);
        return Base64.getEncoder().encodeToString(b);
    }

    // ---- the other hosts on 443 ----

    private Object byHost(HttpExchange ex) throws Exception {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        switch (host) {
            case "api.ipify.org":
                // api.ipify.org answers with the caller's public address. Here the answer is the
                // connecting address, which is the loopback address because the server listens
                // only on 127.0.0.1.
                return ex.getRemoteAddress().getAddress().getHostAddress();
            case "www.google.com":
                return "reachable: " + path;
            case "api.vpn-portal.example":
                if (!path.equals("/api:APP_ID/auth/login_0") || !ex.getRequestMethod().equals("POST")) throw new Refused(404, "Unknown request " + path);
                return portal(JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            case "www.vpnsite.example":
                if (path.matches("/flags/[a-z]+\\.png")) return flag(path.substring(7, path.length() - 4));
                if (!path.equals("/" + data.get("download").getAsString())) throw new Refused(404, "No file " + path);
                return Files.readAllBytes(Paths.get("stubs", data.get("download").getAsString()));
            default:
                throw new Refused(404, "Unknown host " + host);
        }
    }

    /** The key portal's login: the account's keys in the shape TunnelLoaderFragment.tunnelFromJObject reads. */
    private synchronized Object portal(JsonObject q) {
        Account a = accounts.get(str(q, "email"));
        if (a == null || !a.password.equals(str(q, "password"))) throw new Refused(401, "Wrong e-mail or password");
        JsonArray keys = new JsonArray();
        for (JsonObject k : a.keys) {
            JsonObject i = k.getAsJsonObject("iface"), p = k.getAsJsonObject("peer");
            keys.add(obj("id", k.get("idd").getAsInt(), "_Interface_Name", k.get("iface_name").getAsString(),
                    "RouterID", k.get("RouterID").getAsString(), "User", a.serial, "port", i.get("listenport").getAsInt(),
                    "Interface", gson.toJson(obj("Address", i.get("address").getAsString(), "ListenPort", i.get("listenport").getAsInt(),
                            "PrivateKey", i.get("privatekey").getAsString(), "DNS", i.get("dns").getAsString())),
                    "Peer", gson.toJson(obj("AllowedIPs", p.get("allowedips").getAsString(), "Endpoint", p.get("endpoint").getAsString(),
                            "PublicKey", p.get("publickey").getAsString())),
                    "Country", k.get("country").getAsString(), "Flag", k.get("flag").getAsString()));
        }
        return obj("expiration", a.expiration, "userkeys", keys);
    }

    /** A small PNG in two colours drawn from the country code. */
    private static byte[] flag(String code) throws IOException {
        BufferedImage img = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
        int h = code.hashCode();
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 48; x++) img.setRGB(x, y, y < 16 ? Color.HSBtoRGB((h & 255) / 255f, 0.8f, 0.9f) : Color.HSBtoRGB(((h >> 8) & 255) / 255f, 0.6f, 0.7f));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], gson.toJsonTree(kv[i + 1]));
        return o;
    }
}
