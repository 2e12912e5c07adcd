/*
 * Stand-in for the maker's CMS distribution service (not available): the REST services the
 * clients call (DistributionClient[Token]RESTServiceV5/V7, the version 8 calls,
 * IntegrationClientRESTServiceV2, ClientLanguageResourceServlet, NumberManipulationResourceServlet)
 * and the Hessian services of versions 4, 5 and 6 (served by the hessian jar's HessianSkeleton).
 * It answers from its own data: users with passwords, domains, devices with their keys and push
 * tokens, issued tokens, pending client messages, language files and SIP/XMPP accounts at
 * 127.0.0.1. Runs on the JDK's HTTP server; start(port) or main(port [user:password@domain | type=value ...]).
 */
package com.oblezo.standin.cms;

import com.oblezo.ws.manager.DistributionServerUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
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
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CmsStandInServer {

    /** A subscriber of the service: login name, password, domain and the SIP account it gets. */
    public static class User {
        public final String name;
        public final String password;
        public final String domain;
        public final String customerId;
        public String phoneNumber;
        public String sipUser;
        public String sipPassword;
        public boolean serviceActive = true;
        /** The user's SMS service (cc esms) and its transport (cc smst: SIP or WEBSERVICES, null for none). */
        public boolean smsEnabled;
        public String smsTransport;

        public User(String name, String password, String domain, String customerId) {
            this.name = name;
            this.password = password;
            this.domain = domain;
            this.customerId = customerId;
            this.sipUser = name;
            this.sipPassword = password;
        }
    }

    /** An activated device of a user. */
    public static class Device {
        public final String uuid;
        public final User user;
        public final String key;
        /** The credential hash the device signs its client tokens with, and the name it signs for. */
        final String fa;
        final String tokenUser;
        public String pushToken;
        /** The phone's label Bezeq's push service was given with the token. */
        public String label;
        public boolean loggedIn;
        final List<String> messages = new ArrayList<String>();

        Device(String uuid, User user, String key, String fa, String tokenUser) {
            this.uuid = uuid;
            this.user = user;
            this.key = key;
            this.fa = fa;
            this.tokenUser = tokenUser;
        }
    }

    private static final String DIST_PREFIX = "/rest/DistributionClientRESTServiceV";
    private static final String TOKEN_PREFIX = "/rest/DistributionClientTokenRESTServiceV";
    private static final String INTEGRATION_PREFIX = "/rest/IntegrationClientRESTServiceV2/";
    private static final String BEZEQ_PUSH_PREFIX = "/rest/BezeqPushRESTService/";

    private final Map<String, User> users = new ConcurrentHashMap<String, User>();
    private final Map<String, String[]> domains = new LinkedHashMap<String, String[]>();
    private final Map<String, Device> devices = new ConcurrentHashMap<String, Device>();
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, List<String>> accessTokens = new ConcurrentHashMap<String, List<String>>();
    private final Map<String, String[]> languageFiles = new ConcurrentHashMap<String, String[]>();
    private final Map<String, String[]> numberManipulationFiles = new ConcurrentHashMap<String, String[]>();
    private final Map<String, JSONArray> callInfo = new ConcurrentHashMap<String, JSONArray>();
    private final Map<String, String> staticRegistrar = new ConcurrentHashMap<String, String>();
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    public final List<String[]> sentSms = Collections.synchronizedList(new ArrayList<String[]>());
    public final List<String[]> callbacks = Collections.synchronizedList(new ArrayList<String[]>());

    private final SecureRandom random = new SecureRandom();
    private String sipHost = "127.0.0.1";
    private int sipPort = 5060;
    private HttpServer server;
    private HessianServices hessian;

    public void addDomain(String domainName, String countryCode, String countryName) {
        domains.put(domainName, new String[] { countryCode, countryName });
    }

    public User addUser(String name, String password, String domain, String customerId) {
        User user = new User(name.toLowerCase(), password, domain, customerId);
        users.put(userKey(name, domain), user);
        if (!domains.containsKey(domain)) {
            addDomain(domain, "", "");
        }
        return user;
    }

    /** A device provisioned for a user beforehand (versions 4 to 6, which log in by UUID). */
    public Device addDevice(String uuid, User user) {
        Device device = new Device(uuid, user, newSecret(), null, null);
        devices.put(uuid, device);
        return device;
    }

    public Device getDevice(String uuid) {
        return devices.get(uuid);
    }

    public List<Device> getDevices() {
        return new ArrayList<Device>(devices.values());
    }

    /** Queues a client message (a BClientMessage type name) for the next keep-alive of a device. */
    public void queueMessage(String uuid, String messageType) {
        Device device = devices.get(uuid);
        synchronized (device.messages) {
            device.messages.add(messageType);
        }
    }

    /** An access token of the version 8 identity provider and the mobile numbers it stands for. */
    public void addAccessToken(String token, List<String> mobileNumbers) {
        accessTokens.put(token, mobileNumbers);
    }

    public void setLanguageFile(String domain, String languageCode, int version, String content) {
        languageFiles.put(domain, new String[] { languageCode, String.valueOf(version), content });
    }

    public void setNumberManipulationFile(String domain, int version, String content) {
        numberManipulationFiles.put(domain, new String[] { String.valueOf(version), content });
    }

    public void addCallInfo(String pushToken, String callId, String caller, long gmtTime) throws JSONException {
        JSONArray list = callInfo.get(pushToken);
        if (list == null) {
            list = new JSONArray();
            callInfo.put(pushToken, list);
        }
        // "ci" carries each call as JSON text inside a JSON array
        list.put(new JSONObject().put("callId", callId).put("caller", caller).put("gmtTime", gmtTime).put("replaces", "")
            .toString());
    }

    public boolean isInStaticRegistrar(String user, String domain) {
        return staticRegistrar.containsKey(user + "@" + domain);
    }

    /** Where the SIP accounts handed out point (the registrar on this machine). */
    public void setSipServer(String host, int port) {
        sipHost = host;
        sipPort = port;
    }

    /** An extra distribution attribute sent in every combined login (e.g. the CMPNS address). */
    public void setAttribute(String type, String value) {
        attributes.put(type, value);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        hessian = new HessianServices(this);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public static void main(String[] args) throws Exception {
        CmsStandInServer cms = new CmsStandInServer();
        // arguments: port, then users as name:password@domain and attributes as type=value
        // (e.g. com.upc.pcs.primary.ip=127.0.0.1 for the CMPNS stand-in)
        for (int i = 1; i < args.length; i++) {
            if (args[i].contains("=")) {
                cms.setAttribute(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
                continue;
            }
            String[] up = args[i].split("[:@]");
            cms.addUser(up[0], up[1], up[2], String.valueOf(i));
        }
        cms.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("CMS stand-in on http://127.0.0.1:" + cms.getPort());
    }

    // ---------------------------------------------------------------- data helpers

    static String userKey(String name, String domain) {
        return (name + "@" + domain).toLowerCase();
    }

    User findUser(String name, String domain) {
        if (name == null) {
            return null;
        }
        if (domain != null && !domain.equals("null")) {
            return users.get(userKey(name, domain));
        }
        for (User user : users.values()) {
            if (user.name.equalsIgnoreCase(name)) {
                return user;
            }
        }
        return null;
    }

    User findUserByPhone(String phone) {
        for (User user : users.values()) {
            if (phone != null && phone.equals(user.phoneNumber)) {
                return user;
            }
        }
        return null;
    }

    String newSecret() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    String newToken() {
        String token = newSecret();
        tokens.add(token);
        return token;
    }

    boolean isToken(String at) {
        return tokens.contains(at);
    }

    JSONObject domainsJson(String at) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String[]> domain : domains.entrySet()) {
            list.put(new JSONObject().put("domainName", domain.getKey()).put("countryCode", domain.getValue()[0])
                .put("countryName", domain.getValue()[1]));
        }
        return integrationReply(at, "NONE").put("availableDomain", list);
    }

    Device newDevice(User user, String fa, String tokenUser) {
        Device device = new Device(UUID.randomUUID().toString(), user, newSecret(), fa, tokenUser);
        devices.put(device.uuid, device);
        return device;
    }

    static String sha256(String data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return Base64.getEncoder().encodeToString(md.digest(data.getBytes()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hmac(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal((key + data).getBytes()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks a device request: the device must be known and its service active, the
     * authorization token one this server issued and, where the device signs with a credential
     * hash (versions 7 and 8), the client token the HMAC of it. Returns the failure reason name.
     */
    String checkDevice(Device device, String at, String ct) {
        return checkDevice(device, at, ct, false);
    }

    /**
     * serverUtilsToken: the operation signs with DistributionServerUtils' digest of the token and
     * UUID (sendSms, queryApplicationUsers) instead of the credential HMAC.
     */
    String checkDevice(Device device, String at, String ct, boolean serverUtilsToken) {
        if (device == null) {
            return "USER_DOES_NOT_EXIST";
        }
        if (!device.user.serviceActive) {
            return "SERVICE_IS_DISABLED";
        }
        if (at == null || !tokens.contains(at)) {
            return "AUTHORIZATION_REQUIRED";
        }
        if (serverUtilsToken) {
            if (!DistributionServerUtils.getAuthValue(at, device.uuid).equals(ct)) {
                return "WRONG_AUTHORIZATION_TOKEN";
            }
        } else if (device.fa != null) {
            String expected = hmac(device.fa, sha256(at + device.tokenUser));
            if (!expected.equals(ct)) {
                return "WRONG_AUTHORIZATION_TOKEN";
            }
        }
        return "NONE";
    }

    List<String> drainMessages(Device device) {
        synchronized (device.messages) {
            List<String> list = new ArrayList<String>(device.messages);
            device.messages.clear();
            return list;
        }
    }

    /** The combined login result of a device as JSON (short keys, as the v7 wrapper reads them). */
    JSONObject combinedLoginJson(Device device, String at) throws JSONException {
        User user = device.user;
        JSONObject sc = new JSONObject().put("ssa", sipHost).put("ssp", sipPort).put("sst", "UDP")
            .put("dn", user.domain).put("un", user.sipUser).put("an", user.sipUser).put("ap", user.sipPassword);
        JSONObject fv = new JSONObject().put("uv", "READ_ONLY").put("anv", "READ_ONLY_HIDDEN")
            .put("apv", "READ_ONLY_HIDDEN").put("dnv", "READ_ONLY").put("ssav", "READ_ONLY_HIDDEN")
            .put("sspv", "READ_ONLY_HIDDEN").put("sstv", "READ_ONLY_HIDDEN");
        JSONObject cc = new JSONObject().put("dsm", "RTP_OUTOFBAND").put("cpl", "USER_CONTROLLED")
            .put("asm", "USER_CONTROLLED").put("ehncc", true).put("evncc", true)
            .put("hnp", new JSONArray().put("WIFI").put("THIRD_GENERATION"))
            .put("vnp", new JSONArray().put("WIFI").put("THIRD_GENERATION"))
            .put("esms", user.smsEnabled).put("smst", user.smsTransport);
        JSONArray cp = new JSONArray(); // the service's codec profile (cc cp), in order of preference
        for (String[] codec : new String[][] {{"PCMU/8000", "0"}, {"PCMA/8000", "8"}, {"G729/8000", "18"}, {"telephone-event/8000", "101"}}) {
            cp.put(new JSONObject().put("cdc", codec[0]).put("pt", Integer.parseInt(codec[1])).put("ptm", 20));
        }
        cc.put("cp", cp);
        JSONArray da = new JSONArray();
        da.put(new JSONObject().put("type", "com.upc.user.display.name")
            .put("value", user.phoneNumber != null ? user.phoneNumber : user.name));
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            da.put(new JSONObject().put("type", attribute.getKey()).put("value", attribute.getValue()));
        }
        device.loggedIn = true;
        return reply(at, "NONE").put("eka", true).put("kasi", 60).put("un", user.name)
            .put("cc", cc).put("acc", new JSONObject().put("sc", sc).put("fv", fv)).put("da", da);
    }

    /** Bezeq's push service: the device (by its uuid) gets the push token; message acknowledgements are taken. */
    JSONObject bezeqPush(String op, JSONObject request) throws JSONException {
        Device device = devices.get(request.optString("uuid", ""));
        switch (op) {
            case "updatePushToken":
                if (device == null) {
                    return new JSONObject().put("or", false).put("fr", "USER_DOES_NOT_EXIST");
                }
                device.pushToken = request.optString("pushToken", null);
                device.label = request.optString("label", null);
                return new JSONObject().put("or", true).put("fr", "NONE");
            case "pushMessageAck":
                return new JSONObject().put("or", device != null).put("fr", device != null ? "NONE" : "USER_DOES_NOT_EXIST");
            default:
                return null;
        }
    }

    JSONObject reply(String at, String fr) throws JSONException {
        return new JSONObject().put("at", at).put("st", newSecret()).put("or", "NONE".equals(fr)).put("fr", fr);
    }

    JSONObject integrationReply(String at, String fr) throws JSONException {
        return new JSONObject().put("authorizationToken", at).put("serverToken", newSecret())
            .put("operationResult", "NONE".equals(fr)).put("failureReason", fr);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            if (path.startsWith("/DistributionHessian") || path.startsWith("/IntegrationHessian")) {
                byte[] out = hessian.invoke(path.substring(1), body);
                send(exchange, 200, "application/x-hessian", out, null);
            } else if (path.equals("/ClientLanguageResourceServlet")) {
                serveFile(exchange, languageFiles.get(query.get("domain")), query.get("version"), true);
            } else if (path.equals("/NumberManipulationResourceServlet")) {
                String[] file = numberManipulationFiles.get(query.get("domain"));
                serveFile(exchange, file == null ? null : new String[] { "", file[0], file[1] }, query.get("version"), false);
            } else {
                JSONObject request = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
                String op = path.substring(path.lastIndexOf('/', path.length() - 2) + 1).replace("/", "");
                if (op.startsWith("DistributionClientRESTServiceV")) {
                    // version 5-JSON posts its keep-alive to the service itself
                    op = "keepAlive";
                }
                JSONObject result;
                if (path.startsWith(TOKEN_PREFIX)) {
                    result = reply(newToken(), "NONE").put("af", 0);
                } else if (path.startsWith(INTEGRATION_PREFIX)) {
                    result = integration(op, exchange, query, request);
                } else if (path.startsWith(DIST_PREFIX)) {
                    result = distribution(op, exchange, query, request);
                } else if (path.startsWith(BEZEQ_PUSH_PREFIX)) {
                    result = bezeqPush(op, request);
                } else {
                    result = null;
                }
                if (result == null) {
                    send(exchange, 404, "application/json", "{\"errorCode\":13,\"errorDescription\":\"no such operation\"}"
                        .getBytes(StandardCharsets.UTF_8), null);
                } else {
                    send(exchange, 200, "application/json", result.toString().getBytes(StandardCharsets.UTF_8), null);
                }
            }
        } catch (Exception e) {
            send(exchange, 500, "application/json", ("{\"errorCode\":2,\"errorDescription\":" + JSONObject.quote(String.valueOf(e))
                + "}").getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private void serveFile(HttpExchange exchange, String[] file, String haveVersion, boolean language) throws IOException {
        if (file == null) {
            send(exchange, 404, "text/plain", new byte[0], null);
            return;
        }
        int have = -1;
        try {
            have = Integer.parseInt(haveVersion);
        } catch (Exception e) {
            // no version held by the client
        }
        if (have >= Integer.parseInt(file[1])) {
            send(exchange, 304, "text/xml", null, null);
            return;
        }
        Map<String, String> headers = new HashMap<String, String>();
        if (language) {
            headers.put("X-language-version", file[1]);
            headers.put("X-language-code", file[0]);
        } else {
            headers.put("X-number-manipulation-version", file[1]);
        }
        send(exchange, 200, "text/xml", file[2].getBytes(StandardCharsets.UTF_8), headers);
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        if (value != null && exchange.getRequestHeaders().getFirst("base64OriginalCharset") != null
            && (name.equals("userName") || name.equals("password"))) {
            value = new String(Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8);
        }
        return value;
    }

    /** The device request parameters of a body: the body itself or its "mdrp"/"requestParameters". */
    private static JSONObject params(JSONObject request) {
        JSONObject p = request.optJSONObject("mdrp");
        if (p == null) {
            p = request.optJSONObject("requestParameters");
        }
        return p != null ? p : request;
    }

    private JSONObject distribution(String op, HttpExchange exchange, Map<String, String> query, JSONObject request)
        throws JSONException {
        JSONObject p = params(request);
        String at = p.optString("at", null);
        switch (op) {
            case "firstAuthenticateV2": {
                User user = findUser(header(exchange, "userName"), query.get("domainName"));
                String fr = user == null ? "USER_DOES_NOT_EXIST"
                    : !user.password.equals(header(exchange, "password")) ? "ACCESS_DENIED"
                    : !user.serviceActive ? "SERVICE_IS_DISABLED" : "NONE";
                return reply(newToken(), fr).put("cId", user != null && "NONE".equals(fr) ? user.customerId : null);
            }
            case "secondAuthenticateV2": {
                User user = findUser(header(exchange, "userName"), query.get("domainName"));
                String key = exchange.getRequestHeaders().getFirst("authKey");
                String fr = "ACCESS_DENIED";
                if (user == null) {
                    fr = "USER_DOES_NOT_EXIST";
                } else {
                    for (Device device : devices.values()) {
                        if (device.user == user && device.key.equals(key)) {
                            fr = user.serviceActive ? "NONE" : "SERVICE_IS_DISABLED";
                        }
                    }
                }
                return reply(newToken(), fr).put("cId", "NONE".equals(fr) ? user.customerId : null);
            }
            case "activateV2": {
                String name = header(exchange, "userName");
                String password = header(exchange, "password");
                User user = findUser(name, query.get("domainName"));
                if (user == null) {
                    return reply(newToken(), "USER_DOES_NOT_EXIST");
                }
                if (!user.password.equals(password)) {
                    return reply(newToken(), "ACCESS_DENIED");
                }
                Device device = newDevice(user, sha256(name + password), name);
                return reply(newToken(), "NONE").put("ui", device.uuid).put("ek", device.key);
            }
            case "activate": {
                User user = findUserByPhone(query.get("phoneNumber"));
                if (user == null) {
                    return reply(newToken(), "USER_DOES_NOT_EXIST");
                }
                String key = newSecret();
                // signed with the hash of number and key (see CmsWrapper.activate); not checked here
                Device device = new Device(UUID.randomUUID().toString(), user, key, null, null);
                devices.put(device.uuid, device);
                return reply(newToken(), "NONE").put("ui", device.uuid).put("ek", key);
            }
            case "validateUser": {
                List<String> numbers = accessTokens.get(query.get("token"));
                JSONObject result = reply(newToken(), numbers == null ? "ACCESS_DENIED" : "NONE").put("gec", 0);
                return result.put("mn", new JSONArray(numbers == null ? new ArrayList<String>() : numbers));
            }
            default:
                break;
        }
        Device device = devices.get(p.optString("uid", ""));
        String fr = checkDevice(device, at, p.optString("ct", null),
            op.equals("sendSms") || op.equals("queryApplicationUsers"));
        if ("AUTHORIZATION_REQUIRED".equals(fr)) {
            return reply(newToken(), fr);
        }
        if (!"NONE".equals(fr)) {
            return reply(at, fr);
        }
        switch (op) {
            case "combinedLogin":
            case "combinedLoginWithUiInfo": {
                JSONObject result = combinedLoginJson(device, at);
                JSONObject ui = request.optJSONObject("ui");
                if (ui != null) {
                    JSONArray cp = new JSONArray();
                    for (String type : new String[] { "HELP", "ABOUT" }) {
                        cp.put(new JSONObject().put("type", type).put("version", 1).put("content", Base64.getEncoder()
                            .encodeToString((type + " page of " + device.user.domain).getBytes(StandardCharsets.UTF_8))));
                    }
                    result.put("uiu", new JSONObject().put("cp", cp));
                }
                return result;
            }
            case "keepAlive":
            case "keepAliveV2": {
                if (op.equals("keepAliveV2") && !device.key.equals(exchange.getRequestHeaders().getFirst("passwordDecryptKey"))) {
                    return reply(at, "ACCESS_DENIED");
                }
                JSONObject result = reply(at, device.loggedIn ? "NONE" : "LOGIN_REQUIRED");
                List<String> messages = drainMessages(device);
                if (!messages.isEmpty()) {
                    JSONArray msg = new JSONArray();
                    for (String type : messages) {
                        msg.put(new JSONObject().put("mt", type));
                    }
                    result.put("msg", msg);
                }
                return result;
            }
            case "logout":
                device.loggedIn = false;
                return reply(at, "NONE");
            case "updatePushToken":
                device.pushToken = query.get("pushToken");
                return reply(at, "NONE");
            case "sendSms":
                sentSms.add(new String[] { device.user.name, request.optString("to"), request.optString("message") });
                return reply(at, "NONE");
            case "queryApplicationUsers": {
                JSONObject appRequest = request.optJSONObject("applicationUsersQueryRequest");
                JSONArray entries = appRequest == null ? null : appRequest.optJSONArray("entries");
                JSONArray found = new JSONArray();
                for (int i = 0; entries != null && i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    if (findUserByPhone(entry.optString("phoneNumber")) != null) {
                        found.put(new JSONObject(entry.toString()).put("hasApp", true));
                    }
                }
                return new JSONObject().put("authorizationToken", at).put("serverToken", newSecret())
                    .put("operationResult", true).put("failureReason", "NONE").put("applicationUsers", found);
            }
            case "getCallInfo": {
                JSONArray list = callInfo.remove(query.get("token"));
                return reply(at, "NONE").put("ci", (list == null ? new JSONArray() : list).toString());
            }
            case "addUserToStaticRegistrar":
                staticRegistrar.put(header(exchange, "userName") + "@" + query.get("domainName"), device.uuid);
                return reply(at, "NONE");
            case "deleteUserFromStaticRegistrar":
                return reply(at, staticRegistrar.remove(header(exchange, "userName") + "@" + query.get("domainName")) != null
                    ? "NONE" : "USER_DOES_NOT_EXIST");
            default:
                return null;
        }
    }

    private JSONObject integration(String op, HttpExchange exchange, Map<String, String> query, JSONObject request)
        throws JSONException {
        JSONObject p = params(request);
        String at = p.optString("at", null);
        if (op.equals("getAvailableDomainsV2")) {
            return domainsJson(at);
        }
        Device device = devices.get(p.optString("uid", ""));
        String fr = device == null ? "USER_DOES_NOT_EXIST" : at == null || !tokens.contains(at) ? "AUTHORIZATION_REQUIRED" : "NONE";
        if (!"NONE".equals(fr)) {
            return integrationReply("AUTHORIZATION_REQUIRED".equals(fr) ? newToken() : at, fr);
        }
        switch (op) {
            case "uninstallServiceForDevice":
                devices.remove(device.uuid);
                return integrationReply(at, "NONE");
            case "deactivateService":
            case "reactivateService":
            case "resetService": {
                if (!device.user.customerId.equals(query.get("customerId"))) {
                    return integrationReply(at, "ACCESS_DENIED");
                }
                device.user.serviceActive = !op.equals("deactivateService");
                if (op.equals("resetService")) {
                    for (Device d : new ArrayList<Device>(devices.values())) {
                        if (d.user == device.user && d != device) {
                            devices.remove(d.uuid);
                        }
                    }
                }
                return integrationReply(at, "NONE");
            }
            default:
                return null;
        }
    }

    static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    // the clients put values such as "+97250001" into the query unencoded: '+' is kept
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), "UTF-8"));
                }
            }
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body, Map<String, String> headers)
        throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                exchange.getResponseHeaders().set(h.getKey(), h.getValue());
            }
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }
}
