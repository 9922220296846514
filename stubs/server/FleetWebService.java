// Replacement for the app's web service (the real one can't be had here). A small working server
// on the JDK's com.sun.net.httpserver that honours the calls the app makes (shared/SERVER-API.md):
// every answer is computed from in-memory state, loaded at start from seed.json beside this file,
// and from the request. Logins are checked on every authenticated call, updates change the state
// that later reads return, codes are generated, deletions delete.
// Run on its own: java -cp <classes and gson> server.FleetWebService <port> [seed.json]
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;

public class FleetWebService {
    static final int POSITIONS_PAGE_SIZE = 2;
    static final int MAX_OUTSTANDING_VOUCHERS = 3;
    static final int MAX_AUTHORIZATIONS = 5;
    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    public final JsonArray users;
    public final JsonArray vehicles;
    public final JsonArray authorizations;
    public final JsonArray positions;
    public final JsonArray crowdsourcingBeacons;
    public final JsonObject applicationParameters;
    public final Map<String, JsonObject> kitActivities = new HashMap<>();
    public final JsonArray unitActivities = new JsonArray();
    public final JsonArray statistics = new JsonArray();
    public final Map<String, JsonObject> uploads = new HashMap<>();
    public final Map<String, String> dashboardTokens = new HashMap<>();
    /** Each call as "METHOD path", in order, for a look at what reached the server. */
    public final List<String> calls = new ArrayList<>();

    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public FleetWebService(String seedJson) {
        JsonObject seed = JsonParser.parseString(seedJson).getAsJsonObject();
        users = seed.getAsJsonArray("Users");
        vehicles = seed.getAsJsonArray("Vehicles");
        authorizations = seed.getAsJsonArray("Authorizations");
        positions = seed.getAsJsonArray("Positions");
        crowdsourcingBeacons = seed.getAsJsonArray("CrowdsourcingBeacons");
        applicationParameters = seed.getAsJsonObject("ApplicationParameters");
    }

