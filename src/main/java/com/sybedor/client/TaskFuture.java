/*
 * Wraps a task's worker and reports when it ends. done runs once the future completes or is
 * cancelled: a result is posted as message 1, a cancellation as message 3 with no result, and
 * failures in doInBackground are rethrown. The finally block undoes execute's heavy-task count on
 * every exit.
 */
package com.sybedor.client;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

class TaskFuture extends FutureTask {
	private final PriorityAsyncTask task; 
	final int priority;
	long startTime;
	
	public TaskFuture(PriorityAsyncTask task, Callable callable, int priority) {
		super(callable);
		this.task = task;
		this.priority = priority;
	}
	
	@Override
    protected void done() {
		Object result = null;
		
		try {
			// This does not block, since done runs only after completion; an interrupt leaves
			// result null, which is still posted.
			result = get();
	    } catch (InterruptedException e) {
	    	Log.w(LOG_TAG, e);
	    } catch (ExecutionException e) {
	        throw new RuntimeException("An error occured while executing doInBackground()",
	                e.getCause());
	    } catch (CancellationException e){
	    	PriorityAsyncTask.handler.obtainMessage(3,
                new TaskMessage(task, (Object[]) null)).sendToTarget();
	    	return;
	    }catch (Throwable t) {
	        throw new RuntimeException("An error occured while executing "
	                + "doInBackground()", t);
	    }finally{
	    	synchronized(PriorityAsyncTask.lock){
	    		if(priority >= 50){
	        		PriorityAsyncTask.heavyTaskCount --;
	        	}
	        	// Core size returns to 5 only when no heavy task remains counted.
	        	if(PriorityAsyncTask.heavyTaskCount <= 0){
	        		PriorityAsyncTask.executor.setCorePoolSize(5);
	        	}
	        }
	    }
		
		PriorityAsyncTask.handler.obtainMessage(1,
	            new TaskMessage(task, result)).sendToTarget();
    }

	private static final String LOG_TAG = "PrioityAsyncTask";
}
