/*
 * Serialises sync-task bookkeeping onto one Looper: enqueue, onTaskComplete and stop only post
 * messages, and handleMessage makes every state change while holding this object's monitor. Tasks
 * with an equal key are grouped in tasksByKey. A new task is first offered to the existing tasks
 * of its key through attachChild, and is queued on its own only when none accepts it. Each
 * RESOLV_TASK message moves at most one waiting task into runningTasks and submits its runnable to
 * a lazily created thread pool, with at most five tasks running. Completion messages free running
 * slots and requeue children, while STOP cancels running tasks, shuts the pool down and clears all
 * three collections.
 */
package cn.sybedor.android.kss;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.sybedor.client.error.SybedorException;
import com.sybedor.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import cn.sybedor.android.utils.NetworkUtils;

public class SyncTaskHandler extends Handler {

    private static final String TAG = "SyncTaskHandler";
    
	/**
	 * Values of Message.what for handleMessage; stop() posts STOP and then removes the other four
	 * codes from the queue, so only STOP survives a stop call.
	 */
	private final static int STOP = 0;
	private final static int ENQUEUE = 1;
	private final static int RESOLV_TASK = 2;
    private final static int COMPLETE_BRANCH = 3;
	private final static int COMPLETE_LEAF = 4;
	
	/**
	 * Compared with each task's key field just before the task starts; written under the monitor
	 * by setAccount, possibly from another thread.
	 */
	private String account;
	
	private final Context context;
	/**
	 * Created by the first startTask and set back to null by STOP, so a start after a stop builds
	 * a new pool.
	 */
	private ExecutorService executor = null;
	/**
	 * Tasks ready to start, taken from index 0, so a task put at the front starts next.
	 */
	private final ArrayList waitingTasks;
	/**
	 * Tasks submitted to the executor; RESOLV_TASK compares its size with the limit of five.
	 */
	private final ArrayList runningTasks;
	/**
	 * Maps a key to the tasks of that key that did not attach to another task; a key stays until
	 * its list is empty, and hasPendingWork counts any entry as pending work.
	 */
	private final HashMap tasksByKey;
    
    /**
     * handleMessage runs on the given looper's thread; context is used only for the network check.
     */
    SyncTaskHandler(Looper looper, Context context) {
        super(looper);
        this.context = context;
        this.waitingTasks = new ArrayList();
        this.runningTasks = new ArrayList();
        this.tasksByKey = new HashMap();
    }
    
    /**
     * Runs only from handleMessage under the monitor. If the key has no list yet, an empty list is
     * registered first, so the new task always ends up either attached or in that list.
     */
    private void addTask(SyncTask task) {
    	// 如果本task已经在队列中存在了(相同Key的Task)，那么就附属到已经存在的那个中(作为arrayChild的一员)
    	String key = task.getKey();
    	
    	boolean isAttach = false;
    	SyncTask prevTask = null;
    	
    	List arrayChild = (List) tasksByKey.get(key);
    	if (arrayChild != null) {
    		for (Iterator iter = arrayChild.iterator(); iter.hasNext(); ) {
    			// 给一个根据Key值完全相同的item，试图将其作为自己的child
    			prevTask = (SyncTask) iter.next();
    			// The first task that accepts wins and prevTask keeps pointing at it; later tasks
    			// of the list are not offered the new task.
    			if (prevTask.attachChild(task)) {
    				isAttach = true;
    				Logger.verbose(TAG, "mTasks:" + tasksByKey.size()
    						+ ", mRunning:" + runningTasks.size()
    						+ ", waitting:" + waitingTasks.size());
    				break;
    			}
    		}
    	} else {
    		arrayChild = new ArrayList();
    		tasksByKey.put(key, arrayChild);
    	}
    	
    	// Bit 1 of combinedFlags asks for the front of the queue; flags 3 has it set, flags 2 does
    	// not.
    	boolean needReorder = ((task.combinedFlags() & 1) != 0);
    	
    	if (!isAttach) {
    		arrayChild.add(task);
    		if (needReorder) {
    			waitingTasks.add(0, task);
    		} else {
    			waitingTasks.add(task);
    		}
    	} else if (needReorder && prevTask != null) {
    		// 如果task是一个重新队列，并且已经处理第一个匹配的Task。
    		if (waitingTasks.remove(prevTask)) {
    			// 如果prevTask处于WaitingList中，那么就将其排到最前
    			waitingTasks.add(0, prevTask);
    		}
    	}
    	
    	// Each add posts one RESOLV_TASK, even when the task was attached; each such message
    	// starts at most one task.
    	this.sendEmptyMessage(SyncTaskHandler.RESOLV_TASK);
    }
    
