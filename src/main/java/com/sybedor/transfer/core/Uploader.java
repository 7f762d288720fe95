package com.sybedor.transfer.core;

import java.io.InputStream;

import com.sybedor.client.error.SybedorException;

/**
 * start takes the file, validator and network type; upload streams input and returns a
 * TransferResult.
 */
public interface Uploader {
	boolean start(UploadFile file, ChunkValidator validator, NetworkType type);
	TransferResult upload(InputStream input) throws SybedorException;
	RemoteFile getInfo();
	void cancel();
}
