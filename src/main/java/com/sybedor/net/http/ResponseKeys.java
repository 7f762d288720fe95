/*
 * Key names and one value string used in the upload and download JSON replies; UploadFileResponse
 * reads nodeUrlsKey from here.
 */
package com.sybedor.net.http;

public class ResponseKeys {
    public static String statKey = "stat";
    public static String stoidKey = "stoid";
    public static String nodeUrlsKey = "node_urls";
    public static String secureKeyKey = "secure_key";
    public static String fileMetaKey = "file_meta";
    public static String blockMetasKey = "block_metas";
    public static String blockMetaKey = "block_meta";
    public static String isExistedKey = "is_existed";
    public static String fileExistedValue = "FILE_EXISTED";
}
