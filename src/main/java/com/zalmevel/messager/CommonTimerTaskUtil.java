package com.zalmevel.messager;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.util.Log;

public class CommonTimerTaskUtil {
	
	
	private CommonTimerTaskUtil(){}
    
    private static final Timer timer = new Timer("Timer-Task");
	
    
    public static void schedule(TimerTask task, long delay){
    	if(task == null){
    		Log.error("task is null");
    		return;
    	} 
    	timer.schedule(new MyTimerTask(task), delay);	
    }
    
    public static void schedule(TimerTask task, Date time){
    	if(task == null){
    		Log.error("task is null");
    		return;
    	} 
    	timer.schedule(new MyTimerTask(task), time);	
    }
    
    public static void schedule(TimerTask task, long delay, long period){
    	if(task == null){
    		Log.error("task is null");
    		return;
    	} 
    	timer.schedule(new MyTimerTask(task), delay, period);	
    }
    
    public static void schedule(TimerTask task, Date firstTime, long period){
    	if(task == null){
    		Log.error("task is null");
    		return;
    	} 
    	timer.schedule(new MyTimerTask(task), firstTime, period);	
    }
    
    public static void scheduleAtFixedRate(TimerTask task, long delay, long period){
    	if(task == null){
    		Log.error("task is null");
    		return;
    	} 
    	timer.scheduleAtFixedRate(new MyTimerTask(task), delay, period);	
    }
    
    public static void scheduleAtFixedRate(TimerTask task, Date firstTime, long period){
    	if(task == null){
    		Log.error("task is null");
    		return;
    	} 
    	timer.scheduleAtFixedRate(new MyTimerTask(task), firstTime, period);	
    }
    
    
    static class MyTimerTask extends TimerTask{
    	
    	private TimerTask task;
    	private String taskName;
    	
    	MyTimerTask(TimerTask task){
    		this.task = task;
    		this.taskName = task.toString();
    	}

		@Override
		public void run() {
			try{
				Log.debug(taskName + " timer-task run");
				this.task.run();
				Log.debug(taskName + " timer-task run end");
			}catch(Exception e){
				Log.error("Timer-Task[" + taskName + "]", e);
			}
		}
		
    }
	
}
