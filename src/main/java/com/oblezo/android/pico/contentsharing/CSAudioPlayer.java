package com.oblezo.android.pico.contentsharing;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.widget.SeekBar;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class represent the audio player.
 */
public class CSAudioPlayer {
	
	private static final String TAG = "CSAudioPlayer";
	
	private static final int UPDATE_SEEKBAR_INTERVAL = 100;

	/** The media player. */
	private MediaPlayer mediaPlayer;
	
	/** The observer refresh the seek bar according the player progress. */
	private MediaObserver observer;

	/** The message identifier which is playing. */
	private long messageId;

	/** The call back methods. */
	private AudioPlayerCallBack callBack;
	
/**
 * Instantiates a new audio player.
 *
 * @param context the context
 * @param filePath the file path
 * @param messageId the message identifier
 * @param callBack the call back methods of the player
 */
public CSAudioPlayer(Context context, Uri filePath, long messageId, AudioPlayerCallBack callBack) {
		
		this.callBack = callBack;
		this.messageId = messageId;
		// If prepare fails, the player stays unprepared; later calls throw and are swallowed by
		// their own catch blocks.
		mediaPlayer = new MediaPlayer();
		try {
		    mediaPlayer.setDataSource(context, filePath);
		    mediaPlayer.prepare();
		    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
				    // Ending playback stops the observer so it stops polling the finished player.
				    if(observer!=null){
					observer.stop();
				    }
				}
			});
		} catch (IOException e) {
		    Log.e(TAG, "prepare() failed");
		}
	    }


	/**
 * Gets the message id which is playing.
 *
 * @return the message identifier
 */
public long getMessageId() {
	    return messageId;
	}

	/** The seek bar change listener refresh the playing progress. */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		/** The progress. */
		int progress;

		   @Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			    try {
				// progress is the last value from onProgressChanged, in milliseconds, since the
				// bar's max is the track duration.
				mediaPlayer.seekTo(progress);
			    } catch (Throwable e) {
			    }
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			    this.progress = progress;
			    // Called for every progress change, including the observer's own updates, not only
			    // user drags.
			    callBack.onSeekUpdate(progress);
			}
    };
	
	/**
 * Attach the playing position seek bar.
 *
 * @param seekBar the seek bar to attach
 */
public void setSeekBar(SeekBar seekBar){
		try {
				// The bar is scaled in milliseconds: a 12 s clip gives max 12000.
				seekBar.setMax(mediaPlayer.getDuration());
				seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
		} catch (Throwable e) {
		}
	    }

	
	/**
 * Start or pause the current playing.
 */
public void startPlaying() {
	    try {
		// The same call toggles between start and pause.
		if (isPlaying()) {
		    mediaPlayer.pause();
		} else {
		    mediaPlayer.start();
		}
		
		// The old observer is stopped before a new one starts, so at most one polling thread runs
		// per player.
		if(observer!=null){
		    observer.stop();
		}
		observer = new MediaObserver();
		new Thread(observer).start();
	    } catch (Throwable e) {
	    }
	}
	
	/**
 * Stop the current playing.
 */
public void stopPlaying() {
	    try {
		if(observer!=null){
		    observer.stop();
		}
		// messageId -1 marks that this player no longer plays any message.
		messageId = -1;
		mediaPlayer.stop();
		// After release the player can't be reused; isPlaying and the other calls then throw and
		// return their defaults.
		mediaPlayer.release();
		mediaPlayer.setOnCompletionListener(null);
	    } catch (Throwable e) {
	    }
	}
	
	/**
 * Checks if the media player is playing.
 *
 * @return true, if is playing
 */
public boolean isPlaying(){
	    boolean res = false;
	    try {
		res = mediaPlayer.isPlaying();
	    } catch (Throwable e) {
	    }
	    return res;
	}
	
	/**
 * The observer class.
 */
private class MediaObserver implements Runnable {

	    /** The stop flag. */
    	private AtomicBoolean stop = new AtomicBoolean(false);

	    /**
	     * Stops the thread.
	     */
	    public void stop() {
		stop.set(true);
	    }

	    @Override
	    public void run() {
		// Polls every UPDATE_SEEKBAR_INTERVAL ms (100 ms, about ten callbacks a second) until stop
		// is set.
		while (!stop.get()) {
		    callBack.onUpdate(mediaPlayer);
		    try {
			Thread.sleep(UPDATE_SEEKBAR_INTERVAL);
		    } catch (InterruptedException e) {
		    }
		}
	    }
	}
	
	/**
 * Represent CSAudioPlayer callback methods .
 */
public interface AudioPlayerCallBack{
		
		/**
	 * Update the playing progress.
	 *
	 * @param player the player
	 */
	public void onUpdate(MediaPlayer player);
		
		/**
	 * On seek update.
	 *
	 * @param progress the progress
	 */
	public void onSeekUpdate(int progress);
	}
	
}
