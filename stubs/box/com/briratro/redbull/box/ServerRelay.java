/*
 * Turns each serial request packet the app sends through the box into one HTTP call, and each
 * reply into the matching response packet. relay decodes the bytes and picks a handler by packet
 * class; every handler goes through call, which sets the paired headers, writes a JSON body only
 * for POST, and reads the status and the X-Last-Updated, X-Token-Active and X-Upgrade-Required
 * headers, plus the body on 200 only. Request beans become bodies through body, which drops token
 * and deviceInfo and renames keys pair by pair. The value, integer, flag and text readers turn a
 * missing or JSON-null field into null, 0, false or "", so every response field is set even when
 * the reply has no body.
 */
package com.briratro.redbull.box;

import com.briratro.redbull.model.Inspection;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.rest.service.RestService;
import com.briratro.redbull.serial.SerialAssignmentInsertRequest;
import com.briratro.redbull.serial.SerialAssignmentInsertResponse;
import com.briratro.redbull.serial.SerialConfigurationRequest;
import com.briratro.redbull.serial.SerialConfigurationResponse;
import com.briratro.redbull.serial.SerialInspectionDownloadRequest;
import com.briratro.redbull.serial.SerialInspectionDownloadResponse;
import com.briratro.redbull.serial.SerialInspectionInsertRequest;
import com.briratro.redbull.serial.SerialInspectionInsertResponse;
import com.briratro.redbull.serial.SerialLoginRequest;
import com.briratro.redbull.serial.SerialLoginResponse;
import com.briratro.redbull.serial.SerialStatusChangeDownloadRequest;
import com.briratro.redbull.serial.SerialStatusChangeDownloadResponse;
import com.briratro.redbull.serial.SerialStatusChangeInsertRequest;
import com.briratro.redbull.serial.SerialStatusChangeInsertResponse;
import com.briratro.redbull.serial.SerialTimeZone;
import com.briratro.redbull.serial.application.ApplicationCoder;
import com.briratro.redbull.serial.application.ApplicationPacket;
import com.briratro.redbull.serial.application.AssignmentInsertRequestPacket;
import com.briratro.redbull.serial.application.AssignmentInsertResponsePacket;
import com.briratro.redbull.serial.application.ConfigurationRequestPacket;
import com.briratro.redbull.serial.application.ConfigurationResponsePacket;
import com.briratro.redbull.serial.application.InspectionDownloadRequestPacket;
import com.briratro.redbull.serial.application.InspectionDownloadResponsePacket;
import com.briratro.redbull.serial.application.InspectionInsertRequestPacket;
import com.briratro.redbull.serial.application.InspectionInsertResponsePacket;
import com.briratro.redbull.serial.application.LoginRequestPacket;
import com.briratro.redbull.serial.application.LoginResponsePacket;
import com.briratro.redbull.serial.application.StatusChangeDownloadRequestPacket;
import com.briratro.redbull.serial.application.StatusChangeDownloadResponsePacket;
import com.briratro.redbull.serial.application.StatusChangeInsertRequestPacket;
import com.briratro.redbull.serial.application.StatusChangeInsertResponsePacket;
import com.briratro.redbull.utilities.DateTimeTypeConverter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Part of the stand-in for the vehicle box (the Bluetooth box in the truck, which can't be had
 * here): its server side. It carries the app's serial application requests (login,
 * configuration, status change download and insert, inspection download and insert, assignment
 * insert) to the server stand-in's REST API, on the paths and with the headers the app's own
 * rest/service classes use, and builds the matching response packet from each reply with the
 * app's serial packet classes. A server that can't be reached answers 500.
 */
final class ServerRelay {

    private static final String AUTH_TOKEN = "X-Auth-Token";
    private static final String LAST_UPDATED = "X-Last-Updated";

