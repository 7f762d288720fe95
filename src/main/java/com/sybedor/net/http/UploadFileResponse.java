/*
 * Parses the upload check reply and answers UploadFile queries from it. parseRequest clears
 * earlier fields, parses the JSON text and passes the map to parseUploadResponse. That method
 * either records that the file exists, with its stoid, or fills the node URLs, secure key, file
 * meta, and one meta string plus existed flag per block. getFileName returns the scheme of the
 * first node URL, and getChunkHash returns the first node URL for any index.
 */
package com.sybedor.net.http;

import com.sybedor.client.error.SybedorException;
import com.sybedor.transfer.core.UploadCheckResult;
import com.sybedor.transfer.core.UploadFile;
import com.sybedor.kss.transfer.util.Codec;
import com.sybedor.kss.transfer.util.JsonParser;

import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class UploadFileResponse implements UploadFile {

    private UploadCheckResult status = UploadCheckResult.NeedUpload;
    private String fileId = null;
    private String[] nodeUrls = null;
    private String nodeHost = null;
    private byte[] secureKey = null;
    private String fileMeta = null;
    private String[] blockMetas = null;
    private boolean[] blockExisted = null;
    
    /**
     * Last index passed to markChunk; getRetryCount returns it.
     */
    private int progress = 0;
    
    public static UploadFile getEmptyInfo() {
        return EmptyUploadResponse.getInstance();
    }
    
    /**
     * Leaves status and fileId alone; parseUploadResponse sets both on every parse.
     */
    private void reset() {
        nodeUrls = null;
        nodeHost = null;
        secureKey = null;
        fileMeta = null;
        blockMetas = null;
        blockExisted = null;
        progress = 0;
    }
    
    @Override
    public UploadCheckResult getCheckResult() {
        return status;
    }
    
    @Override
    public String getFileName() {
        return nodeHost;
    }

    @Override
    public String getChunkHash(int index) {
        // The index is ignored; every chunk gets the first node URL with its scheme removed.
        return nodeUrls[0];
    }

    @Override
    public String getChunkPath(int index) {
        if (blockMetas != null 
                && index >= 0 
                && index < blockMetas.length) {
            return blockMetas[index];
        } else {
            return null;
        }
    }

    @Override
    public byte[] getData() {
        return secureKey;
    }

    @Override
    public boolean isChunkDone(int index) {
        // Bounds are checked against blockMetas, which is created with the same length as
        // blockExisted.
        if (blockMetas != null 
                && index >= 0 
                && index < blockMetas.length) {
            return blockExisted[index];
        } else {
            return false;
        }
    }

    @Override
    public String getMimeType() {
        return fileMeta;
    }

    @Override
    public void markChunk(int index) {
        progress = index;
    }

    @Override
    public int getChunkCount() {
        return (blockMetas == null ? 0 : blockMetas.length);
    }

    @Override
    public int getRetryCount() {
        return progress;
    }
    
    @SuppressWarnings("unchecked")
    private boolean parseUploadResponse(Map json) {
        String stat = (String) json.get("stat");
        // A FILE_EXISTED reply needs no node or block data, so those fields stay null after reset
        // and getChunkCount returns 0.
        if (stat.equals("FILE_EXISTED")) {            
            status = UploadCheckResult.FileExisted;
            fileId = (String) json.get("stoid");
        } else {
            status = UploadCheckResult.NeedUpload;
            
            fileId = "";
            
            Collection urls = (Collection) json.get(ResponseKeys.nodeUrlsKey);
            nodeUrls = new String[urls.size()];
            int i = 0, pos = 0;
            if (urls != null) {
                for (Iterator it = urls.iterator(); it.hasNext(); i++) {
                    String url = (String) it.next();
                    pos = url.indexOf("://");
                    if (nodeHost == null && pos > 0) {
                        nodeHost = url.substring(0, pos);
                    }
                    nodeUrls[i] = url.substring(pos + 3, url.length());
                }
            }
            secureKey = Codec.decode((String) json.get("secure_key"));
            fileMeta = (String) json.get("file_meta");
            
            Collection blocks = (Collection) json.get("block_metas");
            blockMetas = new String[blocks.size()];
            blockExisted = new boolean[blocks.size()];
            i = 0;
            if (blocks != null) {
                for (Iterator it = blocks.iterator(); it.hasNext(); i++) {
                    Map block = (Map) it.next();
                    
                    // Any nonzero is_existed marks the block as present.
                    blockExisted[i] = (((int) ((Integer) block.get("is_existed"))) == 0 ? false : true);
                    
                    // Present blocks keep their commit_meta and the others their block_meta;
                    // getChunkPath returns whichever was stored.
                    if (blockExisted[i]) {
                        blockMetas[i] = (String) block.get("commit_meta");
                    } else {
                        blockMetas[i] = (String) block.get("block_meta");
                    }
                }
            }
        }
        
        // Always true; failures show up as exceptions, not as false.
        return true;
    }
    
    @SuppressWarnings("unchecked")
    public boolean parseRequest(String uploadData) throws SybedorException {
        reset();
        
        Map json = null;
        try {
            json = (Map) JsonParser.parse(new StringReader(uploadData));
        } catch (Exception e) {
            throw new SybedorException(31,
                    "parse request upload data to json error", e);
        }

        return parseUploadResponse(json);
    }
}
