/*
 * Lets the user sketch for one chat contact and sends the sketch as an image message. onCreate
 * looks up the contact from the JID extra and builds the layout in code: a done button above a
 * drawing view. send saves the view's bitmap through CSUtils, adds a temporary outgoing message,
 * records its extra info, starts the upload under the same record id, refreshes the conversation
 * and closes the screen.
 */
package com.oblezo.android.pico;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.pico.contentsharing.CSHandler;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.contentsharing.ContentType;

/**
 * A sketch pad for a chat (extra BasePicoActivity.JID): the finger draws lines, and "done" saves
 * the sketch as an image and shares it in the conversation the way XmppAttachingActivity sends
 * an image.
 */
public class DrawingActivity extends BaseLangFileActivity {

	private DrawingView drawingView;
	private XMPPContact contact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String jid = getIntent().getStringExtra(BasePicoActivity.JID);
		contact = XMPPContactsTable.getInstance().getContact(jid);
		// An unknown JID closes the screen before any view is built, so contact is never null when
		// send runs.
		if (contact == null) {
			finish();
			return;
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		Button send = new Button(this);
		send.setText(getString(R.string.done));
		drawingView = new DrawingView(this);
		layout.addView(send, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// A height of 0 with weight 1 gives the drawing view all the space left below the button.
		layout.addView(drawingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);

		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	void send() {
		// If saving fails the uri is null and nothing is sent, but the activity still finishes and
		// the sketch is discarded.
		Uri uri = CSUtils.saveDrawing(this, drawingView.getBitmap());
		if (uri != null) {
			// The returned record id links the stored extra info, the upload and the chat entry to
			// one message.
			long recordId = XMPPAdapter.getInstance().getMessageList()
					.addOutgoingCSTmpMessage(contact.getJID(), "", contact.isGroup, uri, ContentType.IMAGE);
			CSUtils.setExtraInfo(this, ContentType.IMAGE, recordId, uri);
			String filePath = CSUtils.getRealPathFromURI(this, uri);
			CSHandler.getInstanec().uploadContent(filePath, contact.getJID(), contact.isGroup, "", recordId, ContentType.IMAGE);
			// Refreshes the contact's conversation only after the entry and the upload are set up.
			XMPPAdapter.getInstance().getMessageList().messageListChanged(contact.getJID(), true);
		}
		finish();
	}

	/**
	 * Keeps the strokes as one path and draws it black on white.
	 */
	static class DrawingView extends View {
		private final Path path = new Path();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		DrawingView(Context context) {
			super(context);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(6);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.WHITE);
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// ACTION_DOWN starts a new subpath at the touch point and ACTION_MOVE extends it with
			// a straight segment. ACTION_UP and other actions add nothing but still trigger a
			// repaint. The path is never cleared, so every stroke accumulates.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				path.moveTo(event.getX(), event.getY());
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				path.lineTo(event.getX(), event.getY());
			}
			invalidate();
			// Returning true claims the gesture, so the view keeps receiving the MOVE events that
			// follow DOWN.
			return true;
		}

		Bitmap getBitmap() {
			// Math.max covers a view that has not been laid out yet: a 0x0 size would make
			// createBitmap throw, so the bitmap becomes 1x1 instead.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
			// draw runs onDraw into the bitmap, so the saved image has the white background and
			// every stroke at the view's size.
			draw(new Canvas(bitmap));
			return bitmap;
		}
	}
}
