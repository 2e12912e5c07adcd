/*
 * Turns a conversation's XMPP messages into list rows for a chat screen. makeHolders flattens the
 * messages into MessageListHolder entries: it inserts date headers, marks room notices, and groups
 * consecutive incoming messages from one contact into TOP, MIDDLE and BOTTOM runs that share one
 * measured bubble width. getView inflates or recycles a row and, through ViewHolder.isOutgoing,
 * picks the incoming or outgoing copy of each view. It then fills in times, linkified text,
 * delivery icons, attachments and the selection background. Click listeners and rendering share
 * the selection list and the long-click mode flag. Callers push audio progress and the playing
 * record id, and each push redraws every row.
 */
package com.oblezo.android.pico.xmpp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.CSHandler;
import com.oblezo.android.pico.contentsharing.CSObject;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.mvutil.GeneralUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each row is backed by a MessageListHolder rather than directly by an XMPPMessage, so date
 * headers can sit between messages.
 */
public class XMPPMessageListAdapter extends BaseAdapter {

	private static final int BODY_FONT_SIZE = 15;
	private static final int TIME_FONT_SIZE = 10;
	/**
	 * Appended to every measured body string as padding, so the bubble is a little wider than the
	 * text itself.
	 */
	private static final String GAP_STR = "AAAA";
	/**
	 * Sample text measured once at TIME_FONT_SIZE; its width is the room reserved for the
	 * timestamp in every grouped bubble.
	 */
	private static final String TINE_SIZE_STR = "AAAAAAAA";
	/**
	 * Contact name that marks a group-chat message as a room notice instead of a member's message.
	 */
	public static final String ROOM_ADMIN = "ROOM_ADMIN";
	private final Activity context;
	/**
	 * Display width in pixels, refreshed on each makeHolders call; it caps grouped bubble widths
	 * and scales attached images.
	 */
	private int maxWidth;
	/**
	 * Paint at BODY_FONT_SIZE, used by calculateLenth to measure message bodies and sender names.
	 */
	private Paint paint;
	private MessageLongClick messageLongClick;
	/**
	 * Messages chosen in selection mode, kept in createTime order by the click listener.
	 */
	private List<XMPPMessage> selectedMessages = new ArrayList<XMPPMessage>();
	/**
	 * True while selection mode is active; long-click enters it and clearSelectedMessages leaves
	 * it.
	 */
	private boolean longClickState;
	private List<MessageListHolder> holders;
	/**
	 * Record id of the audio message whose play icon shows the speaker image; it stays -1 until
	 * setPlayingAudioMessageId is called.
	 */
	private int currentPlayingAudioMessageId = -1;
	/**
	 * Audio download or playback progress by record id, on a 0 to 100 scale; null until
	 * refreshProgressBars is called.
	 */
	private Map<Integer, Integer> progressBarsIds;
	private Pattern linkPattern;
	/**
	 * Pixel width of TINE_SIZE_STR at the time font size, added to every body width in
	 * setWidthToGroup.
	 */
	int timeSize;

	/**
	 * DATE and ROOM rows show only the notify text. Outgoing and attached messages are always
	 * SINGLE. TOP, MIDDLE and BOTTOM mark positions in a run of incoming messages from one
	 * contact.
	 */
	private enum MessageListHolderStatus { DATE, SINGLE, TOP, MIDDLE, BOTTOM, ROOM };

	/**
	 * Callbacks to the hosting screen: onClick on entering selection mode or emptying the
	 * selection, onReClick after each change that leaves items selected, and onAudioClick from an
	 * audio play button.
	 */
	public static interface MessageLongClick {
		void onClick();
		void onReClick();
		void onAudioClick(XMPPMessage message);
		
	}

	/**
	 * paint and timeSize must be set before makeHolders, because setWidthToGroup measures text
	 * with paint and adds timeSize while the holders are built.
	 */
	public XMPPMessageListAdapter(Activity context, List<XMPPMessage> message_list, MessageLongClick messageLongClick) {
		super();
		this.context = context;
		this.messageLongClick = messageLongClick;
		String regex = "\\(?\\b(https?://|www[.])[-A-Za-z0-9+&amp;@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&amp;@#/%=~_()|]";
		linkPattern = Pattern.compile(regex);
		paint = getPaint(BODY_FONT_SIZE);
		timeSize = getTimeSize();
		holders = makeHolders(message_list);
	}

