/*
 * Supports reliable provisional responses and their PRACK, keeping per-dialog state in the
 * dialog's reliable-PR data slot. That slot holds a long array of seen RSeq values for
 * doesPrackSend, or a ServerUnackPRList for the server methods. On the server, sendReliablePR
 * assigns the next RSeq, sends the response and schedules a RelRespTimerJob. The job resends with
 * growing intervals until removeFromUnack handles the matching PRACK, the transaction reaches
 * COMPLETED, or the retry limit fires the dialog's PRACK timeout callback.
 * ServerUnackPRList.restart rebinds and reschedules pending jobs.
 */
package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.dialog.ServerDialogPRACKCallbacks;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.RAck;
import com.oblezo.sip.stack.message.RSeq;
import com.oblezo.sip.stack.message.Require;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.Supported;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.TransactionState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.ListIterator;

/**
 * A collection of helper methods to Prack processing
 */
public abstract class PrackUtil
{
	public static boolean hasSupported100rel(SipMessage msg) throws SipException
	{
		return Supported.hasOption(msg.getSupported(), "100rel");
	}

	public static boolean hasRequire100rel(SipMessage msg) throws SipException
	{
		return Require.hasOption(msg.getRequires(), "100rel");
	}

	/**
	 * Build PRACK request for a reliable provisional response
	 * 
	 * @throws SipException if the response has no RSeq
	 */
	public static SipRequest buildPRACK(SipResponse response) throws SipException
	{
		// The RAck pairs the response's RSeq with its CSeq, so the PRACK names exactly the
		// reliable response it acknowledges; only the method and RAck are set here.
		CSeq cseq = response.getCSeq();
		RSeq rseq = response.getRSeq();
		if (rseq == null)
			throw new SipException("Can't build PRACK - response without RSeq\n" + response);
		SipRequest prack = new SipRequest();
		prack.setMethod("PRACK");
		RAck rack = new RAck(rseq, cseq);
		prack.setRAck(rack);
		return prack;
	}

	/**
	 * PRACK must appear exactly once on first receiving in the dialog
	 * 
	 * @return true if the RSeq of the response was already seen in the dialog
	 */
	public static boolean doesPrackSend(Dialog dialog, SipResponse response) throws SipException
	{
		// Example: stored [70, 71] and a response with RSeq 72 becomes [70, 71, 72] and returns
		// false; the same response again returns true. The array grows by copying, one element per
		// new RSeq.
		long[] array = (long[]) dialog.getReliablePRData();
		long responseRSeq = response.getRSeq().getSequenceNumber();
		if (array != null)
		{
			for (int i = 0; i < array.length; i++)
				if (array[i] == responseRSeq)
					return true;
			long[] newArray = new long[array.length + 1];
			System.arraycopy(array, 0, newArray, 0, array.length);
			newArray[array.length] = responseRSeq;
			dialog.setReliablePRData(newArray);
			return false;
		}
		else
		{
			long[] newArray = new long[] {responseRSeq};
			dialog.setReliablePRData(newArray);
			return false;
		}
	}

	// *****************************************************
	// Server code *************************************
	// *****************************************************

	public static class RelRespTimerJob extends MVTimerJob implements Serializable
	{
		long rseq;
		SipResponse response;
		/**
		 * Dialog, transaction and interval are not serialized; ServerUnackPRList.restart sets them
		 * again.
		 */
		transient Dialog dialog;
		transient ServerInviteTransaction sit;
		/**
		 * 1 for the first send made by sendReliablePR, then raised by process before each resend.
		 */
		int transmissionCounter;
		transient int interval;

		static final int MAX_TRANSMISSION_COUNTER = 7;

		/**
		 * Delay in ms before the next firing: counter 2 gives 1000, doubling up to 16000 at 6;
		 * every other value, including 1 and 7, gives 500.
		 */
		public static int getInterval(int counter)
		{
			int result;
			switch (counter)
			{
				case 2:
					result = 1000;
					break;
				case 3:
					result = 2 * 1000;
					break;
				case 4:
					result = 4 * 1000;
					break;
				case 5:
					result = 8 * 1000;
					break;
				case 6:
					result = 16 * 1000;
					break;
				default:
					result = 500;
			}
			return result;
		}

