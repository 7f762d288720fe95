/*
 * Runs one transfer item on its own thread, with run dispatching on task_type to one of three
 * kinds of work: an upload, a download into a temp file, or an analyse step that replaces the
 * item's row with one row per child entry. The transfer client calls validate for each chunk; it
 * throttles progress writes and broadcasts, feeds byte counts to the scheduler and returns the
 * active flag that abort and cancel clear. The result picks onFail, onCancel or onSuccess, each
 * updating the item row through the ContentResolver and broadcasting, and onEnd then clears
 * is_running and asks the scheduler to drop the item. The constructor stores the thread in
 * item.mExtra, which the scheduler uses to reach it.
 */
package cn.sybedor.android.kss;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import com.sybedor.client.SybedorApi;
import com.sybedor.client.error.SybedorException;
import com.sybedor.client.model.FileMetadata;
import com.sybedor.log.Logger;
import com.sybedor.transfer.core.ChunkValidator;
import com.sybedor.transfer.core.TransferResult;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class TransThread extends Thread implements ChunkValidator {
    private final TransItem item;
    private final KssService service;
    private final TransScheduler scheduler;
    private final ContentResolver resolver;
    SybedorApi client;
    /**
     * Both flags are guarded by this object's monitor: active false means stop, and cancelled also
     * marks a removal, which makes onCancel delete a download's temp file and replaceItems skip
     * inserting children.
     */
    private boolean active;
    private boolean cancelled;
    /**
     * Time of the last progress write, for the 1.5 s throttle in reportProgress.
     */
    protected long lastReportTime = 0;
    private long lastReportedBytes = 0;
    /**
     * Copied from direct_task; onFail broadcasts only when it is set, and the upload-analyse
     * branch clears it.
     */
    private boolean direct;
    /**
     * The current value from the previous validate call; each difference is the byte count for one
     * chunk.
     */
    private long lastProgress = 0;
    
    /**
     * Runs on the scheduler's thread; the account's client is fetched here, before the thread
     * starts.
     */
    public TransThread(TransItem item, KssService service,
            TransScheduler scheduler) {
        this.item = item;
        this.item.mExtra = this;
        this.active = true;
        this.cancelled = false;
        this.service = service;
        this.resolver = this.service.getContentResolver();
        this.scheduler = scheduler;
        client = ((KssAccountService)this.service.
                getSubService(KssAccountService.class)).
                getApi(this.item.getString("account"));
        //直接加进来的任务都是直接的任务
        direct = this.item.getBoolean("direct_task");
    }

    /**
     * Adds -1, -2 and so on before the last dot until no file of that name exists: with a.txt and
     * a-1.txt taken, the result is a-2.txt. A name without a dot gets the number at its end, and
     * .bashrc has an empty base, giving -1.bashrc.
     */
    private File uniqueFile(File file) {
        String name = file.getName();

        String suffix = "";
        int idx = name.lastIndexOf(".");
        if (idx >= 0) {
            suffix = name.substring(idx);
            name = name.substring(0, idx);
        }

        String path = file.getParent();

        int i = 1;
        while (file.exists()) {
            file = new File(path, name + "-" + i + suffix);
            i++;
        }

        return file;
    }

    /**
     * Accepts a single path component: not null, not . or .., and without / or the platform
     * separator, so joining it to a folder adds exactly one level.
     */
    private static boolean isPlainName(String name) {
        return name != null && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }

    private void broadcastStatus(int status) {
        broadcastTransState(status, -1, -1);
    }

    private void broadcastTransState(int status, long cursize, long size) {
        Intent intent = new Intent();
        intent.setAction(KssTransService.ACTION_TRANS);

        intent.putExtra("remote_path",
                item.getString("remote_path"));
        intent.putExtra("local_path",
                item.getString("local_path"));
        intent.putExtra("task_type",
                item.getInt("task_type"));

        intent.putExtra("file_name",
                item.getString("file_name"));
        intent.putExtra("status", status);

        // broadcastStatus passes -1, so status-only broadcasts carry no size extras.
        if (cursize > 0) {
            intent.putExtra("cursize", cursize);
            intent.putExtra("size", size);
        }
        service.sendBroadcast(intent);
    }

    /**
     * Deletes the item's own row first and inserts nothing if no row was deleted. A cancelled
     * thread also stops after the delete, and an aborted one inserts the children as paused.
     */
    private void replaceItems(Vector values) {
        int deleted = resolver.delete(
                ContentUris.withAppendedId(TransProvider.getContentUri(),
                        item.getLong("_id")), null, null);
        if (deleted < 1) {
            return;
        }
        synchronized (this) {
            if (cancelled) {
                return;
            }
        }
        synchronized (this) {
            if (!active) {
                for (Iterator i = values.iterator(); i.hasNext();) {
                    ContentValues content = (ContentValues) i.next();
                    content.put("status", TransItem.STATUS_PAUSED);
                }
            }
        }
        // One value uses insert; any other count, including an empty vector, goes to bulkInsert.
        if (values.size() == 1) {
            service.getContentResolver().insert(
                    TransProvider.getContentUri(),
                    (ContentValues) values.elementAt(0));
        } else {
            service.getContentResolver().bulkInsert(
                    TransProvider.getContentUri(),
                    (ContentValues[]) values.toArray(new ContentValues[values
                            .size()]));
        }
    }

    /**
     * Stores status and reason in the row; the failure broadcast is sent only for direct items.
     */
    private void onFail(int failReason) {
        Logger.info("TransThread", "onFail " + item.getInt("_id"));
        item.setInt("status", TransItem.STATUS_FAILED);
        item.setInt("fail_reason", failReason);
        commitChange();
        if (direct) {
            broadcastStatus(TransItem.STATUS_FAILED);
        }
    }

    /**
     * Fetches the metadata with all pages of children. Throws IllegalStateException, which run
     * reports as FAIL_ERROR, when the folder name is not a plain name.
     */
    private void expandRemoteTree() throws SybedorException {
        Vector replaceValues = new Vector();
        String target = item.getString("remote_path");
        String account = item.getString("account");
        FileMetadata info = client.getMetadataAllPages(target);
        int identifyId = item.getInt("_id");
        boolean direct = item.getBoolean("direct_task");
        // For a folder, each child becomes a new item under local_path/<folder name>, built by the
        // path constructor for sub-folders and by the metadata constructor for files. A folder
        // whose children list is null yields an empty vector, so its row is only deleted. A file
        // becomes a single item in local_path.
        if ("folder".equals(info.type)) {
            List<FileMetadata> list = info.children;
            if (list != null) {
                if (info.name != null && !isPlainName(info.name)) {
                    throw new IllegalStateException("Invalid folder name: " + info.name);
                }
                String localPath = item.getString("local_path")
                        + "/" + info.name;

                for (FileMetadata child : list) {
                    TransItem translate;
                    if (child.isFolder()) {
                        translate = new TransItem(service, direct, child.path,
                                localPath, account);
                    } else {
                        translate = new TransItem(service, direct, child,
                                localPath, account);
                    }
                    ContentValues values = translate.getAllValues(false,
                            false);
                    // Children of a direct task carry identify_id set to this item's _id.
                    if (direct) {
                        values.put("identify_id", identifyId);
                    }
                    replaceValues.add(values);
                }
            }
        } else {
            TransItem translate = new TransItem(service, direct, info,
                    item.getString("local_path"), account);
            ContentValues values = translate.getAllValues(false, false);
            if (direct) {
                values.put("identify_id", identifyId);
            }
            replaceValues.add(values);
        }

        replaceItems(replaceValues);
    }

    /**
     * For a directory, each listed entry becomes a new upload item into remote_path, subject to
     * UPLOAD_SIZE_LIMIT.
     */
    private void queueLocalFiles() {
        Vector replacedValues = new Vector();

        String local = item.getString("local_path");
        File localFile = new File(local);
        // A regular file, or a directory that lists as null or empty, leaves the vector empty, so
        // the analyse row is only deleted.
        if (!localFile.isFile()) {
            File[] children = localFile.listFiles();

            String remotePath = item.getString("remote_path");
            if (children != null && children.length > 0) {
                for (File child : children) {
                    ContentValues vs = new TransItem(service, child.getAbsolutePath(),
                            remotePath, item.getString("account"),
                            KssTransService.UPLOAD_SIZE_LIMIT).getAllValues(false, false);
                    replacedValues.add(vs);
                }
            }
        }
        replaceItems(replacedValues);
    }

    /**
     * Check and write happen under the monitor, so an abort or cancel that lands first keeps the
     * row from being marked running and makes run skip the transfer with result Error.
     */
    private synchronized boolean markRunning() {
        if (active) {
            item.setBoolean("is_running", true);
            commitChange();
        }
        return active;
    }

    /**
     * After an upload, asks the service to refresh the listing of the remote parent folder. After
     * a download, renames the temp file to a free name in local_path, so existing files are kept.
     * Analyse types return before any row update or broadcast.
     */
    private void onSuccess() {
        Logger.info("TransThread", "onSuccess " + item.getInt("_id"));
        int taskType = item.getInt("task_type");

        switch (taskType) {
            case TransItem.TASK_UPLOAD:
                File parent = new File(item.getString("remote_path"));
                String remoteParentPath = parent.getParent();
                Uri contentUri = KssFileQuery.buildUri(remoteParentPath, 0, 0, QueryType.FILE,
                        -1, null, NotifyMode.FORCE, false);
                Intent intent = new Intent(service, KssService.class);
                intent.setAction(KssFileInfoService.ACTION_REFRESH);
                intent.putExtra("account",
                        item.getString("account"));
                intent.setData(contentUri);
                service.startService(intent);
                break;
            case TransItem.TASK_DOWNLOAD:
                File tempFile = new File(item.getString("temp_path"));
                if (tempFile.exists()) {
                    File targetFile = new File(item.getString("local_path")
                            + "/" + item.getString("file_name"));
                    // The target name comes from uniqueFile, so an existing file at
                    // local_path/file_name is not replaced.
                    tempFile.renameTo(uniqueFile(targetFile));
                }
                break;
            case TransItem.TASK_DOWNLOAD_ANALYSE:
                // Should do nothing.
                return;
            case TransItem.TASK_UPLOAD_ANALYSE:
                // Should do nothing.
                return;
            default:
                break;
        }

        String remotePath = item.getString("remote_path");
        String localPath = item.getString("local_path");
        StringBuilder builder = new StringBuilder();
        builder.append(taskType).append("|").append(remotePath).append("|")
                .append(localPath).append("|").append(System.currentTimeMillis());
        // Adding the current time makes two successes of the same transfer hash differently, as
        // conflict_path must be unique; e.g. the string has the form 1|/remote|/local|<millis>.
        int hashCode = builder.toString().hashCode();

        item.setLong("finished_time", System.currentTimeMillis());
        item.setInt("status", TransItem.STATUS_SUCCEED);
        item.setInt("conflict_path", hashCode);
        commitChange();
        broadcastStatus(TransItem.STATUS_SUCCEED);
    }

    /**
     * A cancelled download loses its temp file and is broadcast as deleted, while a cancelled
     * upload sends nothing; after an abort, cancelled is false and the item is broadcast as
     * paused.
     */
    private void onCancel() {
        Logger.info("TransThread", "onCancel " + item.getInt("_id"));
        synchronized (this) {
            if (cancelled) {
                if (item.getInt("task_type") == TransItem.TASK_DOWNLOAD) {
                    File target = new File(item.getString("temp_path"));
                    target.delete();
                    broadcastStatus(TransItem.STATUS_DELETED);
                }
                return;
            }
            broadcastStatus(TransItem.STATUS_PAUSED);
        }
    }

    /**
     * stopTask removes the running entry and gives back a direct slot; the abort it calls only
     * clears active.
     */
    private void onEnd() {
        Logger.info("TransThread", "onEnd " + item.getInt("_id"));
        item.setBoolean("is_running", false);
        commitChange();
        scheduler.stopTask(item.getInt("_id"));
    }

    private void commitChange() {
        item.commitChange(resolver);
    }

    /**
     * Unlike abort, also sets cancelled, which changes what onCancel and replaceItems do.
     */
    synchronized void cancel() {
        this.active = false;
        this.cancelled = true;
    }

    /**
     * Writes cursize and broadcasts only when sendSize is at least 102400 bytes beyond
     * lastReportedBytes and more than 1500 ms have passed since lastReportTime.
     */
    protected void reportProgress(long sendSize, long totalSize) {
        if ((sendSize - lastReportedBytes >= (100 << 10))
                && (System.currentTimeMillis() - lastReportTime > 1500)) {
            lastReportTime = System.currentTimeMillis();
            item.setLong("cursize", sendSize);
            commitChange();
            // For example, 200000 of 400000 bytes gives 50.
            int progress = (int) (sendSize * 100 / totalSize);
            Logger.info("TransThread", item.getInt("_id") + "   " + progress);
            broadcastTransState(TransItem.STATUS_RUNNING, sendSize, totalSize);
        }
    }

    /**
     * Size update and progress report run only while active; the speed accounting runs on every
     * call. Chunks reported at 65536 and then 131072 add 65536 bytes.
     */
    @Override
    public boolean validate(int current, int total) {
        synchronized (this) {
            if (active) {
                if (item.getInt("task_type") == TransItem.TASK_DOWNLOAD) {
                    item.setLong("size", total);
                }
                reportProgress(current, total);
            }
        }

        Logger.info("TransThread", item.getInt("_id") + "   " + current * 100L / total);
        int type = item.getInt("task_type");
        // The task type picks the direction, so download bytes and upload bytes fill separate
        // speed windows.
        if (type == TransItem.TASK_DOWNLOAD || type == TransItem.TASK_DOWNLOAD_ANALYSE) {
            scheduler.onBytesTransferred(false, current - lastProgress);
        } else if (type == TransItem.TASK_UPLOAD || type == TransItem.TASK_DOWNLOAD_ANALYSE) {
            scheduler.onBytesTransferred(true, current - lastProgress);
        }
        lastProgress = current;

        // Reads active again under the lock, so an abort that arrives during this call is returned
        // at once.
        synchronized (this) {
            return active;
        }
    }

    /**
     * Clears only active; cancelled stays as it was.
     */
    synchronized void abort() {
        this.active = false;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("transthread");
        // 10 is Android's background thread priority.
        Process.setThreadPriority(10);
        
        // Stays Error unless a transfer call or an expansion returns, so a refused start or a
        // rejected file name ends in onFail(TransItem.FAIL_ERROR).
        TransferResult result = TransferResult.Error;
        if (item == null) {
            return;
        }

        try {
            int type = item.getInt("task_type");
            switch (type) {
                case TransItem.TASK_UPLOAD:
                    if (markRunning()) {
                        KssActionService actionService = (KssActionService)
                                service.getSubService(KssActionService.class);
                        String account = item.getString("account");
                        String mkPath = new File(item
                                .getString("remote_path")).getParent();
                        // Creates the remote parent folder before the upload.
                        actionService.doMkdir(client, account, mkPath, null);
                        final File uploadFile = new File(item
                                .getString("local_path"));
                        result = client.uploadFileWithRetry(uploadFile, this,
                                item.getString("remote_path"));
                    }
                    break;
                case TransItem.TASK_DOWNLOAD:
                    // A plain file_name is required because onSuccess joins it to local_path.
                    if (isPlainName(item.getString("file_name")) && markRunning()) {
                        String localPath = item.getString("local_path");
                        // The folder is created up front; the data goes to temp_path, and
                        // onSuccess moves it there later.
                        new File(localPath).mkdirs();
                        File tempFile = new File(item.getString("temp_path"));
                        String remotePath = item.getString("remote_path");
                        result = client.downloadFileWithRetry(tempFile, remotePath, true, this);
                    }
                    break;
                case TransItem.TASK_UPLOAD_ANALYSE:
                    // The child items are created as not direct, and clearing the flag here stops
                    // onFail from broadcasting for this analyse step.
                    direct = false;
                    queueLocalFiles();
                    // No transfer result here; null falls through to onSuccess.
                    result = null;
                    break;
                case TransItem.TASK_DOWNLOAD_ANALYSE:
                    expandRemoteTree();
                    // No transfer result here; null falls through to onSuccess.
                    result = null;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Error code 15 marks the account's auth as expired before the failure is recorded.
            if(e instanceof SybedorException && ((SybedorException)e).getErrorCode() == 15) {
                KssAccountService accountService = (KssAccountService) service
                        .getSubService(KssAccountService.class);
                String account = item.getString("account");
                accountService.markAuthExpired(account);
            }
            result = TransferResult.Error;
            Logger.error("TransThread",
                    "TransFailed path = " + item.getString("remote_path"), e);
        }
        // Each failure result maps to its own fail reason, while Cancel goes to onCancel.
        if (result == TransferResult.Error) {
            onFail(TransItem.FAIL_ERROR);
        } else if (result == TransferResult.NeedRequest) {
            onFail(TransItem.FAIL_NEED_REQUEST);
        } else if (result == TransferResult.NetTimeout) {
            onFail(TransItem.FAIL_NET_TIME_OUT);
        } else if (result == TransferResult.DataCorrupted) {
            onFail(TransItem.FAIL_DATA_CORRUPTED);
        } else if (result == TransferResult.SpaceOver) {
            onFail(TransItem.FAIL_SPACE_OVER);
        } else if (result == TransferResult.Cancel) {
            onCancel();
        } else {
            onSuccess();
        }
        // Runs after whichever outcome handler ran, clearing is_running and releasing the
        // scheduler entry.
        onEnd();
    }
}
