/*
 * Every request goes to one handler that calls route, turns bad JSON, missing fields and bad
 * numbers into 400 and anything else into 500, and always closes the exchange. Login checks Basic
 * credentials against the driver list and hands out a random token that lives only in this
 * instance's memory; every other path needs a known X-Auth-Token or gets 401. Uploads go through
 * store, which gives each item a millisecond time at least one above the last, so no two items
 * share a time. An X-Last-Updated taken from one download therefore selects exactly the items
 * stored after it. Reads of the store run under the server's lock and hand out deep copies, so
 * callers can't change stored bodies.
 */
package com.briratro.redbull.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Stands in for the Logbook app's own REST server (the host the app reaches through
 * RestService / AuthManager.getServerUrls()), which cannot be had here. It serves the paths the
 * app's rest/service classes call on 127.0.0.1 only:
 * login with Basic credentials checked against a data file (drivers, their configuration and
 * timezones, vehicles, an S3 key pair), token checks on X-Auth-Token, and storage of what the
 * app uploads (status changes, inspections, assignments, dropped items, push tokens). What it
 * stores lasts while it runs; each kind is also written to {@code <storeDir>/<kind>.json} and
 * every stored item is printed as one "STORED kind json" line on stdout.
 *
 * <p>Run: {@code java -cp ... com.briratro.redbull.server.LogbookServer [port] [storeDir] [dataFile]}
 * (port 0 = a free port; dataFile defaults to stubs/server/logbook-server-data.json).
 */
public class LogbookServer {

    public static final String DEFAULT_DATA_FILE = "stubs/server/logbook-server-data.json";

    /** Kinds of stored items, as used by {@link #getStored(String)} and the file names. */
    public static final String STATUS_CHANGES = "hosstatuschanges";
    public static final String INSPECTIONS = "inspections";
    public static final String ASSIGNMENTS = "assignments";
    public static final String ITEMS = "items";
    public static final String PUSH_TOKENS = "pushtokens";

    private static final String AUTH_TOKEN = "X-Auth-Token";
    private static final String LAST_UPDATED = "X-Last-Updated";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Gson PRETTY = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    private final HttpServer server;
    private final File storeDir;
    private final JsonArray drivers;
    private final JsonArray vehicles;
    private final String awsAccessKey;
    private final String awsSecretKey;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> driversByToken = new ConcurrentHashMap<>();
    /** Stored items per kind, each with the server time (ms, strictly rising) it was stored at. */
    private final Map<String, List<Stored>> store = new LinkedHashMap<>();
    private long lastChangeTime;

    private static class Stored {
        final long time;
        final JsonObject body;

        Stored(long time, JsonObject body) {
            this.time = time;
            this.body = body;
        }
    }