	/**
	 * A null list keeps the current holders but still triggers a redraw.
	 */
	public void setListItems(List<XMPPMessage> list) {
		if (list != null) {
			holders = makeHolders(list);
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return holders.size();
	}

	@Override
	public Object getItem(int position) {
		return holders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final MessageListHolder holder = holders.get(position);
		final XMPPMessage message = holder.message;
		final ViewHolder viewHolder;
		// The first bind inflates the row and caches every child lookup in a ViewHolder stored as
		// the tag, so recycled rows skip findViewById.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.xmpp_conversation_row, parent, false);
			viewHolder.progressBarIncoming = (ProgressBar)convertView.findViewById(R.id.progressBar_incoming);
			viewHolder.progressBarOutgoing = (ProgressBar)convertView.findViewById(R.id.progressBar_outgoing);
			viewHolder.audioDurationIncoming = (TextView)convertView.findViewById(R.id.audio_duration_incoming);
			viewHolder.audioDurationOutgoing = (TextView)convertView.findViewById(R.id.audio_duration_outgoing);
			viewHolder.audioPlayIncoming = (ImageView)convertView.findViewById(R.id.audio_play_incoming);
			viewHolder.audioPlayOutgoing = (ImageView)convertView.findViewById(R.id.audio_play_outgoing);
			viewHolder.audioLayoutIncoming = (LinearLayout)convertView.findViewById(R.id.layout_audio_incoming);
			viewHolder.audioLayoutOutgoing = (LinearLayout)convertView.findViewById(R.id.layout_audio_outgoing);
			viewHolder.chatContentImageOutgoing = (LinearLayout)convertView.findViewById(R.id.outgoing_chat_content);
			viewHolder.chatContentIncoming = (LinearLayout)convertView.findViewById(R.id.incoming_chat_content);
			viewHolder.attachedImageIncoming = (ImageView)convertView.findViewById(R.id.attached_image_incoming);
			viewHolder.attachedImageOutgoing = (ImageView)convertView.findViewById(R.id.attached_image_outgoing);
			viewHolder.timeTv = (TextView)convertView.findViewById(R.id.conversation_row_time_tv);
			viewHolder.messageTv = (TextView)convertView.findViewById(R.id.conversation_row_message_tv);
			viewHolder.timeTvOutgoing = (TextView)convertView.findViewById(R.id.conversation_row_time_tv_outgoing);
			viewHolder.messageTvOutgoing = (TextView)convertView.findViewById(R.id.conversation_row_message_tv_outgoing);
			viewHolder.notifyTv = (TextView)convertView.findViewById(R.id.notifing_text);
			viewHolder.nameTv = (TextView)convertView.findViewById(R.id.conversation_row_contact_name_tv);
			viewHolder.recived = (ImageView)convertView.findViewById(R.id.recived_icon);
			viewHolder.layoutIncoming = (LinearLayout)convertView.findViewById(R.id.layout_bobble);
			viewHolder.layoutOutgoing = (LinearLayout)convertView.findViewById(R.id.layout_outgoing);
			viewHolder.layoutNotify = (LinearLayout)convertView.findViewById(R.id.layout_notify);
			viewHolder.layoutFrame = (LinearLayout)convertView.findViewById(R.id.layout_frame);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// Must be set before any ViewHolder getter is used in this bind. Date headers have no
		// message, so they count as incoming.
		viewHolder.isOutgoing =  (holder.message != null) ?holder.message.isOutgoing : false;
		
		setMainLayout(viewHolder, holder);

		
		if (holder.status == MessageListHolderStatus.DATE) {
			setTypeDateMessage(convertView, viewHolder, holder);
		} else if (holder.status ==  MessageListHolderStatus.ROOM) {
			setTypeRoomMessage(convertView, viewHolder, holder);
		}	else {//message
			// Message rows only, because DATE and ROOM holders carry no message for these steps to
			// read.
			setLayoutSize(viewHolder, holder);
			
			if (message.isAttached) {
				handleAttached(viewHolder, holder);
			} else {
				// A recycled row may still show an earlier row's progress bar, audio controls or
				// image, so plain messages reset all three.
				viewHolder.getProgressBar().setVisibility(View.GONE);
				viewHolder.getAudioLayout().setVisibility(View.GONE);
				viewHolder.getAttachedImage().setImageDrawable(null);
			}
			
			setFileds(convertView, viewHolder, holder);
		}
		// Runs last so the selection drawables replace the bubble backgrounds that setMainLayout
		// assigned earlier in this bind.
		boolean boolSelectedIndex = holder.message != null && selectedMessages.contains(holder.message) ? true :false;
		setBackground(holder, viewHolder, (boolSelectedIndex));

		return convertView;
	}



	/**
	 * Selected rows get a tinted frame plus the selected version of their bubble. Unselected rows
	 * clear the frame and restore the normal bubble. The incoming bubble depends on run position,
	 * and DATE and ROOM rows leave the bubble unchanged.
	 */
	private void setBackground(MessageListHolder holder, ViewHolder viewHolder, boolean selectedIndex) {
		if (selectedIndex) {
			// The color resource is read as a string and parsed, so it must resolve to a format
			// Color.parseColor accepts.
			viewHolder.layoutFrame.setBackgroundColor(Color.parseColor(context.getString(R.color.conversation_selected_message_color)));
			if (viewHolder.isOutgoing) {
				viewHolder.layoutOutgoing.setBackgroundResource(R.drawable.bubble_outgoing_selected);
			} else {
				switch (holder.status) {
				case SINGLE:
					viewHolder.layoutIncoming.setBackgroundResource(R.drawable.bubble_incoming_selected);
					break;
				case TOP:
					viewHolder.layoutIncoming.setBackgroundResource(R.drawable.bubble_incoming_top_selected);
					break;
				case MIDDLE:
					viewHolder.layoutIncoming.setBackgroundResource(R.drawable.bubble_incoming_middle_selected);
					break;
				case BOTTOM:
					viewHolder.layoutIncoming.setBackgroundResource(R.drawable.bubble_incoming_bottom_selected);
					break;
				default:
					break;
				}
			}
		} else {
			// View.setBackground only exists from Jelly Bean on, so older devices use
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				viewHolder.layoutFrame.setBackgroundDrawable(null);
			} else {
				viewHolder.layoutFrame.setBackground(null);
			}
			if (viewHolder.isOutgoing) {
				viewHolder.layoutOutgoing.setBackgroundResource(R.drawable.bubble_outgoing);
			} else {
				switch (holder.status) {
				case SINGLE:
					viewHolder.layoutIncoming.setBackgroundResource(R.drawable.bubble_incoming);
					break;
				case TOP:
					viewHolder.layoutIncoming.setBackgroundResource(R.drawable.bubble_incoming_top);
					break;
				case MIDDLE:
					viewHolder.layoutIncoming.setBackgroundResource(R.drawable.bubble_incoming_middle);
					break;
				case BOTTOM:
					viewHolder.layoutIncoming.setBackgroundResource(R.drawable.bubble_incoming_bottom);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * In group chats a ROOM_ADMIN sender shows the localized room title. Other senders are looked
	 * up by turning message.contact into a JID and asking XMPPAdapter for its MUC name. One-to-one
	 * chats use contactName as is.
	 */
	private String getName(XMPPMessage message) {
		String name = message.contactName;
		if (message.isGroupChat) {
			if (name.equals(ROOM_ADMIN)) {
				name = AndroidAdapter.getContext().getString(R.string.room_title);
			} else {
				String jid = XMPPAdapter.getInstance().getJidFromResource(message.contact);
				name = XMPPAdapter.getInstance().getMucName(jid);
			}
		}
		return name;
	}

	/**
	 * Returns the adapter's own list object, so the caller sees later changes to the selection.
	 */
	public List<XMPPMessage> getSelectedMessages() {
		return selectedMessages;
	}

	/**
	 * Does not call notifyDataSetChanged, so rows keep their selected background until the list is
	 * redrawn.
	 */
	public void clearSelectedMessages() {
		longClickState = false;
		selectedMessages.clear();
	}

	/**
	 * One pass in list order that tracks the previous date, status and writer. endGroup is called
	 * before each break so it can rewrite the last holder already added. For incoming messages
	 * from A, A, A and then B: TOP, MIDDLE, MIDDLE, then B's arrival makes the third BOTTOM and
	 * sizes the run, and the final endGroup turns B's TOP into SINGLE.
	 */
	private List<MessageListHolder> makeHolders(List<XMPPMessage> messageList) {
		List<MessageListHolder> holders = new ArrayList<MessageListHolder>();
		String currentDate = getDateStr(System.currentTimeMillis());
		String today = context.getString(R.string.today_title);
		String prevDate = null;
		MessageListHolderStatus prevStatus = null;
		String prevWriter = null;
		maxWidth = getMaxWidth();
		List<MessageListHolder> group = new ArrayList<MessageListHolder>();
		for (XMPPMessage message : messageList) {
			MessageListHolderStatus status;
			String dateStr = getDateStr(message.createTime);
			// A header is added when the day string differs from the previous header's. Once
			// prevDate holds the same today string object, this stays false, so messages after the
			// today header add no more headers.
			if (!dateStr.equals(prevDate) && (prevDate == null || prevDate != today)) {
				status = MessageListHolderStatus.DATE;
				if (dateStr.equals(currentDate)) {
					dateStr = today;
				}
				// Closes any open run before the header is added, because endGroup rewrites the
				// last holder in the list.
				endGroup(holders, prevStatus, group, maxWidth);
				holders.add(new MessageListHolder(status, dateStr));
				prevDate = dateStr;
				prevStatus = status;
				// Clearing the writer makes the first message after a header start a new run even
				// if the sender is unchanged.
				prevWriter = null;
			}
			// Outgoing and attached messages always stand alone. They close any open run and reset
			// prevWriter, so the next incoming message starts a fresh TOP.
			if (message.isOutgoing || message.isAttached) {
				status = MessageListHolderStatus.SINGLE;
				prevWriter = null;
				endGroup(holders, prevStatus, group, maxWidth);
			} else if (message.isGroupChat && message.contactName.equals(ROOM_ADMIN)) {
				status = MessageListHolderStatus.ROOM;
				prevWriter = null;
				endGroup(holders, prevStatus, group, maxWidth);
			} else {
				String writer = message.contact;
				// Same contact as the previous incoming message continues the run. A different one
				// closes the old run and starts a new TOP.
				if (writer.equals(prevWriter)) {
					status = MessageListHolderStatus.MIDDLE;
				} else {
					endGroup(holders, prevStatus, group, maxWidth);
					status = MessageListHolderStatus.TOP;
				}
				prevWriter = writer;
			}
			prevStatus = status;
			MessageListHolder holder = new MessageListHolder(status, message);
			// Only incoming holders join group, which setWidthToGroup sizes. endGroup empties it
			// at every break.
			if (!message.isOutgoing) {
				group.add(holder);
			}
			holders.add(holder);
		}
		// Closes the run still open at the end of the list.
		endGroup(holders, prevStatus, group, maxWidth);
		return holders;
	}
	
	private Paint getPaint(int size) {
		Paint paint = new Paint();
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTypeface(Typeface.DEFAULT);
		// Converts the size from dp to pixels for the current screen density, so measurements
		// scale with the display.
		int txtSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, context.getResources().getDisplayMetrics());
		paint.setTextSize(txtSize);
		return paint;
	}

	/**
	 * Measures text plus GAP_STR at the body paint. left plus width is the right edge of the text
	 * bounds, which is the width returned.
	 */
	private int calculateLenth(String text) {
		text += GAP_STR;
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		int width = bounds.left + bounds.width();
		return width;
	}

	private class MessageListHolder {

		public MessageListHolderStatus status;
		public String dateStr;
		public XMPPMessage message;
		public int layoutLenth;

		public MessageListHolder(MessageListHolderStatus status, XMPPMessage message) {
			this.status = status;
			this.message = message;
		}

		public MessageListHolder(MessageListHolderStatus status, String dateStr) {
			this.status = status;
			this.dateStr = dateStr;
		}
	}
	
	/**
	 * Acts only on the holder added last. A TOP alone becomes SINGLE and keeps layoutLenth 0,
	 * since SINGLE rows use wrap_content. A run that ended on MIDDLE gets BOTTOM and a shared
	 * width. The group is always cleared, even when holders is empty.
	 */
	private void endGroup(List<MessageListHolder> holders, MessageListHolderStatus prevStatus, List<MessageListHolder> group, int maxWidth) {
		if (!holders.isEmpty()) {
			if (prevStatus != null && prevStatus ==  MessageListHolderStatus.TOP) {
				holders.get(holders.size() - 1).status =  MessageListHolderStatus.SINGLE;
			} else if (prevStatus != null && prevStatus ==  MessageListHolderStatus.MIDDLE) {
				holders.get(holders.size() - 1).status =  MessageListHolderStatus.BOTTOM;
				setWidthToGroup(group, maxWidth);
			}
		}
		group.clear();
	}

	/**
	 * The width is the widest body plus timeSize in the run, or the sender name's width in group
	 * chats if that is larger. Every holder in the run gets this width so the stacked bubbles line
	 * up. A result above maxWidth becomes maxWidth minus 10 pixels.
	 */
	private void setWidthToGroup(List<MessageListHolder> group, int maxWidth) {
		int width = 0;
		if (!group.isEmpty()) {
			int nameSize = 0;
			if (group.get(0).message.isGroupChat) {
				nameSize = calculateLenth(getName(group.get(0).message));
			}
			for (MessageListHolder holder : group) {
				int tmpSize = calculateLenth(holder.message.body) + timeSize; 
				if (tmpSize > width) {
					width = tmpSize;
				}
				if (nameSize > width) {
					width = nameSize;
				}
			}
			if (width > maxWidth) {
				width = maxWidth - 10;
			}
			for (MessageListHolder holder : group) {
				holder.layoutLenth = width;
			}
		}
	}

	/**
	 * Uses the device's default time zone and English month names, giving month, space, day,
	 * comma, year. The day string therefore changes at local midnight.
	 */
	private String getDateStr(long time) {
		Date date = new Date(time);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		String month = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int year = calendar.get(Calendar.YEAR);
		String dateStr = month + " " + day + ", " + year;
		return dateStr;
	}

	private int getMaxWidth() {
		Display display = context.getWindowManager().getDefaultDisplay();
		return display.getWidth();
	}
	
	private int getTimeSize() {
		Paint paint = getPaint(TIME_FONT_SIZE);
		Rect timeBounds = new Rect();
		paint.getTextBounds(TINE_SIZE_STR, 0, TINE_SIZE_STR.length(), timeBounds);
		int timeWidth = timeBounds.left + timeBounds.width();
		return timeWidth;
	}
	
	/**
	 * Splits the body on single spaces and makes each word that passes isLink or isPhoneNumber
	 * clickable. indexOf places the span at the first occurrence of that word. A link word opens a
	 * view intent and a number word goes to PicoUtils.startCalling.
	 */
	private void setLink(TextView tv, String message) {
		String[] words = message.split(" ");
		tv.setClickable(true);
		final String finalMessage = message;
		SpannableString ss = new SpannableString(message);
		for (final String word : words) {
			if (isLink(word) || isPhoneNumber(word)) {
				int start = finalMessage.indexOf(word);
				int end = start + word.length();
				ClickableSpan myClickableSpan = new ClickableSpan() {

					@Override
					public void onClick(View widget) {
						try {
							if (isLink(word)) {
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fixUrl(word)));
								context.startActivity(browserIntent);
							} else {
								PicoUtils.startCalling(context, word);
							}
						} catch (Exception e) {
							Log.e("aaa","error",e);
						}
					}
				};
				// LinkMovementMethod is what passes touches on the TextView to the ClickableSpans.
				tv.setMovementMethod(LinkMovementMethod.getInstance());
				ss.setSpan(myClickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		tv.setText(ss, TextView.BufferType.SPANNABLE);
	}

	/**
	 * find() may match only part of a word, so the word counts as a link only when the match is as
	 * long as the whole word.
	 */
	private boolean isLink(String text) {
		boolean linked = false;
		
		Matcher m = linkPattern.matcher(text);
		if (m.find()) {
		    String urlStr = m.group();
		    if (urlStr != null && urlStr.length() == text.length()) {
		    	linked = true;
		    }
		}
		return linked;
	}
	
	/**
	 * Needs at least four characters. All-digit words qualify at that length. Words starting with
	 * + need more than eight characters, and words starting with * need more than four. Only the
	 * first character is checked for the last two cases.
	 */
	private boolean isPhoneNumber(String text) {
		boolean phone = false;
		if (text.length() >= 4) {
			if (text.matches("[0-9]+")) {
				phone = true; 
			} else if (text.startsWith("+")) {
				if (text.length() > 8) {
					phone = true;
				}
			}  else if (text.startsWith("*")) {
				if (text.length() > 4) {
					phone = true;
				}
			}
		}
		return phone;
	}

	private String fixUrl(String url) {
		if (!url.startsWith("http://") && !url.startsWith("https://"))
			return "http://" + url;
		return url;
	}
	
	/**
	 * Starts at 400 by 400 pixels. For a local image, cs.info holds width@height, and both sides
	 * shrink by 1.25 until the height is at most 400 and the width at most four fifths of
	 * maxWidth. Example with maxWidth 1080 (limit 864) and 1600@1200: 1280x960, 1024x768, 819x614,
	 * 655x491, 524x392, then it stops.
	 */
	private void setImageSize(ImageView imageView, CSObject cs) {
		int width = 400;
		int height = 400;
		if (cs != null && cs.getContentURI() != null && cs.info != null) {
			String[] info = cs.info.split("@");
			width = Integer.parseInt(info[0]);
			height = Integer.parseInt(info[1]);
			// Integer division, so with maxWidth 1080 the limit is 1080 minus 216, or 864.
			int max = maxWidth - (maxWidth / 5);
			while (height > 400 || width > max) {
				height = (int)(height / 1.25f);
				width = (int)(width / 1.25f);
			}
		}
		imageView.getLayoutParams().width = width;
		imageView.getLayoutParams().height = height;
	}
	
	/**
	 * Sets which of the three row layouts is visible and the frame padding. Grouped incoming rows
	 * drop the padding between bubbles: TOP keeps only top padding, MIDDLE none and BOTTOM only
	 * bottom padding, so a run reads as one block.
	 */
	private void setMainLayout(ViewHolder viewHolder, MessageListHolder holder) {
		final XMPPMessage message = holder.message;
		
		if (holder.status == MessageListHolderStatus.DATE || holder.status ==  MessageListHolderStatus.ROOM) {
			viewHolder.layoutIncoming.setVisibility(View.GONE);
			viewHolder.layoutOutgoing.setVisibility(View.GONE);
			viewHolder.layoutNotify.setVisibility(View.VISIBLE);
			viewHolder.layoutFrame.setPadding(0, 10, 0, 10);
		} else if (message.isOutgoing) {
			viewHolder.attachedImageIncoming.setVisibility(View.GONE);
			viewHolder.layoutIncoming.setVisibility(View.GONE);
			viewHolder.layoutOutgoing.setVisibility(View.VISIBLE);
			viewHolder.layoutNotify.setVisibility(View.GONE);
			if (!message.isAttached) {
				viewHolder.attachedImageOutgoing.setVisibility(View.GONE);
			} else {
				viewHolder.attachedImageOutgoing.setVisibility(View.VISIBLE);
				
			}
			viewHolder.layoutFrame.setPadding(0, 10, 0, 10);
		} else {
			viewHolder.layoutIncoming.setVisibility(View.VISIBLE);
			viewHolder.attachedImageOutgoing.setVisibility(View.GONE);
			if (!message.isAttached) {
				viewHolder.attachedImageIncoming.setVisibility(View.GONE);
			} else {
				viewHolder.attachedImageIncoming.setVisibility(View.VISIBLE);
				
			}
			viewHolder.layoutOutgoing.setVisibility(View.GONE);
			viewHolder.layoutNotify.setVisibility(View.GONE);
			switch (holder.status) {
			case SINGLE:
				// Later in the same bind, setBackground replaces this with bubble_incoming for
				// incoming rows.
				viewHolder.layoutIncoming.setBackgroundResource(R.drawable.bg_chat_in);
				viewHolder.layoutFrame.setPadding(0, 10, 0, 10);
				break;
			case TOP:
				viewHolder.layoutIncoming.setBackgroundResource(R.drawable.bubble_incoming_top);
				viewHolder.layoutFrame.setPadding(0, 10, 0, 0);
				break;
			case MIDDLE:
				viewHolder.layoutIncoming.setBackgroundResource(R.drawable.bubble_incoming_middle);
				viewHolder.layoutFrame.setPadding(0, 0, 0, 0);
				break;
			case BOTTOM:
				viewHolder.layoutIncoming.setBackgroundResource(R.drawable.bubble_incoming_bottom);
				viewHolder.layoutFrame.setPadding(0, 0, 0, 10);
				break;

			default:
				break;
			}
		}
	}
	
	private void setTypeDateMessage(View v, ViewHolder viewHolder, MessageListHolder holder) {
		viewHolder.notifyTv.setText(holder.dateStr);
		// A recycled row may still hold listeners from a message row, so header rows clear them.
		v.setOnLongClickListener(null);
		v.setOnClickListener(null);
	}
	
	private void setTypeRoomMessage(View v, ViewHolder viewHolder, MessageListHolder holder) {
		viewHolder.notifyTv.setText(holder.message.body);
		v.setOnLongClickListener(null);
		v.setOnClickListener(null);
	}
	
	private void setFileds(View v, final ViewHolder viewHolder,final MessageListHolder holder) {
		final XMPPMessage message = holder.message;
		setLink(viewHolder.getMessageTv(), message.body);
		if (message.isOutgoing) {
			// Shows the delivery state from isRecived values 0 to 3. Any other value leaves the
			// icon the recycled row already had.
			switch (message.isRecived) {
				case 0:
					viewHolder.recived.setImageResource(R.drawable.ic_sending_failed);
					break;
				case 1:
					viewHolder.recived.setImageResource(R.drawable.ic_sent_message);
					break;
				case 2:
					viewHolder.recived.setImageResource(R.drawable.ic_sent_seen_message);
					break;
				case 3:
					viewHolder.recived.setImageResource(R.drawable.ic_received_message);
					break;
			}
		} else if (holder.message.isGroupChat && (holder.status == MessageListHolderStatus.SINGLE || holder.status == MessageListHolderStatus.TOP)) {
			viewHolder.nameTv.setVisibility(View.VISIBLE);
			viewHolder.nameTv.setTextSize(15);
			viewHolder.nameTv.setText(getName(message));
		} else {
			viewHolder.nameTv.setVisibility(View.GONE);
		}
		
		OnLongClickListener onLong = new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// A long-click in selection mode changes nothing. Outside it, the long-click
				// starts a new selection holding just this message.
				if (!longClickState) {
					selectedMessages.clear();
					longClickState = true;
					selectedMessages.add(holder.message);
					setBackground(holder, viewHolder, true);
					messageLongClick.onClick();
				}
				return true;
			}
		};
		v.setOnLongClickListener(onLong);
		// Set on the TextView too, because its clickable spans and listeners would otherwise take
		// the touch from the row.
		viewHolder.getMessageTv().setOnLongClickListener(onLong);

		OnClickListener onClick = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (longClickState) {
					if (!selectedMessages.contains(holder.message)) {
						// keep the selection ordered by creation time
						int index = 0;
						// Stops after the last element whose createTime is not later. With
						// selected times 10, 20 and 30, a new 20 goes to index 2, after the
						// existing 20.
						while (index < selectedMessages.size() && selectedMessages.get(index).createTime <= holder.message.createTime) {
							index++;
						}
						selectedMessages.add(index, holder.message);
						setBackground(holder, viewHolder, true);
					} else {
						selectedMessages.remove(holder.message);
						setBackground(holder, viewHolder, false);
						// An empty selection reports through onClick again, but longClickState
						// stays true until clearSelectedMessages.
						if (selectedMessages.isEmpty()) {
							messageLongClick.onClick();
						}
					}
					
					if (!selectedMessages.isEmpty()) {
						messageLongClick.onReClick();
					}
				} else if (message.isAttached){
					ContentSharingMessage.ContentSharingMessageDetails cs = message.getContent();
					if (cs.getDescription() == ContentType.LOCATION) {
						double[] location = cs.getLocation();
						double latitude = location[0];
						double longitude = location[1];
						// Locale.ENGLISH keeps a dot as the decimal separator in the geo URI on
						// any device locale.
						String uri = String.format(Locale.ENGLISH, "geo:%f,%f", latitude, longitude);
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
								Uri.parse(uri));
								context.startActivity(intent);
					} else {
					
						// Without a local content URI, a content request goes through CSHandler,
						// but only when an access token is stored. A local image whose URI still
						// resolves opens in an external viewer. Other types do nothing here.
						CSObject csObject = XMPPAttachedMessageTable.getInstance().getMessages(message.recordId);
						if (csObject.getContentURI() == null) {
							if (csObject.accessToken != null) {
								CSHandler.getInstanec().getTunmnail(cs.getContentId(), cs.getAccessToken(), message.recordId, cs.getDescription(), message.conversationId);
							}
						} else if (CSUtils.isUriExists(csObject.getContentURI()) && csObject.type == ContentType.IMAGE) {
							context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, csObject.getContentURI()));
						}
					}
				}
			}
		};
		viewHolder.getMessageTv().setOnClickListener(onClick);
		v.setOnClickListener(onClick);
	}
	
	/**
	 * cs.info means different things by content type. Audio rows read it as milliseconds, and
	 * image rows, through setImageSize, as width@height.
	 */
	private void handleAttached(ViewHolder viewHolder,final MessageListHolder holder) {
		final XMPPMessage message = holder.message;
		CSObject cs = XMPPAttachedMessageTable.getInstance().getMessages(message.recordId);
		ContentType type = message.getContent().getDescription();
		if (type == ContentType.LOCATION) {
			viewHolder.getAttachedImage().setBackgroundResource(R.drawable.hold);
			viewHolder.getAttachedImage().setImageResource(R.drawable.transparent);
			setImageSize(viewHolder.getAttachedImage(),null);
			viewHolder.getAudioLayout().setVisibility(View.GONE);
			viewHolder.getProgressBar().setVisibility(View.GONE);
		} else if (type == ContentType.AUDIO_RECORDING || type == ContentType.AUDIO) {
			// A progress bar shows only for record ids currently in progressBarsIds.
			if (progressBarsIds != null && progressBarsIds.containsKey(message.recordId)) {
				viewHolder.getProgressBar().setMax(100);
				viewHolder.getProgressBar().setVisibility(View.VISIBLE);
				viewHolder.getProgressBar().setProgress(progressBarsIds.get(message.recordId));
			} else {
				viewHolder.getProgressBar().setVisibility(View.GONE);
			}
			viewHolder.getAttachedImage().setVisibility(View.GONE);
			viewHolder.getAudioLayout().setVisibility(View.VISIBLE);
			// The speaker icon marks the message whose record id matches
			// currentPlayingAudioMessageId.
			if (message.recordId == currentPlayingAudioMessageId) {
				viewHolder.getAudioPlay().setImageResource(R.drawable.incall_icon_speaker);
			} else {
				viewHolder.getAudioPlay().setImageResource(R.drawable.indicator_red_off);
			}
			viewHolder.getAudioPlay().setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					messageLongClick.onAudioClick(message);
				}
			});
			String time;
			if (cs.info == null) {
				time = "";
			} else {
				// Converts milliseconds to whole seconds, so "65000" passes 65 to
				// getRecordingTimerStr.
				time = CSUtils.getRecordingTimerStr(Integer.parseInt(cs.info) / 1000);
			}
			viewHolder.getAudioDuration().setText(time);
		} else {
			viewHolder.getProgressBar().setVisibility(View.GONE);
			viewHolder.getAudioLayout().setVisibility(View.GONE);
			// Without the local file, the stored thumbnail bytes are decoded if present, otherwise
			// a placeholder is shown, and the size is the default 400 by 400.
			if (!CSUtils.isUriExists(cs.getContentURI())) {
				byte[] thumbnail = cs.getThumbnail();
				if (thumbnail != null) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
					viewHolder.getAttachedImage().setImageBitmap(bitmap);
				} else {
					viewHolder.getAttachedImage().setBackgroundResource(R.drawable.mute);
					viewHolder.getAttachedImage().setImageResource(R.drawable.transparent);
				}
				setImageSize(viewHolder.getAttachedImage(),null);
			} else {
				try {
					InputStream inputStream = context.getContentResolver().openInputStream(cs.getContentURI());
					Drawable yourDrawable;
					try {
						// The stream is closed in finally whether or not decoding succeeds, and a
						// close failure is only logged.
						yourDrawable = Drawable.createFromStream(inputStream, cs.getContentURI().toString());
					} finally {
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (IOException e) {
								Log.e("aaa", "error", e);
							}
						}
					}
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						viewHolder.getAttachedImage().setBackgroundDrawable(yourDrawable);
					} else {
						viewHolder.getAttachedImage().setBackground(yourDrawable);
					}
					// The picture is drawn as the background, so any earlier image bitmap is
					// cleared to keep it from covering the picture.
					viewHolder.getAttachedImage().setImageDrawable(null);
					setImageSize(viewHolder.getAttachedImage(),cs);
				} catch (FileNotFoundException e) {
					// A URI that can no longer be opened leaves only the image drawable cleared.
					viewHolder.getAttachedImage().setImageDrawable(null);
				}
			}
		}
	}
	
	/**
	 * Recycled rows may carry widths from another row type, so every bind resets them. Bubbles in
	 * a run use the layoutLenth that setWidthToGroup computed. Standalone attachments hide the
	 * body text and stretch the content area. Standalone text rows wrap their content.
	 */
	private void setLayoutSize(ViewHolder viewHolder, MessageListHolder holder) {
		final XMPPMessage message = holder.message;
		viewHolder.layoutOutgoing.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
		if (holder.status !=  MessageListHolderStatus.SINGLE) {
			viewHolder.layoutIncoming.getLayoutParams().width = holder.layoutLenth;
		} else {
			if (message.isAttached) {
				if (message.isOutgoing) {
					viewHolder.getChatContentLayout().getLayoutParams().width = LayoutParams.MATCH_PARENT;
					viewHolder.layoutOutgoing.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
				} else {
					viewHolder.getChatContentLayout().getLayoutParams().width = LayoutParams.MATCH_PARENT;
					viewHolder.layoutIncoming.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
					viewHolder.timeTv.getLayoutParams().width = LayoutParams.MATCH_PARENT;
				}
				viewHolder.getMessageTv().setVisibility(View.GONE);
			} else {
				viewHolder.getMessageTv().setVisibility(View.VISIBLE);
				viewHolder.layoutIncoming.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
				if (message.isOutgoing) {
					viewHolder.getChatContentLayout().getLayoutParams().width = LayoutParams.WRAP_CONTENT;
				} else {
					viewHolder.timeTv.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
					viewHolder.getChatContentLayout().getLayoutParams().width = LayoutParams.MATCH_PARENT;
				}
			}
		}
		viewHolder.layoutIncoming.requestLayout();
		// The single-argument setTextSize takes scaled pixels, so both sizes follow the user's
		// font-size setting.
		viewHolder.getTimeTv().setTextSize(TIME_FONT_SIZE);
		viewHolder.getTimeTv().setText(GeneralUtils.getFormatedTime(context, new Date(message.createTime)));
		viewHolder.getMessageTv().setTextSize(BODY_FONT_SIZE);
	}
	
	/**
	 * Replaces the whole progress map and redraws every row instead of updating single bars.
	 */
	public void refreshProgressBars(Map<Integer, Integer> ids) {
		progressBarsIds = ids;
		notifyDataSetChanged();
	}
	
	public void setPlayingAudioMessageId(int recordId) {
		currentPlayingAudioMessageId = recordId;
		notifyDataSetChanged();
	}
	
	/**
	 * Holds both the incoming and outgoing copies of each view. Every getter picks one by
	 * isOutgoing, which getView sets before using them in each bind.
	 */
	class ViewHolder{
		public TextView nameTv;
		private TextView messageTvOutgoing;
		private TextView timeTvOutgoing;
		public TextView notifyTv;
		private TextView messageTv;
		private TextView timeTv;
		private ImageView attachedImageOutgoing;
		private ImageView attachedImageIncoming;
		private LinearLayout chatContentImageOutgoing;
		private LinearLayout chatContentIncoming;
		private LinearLayout audioLayoutOutgoing;
		private LinearLayout audioLayoutIncoming;
		private ImageView audioPlayOutgoing;
		private ImageView audioPlayIncoming;
		private TextView audioDurationOutgoing;
		private TextView audioDurationIncoming;
		private ProgressBar progressBarOutgoing;
		private ProgressBar progressBarIncoming;
		public ImageView recived;
		public LinearLayout layoutFrame;
		public LinearLayout layoutIncoming;
		public LinearLayout layoutOutgoing;
		public LinearLayout layoutNotify;
		public boolean isOutgoing;
		
		public ProgressBar getProgressBar() {
			return isOutgoing ? progressBarOutgoing : progressBarIncoming;
		}
		
		public TextView getAudioDuration() {
			return isOutgoing ? audioDurationOutgoing : audioDurationIncoming;
		}
		
		public ImageView getAudioPlay() {
			return isOutgoing ? audioPlayOutgoing : audioPlayIncoming;
		}
		
		public LinearLayout getAudioLayout() {
			return isOutgoing ? audioLayoutOutgoing : audioLayoutIncoming;
		}
		
		public LinearLayout getChatContentLayout() {
			return isOutgoing ? chatContentImageOutgoing : chatContentIncoming;
		}
		
		public ImageView getAttachedImage() {
			return isOutgoing ? attachedImageOutgoing : attachedImageIncoming;
		}
		
		public TextView getTimeTv() {
			return isOutgoing ? timeTvOutgoing : timeTv;
		}
		
		public TextView getMessageTv() {
			return isOutgoing ? messageTvOutgoing : messageTv;
		}
	}
}
