package com.sybedor.transfer.core;

/**
 * Upload settings as mutable statics: byte sizes, a retry limit, algorithm names and a key name.
 */
public class UploadConfig {
	/**
	 * 4 MiB, which holds 64 chunks of CHUNK_SIZE.
	 */
	public static int BLOCK_SIZE = 4 * 1024 * 1024;
	public static int CHUNK_SIZE = 64 * 1024;
	public static int BUFFER_SIZE = 8 * 1024;
	public static int MAX_RETRIES = 3;
	public static String SHA1_ALGORITHM = "sha1";
	public static String MD5_ALGORITHM = "md5";
	public static String SIZE_KEY = "size";
}
