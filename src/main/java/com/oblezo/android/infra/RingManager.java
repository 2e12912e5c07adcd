package com.oblezo.android.infra;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import com.oblezo.mvutil.Log;

import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Class RingManager.
 */
public class RingManager {

	/**
	 * The Enum DeviceRingState.
	 */
	public enum DeviceRingState { 
		
		/** The ring enabled. */
		RING_ENABLED, 
	 	
 	 	/** The ring disabled. */
 	 	RING_DISABLED  
	};
	
	
	/**
	 * The Enum DeviceVibrateState.
	 */
	public enum DeviceVibrateState { 
		
		/** The vibrate enabled. */
		VIBRATE_ENABLED, 
	 	
 	 	/** The vibrate disabled. */
 	 	VIBRATE_DISABLED  
	};
	
	 /** The Constant TAG. */
 	private static final String TAG = "Ring";
	
	 /** The Constant RINGTONE_PAUSE_MS. */
 	private static final long RINGTONE_PAUSE_MS = 1200;
	
	 /** The Constant MIN_POSSIBLE_RINGTONE_DURATION. */
 	private static final long MIN_POSSIBLE_RINGTONE_DURATION = 1000;

	
	 /**
 	 * The Class RepeatRingtoneTask.
 	 */
 	static class RepeatRingtoneTask extends TimerTask {
		
		/* (non-Javadoc)
		 * @see java.util.TimerTask#run()
		 */
		public void run() {
			try {
				Log.d(TAG, "ringtone play (in timer task)");
				// Replays the static ringtone on each tick. Errors are only logged, so one failed
				// play does not cancel the repeat.
				ringtone.play();
			}
			catch(Throwable e) {
				Log.e(TAG, "ringtone play error:", e);
			}
		}
	}
	
	
	 /**
 	 * The Class RingtoneDurationTask.
 	 */
 	static class RingtoneDurationTask extends TimerTask {
		 
		 /** The start time. */
	        final long startTime;
			
			/**
	 		 * Instantiates a new ringtone duration task.
	 		 */
	 		public RingtoneDurationTask() {
				this.startTime = System.currentTimeMillis();
			}
			
			/* (non-Javadoc)
			 * @see java.util.TimerTask#run()
			 */
			public void run() {
				try {
					// Polls the static ringtone on the shared timer thread; while it reports
					// playing, this tick does nothing.
					if(ringtone != null && ringtone.isPlaying()) {
						// still playing; check again on the next tick
					}
					else {
						synchronized (RingManager.class) {
						if(ringtone != null && ringtoneDurationTask == this) {
							// Elapsed time since construction, measured when the first play has
							// stopped, serves as the ringtone length. With ticks every 100 ms it
							// is accurate to about one tick, so a 3000 ms tone yields roughly 3000
							// to 3100.
							final long durationMs = System.currentTimeMillis() - startTime;
							// Durations of 1000 ms or less are not repeated, so a tone that fails
							// to start or ends at once is not replayed in a tight loop.
							if(durationMs > MIN_POSSIBLE_RINGTONE_DURATION) {
								repeatRingtoneTask = new RepeatRingtoneTask();
								Log.d(TAG, "ringtone duration is " + durationMs + " ms");
								// First replay comes 1200 ms after the first play ended, then
								// every pause plus duration. For a 3000 ms tone the period is 4200
								// ms, leaving a 1200 ms gap between plays.
								timer.scheduleAtFixedRate(repeatRingtoneTask, RINGTONE_PAUSE_MS, 
										RINGTONE_PAUSE_MS + durationMs);
							}
							else {
								Log.d(TAG, "ringtone duration is " + durationMs + " ms - IS TOO SMALL");
							}
						}
						// Cancels only this polling task, whether or not a repeat was scheduled.
						// The shared timer keeps running for the repeat task.
						cancel();
						}
					}
				}
				catch(Throwable e) {
					Log.e(TAG, "ringtone play error:", e);
				}
			}
	}
	
	 /** The repeat ringtone task. */
 	private static RepeatRingtoneTask repeatRingtoneTask = null;
	
	 /** The ringtone duration task. */
 	private static RingtoneDurationTask ringtoneDurationTask = null;
	
	 /** The timer. */
 	private static final Timer timer = new Timer();
	
	 /** The ringtone. */
 	private static Ringtone ringtone = null;
	