    /** The app's own REST Gson (exposed fields, ISO dates, StatusChangeConverter) reads the server's rows. */
    private static final Gson APP_GSON = RestService.createGson();
    /** Writes a serial request bean as a JSON body: its field names, renamed where the app's keys differ. */
    private static final Gson BEAN_GSON = new GsonBuilder()
            .registerTypeAdapter(DateTime.class, new DateTimeTypeConverter()).create();

    private final String serverBaseUrl;

    ServerRelay(String serverBaseUrl) {
        this.serverBaseUrl = serverBaseUrl;
    }

    /** The bytes of the response packet to one request packet, or null if the bytes are no request. */
    byte[] relay(byte[] applicationRequest) {
        ApplicationPacket request;
        try {
            request = ApplicationCoder.decode(applicationRequest);
        } catch (RuntimeException e) {
            return null;
        }
        if (request instanceof LoginRequestPacket) {
            return login(((LoginRequestPacket) request).getLoginRequest()).toByteArray();
        } else if (request instanceof ConfigurationRequestPacket) {
            return configuration(((ConfigurationRequestPacket) request).getConfigurationRequest()).toByteArray();
        } else if (request instanceof StatusChangeDownloadRequestPacket) {
            return statusChanges(((StatusChangeDownloadRequestPacket) request).getHosStatusChangeDownloadRequest()).toByteArray();
        } else if (request instanceof StatusChangeInsertRequestPacket) {
            return insert(((StatusChangeInsertRequestPacket) request).getHosStatusChangeInsertRequest()).toByteArray();
        } else if (request instanceof InspectionDownloadRequestPacket) {
            return inspections(((InspectionDownloadRequestPacket) request).getInspectionDownloadRequest()).toByteArray();
        } else if (request instanceof InspectionInsertRequestPacket) {
            return insert(((InspectionInsertRequestPacket) request).getInspectionInsertRequest()).toByteArray();
        } else if (request instanceof AssignmentInsertRequestPacket) {
            return insert(((AssignmentInsertRequestPacket) request).getAssignmentInsertRequest()).toByteArray();
        }
        return null;
    }

    private ApplicationPacket login(SerialLoginRequest request) {
        Reply reply = call("POST", "/v1/login", null,
                "Authorization", request.getAuthorization(), "X-Device-Id", request.getDeviceId());
        JsonObject driver = reply.body.has("driver") ? reply.body.getAsJsonObject("driver") : new JsonObject();
        SerialLoginResponse response = new SerialLoginResponse();
        response.setStatusCode(reply.status);
        response.setAccountId(integer(driver, "accountId"));
        response.setDriverId(integer(driver, "driverId"));
        response.setDriverFirstname(text(driver, "driverFirstname"));
        response.setDriverLastname(text(driver, "driverLastname"));
        response.setAuthToken(text(driver, "authToken"));
        response.setGuid("");
        return new LoginResponsePacket(response);
    }

    private ApplicationPacket configuration(SerialConfigurationRequest request) {
        Reply reply = call("GET", "/v1/configuration/" + request.getAccountId() + "/" + request.getDriverId(), null,
                AUTH_TOKEN, request.getToken());
        JsonObject c = reply.body.has("configuration") ? reply.body.getAsJsonObject("configuration") : new JsonObject();
        SerialConfigurationResponse response = new SerialConfigurationResponse();
        response.setStatusCode(reply.status);
        response.setS3Bucket(text(c, "s3Bucket"));
        response.setCountryCode((short) integer(c, "countryCode"));
        response.setDistanceUnits((byte) integer(c, "distanceUnits"));
        response.setDemoMode(flag(c, "demoMode"));
        response.setDisableHosWarnings(flag(c, "disableHosWarnings"));
        response.setRuleSet((byte) integer(c, "ruleSet"));
        response.setUsDotNumber(value(c, "usDotNumber") == null ? null : integer(c, "usDotNumber"));
        response.setCarrierName(text(c, "carrierName"));
        response.setCarrierHomeTerminal(text(c, "carrierHomeTerminal"));
        response.setRuleCycle((byte) integer(c, "ruleCycle"));
        response.setStartHour(value(c, "startHour") == null ? null : (byte) integer(c, "startHour"));
        response.setStartMin(value(c, "startMin") == null ? null : (byte) integer(c, "startMin"));
        response.setCommodity(text(c, "commodity"));
        response.setTimezoneId(value(c, "timezoneId") == null ? null : integer(c, "timezoneId"));
        response.setBusinessName(text(c, "businessName"));
        response.setBusinessAddress(text(c, "businessAddress"));
        ArrayList<SerialTimeZone> zones = new ArrayList<>();
        for (JsonElement e : list(reply.body, "timezones")) {
            JsonObject z = e.getAsJsonObject();
            SerialTimeZone zone = new SerialTimeZone();
            zone.setTimeZoneId(integer(z, "timezoneId"));
            zone.setTimeZoneName(text(z, "timezoneName"));
            zone.setTimeZoneDisplay(text(z, "timezoneDisplay"));
            zone.setUseDst(flag(z, "dst"));
            zones.add(zone);
        }
        response.setTimeZones(zones);
        return new ConfigurationResponsePacket(response);
    }

