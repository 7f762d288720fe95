package cn.sybedor.android.kss;

/**
 * Called when a SyncTask ends. canceled tells whether the task was cancelled.
 */
public interface KssCompleteListener {
	void onComplete(SyncTask task, boolean canceled);
}
