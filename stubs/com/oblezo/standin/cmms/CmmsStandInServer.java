/*
 * Stand-in for the maker's CMMS REST API (not available): {base}/{version}/{endPoint}/... as
 * CmmsManager calls it (domains, mobile number validation with its validationRequest cookie,
 * signup, login, push token, address book sync, balance, social networks, black list, popups,
 * client status, SMS, call info, user by IMEI). It answers from its own data: subscribers by phone
 * number with the credentials signup gives them (checked with HTTP Basic auth), their SIP and
 * chat accounts on the SIP and XMPP servers it is given (127.0.0.1), validation codes it issued.
 * Runs on the JDK's HTTP server; start(port) or main(port).
 */
package com.oblezo.standin.cmms;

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
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CmmsStandInServer {

    /** A subscriber, known by phone number; signup gives the user name and password. */
    public static class Subscriber {
        public final String phoneNumber;
        public final long userId;
        public String userName;
        public String password;
        public String imei;
        public String pushToken;
        public double balance;
        public int clientStatus;
        public boolean popupSigned;
        public final Map<String, String> socialTokens = new HashMap<String, String>();
        public final Map<Long, JSONObject> blackList = new LinkedHashMap<Long, JSONObject>();
        /** The address book the client synced: its entries by native entry id. */
        public final Map<Integer, JSONObject> addressBook = new ConcurrentHashMap<Integer, JSONObject>();

        Subscriber(String phoneNumber, long userId) {
            this.phoneNumber = phoneNumber;
            this.userId = userId;
        }
    }

    private final Map<String, Subscriber> subscribers = new ConcurrentHashMap<String, Subscriber>();
    /** Validation requests: id -> {phone number, code}. */
    private final Map<String, String[]> validations = new ConcurrentHashMap<String, String[]>();
    private final Map<String, JSONArray> callInfo = new ConcurrentHashMap<String, JSONArray>();
    private final Map<String, List<JSONObject>> socialFriends = new ConcurrentHashMap<String, List<JSONObject>>();
    private final List<String> domains = new ArrayList<String>();
    /** The country of a domain: {country code, country name}. */
    private final Map<String, String[]> domainCountries = new ConcurrentHashMap<String, String[]>();
    /** Language files by domain: {language code, version, content}. */
    private final Map<String, String[]> languageFiles = new ConcurrentHashMap<String, String[]>();
    public final List<String[]> sentSms = Collections.synchronizedList(new ArrayList<String[]>());
    /** The last validation code sent by "SMS" to each phone number (what the user would type). */
    public final Map<String, String> sentCodes = new ConcurrentHashMap<String, String>();

    private final SecureRandom random = new SecureRandom();
    private final String domain;
    private String sipHost = "127.0.0.1";
    private int sipPort = 5060;
    private String xmppHost = "127.0.0.1";
    private int xmppPort = 5222;
    private String popupText = "Terms of use";
    private HttpServer server;
    private long nextUserId = 1000;

    public CmmsStandInServer(String domain) {
        this.domain = domain;
        domains.add(domain);
    }

    public Subscriber addSubscriber(String phoneNumber) {
        Subscriber subscriber = new Subscriber(phoneNumber, nextUserId++);
        subscribers.put(phoneNumber, subscriber);
        return subscriber;
    }

    /** The country a domain serves, given with the domain list. */
    public void setDomainCountry(String domain, String countryCode, String countryName) {
        domainCountries.put(domain, new String[] { countryCode, countryName });
    }

    /** The language file (strings XML) the server hands out for a domain. */
    public void setLanguageFile(String domain, String languageCode, int version, String content) {
        languageFiles.put(domain, new String[] { languageCode, String.valueOf(version), content });
    }

    public Subscriber getSubscriber(String phoneNumber) {
        return subscribers.get(phoneNumber);
    }

    public void setSipServer(String host, int port) {
        sipHost = host;
        sipPort = port;
    }

    public void setXmppServer(String host, int port) {
        xmppHost = host;
        xmppPort = port;
    }

    public void addSocialFriend(String socialType, String socialId, String firstName, String phoneNumber) throws JSONException {
        List<JSONObject> friends = socialFriends.get(socialType);
        if (friends == null) {
            friends = new ArrayList<JSONObject>();
            socialFriends.put(socialType, friends);
        }
        friends.add(new JSONObject().put("socialId", socialId).put("socialType", socialType).put("firstName", firstName)
            .put("phoneNumber", phoneNumber));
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

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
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
        CmmsStandInServer cmms = new CmmsStandInServer(args.length > 1 ? args[1] : "127.0.0.1");
        for (int i = 2; i < args.length; i++) {
            cmms.addSubscriber(args[i]);
        }
        cmms.start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("CMMS stand-in on http://127.0.0.1:" + cmms.getPort());
    }

    private String newSecret() {
        byte[] bytes = new byte[9];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** By user name, or by phone number (an operator's client, e.g. Pelephone's, names its user by the number). */
    private Subscriber byUserName(String userName) {
        for (Subscriber subscriber : subscribers.values()) {
            if (userName != null && (userName.equals(subscriber.userName) || userName.equals(subscriber.phoneNumber))) {
                return subscriber;
            }
        }
        return null;
    }

    /** The subscriber whose Basic credentials the request carries, or null. */
    private Subscriber authenticated(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()),
            StandardCharsets.UTF_8).split(":", 2);
        Subscriber subscriber = byUserName(credentials[0]);
        return subscriber != null && credentials.length == 2 && credentials[1].equals(subscriber.password) ? subscriber : null;
    }

    private JSONObject loginResponse(Subscriber subscriber) throws JSONException {
        JSONArray resources = new JSONArray();
        resources.put(new JSONObject().put("resourceType", "com.ixlator.resource.voip.sbc").put("ip", sipHost).put("port", sipPort)
            .put("protocol", "UDP").put("allocationExpiration", 3600));
        resources.put(new JSONObject().put("resourceType", "com.ixlator.resource.im").put("ip", xmppHost).put("port", xmppPort)
            .put("protocol", "TCP").put("allocationExpiration", 3600));
        // the subscriber's SIP account on the SIP server, whose address is its domain
        JSONArray callAttributes = new JSONArray();
        callAttributes.put(attribute("com.ixlator.cmms.application.call.username", subscriber.userName));
        callAttributes.put(attribute("com.ixlator.cmms.application.call.authentication.username", subscriber.userName));
        callAttributes.put(attribute("com.ixlator.cmms.application.call.authentication.password", subscriber.password));
        callAttributes.put(attribute("com.ixlator.cmms.application.call.domain.name", sipHost + ":" + sipPort));
        callAttributes.put(attribute("com.ixlator.cmms.application.call.ssw.address", sipHost));
        callAttributes.put(attribute("com.ixlator.cmms.application.call.ssw.port", String.valueOf(sipPort)));
        callAttributes.put(attribute("com.ixlator.cmms.application.call.transport.type", "UDP"));
        callAttributes.put(attribute("sip.register.expires", "3600"));
        callAttributes.put(attribute("dtmf.send.mode", "RTP_OUTOFBAND"));
        callAttributes.put(attribute("connection.policy", "USER_CONTROLLED"));
        callAttributes.put(attribute("auto.startup.mode", "USER_CONTROLLED"));
        // the codec profile, "mime, payload type, ptime, fmtp" by priority
        String[][] codecs = { { "PCMU", "PCMU/8000, 0, 20, null" }, { "PCMA", "PCMA/8000, 8, 20, null" },
            { "G729", "G729/8000, 18, 20, null" }, { "telephone-event", "telephone-event/8000, 101, 20, null" } };
        for (int i = 0; i < codecs.length; i++) {
            callAttributes.put(attribute("codec." + codecs[i][0] + ".attributes", codecs[i][1]));
            callAttributes.put(attribute("codec." + codecs[i][0] + ".priority", String.valueOf(i + 1)));
        }
        JSONArray chatAttributes = new JSONArray();
        chatAttributes.put(attribute("com.ixlator.cmms.application.chat.username", subscriber.userName));
        chatAttributes.put(attribute("com.ixlator.cmms.application.chat.authentication.password", subscriber.password));
        chatAttributes.put(attribute("com.ixlator.cmms.application.chat.domain.name", domain));
        JSONArray services = new JSONArray();
        services.put(new JSONObject().put("serviceType", "com.ixlator.cmms.service.call").put("attributes", callAttributes));
        services.put(new JSONObject().put("serviceType", "com.ixlator.cmms.service.chat").put("attributes", chatAttributes));
        return new JSONObject().put("resources", resources).put("services", services).put("nmr", new JSONArray())
            .put("currentBalance", balance(subscriber)).put("attributes", new JSONArray().put(attribute("domain", domain))
                .put(attribute("com.ixlator.cmms.application.client.preferences.public.nickname", subscriber.phoneNumber)));
    }

    private static JSONObject attribute(String type, String value) throws JSONException {
        return new JSONObject().put("type", type).put("value", value);
    }

    private static JSONObject balance(Subscriber subscriber) throws JSONException {
        return new JSONObject().put("currency", "EUR").put("value", subscriber.balance).put("expiration", "2099-12-31");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String method = exchange.getRequestMethod();
            if (path.endsWith("/ClientLanguageResourceServlet")) {
                // a newer file than the client holds, with its code and version in the headers
                String[] file = languageFiles.get(String.valueOf(query.get("domain")));
                int have = -1;
                try {
                    have = Integer.parseInt(query.get("version"));
                } catch (Exception e) {
                    // no version held by the client
                }
                if (file == null) {
                    send(exchange, 404, new byte[0]);
                } else if (have >= Integer.parseInt(file[1])) {
                    send(exchange, 304, new byte[0]);
                } else {
                    exchange.getResponseHeaders().set("X-language-version", file[1]);
                    exchange.getResponseHeaders().set("X-language-code", file[0]);
                    send(exchange, 200, file[2].getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            // {version}/{endPoint}/... : drop the first two segments
            String[] all = path.replaceAll("^/+", "").split("/");
            List<String> seg = new ArrayList<String>();
            for (int i = 2; i < all.length; i++) {
                seg.add(all[i]);
            }
            Object result = route(exchange, method, seg, query, body);
            if (result instanceof Integer) {
                send(exchange, (Integer) result, ("{\"errorCode\":" + ((Integer) result == 401 ? 5 : 13)
                    + ",\"errorDescription\":\"rejected\"}").getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, result == null ? new byte[0] : result.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, ("{\"errorCode\":2,\"errorDescription\":" + JSONObject.quote(String.valueOf(e)) + "}")
                .getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Returns the JSON reply, null for an empty 200, or an Integer HTTP error status. */
    private Object route(HttpExchange exchange, String method, List<String> seg, Map<String, String> query, String body)
        throws Exception {
        String first = seg.isEmpty() ? "" : seg.get(0);
        switch (first) {
            case "getDomains": {
                JSONArray list = new JSONArray();
                for (String d : domains) {
                    JSONArray attributes = new JSONArray().put(attribute("com.ixlator.domain.client.visible", "true"));
                    String[] country = domainCountries.get(d);
                    if (country != null) {
                        attributes.put(attribute("com.ixlator.domain.country.code", country[0]))
                            .put(attribute("com.ixlator.domain.country.name", country[1]));
                    }
                    list.put(new JSONObject().put("domainName", d).put("domainId", d).put("attributes", attributes));
                }
                return new JSONObject().put("requestId", newSecret()).put("domains", list);
            }
            case "getUserByImei": {
                String imei = exchange.getRequestHeaders().getFirst("imei");
                for (Subscriber s : subscribers.values()) {
                    if (imei != null && imei.equals(s.imei)) {
                        return new JSONObject().put("user", s.userName).put("password", s.password).put("domain", domain);
                    }
                }
                return 404;
            }
            case "getCallInfo": {
                JSONArray list = callInfo.remove(query.get("token"));
                return new JSONObject().put("at", "").put("st", "").put("or", true).put("fr", "NONE")
                    .put("ci", (list == null ? new JSONArray() : list).toString());
            }
            case "getPopup": {
                Subscriber s = byUserName(exchange.getRequestHeaders().getFirst("userName"));
                return s == null ? 404 : new JSONObject().put("popupText", popupText).put("popupUrl", "")
                    .put("popupSigned", s.popupSigned).put("mandatoryApproval", true);
            }
            case "signPopup": {
                Subscriber s = byUserName(exchange.getRequestHeaders().getFirst("userName"));
                if (s == null) {
                    return 404;
                }
                s.popupSigned = true;
                return null;
            }
            case "getClientStatus": {
                Subscriber s = byUserName(exchange.getRequestHeaders().getFirst("userName"));
                return s == null ? 404 : new JSONObject().put("status", s.clientStatus);
            }
            default:
                break;
        }
        if (seg.size() == 2 && seg.get(1).equals("updateClientStatus")) {
            Subscriber s = byUserName(exchange.getRequestHeaders().getFirst("userName"));
            if (s == null) {
                return 404;
            }
            s.clientStatus = Integer.parseInt(seg.get(0));
            return null;
        }
        if (seg.size() == 2 && seg.get(1).equals("sendSMS")) {
            Subscriber from = byUserName(exchange.getRequestHeaders().getFirst("userName"));
            if (from == null) {
                return 404;
            }
            sentSms.add(new String[] { from.phoneNumber, seg.get(0), body });
            return null;
        }
        if (seg.size() < 2) {
            return 404;
        }
        String op = seg.size() > 2 ? seg.get(2) : "";
        if (first.equals("-") && method.equals("POST")) {
            return signup(exchange, query);
        }
        if (op.equals("validateMobileNumber") || op.equals("validateMobileNumberSbb")) {
            Subscriber s = subscribers.get(query.get("phoneNumber"));
            if (s == null) {
                return 404;
            }
            String requestId = newSecret();
            String code = String.format("%04d", random.nextInt(10000));
            validations.put(requestId, new String[] { s.phoneNumber, code });
            sentCodes.put(s.phoneNumber, code);
            exchange.getResponseHeaders().add("Set-Cookie", "validationRequest=" + requestId + "; Path=/");
            return new JSONObject().put("requestId", requestId)
                .put("attributes", new JSONArray().put(attribute("validationMethod", "SMS")));
        }
        Subscriber s = authenticated(exchange);
        if (s == null || !s.userName.equals(first)) {
            return 401;
        }
        switch (op) {
            case "login":
                return loginResponse(s);
            case "push":
                s.pushToken = query.get("token");
                return null;
            case "balance":
                return balance(s);
            case "addressBook": {
                JSONObject request = new JSONObject(body);
                if ("true".equals(query.get("clearPreviousValues"))) {
                    s.addressBook.clear();
                }
                for (String list : new String[] { "addedEntries", "modifiedEntries", "deletedEntries" }) {
                    JSONArray entries = request.optJSONArray(list);
                    for (int i = 0; entries != null && i < entries.length(); i++) {
                        JSONObject entry = entries.getJSONObject(i);
                        if (list.equals("deletedEntries")) {
                            s.addressBook.remove(entry.optInt("nativeEntryId"));
                        } else {
                            s.addressBook.put(entry.optInt("nativeEntryId"), entry);
                        }
                    }
                }
                JSONArray found = new JSONArray();
                JSONArray added = request.optJSONArray("addedEntries");
                for (int i = 0; added != null && i < added.length(); i++) {
                    JSONObject entry = added.getJSONObject(i);
                    JSONArray phones = entry.optJSONArray("phoneNumbers");
                    for (int j = 0; phones != null && j < phones.length(); j++) {
                        Subscriber other = subscribers.get(phones.getString(j));
                        if (other != null && other.userName != null) {
                            found.put(new JSONObject().put("nativeEntryId", entry.optInt("nativeEntryId"))
                                .put("nativePhoneNumber", phones.getString(j)).put("e164PhoneNumber", other.phoneNumber)
                                .put("isPrimaryNumber", true).put("primaryPhoneNumber", other.phoneNumber)
                                .put("userId", other.userId).put("blockCall", false).put("blockChat", false));
                        }
                    }
                }
                return new JSONObject().put("applicationUserEntries", found);
            }
            case "blackList":
                if (method.equals("PUT")) {
                    JSONArray instructions = new JSONObject(body).optJSONArray("instructions");
                    for (int i = 0; instructions != null && i < instructions.length(); i++) {
                        JSONObject instruction = instructions.getJSONObject(i);
                        if (instruction.optBoolean("blockCall") || instruction.optBoolean("blockChat")) {
                            s.blackList.put(instruction.getLong("userId"), instruction);
                        } else {
                            s.blackList.remove(instruction.getLong("userId"));
                        }
                    }
                    return null;
                } else {
                    return new JSONObject().put("instructions", new JSONArray(s.blackList.values()));
                }
            case "social": {
                String socialType = seg.get(3);
                if (seg.size() == 4) {
                    if (method.equals("POST")) {
                        s.socialTokens.put(socialType, query.get("accessToken"));
                        return new JSONObject().put("socialType", socialType).put("targetUrl", "").put("doneUrl", "");
                    }
                    if (method.equals("DELETE")) {
                        return s.socialTokens.remove(socialType) == null ? 404 : null;
                    }
                    return s.socialTokens.containsKey(socialType) ? new JSONObject().put("id", s.userId)
                        .put("type", socialType).put("socialId", s.userName + "@" + socialType).put("name", s.userName) : 404;
                }
                if (!s.socialTokens.containsKey(socialType)) {
                    return 404;
                }
                JSONArray applicationUsers = new JSONArray();
                JSONArray others = new JSONArray();
                List<JSONObject> friends = socialFriends.get(socialType);
                for (JSONObject friend : friends == null ? new ArrayList<JSONObject>() : friends) {
                    Subscriber other = subscribers.get(friend.optString("phoneNumber"));
                    JSONObject contact = new JSONObject(friend.toString());
                    contact.remove("phoneNumber");
                    if (other != null && other.userName != null) {
                        applicationUsers.put(new JSONObject().put("socialContact", contact).put("userId", other.userId)
                            .put("primaryPhoneNumber", other.phoneNumber).put("username", other.userName)
                            .put("sipUsername", other.userName).put("xmppUsername", other.userName)
                            .put("visibilityStatus", "VISIBLE"));
                    } else {
                        others.put(contact);
                    }
                }
                return new JSONObject().put("applicationUsers", applicationUsers).put("nonApplicationUsers", others);
            }
            default:
                return 404;
        }
    }

    private Object signup(HttpExchange exchange, Map<String, String> query) throws JSONException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String requestId = query.get("validationRequestId");
        String[] validation = validations.get(requestId);
        if (validation == null || cookie == null || !cookie.contains("validationRequest=" + requestId)) {
            return 403;
        }
        if (!validation[1].equals(query.get("validationCode"))) {
            return 403;
        }
        validations.remove(requestId);
        Subscriber s = subscribers.get(validation[0]);
        s.userName = "u" + s.userId;
        s.password = newSecret();
        String[] path = exchange.getRequestURI().getPath().split("/");
        s.imei = path.length > 0 ? path[path.length - 1] : null;
        return new JSONObject().put("username", s.userName).put("password", s.password).put("phoneNumber", s.phoneNumber)
            .put("signupLoginNotification", "NEW_USER").put("loginResponse", loginResponse(s));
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

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }
}
