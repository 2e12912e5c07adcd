/*
 * Adapts a plain Runnable to the timer: process runs it and returns 0, so MVTimerJob.run never
 * schedules it again.
 */
package com.oblezo.sip.stack.util;

import java.util.concurrent.ScheduledFuture;

/**
 * User Runnable as timer job
 */
public class MVRunnableTimerJob extends MVTimerJob
{
	private final Runnable runnable;

	/**
	 * Construct the job
	 * @param runnable Runnable
	 */
	public MVRunnableTimerJob(Runnable runnable, boolean maxDelayCheck, boolean wakeUp)
	{
		super(maxDelayCheck, wakeUp);
		this.runnable = runnable;
	}
	
	/**
	 * Start the runnable
	 */
	@Override
	public long process()
	{
		runnable.run();
		return 0L;
	}

	/**
	 * Passing false lets a run that is already in progress finish; nothing happens if the job was
	 * never scheduled.
	 */
	public void cancel()
	{
		ScheduledFuture future = scheduledFuture;
		if (future != null)
			future.cancel(false);
	}

	@Override
	public String toString()
	{
		return (runnable == null ? "null Runnable" : super.toString() + " runnable=" + runnable.getClass().getSimpleName());
	}
	
}
