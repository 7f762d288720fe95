package com.sybedor.transfer.core;

/**
 * Outcomes that Uploader.upload can return.
 */
public enum TransferResult {
	OK,
	Error,
	Cancel,
	NetTimeout,
	NeedRequest,
	DataCorrupted,
	SpaceOver;
}
