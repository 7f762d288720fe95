package cn.sybedor.android.home;

/**
 * Runs the login with the credentials held by LoginRequest.
 */
class LoginRunnable implements Runnable {
	final LoginRequest outer;
	
	LoginRunnable(LoginRequest outer) {
		this.outer = outer;
	}
	
	@Override
	public void run() {
		LoginActivity.access$200(this.outer.activity, this.outer.username, this.outer.password);
	}
}
