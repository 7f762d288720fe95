/*
 * Runnable that, when run, calls onLoginSucceeded on the activity reached via the
 * AuthDialogCallback's holder.
 */
package cn.sybedor.android.home;

class AuthDialogSuccessRunnable implements Runnable {
	final AuthDialogCallback outer;
	
	AuthDialogSuccessRunnable(AuthDialogCallback outer) {
		this.outer = outer;
	}
	
	@Override
	public void run() {
		this.outer.holder.activity.onLoginSucceeded();
	}
}