    /**
     * Returns null when nothing waits, which ends the current RESOLV_TASK pass without starting
     * anything.
     */
    private SyncTask takeWaitingTask() {
    	if (waitingTasks.isEmpty()) {
    		return null;
    	}
    	
    	return (SyncTask) waitingTasks.remove(0);
    }
    
    /**
     * Finds the exact instance by identity, not equals, and drops the key once its list is empty
     * so hasPendingWork can turn false. A task whose key has no list, or that is not in the list,
     * is ignored.
     */
    private void removeTask(SyncTask task) {
    	String key = task.getKey();
    	List childs = (List) tasksByKey.get(key);
    	if (childs == null) {
    		return;
    	}

		// i equal to count after the loop means no match, and nothing is removed.
		int i = -1, count = childs.size();
		for (i = 0; i < count; ++i) {
			SyncTask o = (SyncTask) childs.get(i);
			if (o == task) {
				break;
			}
		}
		if (i < count) {
			childs.remove(i);
		}

    	if (childs.isEmpty()) {
    		tasksByKey.remove(key);
    	}
    }
    
    /**
     * The cached pool has no size limit of its own; the only cap on concurrency is the check of
     * five in RESOLV_TASK.
     */
    private void startTask(SyncTask task) {
    	if (executor == null) {
    		executor = Executors.newCachedThreadPool();
    	}
    	
        task.setFuture(executor.submit(task.getRunnable()));
    }
    
    private boolean isNetworkAvailable() {
    	return NetworkUtils.isNetworkAvailable(context);
    }
    
    /**
     * STOP is posted before the other codes are removed, so it stays queued while pending
     * enqueues, resolves and completions are dropped; tasks inside dropped ENQUEUE messages are
     * never added.
     */
    public void stop() {
    	this.sendEmptyMessage(SyncTaskHandler.STOP);
    	
    	this.removeMessages(SyncTaskHandler.ENQUEUE);
    	this.removeMessages(SyncTaskHandler.RESOLV_TASK);
    	this.removeMessages(SyncTaskHandler.COMPLETE_LEAF);
    	this.removeMessages(SyncTaskHandler.COMPLETE_BRANCH);
    }
    
    /**
     * Only posts the task; it is added on the looper thread, where an obj that is not a SyncTask
     * is ignored.
     */
    public void enqueue(SyncTask task) {
    	Message msg = this.obtainMessage(ENQUEUE, task);
    	msg.sendToTarget();
    }
    
    /**
     * A finished task goes to COMPLETE_LEAF and only leaves the key map; a task that committed its
     * result goes to COMPLETE_BRANCH, which frees its running slot and queues its children.
     */
    public void onTaskComplete(SyncTask task, boolean finished) {
		Logger.verbose(TAG, "Complete task:" + task + finished);
		Message msg = this.obtainMessage(
    			finished ? SyncTaskHandler.COMPLETE_LEAF : COMPLETE_BRANCH, task);
    	this.sendMessage(msg);
    }
    
    /**
     * Synchronized on the same monitor that handleMessage holds, so the check in RESOLV_TASK reads
     * the latest account.
     */
    public synchronized void setAccount(String newAccount) {
    	account = newAccount;
    }
    
    /**
     * True while any key still has tasks or any of the five message codes is queued, including a
     * STOP that has not run yet.
     */
    public synchronized boolean hasPendingWork() {
    	return !tasksByKey.isEmpty()
    			|| this.hasMessages(SyncTaskHandler.ENQUEUE)
    			|| this.hasMessages(SyncTaskHandler.RESOLV_TASK)
    			|| this.hasMessages(SyncTaskHandler.COMPLETE_BRANCH)
    			|| this.hasMessages(SyncTaskHandler.COMPLETE_LEAF)
    			|| this.hasMessages(SyncTaskHandler.STOP);
    }
    
