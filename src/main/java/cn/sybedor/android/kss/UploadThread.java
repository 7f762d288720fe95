/*
 * Uploads one (root path, file path) task under BACKUP_ROOT_PATH_SERVER. It acts as its own
 * ChunkValidator, so a cancel or a service stop halts the transfer between chunks. The thread
 * removes itself from mUploadThreads before reporting to the service handler. It sends code 4 on
 * success or when the file is missing, and code 3 with the task and its TransferResult otherwise.
 */
package cn.sybedor.android.kss;

import android.os.Bundle;
import android.os.Message;
import android.util.Pair;

import com.sybedor.client.SybedorApi;
import com.sybedor.client.error.SybedorException;
import com.sybedor.transfer.core.ChunkValidator;
import com.sybedor.transfer.core.TransferResult;
import com.sybedor.log.Logger;

import java.io.File;

class UploadThread extends Thread implements ChunkValidator {
    private boolean cancelled;
    final KssBackupService service;
    final Pair task;
    
    public UploadThread(KssBackupService backupService, Pair task) {
        super();
        service = backupService;
        cancelled = false;
        this.task = task;
    }

    public synchronized void cancel(){
        cancelled = true;
    }
    
    /**
     * {@inheritDoc}
     */    
    @Override
    public synchronized boolean validate(int succeedLen, int newSlice) {
        return !service.mStopServiceFlag && !cancelled;
    }    
    
    public String getPath(){
        return (String) task.second;
    }
        
    public void run() {
        TransferResult result = TransferResult.Error;
        SybedorApi api = service.getCurrentApi();
        File f = new File((String) task.second);
        String kssPath;
        // A missing file or a directory is reported as success, so the handler moves on to the
        // next queued task.
        if (!f.exists() || f.isDirectory()) {
            synchronized (this) {
                service.mUploadThreads.remove(this);
            }
            service.getHandler().sendEmptyMessage(4);
            return;
        }
        
        // Same mapping as the scan: root /sdcard/DCIM and file /sdcard/DCIM/a.jpg give
        // BACKUP_ROOT_PATH_SERVER + "/DCIM/a.jpg".
        kssPath = KssBackupService.BACKUP_ROOT_PATH_SERVER
                + ((String) task.second).substring(new File((String) task.first).getParent().length());
        
        try {            
            // The parent folder on the server is created before the upload.
            api.createFolder(new File(kssPath).getParent());
            result = api.uploadFileWithRetry(f, this, kssPath);
        } catch (SybedorException e) {
            Logger.error("KssBackupService", "upload error", e);
            result = TransferResult.Error;
        }
        // Removal comes before the message is posted, so handler case 2 sees a free slot for the
        // next thread.
        synchronized (this) {
            service.mUploadThreads.remove(this);
        }
        
        switch (result) {
        case OK:
            service.getHandler().sendEmptyMessage(4);
            break;
        // Any non-OK result, including Error after a SybedorException, goes to the handler's
        // failure case.
        default:
            Message msg = service.getHandler().obtainMessage(3);
            msg.obj = task;
            Bundle data = new Bundle();
            data.putSerializable("upload_result", result);
            msg.setData(data);
            msg.sendToTarget();
        }
    }
}
