/*
 * Calls UpdateService.installApk on the handler's thread when message 2 arrives; every other
 * message is ignored.
 */
package cn.sybedor.android.update;

import android.os.Handler;
import android.os.Message;

class UpdateHandler extends Handler {
	final UpdateService service;
	
	UpdateHandler(UpdateService _service) {
		service = _service;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what){
		case 2:
			service.installApk();
			break;
		default:
			break;
		}
	}
}
