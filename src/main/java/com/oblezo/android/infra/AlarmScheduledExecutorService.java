/*
 * Implements ScheduledExecutorService for MVTimerJob commands given in milliseconds. Jobs that ask
 * to wake the device go into a static priority queue ordered by due time, and only the earliest is
 * backed by an AlarmManager alarm through AlarmReceiver. When that alarm fires, doExecute runs
 * every due job on a cached thread pool and re-arms for the next one. Other jobs go straight to an
 * ordinary three-thread scheduled pool. Only schedule(Runnable, long, TimeUnit) schedules work.
 */
package com.oblezo.android.infra;

import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.util.MVTimerJob;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AlarmScheduledExecutorService implements ScheduledExecutorService {

    private static AlarmScheduledExecutorService self = null;
    static String TAG = "scheduler";
    static int NTHREAD = 3;

    /**
     * Compares by the sign of the long difference rather than casting it to int, which could wrap;
     * a gap of 5,000,000,000 ms still yields 1.
     */
    static Comparator<SFuture> comparator = new Comparator<SFuture>() {
        @Override
        public int compare(SFuture f1, SFuture f2) {
            long rv = f1.absoluteTime - f2.absoluteTime;
            return rv < 0 ? -1 : rv > 0 ? 1 : 0;
        }
    };

    private static PriorityQueue<SFuture> queue = new PriorityQueue<SFuture>(50, comparator);

    /**
     * The queued job the armed system alarm was set for, or null when no alarm is armed.
     */
    private static SFuture setAlarm = null; 
    /**
     * Each wake-up job gets the next value, starting at 1, when its SFuture is built.
     */
    private static long autoIncrementUniqueId = 0;
    private static ExecutorService executorService = Executors.newCachedThreadPool();
    private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(NTHREAD);
    
    private AlarmScheduledExecutorService() {
        
    }

    public static AlarmScheduledExecutorService getSelf() {
        if (self == null) {
            self = new AlarmScheduledExecutorService();
        }
        return self;
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        if (unit != TimeUnit.MILLISECONDS) {
            throw new RuntimeException("implemented only TimeUnit.MILLISECONDS");
        }
        // The command must be an MVTimerJob; any other Runnable fails this cast with a
        // ClassCastException.
        MVTimerJob mvTimerJob = (MVTimerJob)command;
        ScheduledFuture<?> rv;
        if (mvTimerJob.isWakeUp()) {
            SFuture sFuture = null;
            synchronized (AlarmScheduledExecutorService.this) {
                sFuture = new SFuture(System.currentTimeMillis()+delay, ++autoIncrementUniqueId, command);
                rv = sFuture;
                queue.add(sFuture);
                Log.d(TAG, "wakeup schedule delay="+GeneralUtils.convertTime(delay)+" "+sFuture+" "+sFuture.command.getClass().getSimpleName());
                // Called while still holding the lock, so the alarm is re-evaluated with the newly
                // queued job already in the queue.
                scheduleAlarm();
            }
        } else {
            Log.d(TAG, "normal schedule delay="+GeneralUtils.convertTime(delay)+" "+command.getClass().getSimpleName());
            Runnable c = new Runnable() {

                @Override
                public void run() {
                    // leftoverTime is read only for the log line; the job runs whatever it
                    // returns.
                    long timeMillisec = mvTimerJob.leftoverTime();
                    Log.d(TAG, "normal execute ("+GeneralUtils.convertTime(timeMillisec)+") "+mvTimerJob.getClass().getSimpleName());
                    mvTimerJob.run();
                }
            };
            rv = scheduler.schedule(c, delay, unit);
        }
        return rv;
    }

    /**
     * Arms an alarm for the queue head when none is armed, and moves the alarm earlier when a new
     * head is due before the armed job. A head already overdue gets a delay of 1 ms. Because
     * AlarmReceiver reuses one PendingIntent, re-arming replaces the previous alarm rather than
     * adding one.
     */
    private synchronized void scheduleAlarm() {
        SFuture sFuture = queue.peek();
        if (sFuture != null) {
            if ((setAlarm == null)) {
                long delay = sFuture.absoluteTime - System.currentTimeMillis();
                Log.e(TAG, "set alarm "+sFuture);
                if (delay <= 0) {
                    delay = 1;
                }
                AlarmReceiver.setAlarm(delay);
                setAlarm = sFuture;
            }
            if (sFuture.absoluteTime < setAlarm.absoluteTime) {
                long delay = sFuture.absoluteTime - System.currentTimeMillis();
                Log.e(TAG, "set alarm "+sFuture);
                AlarmReceiver.setAlarm(delay);
                setAlarm = sFuture;
            }
        }
    }
    
    public synchronized void clearQueue() {
        queue.clear();
    }
    
    private synchronized void removeQueueHead() {
        try {
            queue.remove();
        } catch (NoSuchElementException ex) {
            // clearQueue() may have emptied the queue meanwhile
            Log.e(TAG, "queue is empty");
        }
    }
            
    public synchronized void doExecute() {
        // Cleared first so that scheduleAlarm at the end arms a fresh alarm for whatever job is
        // then at the head.
        setAlarm = null;
        while (true) {
            SFuture sFuture;
            synchronized (this) {
                sFuture = queue.peek();
            }
            // An empty queue returns without re-arming, leaving no alarm set until the next
            // wake-up schedule call.
            if (sFuture == null) {
                return;
            }
            if (sFuture.isCancelled()) {
                // A cancelled job is dropped without running, and the loop checks the next head.
                removeQueueHead();
                continue;
            }
            long delay = sFuture.absoluteTime - System.currentTimeMillis();
            // Jobs due within 100 ms run now rather than waiting for another alarm: a head due at
            // now+80 runs, while one at now+500 stops the loop and is re-armed for 500 ms.
            if (delay > 100) {
                // give some tolerance
                break;
            }
            removeQueueHead();
            Log.d(TAG, "wakeup execute "+sFuture+" "+sFuture.command.getClass().getSimpleName());
            // Jobs run on the cached pool, so a slow job does not delay the others or hold this
            // loop.
            executorService.execute(sFuture.command); 
        }
        scheduleAlarm();
    }
        
    @Override
    public void execute(Runnable command) {

    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        throw new RuntimeException("not implemented");
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        throw new RuntimeException("not implemented");
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        throw new RuntimeException("not implemented");
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        throw new RuntimeException("not implemented");
    }

    @Override
    public List invokeAll(Collection tasks) throws InterruptedException {
        return null;
    }

    @Override
    public List invokeAll(Collection tasks, long timeout, TimeUnit unit) throws InterruptedException {
        return null;
    }

    @Override
    public Callable invokeAny(Collection tasks) throws InterruptedException, ExecutionException {
        return null;
    }

    @Override
    public Callable invokeAny(Collection tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
            TimeoutException {
        return null;
    }

    @Override
    public boolean isShutdown() {
        return false;
    }

    @Override
    public boolean isTerminated() {
        return false;
    }

    @Override
    public void shutdown() {

    }

    @Override
    public List<Runnable> shutdownNow() {
        return null;
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return null;
    }

    @Override
    public Future<?> submit(Runnable task) {
        return null;
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        return null;
    }
}
