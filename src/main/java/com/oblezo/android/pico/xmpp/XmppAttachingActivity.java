/*
 * Lets the user pick or capture one image, audio clip or video, prepares a private copy of it,
 * shows a preview, and sends it with optional text to an XMPP contact. onCreate either takes a
 * shared uri from the launching intent or starts a picker or capture activity, whose result comes
 * back to onActivityResult. Both paths end in initGui, which starts an AsyncTask that fills newUri
 * with the prepared copy. The send button registers a temporary outgoing message, starts the
 * upload and sets sent, so onDestroy keeps the copy; otherwise onDestroy deletes it. A shared
 * Timer drives the typing notices: "typing" on the first edit, and "not typing" two seconds after
 * the last edit.
 */
package com.oblezo.android.pico.xmpp;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseLangFileActivity;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.CSAudioPlayer;
import com.oblezo.android.pico.contentsharing.CSHandler;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.mvutil.ui.GUIUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class XmppAttachingActivity extends BaseLangFileActivity {

	public static final String ATTACHMENT_TYPE = "ATTACHMENT_TYPE";
	public static final String CAPTURE = "CAPTURE";

	/**
	 * Edge length in pixels asked of the crop activity for both output width and height, together
	 * with a 1:1 aspect ratio.
	 */
	private final int PICTURE_CROP_SIZE = 300;

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; PIC_CROP comes from
	 * the crop button, and the other three come from getImage, getVideo and getAudio.
	 */
	public static final int PIC_CROP = 116;
	public static final int PIC_RESULT = 117;
	public static final int VIDEO_RESULT = 118;
	public static final int AUDIO_RESULT = 119;

	private XMPPContact contact;
	/**
	 * Set once a crop result returns, so ImageHandler keeps the cropped newUri instead of resizing
	 * originalUri again over it.
	 */
	private boolean crop;
	/**
	 * Becomes true only after the send button has handed newUri to the upload; onDestroy then
	 * leaves the file in place.
	 */
	private boolean sent;
	/**
	 * originalUri is the chosen source; newUri is the prepared copy, which stays null until a
	 * background handler sets it.
	 */
	private Uri originalUri;
	private Uri newUri;
	private ContentType attachmentType;
	private CSAudioPlayer audioPlayer;
	private Timer timer;
	/**
	 * When set, the next text change sends no typing notice and only clears the flag.
	 */
	private boolean endTypingFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String conversationId = getIntent().getStringExtra(BasePicoActivity.JID);
		boolean capture = getIntent().getBooleanExtra(CAPTURE, false);
		contact = XMPPAdapter.getInstance().getContactRoster().getContact(conversationId);
		attachmentType = ContentType.StringToContentType(getIntent().getStringExtra(ATTACHMENT_TYPE));

		// A null or OTHER type means the intent carries the content itself under "uri" and
		// "share_type", so no picker is started and the GUI opens at once; a share type that maps
		// to no ContentType closes the activity.
		if (attachmentType == null || attachmentType == ContentType.OTHER) {
			// Content shared from another app
			originalUri = getIntent().getParcelableExtra("uri");
			String type = getIntent().getStringExtra("share_type");
			attachmentType = ContentType.getContentTypeByShareType(type);

			if (attachmentType != null) {
				initGui();
				return;
			} else {
				finish();
				return;
			}

		} else {

			// For the three known types the content is fetched first, and initGui runs later from
			// onActivityResult; only IMAGE uses the capture flag.
			switch (attachmentType) {
			case IMAGE:
				// With saveOnSDCard true, a capture uses the camera's own output location rather
				// than a prepared file.
				getImage(capture, true);
				break;

			case AUDIO:
				getAudio();
				break;

			case VIDEO:
				getVideo();
				break;

			default:
				finish();
				break;
			}
		}

	}

	/**
	 * Runs again after each crop result, re-inflating the layout and re-registering every
	 * listener; both preview layouts are hidden first so only the one matching attachmentType is
	 * shown.
	 */
	private void initGui() {
		setContentView(R.layout.xmpp_attahcing_screen);

		final LinearLayout imageLayout = (LinearLayout) findViewById(R.id.image_layout);
		imageLayout.setVisibility(View.GONE);
		final LinearLayout audioLayout = (LinearLayout) findViewById(R.id.audio_layout);
		audioLayout.setVisibility(View.GONE);

		switch (attachmentType) {
		case IMAGE:
			imageLayout.setVisibility(View.VISIBLE);
			new ImageHandler().execute();
			break;
		case AUDIO:
			audioLayout.setVisibility(View.VISIBLE);
			new AudioHandler().execute();
			break;
		case VIDEO:
			new VideoHandler().execute();
			break;
		default:
		}

		final TextView fileNameTv = (TextView) findViewById(R.id.file_name_tv);

		// The shown name comes from the resolved file path when there is one, and from the uri's
		// last path segment otherwise.
		String realPath = CSUtils.getRealPathFromURI(this, originalUri);
		String fileName = realPath != null ? new File(realPath).getName() : originalUri.getLastPathSegment();
		fileNameTv.setText(fileName);

		final EditText messageEt = (EditText) findViewById(R.id.conversation_message_et);
		messageEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			// The first edit while no timer is pending sends typing=true, and every edit restarts
			// the two-second timer. With keystrokes at 0 s, 1 s and 1.5 s, one "typing" notice
			// goes out at 0 s and "not typing" at 3.5 s.
			@Override
			public void afterTextChanged(Editable s) {
				if (!endTypingFlag) {
					if (timer == null) {
						sendTypingMessage(true);
					}
					startTimer();
				} else {
					endTypingFlag = false;
				}
			}
		});

		Button send = (Button) findViewById(R.id.conversation_send_btn);
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks do nothing until the background task has set newUri.
				if (newUri == null) {
					return;
				}
				// Cancelling the pending timer stops a late "not typing" notice after the message
				// has been sent.
				closeTimer();
				String msg = messageEt.getText().toString().trim();
				// The returned record id ties together the local message, its extra info and the
				// upload.
				long recordId = XMPPAdapter.getInstance().getMessageList()
						.addOutgoingCSTmpMessage(contact.getJID(), msg, contact.isGroup, newUri,
								attachmentType);

				CSUtils.setExtraInfo(XmppAttachingActivity.this, attachmentType, recordId, newUri);

				String filePath = CSUtils.getRealPathFromURI(XmppAttachingActivity.this, newUri);
				CSHandler.getInstanec().uploadContent(filePath, contact.getJID(), contact.isGroup,
						msg, recordId, attachmentType);

				GUIUtils.closeKeyBoard(XmppAttachingActivity.this,
						XmppAttachingActivity.this.findViewById(R.id.conversation_send_btn));
				XMPPAdapter.getInstance().getMessageList().messageListChanged(contact.getJID(), true);
				// Must be set before finish, or onDestroy would delete the file being uploaded.
				sent = true;
				finish();

			}
		});

		Button crop = (Button) findViewById(R.id.crop_btn);
		if (attachmentType == ContentType.IMAGE) {
			crop.setVisibility(View.VISIBLE);
			crop.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// The result returns with PIC_CROP. If no activity handles this action,
						// the exception is caught and the click has no effect.
						Intent cropIntent = new Intent("com.android.camera.action.CROP");

						cropIntent.setDataAndType(newUri, "image/*");

						cropIntent.putExtra("crop", "true");

						cropIntent.putExtra("aspectX", 1);

						cropIntent.putExtra("aspectY", 1);

						cropIntent.putExtra("outputX", PICTURE_CROP_SIZE);

						cropIntent.putExtra("outputY", PICTURE_CROP_SIZE);

						cropIntent.putExtra("return-data", false);

						// The cropped image overwrites the prepared copy
						cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, newUri);

						startActivityForResult(cropIntent, PIC_CROP);
					} catch (Exception anfe) {
					}
				}
			});
		} else {
			crop.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result without a data intent closes the activity, whatever the request code.
		if (data != null) {
			if (requestCode == PIC_RESULT) {
				Uri uri = data.getData();
				if (uri != null) {
					originalUri = uri;
					initGui();

				}
			} else if (requestCode == VIDEO_RESULT) {

				Uri uri = data.getData();

				if (uri != null) {
					originalUri = uri;
					initGui();
				}
			} else if (requestCode == AUDIO_RESULT) {
				Uri uri = data.getData();

				if (uri != null) {
					originalUri = uri;
					initGui();
				}
			} else if (requestCode == PIC_CROP) {

				// newUri already holds the cropped image written by the crop activity; the flag
				// makes ImageHandler skip its resize so the crop is kept.
				crop = true;
				initGui();
			}

		} else {
			finish();
		}
	}

	/**
	 * Capture opens the camera, and when saveOnSDCard is false it first recreates an empty file at
	 * the CSUtils image path to use as the camera output. Otherwise the user picks from the
	 * external image media store; either way the result returns with PIC_RESULT.
	 */
	private void getImage(boolean capture, boolean saveOnSDCard) {
		Intent intent;

		if (capture) {
			intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

			if (!saveOnSDCard) {
				try {

					File f = new File(CSUtils.getPath(this, ContentType.IMAGE));
					if (f.exists()) {
						f.delete();
					}
					f.createNewFile();

					Uri uri = CSUtils.getUriByFile(this, f);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

				} catch (IOException e) {
				}

			}
		} else {
			intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		startActivityForResult(intent, PIC_RESULT);
	}

	/**
	 * Recreates an empty target file and asks the camera to record into it; EXTRA_VIDEO_QUALITY 0
	 * asks for low quality. On IOException no activity is started.
	 */
	private void getVideo() {
		try {
			Intent intent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);

			File f = new File(CSUtils.getPath(this, ContentType.VIDEO));

			if (f.exists()) {
				f.delete();
			}

			f.createNewFile();

			Uri uri = CSUtils.getUriByFile(this, f);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
			startActivityForResult(intent, VIDEO_RESULT);
		} catch (IOException e) {
		}
	}

	private void getAudio() {

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		intent.setData(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, AUDIO_RESULT);
	}

	/**
	 * cancel drops the pending task, purge removes cancelled tasks from the queue, and the null
	 * lets the next edit count as the start of typing.
	 */
	private void closeTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	// Reports "stopped typing" after two seconds without further input
	private void startTimer() {
		// The TimerTask runs on the timer's own thread and clears timer itself, so the next
		// keystroke after a quiet period sends typing=true again.
		closeTimer();

		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					sendTypingMessage(false);

					timer = null;
				}
			}, 2000);
		}
	}

	/**
	 * No notices go to group chats; each notice runs the adapter call on a new thread rather than
	 * on the calling UI or timer thread.
	 */
	private void sendTypingMessage(final boolean isTyping) {
		if (!contact.isGroup) {
			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					XMPPAdapter.getInstance().sendTypingMessage(contact.getJID(), isTyping);
				}
			});
			th.start();
		}
	}

	/**
	 * In the background, resizes originalUri into newUri unless a crop result is being shown. On
	 * the UI thread, it loads newUri as the view's background, sized by setImageSize, and falls
	 * back to setImageURI on IOException.
	 */
	private class ImageHandler extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			final ImageView imageView = (ImageView) findViewById(R.id.attached_image);

			try {
				InputStream inputStream = getContentResolver().openInputStream(newUri);
				Drawable yourDrawable = Drawable.createFromStream(inputStream, newUri.toString());
				inputStream.close();

				setImageSize(imageView, newUri);

				// setBackground exists only from Jelly Bean on, so older versions use
				// setBackgroundDrawable; the image drawable is then cleared so only the background
				// shows.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					imageView.setBackgroundDrawable(yourDrawable);
				} else {
					imageView.setBackground(yourDrawable);
				}
				imageView.setImageDrawable(null);
			} catch (IOException e) {
				imageView.setImageURI(newUri);

			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (!crop) {
				newUri = CSUtils.resizeImageUri(XmppAttachingActivity.this, originalUri, true);
			}

			return null;
		}
	}

	/**
	 * With a null uri the view is set to 400x400. Otherwise only the bounds are read, and both
	 * sides are divided by 1.25 until they fit the display. For example, 2000x1500 on a 1080x1920
	 * display goes to 1600x1200, then 1280x960, then 1024x768, which fits.
	 */
	private void setImageSize(ImageView imageView, Uri uri) {
		int width = 400;
		int height = 400;

		if (uri == null) {
			android.view.ViewGroup.LayoutParams parameters = imageView.getLayoutParams();
			parameters.height = height;
			parameters.width = width;
			return;
		}

		// Read only the image bounds, without decoding the pixels
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(CSUtils.getRealPathFromURI(this, uri), o);

		width = o.outWidth;
		height = o.outHeight;

		Display display = getWindowManager().getDefaultDisplay();
		int MAX_WIDTH = display.getWidth();
		int MAX_HEIGHT = display.getHeight();

		// Shrink step by step until the image fits on the display
		while (height > MAX_HEIGHT || width > MAX_WIDTH) {
			height = (int) ((float) height / 1.25f);
			width = (int) ((float) width / 1.25f);
		}

		android.view.ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = height;
	}

	/**
	 * The background step copies the audio into newUri for sending, while the player built on the
	 * UI thread plays originalUri.
	 */
	private class AudioHandler extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			final ImageView btn = (ImageView) findViewById(R.id.audio_btn);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The icon follows the state before startPlaying is called: pause if playback
					// was stopped, speaker if it was playing.
					if (audioPlayer != null) {
						if (audioPlayer.isPlaying()) {
							btn.setImageResource(R.drawable.incall_icon_speaker);
						} else {
							btn.setImageResource(R.drawable.call_button_pause);
						}
						audioPlayer.startPlaying();
					}

				}
			});

			final TextView timeTv = (TextView) findViewById(R.id.audio_duration);
			timeTv.setText(CSUtils.getRecordingTimerStr(0));

			final SeekBar seekBar = (SeekBar) findViewById(R.id.audio_seekbar);

			CSAudioPlayer.AudioPlayerCallBack callBack = new CSAudioPlayer.AudioPlayerCallBack() {

				@Override
				public void onUpdate(final MediaPlayer mp) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								// The position is in milliseconds, and dividing by 1000 gives
								// whole seconds for the timer text, so 65400 ms shows as 65
								// seconds.
								int curPos = mp.getCurrentPosition();
								seekBar.setProgress(curPos);
								String str = CSUtils.getRecordingTimerStr(curPos / 1000);
								timeTv.setText(str);
							} catch (Throwable t) {
							}
						}
					});

				}

				@Override
				public void onSeekUpdate(int currentDuration) {
					String str = CSUtils.getRecordingTimerStr(currentDuration / 1000);
					timeTv.setText(str);
				}

			};

			// The seek bar is attached after the callback is created, so progress updates and
			// seeks go through the callback above.
			audioPlayer = new CSAudioPlayer(XmppAttachingActivity.this, originalUri, 1, callBack);
			audioPlayer.setSeekBar(seekBar);
			btn.setImageResource(R.drawable.incall_icon_speaker);

		}

		@Override
		protected Void doInBackground(Void... params) {

			newUri = CSUtils.copyUri(XmppAttachingActivity.this, originalUri, ContentType.AUDIO);
			return null;
		}

	}

	/**
	 * Copies the video into newUri with no preview; the send button stays inert until the copy is
	 * done.
	 */
	private class VideoHandler extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			newUri = CSUtils.copyUri(XmppAttachingActivity.this, originalUri, ContentType.VIDEO);
			return null;
		}
	}

	/**
	 * Called from both onPause and onDestroy; clearing the field makes play clicks after a pause
	 * do nothing.
	 */
	private void finishAudioPlayer() {
		if (audioPlayer != null) {
			audioPlayer.stopPlaying();
			audioPlayer = null;
		}
	}

	@Override
	protected void onDestroy() {
		closeTimer();
		finishAudioPlayer();

		// Remove the prepared copy if it was never sent
		if (!sent && newUri != null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					String path = CSUtils.getRealPathFromURI(AndroidAdapter.getContext(), newUri);
					if (path != null) {
						new File(path).delete();
					}
				}
			}).start();
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		finishAudioPlayer();
		super.onPause();
	}

}
