/*
 * Robolectric shadow that sets each audio stream's volume to its platform default when an
 * AudioManager is created.
 */
package testsupport;

import android.media.AudioManager;
import android.media.AudioSystem;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * The host's audio manager: Robolectric's ShadowAudioManager starts every stream at volume 0, a
 * silenced device, on which a sound that looks at the volume (a Ringtone, such as the default
 * notification sound) never plays. Here each stream starts at the platform's default volume
 * (AudioSystem.DEFAULT_STREAM_VOLUME), as on a new device. Listed in robolectric.properties.
 */
@Implements(AudioManager.class)
public class HostAudioManager extends ShadowAudioManager {

    public HostAudioManager() {
        // Streams beyond the default-volume table are skipped, and each default is capped at the
        // stream's maximum; for example, a default of 11 on a stream whose maximum is 7 gives 7.
        for (int stream : ALL_STREAMS)
            if (stream < AudioSystem.DEFAULT_STREAM_VOLUME.length)
                setStreamVolume(stream, Math.min(AudioSystem.DEFAULT_STREAM_VOLUME[stream], getStreamMaxVolume(stream)), 0);
    }
}
