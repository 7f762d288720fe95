/*
 * Turns a download reply into the block list that BlockDownloader walks. parseResponse reads the
 * JSON text under the kss key, requires stat OK, keeps secure_key and builds one BlockInfo per
 * entry of blocks. getPath gives secure_key, from which BlockDownloader derives its digest key,
 * and getVersion gives the summed block sizes that ProgressTracker uses as its total.
 */
package com.sybedor.net.http;

import com.sybedor.client.error.SybedorException;
import com.sybedor.transfer.core.ChunkList;
import com.sybedor.transfer.core.IndexedNames;
import com.sybedor.transfer.core.TransferResult;
import com.sybedor.kss.transfer.util.JsonParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownloadResponse implements ChunkList {
    
    private List<IndexedNames> blocks = new ArrayList<IndexedNames>();
    private String secureKey = null;
    private TransferResult status = TransferResult.Error;
    private int totalSize = 0;
    
    @Override
    public int getCount() {
        return blocks.size();
    }
    
    @Override
    public IndexedNames getChunkInfo(int index) {
        // Out-of-range indexes give null instead of throwing.
        return (index < 0 || index >= blocks.size() ? null : blocks.get(index));
    }
    
    @SuppressWarnings("unchecked")
    public void parseResponse(Map response) throws SybedorException {
        String jsonString = (String)response.get("kss");
        Map json = null;
        try {
            json = (Map)JsonParser.parse(new StringReader(jsonString));
        } catch (Exception e) {
            throw new SybedorException(31,
                    "parse json error", e);
        }
        try {
            String stat = (String)json.get("stat");
            if (!"OK".equals(stat)) {
                // Thrown inside the try, so the catch below wraps it again with code 33.
                throw new SybedorException(33,
                        "request dowanload 'state' is not OK");
            }
            status = TransferResult.OK;
            secureKey = (String)json.get("secure_key");
            
            totalSize = 0;
            int index = 0;
            Collection block_list =  (Collection)json.get("blocks");
            // index matches the list position, so each BlockInfo's index equals its getChunkInfo
            // index.
            for (Iterator it = block_list.iterator(); it.hasNext(); index++) {
                BlockInfo block = new BlockInfo(index);
                block.parseBlock((Map)it.next());
                blocks.add(block);
                // Block sizes 4096 and 100 give totalSize 4196.
                totalSize += block.getSize();
            }
        } catch (Exception e) {
            throw new SybedorException(33,
                    "parse download  json error ,maybe reponse msg is wrong，", e);
        }
    }

    @Override
    public String getPath() {
        return secureKey;
    }

    @Override
    public int getVersion() {
        return totalSize;
    }
}