	 /** The playing ringtone. */
 	private static boolean playingRingtone = false;
	
	 /** The is incoming call beeping. */
 	private static boolean isIncomingCallBeeping = false;
	
	 /** The is outgoing call beeping. */
 	private static boolean isOutgoingCallBeeping = false;
	
	 /** The outgoing call beeping uid. */
 	private static String outgoingCallBeepingUid = null;
	
	 /** The media player. */
 	private static MediaPlayer mediaPlayer = null;

	/**
	 * Start incoming call ringing.
	 * 
	 * @param isVideo
	 *            the is video
	 * @param customRingtoneUri
	 *            the custom ringtone uri
	 */
	public synchronized static void startIncomingCallRinging(boolean isVideo, Uri customRingtoneUri) { 
		// Only one ringtone session at a time; a second call while ringing is ignored.
		if(playingRingtone) {
			return;
		}
		Context context = AndroidAdapter.getContext();
		// Silent and vibrate modes both map to ring disabled, so no ringtone plays and the playing
		// flag stays false.
		if(getDeviceRingState(context) == DeviceRingState.RING_DISABLED) {
			return;
		}
		try {
            //If no incoming call ringtone was identified, use the default
            if(customRingtoneUri==null){
                customRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
            ringtone = RingtoneManager.getRingtone(context, customRingtoneUri);
            if(ringtone == null) {
                Log.e(TAG, "cannot get ringtone for " + customRingtoneUri);
            }
            else {
                Log.d(TAG, "ringtone play");
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Music is muted before the ringtone starts, so it does not play over the ring.
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                
                ringtone.setStreamType(AudioManager.STREAM_RING);
                ringtone.play();
                
                ringtoneDurationTask  = new RingtoneDurationTask();
                // Polls every 100 ms from now to detect when the first play ends, which gives the
                // ringtone length used for repeating.
                timer.scheduleAtFixedRate(ringtoneDurationTask, 0, 100);
                // Set only after playback and polling start. If the ringtone is null or an
                // exception occurs, the flag stays false and a later call can retry.
                playingRingtone = true;
            }
		}
		catch(Throwable e) {
			Log.e(TAG, "Oops", e);
		}
	}
	
	/**
	 * Stop incoming call ringing.
	 * 
	 * @param activeVoipConnection
	 *            the active voip connection
	 */
	public synchronized static void stopIncomingCallRinging(boolean activeVoipConnection) { 
		if(!playingRingtone) {
			return;
		}
		Context context = AndroidAdapter.getContext();
		// Both tasks are cancelled before stopping the ringtone, so no timer tick restarts it
		// afterwards.
		if(ringtoneDurationTask != null) {
			ringtoneDurationTask.cancel();
			ringtoneDurationTask = null;
		}
		if(repeatRingtoneTask != null) {
			repeatRingtoneTask.cancel();
			repeatRingtoneTask = null;
		}
		ringtone.stop();
		
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
		
		// With a live call the voice stream is unmuted; otherwise music is restored.
		if(activeVoipConnection) { 
			audioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, false);
		}
		else { 
		    restoreMusic();
		}
		
		
		
		playingRingtone = false;
	}
	
	/**
	 * Start incoming call beeping.
	 */
	public synchronized static void startIncomingCallBeeping() {
	    // The flag and the shared media player mean incoming beeping and outgoing ringback are not
	    // meant to overlap. Starting one replaces the mediaPlayer reference without releasing the
	    // old one.
	    if(!isIncomingCallBeeping) {
	        isIncomingCallBeeping = true;
	        startRingingMP("wait_call.wav", true);
	    }
	}
	
	/**
	 * Stop incoming call beeping.
	 */
	public synchronized static void stopIncomingCallBeeping() {
	    if(isIncomingCallBeeping) {
		    isIncomingCallBeeping = false;
		    stopRingingMP();
	    }
	}
	
	/**
 	 * Start outgoing call ringing.
 	 * 
 	 * @param uid
 	 *            the uid
 	 */
 	public synchronized static void startOutgoingCallRinging(String uid) {
	    startOutgoingCallRinging(uid, false);
	}
	
	public synchronized static void startOutgoingCallRinging(String uid, final boolean speakerphone) {
	    // Only the first start records the uid; later calls are ignored until
	    // stopOutgoingCallRinging runs. Stop ignores the uid it receives.
	    if(!isOutgoingCallBeeping) {
	        isOutgoingCallBeeping = true;
	        outgoingCallBeepingUid = uid;
	        startRingingMP("ringback.wav", true, speakerphone);
	    }
	}
	
