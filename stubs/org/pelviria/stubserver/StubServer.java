// Stand-in for the remote roasting server (REST API under /api/rest/v1), its OpenID Connect sign-in
// (discovery, JWKS, authorize, token, revoke), the prediction service (/v1/models/...) and the download
// host's version file (/version5.txt), so the program's remote jobs run against 127.0.0.1. Master data
// comes from a JSON file (stub-data.json beside this file); what the program uploads is kept in memory
// and served back.
package org.pelviria.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

public class StubServer {

    private static final String API = "/api/rest/v1/";
    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;

    private final ObjectMapper mapper = new ObjectMapper();
    private final ObjectNode data;
    private final HttpServer server;
    private final String base;
    private final RSAKey key;
    private final long tokenSeconds = Long.getLong("stub.tokenSeconds", 300);

    private final Map<String, String[]> codes = new ConcurrentHashMap<>(); // code -> challenge, redirect
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, ObjectNode> roasts = new ConcurrentHashMap<>();
    private final List<ObjectNode> betweenBatchLogs = new ArrayList<>();
    private final Map<String, String> preferences = new ConcurrentHashMap<>();
    private final List<ObjectNode> tickets = new ArrayList<>();
    private final AtomicLong ids = new AtomicLong(100000);

    public StubServer(int port, File dataFile) throws Exception {
        data = (ObjectNode) mapper.readTree(dataFile);
        // roasts of the data file (e.g. a profile's reference) are served as if uploaded
        data.path("roasts").forEach(r -> roasts.put(r.at("/lot/id").asText(), (ObjectNode) r));
        key = new RSAKeyGenerator(2048).keyUse(KeyUse.SIGNATURE).keyID("stub-" + UUID.randomUUID()).generate();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File file = new File(args.length > 1 ? args[1] : "stubs/org/pelviria/stubserver/stub-data.json");
        StubServer stub = new StubServer(port, file).start();
        System.out.println("Stand-in server on " + stub.getBaseUrl() + " - start the program with -Dorg.pelviria.roastingintelligence.baseUrl="
                + stub.getBaseUrl() + " -Dorg.pelviria.roastingintelligence.predictionUrl=" + stub.getBaseUrl());
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return base;
    }

    /** Forgets every issued access token, so the next API call answers 401 until a refresh. */
    public void expireAccessTokens() {
        accessTokens.clear();
    }

    private record Reply(int status, String type, byte[] body, Map<String, String> headers) {
    }

    private Reply json(Object value) throws IOException {
        return value == null ? status(404, "not found")
                : new Reply(200, "application/json", mapper.writeValueAsBytes(value), Map.of());
    }

