/*
 * Holds one download block read from a JSON map: the first entry of its urls list, its size and a
 * decoded sha1 field.
 */
package com.sybedor.net.http;

import com.sybedor.client.error.SybedorException;
import com.sybedor.transfer.core.IndexedNames;
import com.sybedor.kss.transfer.util.Codec;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

class BlockInfo implements IndexedNames {

    private int index = -1;
    private int size = 0;
    private String url = null;
    private byte[] sha1 = null;

    public BlockInfo(int index) {
        this.index = index;
    }

    public int getSize() {
        return size;
    }

    /**
     * The index is ignored; every position gives the one stored URL.
     */
    @Override
    public String nameAt(int index) {
        return url;
    }

    @SuppressWarnings("unchecked")
    public boolean parseBlock(Map json) throws SybedorException {
        if (json == null) {
            return false;
        }

        try {
            sha1 = Codec.decode((String)json.get("sha1"));

            Collection url_list = (Collection)json.get("urls");
            // An empty urls list leaves url null.
            for (Iterator it = url_list.iterator(); it.hasNext();) {
                url = (String)it.next();
                // Only use the first url
                break;
            }
            
            size = (Integer) json.get("size");
        } catch (Exception e) {
            throw new SybedorException(33,
                    "parse download block json error ,maybe reponse msg is wrong，", e);
        }
        return true;
    }

}
