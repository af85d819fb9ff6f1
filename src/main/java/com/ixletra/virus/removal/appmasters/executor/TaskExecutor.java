package com.ixletra.virus.removal.appmasters.executor;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
	private static final Long keepAliveSeconds = 60L;
	private ExecutorService threadPool;
	private ScheduledThreadPoolExecutor scheduledPool;
	private Handler uiHandler;
	private TaskQueueThread queueThread;
	/**
	 * Keyed by the task's hashCode, so two distinct tasks with equal hashes count as the same
	 * entry.
	 */
	private Map<Integer, Object> scheduledTasks = new HashMap<Integer, Object>();
	private Object scheduledLock = new Object();

	public TaskExecutor(int coreThreadCount, int maxThreadCount, int repeatQueueCount) {
		// With an unbounded queue the pool never grows past coreThreadCount, because extra threads
		// are only made when the queue rejects.
		threadPool = new ThreadPoolExecutor(coreThreadCount, maxThreadCount, keepAliveSeconds.longValue(), TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new PoolThreadFactory(Thread.MIN_PRIORITY));
		// When repeatQueueCount is zero or less, scheduledPool stays null and every scheduling
		// method below throws on use.
		if (repeatQueueCount > 0)
			scheduledPool = new ScheduledThreadPoolExecutor(repeatQueueCount);
		uiHandler = new Handler(Looper.getMainLooper());
		queueThread = new TaskQueueThread(TaskScheduler.class.getName());
		queueThread.start();
	}

	public void executeTask(Runnable aTask) {
		if (aTask != null)
			threadPool.execute(aTask);
	}

	public void scheduleTask(long aDelayInMillis, Runnable aTask) {
		if (aTask != null) {
			// One-shot delays are not recorded, so removeScheduledTask cannot cancel them.
			scheduledPool.schedule(aTask, aDelayInMillis, TimeUnit.MILLISECONDS);
		}
	}

	public void scheduleTaskAtFixedRateIgnoringTaskRunningTime(long aInitialDelayInMillis, long aPeriodInMillis, Runnable aTask) {
		if (aTask == null)
			return;
		synchronized (scheduledLock) {
			// A task already registered is ignored, so it cannot be scheduled twice at once.
			if (scheduledTasks.containsKey(aTask.hashCode()))
				return;
			ScheduledFuture<?> scheduleFuture = scheduledPool.scheduleAtFixedRate(aTask, aInitialDelayInMillis, aPeriodInMillis, TimeUnit.MILLISECONDS);
			scheduledTasks.put(aTask.hashCode(), scheduleFuture);
		}
	}

	public void scheduleTaskAtFixedRateIncludingTaskRunningTime(long aInitialDelayInMillis, long aPeriodInMillis, Runnable aTask) {
		if (aTask == null)
			return;
		synchronized (scheduledLock) {
			if (scheduledTasks.containsKey(aTask.hashCode()))
				return;
			// Fixed delay: the period is counted from the end of each run, so a 200 ms task with a
			// 1000 ms period repeats every 1200 ms.
			ScheduledFuture<?> scheduleFuture = scheduledPool.scheduleWithFixedDelay(aTask, aInitialDelayInMillis, aPeriodInMillis, TimeUnit.MILLISECONDS);
			scheduledTasks.put(aTask.hashCode(), scheduleFuture);
		}
	}

	public boolean removeScheduledTask(Runnable aTask) {
		boolean removed = false;
		if (aTask == null)
			return removed;
		synchronized (scheduledLock) {
			if (scheduledTasks.containsKey(aTask.hashCode())) {
				ScheduledFuture<?> scheduleFuture = (ScheduledFuture<?>) scheduledTasks.get(aTask.hashCode());
				// Cancels with interrupt, so a run in progress may be interrupted.
				scheduleFuture.cancel(true);
				scheduledTasks.remove(aTask.hashCode());
				removed = true;
			}
		}
		return removed;
	}

	public void scheduleTaskOnUiThread(long aDelayMillis, Runnable aTask) {
		if (aTask != null)
			uiHandler.postDelayed(aTask, aDelayMillis);
	}

	public void runTaskOnUiThread(Runnable aTask) {
		if (aTask != null)
			uiHandler.post(aTask);
	}

	public void scheduleOnQueue(Runnable aTask) {
		if (aTask != null)
			queueThread.scheduleTask(aTask);
	}

}
