/*
 * Stand-in for the maker's CMPNS push server (not available): its REST servlet
 * (/v1.0/MvpnsRestServlet/{user}/{device}/getConfiguration, login, appClosed, keepAlive,
 * getCallInfo, sendValue) on the JDK's HTTP server, and its push socket: plain TCP upgraded to
 * TLS with client certificates (both sides use the PKCS12 key store given to start), where the
 * client writes JSON objects (login with its AES-encrypted auth token, keep-alive, ack) and the
 * server writes each message as a 4-byte big-endian length and the JSON text ("{}" answers a
 * keep-alive). It answers from its own data: users and their devices, the auth tokens it hands
 * out, the devices logged in on the socket, pending call information. start(...) or main(...).
 */
package com.oblezo.standin.cmpns;

import com.ixlator.android.cmpnsclient.util.AESUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class CmpnsStandInServer {

    private static final String PATH = "/v1.0/MvpnsRestServlet/";

    /** A device of a user as the push server knows it. */
    public static class Device {
        public final String user;
        public final String deviceId;
        public final String authToken;
        public String registrationId;
        public boolean appClosed;
        public long lastKeepAlive;

        Device(String user, String deviceId, String authToken) {
            this.user = user;
            this.deviceId = deviceId;
            this.authToken = authToken;
        }
    }

    private final Set<String> users = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, Device> devices = new ConcurrentHashMap<String, Device>();
    private final Map<String, OutputStream> connections = new ConcurrentHashMap<String, OutputStream>();
    private final Map<String, JSONArray> callInfo = new ConcurrentHashMap<String, JSONArray>();
    /** SIP accounts logged in through the REST login: sip user name -> login message. */
    public final Map<String, JSONObject> logins = new ConcurrentHashMap<String, JSONObject>();
    public final Set<String> acked = Collections.synchronizedSet(new HashSet<String>());
    public final List<JSONObject> values = Collections.synchronizedList(new ArrayList<JSONObject>());

    private final SecureRandom random = new SecureRandom();
    private final int keepAliveInterval;
    private HttpServer http;
    private ServerSocket pushSocket;
    private SSLContext sslContext;

    public CmpnsStandInServer(int keepAliveIntervalSeconds) {
        this.keepAliveInterval = keepAliveIntervalSeconds;
    }

    public void addUser(String user) {
        users.add(user);
    }

    public Device getDevice(String user, String deviceId) {
        return devices.get(user + "/" + deviceId);
    }

    public boolean isConnected(String registrationId) {
        return connections.containsKey(registrationId);
    }

    public void addCallInfo(String pushToken, String callId, String caller, long gmtTime) throws JSONException {
        JSONArray list = callInfo.get(pushToken);
        if (list == null) {
            list = new JSONArray();
            callInfo.put(pushToken, list);
        }
        list.put(new JSONObject().put("callId", callId).put("caller", caller).put("gmtTime", gmtTime).put("replaces", ""));
    }

    /**
     * Starts the REST servlet on httpPort and the push socket on pushPort (0 = any free port); the
     * key store (PKCS12) gives the server's certificate and the certificates it trusts.
     */
    public void start(int httpPort, int pushPort, InputStream keyStore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(keyStore, password.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        pushSocket = new ServerSocket(pushPort, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "cmpns-push-accept");
        acceptor.setDaemon(true);
        acceptor.start();

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getPushPort() {
        return pushSocket.getLocalPort();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        try {
            if (pushSocket != null) {
                pushSocket.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        for (OutputStream out : connections.values()) {
            try {
                out.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
        connections.clear();
    }

    public static void main(String[] args) throws Exception {
        CmpnsStandInServer cmpns = new CmpnsStandInServer(60);
        for (int i = 4; i < args.length; i++) {
            cmpns.addUser(args[i]);
        }
        cmpns.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new FileInputStream(args[2]), args[3]);
        System.out.println("CMPNS stand-in: REST http://127.0.0.1:" + cmpns.getHttpPort() + ", push 127.0.0.1:"
            + cmpns.getPushPort());
    }

    /**
     * Sends a push message to a device logged in on the socket; returns its message id, or null
     * when the device is not connected.
     */
    public String push(String registrationId, String type, String body, Map<String, String> attributes)
        throws IOException, JSONException {
        OutputStream out = connections.get(registrationId);
        if (out == null) {
            return null;
        }
        String messageId = "m" + Math.abs(random.nextLong());
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            list.put(new JSONObject().put("name", attribute.getKey()).put("value", attribute.getValue()));
        }
        frame(out, new JSONObject().put("type", type).put("body", body).put("messageId", messageId)
            .put("attributes", list).toString());
        return messageId;
    }

    private static void frame(OutputStream out, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            out.write(new byte[] { (byte) (bytes.length >>> 24), (byte) (bytes.length >>> 16), (byte) (bytes.length >>> 8),
                (byte) bytes.length });
            out.write(bytes);
            out.flush();
        }
    }

    // ---------------------------------------------------------------- push socket

    private void acceptLoop() {
        while (!pushSocket.isClosed()) {
            try {
                final Socket socket = pushSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "cmpns-push");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket plain) {
        String registrationId = null;
        try {
            SSLSocket tls = (SSLSocket) sslContext.getSocketFactory().createSocket(plain,
                plain.getInetAddress().getHostAddress(), plain.getPort(), true);
            tls.setUseClientMode(false);
            tls.setNeedClientAuth(true);
            tls.startHandshake();
            InputStream in = tls.getInputStream();
            OutputStream out = tls.getOutputStream();
            String text;
            while ((text = readJsonObject(in)) != null) {
                JSONObject message = new JSONObject(text);
                String type = message.optString("@type");
                if (type.equals("login")) {
                    Device device = byAuthToken(message.optString("authToken"));
                    if (device == null) {
                        break;
                    }
                    registrationId = message.optString("deviceRegistrationId");
                    device.registrationId = registrationId;
                    connections.put(registrationId, out);
                } else if (registrationId == null) {
                    break;
                } else if (type.equals("ack")) {
                    acked.add(message.has("messageId") ? message.optString("messageId") : message.optString("@messageId"));
                } else {
                    Device device = byRegistrationId(registrationId);
                    if (device != null) {
                        device.lastKeepAlive = System.currentTimeMillis();
                    }
                    frame(out, "{}");
                }
            }
            tls.close();
        } catch (Exception e) {
            // connection ends
        } finally {
            if (registrationId != null) {
                connections.remove(registrationId);
            }
        }
    }

    private Device byAuthToken(String encrypted) throws Exception {
        for (Device device : devices.values()) {
            if (AESUtil.encrypt(device.authToken).equals(encrypted)) {
                return device;
            }
        }
        return null;
    }

    private Device byRegistrationId(String registrationId) {
        for (Device device : devices.values()) {
            if (registrationId.equals(device.registrationId)) {
                return device;
            }
        }
        return null;
    }

    /** Reads one JSON object from an unframed stream, by its braces (strings and escapes skipped). */
    static String readJsonObject(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int depth = 0;
        boolean inString = false;
        boolean escape = false;
        int c;
        while ((c = in.read()) != -1) {
            if (depth == 0 && c != '{') {
                continue;
            }
            buffer.write(c);
            if (inString) {
                if (escape) {
                    escape = false;
                } else if (c == '\\') {
                    escape = true;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- REST servlet

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply = "";
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            if (!path.startsWith(PATH)) {
                status = 404;
            } else {
                String[] seg = path.substring(PATH.length()).split("/");
                if (seg.length == 3 && seg[2].equals("getConfiguration")) {
                    reply = configuration(seg[0], seg[1]).toString();
                } else if (seg.length == 3 && seg[2].equals("sendValue")) {
                    values.add(new JSONObject(body).put("user", seg[0]).put("deviceId", seg[1]));
                } else if (seg.length == 1 && seg[0].equals("login")) {
                    JSONObject login = new JSONObject(body);
                    String sipUser = login.optString("sipUsername");
                    boolean ok = users.contains(sipUser) && !login.optString("sipPassword").isEmpty();
                    if (ok) {
                        logins.put(sipUser, login);
                    }
                    reply = new JSONObject().put("keepAliveIntervalSeconds", keepAliveInterval).put("operationSuccess", ok).toString();
                } else if (seg.length == 1 && (seg[0].equals("appClosed") || seg[0].equals("keepAlive"))) {
                    JSONObject message = new JSONObject(body);
                    JSONObject login = logins.get(message.optString("sipUsername"));
                    if (login == null) {
                        status = 404;
                    } else {
                        login.put("appClosed", seg[0].equals("appClosed"));
                        login.put("lastKeepAlive", System.currentTimeMillis());
                    }
                } else if (seg.length == 1 && seg[0].equals("getCallInfo")) {
                    JSONArray list = callInfo.remove(new JSONObject(body).optString("token"));
                    reply = (list == null ? new JSONArray() : list).toString();
                } else {
                    status = 404;
                }
            }
        } catch (Exception e) {
            status = 500;
            reply = "{\"errorCode\":2}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
        exchange.close();
    }

    /** The push socket of a device of a known user, with the auth token it logs in with. */
    private JSONObject configuration(String user, String deviceId) throws JSONException {
        if (!users.contains(user)) {
            return new JSONObject().put("ip", "-").put("port", -1);
        }
        String key = user + "/" + deviceId;
        Device device = devices.get(key);
        if (device == null) {
            byte[] bytes = new byte[12];
            random.nextBytes(bytes);
            device = new Device(user, deviceId, Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
            devices.put(key, device);
        }
        return new JSONObject().put("ip", "127.0.0.1").put("port", getPushPort()).put("authToken", device.authToken)
            .put("keepaliveInterval", keepAliveInterval);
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
}
