package com.ixletra.virus.removal.appmasters.executor.action;

import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.logging.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseActionTask implements Runnable{

	protected AtomicBoolean started = new AtomicBoolean(false);

	/**
	 * Runs the task on the shared pool only when checkValid passes; otherwise it just logs.
	 */
	public final void start() {
		if (checkValid() == false) {
			Logger.error(new Exception("Failed check for start environment"));
			return;
		}
		TaskScheduler.run(this);
	}

    public final void startDelay(long delay) {
        if (checkValid() == false) {
            Logger.error(new Exception("Failed check for start environment"));
            return;
        }
        TaskScheduler.schedule(delay, this);
    }

	/**
	 * Subclasses override this to refuse starting; the default always allows.
	 */
	protected boolean checkValid() {
		return true;
	}
}
