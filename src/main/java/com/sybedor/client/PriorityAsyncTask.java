/*
 * Runs background work on a pool shared by all tasks and reports back on the main thread. execute
 * moves the task from PENDING to RUNNING, calls onPreExecute on the caller's thread, hands the
 * arguments to the worker and queues the future. The worker calls doInBackground on a pool thread,
 * and the future's completion posts to the static handler, which calls finishTask or onCancelled.
 */
package com.sybedor.client;

import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class PriorityAsyncTask {
	private final static Comparator queueComparator = new TaskComparator();		
	/**
	 * The comparator makes the queue hand out the smallest priority number first, and because the
	 * queue is unbounded the executor adds no threads beyond its core size.
	 */
	private final static BlockingQueue workQueue = new PriorityBlockingQueue(10, queueComparator);
	private final static ThreadFactory threadFactory = new NamedThreadFactory();
	
	static final ThreadPoolExecutor executor =	new ThreadPoolExecutor(5, 512, 
			10, TimeUnit.SECONDS, workQueue, threadFactory);
	
	static final InternalHandler handler = new InternalHandler();
	
	/**
	 * Counts tasks of priority 50 or more; it is read and changed only under lock, here in execute
	 * and in TaskFuture.done.
	 */
	static int heavyTaskCount = 0;
	static Object lock = new Object();
	/**
	 * Indicates the current status of the task. Each status will be set only
	 * once during the lifetime of a task.
	 */
	private volatile TaskState status = TaskState.PENDING;
	private final ParamsCallable worker;
	private final TaskFuture future;

	public PriorityAsyncTask(int priority){
		worker = new TaskWorker(this);
		future = new TaskFuture(this, worker, priority);
	}
	
	/**
	 * The handler calls this on the main thread. A cancelled task gets null in onPostExecute, and
	 * the status becomes FINISHED only after that callback.
	 */
	void finishTask(Object result) {
        onPostExecute(isCancelled() ? null : result);
        status = TaskState.FINISHED;
    }

	protected void onPostExecute(Object result) {
	}

	protected abstract Object doInBackground(Object... params);
	
	protected void onProgressUpdate(Object... values) {
    }
	
	public final PriorityAsyncTask execute(Object ... params) {
        if (status != TaskState.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
				default:
					break;
            }
        }

        status = TaskState.RUNNING;

        onPreExecute();

        worker.args = params;
        // Set before queuing, because the queue compares this value as soon as the future is
        // inserted.
        future.startTime = System.currentTimeMillis();
        executor.execute(future);
        
        // heavy tasks (priority 50 and above) get an extra core thread
        synchronized(lock){
        	// Core size stays at 6 while any heavy task is counted; TaskFuture.done lowers it back
        	// to 5 when the count drops to zero.
        	if(future.priority >= 50){
        		heavyTaskCount ++;
        	}
        	
        	if(heavyTaskCount > 0){
        		executor.setCorePoolSize(6);
        	}
        }
        
        return this;
    }
	
	/**
     * Runs on the calling thread before {@link #doInBackground}.
     *
     * @see #onPostExecute
     * @see #doInBackground
     */
    protected void onPreExecute() {
    }
    
    /**
     * <p>Runs on the main thread after the task has been cancelled.</p>
     *
     * @see #isCancelled()
     */
    protected void onCancelled() {
    }

	public final boolean isCancelled() {
        return future.isCancelled();
    }
}
