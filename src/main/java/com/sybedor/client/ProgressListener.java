/*
 * Download progress callbacks; isCancelled is polled after each progress report.
 */
package com.sybedor.client;

public interface ProgressListener {
	
	public void onStart();
	
	public void onProgress(long value,long total);
	
	public void onEnd();
	
	/**
	 * 是否需要取消操作
	 */
	public boolean isCancelled();
}