    private ApplicationPacket statusChanges(SerialStatusChangeDownloadRequest request) {
        Reply reply = call("GET", "/v1/hosstatuschanges/" + request.getAccountId() + "/" + request.getDriverId(), null,
                AUTH_TOKEN, request.getToken(), LAST_UPDATED, since(request.getLastUpdateTimeTicks()));
        ArrayList<StatusChange> changes = new ArrayList<>();
        for (JsonElement e : list(reply.body, "hosstatuschanges")) {
            changes.add(APP_GSON.fromJson(withTexts(e, "remark", "guid", "address"), StatusChange.class));
        }
        SerialStatusChangeDownloadResponse response = new SerialStatusChangeDownloadResponse();
        response.setStatusCode(reply.status);
        response.setLastUpdateTimeTicks(reply.lastUpdated);
        response.setStatusChanges(changes);
        return new StatusChangeDownloadResponsePacket(response);
    }

    private ApplicationPacket insert(SerialStatusChangeInsertRequest request) {
        Reply reply = call("POST", "/v1/hosstatuschanges", body(request, "isCoDriver", "coDriver", "isConfirmed", "confirmed",
                "timeZoneId", "timeZone", "isWaitingTime", "waitingTime", "modificationFlag", "modifiedFlag", "defer", "deferEnum"),
                AUTH_TOKEN, request.getToken());
        SerialStatusChangeInsertResponse response = new SerialStatusChangeInsertResponse();
        response.setStatusCode(reply.status);
        response.setUpgradeRequired(reply.upgradeRequired);
        response.setActive(reply.active);
        response.setAddress(text(reply.body, "address"));
        response.setGuid(text(reply.body, "guid"));
        return new StatusChangeInsertResponsePacket(response);
    }

    private ApplicationPacket inspections(SerialInspectionDownloadRequest request) {
        Reply reply = call("GET", "/v1/inspections/" + request.getBoxImei() + "/" + request.getBoxType(), null,
                AUTH_TOKEN, request.getToken(), LAST_UPDATED, since(request.getLastUpdateTimeTicks()));
        ArrayList<Inspection> inspections = new ArrayList<>();
        for (JsonElement e : list(reply.body, "inspections")) {
            inspections.add(APP_GSON.fromJson(
                    withTexts(e, "driverFirstname", "driverLastname", "truck", "trailer", "notes"), Inspection.class));
        }
        SerialInspectionDownloadResponse response = new SerialInspectionDownloadResponse();
        response.setStatusCode(reply.status);
        response.setLastUpdateTimeTicks(reply.lastUpdated);
        response.setInspections(inspections);
        return new InspectionDownloadResponsePacket(response);
    }

