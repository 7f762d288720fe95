/*
 * Result of KssApi.upload. status starts as Error, and info is set only when the transfer returns
 * OK.
 */
package com.sybedor.net.http;

import com.sybedor.transfer.core.RemoteFile;
import com.sybedor.transfer.core.TransferResult;

public class UploadResult {

    public TransferResult status = TransferResult.Error;

    public RemoteFile info = null;
}
