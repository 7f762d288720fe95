/*
 * Uploads one local file as a multipart POST body built with MultipartEntityBuilder and sends it
 * through HttpUtils.execute, which throws an IOException when the server answers with a status
 * outside 2xx.
 */
package cn.sybedor.android.utils;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.File;
import java.io.IOException;

public class FileUploader {

    /**
     * Posts the file at path as the multipart form field named field.
     */
    public static void upload(String url, String field, String path) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(MultipartEntityBuilder.create().addBinaryBody(field, new File(path))
                .build());
        HttpUtils.execute(post);
    }
}
