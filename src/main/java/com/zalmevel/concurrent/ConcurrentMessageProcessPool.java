/*
 * Owns the single thread pool that runs the IConcurrentMessageTask jobs submitted by the task
 * classes in this package. Tasks queue without bound, and their threads log any exception a task
 * throws.
 */
package com.zalmevel.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 并发消息异步处理线程池。
 */
public class ConcurrentMessageProcessPool {

	private static ConcurrentMessageProcessPool INSTANCE = new ConcurrentMessageProcessPool();
	
	private static final Logger Log = LoggerFactory.getLogger(ConcurrentMessageProcessPool.class);
	
	private ThreadPoolExecutor pool;
	
	private ConcurrentMessageProcessPool() {
		this.pool = null;
				
		// Threads are forced to non-daemon and normal priority, named with a rising counter, and
		// log uncaught task exceptions.
		ThreadFactory threadFactory = new ThreadFactory() {
			private final AtomicInteger threadId = new AtomicInteger(0);
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable);
				thread.setName("ConcurrentMessageProcessThread-" + threadId.incrementAndGet());
				if (thread.isDaemon()) {
					thread.setDaemon(false);
				}
		        if (thread.getPriority() != Thread.NORM_PRIORITY) {
		        	thread.setPriority(Thread.NORM_PRIORITY);
		        }
		        thread.setUncaughtExceptionHandler((t, e) -> Log.error("=====Concurrent message process error", e));

		        return thread;
			}
		};
		
		// server.concurrent.processing.threads takes precedence; if it is unset,
		// xmpp.client.processing.threads is used, and then 16.
		int threads = JiveGlobals.getIntProperty("server.concurrent.processing.threads", JiveGlobals.getIntProperty("xmpp.client.processing.threads", 16));
		// The core size is capped at 16. For example, 32 configured threads give a core of 16 and
		// a maximum of 32.
		this.pool = new ThreadPoolExecutor(Math.min(16, threads), threads, 300L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
	}
	
	public static ConcurrentMessageProcessPool getInstance() {
		return INSTANCE;
	}
	
	public void submitTask(IConcurrentMessageTask task) {
		int activeCount = this.pool.getActiveCount();
		// This check only logs. The task is still handed to the pool and queued.
		if (activeCount >= this.pool.getMaximumPoolSize()) {
			Log.error("=====Concurrent message asynchronous process pool is full, active count is " + activeCount);
		}
		
		this.pool.execute(task);
	}
	
}
