/*
 * Works out which files under the backup roots need uploading. It loads the server's path-to-sha1
 * records from a provider query into a Hashtable, then walks each root through service.getFiles.
 * Each local path is mapped to a server path, and the file is queued when it is absent remotely,
 * has a different SHA-1, or could not be hashed. The list goes back to the service handler as a
 * code 2 message; if the stop flag is seen, it returns without posting anything.
 */
package cn.sybedor.android.kss;

import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.sybedor.kss.transfer.util.Codec;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class FileScanThread extends Thread {
    private ArrayList roots;
    private Uri uri;
    
    final KssBackupService service;
    public FileScanThread(KssBackupService this$0, Uri uri, ArrayList roots) {
        super();
        service = this$0;
        this.uri = uri;
        this.roots = roots;
    }
    
    public void run() {
        ArrayList<Pair<String, String>> out = new ArrayList<Pair<String, String>>();
        Cursor cursor = service.mResolver.query(uri,
                null, null, null, null);
        int pathIndex = cursor.getColumnIndexOrThrow("path");
        int sha1Index = cursor.getColumnIndexOrThrow("sha1");
        
        Hashtable<String, String> kss = new Hashtable<String, String>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Paths are lowercased on both sides so matching ignores case; a null sha1 is stored
            // as "" because Hashtable rejects null values.
            String path = cursor.getString(pathIndex).toLowerCase();
            String sha1 = cursor.getString(sha1Index);
            if (sha1 == null) {
                sha1 = "";
            }
            kss.put(path, sha1);
            
            cursor.moveToNext();
        }        
        
        if (!cursor.isClosed()) {
            cursor.close();
        }            
        
        for (File oneRoot:(ArrayList<File>) roots) {
            List<File> files = service.getFiles(oneRoot);
            String backupRoot = oneRoot.getPath();
            // Using the parent's length keeps the root folder name: root /sdcard/DCIM and file
            // /sdcard/DCIM/a.jpg give rootLen 7 and the suffix "/DCIM/a.jpg".
            int rootLen = oneRoot.getParent().length();
            for (int i = 0; i < files.size(); ++i) {
                if (service.mStopServiceFlag) {
                    return;
                }
                                
                String filePath = files.get(i).getPath();
                String kssPath = (KssBackupService.BACKUP_ROOT_PATH_SERVER 
                        + filePath.substring(rootLen)).toLowerCase();
                
                long size = files.get(i).length();
                // Files of 314572800 bytes (300 MiB) or more are skipped, as are those with length
                // 0.
                if (size >= 314572800L) {
                    continue;
                }
                if (size <= 0) {
                    continue;
                }
                
                if (kss.containsKey(kssPath)) {
                    try {
                        String sha1 = Codec.sha1(files.get(i));                                
                        // A known file whose stored hash is empty is not re-uploaded; only a
                        // differing non-empty hash queues it.
                        if (!TextUtils.isEmpty(kss.get(kssPath)) 
                                && !sha1.equals(kss.get(kssPath))) {
                            out.add(new Pair<String, String>(backupRoot, filePath));
                        }
                    } catch (Exception e) {
                        // error then upload file
                        out.add(new Pair<String, String>(backupRoot, filePath));
                    }
                } else {
                    // not on the server yet, upload file
                    out.add(new Pair<String, String>(backupRoot, filePath));
                }
            }
        }        
        
        // hand the collected files to the upload step
        Message message = service.getHandler().obtainMessage(2);
        // Pairs are (root path, file path); UploadThread derives the server path from them the
        // same way.
        message.obj = out;
        message.sendToTarget();
    }
}