		public RelRespTimerJob(long rseq, SipResponse response, Dialog dialog, ServerInviteTransaction sit, int transmissionCounter)
		{
			super(true, true);
			this.rseq = rseq;
			this.response = response;
			this.dialog = dialog;
			this.sit = sit;
			this.transmissionCounter = transmissionCounter;
			interval = getInterval(transmissionCounter);
		}

		public long getRseq()
		{
			return rseq;
		}

		public SipResponse getResponse()
		{
			return response;
		}

		public Dialog getDialog()
		{
			return dialog;
		}

		public ServerInviteTransaction getTransaction()
		{
			return sit;
		}

		public int getInterval()
		{
			return interval;
		}

		public int getTransmissionCounter()
		{
			return transmissionCounter;
		}

		/**
		 * Trace from the 500 ms start set by sendReliablePR: firings at 500, 1500, 3500, 7500,
		 * 15500 and 31500 ms resend with counters 2 to 7. At 32000 ms the counter reaches 8 and
		 * the PRACK timeout callback runs unless the dialog is terminated. Returning 0 ends the
		 * retries, which also happens once the transaction is COMPLETED or later, or when a resend
		 * throws.
		 */
		@Override
		public long process()
		{
			long result = 0L;
			// Relies on the declaration order of TransactionState: only states declared before
			// COMPLETED allow resending.
			if (sit.getState().ordinal() < TransactionState.COMPLETED.ordinal())
			{
				if (++transmissionCounter > MAX_TRANSMISSION_COUNTER)
				{
					if (dialog.getState() != DialogState.TERMINATED)
					{
						ServerDialogPRACKCallbacks sdpc = dialog.getServerDialogPRACKCallbacks();
						sdpc.PRACKTimeout(dialog);
					}
				}
				else
				{
					try
					{
						sit.sendResponse(response);
					}
					catch (Throwable e)
					{
						return result;
					}
					interval = getInterval(transmissionCounter);
					result = interval;
				}
			}
			return result;
		}
	}

	public static class ServerUnackPRList implements Serializable
	{
		/**
		 * nextRSeq is the number the next reliable response gets; firstRSeq keeps the first one,
		 * which isFirstRespUnack looks for among the pending jobs.
		 */
		long nextRSeq;
		long firstRSeq;
		/**
		 * Pending jobs, one per RSeq; add refuses a second job with the same RSeq.
		 */
		ArrayList<RelRespTimerJob> unackList;

		public ServerUnackPRList()
		{
		}

		public ServerUnackPRList(long nextRSeq)
		{
			this.nextRSeq = nextRSeq;
			firstRSeq = nextRSeq;
			unackList = new ArrayList<RelRespTimerJob>();
		}

		/**
		 * True while the job for the first reliable response is still pending.
		 */
		public synchronized boolean isFirstRespUnack()
		{
			for (int i = 0; i < unackList.size(); i++)
			{
				RelRespTimerJob unack = unackList.get(i);
				if (unack.rseq == firstRSeq)
					return true;
			}
			return false;
		}

		/**
		 * Returns the removed job, or null when no pending job has that RSeq.
		 */
		public synchronized RelRespTimerJob remove(long rseq)
		{
			for (int i = 0; i < unackList.size(); i++)
			{
				RelRespTimerJob unack = unackList.get(i);
				if (unack.rseq == rseq)
					return unackList.remove(i);
			}
			return null;
		}

		public synchronized boolean add(RelRespTimerJob rrtj)
		{
			for (int i = 0; i < unackList.size(); i++)
			{
				RelRespTimerJob unack = unackList.get(i);
				if (unack.rseq == rrtj.rseq)
					return false; // do not send, already processed the
				// provisional response
			}
			unackList.add(rrtj);
			return true;
		}

