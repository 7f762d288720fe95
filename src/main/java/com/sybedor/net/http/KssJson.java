package com.sybedor.net.http;

import com.sybedor.kss.transfer.util.Codec;
import com.sybedor.transfer.core.RemoteFile;
import com.sybedor.transfer.core.UploadConfig;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON values of the KSS upload calls.
 */
class KssJson {

    /**
     * {"file_meta": id, "block_metas": [commit meta of each block]}, sent with the commit.
     */
    static JSONObject metas(RemoteFile file) throws JSONException {
        JSONArray blocks = new JSONArray();
        for (int i = 0; i < file.getSize(); i++) {
            blocks.put(file.getIdAt(i));
        }
        JSONObject metas = new JSONObject();
        metas.put("file_meta", file.getId());
        metas.put("block_metas", blocks);
        return metas;
    }

    /**
     * One {"sha1", "md5", "size"} per BLOCK_SIZE block of the stream, read to its end.
     */
    static JSONArray blockInfos(InputStream in) throws IOException, JSONException {
        JSONArray infos = new JSONArray();
        byte[] buffer = new byte[UploadConfig.BUFFER_SIZE];
        int n = 0;
        while (n != -1) {
            MessageDigest sha1 = Codec.digest("SHA-1");
            MessageDigest md5 = Codec.digest("MD5");
            int size = 0;
            while (size < UploadConfig.BLOCK_SIZE
                    && (n = in.read(buffer, 0, Math.min(buffer.length, UploadConfig.BLOCK_SIZE - size))) != -1) {
                sha1.update(buffer, 0, n);
                md5.update(buffer, 0, n);
                size += n;
            }
            if (size > 0) {
                JSONObject info = new JSONObject();
                info.put(UploadConfig.SHA1_ALGORITHM, Codec.encode(sha1.digest()));
                info.put(UploadConfig.MD5_ALGORITHM, Codec.encode(md5.digest()));
                info.put(UploadConfig.SIZE_KEY, size);
                infos.put(info);
            }
        }
        return infos;
    }
}
