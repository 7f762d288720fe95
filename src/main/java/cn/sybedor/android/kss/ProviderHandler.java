/*
 * Handler that runs on the given Looper. A message with what 1 calls the provider's
 * stateIdle(true); other messages go to Handler's default handling.
 */
package cn.sybedor.android.kss;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ProviderHandler extends Handler{
	final FileProvider provider ;

	ProviderHandler(FileProvider provider, Looper looper){
		super(looper);
		this.provider = provider;
	}
	
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			provider.stateIdle(true);
			break;
        default:
            super.handleMessage(msg);
            break;
		}
	}


}
