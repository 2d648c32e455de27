/*
 * Tracks how many messages are being processed at once and logs when that count crosses load
 * thresholds. Callers pair startProcessMessage and finishProcessMessage on the same thread. The
 * start call increments the shared counter and may store a start time in a thread-local. The
 * finish call decrements the counter and reads that time back to log how long processing took. The
 * exception and full flags are shared by all threads and flip by compare-and-set, so each warning,
 * error or recovery message is logged once per overload episode.
 */
package com.zalmevel.concurrent;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 并发消息前后监听器：
 * 1、监控并发消息数量；
 * 2、满足一定条件时输出消息处理耗时信息。
 */
public class ConcurrentMessageListener {

	private static ConcurrentMessageListener INSTANCE = new ConcurrentMessageListener();

	private static final Logger Log = LoggerFactory.getLogger(ConcurrentMessageListener.class);
	
	private int maxEventThreads;

	private int canActiveEventThreads;

	private AtomicInteger concurrentCount;
	
	private AtomicBoolean exceptionFlag;
	
	private AtomicBoolean isFull;

	private ThreadLocal<Long> beginTimestamp;
	
	private long maxTakeTime;
	
	private ConcurrentMessageListener() {
		this.concurrentCount = new AtomicInteger(0);
		this.exceptionFlag = new AtomicBoolean(false);
		this.isFull = new AtomicBoolean(false);
		this.beginTimestamp = new ThreadLocal<Long>();
		this.maxTakeTime = 1000;
		this.maxEventThreads = JiveGlobals.getIntProperty("xmpp.client.processing.threads", 16);
		// The warning threshold is 80% of the thread count, truncated: the default 16 gives 12. A
		// count of 1 gives 0, which is raised to 1.
		this.canActiveEventThreads = (int) (this.maxEventThreads * 0.8);
		if (this.canActiveEventThreads < 1) {
			this.canActiveEventThreads = 1;
		}
	}
	
	public static ConcurrentMessageListener getInstance() {
		return INSTANCE;
	}
	
	public boolean isException() {
		return this.exceptionFlag.get();
	}
	
	public boolean isFull() {
		return this.isFull.get();
	}
	
	public int getActiveThreadCount() {
		return this.concurrentCount.get();
	}
	
	public int getMaxThreadCount() {
		return this.maxEventThreads;
	}

	public int startProcessMessage() {
		int count = this.concurrentCount.incrementAndGet();
		
		// With 16 threads, the warning fires at the 12th concurrent message and the error at the
		// 16th. Only the thread whose compare-and-set flips a flag logs it.
		if (count >= this.canActiveEventThreads) {
			if (this.exceptionFlag.compareAndSet(false, true)) {
				Log.warn("=====Concurrent message is too much, it is " + count);
			}
			
			if ((count >= this.maxEventThreads) && this.isFull.compareAndSet(false, true)) {
				Log.error("=====Concurrent message is too much, all client processing threads are activities");
			}
		}

		// Start time is recorded only when debug is on or the system is already overloaded, since
		// finishProcessMessage reads it only in those cases. Otherwise an earlier message's time is
		// cleared, so that finishProcessMessage does not read it.
		if (Log.isDebugEnabled() || isException()) {
			this.beginTimestamp.set(System.currentTimeMillis());
		} else {
			this.beginTimestamp.remove();
		}

		return count;
	}
	
	public int finishProcessMessage(Object message) {
		int count = this.concurrentCount.decrementAndGet();
		
		// Only the thread that flips the exception flag back clears isFull and logs recovery.
		if ((count < this.canActiveEventThreads) && this.exceptionFlag.compareAndSet(true, false)) {
			this.isFull.set(false);
			Log.info("=====Concurrent message is normal");
		}

		if (isException()) {
			Long beginTime = this.beginTimestamp.get();
			if (beginTime != null) {
				long taskTime = System.currentTimeMillis() - beginTime.longValue();
				// The lock makes the compare and update of maxTakeTime one step. maxTakeTime only
				// grows from 1000 ms, so only record-breaking durations are logged.
				synchronized (this) {
					if (taskTime > this.maxTakeTime) {
						this.maxTakeTime = taskTime;
						Log.error("=====Process message take time is " + taskTime + " milliseconds: " + message);
					}
				}
			}
		}else if (Log.isDebugEnabled()) {
			Long beginTime = this.beginTimestamp.get();
			if (beginTime != null) {
				long taskTime = System.currentTimeMillis() - beginTime.longValue();
				Log.debug("=====Process message take time is " + taskTime + " milliseconds: " + message);
			}
		}
		
		return count;
	}
	
}