    private ApplicationPacket insert(SerialInspectionInsertRequest request) {
        Reply reply = call("POST", "/v1/inspections", body(request, "boxImei", "boxIMEI", "isDefect", "defect"),
                AUTH_TOKEN, request.getToken());
        SerialInspectionInsertResponse response = new SerialInspectionInsertResponse();
        response.setStatusCode(reply.status);
        response.setUpgradeRequired(reply.upgradeRequired);
        response.setActive(reply.active);
        return new InspectionInsertResponsePacket(response);
    }

    private ApplicationPacket insert(SerialAssignmentInsertRequest request) {
        Reply reply = call("POST", "/v1/assignments", body(request), AUTH_TOKEN, request.getToken());
        SerialAssignmentInsertResponse response = new SerialAssignmentInsertResponse();
        response.setStatusCode(reply.status);
        response.setUpgradeRequired(reply.upgradeRequired);
        response.setActive(reply.active);
        return new AssignmentInsertResponsePacket(response);
    }

    /** A REST reply: status, JSON body (empty unless 200) and the headers the responses carry. */
    private static final class Reply {
        short status = 500;
        JsonObject body = new JsonObject();
        long lastUpdated;
        boolean active = true;
        boolean upgradeRequired;
    }

    /** One call to the server; headers are name, value pairs, and a null value leaves its header out. */
    private Reply call(String method, String path, JsonObject body, String... headers) {
        Reply reply = new Reply();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(serverBaseUrl + path).openConnection();
            c.setRequestMethod(method);
            for (int i = 0; i < headers.length; i += 2) {
                if (headers[i + 1] != null) {
                    c.setRequestProperty(headers[i], headers[i + 1]);
                }
            }
            if ("POST".equals(method)) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body == null ? new byte[0] : BEAN_GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = c.getResponseCode();
            String lastUpdated = c.getHeaderField(LAST_UPDATED);
            reply.lastUpdated = lastUpdated == null ? 0L : Long.parseLong(lastUpdated.trim());
            reply.active = !"false".equalsIgnoreCase(c.getHeaderField("X-Token-Active"));
            reply.upgradeRequired = "true".equalsIgnoreCase(c.getHeaderField("X-Upgrade-Required"));
            if (status == 200) {
                try (InputStream in = c.getInputStream()) {
                    String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    if (!text.trim().isEmpty()) {
                        reply.body = JsonParser.parseString(text).getAsJsonObject();
                    }
                }
            }
            reply.status = (short) status;
        } catch (IOException e) {
            reply.status = 500;
        }
        return reply;
    }

    /** A serial request bean as its REST body: without token and device info, keys renamed in old, new pairs. */
    private static JsonObject body(Object serialRequest, String... renames) {
        JsonObject o = BEAN_GSON.toJsonTree(serialRequest).getAsJsonObject();
        o.remove("token");
        o.remove("deviceInfo");
        for (int i = 0; i < renames.length; i += 2) {
            JsonElement v = o.remove(renames[i]);
            if (v != null) {
                o.add(renames[i + 1], v);
            }
        }
        return o;
    }

    /** The request's X-Last-Updated, sent as the app's REST calls do: only when above 0. */
    private static String since(Long lastUpdateTimeTicks) {
        return lastUpdateTimeTicks == null || lastUpdateTimeTicks <= 0 ? null : String.valueOf(lastUpdateTimeTicks);
    }

    /** A row with "" for the strings the response packet writes but the server may leave out. */
    private static JsonObject withTexts(JsonElement row, String... keys) {
        JsonObject o = row.getAsJsonObject();
        for (String key : keys) {
            o.addProperty(key, text(o, key));
        }
        return o;
    }

    private static JsonArray list(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static JsonElement value(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e;
    }

    private static int integer(JsonObject o, String key) {
        return value(o, key) == null ? 0 : value(o, key).getAsInt();
    }

    private static boolean flag(JsonObject o, String key) {
        return value(o, key) != null && value(o, key).getAsBoolean();
    }

    private static String text(JsonObject o, String key) {
        return value(o, key) == null ? "" : value(o, key).getAsString();
    }
}
