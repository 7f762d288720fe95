/*
 * Runnable that shows a fixed text as a toast on LoginActivity when it is run.
 */
package cn.sybedor.android.home;

class ShowMessageRunnable implements Runnable {
	final LoginActivity activity;
	final String text;
	
	ShowMessageRunnable(LoginActivity activity, String text) {
		this.activity = activity;
		this.text = text;
	}
	
	@Override
	public void run() {
		activity.showToast(this.text);
	}
}
