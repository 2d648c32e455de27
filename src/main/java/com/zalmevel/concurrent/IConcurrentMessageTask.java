/*
 * Common type for jobs the shared message pool accepts; it only restates Runnable's run.
 */
package com.zalmevel.concurrent;

/**
 * 并发消息处理线程池任务接口。
 */
public interface IConcurrentMessageTask extends Runnable {

	void run();
	
}
