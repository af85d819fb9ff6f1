package com.ixletra.virus.removal.appmasters.executor;

import com.ixletra.virus.removal.appmasters.logging.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TaskQueueThread extends Thread {
	private BlockingQueue<Object> taskQueue = new LinkedBlockingQueue<Object>();

	public TaskQueueThread() {
		super();
	}

	public TaskQueueThread(String aName) {
		this();
		setName(aName);
	}

	public void scheduleTask(Runnable task) {
		taskQueue.add(task);
	}

	public void run() {
		while (true) {
			try {
				// Blocks until a task arrives; tasks run one at a time in submission order.
				Object task = taskQueue.take();
				// Only Runnables are ever queued via scheduleTask, so this exit is reached only by
				// a foreign object.
				if (!(task instanceof Runnable))
					return;
				Runnable taskRunnable = (Runnable) task;
				taskRunnable.run();
			} catch (InterruptedException e) {
				// An interrupt stops this thread.
				Logger.error(e);
				return;
			}
		}
	}
}
