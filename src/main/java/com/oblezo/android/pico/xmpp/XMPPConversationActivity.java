/*
 * Shows one chat conversation with a contact or group and lets the user send text, typing notices,
 * push-to-talk voice clips, attachments and forwarded messages. start reads the conversation JID
 * from the intent, or opens a contact picker whose result returns through onActivityResult, and
 * initGui binds the views, adapter and listeners to the resolved contact. The message-list, roster
 * and upload-progress listeners registered in onCreate post their work to handler, so the list,
 * typing status and progress bars change on the UI thread; onDestroy unregisters them.
 * XMPPCallbackHandler.CurrentJid points at the open conversation from initGui and onResume until
 * onPause or onDestroy. Long-clicking messages switches the action bar into a selection mode,
 * tracked by menuState, that returnToOriginal leaves.
 */
package com.oblezo.android.pico.xmpp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.XMPPCallbackHandler;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.engine.xmpp.messages.XMPPMessageList;
import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.BaseLangFileActivity;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.DrawingActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.CSAudioPlayer;
import com.oblezo.android.pico.contentsharing.CSHandler;
import com.oblezo.android.pico.contentsharing.CSObject;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.android.pico.upc.AddContactActivity;
import com.oblezo.android.pico.upc.ContactDetailsActivity;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.ui.GUIUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smackx.packet.LastActivity;

public class XMPPConversationActivity extends BaseLangFileActivity {
	/**
	 * Item ids for entries added through addToMenu; onOptionsItemSelected matches them in its
	 * switch, apart from the ids inflated from menu resources.
	 */
	private static final int ADD = 1115;
	private static final int CREATE = 1114;
	/**
	 * Current snapshot of the conversation, replaced on each list change and handed to mla.
	 */
	private List<XMPPMessage> messageList;
	private XMPPMessageListAdapter mla;
	private ListView msgListView;
	private TextView title;
	private TextView status;
	private EditText messageEt;
	private ImageView send;
	private XMPPContact contact;
	private static final int DELETE_ALL = 1041;
	private static final int INVITE = 1042;
	private static final int LEAVE = 1043;
	/**
	 * Idle time in milliseconds after the last edit before the "stopped typing" notice is sent.
	 */
	public static final int PERIOD = 2000;
	/**
	 * Set just before the send button clears the text box, so the text-change event caused by that
	 * clearing does not send a new typing notice.
	 */
	private boolean endTypingFlag;
	/**
	 * Non-null only while a "stopped typing" notice is pending; afterTextChanged uses this to send
	 * "typing" once at the start of a burst of edits rather than on every key.
	 */
	private Timer timer;
	/**
	 * True while the selection action bar is shown; the list listener then leaves the status line
	 * alone.
	 */
	private boolean menuState;
	View actionBarLayout;
	private Timer recordingTimer;
	/**
	 * Number of one-second ticks after which a held recording is finished automatically.
	 */
	private static final int RECORDING_PERIOD = 10;
	/**
	 * Seconds counted by the recording timer; finishRecording uses it to drop clips shorter than
	 * one tick.
	 */
	private int recorededTime;
	/**
	 * True from a successful recording start until finishRecording runs, which makes
	 * finishRecording act only once per recording.
	 */
	private boolean recordingFlag;
	private CSAudioPlayer audioPlayer;