	/**
	 * Stop outgoing call ringing.
	 * 
	 * @param uid
	 *            the uid
	 */
	public synchronized static void stopOutgoingCallRinging(final String uid) {
	    if(isOutgoingCallBeeping) {
		    isOutgoingCallBeeping = false;
		    outgoingCallBeepingUid = null;
		    stopRingingMP();
	    }
	}
	
	/**
	 * Stop music.
	 */
	public static void stopMusic() { 
		Context context = AndroidAdapter.getContext();
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
	}
	
	/**
	 * Restore music.
	 */
	public static void restoreMusic() { 
		AudioManager audioManager = (AudioManager) AndroidAdapter.getContext().getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
	}
	
	/**
	 * Start ringing MP.
	 * 
	 * @param file
	 *            the file
	 * @param looping
	 *            the looping
	 */
	public static void startRingingMP(String file, boolean looping) {
	    startRingingMP(file, looping, false, null);
	}
	
	/**
	 * Start ringing MP.
	 * 
	 * @param file
	 *            the file
	 * @param looping
	 *            the looping
	 * @param speakerphone
	 *            the speakerphone
	 */
	public static void startRingingMP(String file, boolean looping, boolean speakerphone) {
		startRingingMP(file, looping, speakerphone, null);
	}
	
	/**
	 * Start ringing MP.
	 * 
	 * @param file
	 *            the file
	 * @param looping
	 *            the looping
	 * @param speakerphone
	 *            the speakerphone
	 * @param completionListener
	 *            the completion listener
	 */
	public static void startRingingMP(String file, boolean looping, boolean speakerphone,
			MediaPlayer.OnCompletionListener completionListener) {
		Context context = AndroidAdapter.getContext();
		Log.i(TAG, "Start ringing (3) using media player...");

		int streamType = AudioManager.STREAM_VOICE_CALL;
		if (!speakerphone) {
			streamType = AudioManager.STREAM_VOICE_CALL;
		} else {
			streamType = AudioManager.STREAM_RING;
		}
		try {
			AudioManager audioManager = (AudioManager) context.getSystemService(
					Context.AUDIO_SERVICE);
			if (getDeviceRingState(context) == DeviceRingState.RING_DISABLED) {
			}
			
			int maxVol = audioManager.getStreamMaxVolume(streamType);

			int vol = maxVol;
			
			// On speakerphone the ring stream keeps its current volume. Otherwise the voice stream
			// is raised to its maximum.
			if (speakerphone) {
				vol = audioManager.getStreamVolume(streamType);
			}

			audioManager.setStreamVolume(streamType, vol, 0);
			audioManager.setSpeakerphoneOn(speakerphone);

			mediaPlayer = new MediaPlayer();

			mediaPlayer.reset();
			mediaPlayer.setAudioStreamType(streamType);
			
			String filePath = file;
			// Relative names resolve to the app's private files directory; paths starting with a
			// slash are used as given.
			if (!file.startsWith("/")) {
			    filePath = context.getFileStreamPath(file).getAbsolutePath();
			}

			// The player reads from the descriptor of this stream.
			FileInputStream fis = new FileInputStream(filePath);
			mediaPlayer.setDataSource(fis.getFD());

			mediaPlayer.setLooping(looping);
			// Synchronous prepare runs on the calling thread before start.
			mediaPlayer.prepare();
			Log.d(TAG, "Starting to play ringtone using media player");
			mediaPlayer.start();
			
			mediaPlayer.setOnCompletionListener(completionListener);

		} catch (Throwable e) {
			// Any failure releases and clears the player, so stopRingingMP later sees null and
			// does nothing.
			Log.e(TAG, "media player error", e);
			if (mediaPlayer != null) {
			    mediaPlayer.release();
			}
			mediaPlayer = null;
		}
	}

