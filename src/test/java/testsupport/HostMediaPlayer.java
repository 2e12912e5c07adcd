/*
 * Robolectric shadow of MediaPlayer that measures each sound before handing it to
 * ShadowMediaPlayer. Each setDataSource override works out a duration from the file's bytes and
 * registers it through known before calling super, since the shadow looks the media info up by
 * data source. Durations come from durationOf, which parses WAV chunks or the first MP3 frame
 * header. Sounds reached through a URI are copied to a temp file first. A default-sound URI is
 * resolved through defaultSound, which writes a 400 ms tone the first time a type is asked for.
 */
package testsupport;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's media player, as a device plays sounds: Robolectric's ShadowMediaPlayer knows no length
 * for a sound and refuses it, so a player of the app's sounds (its raw resources and the files copied
 * from them, by path, descriptor or URI) never plays out. Here each sound gets the length read from
 * its file (WAV header, MP3 bit rate), so the player completes when that time has passed on the
 * looper's clock. The device's default sounds (Settings.System ringtone, notification, alarm) are a
 * short tone of the host's, set when a default sound is first asked for. Listed in
 * robolectric.properties, so every Robolectric test and the start get it.
 */
@Implements(MediaPlayer.class)
public class HostMediaPlayer extends ShadowMediaPlayer {

    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        // The length is clamped to what the file holds after the offset, so a declared length past
        // the end of the file is not counted.
        FileChannel channel = new FileInputStream(fd).getChannel();
        known(DataSource.toDataSource(fd, offset, length), durationOf(channel, offset, Math.min(length, channel.size() - offset)));
        super.setDataSource(fd, offset, length);
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        // android.resource: URIs are read through the content resolver; other paths only if they
        // name an existing file; otherwise -1 leaves the source unregistered.
        int durationMs = path.startsWith("android.resource:") ? durationOf(RuntimeEnvironment.getApplication(), Uri.parse(path))
                : new File(path).isFile() ? durationOf(new File(path)) : -1;
        known(DataSource.toDataSource(path), durationMs);
        super.setDataSource(path);
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers, List<HttpCookie> cookies)
            throws IOException {
        // getDefaultType gives -1 for a URI that is not a default-sound URI; for a default URI,
        // the sound actually set for that type is measured instead.
        int type = RingtoneManager.getDefaultType(uri);
        known(DataSource.toDataSource(context, uri, headers, cookies), durationOf(context, type == -1 ? uri : defaultSound(context, type)));
        super.setDataSource(context, uri, headers, cookies);
    }

    /** The length of the sound a file, raw resource or content URI names; -1 if it can't be read. */
    private static int durationOf(Context context, Uri sound) throws IOException {
        if ("file".equals(sound.getScheme()))
            return new File(sound.getPath()).isFile() ? durationOf(new File(sound.getPath())) : -1;
        // Any other scheme is copied to a temp file, because the length parser needs a
        // FileChannel; the copy is deleted in every case.
        File copy = File.createTempFile("sound", ".bin");
        try (InputStream in = context.getContentResolver().openInputStream(sound); FileOutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;)
                out.write(buffer, 0, n);
            // Closed before measuring so the copy is complete on disk; the second close from
            // try-with-resources has no effect.
            out.close();
            return durationOf(copy);
        } catch (IOException | RuntimeException e) {
            return -1;
        } finally {
            copy.delete();
        }
    }

    /** The sound a device has as its default of the type, set in Settings.System when none is. */
    private static Uri defaultSound(Context context, int type) throws IOException {
        // An existing default wins; otherwise a 400 ms tone file per type is written and stored as
        // the default, so later lookups of that type find it.
        Uri actual = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        if (actual != null)
            return actual;
        File tone = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("system-sounds").toFile(), "default_" + type + ".wav");
        writeTone(tone, 400);
        actual = Uri.fromFile(tone);
        RingtoneManager.setActualDefaultRingtoneUri(context, type, actual);
        return actual;
    }

    private static void known(DataSource source, int durationMs) {
        // Zero or -1 registers nothing, so the shadow treats that source as it would without this
        // class.
        if (durationMs > 0)
            addMediaInfo(source, new MediaInfo(durationMs, 0));
    }

    private static int durationOf(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            return durationOf(in.getChannel(), 0, file.length());
        }
    }

    /** The length in ms of a WAV (data size over byte rate) or a constant bit rate MP3; -1 if unknown. */
    static int durationOf(FileChannel channel, long offset, long length) throws IOException {
        // Only the first 4096 bytes, or fewer for a short sound, are read, little-endian as WAV
        // requires; reading starts at the given offset.
        ByteBuffer head = ByteBuffer.allocate((int) Math.min(length, 4096)).order(ByteOrder.LITTLE_ENDIAN);
        channel.read(head, offset);
        head.flip();
        if (head.remaining() >= 12 && head.getInt(0) == 0x46464952 && head.getInt(8) == 0x45564157) { // RIFF, WAVE
            long byteRate = 0;
            // Walks the chunks after the 12-byte RIFF header: each has an 8-byte header and a size
            // padded to an even count. The byte rate sits 16 bytes into "fmt ", and the duration
            // is the data size times 1000 over that rate. For example, writeTone's 400 ms file has
            // 6400 data bytes at 16000 bytes/s, giving 400. A "data" chunk before "fmt ", or
            // outside the buffer, gives -1.
            for (int chunk = 12; chunk + 8 <= head.remaining(); chunk += 8 + ((head.getInt(chunk + 4) + 1) & ~1)) {
                if (head.getInt(chunk) == 0x20746d66) // "fmt "
                    byteRate = head.getInt(chunk + 16) & 0xffffffffL;
                else if (head.getInt(chunk) == 0x61746164 && byteRate > 0) // "data"
                    return (int) ((head.getInt(chunk + 4) & 0xffffffffL) * 1000 / byteRate);
            }
            return -1;
        }
        int start = 0;
        // An ID3v2 tag has a 10-byte header whose size uses 7 bits per byte in bytes 6 to 9; for
        // example, 0,0,2,1 gives 2*128+1 = 257, so the first frame is at 267.
        if (head.remaining() >= 10 && head.get(0) == 'I' && head.get(1) == 'D' && head.get(2) == '3')
            start = 10 + ((head.get(6) & 0x7f) << 21 | (head.get(7) & 0x7f) << 14 | (head.get(8) & 0x7f) << 7 | (head.get(9) & 0x7f));
        // When the tag reaches past the buffer, just the 4-byte frame header at the frame's offset
        // is read; fewer than 4 bytes there means -1.
        if (start + 4 > head.remaining()) {
            head = ByteBuffer.allocate(4);
            channel.read(head, offset + start);
            head.flip();
            start = 0;
            if (head.remaining() < 4)
                return -1;
        }
        int b1 = head.get(start + 1) & 0xff, b2 = head.get(start + 2) & 0xff;
        if ((head.get(start) & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || ((b1 >> 1) & 3) != 1) // frame sync, layer III
            return -1;
        int[] mpeg1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] mpeg2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        // The upper four bits of the third header byte index the bit-rate tables; 0 and 15 have no
        // fixed rate and give -1.
        int index = b2 >> 4;
        if (index == 0 || index == 15)
            return -1;
        // Version bits 3 select the MPEG-1 table; every other value uses the second table.
        int kbps = ((b1 >> 3) & 3) == 3 ? mpeg1[index] : mpeg2[index];
        // kbps equals bits per millisecond, so bytes times 8 over kbps is milliseconds. For
        // example, 160000 bytes after the tag at 128 kbps gives 10000 ms. The whole remainder
        // counts as frames at that one rate.
        return (int) ((length - start) * 8 / kbps);
    }

    /** Writes a 440 Hz tone of ms milliseconds as an 8 kHz 16-bit mono WAV. */
    private static void writeTone(File file, int ms) throws IOException {
        // 8 samples per ms at 8000 Hz, 2 bytes each, after a 44-byte header; the RIFF size field
        // is the file length minus 8, hence 36 plus the data size.
        int samples = 8 * ms;
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: PCM format 1, 1 channel, 8000 Hz, 16000 bytes/s, 2-byte block,
        // 16 bits; durationOf reads this same layout back.
        wav.putInt(0x46464952).putInt(36 + 2 * samples).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .putInt(0x61746164).putInt(2 * samples);
        for (int i = 0; i < samples; i++)
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
    }
}
