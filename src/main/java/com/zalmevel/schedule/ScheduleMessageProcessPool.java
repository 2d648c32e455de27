package com.zalmevel.schedule;

import com.zalmevel.concurrent.IConcurrentMessageTask;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.util.JiveGlobals;

/**
 * 定时任务消息处理线程池
 */
public class ScheduleMessageProcessPool {

	private static ScheduleMessageProcessPool INSTANCE = new ScheduleMessageProcessPool();
	private ScheduledExecutorService pool = null;
	
	private ScheduleMessageProcessPool(){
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
	
	public void submit(IConcurrentMessageTask task, long delay, TimeUnit unit){
		pool.schedule(new CommonScheduleMessageTask(task), delay, unit);
	}
	
	public void scheduleAtFixedRate(IConcurrentMessageTask task, long initialDelay, long period, TimeUnit unit)
	{
		scheduleAtFixedRate(task, initialDelay, period, unit, false);
	}
	
	public void scheduleAtFixedRate(IConcurrentMessageTask task, long initialDelay, long period, TimeUnit unit, boolean concurrence)
	{
		if (concurrence) { //需要拿到线程池中运行
			pool.scheduleAtFixedRate(new CommonScheduleMessageTask(task), initialDelay, period, unit);
		} else {
			pool.scheduleAtFixedRate(task, initialDelay, period, unit);
		}
		
	}
	
	public void scheduleWithFixedDelay(IConcurrentMessageTask task, long initialDelay, long delay, TimeUnit unit)
	{
		pool.scheduleWithFixedDelay(task, initialDelay, delay, unit);
	}
}
