package com.sybedor.log;

/**
 * Log文件统一异步上传回调接口
 */
public interface UploadCallback {

    /**
     * 上传完成时的回调,由后台线程执行
     *
     * @param success 是否成功
     * @param filename 成功后上传的文件名
     */
    abstract public void onUploaded(boolean success, String filename);
}
