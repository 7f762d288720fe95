/*
 * Tracks the progress of one task for an archive at path. It forwards progress to an optional
 * remote listener. On end it unzips through the service and stores the extracted path in the
 * shared Result under "path". It reports cancellation when the task id is in the service's
 * canceled set.
 */
package cn.sybedor.android.kss;

import android.os.Bundle;
import android.os.RemoteException;

import com.sybedor.client.ProgressListener;
import com.sybedor.log.Logger;

import java.io.File;

class UnzipTaskCallback implements ProgressListener {
	final KssActionService service;
	final IProgressListener listener;
	final String path;
	final Result result;
	final int taskId;
	
	UnzipTaskCallback(KssActionService service, IProgressListener listener
			, String path, Result result, int taskId) {
		this.service = service;
		this.listener = listener;
		this.path = path;
		this.result = result;
		this.taskId = taskId;
	}
	
	@Override
	public void onStart() {
	}

	@Override
	public void onProgress(long size, long fileLength) {
		if (listener != null) {
			try {
				listener.processing(size, fileLength);
			} catch (RemoteException e) {
				Logger.warn("KssActionService", "_doDocumentView", e);
			}
		}
	}

	@Override
	public void onEnd() {
		try {
			// A failed unzip is only logged and the Result gets no path.
			String unzipPath = service.unzip(path);
			
			Bundle data = new Bundle();
			data.putString("path", unzipPath);
			result.setResult(data);
		} catch (Exception e) {
			Logger.error("KssActionService", "_doDocumentView", e);
		}
	}

	@Override
	public synchronized boolean isCancelled() {
		boolean ret = service.mCanceldIDs.contains(taskId);
		if (ret) {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
		}
		return ret;
	}
}