    @Override
    public void handleMessage(Message msg) {
    	// The whole dispatch holds the monitor, so setAccount and hasPendingWork wait for the
    	// message in progress, including the wait of up to five seconds in STOP.
    	synchronized (this) {
	        switch (msg.what) {
	        case SyncTaskHandler.ENQUEUE:
	        	if (msg.obj != null && msg.obj instanceof SyncTask) {
	        		addTask((SyncTask)msg.obj);
	        	}
	        	break;
	        case SyncTaskHandler.COMPLETE_BRANCH:
	        	if (msg.obj != null && msg.obj instanceof SyncTask) {
	        		SyncTask task = (SyncTask)msg.obj;
	        	
	        		// Removing the task from runningTasks by identity frees its slot before any
	        		// children are queued.
	        		List runnings = runningTasks;
	        		int i = -1, count = runnings.size();
	        		for (i = 0; i < count; ++i) {
	        			SyncTask o = (SyncTask) runnings.get(i);
	        			if (o == task) {
	        				break;
	        			}
	        		}
	        		if (i < count) {
	        			runnings.remove(i);
	        		}
	        		// A task that is not skipped and has no children is marked failed, leaves the key
	        		// map and its freed slot is resolved; otherwise each child goes back through addTask.
	        		Collection children = task.collectChildren();
	        		if (!task.isSkipped() && (children == null || children.isEmpty())) {
	        			task.setFailed();
	        			removeTask(task);
	        			// This path calls no addTask, so this explicit resolve is what fills the
	        			// freed slot.
	        			sendEmptyMessage(SyncTaskHandler.RESOLV_TASK);
	        		} else if (children != null) {
	        			// Each child goes through addTask, which may attach it to a task of the
	        			// same key and posts one resolve per child.
	        			for (Iterator iter = children.iterator(); iter.hasNext(); ) {
	        				addTask((SyncTask) iter.next());
	        			}
	        		}
	        	}
	        	break;
	        case SyncTaskHandler.COMPLETE_LEAF:
	        	if (msg.obj != null && msg.obj instanceof SyncTask) {
	        		SyncTask task = (SyncTask)msg.obj;
	        		removeTask(task);
	        	}
	        	break;
	        case SyncTaskHandler.RESOLV_TASK:
	        	// With five tasks running, the waiting task stays queued for a later resolve, such
	        	// as the ones completion messages post.
	        	if (runningTasks.size() >= 5) {
	        		break;
	        	}
	        	
	        	SyncTask task = takeWaitingTask();
	        	if (task == null) {
	        		break;
	        	}
	        	
	        	boolean isAccountMatch = false;
	        	
	        	synchronized (this) {
	        		// The account is compared with the task's key field; TextUtils.equals treats
	        		// two nulls as equal.
	        		isAccountMatch = TextUtils.equals(account, task.key);
				}
	        	
	        	// A rejected task has already left the waiting queue and gets no running slot;
	        	// only error code 33 is set on it.
	        	if (!isAccountMatch) {
	        		task.setError(new SybedorException(33,
	        				"Current account is changed."));
	        		break;
	        	}
	        	
	    		// Checked per task at start time, so each waiting task fails with code 27 as its
	    		// turn comes while the network is down.
	    		if (!isNetworkAvailable()) {
	    			task.setError(new SybedorException(
	    					27,
	    					"Can't sync FileInfo on current network."));
	    			break;
	    		}
	    		
	    		// Added to runningTasks before submission, so the count includes it at once.
	    		runningTasks.add(task);
	    		
	        	startTask(task);
	        	break;
	        // Each running task is asked to cancel before shutdownNow interrupts the pool threads.
	        case SyncTaskHandler.STOP:
	        	// 尝试取消所有的任务
	        	for (Iterator iter = runningTasks.iterator(); iter.hasNext(); ) {
	        		SyncTask cancelTask = (SyncTask)iter.next();
	        		cancelTask.cancel();
	        	}
	        	
	        	if (executor != null) {
	        		executor.shutdownNow();
	
	        		try {
	        			long now = System.currentTimeMillis();
	        			// Blocks the looper thread for up to five seconds while workers finish;
	        			// the log shows the time waited and whether the pool ended.
	        			boolean status = executor.awaitTermination(5,
	        					TimeUnit.SECONDS);
	        			Logger.debug(TAG, String.format(
	        					"Waited for stop sync duration:%d, status:%s",
	        					System.currentTimeMillis() - now, String
	        							.valueOf(status)));
					} catch (InterruptedException e) {
						Logger.warn(TAG, "Interrupted when wait stop sync", e);
					}
	        		// Nulling the pool lets startTask create a fresh one after a later enqueue.
	        		executor = null;
	        	}
	        	
	        	// After this, a removeTask for one of the old tasks returns at once because its
	        	// key has no list.
	        	runningTasks.clear();
	        	waitingTasks.clear();
	        	tasksByKey.clear();
	        	break;
	        default:
	        	// Unknown codes go to the Handler's default handling.
	        	super.handleMessage(msg);
	            break;
	        }
    	}
    }
}
