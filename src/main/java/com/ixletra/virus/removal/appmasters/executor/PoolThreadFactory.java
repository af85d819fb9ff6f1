package com.ixletra.virus.removal.appmasters.executor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class PoolThreadFactory implements ThreadFactory {

	private static final AtomicInteger poolNumber = new AtomicInteger(1);
	private final ThreadGroup group;
	private final AtomicInteger threadNumber = new AtomicInteger(1);
	private final String namePrefix;
	private int priority = Thread.NORM_PRIORITY;

	public PoolThreadFactory(int priority) {
		this.priority = priority;
		SecurityManager s = System.getSecurityManager();
		group = (s != null) ? s.getThreadGroup() :
			Thread.currentThread().getThreadGroup();
		namePrefix = "optimize-master-pool-" +
				poolNumber.getAndIncrement() +
				"-thread-";
	}

	@Override
	public Thread newThread(Runnable r) {
		// Names look like "optimize-master-pool-1-thread-3"; pool numbers are shared across all
		// factories, thread numbers are per factory.
		Thread t = new Thread(group, r,
				namePrefix + threadNumber.getAndIncrement(),
				0);
		// Threads start non-daemon so a running pool task can keep the process alive.
		if (t.isDaemon())
			t.setDaemon(false);
		t.setPriority(priority);
		return t;
	}
}
