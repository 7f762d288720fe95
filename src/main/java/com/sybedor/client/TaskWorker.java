/*
 * Calls the owning task's doInBackground on a pool thread at background priority, with the
 * arguments that execute stored in args.
 */
package com.sybedor.client;

class TaskWorker extends ParamsCallable {
	final PriorityAsyncTask owner;
	
	TaskWorker(PriorityAsyncTask owner){
		this.owner = owner;
	}

	@Override
	public Object call() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        return owner.doInBackground(args);
	}
	
}
