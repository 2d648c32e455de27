/*
 * Provides one shared scheduled thread pool for delayed and periodic tasks. The pool has 16
 * threads unless server.schedule.process.threads says otherwise. One-shot tasks and concurrent
 * periodic tasks are wrapped in CommonScheduleMessageTask, so the scheduler only hands them on to
 * ConcurrentMessageProcessPool. Other periodic tasks run directly on the scheduler's own threads.
 */
package com.zalmevel.schedule;

import com.zalmevel.concurrent.IConcurrentMessageTask;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.util.JiveGlobals;

/**
 * 定时任务消息处理线程池
 */
public class ScheduleMessageProcessPool {

	/**
	 * Created eagerly when the class loads, so the thread count is read from the configuration
	 * then.
	 */
	private static ScheduleMessageProcessPool INSTANCE = new ScheduleMessageProcessPool();
	private ScheduledExecutorService pool = null;
	
	private ScheduleMessageProcessPool(){
		// Threads are named with a rising counter, such as ScheduleMessageProcessThread-1, and are
		// forced to non-daemon and normal priority whatever the creating thread had.
		ThreadFactory threadFactory = new ThreadFactory() {
			private final AtomicInteger threadId = new AtomicInteger(0);
			
			@Override
			public Thread newThread(Runnable runnable){
				Thread thread = new Thread(runnable);
				thread.setName("ScheduleMessageProcessThread-" + threadId.incrementAndGet());
				if(thread.isDaemon()){
					thread.setDaemon(false);
				}
				if(thread.getPriority() != Thread.NORM_PRIORITY){
					thread.setPriority(Thread.NORM_PRIORITY);
				}
				return thread;
			}
		};
		pool = Executors.newScheduledThreadPool(JiveGlobals.getIntProperty("server.schedule.process.threads", 16), threadFactory);
	}
	
	/**
	 * 实例
	 * @return 单例
	 */
	public static ScheduleMessageProcessPool getInstance(){
		return INSTANCE;
	}
	
	/**
	 * Nothing is returned, so a one-shot task cannot be cancelled once it is scheduled.
	 */
	public void submit(IConcurrentMessageTask task, long delay, TimeUnit unit){
		pool.schedule(new CommonScheduleMessageTask(task), delay, unit);
	}
	
	public ScheduledFuture<?> scheduleAtFixedRate(IConcurrentMessageTask task, long initialDelay, long period, TimeUnit unit)
	{
		return scheduleAtFixedRate(task, initialDelay, period, unit, false);
	}
	
	public ScheduledFuture<?> scheduleAtFixedRate(IConcurrentMessageTask task, long initialDelay, long period, TimeUnit unit, boolean concurrence)
	{
		// With concurrence each tick only resubmits the task, so runs may overlap in the other
		// pool. Without it, each run occupies a scheduler thread, and a thrown exception stops
		// later runs.
		if (concurrence) { //需要拿到线程池中运行
			return pool.scheduleAtFixedRate(new CommonScheduleMessageTask(task), initialDelay, period, unit);
		} else {
			return pool.scheduleAtFixedRate(task, initialDelay, period, unit);
		}
		
	}
	
	public ScheduledFuture<?> scheduleWithFixedDelay(IConcurrentMessageTask task, long initialDelay, long delay, TimeUnit unit)
	{
		// Always runs the task itself on a scheduler thread, and the delay counts from the end of
		// one run to the start of the next.
		return pool.scheduleWithFixedDelay(task, initialDelay, delay, unit);
	}
}