    public LogbookServer(int port, File storeDir, File dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(
                new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        drivers = data.getAsJsonArray("drivers");
        vehicles = data.getAsJsonArray("vehicles");
        JsonObject aws = data.getAsJsonObject("aws");
        awsAccessKey = aws.get("accessKey").getAsString();
        awsSecretKey = aws.get("secretKey").getAsString();
        this.storeDir = storeDir;
        storeDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server with the default data file (relative to the working directory). */
    public static LogbookServer start(int port, File storeDir) throws IOException {
        return new LogbookServer(port, storeDir, new File(DEFAULT_DATA_FILE));
    }

    public static LogbookServer start(int port, File storeDir, File dataFile) throws IOException {
        return new LogbookServer(port, storeDir, dataFile);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address to give the app as its server, e.g. "http://127.0.0.1:8080". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Copies of the JSON bodies stored so far for a kind (e.g. {@link #STATUS_CHANGES}), oldest first. */
    public synchronized List<JsonObject> getStored(String kind) {
        List<JsonObject> bodies = new ArrayList<>();
        for (Stored s : store.getOrDefault(kind, new ArrayList<>())) {
            bodies.add(s.body.deepCopy());
        }
        return bodies;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File storeDir = new File(args.length > 1 ? args[1] : "target/logbook-server-store");
        File dataFile = new File(args.length > 2 ? args[2] : DEFAULT_DATA_FILE);
        LogbookServer s = new LogbookServer(port, storeDir, dataFile);
        System.out.println("LogbookServer listening on " + s.getBaseUrl() + ", storing in " + storeDir.getAbsolutePath());
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (JsonParseException | IllegalStateException | IllegalArgumentException | NullPointerException
                | UnsupportedOperationException | ClassCastException e) {
            // Bodies or path parts that are not what the call needs (bad JSON, missing field, no number)
            send(ex, 400, null);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, null);
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        boolean get = "GET".equals(method);
        boolean post = "POST".equals(method);

        if (post && path.equals("/v1/login")) {
            login(ex);
            return;
        }
        String token = ex.getRequestHeaders().getFirst(AUTH_TOKEN);
        JsonObject caller = token == null ? null : driversByToken.get(token);
        if (caller == null) {
            send(ex, 401, null);
            return;
        }
        ex.getResponseHeaders().add("X-Token-Active", "true");
        ex.getResponseHeaders().add("X-Upgrade-Required", "false");

        if (get && path.startsWith("/v1/configuration/")) {
            String[] p = parts(path, "/v1/configuration/");
            JsonObject d = findDriver(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
            if (d == null) {
                send(ex, 404, null);
                return;
            }
            JsonObject config = d.getAsJsonObject("configuration").deepCopy();
            config.addProperty("driverId", d.get("driverId").getAsInt());
            JsonArray timezones = d.getAsJsonArray("timezones").deepCopy();
            for (JsonElement tz : timezones) {
                tz.getAsJsonObject().addProperty("driverId", d.get("driverId").getAsInt());
            }
            JsonObject res = new JsonObject();
            res.add("configuration", config);
            res.add("timezones", timezones);
            send(ex, 200, res);
        } else if (post && path.equals("/v1/hosstatuschanges")) {
            postStatusChange(ex);
        } else if (get && path.startsWith("/v1/hosstatuschanges/")) {
            String[] p = parts(path, "/v1/hosstatuschanges/");
            int accountId = Integer.parseInt(p[0]);
            int driverId = Integer.parseInt(p[1]);
            sendChangedAfter(ex, STATUS_CHANGES, "hosstatuschanges",
                    "accountId", accountId, "driverId", driverId);
        } else if (post && path.equals("/v1/inspections")) {
            storeAndAck(ex, INSPECTIONS, readObject(ex));
        } else if (get && path.startsWith("/v1/inspections/")) {
            String[] p = parts(path, "/v1/inspections/");
            sendChangedAfter(ex, INSPECTIONS, "inspections",
                    "boxIMEI", Long.parseLong(p[0]), "boxType", Long.parseLong(p[1]));
        } else if (post && path.equals("/v1/assignments")) {
            storeAndAck(ex, ASSIGNMENTS, readObject(ex));
        } else if (get && path.startsWith("/v2/vehicles/")) {
            String[] p = parts(path.replaceFirst("^/v2/vehicles/+", ""), "");
            JsonObject d = findDriver(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
            if (d == null) {
                send(ex, 404, null);
                return;
            }
            JsonArray list = new JsonArray();
            for (JsonElement v : vehicles) {
                if (v.getAsJsonObject().get("accountId").getAsInt() == d.get("accountId").getAsInt()) {
                    list.add(vehicleJson(v.getAsJsonObject()));
                }
            }
            sendVehicles(ex, list);
        } else if (get && path.startsWith("/v1/vehicles/")) {
            // "/v1/vehicles/{imei|imei...}/{boxType|boxType...}", matched position by position
            String[] p = path.substring("/v1/vehicles/".length()).split("/", -1);
            String[] imeis = p[0].isEmpty() ? new String[0] : p[0].split("\\|");
            String[] types = p.length < 2 || p[1].isEmpty() ? new String[0] : p[1].split("\\|");
            JsonArray list = new JsonArray();
            for (int i = 0; i < imeis.length && i < types.length; i++) {
                for (JsonElement v : vehicles) {
                    JsonObject o = v.getAsJsonObject();
                    if (o.get("imei").getAsLong() == Long.parseLong(imeis[i])
                            && o.get("boxType").getAsInt() == Integer.parseInt(types[i])) {
                        list.add(vehicleJson(o));
                    }
                }
            }
            sendVehicles(ex, list);
        } else if (get && path.equals("/v1/system/dbtime")) {
            JsonObject res = new JsonObject();
            res.addProperty("dbtime", new DateTime(DateTimeZone.UTC).toString());
            send(ex, 200, res);
        } else if (get && path.equals("/v1/amazon/key")) {
            JsonObject res = new JsonObject();
            res.addProperty("key", awsAccessKey);
            send(ex, 200, res);
        } else if (post && (path.equals("/v1/amazon/sign/") || path.equals("/v1/amazon/sign"))) {
            String canonical = readObject(ex).get("signCanonicalString").getAsString();
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(awsSecretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            JsonObject res = new JsonObject();
            res.addProperty("signedUrl", Base64.getEncoder().encodeToString(
                    mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8))));
            send(ex, 200, res);
        } else if (post && path.equals("/v1/items")) {
            JsonArray items = readObject(ex).getAsJsonArray("items");
            for (JsonElement item : items) {
                store(ITEMS, item.getAsJsonObject());
            }
            send(ex, 200, null);
        } else if (post && path.equals("/v1/pushnotification/register")) {
            JsonObject body = readObject(ex);
            body.addProperty("accountId", caller.get("accountId").getAsInt());
            body.addProperty("driverId", caller.get("driverId").getAsInt());
            synchronized (this) {
                // One push token per driver: a new registration replaces the old one
                store.computeIfAbsent(PUSH_TOKENS, k -> new ArrayList<>()).removeIf(
                        s -> s.body.get("driverId").getAsInt() == caller.get("driverId").getAsInt());
                store(PUSH_TOKENS, body);
            }
            send(ex, 200, null);
        } else {
            send(ex, 404, null);
        }
    }

    private void login(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        JsonObject found = null;
        if (auth != null && auth.startsWith("Basic ")) {
            String creds = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = creds.indexOf(':');
            if (colon > 0) {
                String user = creds.substring(0, colon);
                String pass = creds.substring(colon + 1);
                for (JsonElement e : drivers) {
                    JsonObject d = e.getAsJsonObject();
                    if (d.get("userName").getAsString().equals(user) && d.get("password").getAsString().equals(pass)) {
                        found = d;
                    }
                }
            }
        }
        if (found == null) {
            send(ex, 401, null);
            return;
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        driversByToken.put(token, found);

        JsonObject driver = new JsonObject();
        driver.addProperty("driverId", found.get("driverId").getAsInt());
        driver.addProperty("accountId", found.get("accountId").getAsInt());
        driver.addProperty("authToken", token);
        driver.addProperty("driverFirstname", found.get("driverFirstname").getAsString());
        driver.addProperty("driverLastname", found.get("driverLastname").getAsString());
        driver.addProperty("userName", found.get("userName").getAsString());
        JsonObject res = new JsonObject();
        res.add("driver", driver);
        System.out.println("LOGIN " + found.get("userName").getAsString() + " device " + ex.getRequestHeaders().getFirst("X-Device-Id"));
        send(ex, 200, res);
    }

    /** Stores a status change (a known guid replaces that one) and answers its guid and address. */
    private void postStatusChange(HttpExchange ex) throws IOException {
        JsonObject body = readObject(ex);
        String guid = body.has("guid") && !body.get("guid").isJsonNull() ? body.get("guid").getAsString() : "";
        synchronized (this) {
            boolean known = false;
            if (!guid.isEmpty()) {
                final String g = guid;
                known = store.computeIfAbsent(STATUS_CHANGES, k -> new ArrayList<>()).removeIf(
                        s -> s.body.has("guid") && g.equals(s.body.get("guid").getAsString()));
            }
            if (!known) {
                guid = UUID.randomUUID().toString();
            }
            String address = "";
            if (body.has("latitude") && body.has("longitude")) {
                address = String.format(Locale.US, "%.5f, %.5f",
                        body.get("latitude").getAsDouble(), body.get("longitude").getAsDouble());
            }
            body.addProperty("guid", guid);
            body.addProperty("address", address);
            body.addProperty("serverDateTimeUtc", new DateTime(DateTimeZone.UTC).toString());
            if (!body.has("historyFlag")) {
                body.addProperty("historyFlag", "C");
            }
            store(STATUS_CHANGES, body);
        }
        JsonObject res = new JsonObject();
        res.addProperty("guid", body.get("guid").getAsString());
        res.addProperty("address", body.get("address").getAsString());
        send(ex, 200, res);
    }

    /**
     * Answers {listName: [...]} with the stored items of a kind whose two fields match and that
     * were stored after the request's X-Last-Updated (epoch ms), and X-Last-Updated set to the
     * newest of their store times (the request's value when there is none newer).
     */
    private void sendChangedAfter(HttpExchange ex, String kind, String listName,
                                  String field1, long value1, String field2, long value2) throws IOException {
        String header = ex.getRequestHeaders().getFirst(LAST_UPDATED);
        long after = header == null ? 0L : Long.parseLong(header.trim());
        long newest = after;
        JsonArray list = new JsonArray();
        synchronized (this) {
            for (Stored s : store.getOrDefault(kind, new ArrayList<>())) {
                if (s.time > after && s.body.has(field1) && s.body.get(field1).getAsLong() == value1
                        && s.body.has(field2) && s.body.get(field2).getAsLong() == value2) {
                    list.add(s.body.deepCopy());
                    newest = Math.max(newest, s.time);
                }
            }
        }
        JsonObject res = new JsonObject();
        res.add(listName, list);
        ex.getResponseHeaders().add(LAST_UPDATED, String.valueOf(newest));
        send(ex, 200, res);
    }

    private void storeAndAck(HttpExchange ex, String kind, JsonObject body) throws IOException {
        store(kind, body);
        send(ex, 200, null);
    }

    private synchronized void store(String kind, JsonObject body) throws IOException {
        long now = Math.max(System.currentTimeMillis(), lastChangeTime + 1);
        lastChangeTime = now;
        List<Stored> list = store.computeIfAbsent(kind, k -> new ArrayList<>());
        list.add(new Stored(now, body));
        JsonArray all = new JsonArray();
        for (Stored s : list) {
            all.add(s.body);
        }
        Files.write(new File(storeDir, kind + ".json").toPath(), PRETTY.toJson(all).getBytes(StandardCharsets.UTF_8));
        System.out.println("STORED " + kind + " " + GSON.toJson(body));
    }

    private JsonObject findDriver(int accountId, int driverId) {
        for (JsonElement e : drivers) {
            JsonObject d = e.getAsJsonObject();
            if (d.get("accountId").getAsInt() == accountId && d.get("driverId").getAsInt() == driverId) {
                return d;
            }
        }
        return null;
    }

    private static JsonObject vehicleJson(JsonObject v) {
        JsonObject o = new JsonObject();
        o.add("vehicleId", v.get("vehicleId"));
        o.add("imei", v.get("imei"));
        o.add("boxType", v.get("boxType"));
        o.add("label", v.get("label"));
        return o;
    }

    private void sendVehicles(HttpExchange ex, JsonArray list) throws IOException {
        JsonObject res = new JsonObject();
        res.add("vehicles", list);
        send(ex, 200, res);
    }

    /** The two path parts after a prefix, e.g. "{accountId}/{driverId}". */
    private static String[] parts(String path, String prefix) {
        String[] p = path.substring(prefix.length()).split("/");
        if (p.length != 2) {
            throw new IllegalArgumentException("expected two path parts: " + path);
        }
        return p;
    }

    private static JsonObject readObject(HttpExchange ex) throws IOException {
        byte[] bytes = ex.getRequestBody().readAllBytes();
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
