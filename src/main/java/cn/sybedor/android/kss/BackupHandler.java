/*
 * Turns backup state messages into ACTION_BACKUP_NOTIFICATION broadcasts that carry the state code
 * as "backup_state". States 3 and 7 add task counts and a file name. States 2 and 4 also schedule
 * a state 5 five seconds later, which is broadcast in turn. Codes outside 0–7 return before any
 * broadcast.
 */
package cn.sybedor.android.kss;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.io.File;

class BackupHandler extends Handler {
	
	final KssBackupService service;
	
	BackupHandler(KssBackupService service) {
		// The no-argument Handler constructor binds to the creating thread's looper, so the thread
		// creating this must have one.
		super();
		this.service = service;
	}

	public void handleMessage(Message msg) {
		Intent intent = new Intent(KssBackupService.ACTION_BACKUP_NOTIFICATION);
        switch (msg.what) {
        case 3 :
        	intent.putExtra("wait_task_num", service.mFileWaitUpload.size());
            // For states 3 and 7, msg.obj must be a path string; only its last name segment is
            // sent.
            intent.putExtra("running_task", new File((String)msg.obj).getName());
        	break;
        case 7 :
            intent.putExtra("faild_task", new File((String)msg.obj).getName());
            intent.putExtra("faild_task_num", service.mFaildUploadFile.size());
            break;
        case 2 :
            sendEmptyMessageDelayed(5, 5000L);
            break;
        case 4:
            sendEmptyMessageDelayed(5, 5000L);
            break;
        case 5:
        case 6:
        case 1:
        case 0:
        	break;
        default: return;
        }
        intent.putExtra("backup_state", msg.what);
        service.mContext.sendBroadcast(intent);
	}
}
