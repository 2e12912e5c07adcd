/*
 * Holds a call's RTP sessions; removing one closes it, and audio sessions can be closed and
 * rebuilt in place.
 */
package com.oblezo.android.media;

import java.util.ArrayList;
import java.util.List;

public class MediaRTPSessions {

	private List<RTPSession> mediaRTPSessionsList = new ArrayList<RTPSession>();

	public synchronized void addRTPSession(RTPSession rtpSession) {
		mediaRTPSessionsList.add(rtpSession);
	}

	public synchronized void removeRTPSession(RTPSession rtpSession) {
		// The session is closed before removal, even if it is not in the list.
		rtpSession.close();
		mediaRTPSessionsList.remove(rtpSession);
	}

	public synchronized List<RTPSession> getRTPSessionsList() {
		return mediaRTPSessionsList;
	}

	public void closeAllSessions() {
		for (RTPSession currRTPSession : mediaRTPSessionsList) {
			currRTPSession.close();
		}
	}

	public void reinitSessions() {
		for (int i = 0; i < mediaRTPSessionsList.size(); i++) {
			RTPSession currRTPSession = mediaRTPSessionsList.get(i);
			if (currRTPSession.rtpSessionType == RTPSession.RTPSessionType.AUDIO) {
				currRTPSession.close();
				// Each audio session is closed and replaced by a new one at the same index; other
				// types are left as they are.
				mediaRTPSessionsList.set(i, new AudioRTPSession());

			}
		}
	}

}