		/**
		 * Each pending job is bound to the dialog and its initial transaction, gets its interval
		 * from its counter, is sent once and is rescheduled. A failing send ends the loop and
		 * leaves later jobs untouched.
		 */
		public void restart(Dialog dialog) throws SipException
		{

			for (ListIterator<RelRespTimerJob> li = unackList.listIterator(); li.hasNext();)
			{
				RelRespTimerJob rrtj = li.next();
				ServerInviteTransaction sit = (ServerInviteTransaction) dialog.getInitialTransaction();
				rrtj.dialog = dialog;
				rrtj.sit = sit;
				rrtj.interval = RelRespTimerJob.getInterval(rrtj.getTransmissionCounter());
				sit.sendResponse(rrtj.response);
				SipTimer.insert(rrtj, rrtj.interval);
			}
		}
	}

	/**
	 * Send reliable provisional response.
	 * 
	 * @param response - sip provisional response
	 * @throws SipException if the first reliable provisional response is still unacknowledged
	 */
	public static void sendReliablePR(Dialog dialog, SipResponse response) throws SipException
	{
		// Precondition: the dialog's reliable-PR data is a ServerUnackPRList, such as the one from
		// createServerUnackPR. Until the first reliable response is acknowledged, every further
		// call throws.
		ServerUnackPRList supr = (ServerUnackPRList) dialog.getReliablePRData();
		if (supr.isFirstRespUnack())
			throw new SipException(
					"Can't send rel.prov.response, the first one is unacknowledged");
		// The number is taken and advanced before add. With the list from createServerUnackPR, the
		// first response gets RSeq 70 and the next gets 71.
		long rseqNumber = supr.nextRSeq;
		supr.nextRSeq++;
		ServerInviteTransaction sit = (ServerInviteTransaction) dialog.getInitialTransaction();

		RelRespTimerJob rrtj = new RelRespTimerJob(rseqNumber, response, dialog, sit, 1);
		if (supr.add(rrtj))
		{
			// unlock is called before the RSeq and Require headers are changed; Require 100rel is
			// added only when absent.
			response.unlock();
			response.setRSeq(new RSeq(rseqNumber));
			if (!Require.hasOption(response.getRequires(), "100rel"))
				response.addHeader(new Require("100rel"), false);
			// The first timer delay of 500 ms matches getInterval(1), the counter the job starts
			// with.
			sit.sendResponse(response);
			// start timer
			SipTimer.insert(rrtj, 500);// 500ms

		}
	}

	/**
	 * Before send 2xx for reinvite, check that all provisional responses are
	 * received
	 */
	public static void checkIf2xxCanBeUsed(Dialog dialog) throws SipException
	{
		// TODO add check for all provisional responses
	}

	/**
	 * A non-failure response to PRACK
	 * 
	 * @return true if removed from unack list
	 */
	public static boolean removeFromUnack(Dialog dialog, SipRequest prack) throws SipException
	{
		// Looks up the pending job by the RSeq in the PRACK's RAck. When found, the job leaves the
		// list and its timer is removed. False means there is no server list or no pending job
		// with that RSeq, for example for a repeated PRACK.
		ServerUnackPRList supr = (ServerUnackPRList) dialog.getReliablePRData();
		if (supr != null)
		{
			RAck rack = prack.getRAck();
			long rseqNumber = rack.getRSequenceNumber();
			RelRespTimerJob rrtj = supr.remove(rseqNumber);
			if (rrtj != null)
			{
				SipTimer.remove(rrtj);
				return true;
			}
			else
				return false; // already receive non-failure response
		}
		return false;
	}

	/**
	 * Helper method to create reliable provisional responses data
	 */
	public static ServerUnackPRList createServerUnackPR()
	{
		// nextRSeq and firstRSeq both start at 70, with an empty pending list.
		return new ServerUnackPRList(70L);
	}
}
