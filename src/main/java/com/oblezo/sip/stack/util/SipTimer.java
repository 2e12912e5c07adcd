/*
 * Holds one lazily built executor shared by all jobs. insert stores the due time and the future on
 * the job under the job's lock, and remove cancels through that same future, so both lock the job
 * to see a consistent pair. Setting a custom executor later affects only later inserts; jobs
 * already scheduled stay on the old executor.
 */
package com.oblezo.sip.stack.util;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Timer of the SIP stack: runs MVTimerJobs after a delay on a scheduled executor.
 * The executor is a pool of SipConfiguration.getTimerThreads() daemon threads,
 * unless a custom one (e.g. the Android alarm based one) is set.
 */
public class SipTimer
{
	/** Jobs late by more than this (ms) are dropped (see MVTimerJob.run); 0 turns the check off. */
	static long maxDelayMs = 0L;

	/**
	 * Built on first use by getExecutor unless set beforehand; guarded by the class lock.
	 */
	private static ScheduledExecutorService executor;

	public static void setMaxDelayMs(int ms)
	{
		maxDelayMs = ms;
	}

	public static long getMaxDelayMs()
	{
		return maxDelayMs;
	}

	public static synchronized void setCustomScheduledExecutorService(ScheduledExecutorService service)
	{
		executor = service;
	}

	private static synchronized ScheduledExecutorService getExecutor()
	{
		if (executor == null)
		{
			// Numbers the threads SipTimer#1, SipTimer#2 and so on.
			final AtomicInteger n = new AtomicInteger();
			ScheduledThreadPoolExecutor stpe = new ScheduledThreadPoolExecutor(
					Math.max(1, SipConfiguration.getTimerThreads()), new ThreadFactory()
					{
						public Thread newThread(Runnable r)
						{
							Thread t = new Thread(r, "SipTimer#" + n.incrementAndGet());
							t.setDaemon(true);
							return t;
						}
					});
			// Cancelled jobs leave the work queue at once instead of staying there until their
			// delay runs out.
			stpe.setRemoveOnCancelPolicy(true);
			executor = stpe;
		}
		return executor;
	}

	/**
	 * Schedules the job to run after ms milliseconds.
	 */
	public static void insert(MVTimerJob job, long ms)
	{
		// at least 1 ms: the job checks its future when it runs, which must be set by then
		if (ms < 1)
			ms = 1;
		synchronized (job)
		{
			// Example: inserting with 0 at time T schedules for 1 ms later and records
			// absoluteTimeMs as T + 1.
			job.absoluteTimeMs = System.currentTimeMillis() + ms;
			job.scheduledFuture = getExecutor().schedule(job, ms, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Cancels the job; a job already running is not interrupted.
	 */
	public static void remove(MVTimerJob job)
	{
		synchronized (job)
		{
			ScheduledFuture future = job.scheduledFuture;
			if (future != null)
				future.cancel(false);
			job.absoluteTimeMs = 0L;
		}
	}
}
