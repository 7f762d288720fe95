/*
 * Represents one image load request: a url, the wanted size and scale type, and the listeners
 * waiting on it. equals and hashCode use only the url, size and scale type, so equal requests
 * collapse onto one map key in RequestQueue. merge pools the listeners of such requests.
 */
package cn.sybedor.cache;

import android.util.Pair;
import android.widget.ImageView;

import java.util.HashSet;

import org.apache.http.util.LangUtils;

class ImageTask{
    private final String url;
    
    final int width;
    
    final int height;
    
    final ImageView.ScaleType scaleType;
    
    /**
     * Holds Pair(url, listener) entries. Because it is a set, adding the same listener for the
     * same url twice keeps one entry.
     */
    final HashSet callbacks;
    
    public ImageTask(String url,int width,int height,
            ImageView.ScaleType scaleType,LoadListener callback){
        this.url = url;
        this.width = width;
        this.height = height;
        this.scaleType = scaleType;
        this.callbacks = new HashSet();
        
        if(callback != null){
            callbacks.add(Pair.create(url,callback));
        }
    }
    
    /**
     * Adds the listeners of other to this task; other itself is not changed.
     */
    public void merge(ImageTask other){
        this.callbacks.addAll(other.callbacks);
    }
    
    @Override
    public boolean equals(Object o){
        boolean equal = false;
        if(o instanceof ImageTask){
            ImageTask other = (ImageTask) o;
            equal = LangUtils.equals(url, other.url) && width == other.width 
                    && height == other.height && scaleType == other.scaleType;
        }    
        return equal;
    }
    
    @Override
    public int hashCode(){
        // Uses the same four fields as equals; a null scale type hashes as 0.
        int hashCode = LangUtils.HASH_SEED;
        hashCode = LangUtils.hashCode(hashCode, url);
        hashCode = LangUtils.hashCode(hashCode, width);
        hashCode = LangUtils.hashCode(hashCode, height);
        hashCode = LangUtils.hashCode(hashCode,scaleType == null ? 0 : scaleType.hashCode());
        return hashCode;
    }

}
