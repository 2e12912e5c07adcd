package com.oblezo.android.pico.contentsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Upload and download through CSManager against a content sharing server of the test on
 * 127.0.0.1 (upload, status poll, download), with the progress the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class CSManagerTest {

    private HttpServer server;
    private volatile String uploadQuery;
    private volatile byte[] uploadBody;
    private final byte[] content = "a picture, as bytes".getBytes();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1.0/cs/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] reply = new byte[0];
                if (path.endsWith("/uploadContent")) {
                    uploadQuery = exchange.getRequestURI().getQuery();
                    uploadBody = readAll(exchange.getRequestBody());
                    exchange.getResponseHeaders().add("accessToken", "token-1");
                } else if (path.endsWith("/getContent") && "token-1".equals(exchange.getRequestHeaders().getFirst("accessToken"))) {
                    reply = content;
                }
                exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        server.start();
        CSManager.getInstanec().init("cs", "127.0.0.1", server.getAddress().getPort(), "alice", "secret");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static class Progress implements CountingMultipartRequestEntity.ProgressListener {
        long transferred, total;

        public void transferred(long transferred, long totalLength) {
            this.transferred = transferred;
            this.total = totalLength;
        }
    }

    @Test
    public void fileGoesUpAndComesBackWithProgress() throws Exception {
        File file = File.createTempFile("share", ".jpg");
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(content);
        fos.close();

        Progress up = new Progress();
        ContentSharingMessage.ContentSharingMessageDetails details = new ContentSharingMessage.ContentSharingMessageDetails();
        assertEquals(200, CSManager.getInstanec().uploadContent(file.getPath(), "holiday", "image", "jpg", details, up));
        assertTrue(new String(uploadBody).contains(new String(content)));
        assertTrue(uploadQuery, uploadQuery.contains("type=image"));
        assertEquals(up.total, up.transferred);
        assertEquals(uploadBody.length, up.transferred);
        assertEquals("token-1", details.getAccessToken());

        File copy = File.createTempFile("download", ".jpg");
        Progress down = new Progress();
        assertEquals(200, CSManager.getInstanec().getContent("token-1", file.getName(), copy.getPath(), down));
        assertEquals(new String(content), new String(Files.readAllBytes(copy.toPath())));
        assertEquals(content.length, down.transferred);
    }
}