	/**
	 * Cancels any pending "stopped typing" notice and nulls the field, so the next edit counts as
	 * the start of a new typing burst.
	 */
	private void closeTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	/**
	 * Restarts the idle countdown: each edit cancels the previous timer, so the "stopped typing"
	 * notice goes out only after PERIOD (2000 ms) with no further edits, after which the field is
	 * nulled again.
	 */
	private void startTimer() {
		closeTimer();
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					sendTypingMessage(false);
					timer = null;
				}
			}, PERIOD);
		}
	}

	private void closeRecordingTimer() {
		if (recordingTimer != null) {
			recordingTimer.cancel();
			recordingTimer.purge();
			recordingTimer = null;
		}
	}

	/**
	 * Ticks once per second starting at once, posting each tick to handler so the title and
	 * recording state change on the UI thread.
	 */
	private void startRecordingTimer() {
		closeTimer();
		if (recordingTimer == null) {
			recorededTime = 0;
			recordingTimer = new Timer();
			recordingTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The first tick shows 0 and raises the count to 1; the tick that
							// finds the count at 10 ends the recording, so a clip held down lasts
							// about ten seconds.
							if (recorededTime == RECORDING_PERIOD) {
								finishRecording();
							} else if (recordingFlag) {
								setTitle(CSUtils.getRecordingTimerStr(recorededTime, getString(R.string.recording_title)));
								recorededTime++;
							}
						}
					});
				}
			}, 0, 1000);
		}
	}

	/**
	 * Called both on finger lift and by the timer's last tick; the recordingFlag check makes the
	 * second of these calls do nothing.
	 */
	private void finishRecording() {
		if (recordingFlag) {
			GUIUtils.createToast(this, getString(R.string.recorded_title));
			recordingFlag = false;
			closeRecordingTimer();
			setTitle(getName());
			// Stops the recorder and gets the path of the recorded file.
			String filePath = CSUtils.onAudioRecord(this, false);
			// A release before the first timer tick has run leaves the count at 0, so the file is
			// removed and nothing is sent.
			if (recorededTime < 1) {
				File f = new File(filePath);
				f.delete();
			} else {
				Uri uri = CSUtils.getUriByFile(XMPPConversationActivity.this, filePath);
				// Inserts a temporary outgoing row first; its id ties the upload, the list entry
				// and the extra info to the same message.
				long recordId = XMPPAdapter.getInstance().getMessageList().addOutgoingCSTmpMessage(contact.getJID(), "", contact.isGroup, uri, ContentType.AUDIO_RECORDING);
				CSHandler.getInstanec()
						.uploadContent(filePath, contact.getJID(), contact.isGroup, "", recordId, ContentType.AUDIO_RECORDING);
				// Passing true makes the list listener scroll to the bottom so the new clip is
				// shown.
				XMPPAdapter.getInstance().getMessageList().messageListChanged(contact.getJID(), true);
				CSUtils.setExtraInfo(XMPPConversationActivity.this, ContentType.AUDIO_RECORDING, recordId, uri);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls, such as the share payload read in
		// onActivityResult, see this new intent.
		setIntent(intent);
		start(intent);
		setMenu();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered once per instance and paired with the unregister calls in onDestroy.
		XMPPAdapter.getInstance().getMessageList().registerMessageListChangedListener(messageListChangedListener);
		XMPPAdapter.getInstance().getContactRoster().registerOnContactChangedListener(contactChangedListener);
		CSHandler.registerProgressesChangedListener(progressesChangedListener);
		start(getIntent());
	}

	/**
	 * Clears the chat notification and this conversation's unread count before the badge is
	 * recomputed, so the badge already leaves out these messages. Without a JID the layout is set
	 * but the conversation is chosen later in onActivityResult.
	 */
	public void start(Intent intent) {
		NotificationUtils.getInstance().removeNotificationXMPP();
		String conversationId = intent.getStringExtra(BasePicoActivity.JID);
		XMPPAdapter.getInstance().getMessageList().resetUnreadMessages(conversationId);
		NotificationUtils.getInstance().setBadge(XMPPContactsTable.getInstance().getUnreadMessagesCount());
		setContentView(R.layout.xmpp_conversation);
		if (conversationId == null) {
			getContactFromList();
		} else {
			initGui(conversationId);
		}
	}

	private void getContactFromList() {
		Intent intent = new Intent(this, XmppSearchContactsListActivity.class);
		intent.putExtra("WITH_GROUPS", true);
		// Request code 222 is shared with the invite flow; onActivityResult tells them apart by
		// the presence of the "muc_arr" extra.
		startActivityForResult(intent, 222);
	}

	protected void initGui(String conversationId) {
		initGui(conversationId, true);
	}

	/**
	 * init relevant conversation window
	 * 
	 * @param conversationId
	 *            - activated jid
	 */
	protected void initGui(String conversationId, boolean setList) {
		XMPPAdapter.getInstance().getMessageList().resetUnreadMessages(conversationId);
		contact = XMPPAdapter.getInstance().getContactRoster().getContact(conversationId);
		actionBarLayout = setActionBarCustomLayout(R.layout.xmpp_conversation_action_bar, 3, true);
		// A JID missing from the roster still gets a conversation, using the JID as its name.
		if (contact == null) {
			contact = new XMPPContact(conversationId, conversationId);
		}
		// set relevant name
		title = (TextView) actionBarLayout.findViewById(R.id.conversation_title);
		title.setText(getName());
		XMPPCallbackHandler.CurrentJid = contact.jid;

		// Resets any stale typing flag for this contact, so the status line does not show typing
		// on open.
		XMPPAdapter.getInstance().getContactRoster().setContactTyping(contact.getJID(), false);
		status = (TextView) actionBarLayout.findViewById(R.id.status_tv);
		setTitle();
		actionBarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				if (contact.isGroup) {
					intent = new Intent(XMPPConversationActivity.this, XMPPMucParticipantsActivity.class);
					intent.putExtra("GROUP", contact.getJID());
				} else {
					intent = new Intent(XMPPConversationActivity.this, ContactDetailsActivity.class);
					if (SocialManager.getInstance().isSocialXmppContact(contact)) {
						// Social contacts are opened by their social id instead of the JID.
						String socialId = SocialContactsTable.getInstance().getContactByJid(contact.getJID()).socialId;
						intent.putExtra("CONTACT_SOCIAL_ID", socialId);
					} else {
						intent.putExtra(BasePicoActivity.JID, contact.getJID());
					}
				}
				startActivity(intent);
			}
		});

		// list of the messages already sent\received
		msgListView = (ListView) findViewById(R.id.conversation_listview);
		if (setList) {
			messageList = XMPPAdapter.getInstance().getMessageList().getConversation(contact.getJID());
			mla = new XMPPMessageListAdapter(XMPPConversationActivity.this, messageList, new XMPPMessageListAdapter.MessageLongClick() {
				@Override
				public void onClick() {
					// Called after a long click changes the selection; an empty selection leaves
					// selection mode, otherwise the bar switches to the selection menu, hides the
					// icon and status, and shows the selected count.
					if (mla.getSelectedMessages().isEmpty()) {
						returnToOriginal();
					} else {
						menuState = true;
						clearMenu();
						inflateMenu(R.menu.xmpp_action_bar_menu);
						getMenuItem(R.id.action_share).setVisible(PicoUtils.getStringBoolean(R.string.content_sharing_enable));
						// hide fields
						setImage(false);
						status.setVisibility(View.GONE);
						setTitle(mla.getSelectedMessages().size() + " " + getString(R.string.selected_title));
					}
				}

				@Override
				public void onReClick() {
					int size = mla.getSelectedMessages().size();
					MenuItem shareItem = getMenuItem(R.id.action_share);
					if (shareItem != null) {
						shareItem.setVisible(false);
						if (size == 1) {
							XMPPMessage message = mla.getSelectedMessages().get(0);
							ContentSharingMessage.ContentSharingMessageDetails content = mla.getSelectedMessages().get(0).getContent();
							if (content != null && content.getDescription() != ContentType.LOCATION) {
								CSObject csObject = XMPPAttachedMessageTable.getInstance().getMessages(message.recordId);
								if (CSUtils.isUriExists(csObject.getContentURI())) {
									shareItem.setVisible(true);
								}
							}
						}
					}
					setTitle(size + " " + getString(R.string.selected_title));
				}

				@Override
				public void onAudioClick(XMPPMessage message) {
					setAudioLayout(message, true);
				}
			});
			msgListView.setAdapter(mla);
			// Scrolls to the newest message, the last row.
			msgListView.setSelection(mla.getCount() - 1);
		}
		messageEt = (EditText) findViewById(R.id.conversation_message_et);
		messageEt.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				String msg = messageEt.getText().toString().trim();
				// The clearing done by the send button lands here with the flag set; it only
				// resets the flag, so no typing notice is sent for it.
				if (!endTypingFlag) {
					if (timer == null) {
						sendTypingMessage(true);
					}
					startTimer();
				} else {
					endTypingFlag = false;
				}
				// With content sharing on, the send button stays clickable and its icon shows
				// whether a tap will send text or open the camera; without it, the button is
				// clickable only when there is text.
				if (PicoUtils.getStringBoolean(R.string.content_sharing_enable)) {
					send.setClickable(true);
					if (msg.equals("")) {
						send.setImageResource(R.drawable.video_call_image);
					} else {
						send.setImageResource(R.drawable.btn_send_message);
					}
				} else {
					send.setClickable(!msg.equals(""));
				}
			}
		});
		messageEt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				msgListView.setSelection(msgListView.getCount() - 1);
				msgListView.invalidate();
			}
		});
		send = (ImageView) findViewById(R.id.conversation_send_btn);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String msg = messageEt.getText().toString().trim();
				// An empty box with content sharing on opens the attaching screen in capture mode
				// for an image instead of sending.
				if (PicoUtils.getStringBoolean(R.string.content_sharing_enable) && msg.equals("")) {
					Intent intent = new Intent(XMPPConversationActivity.this, XmppAttachingActivity.class);
					intent.putExtra(BasePicoActivity.JID, contact.getJID());
					intent.putExtra("CAPTURE", true);
					intent.putExtra("ATTACHMENT_TYPE", ContentType.IMAGE.toString());
					startActivity(intent);
				} else if (!msg.equals("")) {
					// Set before the text is cleared below so the resulting text-change event
					// sends no typing notice; closeTimer drops the pending "stopped typing"
					// notice.
					endTypingFlag = true;
					closeTimer();
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Sent off the UI thread; the list updates when the message list
							// reports the change.
							XMPPAdapter.getInstance().sendMessage(contact.getJID(), msg, contact.isGroup);
						}
					}).start();
					messageEt.setText("");
				}
			}
		});
		ImageView record = (ImageView) findViewById(R.id.conversation_record_btn);
		record.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Press-and-hold recording: down starts recording only if the recorder started,
				// and up finishes it; other touch actions are reported as unhandled.
				boolean isHandled = true;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (CSUtils.onAudioRecord(XMPPConversationActivity.this, true) != null) {
						recordingFlag = true;
						startRecordingTimer();
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					finishRecording();
				} else {
					isHandled = false;
				}
				return isHandled;
			}
		});
		if (PicoUtils.getStringBoolean(R.string.content_sharing_enable)) {
			send.setImageResource(R.drawable.video_call_image);
			send.setClickable(true);
			record.setVisibility(View.VISIBLE);
		} else {
			record.setVisibility(View.GONE);
			send.setImageResource(R.drawable.btn_send_message);
			send.setClickable(!messageEt.getText().toString().trim().equals(""));
		}
		setImage(true);
		// Read receipts and last-seen lookups apply to one-to-one chats only.
		if (!contact.isGroup) {
			new LastSeenTask().execute();
			XMPPAdapter.getInstance().sendReadMessages(contact.getJID());
			setLastSeenMsg();
		}
		// If audio is still playing from before, the same message is shown again, except on a
		// roster refresh (setList false), which leaves the player and its bar as they are.
		// Otherwise the player bar is hidden.
		if (audioPlayer != null && setList) {
			setAudioLayout(XMPPMessagesTable.getInstance().getMessage(audioPlayer.getMessageId()), true);
		} else if (audioPlayer == null) {
			setAudioLayout(null, false);
		}
	}

	/**
	 * Typing notices are sent only for one-to-one chats, each on its own thread.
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

	@Override
	protected void onDestroy() {
		finishAudioPlayer();
		// Cleared only if it still names this contact, so a value set for another conversation is
		// kept.
		if (XMPPCallbackHandler.CurrentJid != null && XMPPCallbackHandler.CurrentJid.equals(contact.getJID())) {
			XMPPCallbackHandler.CurrentJid = null;
		}
		XMPPAdapter.getInstance().getMessageList().unregisterMessageListChangedListener(messageListChangedListener);
		XMPPAdapter.getInstance().getContactRoster().unregisterOnContactChangedListener(contactChangedListener);
		CSHandler.unregisterProgressesChangedListener(progressesChangedListener);
		closeTimer();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
		if (intent != null) {
			// Code 222 returns either invitees for the group (the INVITE flow sends "muc_arr") or
			// the conversation picked when the screen opened without a JID.
			if (requestCode == 222) {
				String[] arrContacts = intent.getStringArrayExtra("muc_arr");
				if (arrContacts != null) {
					List<String> newContacts = new ArrayList<String>();
					if (arrContacts != null) {
						for (String contact : arrContacts) {
							newContacts.add(contact);
						}
					}
					if (!XMPPAdapter.getInstance().mvMucInvite(contact.jid, newContacts)) {
						GUIUtils.createToast(this, getString(R.string.connection_error_title));
					}
				} else {
					final String jid = intent.getStringExtra(BasePicoActivity.JID);
					if (jid == null || jid.equals("")) {
						// The picker closed without a JID, so there is no conversation to show.
						finish();
					} else {
						// The share payload is read from the intent that opened the screen last, not
						// from the picker result.
						final String shareMessage = getIntent().getStringExtra("NOTIFICATION_MESSAGE");
						if (shareMessage != null) {// sharing
							initGui(jid);
							Intent intent1 = new Intent(this, XmppAttachingActivity.class);
							intent1.putExtras(getIntent());
							intent1.putExtra(BasePicoActivity.JID, jid);
							startActivity(intent1);
						} else {
							initGui(jid);
						}
					}
				}
			} else if (requestCode == 333) {
				// Code 333 returns the target of forwarding the selected messages; an empty result
				// closes the screen.
				final String jid = intent.getStringExtra(BasePicoActivity.JID);
				if (jid == null || jid.equals("")) {
					finish();
				} else {
					// The selection is copied because returnToOriginal below clears the adapter's
					// selected list.
					final List<XMPPMessage> messages = mla.getSelectedMessages();
					final List<XMPPMessage> tmps = new ArrayList<XMPPMessage>();
					for (XMPPMessage message : messages) {
						tmps.add(message);
					}
					returnToOriginal();
					initGui(jid);
					setMenu();
					// Forwarding runs off the UI thread; the target's group flag decides how each
					// message is sent.
					Thread th = new Thread(new Runnable() {
						@Override
						public void run() {
							XMPPContact newContact = XMPPContactsTable.getInstance().getContact(jid);
							for (XMPPMessage message : tmps) {
								if (message.isAttached) {
									CSObject csObject = XMPPAttachedMessageTable.getInstance().getMessages(message.recordId);
									ContentSharingMessage.ContentSharingMessageDetails content = message.getContent();
									// local attachments without an access token are not forwarded
									if (content.getDescription() != ContentType.LOCATION && content.getAccessToken() == null
											&& CSUtils.isUriExists(csObject.getContentURI())) {
										continue;
									}
									// Forwarded attachments get a new temporary row in the target
									// conversation, with the same URI and type and the original
									// access token, and the content is pointed at that new row id
									// before sending.
									int recordId = (int) XMPPAdapter.getInstance().getMessageList()
											.addOutgoingCSTmpMessage(jid, message.body, newContact.isGroup, csObject.getContentURI(),
													content.getDescription());
									CSUtils.setExtraInfo(XMPPConversationActivity.this, content.getDescription(), recordId, csObject.getContentURI());
									XMPPAttachedMessageTable.getInstance().setAccessToken(recordId, content.getAccessToken());
									message.getContent().recordId = recordId;
								}
								XMPPAdapter.getInstance().sendMessage(jid, message.body, newContact.isGroup, message.getContent());
							}
						}
					});
					th.start();
				}
			}
		} else if (contact == null) {
			// The picker was cancelled while no conversation was open, so the screen closes.
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		setMenu();
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds the normal action-bar menu; while messages are selected it leaves the selection menu
	 * alone. Calling is hidden for groups, invite and leave are shown for groups only, and the
	 * contact-saving entries only for one-to-one contacts that are neither synced nor social.
	 */
	private void setMenu() {
		if (mla == null || mla.getSelectedMessages().isEmpty()) {
			clearMenu();
			inflateMenu(R.menu.xmpp_action_bar_menu_call);
			getMenuItem(R.id.action_call).setVisible(contact == null || !contact.isGroup);
			getMenuItem(R.id.action_attach).setVisible(PicoUtils.getStringBoolean(R.string.content_sharing_enable));
			addToMenu(DELETE_ALL, R.string.delete_all, R.drawable.ic_menu_clear_mdpi);
			if (contact != null && contact.isGroup) {
				addToMenu(INVITE, R.string.invite_to_room, R.drawable.ic_add_contact_holo_dark);
				addToMenu(LEAVE, R.string.leave_room, R.drawable.ic_menu_clear_mdpi);
			}
			if (contact != null && SyncContactsTable.getInstance().getNameByJid(contact.getJID()) == null
					&& !SocialManager.getInstance().isSocialXmppContact(contact) && !contact.isGroup) {
				addToMenu(ADD, R.string.upc_edit_contact_title, R.drawable.ic_menu_create_contact_mdpi);
				addToMenu(CREATE, R.string.upc_add_contact_title, R.drawable.ic_menu_save_to_contacts_mdpi);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;
		// Home while messages are selected leaves selection mode instead of navigating.
		if (item.getItemId() == android.R.id.home && !mla.getSelectedMessages().isEmpty()) {
			returnToOriginal();
		} else {
			switch (item.getItemId()) {
			case DELETE_ALL:
				// remove all conversation
				XMPPAdapter.getInstance().getMessageList().deleteConversation(contact.jid, false);
				returnToOriginal();
				break;
			case INVITE:
				// inviting participants to MUC
				Intent intent = new Intent(this, XmppSearchContactsListActivity.class);
				intent.putExtra("muc", true);
				intent.putExtra("muc_remove", true);
				intent.putExtra("muc_arr", getParticipantsList());
				startActivityForResult(intent, 222);
				break;
			case LEAVE:
				// leaving this muc
				if (XMPPAdapter.getInstance().mvMucleaveRoom(contact.jid)) {
					XMPPMucsTable.getInstance().removeMuc(contact.jid);
					XMPPAdapter.getInstance().getContactRoster().removeContactFromDB(contact.jid);
					finish();
				} else {
					GUIUtils.createToast(this, getString(R.string.connection_error_title));
				}
				break;
			case CREATE:
				// create contact
				Intent intent1 = new Intent(XMPPConversationActivity.this, AddContactActivity.class);
				intent1.putExtra("NUMBER", XMPPAdapter.getInstance().getNameFromJid(contact.jid));
				intent1.putExtra("IS_ADD", true);
				startActivity(intent1);
				finish();
				break;
			case ADD:
				// add to existing contact
				Intent intent2 = new Intent(XMPPConversationActivity.this, AddContactActivity.class);
				intent2.putExtra("NUMBER", XMPPAdapter.getInstance().getNameFromJid(contact.jid));
				intent2.putExtra("IS_ADD", false);
				startActivity(intent2);
				finish();
				break;
			default:
				break;
			}

			// Ids inflated from menu resources are checked here, apart from the addToMenu ids in
			// the switch; super is still called for every item in this branch and its result is
			// returned.
			if (item.getItemId() == R.id.action_delete) {
				// remove selected messages
				XMPPAdapter.getInstance().getMessageList().deleteMessage(contact.getJID(), mla.getSelectedMessages());
				returnToOriginal();
			} else if (item.getItemId() == R.id.action_copy) {
				// copy selected messages content
				copyText();
				GUIUtils.createToast(this, getString(R.string.copy));
				returnToOriginal();
			} else if (item.getItemId() == R.id.action_transfer) {
				Intent intent = new Intent(this, XmppSearchContactsListActivity.class);
				intent.putExtra("TRANSFER", true);
				intent.putExtra("WITH_GROUPS", true);
				intent.putExtra("muc_remove", true);
				// The current conversation is passed so the picker can leave it out of the forward
				// targets.
				String[] list = { contact.getJID() };
				intent.putExtra("muc_arr", list);
				startActivityForResult(intent, 333);
			} else if (item.getItemId() == R.id.action_share) {
				XMPPMessage message = mla.getSelectedMessages().get(0);
				CSObject csObject = XMPPAttachedMessageTable.getInstance().getMessages(message.recordId);
				ContentType type = message.getContent().getDescription();
				CSUtils.shareFile(this, csObject.getContentURI(), type);
			} else if (item.getItemId() == R.id.action_call) {
				String phoneNumber = XMPPAdapter.getInstance().getNameFromJid(contact.getJID());
				PicoUtils.startCalling(XMPPConversationActivity.this, phoneNumber);
			} else if (item.getItemId() == R.id.action_attach) {
				openAttachedPopupMenu(actionBarLayout);
			}
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}

	/**
	 * copy selected messages to the clipboard
	 */
	private void copyText() {
		// One selected message copies its body only; several become lines like "[time, d/m/year]
		// name: body" joined by newlines, with no newline after the last line.
		int size = mla.getSelectedMessages().size();
		if (size != 0) {
			String copy = "";
			if (size == 1) {
				copy = mla.getSelectedMessages().get(0).body;
			} else {
				int index = 0;
				for (XMPPMessage message : mla.getSelectedMessages()) {
					index++;
					String str = "[" + getDateStr(message.createTime) + "] " + getName(message) + ": " + message.body;
					if (index == size) {
						copy += str;
					} else {
						copy += str + "\n";
					}
				}
			}
			PicoUtils.copyToClipBoard(copy);
		}
	}

	/**
	 * get message name
	 * 
	 * @param message
	 * @return changed name
	 */
	private String getName(XMPPMessage message) {
		// In group chats the sender is resolved from the message resource: synced name first, then
		// social name, then the name taken from the JID; in other chats the local JID is shown as
		// the "me" string.
		String name = message.contactName;
		if (message.isGroupChat) {
			String jid = XMPPAdapter.getInstance().getJidFromResource(message.contact);
			name = SyncContactsTable.getInstance().getNameByJid(jid);
			if (name == null) {
				name = SocialContactsTable.getInstance().getNameByJid(jid);
				if (name == null) {
					name = XMPPAdapter.getInstance().getNameFromJid(jid);
				}
			}
		} else if (name.contains("@") && name.equals(XMPPAdapter.getInstance().getLocalJid())) {
			name = getString(R.string.me);
		}
		return name;
	}

	/**
	 * return the message date in string format
	 * 
	 * @param time
	 * @return in string format
	 */
	private String getDateStr(long time) {
		// Day and month are not zero-padded, so month index 2 prints as 3.
		Date date = new Date(time);
		String hour = GeneralUtils.getFormatedTime(this, date);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is zero-based
		int month = calendar.get(Calendar.MONTH) + 1;
		int year = calendar.get(Calendar.YEAR);
		String dateStr = day + "/" + month + "/" + year;
		return hour + ", " + dateStr;
	}

	/**
	 * get participants list according to jid
	 * 
	 * @return participants list
	 */
	private String[] getParticipantsList() {
		// The current participants, passed to the invite picker as "muc_arr".
		List<String> contacts = XMPPMucsTable.getInstance().getContactsByMuc(contact.jid);
		String[] arr = new String[contacts.size()];
		arr = contacts.toArray(arr);
		return arr;
	}

	@Override
	public void onPause() {
		// Playback stops and the conversation stops being current while the screen is not in
		// front; onResume sets it back.
		finishAudioPlayer();
		XMPPCallbackHandler.CurrentJid = null;
		super.onPause();
	}

	@Override
	public void onResume() {
		if (contact != null) {
			// Waits 150 ms on a background thread, then refreshes title, group members and last
			// seen on the UI thread, checking contact again in case it was cleared.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(150);
					} catch (InterruptedException e) {
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (contact != null) {
								setTitle(getName());
								setTitle();
								setLastSeenMsg();
							}
						}
					});
				}
			});
			t.start();
			// mark this conversation as the current one and reset its unread messages
			XMPPCallbackHandler.CurrentJid = contact.jid;
			XMPPAdapter.getInstance().getMessageList().resetUnreadMessages(contact.jid);
		}
		super.onResume();
	}

	/**
	 * set status next to title
	 */
	private void setTitle() {
		// Sets the status line only for groups, to the participant names joined by ", ": with
		// three participants the separator follows the first two, because it is added while index
		// is below the list size.
		if (status != null) {
			String title = "";
			if (contact.isGroup) {
				List<String> contacts = XMPPMucsTable.getInstance().getContactsByMuc(contact.jid);
				int index = 0;
				for (String con : contacts) {
					index++;
					title += XMPPAdapter.getInstance().getMucName(con);
					if (index < contacts.size()) {
						title += ", ";
					}
				}
				setStatus(title);
				return;
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back while messages are selected leaves selection mode instead of closing the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && !mla.getSelectedMessages().isEmpty()) {
			returnToOriginal();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * return list to it's original shape
	 */
	private void returnToOriginal() {
		// Clears the selection, restores the icon, status, title and normal menu, then runs the
		// list listener with newMessage false to reload the list without scrolling.
		mla.clearSelectedMessages();
		menuState = false;
		setImage(true);
		status.setVisibility(View.VISIBLE);
		setTitle(getName());
		setMenu();
		messageListChangedListener.messageListChanged(contact.getJID(), false);
	}

	/**
	 * show hide image on screen
	 * 
	 * @param visible
	 */
	private void setImage(boolean visible) {
		// For one-to-one chats the native contact photo is preferred when cmms_enable is on, then
		// the contact's stored bytes; null or one-byte data falls back to the default picture.
		if (visible) {
			if (contact.isGroup) {
				setActionBarIcon(R.drawable.img_group_picture);
			} else {
				byte[] image = null;
				if (PicoUtils.getStringBoolean(R.string.cmms_enable)) {
					long photoId = SyncContactsTable.getInstance().getNAtivePhotoId(contact.jid);
					image = NativeContactAdapter.getInstance().getPhotobyId(photoId);
				}
				if (image == null) {
					image = contact.getImageByte();
				}
				if (image != null && image.length > 1) {
					ByteArrayInputStream imageStream = new ByteArrayInputStream(image);
					Bitmap pic = BitmapFactory.decodeStream(imageStream);
					BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), pic);
					setActionBarIcon(bitmapDrawable);
				} else {
					setActionBarIcon(R.drawable.contact_pic_info);
				}
			}
		} else {
			setActionBarIconGone();
		}
	}

	/**
	 * set last contact status
	 */
	private void setLastSeenMsg() {
		// A stored value of 0 means no last-seen time is known, and the status is left unchanged.
		if (!contact.isGroup) {
			long time = XMPPContactsTable.getInstance().getLastSeen(contact.getJID());
			if (time != 0) {
				Date date = new Date(time);
				// Today and yesterday are compared as formatted date strings, so a time before
				// midnight that falls on the day of now minus 24 hours shows as yesterday, and any
				// older time shows its full date.
				long oneDay = 24 * 60 * 60 * 1000;
				String todayDate = GeneralUtils.getCurrentDate(this, new Date(System.currentTimeMillis()), getString(R.string.date_format)).toString();
				String yesterdayDate = GeneralUtils.getCurrentDate(this, new Date(System.currentTimeMillis() - oneDay),
						getString(R.string.date_format)).toString();
				String newDate = GeneralUtils.getCurrentDate(this, date, getString(R.string.date_format)).toString();
				String newTime = GeneralUtils.getFormatedTime(this, date);
				String lastSeenMsg;
				if (newDate.equals(todayDate)) {
					lastSeenMsg = getString(R.string.last_seen_today_msg) + " " + newTime;
				} else if (newDate.equals(yesterdayDate)) {
					lastSeenMsg = getString(R.string.last_seen_yesterday_msg) + " " + newTime;
				} else {
					lastSeenMsg = getString(R.string.last_seen_old_msg) + " " + newDate + ", " + newTime;
				}
				setStatus(lastSeenMsg);
			}
		}
	}

	private final XMPPMessageList.MessageListChangedListener messageListChangedListener = new XMPPMessageList.MessageListChangedListener() {
		@Override
		public void messageListChanged(final String conversationId, final boolean newMessage) {
			// Posted to handler because list changes may be reported from other threads; changes
			// for other conversations are ignored.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (contact != null && conversationId != null && conversationId.equals(contact.getJID())) {
						messageList = XMPPAdapter.getInstance().getMessageList().getConversation(contact.getJID());
						mla.setListItems(messageList);
						boolean isTyping = false;
						// Typing status is left alone for groups and while the selection bar hides
						// it.
						if (!contact.isGroup && !menuState) {
							isTyping = XMPPAdapter.getInstance().getContactRoster().isContactTyping(contact.getJID());
							if (isTyping) {
								setStatus(getString(R.string.typing));
								status.setVisibility(View.VISIBLE);
							} else {
								status.setText("");
								status.setVisibility(View.VISIBLE);
							}
						}
						// Only new messages scroll to the bottom; refreshes such as the one from
						// returnToOriginal keep the scroll position.
						if (newMessage) {
							msgListView.setSelection(msgListView.getCount() - 1);
						}
						msgListView.invalidate();
						setTitle();
						// Last seen replaces the status only when the contact is not typing, and
						// each refresh while open sends read receipts.
						if (!contact.isGroup) {
							if (!isTyping) {
								setLastSeenMsg();
							}
							XMPPAdapter.getInstance().sendReadMessages(contact.getJID());
						}
					}
				}
			});
		}
	};

	private final XMPPContactRoster.ContactChangedListener contactChangedListener = new XMPPContactRoster.ContactChangedListener() {
		@Override
		public void contactsChanged(final List<String> changedJids) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Rebinds only when this contact changed, with setList false so the message
					// list, selection and playback are kept.
					if (changedJids != null && contact != null && changedJids.contains(contact.getJID())) {
						initGui(contact.getJID(), false);
					}
				}
			});
		}
	};

	/**
	 * set title and make sure it is fit to placeholder
	 * 
	 * @param text
	 */
	private void setTitle(String text) {
		PicoUtils.fitTextView(title, text, 13);
	}

	/**
	 * set status and make sure it is fit to placeholder
	 * 
	 * @param text
	 */
	private void setStatus(String text) {
		PicoUtils.fitTextView(status, text, 25);
	}

	/**
	 * open pop up menu for attaching data
	 * 
	 * @param v
	 */
	private void openAttachedPopupMenu(View v) {
		// Image, audio and video hand off to the attaching screen with their type, drawing opens
		// the drawing screen, and location is sent at once with the current coordinates.
		PopupMenu popupMenu = new PopupMenu(this, v);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean isHandled = true;
				if (item.getItemId() == R.id.attach_image) {
					Intent intent = new Intent(XMPPConversationActivity.this, XmppAttachingActivity.class);
					intent.putExtra(BasePicoActivity.JID, contact.getJID());
					intent.putExtra("ATTACHMENT_TYPE", ContentType.IMAGE.toString());
					startActivity(intent);
				} else if (item.getItemId() == R.id.attach_location) {
					final Location location = CSUtils.getLocation(XMPPConversationActivity.this);
					// No fix available means nothing is sent and the user is told so.
					if (location != null) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								ContentSharingMessage.ContentSharingMessageDetails details = new ContentSharingMessage.ContentSharingMessageDetails(location.getLatitude(), location
										.getLongitude());
								XMPPAdapter.getInstance().sendMessage(contact.getJID(), "", contact.isGroup, details);
							}
						}).start();
					} else {
						GUIUtils.createToast(XMPPConversationActivity.this, getString(R.string.location_error));
					}
				} else if (item.getItemId() == R.id.attach_audio) {
					Intent intent = new Intent(XMPPConversationActivity.this, XmppAttachingActivity.class);
					intent.putExtra(BasePicoActivity.JID, contact.getJID());
					intent.putExtra("ATTACHMENT_TYPE", ContentType.AUDIO.toString());
					startActivity(intent);
				} else if (item.getItemId() == R.id.attach_video) {
					Intent intent = new Intent(XMPPConversationActivity.this, XmppAttachingActivity.class);
					intent.putExtra(BasePicoActivity.JID, contact.getJID());
					intent.putExtra("ATTACHMENT_TYPE", ContentType.VIDEO.toString());
					startActivity(intent);
				} else if (item.getItemId() == R.id.attach_draw) {
					Intent intent = new Intent(XMPPConversationActivity.this, DrawingActivity.class);
					intent.putExtra(BasePicoActivity.JID, contact.getJID());
					startActivity(intent);
				} else {
					isHandled = false;
				}
				return isHandled;
			}
		});
		popupMenu.inflate(R.menu.xmpp_attached_menu);
		popupMenu.show();
		// Hides the third item of the inflated menu after it is shown.
		popupMenu.getMenu().getItem(2).setVisible(false);
	}

	/**
	 * set audio layout visibility and actions
	 * 
	 * @param message
	 *            - relevant message
	 * @param visible
	 */
	private void setAudioLayout(final XMPPMessage message, boolean visible) {
		// When visible, message must be non-null; it marks that message as playing in the adapter
		// and replaces any earlier player. The bar is shown only if the clip's file URI still
		// exists.
		final LinearLayout audioLayout = (LinearLayout) findViewById(R.id.conversation_audio_layout);
		if (visible) {
			mla.setPlayingAudioMessageId(message.recordId);

			// set buttons

			final ImageView btn = (ImageView) findViewById(R.id.audio_btn);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The icon is chosen from the state before the startPlaying call.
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

			final ImageView cancle = (ImageView) findViewById(R.id.audio_cancle);
			cancle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					audioLayout.setVisibility(View.GONE);
					// -1 clears the playing mark in the list.
					mla.setPlayingAudioMessageId(-1);
					finishAudioPlayer();
				}
			});

			// set seekbar and time duration

			final TextView timeTv = (TextView) findViewById(R.id.audio_duration);
			final SeekBar seekBar = (SeekBar) findViewById(R.id.audio_seekbar);
			CSAudioPlayer.AudioPlayerCallBack callBack = new CSAudioPlayer.AudioPlayerCallBack() {
				@Override
				public void onUpdate(final MediaPlayer mediaPlayer) {
					// Player updates are moved onto the UI thread; the seek bar works in
					// milliseconds while the label shows whole seconds, and errors reading the
					// player are ignored.
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								int position = mediaPlayer.getCurrentPosition();
								seekBar.setProgress(position);
								String time = CSUtils.getRecordingTimerStr(position / 1000);
								timeTv.setText(time);
							} catch (Throwable e) {
							}
						}
					});
				}
				@Override
				public void onSeekUpdate(int progress) {
					String time = CSUtils.getRecordingTimerStr(progress / 1000);
					timeTv.setText(time);
				}
			};

			if (audioPlayer != null) {
				// Stops the earlier clip before the new player is made so that only one plays.
				audioPlayer.stopPlaying();
			}

			CSObject csObject = XMPPAttachedMessageTable.getInstance().getMessages(message.recordId);
			if (CSUtils.isUriExists(csObject.getContentURI())) {
				audioPlayer = new CSAudioPlayer(this, csObject.getContentURI(), message.recordId, callBack);
				audioPlayer.setSeekBar(seekBar);
				audioPlayer.startPlaying();
				btn.setImageResource(R.drawable.call_button_pause);
				audioLayout.setVisibility(View.VISIBLE);
			} else {
				audioLayout.setVisibility(View.GONE);
			}
		} else {
			audioLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Safe to call repeatedly: it only acts while a player exists, then nulls it and hides the
	 * bar.
	 */
	private void finishAudioPlayer() {
		if (audioPlayer != null) {
			audioPlayer.stopPlaying();
			audioPlayer = null;
			((LinearLayout) findViewById(R.id.conversation_audio_layout)).setVisibility(View.GONE);
		}
	}

	private CSHandler.CSProgressesChangedListener progressesChangedListener = new CSHandler.CSProgressesChangedListener() {
		public void onChange(final Map<Integer, Integer> progresses) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// While the contact picker shows there is no list yet; the map is kept, so the
					// first update after the list is made shows the progress.
					if (mla != null) {
						// The map is cleared after each use, so every update applies only the
						// progress reported since the last one.
						mla.refreshProgressBars(progresses);
						CSHandler.clearProgressMap();
					}
				}
			});
		}
	};

	/**
	 * With cmms_phone_design on, a one-to-one name that differs from the JID's number part becomes
	 * "name(number)".
	 */
	private String getName() {
		String name = contact.getName();
		if (PicoUtils.getStringBoolean(R.string.cmms_phone_design) && !contact.isGroup) {
			String phoneNumber = XMPPAdapter.getInstance().getNameFromJid(contact.getJID());
			if (!name.equals(phoneNumber)) {
				name = name + "(" + phoneNumber + ")";
			}
		}
		return name;
	}

	/**
	 * Asks the server for the contact's idle time off the UI thread and turns it into a last-seen
	 * time.
	 */
	private class LastSeenTask extends AsyncTask<Void, Void, Void> {
		private LastActivity lastActivity;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Any error leaves lastActivity null, and onPostExecute then does nothing.
				lastActivity = XMPPAdapter.getInstance().getLastActivity(contact.getJID());
			} catch (Throwable e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (lastActivity != null) {
				long idleTime = lastActivity.getIdleTime();
				// Idle time is in seconds; an idle time of 120 gives now minus 120000 ms.
				long lastSeenDate = System.currentTimeMillis() - 1000l * idleTime;
				long time = XMPPContactsTable.getInstance().getLastSeen(contact.getJID());

				// Only a newer time than the stored one is saved and shown.
				if (lastSeenDate > time) {
					XMPPContactsTable.getInstance().setLastSeen(contact.getJID(), lastSeenDate);
					setLastSeenMsg();
				}
			}
		}
	}
}
