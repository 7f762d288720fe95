package cn.sybedor.android.kss;

/**
 * Called when a SyncTask commits its result (finished false) and again when it finishes (finished
 * true).
 */
public interface KssCompleteListener {
	void onComplete(SyncTask task, boolean finished);
}
