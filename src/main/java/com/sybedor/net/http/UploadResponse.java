/*
 * Result of requestUpload. status comes from the reply's "s" field, errorCode is "overSpace" when
 * there is no space, and kss holds the file to upload.
 */
package com.sybedor.net.http;

import com.sybedor.transfer.core.UploadFile;

public class UploadResponse {

    public String status = null;

    public String errorCode = null;

    public UploadFile kss = null;
}