    private static Reply status(int status, String text) {
        return new Reply(status, "text/plain", text.getBytes(StandardCharsets.UTF_8), Map.of());
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, List<String>> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] body = readBody(ex);
            if (path.startsWith("/v1/models/")) {
                reply = predict(path, mapper.readTree(body));
            } else if (path.startsWith(API)) {
                String token = ex.getRequestHeaders().getFirst("Authorization");
                if (!validToken(token)) {
                    reply = status(401, "Unauthorized");
                } else {
                    String[] p = path.substring(API.length()).split("/");
                    for (int i = 0; i < p.length; i++) {
                        p[i] = URLDecoder.decode(p[i], StandardCharsets.UTF_8);
                    }
                    reply = api(ex.getRequestMethod(), p, query, body, ex.getRequestHeaders().getFirst("Content-Type"));
                }
            } else {
                reply = auth(path, query, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = status(500, String.valueOf(e));
        }
        reply.headers().forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        ex.getResponseHeaders().add("Content-Type", reply.type());
        boolean noBody = "HEAD".equals(ex.getRequestMethod()) || reply.body().length == 0;
        ex.sendResponseHeaders(reply.status(), noBody ? -1 : reply.body().length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body());
            }
        }
        ex.close();
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> query = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                query.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }
        return query;
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null ? null : values.get(0);
    }

    // ---- sign-in ----

    private Reply auth(String path, Map<String, List<String>> query, byte[] body) throws Exception {
        switch (path) {
            // This discovery document has only four entries, while OpenID Connect discovery also
            // requires response_types_supported, subject_types_supported and
            // id_token_signing_alg_values_supported; the revocation endpoint served below is not
            // announced here either.
            case "/.well-known/openid-configuration": {
                ObjectNode config = NODES.objectNode();
                config.put("issuer", base + "/auth");
                config.put("authorization_endpoint", base + "/auth/authorize");
                config.put("token_endpoint", base + "/auth/token");
                config.put("jwks_uri", base + "/auth/jwks");
                return json(config);
            }
            case "/auth/jwks":
                return new Reply(200, "application/json",
                        new JWKSet(key.toPublicJWK()).toString().getBytes(StandardCharsets.UTF_8), Map.of());
            case "/auth/authorize": {
                // Signs the configured user in at once and sends the browser back to the program.
                String redirect = first(query, "redirect_uri");
                // client_id, scope and code_challenge_method are never read, so any client with
                // any redirect URI gets a code, while an OAuth 2.0 server checks the client and
                // its registered redirect URIs first.
                if (redirect == null || !"code".equals(first(query, "response_type"))) {
                    return status(400, "invalid_request");
                }
                String code = UUID.randomUUID().toString();
                // A code here has no lifetime and stays in the map until it is exchanged, while
                // OAuth 2.0 expects authorization codes to expire after a short time.
                codes.put(code, new String[] { first(query, "code_challenge"), redirect });
                String state = first(query, "state");
                String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                        + (state != null ? "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8) : "");
                return new Reply(302, "text/plain", new byte[0], Map.of("Location", location));
            }
            case "/version5.txt":
                // The download host's version file: latest, recommended and required version, a line each.
                return data.has("versionFile") ? new Reply(200, "text/plain",
                        data.get("versionFile").asText().getBytes(StandardCharsets.UTF_8), Map.of()) : status(404, "not found");
            case "/auth/token":
                return token(parseQuery(new String(body, StandardCharsets.UTF_8)));
            case "/auth/oauth2/revoke":
                // Only the refresh-token set is touched, so an access token sent here keeps
                // working until it expires or expireAccessTokens runs, while OAuth 2.0 revocation
                // recommends that servers revoke access tokens too.
                refreshTokens.remove(first(parseQuery(new String(body, StandardCharsets.UTF_8)), "token"));
                return status(200, "");
            default:
                return status(404, "not found");
        }
    }

    private Reply token(Map<String, List<String>> form) throws Exception {
        String grant = first(form, "grant_type");
        // Neither grant checks client_id or client authentication, and the reply carries no
        // id_token, which OpenID Connect returns when a code from an openid-scope request is
        // exchanged.
        if ("authorization_code".equals(grant)) {
            String[] issued = codes.remove(String.valueOf(first(form, "code")));
            if (issued == null || !issued[1].equals(first(form, "redirect_uri"))) {
                return tokenError();
            }
            if (issued[0] != null) {
                String verifier = String.valueOf(first(form, "code_verifier"));
                // The challenge is always recomputed with SHA-256, so the S256 method of PKCE
                // works, but a challenge sent with the plain method, which PKCE also defines,
                // fails to match here.
                String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                        MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
                if (!challenge.equals(issued[0])) {
                    return tokenError();
                }
            }
        } else if (!"refresh_token".equals(grant) || !refreshTokens.remove(String.valueOf(first(form, "refresh_token")))) {
            return tokenError();
        }
        String username = data.path("user").path("username").asText();
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(),
                new JWTClaimsSet.Builder().issuer(base + "/auth").subject(username).jwtID(UUID.randomUUID().toString())
                        .issueTime(new Date()).expirationTime(new Date(System.currentTimeMillis() + tokenSeconds * 1000))
                        .build());
        jwt.sign(new RSASSASigner(key));
        String accessToken = jwt.serialize();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.add(accessToken);
        refreshTokens.add(refreshToken);
        ObjectNode result = NODES.objectNode();
        result.put("access_token", accessToken);
        result.put("refresh_token", refreshToken);
        result.put("token_type", "Bearer");
        result.put("expires_in", tokenSeconds);
        return json(result);
    }

    private Reply tokenError() throws IOException {
        return new Reply(400, "application/json", mapper.writeValueAsBytes(Map.of("error", "invalid_grant")), Map.of());
    }

    private boolean validToken(String header) {
        if (header == null || !header.startsWith("Bearer ") || !accessTokens.contains(header.substring(7))) {
            return false;
        }
        try {
            SignedJWT jwt = SignedJWT.parse(header.substring(7));
            return jwt.verify(new RSASSAVerifier(key.toRSAPublicKey()))
                    && jwt.getJWTClaimsSet().getExpirationTime().after(new Date());
        } catch (Exception e) {
            return false;
        }
    }

    // ---- data API ----

    private ArrayNode list(String name) {
        if (!data.has(name)) {
            data.putArray(name);
        }
        return (ArrayNode) data.get(name);
    }

    private static List<JsonNode> where(ArrayNode nodes, String field, String value) {
        List<JsonNode> result = new ArrayList<>();
        for (JsonNode node : nodes) {
            if (value == null || node.at(field).asText().equals(value)) {
                result.add(node);
            }
        }
        return result;
    }

    private static JsonNode byId(ArrayNode nodes, String id) {
        List<JsonNode> found = where(nodes, "/id", id);
        return found.isEmpty() ? null : found.get(0);
    }

    private JsonNode member(String groupCode) {
        for (JsonNode m : list("memberships")) {
            if (m.path("group").asText().equals(groupCode)) {
                ObjectNode member = m.deepCopy();
                member.remove("group");
                member.put("username", data.path("user").path("username").asText());
                return member;
            }
        }
        return null;
    }

    private synchronized Reply api(String method, String[] p, Map<String, List<String>> q, byte[] body, String contentType)
            throws Exception {
        String route = method + " " + p[0] + (p.length > 1 ? "/" + p.length : "");
        switch (route) {
            case "HEAD log/2":
                // Only a user in the beta program may log on.
                return "on".equals(p[1]) && !data.path("user").path("beta").asBoolean(true) ? status(403, "no beta access")
                        : status(200, "");
            case "GET user/2":
                return "current".equals(p[1]) || data.path("user").path("username").asText().equals(p[1])
                        ? json(data.get("user")) : status(404, "unknown user");
            case "GET group":
                // The user's own groups.
                return json(where(list("groups"), null, null).stream().filter(g -> member(g.path("code").asText()) != null).toList());
            case "GET group/2":
                return json(byCode(p[1]));
            case "GET group/3":
                return byCode(p[1]) == null ? status(404, "unknown group") : json(byCode(p[1]).get("contract"));
            case "GET group/4":
                // A user who is no member of the group is denied.
                return member(p[1]) == null ? status(403, "group denied") : json(member(p[1]));
            case "GET machine/2":
                return json("full".equals(p[1]) ? list("machines") : byId(list("machines"), p[1]));
            case "GET processing/4":
                return json(data.path("processingSteps").get(p[2] + "/" + p[3]));
            case "GET property/3":
                return json(data.path("workers").path(first(q, "groupCode")));
            case "GET property/2":
                return json(Map.of("value", data.path("curvePredictionInterval").asInt(5)));
            case "GET profile":
                return json(where(list("profiles"), "/machineId", first(q, "machineId")));
            case "POST profile/3": {
                ObjectNode profile = (ObjectNode) byId(list("profiles"), p[1]);
                profile.put("referenceId", mapper.readTree(body).path("lot").asLong());
                profile.put("referenceLastModified", System.currentTimeMillis());
                return status(200, "");
            }
            case "GET lot":
                return json(lots(q));
            case "GET lot/2":
                return json(byId(list("lots"), p[1]));
            case "GET lot/3": {
                // A lot without an analysis of that type answers "no content".
                JsonNode analysis = data.path("analyses").path(p[1]).get(first(q, "resultType"));
                return analysis == null ? new Reply(204, "application/json", new byte[0], Map.of()) : json(analysis);
            }
            case "GET schedule":
                return json(where(list("schedules"), "/machineId", first(q, "machineId")));
            case "PUT schedule/2": {
                ObjectNode update = (ObjectNode) mapper.readTree(body);
                update.put("done", "DONE".equals(update.path("status").asText()));
                return replace("schedules", p[1], update);
            }
            case "PUT taskInstance/2":
                return replace("tasks", p[1], mapper.readTree(body));
            case "GET taskInstance":
                return json(where(list("tasks"), "/machineId", first(q, "machineId")));
            case "POST processing":
                return json(startRoast(q, mapper.readTree(body)));
            case "GET processing/2":
                if ("goal".equals(p[1])) {
                    return json(where(list("goals"), "/groupCode", first(q, "groupCode")));
                } else if ("check".equals(p[1])) {
                    return json(where(list("checks"), null, null).stream()
                            .filter(c -> q.getOrDefault("ids", List.of()).contains(c.path("lot").asText())).toList());
                }
                return json(inUnit(roasts.get(p[1]), first(q, "unit")));
            case "PUT processing/2":
                roasts.merge(p[1], (ObjectNode) mapper.readTree(body), (a, b) -> a.setAll(b));
                return status(204, "");
            case "POST processing/3":
            case "PUT processing/3":
                return roastPart(p[1], p[2], mapper.readTree(body));
            case "DELETE processing/4":
                if (roasts.containsKey(p[1])) {
                    roasts.get(p[1]).withArray("measures").removeIf(m -> m.path("name").asText().equals(p[3]));
                }
                return status(204, "");
            case "GET betweenBatchLog":
                return json(betweenBatchLogs.stream()
                        .filter(l -> q.getOrDefault("nextBatches[]", List.of()).contains(l.path("nextBatch").asText())).toList());
            case "POST betweenBatchLog": {
                ObjectNode log = (ObjectNode) mapper.readTree(body);
                if (log.path("previousBatch").isNull() || log.path("nextBatch").isMissingNode() || log.path("nextBatch").isNull()) {
                    return status(400, "previousBatch and nextBatch must not be null");
                }
                log.put("id", ids.incrementAndGet());
                betweenBatchLogs.add(log);
                return json(log);
            }
            case "GET preferences/2":
            case "GET preferences/3": {
                String prefs = preferences.get(String.join("/", p));
                return prefs == null ? status(404, "no preferences") : new Reply(200, "application/json",
                        prefs.getBytes(StandardCharsets.UTF_8), Map.of());
            }
            case "POST preferences/2":
            case "POST preferences/3":
                preferences.put(String.join("/", p), new String(body, StandardCharsets.UTF_8));
                return status(204, "");
            case "POST helpdesk/2":
                return ticket(body, contentType);
            case "GET helpdesk/3":
                return json(byId(NODES.arrayNode().addAll(tickets), p[2]));
            case "GET blend":
                return json(where(list("blends"), "/groupCode", first(q, "groupCode")).stream()
                        .filter(b -> first(q, "operator") == null || b.path("operator").asText().equals(first(q, "operator"))).toList());
            case "POST blend":
                return json(blend(first(q, "groupCode"), first(q, "name"), null, mapper.readTree(body)));
            case "GET blendProfile":
                return json(where(list("blendProfiles"), "/groupCode", first(q, "groupCode")));
            case "POST blendProfile/3": {
                JsonNode profile = byId(list("blendProfiles"), p[1]);
                return profile == null ? status(404, "unknown blend profile")
                        : json(blend(profile.path("groupCode").asText(), first(q, "name"), profile.get("id"), mapper.readTree(body)));
            }
            default:
                return status(404, "no route " + route);
        }
    }

    private JsonNode byCode(String code) {
        List<JsonNode> found = where(list("groups"), "/code", code);
        return found.isEmpty() ? null : found.get(0);
    }

    private List<JsonNode> lots(Map<String, List<String>> q) {
        List<String> steps = q.getOrDefault("processingStep", List.of());
        List<JsonNode> result = new ArrayList<>();
        for (JsonNode lot : list("lots")) {
            boolean step = steps.isEmpty() || steps.contains(lot.path("processingStep").asText());
            boolean place = q.containsKey("locationId") ? lot.at("/location/id").asText().equals(first(q, "locationId"))
                    : lot.path("groupCode").asText().equals(first(q, "groupCode"));
            boolean inventory = !"false".equals(first(q, "inventory")) || !lot.path("inventory").asBoolean(true);
            if (step && place && inventory) {
                result.add(lot);
            }
        }
        return result;
    }

    private Reply replace(String listName, String id, JsonNode update) throws IOException {
        ObjectNode stored = (ObjectNode) byId(list(listName), id);
        if (stored == null) {
            return status(404, "unknown " + id);
        }
        stored.setAll((ObjectNode) update);
        return json(stored);
    }

    private ObjectNode startRoast(Map<String, List<String>> q, JsonNode sources) {
        long id = ids.incrementAndGet();
        ObjectNode lot = NODES.objectNode();
        lot.put("id", id);
        lot.put("idTag", "R-" + id);
        lot.put("creationDate", Long.parseLong(first(q, "startDate")));
        lot.put("processingStep", "coffee.roasting");
        lot.put("machineId", first(q, "machine"));
        lot.set("sources", sources);
        list("lots").add(lot);
        return lot;
    }

    /** A copy of the roast whose temperature measures are expressed in the given unit. */
    private static ObjectNode inUnit(ObjectNode roast, String unit) {
        if (roast == null || unit == null) {
            return roast;
        }
        ObjectNode copy = roast.deepCopy();
        for (JsonNode measure : copy.withArray("measures")) {
            JsonNode value = measure.path("value");
            String from = value.path("unit").asText();
            if (value.isObject() && !from.equals(unit) && Set.of("CELSIUS", "FAHRENHEIT").containsAll(Set.of(from, unit))) {
                double amount = value.path("amount").asDouble();
                ((ObjectNode) value).put("amount", "CELSIUS".equals(unit) ? (amount - 32) * 5 / 9 : amount * 9 / 5 + 32);
                ((ObjectNode) value).put("unit", unit);
            }
        }
        return copy;
    }

    private Reply roastPart(String lotId, String part, JsonNode value) {
        ObjectNode roast = roasts.get(lotId);
        if (roast == null) {
            return status(404, "unknown roast " + lotId);
        }
        if ("endWeight".equals(part)) {
            roast.set("endWeight", value);
        } else {
            ArrayNode measures = roast.withArray("measures");
            measures.removeIf(m -> m.path("name").asText().equals(value.path("name").asText()));
            measures.add(value);
        }
        return status(204, "");
    }

    private ObjectNode blend(String groupCode, String name, JsonNode profileId, JsonNode composition) {
        ObjectNode lot = startRoast(Map.of("startDate", List.of(String.valueOf(System.currentTimeMillis()))), composition);
        lot.put("name", name);
        lot.put("processingStep", "coffee.blending");
        // A blend weighs what its roasts put in.
        double weight = 0;
        for (JsonNode source : composition) {
            weight += source.at("/weight/amount").asDouble();
        }
        lot.putObject("weight").put("amount", weight).put("unit", composition.at("/0/weight/unit").asText("KG"));
        lot.put("groupCode", groupCode);
        lot.put("operator", data.path("user").path("username").asText());
        lot.set("blendProfile", profileId == null ? null : byId(list("blendProfiles"), profileId.asText()));
        list("blends").add(lot);
        return lot;
    }

    private Reply ticket(byte[] body, String contentType) throws IOException {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        ObjectNode ticket = NODES.objectNode();
        ticket.put("id", ids.incrementAndGet());
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(boundary)) {
            int split = part.indexOf("\r\n\r\n");
            int name = part.indexOf(" name=\"");
            if (split < 0 || name < 0) {
                continue;
            }
            String field = part.substring(name + 7, part.indexOf('"', name + 7));
            String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            if (field.startsWith("attachments")) {
                ticket.withArray("attachments").add(value.length());
            } else {
                ticket.put(field, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        tickets.add(ticket);
        return new Reply(201, "text/plain", new byte[0],
                Map.of("Location", base + API + "helpdesk/ticket/" + ticket.get("id").asText()));
    }

    // ---- prediction service ----

    private Reply predict(String path, JsonNode request) throws IOException {
        JsonNode in = request.path("instances").path(0);
        JsonNode bean = in.has("curve_bean_temp") ? in.get("curve_bean_temp") : in.path("bean_temp");
        int n = bean.size();
        if (n < 2) {
            return status(400, "at least two bean temperatures needed");
        }
        // Rate of rise in degrees per second over the last 30 samples (one sample per second).
        int span = Math.min(30, n - 1);
        double last = bean.get(n - 1).asDouble();
        double ror = (last - bean.get(n - 1 - span).asDouble()) / span;
        ArrayNode predictions = NODES.arrayNode();
        if (path.contains("curve_prediction")) {
            ArrayNode curve = predictions.addArray();
            double value = last;
            for (int i = 0; i < 60; i++) {
                value += ror * Math.pow(0.99, i);
                curve.add(value);
            }
        } else if (path.contains("first_crack_prediction")) {
            double crack = "FAHRENHEIT".equals(in.path("unit_bean_temp").asText()) ? 385 : 196;
            double seconds = n + (last < crack && ror > 0 ? (crack - last) / ror : 0);
            ObjectNode p = predictions.addObject();
            p.put("prediction_10_percentile", seconds * 0.95);
            p.put("prediction_50_percentile", seconds);
            p.put("prediction_90_percentile", seconds * 1.05);
        } else if (path.contains("flick_prediction")) {
            predictions.addArray().add(ror * 60);
        } else {
            return status(404, "unknown model");
        }
        return json(Map.of("predictions", predictions));
    }
}
