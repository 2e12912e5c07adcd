/*
 * Checks the static Log facade under Robolectric: level filtering and the MV tag prefix on the
 * native log, rejection of an unknown level, one line per message in the custom file, and
 * encrypted file lines that come back as plain text when the log is copied to the Downloads
 * folder. Log keeps its settings in static state, so each test changes them and reset puts them
 * back afterwards.
 */
package com.oblezo.mvutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.oblezo.mvutil.base64.AESUtil;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

// A plain Application: these jobs need only AndroidAdapter's context, not PhApp's start-up.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LogTest {

    /**
     * Gives each test a fresh folder for its log file, deleted after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset() {
        // Closes any open custom log first so the next test can open its own file; without this
        // reset, the level, encryption and output settings would carry over into later tests.
        Log.stopCustomLog();
        Log.setEncrypt(false);
        Log.setLogLevel(Log.DEBUG);
        Log.setLogOutput(Log.LogOutput.ONLY_NATIVE);
    }

    @Test
    public void levelFiltersAndTagGetsPrefix() {
        Log.setLogLevel(Log.WARN);
        Log.d("Lvl", "hidden");
        Log.w("Lvl", "shown");
        // Messages reach the native log under the given tag with MV put in front, and only the
        // WARN message passes the level.
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("MVLvl");
        assertEquals(1, items.size());
        assertEquals("shown", items.get(0).msg);
        assertFalse(Log.isLoggable("Lvl", Log.INFO));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownLevelIsRejected() {
        // Seven is not accepted as a level, so setLogLevel must throw.
        Log.setLogLevel(7);
    }

    @Test
    public void fileOutputWritesOneLinePerMessage() throws Exception {
        File dir = tmp.newFolder("logs");
        Log.initCustomLog(dir.getPath(), "log.txt", "LogTestFile");
        Log.setLogOutput(Log.LogOutput.ONLY_CUSTOM);
        Log.i("File", "first message");
        Log.e("File", "second message");
        // Stops the custom log before reading, so the file is complete when it is read.
        Log.stopCustomLog();

        List<String> lines = Files.readAllLines(new File(dir, "log.txt").toPath(), StandardCharsets.UTF_8);
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).endsWith("INFO MVFile\tfirst message"));
        // Log.e is written with the level name SEVERE, and ONLY_CUSTOM keeps both messages out of
        // the native log.
        assertTrue(lines.get(1), lines.get(1).endsWith("SEVERE MVFile\tsecond message"));
        assertTrue(ShadowLog.getLogsForTag("MVFile").isEmpty());
    }

    @Test
    public void encryptedLinesDecryptWithTheKeyWhenCopied() throws Exception {
        File dir = tmp.newFolder("enc");
        Log.initCustomLog(dir.getPath(), "log.txt", "LogTestEnc");
        Log.setLogOutput(Log.LogOutput.ONLY_CUSTOM);
        Log.setEncrypt(true, AESUtil.generateKey().getEncoded(), "AES");
        Log.i("Enc", "secret text for the log");
        Log.stopCustomLog();

        String line = Files.readAllLines(new File(dir, "log.txt").toPath(), StandardCharsets.UTF_8).get(0);
        assertFalse(line.contains("secret"));
        // The cipher text follows the ##MV## marker on the line, and AESUtil.decrypt must turn it
        // back into the message with the key given to setEncrypt.
        String cipher = line.substring(line.indexOf("##MV##") + "##MV##".length());
        assertEquals("secret text for the log", AESUtil.decrypt(cipher));

        assertTrue(Log.copyLogFileToSD());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "log.txt");
        String copied = new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8);
        // The copy in Downloads holds the message in plain text, with the line ending in CR LF.
        assertTrue(copied, copied.contains("MVEnc\tsecret text for the log\r\n"));
    }
}
