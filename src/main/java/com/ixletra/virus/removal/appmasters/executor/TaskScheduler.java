package com.ixletra.virus.removal.appmasters.executor;

/**
 * The app's entry point for background and UI-thread work: a static facade over one shared
 * TaskExecutor, made on first use.
 */
public class TaskScheduler {
    private static final int CORE_THREAD_COUNT = 4;
    private static final int MAX_THREAD_COUNT = 8;
    private static final int REPEAT_THREAD_COUNT = 2;

    private static volatile TaskExecutor executor;

    private static TaskExecutor executor() {
        if (executor == null) {
            synchronized (TaskScheduler.class) {
                if (executor == null) {
                    executor = new TaskExecutor(CORE_THREAD_COUNT, MAX_THREAD_COUNT, REPEAT_THREAD_COUNT);
                }
            }
        }
        return executor;
    }

    public static void run(Runnable task) {
        executor().executeTask(task);
    }

    /**
     * Runs the task once on a pool thread after the delay. Such a task cannot be cancelled.
     */
    public static void schedule(long delayMillis, Runnable task) {
        executor().scheduleTask(delayMillis, task);
    }

    public static void runOnUiThread(Runnable task) {
        executor().runTaskOnUiThread(task);
    }

    public static void scheduleTaskOnUiThread(long delayMillis, Runnable task) {
        executor().scheduleTaskOnUiThread(delayMillis, task);
    }

    /**
     * Repeats the task on a pool thread every period, counted from the start of each run. A task
     * that is already scheduled is not scheduled again.
     */
    public static void scheduleTaskAtFixedRateIgnoringTaskRunningTime(long initialDelayMillis, long periodMillis, Runnable task) {
        executor().scheduleTaskAtFixedRateIgnoringTaskRunningTime(initialDelayMillis, periodMillis, task);
    }

    /**
     * Repeats the task on a pool thread with the period counted from the end of each run.
     */
    public static void scheduleTaskAtFixedRateIncludingTaskRunningTime(long initialDelayMillis, long periodMillis, Runnable task) {
        executor().scheduleTaskAtFixedRateIncludingTaskRunningTime(initialDelayMillis, periodMillis, task);
    }

    /**
     * Cancels a repeating task. Tasks given to schedule or scheduleTaskOnUiThread are not known
     * here and are left alone.
     */
    public static boolean removeScheduledTask(Runnable task) {
        return executor().removeScheduledTask(task);
    }

    /**
     * Runs the task on the single queue thread, after every task queued before it.
     */
    public static void scheduleInQueue(Runnable task) {
        executor().scheduleOnQueue(task);
    }
}
