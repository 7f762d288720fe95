/*
 * Runnable that, when run, reports a failed login through the activity reached via the
 * AuthDialogCallback's holder.
 */
package cn.sybedor.android.home;

class AuthDialogFailedRunnable implements Runnable {
	final AuthDialogCallback outer;
	
	AuthDialogFailedRunnable(AuthDialogCallback holder) {
		this.outer = holder;
	}
	
	@Override
	public void run() {
		this.outer.holder.activity.showLoginFailed();
	}		
}
