/*
 * Modes a browser can run in; LocalFileAdapter hides check icons when the activity's mode is
 * ACTION_DOWNLOAD.
 */
package cn.sybedor.android.filebrowser.activity;

public enum FileAction {
    /**
     * 上传
     */
    ACTION_UPLOAD, 
    /**
     * 备份
     */
    ACTION_BACKUP,
    /**
     * 下载
     */
    ACTION_DOWNLOAD
}
