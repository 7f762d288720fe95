package com.sybedor.kss;

import com.sybedor.client.error.SybedorException;
import com.sybedor.kss.transfer.util.Digester;
import com.sybedor.kss.transfer.util.JsonParser;
import com.sybedor.kss.transfer.util.StreamUtils;
import com.sybedor.transfer.core.ChunkValidator;
import com.sybedor.transfer.core.NetworkType;
import com.sybedor.transfer.core.RemoteFile;
import com.sybedor.transfer.core.TransferResult;
import com.sybedor.transfer.core.UploadConfig;
import com.sybedor.transfer.core.UploadFile;
import com.sybedor.transfer.core.Uploader;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Uploads a file block by block to the node the upload check names: each block the server lacks
 * goes as the body of POST scheme://node/upload_block?block_meta=..., whose answer carries the
 * block's commit_meta. Blocks the server already holds are read past.
 */
public class KssUploadTask implements Uploader, RemoteFile {

    private final HttpClient httpClient;
    private final HttpRequestFactory requestFactory;
    private UploadFile file;
    private ChunkValidator validator;
    private String[] commitMetas;
    private HttpPost request;
    private boolean cancelled;

    public KssUploadTask(HttpClient httpClient, HttpRequestFactory requestFactory) {
        this.httpClient = httpClient;
        this.requestFactory = requestFactory;
    }

    @Override
    public boolean start(UploadFile file, ChunkValidator validator, NetworkType type) {
        this.file = file;
        this.validator = validator;
        commitMetas = new String[file.getChunkCount()];
        cancelled = false;
        return true;
    }

    @Override
    public TransferResult upload(InputStream input) throws SybedorException {
        byte[] block = new byte[UploadConfig.BLOCK_SIZE];
        Digester digester = new Digester();
        digester.init(file.getData());
        // getRetryCount holds the file length (see KssApi.requestUpload).
        int total = file.getRetryCount();
        int done = 0;
        try {
            for (int i = 0; i < commitMetas.length; i++) {
                int size = 0;
                int n;
                while (size < block.length && (n = input.read(block, size, block.length - size)) != -1) {
                    size += n;
                }
                digester.update(block, 0, size, block, 0);
                if (file.isChunkDone(i)) {
                    commitMetas[i] = file.getChunkPath(i);
                } else {
                    URI uri = URI.create(file.getFileName() + "://" + file.getChunkHash(i)
                            + "/upload_block?block_meta=" + URLEncoder.encode(file.getChunkPath(i), "UTF-8"));
                    request = requestFactory == null ? new HttpPost(uri) : requestFactory.newPost(uri);
                    request.setEntity(new ByteArrayEntity(block, 0, size));
                    HttpResponse response = httpClient.execute(request);
                    String body = StreamUtils.readString(response.getEntity().getContent());
                    if (response.getStatusLine().getStatusCode() != 200) {
                        return TransferResult.Error;
                    }
                    commitMetas[i] = (String) ((Map) JsonParser.parse(new StringReader(body))).get("commit_meta");
                }
                done += size;
                if (cancelled || !validator.validate(done, total)) {
                    return TransferResult.Cancel;
                }
            }
        } catch (IOException e) {
            if (cancelled) {
                return TransferResult.Cancel;
            }
            throw new SybedorException(27, "upload block ioexception", e);
        } catch (Exception e) {
            throw new SybedorException(33, "upload block exception", e);
        }
        return TransferResult.OK;
    }

    @Override
    public RemoteFile getInfo() {
        return this;
    }

    @Override
    public void cancel() {
        cancelled = true;
        if (request != null) {
            request.abort();
        }
    }

    /**
     * The file_meta of the upload check.
     */
    @Override
    public String getId() {
        return file.getMimeType();
    }

    @Override
    public String getIdAt(int index) {
        return commitMetas[index];
    }

    /**
     * The number of blocks.
     */
    @Override
    public int getSize() {
        return commitMetas.length;
    }
}
