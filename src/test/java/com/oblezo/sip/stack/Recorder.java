/*
 * Test double that turns stack callbacks into strings in a blocking queue, so a test thread can
 * wait for them in order. Response objects and server transactions go into separate queues for
 * tests that need the message itself. As a transaction server it records each new request and
 * answers it with the status in answer.
 */
package com.oblezo.sip.stack;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ClientTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.util.SipUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records what the stack reports: events of client transactions ("response 200", "responseTimeout",
 * ...) and, as transaction server, the requests received (answered with <code>answer</code>, 0 = none).
 */
public class Recorder implements ClientTransactionCallbacks, TransactionServerInterface
{
	public final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	public final BlockingQueue<SipResponse> responses = new LinkedBlockingQueue<SipResponse>();
	public final BlockingQueue<ServerTransaction> requests = new LinkedBlockingQueue<ServerTransaction>();
	/**
	 * volatile because the test thread sets it while incomingTransaction reads it. 0 leaves the
	 * request unanswered, and the test can answer it later through requests.
	 */
	public volatile int answer = 200;

	public String next() throws InterruptedException
	{
		// The default wait is 30000 ms.
		return next(30000);
	}

	public String next(long ms) throws InterruptedException
	{
		// Returns null when no event arrives within ms.
		return events.poll(ms, TimeUnit.MILLISECONDS);
	}

	public boolean preSend(ClientTransaction transaction, SipRequest request, TransportInfo ti)
	{
		return true;
	}

	public void proceedingTimeout(ClientTransaction transaction)
	{
		events.add("proceedingTimeout");
	}

	public void responseTimeout(ClientTransaction transaction)
	{
		events.add("responseTimeout");
	}

	public void transportError(ClientTransaction transaction, Throwable error)
	{
		events.add("transportError");
	}

	public void response(ClientTransaction transaction, SipResponse response, TransportInfo ti)
	{
		// The response is queued before its event, so a thread woken by "response N" always finds
		// the message in responses.
		responses.add(response);
		events.add("response " + response.getStatusCode());
	}

	public void incomingTransaction(ServerTransaction transaction)
	{
		requests.add(transaction);
		events.add("request " + transaction.getInitialRequest().getMethod());
		try
		{
			// The response is built from the initial request with "tag-b" passed to
			// createResponse.
			if (answer != 0)
				transaction.sendResponse(SipUtil.createResponse(transaction.getInitialRequest(), answer, "tag-b"));
		}
		catch (Exception e)
		{
			events.add("error " + e);
		}
	}

	public static String text(SipMessage m)
	{
		// Decodes with the platform default charset.
		return new String(m.getMessageAsBytes());
	}
}
