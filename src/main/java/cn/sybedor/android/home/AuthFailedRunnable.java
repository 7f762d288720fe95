/*
 * Runnable that calls showLoginFailed on the LoginSelectActivity held by its QQAuthListener.
 */
package cn.sybedor.android.home;

class AuthFailedRunnable implements Runnable {
	final QQAuthListener outer;
	
	AuthFailedRunnable(QQAuthListener outer) {
		this.outer = outer;
	}
	
	@Override
	public void run() {
		this.outer.activity.showLoginFailed();
	}
}
