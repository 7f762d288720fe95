/*
 * Runnable that calls onLoginSucceeded on the LoginSelectActivity held by its QQAuthListener.
 */
package cn.sybedor.android.home;

class AuthSuccessRunnable implements Runnable {
	final QQAuthListener outer;
	
	AuthSuccessRunnable(QQAuthListener outer) {
		this.outer = outer;
	}
	
	@Override
	public void run() {
		this.outer.activity.onLoginSucceeded();
	}
}