    public static void main(String[] args) throws IOException {
        String seed = new String(Files.readAllBytes(Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json")), StandardCharsets.UTF_8);
        int port = new FleetWebService(seed).start(Integer.parseInt(args[0]));
        System.out.println("Web service replacement on http://127.0.0.1:" + port + "/");
    }

    /** Listens on 127.0.0.1 (port 0: a free one) and returns the port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static class Reply extends Exception {
        final int code;
        final String body;

        Reply(int code, JsonElement body) {
            super(null, null, false, false);
            this.code = code;
            this.body = body == null ? "" : body.toString();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        String body;
        try {
            byte[] request = readAll(exchange.getRequestBody());
            synchronized (this) {
                calls.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
                JsonElement answer = route(exchange, request);
                code = 200;
                body = answer.toString();
            }
        } catch (Reply reply) {
            code = reply.code;
            body = reply.body;
        } catch (RuntimeException e) {
            code = 400;
            body = error(e.toString()).toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement route(HttpExchange exchange, byte[] request) throws Reply {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String text = new String(request, StandardCharsets.UTF_8);
        if (path.endsWith("/token")) {
            return dashboardToken(parseForm(text));
        }
        int at = path.indexOf(".svc/");
        if (at < 0) {
            throw new Reply(404, null);
        }
        String service = path.substring(path.lastIndexOf('/', at) + 1, at);
        String[] parts = path.substring(at + 5).split("/");
        String call = parts[0];
        if (service.equals("AccountService")) {
            switch (call) {
                case "CreateUser": return createUser(json(text));
                case "SendResetPassword": return sendResetPassword(json(text));
                default: throw new Reply(404, null);
            }
        }
        JsonObject user = authenticate(query);
        switch (call) {
            case "Login": return login(user, query);
            case "User": return userInfo(user);
            case "UpdateUser": return updateUser(user, json(text));
            case "ChangePassword": return changePassword(user, json(text));
            case "UpdateRegistrationIdAndLanguage": return updateDevice(user, json(text), "RegistrationId");
            case "UpdateTokenAndLanguage": return updateDevice(user, json(text), "Token");
            case "GetVehicles": return getVehicles(user);
            case "GetVehicleInfo": return vehicleFor(user, visibleVehicle(user, query.get("vehicleId")));
            case "GetPosition": return getPosition(user, query.get("vehicleId"));
            case "RequestPosition": return requestPosition(user, query.get("vehicleId"));
            case "GetLastRegistredUser": return lastRegisteredUser(user, parts[1]);
            case "UpdateVehicle": return updateVehicle(user, json(text));
            case "DeleteVehicle": return deleteVehicle(user, json(text));
            case "ActivateVehicle": return activateVehicle(user, json(text));
            case "UpdateTargetType": return updateTargetType(user, json(text));
            case "GetVehicleAuthorizations": return getAuthorizations(user, parts[1]);
            case "RevokeVehicleAuthorization": return revoke(user, parts[1]);
            case "GenerateAccessAutorizationVoucher": return generateVoucher(user, parts[1], false);
            case "GenerateTransfertAutorizationVoucher": return generateVoucher(user, parts[1], true);
            case "GetBatchKitPositions": return batchPositions(user, parts[1], Long.parseLong(parts[2]));
            case "DeleteKitLocations": return deleteKitLocations(user, JsonParser.parseString(text).getAsJsonArray());
            case "AddAllUnitsInformation": return addAllUnitsInformation(user, json(text));
            case "AddStatistics": return addStatistics(user, JsonParser.parseString(text).getAsJsonArray());
            case "GetTargetKits": return targetKits();
            case "InitiateUploadLogFile": return initiateUpload(user, json(text));
            case "UploadLogFile": return uploadLogFile(exchange, query.get("taskId"), request);
            default: throw new Reply(404, null);
        }
    }

    // ---------------------------------------------------------------- accounts

    private JsonObject authenticate(Map<String, String> query) throws Reply {
        JsonObject user = findUser(query.get("login"));
        String password = query.get("password");
        if (user == null || password == null || !(password.equals(str(user, "Password")) || password.equals(str(user, "TemporaryPassword")))) {
            throw new Reply(401, error("Authentication failed"));
        }
        return user;
    }

    private JsonObject login(JsonObject user, Map<String, String> query) {
        JsonObject answer = userInfo(user);
        answer.addProperty("Email", str(user, "Email"));
        answer.addProperty("MustChangePassword", query.get("password").equals(str(user, "TemporaryPassword")));
        answer.add("CrowdsourcingBeacons", crowdsourcingBeacons.deepCopy());
        return answer;
    }

    private JsonObject userInfo(JsonObject user) {
        JsonObject answer = new JsonObject();
        for (String key : new String[]{"FirstName", "LastName", "PhoneNumber", "IsGeofenceActive", "IsSpeedLimited"}) {
            answer.add(key, user.get(key));
        }
        return answer;
    }

    private JsonObject updateUser(JsonObject user, JsonObject body) {
        for (String key : new String[]{"FirstName", "LastName", "PhoneNumber", "IsGeofenceActive", "IsSpeedLimited"}) {
            if (body.has(key)) {
                user.add(key, body.get(key));
            }
        }
        return new JsonObject();
    }

    private JsonObject changePassword(JsonObject user, JsonObject body) throws Reply {
        String old = decode(str(body, "OldPassword"));
        if (!old.equals(str(user, "Password")) && !old.equals(str(user, "TemporaryPassword"))) {
            throw new Reply(401, error("Wrong password"));
        }
        user.addProperty("Password", decode(str(body, "Password")));
        user.remove("TemporaryPassword");
        return new JsonObject();
    }

    private JsonObject createUser(JsonObject body) throws Reply {
        String email = str(body, "Email");
        String password = str(body, "Password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            throw new Reply(400, error("Email and password are required"));
        }
        if (findUser(email) != null) {
            throw new Reply(409, error("This email already has an account"));
        }
        JsonObject user = new JsonObject();
        user.addProperty("Email", email);
        user.addProperty("Password", password);
        for (String key : new String[]{"FirstName", "LastName", "PhoneNumber"}) {
            user.addProperty(key, body.has(key) ? str(body, key) : "");
        }
        user.addProperty("IsGeofenceActive", body.has("IsGeofenceActive") && body.get("IsGeofenceActive").getAsBoolean());
        user.addProperty("IsSpeedLimited", body.has("IsSpeedLimited") && body.get("IsSpeedLimited").getAsBoolean());
        users.add(user);
        return new JsonObject();
    }

    /** Makes a temporary password (kept on the user as TemporaryPassword, where a tester reads it). */
    private JsonObject sendResetPassword(JsonObject body) throws Reply {
        JsonObject user = findUser(str(body, "Email"));
        if (user == null) {
            throw new Reply(400, error("Unknown email"));
        }
        user.addProperty("TemporaryPassword", code(10));
        return new JsonObject();
    }

    private JsonObject updateDevice(JsonObject user, JsonObject body, String idKey) {
        user.add(idKey, body.get(idKey));
        user.add("SystemLanguage", body.get("SystemLanguage"));
        user.add("VersionName", body.get("VersionName"));
        return new JsonObject();
    }

    private JsonObject dashboardToken(Map<String, String> form) throws Reply {
        JsonObject user = findUser(form.get("username"));
        if (!"password".equals(form.get("grant_type")) || user == null || !str(user, "Password").equals(form.get("password"))) {
            throw new Reply(400, error("invalid_grant"));
        }
        String access = code(24);
        String refresh = code(24);
        dashboardTokens.put(access, str(user, "Email"));
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", access);
        answer.addProperty("refresh_token", refresh);
        return answer;
    }

    // ---------------------------------------------------------------- vehicles

    private JsonArray getVehicles(JsonObject user) {
        JsonArray answer = new JsonArray();
        for (JsonElement vehicle : vehicles) {
            if (authorizationOf(user, str(vehicle.getAsJsonObject(), "VehicleId")) != null) {
                answer.add(vehicleFor(user, vehicle.getAsJsonObject()));
            }
        }
        return answer;
    }

    /** The vehicle as this user sees it, dates in the service's "/Date(ms)/" form. */
    private JsonObject vehicleFor(JsonObject user, JsonObject vehicle) {
        JsonObject answer = vehicle.deepCopy();
        answer.remove("PendingFix");
        answer.addProperty("FixDate", date(vehicle.get("FixDate").getAsLong()));
        answer.add("LastManualSync", isNull(vehicle, "LastManualSync") ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(date(vehicle.get("LastManualSync").getAsLong())));
        answer.addProperty("IsOwner", authorizationOf(user, str(vehicle, "VehicleId")).get("Owner").getAsBoolean());
        JsonObject latest = newestPosition(str(vehicle, "KitId"));
        answer.add("LastKitPositionLog", latest == null ? JsonNull.INSTANCE : positionJson(latest));
        return answer;
    }

    private JsonObject newestPosition(String kitId) {
        JsonObject latest = null;
        for (JsonElement p : positions) {
            JsonObject position = p.getAsJsonObject();
            if (str(position, "KitId").equals(kitId) && (latest == null || position.get("Date").getAsLong() > latest.get("Date").getAsLong())) {
                latest = position;
            }
        }
        return latest;
    }

    private JsonObject visibleVehicle(JsonObject user, String vehicleId) throws Reply {
        JsonObject vehicle = findVehicle("VehicleId", vehicleId);
        if (vehicle == null || authorizationOf(user, vehicleId) == null) {
            throw new Reply(410, error("No such vehicle"));
        }
        // A fix asked for by RequestPosition arrives before the next read: it is newer than the last.
        if (vehicle.has("PendingFix")) {
            vehicle.remove("PendingFix");
            vehicle.addProperty("FixDate", Math.max(System.currentTimeMillis(), vehicle.get("FixDate").getAsLong() + 1000));
        }
        return vehicle;
    }

    private JsonObject getPosition(JsonObject user, String vehicleId) throws Reply {
        visibleVehicle(user, vehicleId).addProperty("PendingFix", true);
        return vehicleFor(user, visibleVehicle(user, vehicleId));
    }

    /** A kit with communication trouble (Status 4) can't answer: no fix comes. */
    private JsonObject requestPosition(JsonObject user, String vehicleId) throws Reply {
        JsonObject vehicle = visibleVehicle(user, vehicleId);
        boolean reachable = vehicle.get("Status").getAsInt() != 4;
        vehicle.addProperty("LastManualSync", System.currentTimeMillis());
        if (reachable) {
            vehicle.addProperty("PendingFix", true);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("Result", reachable);
        answer.add("Vehicle", vehicleFor(user, vehicle));
        return answer;
    }

    private JsonObject lastRegisteredUser(JsonObject user, String vehicleId) throws Reply {
        JsonObject vehicle = visibleVehicle(user, vehicleId);
        JsonObject latest = newestPosition(str(vehicle, "KitId"));
        JsonObject answer = new JsonObject();
        answer.add("KitPositionLog", latest == null ? JsonNull.INSTANCE : positionJson(latest));
        answer.add("TargetType", vehicle.get("TargetType"));
        return answer;
    }

    private JsonObject updateVehicle(JsonObject user, JsonObject body) throws Reply {
        JsonObject vehicle = visibleVehicle(user, str(body, "VehicleId"));
        vehicle.add("CustomName", body.has("CustomName") ? body.get("CustomName") : JsonNull.INSTANCE);
        for (String key : new String[]{"IsGeofenceActive", "IsSpeedLimited", "SpeedLimit"}) {
            if (body.has(key)) {
                vehicle.add(key, body.get(key));
            }
        }
        return new JsonObject();
    }

    /** The owner removes the vehicle for everyone; anyone else removes only their own access. */
    private JsonObject deleteVehicle(JsonObject user, JsonObject body) throws Reply {
        String vehicleId = str(body, "VehicleId");
        JsonObject vehicle = visibleVehicle(user, vehicleId);
        JsonObject authorization = authorizationOf(user, vehicleId);
        if (authorization.get("Owner").getAsBoolean()) {
            vehicles.remove(vehicle);
            removeIf(authorizations, a -> vehicleId.equals(str(a, "VehicleId")));
        } else {
            authorizations.remove(authorization);
        }
        return new JsonObject();
    }

    /** Result: 1 accepted, 2 refused, 3 too many authorizations, 4 expired, 5 already used. */
    private JsonObject activateVehicle(JsonObject user, JsonObject body) {
        String code = normalize(str(body, "ActivationCode"));
        int result = 2;
        JsonObject vehicle = null;
        for (JsonElement v : vehicles) {
            if (normalize(str(v.getAsJsonObject(), "ActivationCode")).equals(code)) {
                vehicle = v.getAsJsonObject();
            }
        }
        if (vehicle != null) {
            String vehicleId = str(vehicle, "VehicleId");
            boolean owned = false;
            for (JsonElement a : authorizations) {
                owned |= vehicleId.equals(str(a.getAsJsonObject(), "VehicleId")) && a.getAsJsonObject().get("Owner").getAsBoolean() && a.getAsJsonObject().get("Activated").getAsBoolean();
            }
            if (owned) {
                result = 5;
            } else {
                authorizations.add(authorization(vehicleId, str(user, "Email"), null, true, true));
                result = 1;
            }
        }
        for (JsonElement a : authorizations) {
            JsonObject voucher = a.getAsJsonObject();
            if (vehicle != null || !voucher.has("Code") || !normalize(str(voucher, "Code")).equals(code)) {
                continue;
            }
            if (voucher.get("Activated").getAsBoolean()) {
                result = 5;
            } else if (voucher.has("ExpiresAt") && voucher.get("ExpiresAt").getAsLong() < System.currentTimeMillis()) {
                result = 4;
            } else if (activatedCount(str(voucher, "VehicleId")) >= MAX_AUTHORIZATIONS) {
                result = 3;
            } else {
                // A transfer takes the owner's authorization, and the taker's earlier one, away.
                if (voucher.get("Owner").getAsBoolean()) {
                    removeIf(authorizations, o -> str(voucher, "VehicleId").equals(str(o, "VehicleId")) && o != voucher
                            && (o.get("Owner").getAsBoolean() || str(user, "Email").equalsIgnoreCase(str(o, "Email"))));
                }
                voucher.addProperty("Email", str(user, "Email"));
                voucher.addProperty("Activated", true);
                result = 1;
            }
            break;
        }
        if (result == 1 && vehicle != null && body.has("CustomName")) {
            vehicle.add("CustomName", body.get("CustomName"));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("Result", result);
        return answer;
    }

    private JsonObject updateTargetType(JsonObject user, JsonObject body) throws Reply {
        JsonObject vehicle = findVehicle("KitId", str(body, "KitId"));
        if (vehicle == null || authorizationOf(user, str(vehicle, "VehicleId")) == null) {
            throw new Reply(410, error("No such kit"));
        }
        vehicle.add("TargetType", body.get("TargetType"));
        return new JsonObject();
    }

    // ---------------------------------------------------------------- authorizations

    private JsonArray getAuthorizations(JsonObject user, String vehicleId) throws Reply {
        visibleVehicle(user, vehicleId);
        boolean viewerOwns = authorizationOf(user, vehicleId).get("Owner").getAsBoolean();
        JsonArray answer = new JsonArray();
        for (JsonElement a : authorizations) {
            JsonObject authorization = a.getAsJsonObject();
            if (!vehicleId.equals(str(authorization, "VehicleId"))) {
                continue;
            }
            JsonObject holder = findUser(str(authorization, "Email"));
            boolean activated = authorization.get("Activated").getAsBoolean();
            JsonObject row = new JsonObject();
            row.add("Id", authorization.get("Id"));
            row.addProperty("FirstName", holder == null ? "" : str(holder, "FirstName"));
            row.addProperty("LastName", holder == null ? "" : str(holder, "LastName"));
            row.addProperty("ActivationCode", activated ? str(findVehicle("VehicleId", vehicleId), "ActivationCode") : str(authorization, "Code"));
            row.addProperty("Activated", activated);
            row.add("Owner", authorization.get("Owner"));
            row.addProperty("CanRevoke", viewerOwns && !authorization.get("Owner").getAsBoolean());
            answer.add(row);
        }
        return answer;
    }

    private JsonObject revoke(JsonObject user, String authorizationId) throws Reply {
        for (JsonElement a : authorizations) {
            JsonObject authorization = a.getAsJsonObject();
            if (str(authorization, "Id").equals(authorizationId)) {
                JsonObject mine = authorizationOf(user, str(authorization, "VehicleId"));
                if (mine == null || !mine.get("Owner").getAsBoolean() || authorization.get("Owner").getAsBoolean()) {
                    throw new Reply(400, error("Not allowed"));
                }
                authorizations.remove(authorization);
                return new JsonObject();
            }
        }
        throw new Reply(410, error("No such authorization"));
    }

    private JsonObject generateVoucher(JsonObject user, String vehicleId, boolean transfer) throws Reply {
        visibleVehicle(user, vehicleId);
        if (!authorizationOf(user, vehicleId).get("Owner").getAsBoolean()) {
            throw new Reply(400, error("Only the owner makes codes"));
        }
        int outstanding = 0;
        for (JsonElement a : authorizations) {
            outstanding += vehicleId.equals(str(a.getAsJsonObject(), "VehicleId")) && !a.getAsJsonObject().get("Activated").getAsBoolean() ? 1 : 0;
        }
        if (outstanding >= MAX_OUTSTANDING_VOUCHERS) {
            throw new Reply(409, error("Too many codes waiting"));
        }
        String code = code(9);
        JsonObject voucher = authorization(vehicleId, null, code, false, transfer);
        voucher.addProperty("ExpiresAt", System.currentTimeMillis() + 7L * 24 * 3600 * 1000);
        authorizations.add(voucher);
        JsonObject answer = new JsonObject();
        answer.addProperty("Code", code);
        return answer;
    }

    // ---------------------------------------------------------------- positions

    /** The kit's positions older than the cursor (epoch seconds), newest first, a page at a time. */
    private JsonArray batchPositions(JsonObject user, String kitId, long cursorSeconds) throws Reply {
        JsonObject vehicle = findVehicle("KitId", kitId);
        if (vehicle == null) {
            throw new Reply(410, error("No such kit"));
        }
        visibleVehicle(user, str(vehicle, "VehicleId"));
        List<JsonObject> older = new ArrayList<>();
        for (JsonElement p : positions) {
            JsonObject position = p.getAsJsonObject();
            if (kitId.equals(str(position, "KitId")) && !position.get("IsHidden").getAsBoolean() && position.get("Date").getAsLong() < cursorSeconds * 1000) {
                older.add(position);
            }
        }
        older.sort((a, b) -> Long.compare(b.get("Date").getAsLong(), a.get("Date").getAsLong()));
        JsonArray answer = new JsonArray();
        for (JsonObject position : older.subList(0, Math.min(POSITIONS_PAGE_SIZE, older.size()))) {
            answer.add(positionJson(position));
        }
        return answer;
    }

    private JsonObject positionJson(JsonObject position) {
        JsonObject answer = position.deepCopy();
        answer.remove("KitId");
        answer.addProperty("Date", date(position.get("Date").getAsLong()));
        return answer;
    }

    private JsonObject deleteKitLocations(JsonObject user, JsonArray body) {
        for (JsonElement e : body) {
            String id = str(e.getAsJsonObject(), "KitActivityLogId");
            removeIf(positions, p -> id.equals(str(p, "KitActivityLogId")) && authorizationOf(user, str(findVehicle("KitId", str(p, "KitId")), "VehicleId")) != null);
        }
        return new JsonObject();
    }

    // ---------------------------------------------------------------- background sync

    /**
     * Keeps each kit activity once (by RefId) and the unit activities; a kit position whose beacon
     * is a kit's beacon becomes that kit's position log and last fix.
     */
    private JsonObject addAllUnitsInformation(JsonObject user, JsonObject body) {
        for (JsonElement a : body.getAsJsonArray("KitActivities")) {
            kitActivities.putIfAbsent(str(a.getAsJsonObject(), "RefId"), a.getAsJsonObject());
        }
        unitActivities.addAll(body.getAsJsonArray("UnitActivities"));
        for (JsonElement p : body.getAsJsonArray("KitPositions")) {
            JsonObject reported = p.getAsJsonObject();
            JsonObject activity = kitActivities.get(str(reported, "RefActivityId"));
            for (JsonElement v : vehicles) {
                JsonObject vehicle = v.getAsJsonObject();
                if (!sameBeacon(vehicle.getAsJsonObject("KitBeacon"), reported)) {
                    continue;
                }
                String logId = "P-" + str(reported, "RefActivityId");
                removeIf(positions, old -> logId.equals(str(old, "KitActivityLogId")));
                JsonObject position = new JsonObject();
                position.addProperty("KitActivityLogId", logId);
                position.add("KitId", vehicle.get("KitId"));
                position.addProperty("Date", System.currentTimeMillis());
                position.addProperty("FirstName", authorizationOf(user, str(vehicle, "VehicleId")) == null ? "Crowdsourcing" : str(user, "FirstName"));
                position.addProperty("LastName", authorizationOf(user, str(vehicle, "VehicleId")) == null ? "" : str(user, "LastName"));
                position.add("Latitude", reported.get("Latitude"));
                position.add("Longitude", reported.get("Longitude"));
                position.add("Accuracy", reported.get("Accuracy"));
                position.addProperty("IsEnterRegion", activity != null && activity.get("IsEnterRegion").getAsBoolean());
                position.add("AuthenticationLevel", activity == null || !activity.has("AuthenticationLevel") ? JsonNull.INSTANCE : activity.get("AuthenticationLevel"));
                position.addProperty("IsHidden", false);
                position.addProperty("IsKitUser", authorizationOf(user, str(vehicle, "VehicleId")) != null);
                positions.add(position);
                vehicle.add("Latitude", reported.get("Latitude"));
                vehicle.add("Longitude", reported.get("Longitude"));
                vehicle.add("Accuracy", reported.get("Accuracy"));
                vehicle.addProperty("FixDate", System.currentTimeMillis());
            }
        }
        return new JsonObject();
    }

    private JsonObject addStatistics(JsonObject user, JsonArray blocks) {
        for (JsonElement block : blocks) {
            JsonObject stored = block.getAsJsonObject().deepCopy();
            stored.add("Email", user.get("Email"));
            statistics.add(stored);
        }
        return applicationParameters.deepCopy();
    }

    /** The beacons of the kits reported stolen (1) or lost (2). */
    private JsonArray targetKits() {
        JsonArray answer = new JsonArray();
        for (JsonElement v : vehicles) {
            int target = v.getAsJsonObject().get("TargetType").getAsInt();
            if (target == 1 || target == 2) {
                answer.add(v.getAsJsonObject().get("KitBeacon").deepCopy());
            }
        }
        return answer;
    }

    // ---------------------------------------------------------------- problem reports

    private JsonObject initiateUpload(JsonObject user, JsonObject body) {
        String taskId = UUID.randomUUID().toString();
        JsonObject upload = new JsonObject();
        upload.add("Email", user.get("Email"));
        upload.add("VehicleId", body.has("VehicleId") ? body.get("VehicleId") : JsonNull.INSTANCE);
        upload.add("Description", body.get("Description"));
        uploads.put(taskId, upload);
        JsonObject answer = new JsonObject();
        answer.addProperty("TaskId", taskId);
        return answer;
    }

    /** Keeps the file part of the multipart body, whole, as the upload's FileContent. */
    private JsonObject uploadLogFile(HttpExchange exchange, String taskId, byte[] request) throws Reply {
        JsonObject upload = uploads.get(taskId);
        if (upload == null) {
            throw new Reply(400, error("Unknown task"));
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(request, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        upload.addProperty("FileContent", new String(request, start, end - start, StandardCharsets.UTF_8));
        return new JsonObject();
    }

    // ---------------------------------------------------------------- state helpers

    public synchronized JsonObject findUser(String email) {
        for (JsonElement u : users) {
            if (email != null && email.equalsIgnoreCase(str(u.getAsJsonObject(), "Email"))) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    public synchronized JsonObject findVehicle(String key, String value) {
        for (JsonElement v : vehicles) {
            if (value != null && value.equals(str(v.getAsJsonObject(), key))) {
                return v.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject authorizationOf(JsonObject user, String vehicleId) {
        for (JsonElement a : authorizations) {
            JsonObject authorization = a.getAsJsonObject();
            if (authorization.get("Activated").getAsBoolean() && str(user, "Email").equalsIgnoreCase(str(authorization, "Email")) && vehicleId != null && vehicleId.equals(str(authorization, "VehicleId"))) {
                return authorization;
            }
        }
        return null;
    }

    private int activatedCount(String vehicleId) {
        int count = 0;
        for (JsonElement a : authorizations) {
            count += vehicleId.equals(str(a.getAsJsonObject(), "VehicleId")) && a.getAsJsonObject().get("Activated").getAsBoolean() ? 1 : 0;
        }
        return count;
    }

    private JsonObject authorization(String vehicleId, String email, String code, boolean activated, boolean owner) {
        JsonObject authorization = new JsonObject();
        authorization.addProperty("Id", "A-" + UUID.randomUUID());
        authorization.addProperty("VehicleId", vehicleId);
        if (email != null) {
            authorization.addProperty("Email", email);
        }
        if (code != null) {
            authorization.addProperty("Code", code);
        }
        authorization.addProperty("Activated", activated);
        authorization.addProperty("Owner", owner);
        return authorization;
    }

    private static boolean sameBeacon(JsonObject beacon, JsonObject reported) {
        return beacon != null && str(beacon, "UUID").equalsIgnoreCase(str(reported, "UUID"))
                && beacon.get("Major").toString().equals(String.valueOf(reported.get("Major")))
                && beacon.get("Minor").toString().equals(String.valueOf(reported.get("Minor")));
    }

    private static void removeIf(JsonArray array, Predicate<JsonObject> test) {
        for (Iterator<JsonElement> it = array.iterator(); it.hasNext(); ) {
            if (test.test(it.next().getAsJsonObject())) {
                it.remove();
            }
        }
    }

    private String code(int length) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
        }
        return code.toString();
    }

    private static String normalize(String code) {
        return code == null ? "" : code.replaceAll("[\\s-]", "").toUpperCase();
    }

    /** Passwords come Base64-encoded, maybe wrapped; a plain one is taken as it is. */
    private static String decode(String value) {
        try {
            return new String(Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    /** The app adds the phone's zone offset to what it reads, so that offset is taken off here. */
    private static String date(long millis) {
        return "/Date(" + (millis - TimeZone.getDefault().getOffset(millis)) + ")/";
    }

    private static boolean isNull(JsonObject o, String key) {
        return !o.has(key) || o.get(key).isJsonNull();
    }

    private static String str(JsonObject o, String key) {
        return isNull(o, key) ? null : o.get(key).getAsString();
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("Message", message);
        return error;
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