	/**
	 * Stop ringing MP.
	 */
	public synchronized static void stopRingingMP() { 
        try {
        	if(mediaPlayer != null) {
        	    // Speaker routing is reset only if the player was still playing. A finished
        	    // one-shot sound is released without touching the speaker.
        	    if (mediaPlayer.isPlaying()) {
        	        Log.d(TAG, "Stopping media player");
        	        mediaPlayer.stop();
        	        setSpeaker(false);
        	    }
                Log.d(TAG, "Releasing media player");
                mediaPlayer.release();
                mediaPlayer = null;
        	}
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Sets the speaker.
	 * 
	 * @param speakerOn
	 *            the new speaker
	 */
	public static void setSpeaker(final boolean speakerOn) {
        // Speaker on uses the ring stream; off uses the voice stream. The chosen stream is set to
        // maximum volume before switching the route.
        int streamType = AudioManager.STREAM_VOICE_CALL;
        if(speakerOn) {
        	streamType = AudioManager.STREAM_RING;
        }
        try {
        	AudioManager audioManager = (AudioManager) AndroidAdapter.getContext().getSystemService(
					Context.AUDIO_SERVICE);
        	int maxVol = audioManager.getStreamMaxVolume(streamType);
        	audioManager.setStreamVolume(streamType, maxVol, 0);
        	audioManager.setSpeakerphoneOn(speakerOn);
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Start playing incoming message sound.
	 */
	public static void startPlayingIncomingMessageSound() { 
		 Context context = AndroidAdapter.getContext();
	        // Plays only in normal ringer mode and when no call tone is looping, once, without looping.
	        if(shouldPlay() && !isIncomingCallBeeping && !isOutgoingCallBeeping) {
		         try {
		        	startRingingMP("toot_toot.wav", false);
		         }
		         catch(Exception e) {
		        	 Log.e(TAG, "Could not play incoming message sound file", e);
		         }
	         }
	}
	
	/**
	 * Should play.
	 * 
	 * @return true, if the ringer mode is normal
	 */
	private static boolean shouldPlay() { 
		AudioManager audioManager = (AudioManager) AndroidAdapter.getContext().getSystemService(
				Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
		Log.d(TAG, "Audio manager ringer mode is " + ringerMode);
		return ringerMode == AudioManager.RINGER_MODE_NORMAL;
	}

	/**
	 * Gets the device ring state.
	 * 
	 * @param context
	 *            the context
	 * @return the device ring state
	 */
	public static DeviceRingState getDeviceRingState(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(
				Context.AUDIO_SERVICE);

		// Ringer modes not listed here also give ring disabled.
		DeviceRingState result = DeviceRingState.RING_DISABLED;

		switch(audioManager.getRingerMode()){

		case AudioManager.RINGER_MODE_NORMAL:
			result = DeviceRingState.RING_ENABLED;
			break;
		case AudioManager.RINGER_MODE_SILENT:
			result = DeviceRingState.RING_DISABLED;
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			result = DeviceRingState.RING_DISABLED;
			break;

		}

		return result;
	}
	
	
	/**
	 * Gets the device vibrate state.
	 * 
	 * @param context
	 *            the context
	 * @return the device vibrate state
	 */
	public static DeviceVibrateState getDeviceVibrateState(Context context) { 
		AudioManager audioManager = (AudioManager) context.getSystemService(
				Context.AUDIO_SERVICE);

		DeviceVibrateState result = DeviceVibrateState.VIBRATE_DISABLED;

		switch(audioManager.getRingerMode()){

		case AudioManager.RINGER_MODE_NORMAL:
			int value = -1;
		    try {
		        // In normal mode, vibration follows the system setting. A value of 1 enables it,
		        // and any other value disables it.
		        value = Settings.System.getInt(
		             context.getContentResolver(), 
		             Settings.System.VIBRATE_WHEN_RINGING);
		    } catch (Settings.SettingNotFoundException e) {
		    	Log.d("BBB", "oops: " + e.getMessage());
		        // When the setting is missing, the audio manager's ringer vibrate decision is used
		        // instead.
		        value = audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER)? 1: 0;
		    }
			result = (value == 1 ? DeviceVibrateState.VIBRATE_ENABLED : DeviceVibrateState.VIBRATE_DISABLED);
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			result = DeviceVibrateState.VIBRATE_ENABLED;
			break;
		case AudioManager.RINGER_MODE_SILENT:
			result = DeviceVibrateState.VIBRATE_DISABLED;
			break;

		}

		return result;
	}

	/**
	 * Checks if is ringing.
	 * 
	 * @return true, if the outgoing call ringback is playing
	 */
	public static boolean isRinging() { 
	    // Reports only outgoing ringback, not the incoming ringtone or incoming beeping.
	    return isOutgoingCallBeeping;
	}
	
}
