package com.sybedor.transfer.core;

/**
 * Whether a file must be uploaded or already exists.
 */
public enum UploadCheckResult {
	NeedUpload,
	FileExisted;
}
