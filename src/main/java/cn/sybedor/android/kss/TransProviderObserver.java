/*
 * Forwards every change in the observed content to the service's update method, delivered on the
 * creating thread's looper.
 */
package cn.sybedor.android.kss;

import android.database.ContentObserver;
import android.os.Handler;

class TransProviderObserver extends ContentObserver {
	final KssTransService service;
	public TransProviderObserver(KssTransService s) {
		super(new Handler());
		service = s;
	}

	@Override
	public void onChange(boolean selfChange) {
		service.updateFromProvider();
	}
}
