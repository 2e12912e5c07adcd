/*
 * Checks content sharing three ways: the app's whole share flow run by AppStart.runShare, whose
 * printed output serves as that test's failure message; an upload and a download of a temp file
 * through the CSManager singleton against a local content server on a free port; and CSHandler's
 * progress listener for id 7, fed spaced reports while a screen listener is registered. The
 * CSManager instance and CSHandler's static listener registration and progress map outlive each
 * test, so the last test undoes both in a finally block.
 */
package com.oblezo.android.pico.contentsharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.android.pico.start.AppStart;
import com.oblezo.standin.cs.CsStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Content sharing against the content sharing stand-in: from the start's content sharing mode, a
 * picture attached in the conversation with bob (Attach, Image) is uploaded, bob gets its id and
 * token, and the app that receives it downloads the same bytes; CSManager's upload and download
 * report their progress as the screens show it.
 */
@RunWith(AppStart.OwnSandbox.class)
public class CSManagerTest {

    /**
     * 19 ASCII bytes, written to the temp file and then compared with what the server stores and
     * with what comes back.
     */
    private final byte[] content = "a picture, as bytes".getBytes();

    /**
     * Keeps only the latest report, so after a transfer it holds the final count and total.
     */
    private static class Progress implements CountingMultipartRequestEntity.ProgressListener {
        long transferred, total;

        public void transferred(long transferred, long totalLength) {
            this.transferred = transferred;
            this.total = totalLength;
        }
    }

    @Test
    public void imageAttachedInAConversationReachesTheBuddyAndIsDownloaded() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        AppStart.Shared shared = AppStart.runShare(new PrintStream(printed, true));

        String out = printed.toString();
        assertNotNull(out, shared.downloaded);
        assertTrue(out, shared.contentId.startsWith("AC-") && shared.contentId.endsWith(".jpg"));
        assertNotNull(out, shared.accessToken);
        assertArrayEquals(out, shared.uploaded, shared.downloaded);
    }

    @Test
    public void fileGoesUpAndComesBackWithProgress() throws Exception {
        CsStandInServer server = new CsStandInServer("cs");
        server.addUser("alice", "secret");
        // Port 0 lets the server take any free port, and getPort then tells CSManager where it is.
        server.start(0);
        try {
            CSManager.getInstanec().init("cs", "127.0.0.1", server.getPort(), "alice", "secret");
            File file = File.createTempFile("share", ".jpg");
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(content);
            fos.close();

            Progress up = new Progress();
            ContentSharingMessage.ContentSharingMessageDetails details = new ContentSharingMessage.ContentSharingMessageDetails();
            // uploadContent returns the HTTP status and fills details with the access token under
            // which the server files the content.
            assertEquals(200, CSManager.getInstanec().uploadContent(file.getPath(), "holiday", "image", "jpg", details, up));
            assertEquals(up.total, up.transferred);
            // The upload count ends above the file's 19 bytes, and its last report has transferred
            // equal to total.
            assertTrue(up.transferred > content.length);
            CsStandInServer.Content stored = server.contents.get(details.getAccessToken());
            assertArrayEquals(content, stored.bytes);
            assertEquals("image", stored.type);

            File copy = File.createTempFile("download", ".jpg");
            Progress down = new Progress();
            assertEquals(200, CSManager.getInstanec().getContent(details.getAccessToken(), file.getName(), copy.getPath(), down));
            assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
            // A download counts only the content, exactly 19 bytes. The same listener and target
            // file are reused for the unknown token, which gets 404.
            assertEquals(content.length, down.transferred);
            assertEquals(404, CSManager.getInstanec().getContent("another token", file.getName(), copy.getPath(), down));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aDownloadReportingEvery400MsShowsItsProgressOnTheWay() throws Exception {
        // Holds the values the screen listener saw for key 7, the id the progress listener is made
        // for.
        final List<Integer> seen = new ArrayList<Integer>();
        CSHandler.CSProgressesChangedListener screen = new CSHandler.CSProgressesChangedListener() {
            public void onChange(Map<Integer, Integer> progresses) {
                seen.add(progresses.get(7));
            }
        };
        // the listener CSHandler hands to CSManager for a video's download
        Method method = CSHandler.class.getDeclaredMethod("getProgressListener", ContentType.class, long.class);
        method.setAccessible(true);
        CountingMultipartRequestEntity.ProgressListener download =
                (CountingMultipartRequestEntity.ProgressListener) method.invoke(CSHandler.getInstanec(), ContentType.VIDEO, 7L);
        CSHandler.registerProgressesChangedListener(screen);
        try {
            // Sends six reports, 0 to 100 of 100 in steps of 20, each after a 400 ms pause. The
            // test passes if at least one reaches the screen as a value strictly between 0 and
            // 100, such as 40.
            for (int done = 0; done <= 100; done += 20) {
                Thread.sleep(400);
                download.transferred(done, 100);
            }
        } finally {
            // Unregistering the screen and clearing the shared progress map keep id 7 and this
            // screen from reaching later tests.
            CSHandler.unregisterProgressesChangedListener(screen);
            CSHandler.clearProgressMap();
        }
        assertTrue(seen.toString(), seen.stream().anyMatch(progress -> progress > 0 && progress < 100));
    }
}
