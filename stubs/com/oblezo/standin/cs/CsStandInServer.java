/*
 * Stand-in for the maker's content sharing server (not available): {url}:{port}/v1.0/{endPoint}/...
 * as CSManager calls it: uploadContent (a multipart POST of one file, with type, format and
 * description in the query; the reply's accessToken header is the content's key), getStatus,
 * getContent, getThumbnail, getMetaData and deleteContent (each with the accessToken and fileName
 * headers). Every call carries the userName and password headers of the client's CMMS account,
 * checked against the accounts given to it (addUser). It keeps what was uploaded under the token it issued and hands it back to whoever has the
 * token and the file name, as a buddy does who got both in a chat message. Runs on the JDK's
 * HTTP server; start(port) or main(port endPoint user:password...).
 */
package com.oblezo.standin.cs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class CsStandInServer {

    /** What was uploaded, under its token. */
    public static class Content {
        public final String fileName;
        public final String owner;
        public final byte[] bytes;
        public final String type;
        public final String format;
        public final String description;

        Content(String fileName, String owner, byte[] bytes, String type, String format, String description) {
            this.fileName = fileName;
            this.owner = owner;
            this.bytes = bytes;
            this.type = type;
            this.format = format;
            this.description = description;
        }
    }

    private static final int THUMBNAIL_SIZE = 64;

    /** Passwords by user name: the CMMS accounts. */
    private final Map<String, String> users = new ConcurrentHashMap<String, String>();

    /** Contents by access token. */
    public final Map<String, Content> contents = new ConcurrentHashMap<String, Content>();

    private final SecureRandom random = new SecureRandom();
    private final String endPoint;
    private HttpServer server;

    public CsStandInServer(String endPoint) {
        this.endPoint = endPoint;
    }

    public void addUser(String userName, String password) {
        users.put(userName, password);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1.0/" + endPoint + "/", this::handle);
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
        CsStandInServer cs = new CsStandInServer(args.length > 1 ? args[1] : "Galvelor");
        for (int i = 2; i < args.length; i++) {
            String[] user = args[i].split(":", 2);
            cs.addUser(user[0], user[1]);
        }
        cs.start(args.length > 0 ? Integer.parseInt(args[0]) : 8082);
        System.out.println("content sharing stand-in on http://127.0.0.1:" + cs.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String call = path.substring(path.lastIndexOf('/') + 1);
            String userName = exchange.getRequestHeaders().getFirst("userName");
            String password = exchange.getRequestHeaders().getFirst("password");
            if (userName == null || password == null || !password.equals(users.get(userName))) {
                reply(exchange, 401, new byte[0]);
                return;
            }
            if (call.equals("uploadContent") && exchange.getRequestMethod().equals("POST")) {
                upload(exchange, userName);
                return;
            }
            String token = exchange.getRequestHeaders().getFirst("accessToken");
            Content content = token == null ? null : contents.get(token);
            if (content == null || !content.fileName.equals(exchange.getRequestHeaders().getFirst("fileName"))) {
                reply(exchange, 404, new byte[0]);
            } else if (call.equals("getStatus")) {
                reply(exchange, 200, new byte[0]);
            } else if (call.equals("getContent")) {
                reply(exchange, 200, content.bytes);
            } else if (call.equals("getThumbnail")) {
                byte[] thumbnail = thumbnail(content.bytes);
                reply(exchange, thumbnail == null ? 404 : 200, thumbnail == null ? new byte[0] : thumbnail);
            } else if (call.equals("getMetaData")) {
                JSONObject meta = new JSONObject().put("fileName", content.fileName).put("size", content.bytes.length)
                    .put("type", content.type).put("format", content.format).put("description", content.description);
                reply(exchange, 200, meta.toString().getBytes(StandardCharsets.UTF_8));
            } else if (call.equals("deleteContent") && content.owner.equals(userName)) {
                contents.remove(token);
                reply(exchange, 200, new byte[0]);
            } else {
                reply(exchange, 400, new byte[0]);
            }
        } catch (JSONException e) {
            reply(exchange, 500, new byte[0]);
        }
    }

    /** The one file part of the multipart body is kept under a new token. */
    private void upload(HttpExchange exchange, String userName) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            reply(exchange, 400, new byte[0]);
            return;
        }
        byte[] boundary = ("\r\n--" + contentType.substring(at + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int headersEnd = text.indexOf("\r\n\r\n");
        int nameAt = text.indexOf("filename=\"");
        int end = headersEnd < 0 ? -1 : text.indexOf(new String(boundary, StandardCharsets.ISO_8859_1), headersEnd);
        if (nameAt < 0 || end < 0) {
            reply(exchange, 400, new byte[0]);
            return;
        }
        String fileName = text.substring(nameAt + 10, text.indexOf('"', nameAt + 10));
        byte[] bytes = new byte[end - headersEnd - 4];
        System.arraycopy(body, headersEnd + 4, bytes, 0, bytes.length);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] key = new byte[16];
        random.nextBytes(key);
        StringBuilder token = new StringBuilder();
        for (byte b : key) {
            token.append(String.format("%02x", b));
        }
        contents.put(token.toString(), new Content(fileName, userName, bytes, query.get("type"), query.get("format"),
            query.get("description")));
        exchange.getResponseHeaders().add("accessToken", token.toString());
        reply(exchange, 200, new byte[0]);
    }

    /** A small JPEG of an image, or null when the content is no image. */
    private static byte[] thumbnail(byte[] bytes) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) {
            return null;
        }
        BufferedImage small = new BufferedImage(THUMBNAIL_SIZE, THUMBNAIL_SIZE, BufferedImage.TYPE_INT_RGB);
        small.getGraphics().drawImage(image, 0, 0, THUMBNAIL_SIZE, THUMBNAIL_SIZE, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> values = new ConcurrentHashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
