/*
 * Receives thumbnail broadcasts without parsing them on the receiving thread; each intent is
 * wrapped in a ThumbIntentTask and posted to the cache's handler.
 */
package cn.sybedor.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 缩略图广播接收器。
 * 接收到这个事件后，转到{@link #cache}的Handler中处理。
 */
class ThumbReceiver extends BroadcastReceiver {

	final ImageCache cache;
	
	ThumbReceiver(ImageCache cache) {
		this.cache = cache;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		cache.getHandler().post(new ThumbIntentTask(this, intent));
	}

}
