/*
 * Receives a task's outcome: exactly one of these runs per AsyncApiTask.
 */
package com.sybedor.client;

public interface ResultCallback {
	
	public void onSuccess(Object value);
	public void onFailure(Throwable error);

}
