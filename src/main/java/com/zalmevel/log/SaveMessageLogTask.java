/*
 * Wraps one MessageLog so that its database insert runs as a task on ConcurrentMessageProcessPool.
 */
package com.zalmevel.log;

import com.zalmevel.concurrent.ConcurrentMessageProcessPool;
import com.zalmevel.concurrent.IConcurrentMessageTask;

public class SaveMessageLogTask implements IConcurrentMessageTask {

	private MessageLog messageLog;
	
	/**
	 * The constructor is private, so submitTask is the only way in and every instance is submitted
	 * at once.
	 */
	private SaveMessageLogTask(MessageLog messageLog){
		this.messageLog = messageLog;
	}
	
	public static void submitTask(MessageLog messageLog)
	{
		ConcurrentMessageProcessPool.getInstance().submitTask(new SaveMessageLogTask(messageLog));
	}
	
	@Override
	public void run() 
	{
		messageLog.saveToDB();
	}

}
