/*
 * Pairs a task with a message payload: one result, progress values, or null on cancellation.
 */
package com.sybedor.client;

class TaskMessage {
    final PriorityAsyncTask task;
    final Object[] params;
    
    TaskMessage(PriorityAsyncTask  task, Object... params) {
        this.task = task;
        this.params = params;
    }
}
