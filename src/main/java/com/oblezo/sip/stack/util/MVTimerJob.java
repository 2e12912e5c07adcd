/*
 * Base for timer jobs: run first drops a job that fired too late, then calls process, and its
 * return value decides whether SipTimer schedules the job again.
 */
package com.oblezo.sip.stack.util;

import com.oblezo.mvutil.Log;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class MVTimerJob implements Runnable
{
	protected transient ScheduledFuture scheduledFuture;
	protected long absoluteTimeMs;
	protected boolean maxDelayCheck;
	protected boolean wakeUp;

	public boolean isWakeUp()
	{
		return wakeUp;
	}

	public boolean isMaxDelayCheck()
	{
		return maxDelayCheck;
	}

	public long getAbsoluteTimeMs()
	{
		return absoluteTimeMs;
	}

	protected MVTimerJob(boolean maxDelayCheck, boolean wakeUp)
	{
		super();
		this.maxDelayCheck = maxDelayCheck;
		this.wakeUp = wakeUp;
	}

	@Override
	public void run()
	{
		try
		{
			long delay = leftoverTime();
			// leftoverTime is negative once the job is overdue. Example: with maxDelayMs 5000, a
			// job 6000 ms late (delay -6000) is dropped without calling process.
			if (maxDelayCheck && SipTimer.maxDelayMs != 0L && delay < -SipTimer.maxDelayMs)
			{
				Log.e("Timer","Timer task canceled, because big delay (" + delay + " ms)");
				return;
			}
			if (!isCancelled())
			{
				long newJobTime = process();
				// Zero means the job runs only once.
				if (newJobTime == 0L)
				{
					absoluteTimeMs = 0L;
				}
				else
				{
					// A job removed from the timer while it ran is not scheduled again.
					synchronized (this)
					{
						if (!isCancelled())
							SipTimer.insert(this, newJobTime);
					}
				}
			}
		}
		catch (Throwable e)
		{
			Log.e("Timer",getClass().getName() + " error ", e);
		}
	}

	public abstract long process();

	public long leftoverTime()
	{
		ScheduledFuture future = scheduledFuture;
		// 0 while the job has no future yet.
		return future == null ? 0L : future.getDelay(TimeUnit.MILLISECONDS);
	}

	public boolean isCancelled()
	{
		ScheduledFuture future = scheduledFuture;
		// A job that was never scheduled counts as cancelled, so run skips process for it.
		return future == null ? true : future.isCancelled();
	}

	@Override
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		String name = getClass().getName();
		name = name.substring(name.lastIndexOf('.') + 1);
		result.append("job=").append(name);
		result.append(" delay=").append(leftoverTime());
		return result.toString();
	}
}
