/*
 * Runs the backup service's work on the given looper, switching on the message code. Codes 5 and 6
 * add or remove a backup folder. Code 1 watches each backup root, starts a FileScanThread and then
 * falls into code 2. Code 2 queues upload tasks and starts at most one UploadThread while the
 * network settings allow it. UploadThread reports back with 4 on success, which re-posts 2 after
 * 200 ms to drain the queue, or with 3 and its TransferResult on failure; mFileWaitUpload is
 * shared with those threads and is locked for every read or change here.
 */
package cn.sybedor.android.kss;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import cn.sybedor.android.utils.NetworkUtils;

import com.sybedor.transfer.core.TransferResult;

import java.io.File;
import java.util.ArrayList;

class BackupMessageHandler extends Handler {
    /**
     * Back-reference to the owning service; its fields are read and written directly by every
     * case.
     */
    final KssBackupService service;
    public BackupMessageHandler(KssBackupService this$0,
            Looper looper) {
        super(looper);        
        service = this$0;
    }
    
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 5: // add backup folder
            BackupInfo ops = (BackupInfo) msg.obj;
            service._addBackupFolder(ops.path);
            break;
        case 6: // remove backup folder
            BackupInfo ops2 = (BackupInfo) msg.obj;
            service._removeBackupFolder(ops2.path);
            break;            
        case 1: // prepare upload
        {
            // first load record from kss.
            Uri uri = KssFileQuery.buildUri(
                KssBackupService.BACKUP_ROOT_PATH_SERVER, 1, 127,
                    QueryType.FILE, -1, null, NotifyMode.NOT_DO, false);
            // Each backup root is registered with the modify observer before the scan thread is
            // started.
            for (File one : (ArrayList<File>) service.mBackupArrayList) {
                service.mFileModifyObserver.watch(one.getPath());
            }
            
            // The scan thread queries this uri on its own thread and posts its list of (root,
            // path) pairs back as a code 2 message.
            new FileScanThread(service, uri, service.mBackupArrayList).start();
            
            // falls through to start uploading what is already queued
        }
        // Also reached by fall-through from case 1; msg.obj is queued only when it is a Pair or an
        // ArrayList, so any other object is ignored.
        case 2: // upload
        {
            // Once the stop flag is set, queued tasks stay in the list and no new thread is
            // started.
            if (service.mStopServiceFlag) {
                return;
            }
            
            if (msg.obj != null) {
                synchronized (service.mFileWaitUpload) {
                    if (msg.obj instanceof Pair) {
                        service.mFileWaitUpload.add((Pair) msg.obj);
                    } else if (msg.obj instanceof ArrayList) {
                        service.mFileWaitUpload.addAll((ArrayList) msg.obj);
                    }
                }
            }
            
            // When the network is not allowed, only notification 1 is posted; the queue stays
            // intact for a later code 2.
            if (!NetworkUtils.isNetworkAllowed(service.mContext, service.mEnableMobile, service.mEnableRoaming)) {
                service.mNotificationHandler.sendEmptyMessage(1);
            } else {
                synchronized (service.mFileWaitUpload) {
                    if (service.mFileWaitUpload.size() == 0) {
                        service.mNotificationHandler.sendEmptyMessage(2);
                    } else {
                        // Pending 5 and 3 notifications are cleared first so only the latest
                        // status is shown; the path shown is the running thread's file, or else
                        // the head of the queue.
                        if (service.mUploadThreads.size() == 1) {
                            service.mNotificationHandler.removeMessages(5);
                            service.mNotificationHandler.removeMessages(3);
                            service.mNotificationHandler.obtainMessage(
                                    3,
                                    ((UploadThread) service.mUploadThreads.get(0)).task.second).sendToTarget();
                        } else {
                            service.mNotificationHandler.removeMessages(5);
                            service.mNotificationHandler.removeMessages(3);
                            service.mNotificationHandler.obtainMessage(
                                    3,
                                    ((Pair) service.mFileWaitUpload.get(0)).second).sendToTarget();
                        }
                        
                        // The size bound caps concurrent uploads at one: a queue of 3 with no
                        // thread running starts one and leaves 2 until a code 4 re-triggers this
                        // case.
                        while (service.apiCanWork() && service.mFileWaitUpload.size() > 0
                                && service.mUploadThreads.size() < 1){
                            Pair task = (Pair) service.mFileWaitUpload.remove(0);
                            UploadThread t = new UploadThread(service, task);
                            service.mUploadThreads.add(t);
                            t.start();
                        }
                    }                                      
                }
            }
            break;
        }
        case 3: // upload failed
        {
            // UploadThread puts the task pair in msg.obj and the TransferResult under the bundle
            // key "upload_result".
            Pair task = (Pair) msg.obj;
            service.uploadFialDeal(task, (TransferResult) msg.getData().get("upload_result"));                           
            
            break;
        }
        case 4: // upload succeeded
        {
            // Re-enters case 2 with a null obj, which only starts the next queued task.
            sendEmptyMessageDelayed(2, 200);            
            break;
        }
        default:
            // Any other code goes to the default Handler behaviour.
            super.handleMessage(msg);
        }
    }    
}
