package com.oblezo.android.infra;

import com.oblezo.mvutil.GeneralUtils;

import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The Class SFuture.
 */
class SFuture implements ScheduledFuture<Object> {
	
	/** The absolute time. */
	long absoluteTime;
	
	/** The id. */
	long id;
	
	/** The command. */
	Runnable command;
	
	
	/** The done. */
	boolean done;
	
	/** The cancelled. */
	boolean cancelled;
	
	/**
	 * Instantiates a new s future.
	 * 
	 * @param absoluteTime
	 *            the absolute time
	 * @param id
	 *            the id
	 * @param command
	 *            the command
	 */
	public SFuture(long absoluteTime, long id, Runnable command) { 
		// absoluteTime is a wall-clock time in milliseconds, comparable with
		// System.currentTimeMillis.
		this.absoluteTime = absoluteTime;
		this.id = id;
		this.command = command;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
	    StringBuilder sb = new StringBuilder();
	    sb.append(" id=").append(id);
	    if(cancelled) {
	        sb.append(" (CANCELLED)");
	    }
	    else {
	        sb.append(" (");
	        // For a pending future, the remaining time in milliseconds is formatted for the log
	        // text.
	        long delay = getDelay(TimeUnit.MILLISECONDS);
	        sb.append(GeneralUtils.convertTime(delay));
	        sb.append(")");
	    }
	    return sb.toString();
	}
	
	/* (non-Javadoc)
	 * @see java.util.concurrent.Delayed#getDelay(java.util.concurrent.
	 * TimeUnit)
	 */
	public long getDelay(TimeUnit unit) {
		long res = 0;
		if (!done && !cancelled) {
			// Delay is in milliseconds whatever unit is asked for. It is zero once done or
			// cancelled, and negative when the time has passed.
			res = absoluteTime - System.currentTimeMillis();
		}
		return res;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Delayed#compareTo(java.util.concurrent.Delayed)
	 */
	public int compareTo(Delayed o) {
		return 0;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.ScheduledFuture#cancel(boolean)
	 */
	public boolean cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		// Cancel marks the future both cancelled and done, so getDelay returns zero and toString
		// shows it as cancelled.
		done = true;
		return !done;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.ScheduledFuture#get()
	 */
	public Object get() throws InterruptedException, ExecutionException {
		return null;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.ScheduledFuture#get(long,
	 * java.util.concurrent.TimeUnit)
	 */
	public Object get(long timeout, TimeUnit unit) throws InterruptedException,
			ExecutionException, TimeoutException {
		return null;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.ScheduledFuture#isCancelled()
	 */
	public boolean isCancelled() {
		return this.cancelled;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.ScheduledFuture#isDone()
	 */
	public boolean isDone() {
		return this.done;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof SFuture)) {
			return false;
		}
		SFuture sf = (SFuture) obj;
		// Two futures are equal when they share the same absolute time and id; the command is not
		// compared.
		return sf.absoluteTime == this.absoluteTime && sf.id == this.id;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}

}
