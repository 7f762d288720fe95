package cn.sybedor.android.home;

/**
 * Runs the login with the credentials held by RegisterCallback.
 */
class LoginRunnable implements Runnable {
	final RegisterCallback outer;
	
	LoginRunnable(RegisterCallback outer) {
		this.outer = outer;
	}
	
	@Override
	public void run() {
		this.outer.activity.login(this.outer.username, this.outer.password);
	}
}
