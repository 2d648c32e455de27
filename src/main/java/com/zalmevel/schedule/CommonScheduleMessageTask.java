/*
 * Runs on a scheduler thread and only moves the wrapped task onto ConcurrentMessageProcessPool, so
 * the real work runs there and the scheduler thread is freed at once.
 */
package com.zalmevel.schedule;

import com.zalmevel.concurrent.ConcurrentMessageProcessPool;
import com.zalmevel.concurrent.IConcurrentMessageTask;

public class CommonScheduleMessageTask implements IConcurrentMessageTask {

	private IConcurrentMessageTask task;
	
	CommonScheduleMessageTask(IConcurrentMessageTask task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		ConcurrentMessageProcessPool.getInstance().submitTask(task);
	}
}
